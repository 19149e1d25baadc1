/*
 * Holds the product's fixed version: the full version string and its major, minor, patch and build
 * numbers, each exposed through a static getter. The values are compile-time constants and never
 * change at runtime.
 */
package unnamed;

public final class Version {
	private static final String VERSION = "7.1.0.2114";
	private static final String VERSION_STRING = "7.1.0.2114";
	private static final int MAJOR = 7;
	private static final int MINOR = 1;
	private static final int PATCH = 0;
	private static final int BUILD = 2114;

	public static String getVersion() {
		return VERSION;
	}

	public static String getVersionString() {
		return VERSION_STRING;
	}

	public static int getMajor() {
		return MAJOR;
	}

	public static int getMinor() {
		return MINOR;
	}

	public static int getPatch() {
		return PATCH;
	}

	public static int getBuild() {
		return BUILD;
	}
}
