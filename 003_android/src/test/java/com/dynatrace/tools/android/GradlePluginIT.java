/*
 * Integration tests that run gradle, dexdump, apksigner and a bash script as child processes and
 * check their exit codes and combined output. A class-level setup builds an Android SDK under
 * target, but only when platforms/android-16/android.jar is not there yet. Each command goes
 * through run, which points Gradle's user home and the Android SDK variables into target. The
 * tests check four things: assembleDebug of the example project instruments after packaging, keeps
 * an uninstrumented copy and leaves a signed APK with agent properties and Callback calls; density
 * splits get their own tasks; flavor lookups fall back to the default config; an invalid APK is
 * reported.
 */
package com.dynatrace.tools.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the plugin in real Gradle builds (Debian's Gradle 4.4.1, the Android Gradle Plugin 2.3.0). */
public class GradlePluginIT {

    /**
     * Absolute, so paths handed to child processes stay valid even when run starts them in another
     * folder, as flavorLookupAndApkCheck does with target/rules.
     */
    private static final File TARGET = new File("target").getAbsoluteFile();
    private static final File SDK = new File(TARGET, "android-sdk");
    private static final File APKIT = new File("../001_unnamed/target/apkit").getAbsoluteFile();

    @BeforeClass
    public static void androidSdk() throws Exception {
        if (!new File(SDK, "platforms/android-16/android.jar").isFile()) {
            // A null folder runs the script in this process's working directory, and the SDK path
            // is its only argument.
            Object[] result = run(null, "bash", "../stubs/android-sdk/make-sdk.sh", SDK.getPath());
            // The script's output is the assertion message, so a failing build of the SDK shows
            // its log.
            assertEquals(result[1].toString(), 0, result[0]);
        }
    }

    /** Runs the command with the build folders inside target; returns exit code and output. */
    private static Object[] run(File dir, String... command) throws Exception {
        // Merging stderr into stdout lets a single stream carry all output.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).directory(dir);
        Map<String, String> env = builder.environment();
        env.put("GRADLE_USER_HOME", new File(TARGET, "gradle-home").getPath());
        env.put("ANDROID_HOME", SDK.getPath());
        env.put("ANDROID_SDK_HOME", TARGET.getPath());
        Process process = builder.start();
        // The output is read to the end before waitFor, so the child can't stall on a full pipe
        // while this thread waits for it to exit.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Object[] {process.waitFor(), output};
    }

    @Test
    public void assembleDebugInstrumentsAndSignsTheApk() throws Exception {
        Object[] result = run(null, "gradle", "-p", "example", "clean", "assembleDebug", "--console=plain");
        String log = result[1].toString();
        assertEquals(log, 0, result[0]);
        // With --console=plain each task is printed as it runs, so a larger index means
        // :autoInstrumentDebug ran after :packageDebug; if the instrument task is missing, its -1
        // fails the check.
        assertTrue(log.indexOf(":autoInstrumentDebug") > log.indexOf(":packageDebug"));
        File apk = new File("example/build/outputs/apk/example-debug.apk");
        assertTrue(new File("example/build/outputs/apk/example-debug_uninstrumented.apk").isFile());
        try (ZipFile zip = new ZipFile(apk)) {
            String props = new String(zip.getInputStream(zip.getEntry("assets/Dynatrace.properties")).readAllBytes(), StandardCharsets.UTF_8);
            // The colon after https is escaped because java.util.Properties escapes ':' when it
            // stores a value.
            assertTrue(props, props.contains("DTXApplicationID=example-app") && props.contains("DTXLogLevel=debug")
                    && props.contains("DTXAgentStartupPath=https\\://localhost/mbeacon"));
            File dex = new File(TARGET, "example-classes.dex");
            // dexdump needs a file, so classes.dex is copied out of the APK first;
            // REPLACE_EXISTING lets a rerun overwrite the copy.
            Files.copy(zip.getInputStream(zip.getEntry("classes.dex")), dex.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            String dump = run(null, "dexdump", "-d", dex.getPath())[1].toString();
            assertTrue(dump.contains("Class descriptor  : 'Lcom/dynatrace/android/callback/Callback;'"));
            assertTrue(dump.contains("Lcom/dynatrace/android/callback/Callback;.onClick_ENTER:(Landroid/view/View;)V"));
        }
        // apksigner verify exits with 0 only when the APK's signature checks out.
        Object[] verify = run(null, "apksigner", "verify", apk.getPath());
        assertEquals(verify[1].toString(), 0, verify[0]);
    }

    @Test
    public void eachApkSplitGetsItsOwnTask() throws Exception {
        Object[] result = run(null, "gradle", "-p", "example", "--init-script",
                new File("src/test/resources/splits.gradle").getAbsolutePath(), "tasks", "--all", "--console=plain");
        String log = result[1].toString();
        assertEquals(log, 0, result[0]);
        // tasks --all lists tasks without running them; the init script's splits must give one
        // instrument task per density, hdpi and xhdpi.
        assertTrue(log, log.contains("autoInstrumentHdpiDebug") && log.contains("autoInstrumentXhdpiDebug"));
    }

    @Test
    public void flavorLookupAndApkCheck() throws Exception {
        File dir = new File(TARGET, "rules");
        dir.mkdirs();
        Files.copy(new File("src/test/resources/rules.gradle").toPath(), new File(dir, "rules.gradle").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        File jar = new File(TARGET, "gradle-plugin-" + Version.getVersion() + ".jar");
        // --continue keeps Gradle going after badApk fails, so the output of both tasks reaches
        // the log, while the build still exits non-zero.
        Object[] result = run(dir, "gradle", "-b", "rules.gradle", "-PpluginJar=" + jar, "-PapkitDir=" + APKIT,
                "flavors", "badApk", "--continue", "--console=plain");
        String log = result[1].toString();
        assertNotEquals(log, 0, result[0]);
        List<String> lines = Arrays.asList(log.split("\n"));
        // Lines match whole: paid has its own id and log level, while no flavor and the
        // unconfigured free flavor both fall back to default-id.
        assertTrue(log, lines.contains("flavor paid: paid-id [DTXLogLevel:debug]"));
        assertTrue(log, lines.contains("flavor none: default-id"));
        assertTrue(log, lines.contains("flavor free: default-id [:]"));
        assertTrue(log, log.contains("Task input contains an invalid apk file"));
    }
}
