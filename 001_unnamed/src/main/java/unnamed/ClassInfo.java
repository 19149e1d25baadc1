package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;

/**
 * A class of the indexed DEX files. Supertypes are followed through the index; a supertype that
 * the index does not hold (a platform class) ends its branch but still counts by name.
 */
public class ClassInfo {

    private final ClassIndex index;
    private final ClassDef classDef;

    ClassInfo(ClassIndex index, ClassDef classDef) {
        this.index = index;
        this.classDef = classDef;
    }

    public String getName() {
        return classDef.getType();
    }

    ClassDef getClassDef() {
        return classDef;
    }

    public boolean isInterface() {
        return AccessFlags.INTERFACE.isSet(classDef.getAccessFlags());
    }

    /** The superclasses, nearest first. */
    List<String> getSuperclasses() {
        List<String> supers = new ArrayList<String>();
        String name = classDef.getSuperclass();
        while (name != null && !supers.contains(name)) {
            supers.add(name);
            ClassInfo info = index.findClass(name);
            name = (info != null) ? info.classDef.getSuperclass() : null;
        }
        return supers;
    }

    public boolean extendsClass(String type) {
        return getSuperclasses().contains(type);
    }

    /** A superclass is one of the types, given as descriptors one after the other. */
    public boolean extendsAnyOf(String types) {
        if (types == null) {
            return false;
        }
        List<String> names = Arrays.asList(types.split("(?<=;)"));
        for (String name : getSuperclasses()) {
            if (names.contains(name)) {
                return true;
            }
        }
        return false;
    }

    /** The type is a superclass or an interface this class implements, directly or not. */
    public boolean hasSupertype(String type) {
        Set<String> seen = new HashSet<String>();
        Deque<ClassInfo> todo = new ArrayDeque<ClassInfo>();
        todo.add(this);
        while (!todo.isEmpty()) {
            ClassDef def = todo.poll().classDef;
            List<String> direct = new ArrayList<String>(def.getInterfaces());
            if (def.getSuperclass() != null) {
                direct.add(def.getSuperclass());
            }
            for (String name : direct) {
                if (name.equals(type)) {
                    return true;
                }
                ClassInfo info = index.findClass(name);
                if (seen.add(name) && info != null) {
                    todo.add(info);
                }
            }
        }
        return false;
    }

    /** The methods this class declares that the filter selects. */
    public Vector<MethodInfo> findMethods(MethodNameFilter filter) {
        Vector<MethodInfo> methods = new Vector<MethodInfo>();
        for (Method method : classDef.getMethods()) {
            MethodInfo info = MethodInfo.of(method);
            if (filter.isCandidateMethod(info)) {
                methods.add(info);
            }
        }
        return methods;
    }
}
