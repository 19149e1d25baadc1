package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Java version as "java -version" prints it: "1.8.0_292" is 8, "17.0.15" is 17.
 */
public class JavaVersion {

    private static final Pattern VERSION = Pattern.compile("version \"(1\\.)?(\\d+)");

    private final int major;

    public JavaVersion(String versionOutput) {
        Matcher m = VERSION.matcher(versionOutput);
        major = m.find() ? Integer.parseInt(m.group(2)) : -1;
    }

    /** The major version, or -1 when none was found. */
    public int getMajor() {
        return major;
    }
}
