package unnamed;

/**
 * The output of a child process.
 */
public class ProcessOutput {

    private String text = "";

    void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** The Java version that "java -version" printed. */
    public JavaVersion getJavaVersion() {
        return new JavaVersion(text);
    }
}
