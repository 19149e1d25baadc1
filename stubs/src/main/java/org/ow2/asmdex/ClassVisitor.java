/*
 * Stand-in for org.ow2.asmdex.ClassVisitor (asmdex is served by no registry): only the members the
 * instrumentor calls. It collects one class, either visited member by member or handed over whole
 * by ApplicationReader, as a dexlib2 class definition.
 */
package org.ow2.asmdex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableField;
import org.jf.dexlib2.immutable.value.ImmutableStringEncodedValue;

public class ClassVisitor {

    private int access;
    private String name;
    private String superName;
    private List<String> interfaces = Collections.emptyList();
    private String sourceFile;
    private final List<Field> fields = new ArrayList<Field>();
    final List<Method> methods = new ArrayList<Method>();
    private ClassDef whole;

    ClassVisitor(int access, String name, String superName, String[] interfaces) {
        visit(0, access, name, null, superName, interfaces);
    }

    public void visit(int version, int access, String name, String[] signature, String superName, String[] interfaces) {
        this.access = access;
        this.name = name;
        this.superName = superName;
        this.interfaces = (interfaces != null) ? Arrays.asList(interfaces) : Collections.<String>emptyList();
    }

    public void visitSource(String source, String debug) {
        this.sourceFile = source;
    }

    /** A field; a String value is the initial value of a static field. */
    public void visitField(int access, String name, String desc, String[] signature, Object value) {
        fields.add(new ImmutableField(this.name, name, desc, access,
                (value instanceof String) ? new ImmutableStringEncodedValue((String) value) : null,
                (Collection<Annotation>) null, null));
    }

    /** A method; desc gives the return type, then the parameter types. */
    public MethodVisitor visitMethod(int access, String name, String desc, String[] signature, String[] exceptions) {
        return new MethodVisitor(this, access, name, desc);
    }

    public void visitEnd() {
    }

    /** The whole class as a reader found it, kept unchanged. */
    void visitClassDef(ClassDef classDef) {
        whole = classDef;
    }

    ClassDef toClassDef() {
        if (whole != null) {
            return whole;
        }
        return new ImmutableClassDef(name, access, superName, interfaces, sourceFile, null, fields, methods);
    }

    String getName() {
        return name;
    }
}
