/*
 * Holds two separate views of DEX classes. indexDexFile fills a descriptor-to-ClassInfo map from
 * dexlib2 class definitions, and ClassInfo looks classes up in it to walk supertypes. fromDexFile
 * reads one file with the dx reader into ClassNode objects in two passes. The first pass creates
 * every node so that names resolve; the second links superclasses, interfaces, methods, fields and
 * annotations. methodRefs and typeRefs decode method bytecode against the Dex kept by fromDexFile,
 * so they need an index built that way.
 */
package unnamed;

import com.android.dex.Annotation;
import com.android.dex.ClassData;
import com.android.dex.ClassDef;
import com.android.dex.Dex;
import com.android.dex.FieldId;
import com.android.dex.MethodId;
import com.android.dex.ProtoId;
import com.android.dx.io.instructions.DecodedInstruction;
import com.android.dx.rop.type.Prototype;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The classes of DEX files by descriptor. The instrumentor indexes them as ClassInfo
 * (indexDexFile); the multidex split reads one file as ClassNode, in class definition order
 * (fromDexFile).
 */
public class ClassIndex {

    /**
     * Insertion order is kept; a class put again replaces its ClassInfo but keeps its first
     * position.
     */
    private final Map<String, ClassInfo> classes = new LinkedHashMap<String, ClassInfo>();

    /**
     * Set only by fromDexFile, and read by typeRefs and instructions, so those need an index built
     * by fromDexFile.
     */
    private Dex dex;
    /**
     * A node's class index equals its position here, so an index returned by MainDexSplitter
     * points straight into this list.
     */
    private final List<ClassNode> nodes = new ArrayList<ClassNode>();
    private final Map<String, ClassNode> nodesByName = new HashMap<String, ClassNode>();

    /** Adds the classes of the file; a class indexed before is replaced. */
    public void indexDexFile(DexFile dexFile) {
        for (org.jf.dexlib2.iface.ClassDef def : dexFile.getClasses()) {
            // The key is the type descriptor, so a class from a later file replaces the same type
            // from an earlier one.
            classes.put(def.getType(), new ClassInfo(this, def));
        }
    }

    public ClassInfo findClass(String descriptor) {
        return classes.get(descriptor);
    }

    Collection<ClassInfo> getClasses() {
        return classes.values();
    }

    /** Reads the classes of a DEX file with their links, members and annotations. */
    public static ClassIndex fromDexFile(File dexFile) throws IOException {
        ClassIndex index = new ClassIndex();
        Dex dex = new Dex(dexFile);
        index.dex = dex;
        List<ClassDef> defs = new ArrayList<ClassDef>();
        for (ClassDef def : dex.classDefs()) {
            // A class data offset of 0 means the class has no class data item; the node then gets
            // null and the second pass skips its methods and fields.
            ClassNode node = new ClassNode(def, def.getClassDataOffset() != 0 ? dex.readClassData(def) : null);
            node.setName(dex.typeNames().get(def.getTypeIndex()));
            node.setClassIndex(index.nodes.size());
            index.nodes.add(node);
            index.nodesByName.put(node.getName(), node);
            defs.add(def);
        }
        // Second pass: every class of the file now has a node. A supertype outside the file gives
        // null from nodesByName, so such a superclass is set as null and such an interface is left
        // out.
        for (ClassNode node : index.nodes) {
            ClassDef def = node.getClassDef();
            if (def.getSupertypeIndex() != ClassDef.NO_INDEX) {
                node.setSuperclass(index.nodesByName.get(dex.typeNames().get(def.getSupertypeIndex())));
            }
            List<ClassNode> interfaces = new ArrayList<ClassNode>();
            for (short type : def.getInterfaces()) {
                // Type indexes are unsigned 16-bit values held in a short; the mask makes short -1
                // into 65535 instead of a negative index.
                ClassNode iface = index.nodesByName.get(dex.typeNames().get(type & 0xFFFF));
                if (iface != null) {
                    interfaces.add(iface);
                }
            }
            node.setInterfaces(interfaces);
            List<MethodEntry> methods = new ArrayList<MethodEntry>();
            List<FieldEntry> fields = new ArrayList<FieldEntry>();
            ClassData data = node.getClassData();
            if (data != null) {
                for (ClassData.Method m : data.allMethods()) {
                    MethodId id = dex.methodIds().get(m.getMethodIndex());
                    MethodEntry entry = new MethodEntry(id, m.getMethodIndex(), dex.strings().get(id.getNameIndex()),
                            Prototype.intern(descriptor(dex, dex.protoIds().get(id.getProtoIndex()))));
                    methods.add(entry);
                    if ("<clinit>".equals(entry.getName())) {
                        node.setStaticInit(entry);
                    } else if ("<init>".equals(entry.getName()) && node.getInstanceInit() == null) {
                        node.setInstanceInit(entry);
                    }
                }
                for (ClassData.Field f : data.allFields()) {
                    FieldId id = dex.fieldIds().get(f.getFieldIndex());
                    fields.add(new FieldEntry(id, dex.strings().get(id.getNameIndex()), dex.typeNames().get(id.getTypeIndex())));
                }
            }
            node.setMethods(methods);
            node.setFields(fields);
            node.setAnnotations(classAnnotations(dex, def));
        }
        return index;
    }

    /**
     * Builds a descriptor such as "(ILjava/lang/String;)V" for parameters int and String returning
     * void, which Prototype.intern then parses.
     */
    private static String descriptor(Dex dex, ProtoId proto) {
        StringBuilder sb = new StringBuilder("(");
        for (short type : dex.readTypeList(proto.getParametersOffset()).getTypes()) {
            sb.append(dex.typeNames().get(type & 0xFFFF));
        }
        return sb.append(')').append(dex.typeNames().get(proto.getReturnTypeIndex())).toString();
    }

    private static Annotation[] classAnnotations(Dex dex, ClassDef def) {
        if (def.getAnnotationsOffset() == 0) {
            return new Annotation[0];
        }
        // The first int of the annotations directory is the offset of the class's own annotation
        // set; 0 there means the class itself has none.
        int setOffset = dex.open(def.getAnnotationsOffset()).readInt();
        if (setOffset == 0) {
            return new Annotation[0];
        }
        Dex.Section set = dex.open(setOffset);
        // The set starts with its size, followed by one offset per annotation item; each offset is
        // opened and read in turn.
        Annotation[] annotations = new Annotation[set.readInt()];
        for (int i = 0; i < annotations.length; i++) {
            annotations[i] = dex.open(set.readInt()).readAnnotation();
        }
        return annotations;
    }

    /** The classes of fromDexFile in class definition order. */
    List<ClassNode> getNodes() {
        return nodes;
    }

    ClassNode findNode(String name) {
        return nodesByName.get(name);
    }

    /** The method ids a class defines and its code calls. */
    Set<Integer> methodRefs(ClassNode node) {
        // The set removes duplicates, so a method both defined and called counts once when
        // MainDexSplitter sums references.
        Set<Integer> refs = new LinkedHashSet<Integer>();
        for (MethodEntry m : node.getMethods()) {
            refs.add(m.getMethodIndex());
        }
        for (DecodedInstruction in : instructions(node)) {
            // Decoded entries can be null and are skipped.
            if (in != null && in.getIndexType() == com.android.dx.io.IndexType.METHOD_REF) {
                refs.add(in.getIndex());
            }
        }
        return refs;
    }

    /** The classes the class's code refers to: types, and the owners of fields and methods. */
    Set<String> typeRefs(ClassNode node) {
        Set<String> refs = new LinkedHashSet<String>();
        for (DecodedInstruction in : instructions(node)) {
            if (in == null || in.getIndexType() == null) {
                continue;
            }
            // Method and field references count by their declaring class; other index kinds such
            // as strings add nothing. Names of classes outside the file are returned too, and
            // findNode gives null for them.
            switch (in.getIndexType()) {
                case TYPE_REF:
                    refs.add(dex.typeNames().get(in.getIndex()));
                    break;
                case METHOD_REF:
                    refs.add(dex.typeNames().get(dex.methodIds().get(in.getIndex()).getDeclaringClassIndex()));
                    break;
                case FIELD_REF:
                    refs.add(dex.typeNames().get(dex.fieldIds().get(in.getIndex()).getDeclaringClassIndex()));
                    break;
                default:
                    break;
            }
        }
        return refs;
    }

    private List<DecodedInstruction> instructions(ClassNode node) {
        List<DecodedInstruction> all = new ArrayList<DecodedInstruction>();
        if (node.getClassData() != null) {
            for (ClassData.Method m : node.getClassData().allMethods()) {
                // Methods with code offset 0 have no code and add no instructions.
                if (m.getCodeOffset() != 0) {
                    for (DecodedInstruction in : DecodedInstruction.decodeAll(dex.readCode(m).getInstructions())) {
                        all.add(in);
                    }
                }
            }
        }
        return all;
    }
}
