/*
 * Stand-in for org.ow2.asmdex.MethodVisitor (asmdex is served by no registry): only the members
 * the instrumentor calls. It builds the method's Dalvik code with dexlib2.
 */
package org.ow2.asmdex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.builder.BuilderInstruction;
import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.builder.instruction.BuilderInstruction10x;
import org.jf.dexlib2.builder.instruction.BuilderInstruction35c;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;

public class MethodVisitor {

    private final ClassVisitor owner;
    private final int access;
    private final String name;
    private final String desc;
    private final List<BuilderInstruction> code = new ArrayList<BuilderInstruction>();
    private int registers;

    MethodVisitor(ClassVisitor owner, int access, String name, String desc) {
        this.owner = owner;
        this.access = access;
        this.name = name;
        this.desc = desc;
    }

    public void visitCode() {
    }

    /** An invoke of owner.name(desc) on the given registers (at most five). */
    public void visitMethodInsn(int opcode, String owner, String name, String desc, int[] arguments) {
        List<String> types = types(desc);
        int[] r = new int[5];
        System.arraycopy(arguments, 0, r, 0, arguments.length);
        code.add(new BuilderInstruction35c(opcode(opcode), arguments.length, r[0], r[1], r[2], r[3], r[4],
                new ImmutableMethodReference(owner, name, types.subList(1, types.size()), types.get(0))));
    }

    /** An instruction without operands, such as return-void. */
    public void visitInsn(int opcode) {
        code.add(new BuilderInstruction10x(opcode(opcode)));
    }

    /** maxStack is the method's register count. */
    public void visitMaxs(int maxStack, int maxLocals) {
        registers = maxStack;
    }

    /**
     * Unlike the ASM-style base visitor in asmdex, which only forwards calls to a wrapped visitor,
     * this stub builds the method here and adds it to its owning ClassVisitor.
     */
    public void visitEnd() {
        MutableMethodImplementation impl = new MutableMethodImplementation(registers);
        for (BuilderInstruction instruction : code) {
            impl.addInstruction(instruction);
        }
        List<String> types = types(desc);
        List<ImmutableMethodParameter> params = new ArrayList<ImmutableMethodParameter>();
        for (String type : types.subList(1, types.size())) {
            params.add(new ImmutableMethodParameter(type, (Set<Annotation>) null, null));
        }
        owner.methods.add(new ImmutableMethod(owner.getName(), name, params, types.get(0), access, null, null, impl));
    }

    private static Opcode opcode(int value) {
        return Opcodes.getDefault().getOpcodeByValue(value);
    }

    /** Splits a descriptor such as "VLjava/lang/String;I" into its types, the return type first. */
    static List<String> types(String desc) {
        List<String> types = new ArrayList<String>();
        int i = 0;
        while (i < desc.length()) {
            int start = i;
            while (desc.charAt(i) == '[') {
                i++;
            }
            i = (desc.charAt(i) == 'L') ? desc.indexOf(';', i) + 1 : i + 1;
            types.add(desc.substring(start, i));
        }
        return types;
    }
}
