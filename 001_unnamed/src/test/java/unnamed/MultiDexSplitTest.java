/*
 * Tests MultiDexPreprocessor directly on a fresh multidex app built before each test. Its two DEX
 * files and manifest are copied into dir/multi, where the preprocessor reads the unpacked app, and
 * the primary limit is set to 20 methods. Each test adds its own keep settings and then checks
 * which classes end up in each DEX entry of the output APK.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;

/** The split rules of the multidex preprocessor, on an APK unpacked by hand. */
public class MultiDexSplitTest {

    private File dir;
    private File apk;
    private final Properties props = new Properties();

    @Before
    public void unpackedMultidexApp() throws Exception {
        dir = Files.createTempDirectory(new File("target").toPath(), "split").toFile();
        apk = DemoApk.buildMultidex(dir);
        File unpacked = new File(dir, "multi");
        unpacked.mkdirs();
        // The folder is named after the APK without its extension. Deleting classes2.dex from it
        // later makes the preprocessor see a single-DEX app.
        for (String name : new String[] {"classes.dex", "classes2.dex"}) {
            Files.copy(new File(dir, "bin/" + name).toPath(), new File(unpacked, name).toPath());
        }
        Files.copy(new File("src/test/resources/multidex/AndroidManifest.xml").toPath(), new File(unpacked, "AndroidManifest.xml").toPath());
        props.setProperty("DTXPrimaryDexLimit", "20");
    }

    /**
     * loadDexFiles must run before preprocess on the same instance.
     */
    private File preprocess() throws Exception {
        MultiDexPreprocessor preprocessor = new MultiDexPreprocessor(apk, props);
        preprocessor.loadDexFiles();
        return preprocessor.preprocess();
    }

    private static Set<String> classes(File apk, String entry) throws Exception {
        // createTempFile already creates the file, so the copy needs REPLACE_EXISTING.
        File dex = File.createTempFile("part", ".dex", apk.getParentFile());
        try (ZipFile zip = new ZipFile(apk)) {
            Files.copy(zip.getInputStream(zip.getEntry(entry)), dex.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        Set<String> names = new HashSet<>();
        for (org.jf.dexlib2.iface.ClassDef def : DexFile.load(dex.getPath()).getClasses()) {
            names.add(def.getType());
        }
        return names;
    }

    @Test
    public void keepsApplicationAndKeepListInPrimaryUnderTheLimit() throws Exception {
        // The keep value still selects Kept even with a ".java" suffix.
        props.setProperty("DTXMultiDexKeep", "com.example.multi.Kept.java");
        File out = preprocess();
        assertEquals("multi-multidexPreprocess.apk", out.getName());
        Set<String> primary = classes(out, "classes.dex");
        Set<String> split = classes(out, "classes2.dex");
        assertTrue(primary.toString(), primary.contains("Lcom/example/multi/DemoApp;") && primary.contains("Lcom/example/multi/Kept;"));
        assertTrue(split.contains("Lcom/example/multi/Filler;"));
        assertEquals(Set.of("Lcom/example/multi/Second;"), classes(out, "classes3.dex"));
        // Together the first two DEX files hold three classes, leaving Second alone in
        // classes3.dex.
        assertEquals(3, primary.size() + split.size());
        // The reordered primary DEX is left under multi/reorderedDex; its method count is checked
        // there against the limit.
        assertTrue(new DexFileInfo(new MultiDexPreprocessor(out, props), new File(dir, "multi/reorderedDex/classes.dex")).getMethodCount() < 20);
    }

    @Test
    public void keepFileAndPrefixesAddClasses() throws Exception {
        File keep = new File(dir, "keep.txt");
        // Only a line shaped like a class file path adds a class; the other line changes nothing.
        Files.write(keep.toPath(), "com/example/multi/Filler.class\nignored line\n".getBytes());
        props.setProperty("DTXMultiDexKeepFile", keep.getPath());
        // Second stays out of the primary even though it matches this prefix, as the expected set
        // shows.
        props.setProperty("DTXMultiDexKeep", "com.example.*");
        Set<String> primary = classes(preprocess(), "classes.dex");
        assertEquals(Set.of("Lcom/example/multi/DemoApp;", "Lcom/example/multi/Kept;", "Lcom/example/multi/Filler;"), primary);
    }

    @Test
    public void rejectsLimitOver64KAndSingleDex() throws Exception {
        // 70000 is more than a single DEX can index (65536 methods), so preprocessing fails before
        // any split.
        props.setProperty("DTXPrimaryDexLimit", "70000");
        try {
            preprocess();
            fail("limit accepted");
        } catch (SplitException e) {
            assertEquals("invalid value for property DTXPrimaryDexLimit", e.getMessage());
        }
        assertTrue(new File(dir, "multi/classes2.dex").delete());
        try {
            new MultiDexPreprocessor(apk, props).loadDexFiles();
            fail("single DEX accepted");
        } catch (SplitException e) {
            assertEquals("'multi.apk' is not a multi-dex APK", e.getMessage());
        }
        // Neither refusal leaves an output APK behind.
        assertFalse(new File(dir, "multi-multidexPreprocess.apk").exists());
    }
}
