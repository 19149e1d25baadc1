package unnamed;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds where to split the classes of a DEX file so that its first part stays under a method
 * reference limit.
 */
public class MainDexSplitter {

    private final ClassIndex index;

    public MainDexSplitter(ClassIndex index) {
        this.index = index;
    }

    /**
     * The class index before which the classes, together with mainClasses (null for none), keep
     * the method references of the first part under limit.
     */
    public int computeSplitIndex(Set<ClassNode> mainClasses, int limit) {
        Set<Integer> refs = new HashSet<Integer>();
        if (mainClasses != null) {
            for (ClassNode node : mainClasses) {
                refs.addAll(index.methodRefs(node));
            }
        }
        List<ClassNode> nodes = index.getNodes();
        for (int i = 0; i < nodes.size(); i++) {
            ClassNode node = nodes.get(i);
            if (mainClasses != null && mainClasses.contains(node)) {
                continue;
            }
            Set<Integer> added = index.methodRefs(node);
            added.removeAll(refs);
            if (refs.size() + added.size() >= limit) {
                return i;
            }
            refs.addAll(added);
        }
        return nodes.size();
    }
}
