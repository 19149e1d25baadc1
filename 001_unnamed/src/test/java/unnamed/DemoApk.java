/*
 * Builds test APKs. Java sources are compiled with the JDK's in-process compiler, the class
 * folders are turned into DEX with dx called in process, and aapt packs the DEX files with a
 * manifest. build makes a one-DEX app; buildMultidex makes two DEX files so one class lies outside
 * the primary. Both need the Android runtime jar on the test class path, plus aapt and the
 * framework resource APK on the host.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

/** Builds the test apps into APKs with javac, dx and aapt. */
final class DemoApk {

    /**
     * A fixed host path. aapt receives it through -I to link the manifest against the platform
     * resources.
     */
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    private DemoApk() {
    }

    /**
     * Packs the example app's activity and the okhttp3 classes of src/test/resources/demo with its
     * manifest into dir/demo.apk.
     */
    static File build(File dir) throws Exception {
        Path demo = Paths.get("src/test/resources/demo");
        File classes = new File(dir, "classes");
        File bin = new File(dir, "bin");
        // dx writes into bin and aapt packs that whole folder, so bin must exist before either
        // step runs.
        bin.mkdirs();
        // the activity of the Gradle plugin's example app
        javac(classes, classPathEntry("android-all"), Paths.get("../003_android/example/src/main/java/com/example/demo/MainActivity.java"),
                demo.resolve("okhttp3/OkHttpClient.java"));
        com.android.dx.command.Main.main(new String[] {"--dex", "--output=" + new File(bin, "classes.dex"), classes.getPath()});
        File apk = new File(dir, "demo.apk");
        run(List.of("aapt", "package", "-f", "-M", demo.resolve("AndroidManifest.xml").toString(),
                "-I", FRAMEWORK_RES, "-F", apk.getPath(), bin.getPath()));
        return apk;
    }

    /**
     * Packs the multidex app into dir/multi.apk: Second in classes2.dex, the other classes in
     * classes.dex (both also left in dir/bin).
     */
    static File buildMultidex(File dir) throws Exception {
        Path src = Paths.get("src/test/resources/multidex/src/com/example/multi");
        File c1 = new File(dir, "c1");
        File c2 = new File(dir, "c2");
        File bin = new File(dir, "bin");
        bin.mkdirs();
        javac(c1, classPathEntry("android-all"), src.resolve("DemoApp.java"), src.resolve("Kept.java"), src.resolve("Filler.java"));
        // Second is compiled against c1, so it can refer to the first group while its class files
        // stay in their own folder. That gives dx a separate input for each DEX file.
        javac(c2, c1.getPath(), src.resolve("Second.java"));
        com.android.dx.command.Main.main(new String[] {"--dex", "--output=" + new File(bin, "classes.dex"), c1.getPath()});
        com.android.dx.command.Main.main(new String[] {"--dex", "--output=" + new File(bin, "classes2.dex"), c2.getPath()});
        File apk = new File(dir, "multi.apk");
        run(List.of("aapt", "package", "-f", "-M", "src/test/resources/multidex/AndroidManifest.xml",
                "-I", FRAMEWORK_RES, "-F", apk.getPath(), bin.getPath()));
        return apk;
    }

    private static void javac(File out, String classPath, Path... sources) {
        out.mkdirs();
        // --release 7 compiles against the Java 7 API and bytecode level, and -Xlint:-options
        // silences the warning about that old release.
        List<String> args = new ArrayList<>(List.of("-nowarn", "--release", "7", "-Xlint:-options",
                "-cp", classPath, "-d", out.getPath()));
        for (Path source : sources) {
            args.add(source.toString());
        }
        // The compiler returns 0 on success; null streams mean the console is used. Any other
        // result fails the calling test with the message "javac".
        assertEquals("javac", 0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    }

    static String classPathEntry(String name) {
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Matches by file-name prefix, so the first class path entry whose name starts with
            // name wins, for example an "android-all…" jar.
            if (new File(entry).getName().startsWith(name)) {
                return entry;
            }
        }
        throw new IllegalStateException(name + " is not on the class path");
    }

    /** Runs the command; returns its exit code and output. */
    static Object[] run(List<String> command) throws IOException, InterruptedException {
        // Standard error is merged into standard output so a single read captures both. Reading
        // everything before waitFor keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Index 0 holds the Integer exit code and index 1 holds the output String; callers rely on
        // this order.
        return new Object[] {process.waitFor(), output};
    }
}
