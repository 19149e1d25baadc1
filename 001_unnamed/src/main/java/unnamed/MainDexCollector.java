package unnamed;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the classes that must stay in the primary DEX file: the application class, the kept
 * classes and packages, the classes their code refers to, and the superclasses and interfaces of
 * all of these, as far as the DEX file holds them.
 */
public class MainDexCollector {

    private final ClassIndex index;

    public MainDexCollector(ClassIndex index) {
        this.index = index;
    }

    public Set<ClassNode> collectMainDexClasses(String applicationClass, Set<String> keepClasses, Set<String> keepPrefixes) {
        Set<ClassNode> roots = new LinkedHashSet<ClassNode>();
        add(roots, applicationClass);
        for (String name : keepClasses) {
            add(roots, name);
        }
        for (ClassNode node : index.getNodes()) {
            for (String prefix : keepPrefixes) {
                if (node.getName().startsWith(prefix)) {
                    roots.add(node);
                }
            }
        }
        Set<ClassNode> result = new LinkedHashSet<ClassNode>(roots);
        for (ClassNode root : roots) {
            for (String name : index.typeRefs(root)) {
                add(result, name);
            }
        }
        // the supertypes of every collected class, transitively
        Deque<ClassNode> todo = new ArrayDeque<ClassNode>(result);
        while (!todo.isEmpty()) {
            ClassNode node = todo.poll();
            Set<ClassNode> supers = new LinkedHashSet<ClassNode>(node.getInterfaces());
            if (node.getSuperclass() != null) {
                supers.add(node.getSuperclass());
            }
            for (ClassNode s : supers) {
                if (result.add(s)) {
                    todo.add(s);
                }
            }
        }
        return result;
    }

    private void add(Set<ClassNode> set, String name) {
        ClassNode node = (name != null) ? index.findNode(name) : null;
        if (node != null) {
            set.add(node);
        }
    }
}
