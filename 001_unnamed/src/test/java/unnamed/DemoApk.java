package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/** Builds the test app of src/test/resources/demo into an APK with javac, dx and aapt. */
final class DemoApk {

    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    private DemoApk() {
    }

    /** Compiles, dexes and packs the app's sources into dir/demo.apk. */
    static File build(File dir) throws Exception {
        Path demo = Paths.get("src/test/resources/demo");
        File classes = new File(dir, "classes");
        File bin = new File(dir, "bin");
        classes.mkdirs();
        bin.mkdirs();
        List<String> args = new ArrayList<>(List.of("-nowarn", "--release", "7", "-Xlint:-options",
                "-cp", classPathEntry("android-all"), "-d", classes.getPath()));
        try (Stream<Path> sources = Files.walk(demo.resolve("src"))) {
            args.addAll(sources.filter(p -> p.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList()));
        }
        assertEquals("javac", 0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        com.android.dx.command.Main.main(new String[] {"--dex", "--output=" + new File(bin, "classes.dex"), classes.getPath()});
        File apk = new File(dir, "demo.apk");
        run(List.of("aapt", "package", "-f", "-M", demo.resolve("AndroidManifest.xml").toString(),
                "-I", FRAMEWORK_RES, "-F", apk.getPath(), bin.getPath()));
        return apk;
    }

    static String classPathEntry(String name) {
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (new File(entry).getName().startsWith(name)) {
                return entry;
            }
        }
        throw new IllegalStateException(name + " is not on the class path");
    }

    /** Runs the command; returns its exit code and output. */
    static Object[] run(List<String> command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Object[] {process.waitFor(), output};
    }
}
