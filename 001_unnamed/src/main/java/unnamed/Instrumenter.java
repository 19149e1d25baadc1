package unnamed;

/**
 * Selects the classes of a kind (isCandidateClass) and, as a method filter, their methods to be
 * instrumented.
 */
public abstract class Instrumenter extends MethodNameFilter {

    /** The types a candidate class extends, as descriptors one after the other. */
    protected final String targetTypes;

    protected Instrumenter(String name) {
        super(name);
        targetTypes = getTargetClassNames();
    }

    public abstract boolean isCandidateClass(ClassInfo classInfo);

    protected abstract String getTargetClassNames();
}
