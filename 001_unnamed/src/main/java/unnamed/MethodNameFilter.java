package unnamed;

/**
 * Selects the methods of a class by name; a null name selects all of them.
 */
public class MethodNameFilter {

    private final String name;

    public MethodNameFilter(String name) {
        this.name = name;
    }

    public boolean isCandidateMethod(MethodInfo methodInfo) {
        return name == null || name.equals(methodInfo.getName());
    }
}
