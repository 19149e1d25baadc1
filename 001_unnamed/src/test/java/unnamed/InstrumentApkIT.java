/*
 * End-to-end tests that run instrument.sh from target/apkit as a child process. They inspect the
 * results with dexdump and aapt and read the script's exit code: 0 means success and 1 means a
 * refusal. The demo APK is built once into a fresh temporary folder under target, and the tests
 * share that folder and APK through static fields. The multidex test builds its own APK in a
 * subfolder.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;

/** Instruments a small app through the apkit's instrument.sh, as the Gradle plugin starts it. */
public class InstrumentApkIT {

    private static final String APKIT = new File("target/apkit").getAbsolutePath();
    private static final String PROPS = APKIT + "/example.properties";
    /**
     * The trailing dot means appending a method name and colon gives the method header that
     * dexdump prints.
     */
    private static final String ACTIVITY = "com.example.demo.MainActivity.";
    private static File dir;
    private static File apk;

    @BeforeClass
    public static void buildApp() throws Exception {
        // Runs once before any test, so every test sees dir and apk already set.
        dir = Files.createTempDirectory(new File("target").toPath(), "it").toFile();
        apk = DemoApk.build(dir);
    }

    private static Object[] instrument(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(APKIT + "/instrument.sh"));
        command.addAll(Arrays.asList(args));
        return DemoApk.run(command);
    }

    /** The instructions of a method ("package.Class.name:") in dexdump -d output, without addresses. */
    private static List<String> code(String dump, String method) {
        List<String> code = new ArrayList<>();
        // The header must be present in the dump. The first occurrence is used, so the given name
        // must single out one method.
        int start = dump.indexOf(method);
        for (String line : dump.substring(start).split("\n")) {
            // Lines with '|' and no '[' count as instructions. The loop stops at the first other
            // line after at least one instruction, so the list holds a single method body.
            if (line.contains("|") && !line.contains("[")) {
                // Removes everything up to the "|hhhh: " address and any trailing " // " note:
                // "…|0003: return-void" becomes "return-void".
                code.add(line.replaceAll(".*\\|[0-9a-f]{4}: ", "").replaceAll(" // .*", ""));
            } else if (!code.isEmpty()) {
                break;
            }
        }
        return code;
    }

    @Test
    public void instrumentsAppEndToEnd() throws Exception {
        Object[] result = instrument("apk=" + apk.getPath(), "prop=" + PROPS);
        // The script's output is the failure message, so a failed run shows its log.
        assertEquals(result[1].toString(), 0, result[0]);
        // The output path follows the input: demo.apk in dir yields dir/demo/dist/demo.apk.
        File out = new File(dir, "demo/dist/demo.apk");
        File dex = new File(dir, "out.dex");
        try (ZipFile zip = new ZipFile(out)) {
            Files.copy(zip.getInputStream(zip.getEntry("classes.dex")), dex.toPath());
            String props = new String(zip.getInputStream(zip.getEntry("assets/Dynatrace.properties")).readAllBytes());
            assertTrue(props, props.contains("DTXApplicationID=my-application-id"));
            assertEquals(null, zip.getEntry("dependency.dex"));
        }
        String dump = DemoApk.run(List.of("dexdump", "-d", dex.getPath()))[1].toString();
        assertTrue(dump.contains("Class descriptor  : 'Lcom/dynatrace/android/callback/Callback;'"));
        String cb = "Lcom/dynatrace/android/callback/Callback;.";
        // The first instruction of each lifecycle method must pass the activity to the callback.
        assertTrue(code(dump, ACTIVITY + "onCreate:").get(0).endsWith(cb + "onCreate:(Landroid/app/Activity;)V"));
        assertTrue(code(dump, ACTIVITY + "onResume:").get(0).endsWith(cb + "onResume:(Landroid/app/Activity;)V"));
        List<String> onClick = code(dump, ACTIVITY + "onClick:");
        assertTrue(onClick.get(0), onClick.get(0).endsWith(cb + "onClick_ENTER:(Landroid/view/View;)V"));
        // Every return in onClick must directly follow the EXIT call. Index 0 holds the ENTER
        // call, so a return is never first and i - 1 stays in range.
        for (int i = 0; i < onClick.size(); i++) {
            if (onClick.get(i).startsWith("return")) {
                assertTrue(onClick.get(i - 1).endsWith(cb + "onClick_EXIT:()V"));
            }
        }
        String calls = String.join("\n", onClick);
        // The callback call must come right after move-result, so it receives the new connection
        // in the same register, v0.
        assertTrue(calls, calls.contains("Ljava/net/URL;.openConnection:()Ljava/net/URLConnection;\nmove-result-object v0\n"
                + "invoke-static {v0}, " + cb + "openConnection:(Ljava/net/URLConnection;)V"));
        assertTrue(calls.contains(cb + "getResponseCode:(Ljava/net/HttpURLConnection;)I"));
        assertTrue(calls.contains(cb + "getInputStream:(Ljava/net/HttpURLConnection;)Ljava/io/InputStream;"));
        // each new OkHttpClient, by Builder.build() or by this(new Builder()), reaches OkCallback.newInstance
        for (String method : List.of("okhttp3.OkHttpClient$Builder.build:", "okhttp3.OkHttpClient.<init>:()V")) {
            String body = String.join("\n", code(dump, method));
            // (?s) lets .* cross lines. The back-reference \1 requires OkCallback to get the very
            // register that the constructor just initialised.
            assertTrue(body, body.matches("(?s).*invoke-direct \\{(v\\d+), v\\d+\\}, Lokhttp3/OkHttpClient;.<init>:"
                    + "\\(Lokhttp3/OkHttpClient\\$Builder;\\)V\ninvoke-static \\{\\1\\}, Lcom/dynatrace/android/callback/"
                    + "OkCallback;.newInstance:\\(Lokhttp3/OkHttpClient;\\)V\n.*"));
        }
        String manifest = DemoApk.run(List.of("aapt", "dump", "xmltree", out.getPath(), "AndroidManifest.xml"))[1].toString();
        assertTrue(manifest, manifest.contains("\"com.dynatrace.android.app.Application\""));

        // an instrumented APK is refused
        File again = new File(dir, "again.apk");
        // The instrumented output is copied so the second run reads a separate file, and the
        // script must refuse it with exit code 1.
        Files.copy(out.toPath(), again.toPath());
        result = instrument("apk=" + again.getPath(), "prop=" + PROPS);
        assertEquals(1, result[0]);
        assertTrue(result[1].toString().contains("This APK already underwent auto-instrumentation."));
    }

    @Test
    public void refusesIncompleteArguments() throws Exception {
        File props = new File(dir, "noid.properties");
        // This file has a startup path but no application id.
        Files.write(props.toPath(), "DTXAgentStartupPath=https://localhost/mbeacon\n".getBytes());
        Object[] result = instrument("apk=" + apk.getPath(), "prop=" + props.getPath());
        assertEquals(1, result[0]);
        assertTrue(result[1].toString().contains("Missing property DTXApplicationID"));
        // Without a prop argument the script prints its usage and exits with 1.
        result = instrument("apk=" + apk.getPath());
        assertEquals(1, result[0]);
        assertTrue(result[1].toString().contains("Usage:"));
    }

    @Test
    public void splitsMultidexAppOverTheLimitThenInstruments() throws Exception {
        File multi = new File(dir, "multidex");
        File multiApk = DemoApk.buildMultidex(multi);
        File props = new File(multi, "multi.properties");
        Files.write(props.toPath(), (new String(Files.readAllBytes(new File(PROPS).toPath()))
                + "DTXPrimaryDexLimit=20\nDTXMultiDexKeep=com.example.multi.Kept\n").getBytes());
        Object[] result = instrument("apk=" + multiApk.getPath(), "prop=" + props.getPath());
        assertEquals(result[1].toString(), 0, result[0]);
        assertTrue(result[1].toString().contains("starting multidex preprocessor"));
        File split = new File(multi, "multi-multidexPreprocess.apk");
        List<String> classes = new ArrayList<>();
        try (ZipFile zip = new ZipFile(split)) {
            for (String entry : List.of("classes.dex", "classes2.dex", "classes3.dex")) {
                File dex = new File(multi, entry);
                Files.copy(zip.getInputStream(zip.getEntry(entry)), dex.toPath());
                String dump = DemoApk.run(List.of("dexdump", dex.getPath()))[1].toString();
                for (String line : dump.split("\n")) {
                    if (line.contains("Class descriptor")) {
                        classes.add(entry + " " + line.replaceAll(".*'(.*)'", "$1"));
                    }
                }
                // Only the primary DEX is held to the limit. dexdump -f prints the header, and the
                // regex takes the method_ids_size value from it.
                if (entry.equals("classes.dex")) {
                    int methods = Integer.parseInt(DemoApk.run(List.of("dexdump", "-f", dex.getPath()))[1].toString()
                            .replaceAll("(?s).*method_ids_size\\s*: (\\d+).*", "$1"));
                    assertTrue(methods < 20);
                }
            }
        }
        // Sorting gives a fixed order. Because each entry starts with its DEX name, the list is
        // grouped by DEX file first.
        classes.sort(null);
        assertEquals(List.of("classes.dex Lcom/example/multi/DemoApp;", "classes.dex Lcom/example/multi/Kept;",
                "classes2.dex Lcom/example/multi/Filler;", "classes3.dex Lcom/example/multi/Second;"), classes);
        // The split APK is then instrumented into its own dist folder.
        assertTrue(new File(multi, "multi-multidexPreprocess/dist/multi-multidexPreprocess.apk").isFile());
    }
}
