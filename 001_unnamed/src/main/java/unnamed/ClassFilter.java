package unnamed;

/**
 * Names a method of a class: className.methodName with its signature (return type first).
 */
public class ClassFilter {

    private static final ClassFilter DEFAULT = new ClassFilter(null, null, null);

    private final String className;
    private final String methodName;
    private final String signature;

    public ClassFilter(String className, String methodName, String signature) {
        this.className = className;
        this.methodName = methodName;
        this.signature = signature;
    }

    /** The filter that names no particular class: all of them. */
    public static ClassFilter getDefault() {
        return DEFAULT;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getSignature() {
        return signature;
    }

    public String getName() {
        return className + "." + methodName + signature;
    }
}
