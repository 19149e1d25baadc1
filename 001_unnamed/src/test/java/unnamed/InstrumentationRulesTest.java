/*
 * Unit tests of the rules that instrumentation depends on: call-site mappings, listener hooks,
 * interface lookups, package filters, runtime properties and the agent version. Several tests
 * touch shared singletons. The listener hook map is restored in a finally block, Config is
 * reloaded before use, and AgentRegistry keeps whatever DEX files are added to it. Some tests
 * write DEX files under target, and one needs the agent jar built by a sibling module.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.writer.pool.DexPool;
import org.junit.Test;

/** The rules the instrumentation rests on: mappings, exclusions, packages, properties, versions. */
public class InstrumentationRulesTest {

    @Test
    public void callSiteMappingsKeepTheReceiverType() {
        // A mapping's name joins the callback class, '.', the method name and a signature built as
        // MethodInfo.signature does. The call's receiver becomes the first parameter, so
        // openConnection() maps to a void method taking the URLConnection.
        assertEquals("Lcom/dynatrace/android/callback/Callback;.openConnectionVLjava/net/URLConnection;",
                HttpInstrumenter.findMapping("Ljava/net/URL;", "openConnection", "Ljava/net/URLConnection;").getName());
        assertEquals("Ljava/io/InputStream;Ljava/net/HttpURLConnection;",
                HttpInstrumenter.findMapping("Ljava/net/HttpURLConnection;", "getInputStream", "Ljava/io/InputStream;").getSignature());
        // The receiver's declared type is kept, so the same call on URLConnection and on
        // HttpURLConnection maps to two different signatures.
        assertEquals("Ljava/io/InputStream;Ljava/net/URLConnection;",
                HttpInstrumenter.findMapping("Ljava/net/URLConnection;", "getInputStream", "Ljava/io/InputStream;").getSignature());
        assertEquals("Lcom/dynatrace/android/callback/OkCallback;",
                HttpInstrumenter.findMapping("Lokhttp3/Call;", "execute", "Lokhttp3/Response;").getClassName());
        // any HttpGet constructor, no other method of it
        assertEquals("newInstance", HttpInstrumenter.findMapping("Lorg/apache/http/client/methods/HttpGet;", "<init>", "VLjava/net/URI;").getMethodName());
        assertNull(HttpInstrumenter.findMapping("Lorg/apache/http/client/methods/HttpGet;", "getMethod", "Ljava/lang/String;"));
        // openConnection(Proxy) is not mapped, because a mapping has to match the whole signature
        // and not just the name.
        assertNull(HttpInstrumenter.findMapping("Ljava/net/URL;", "openConnection", "Ljava/net/URLConnection;Ljava/net/Proxy;"));
    }

    @Test
    public void skippedListenerLosesItsHook() {
        // getHooks returns the live map that the constructor changes. The copy is put back in the
        // finally block so later tests see every hook; putAll restores removed entries.
        HashMap<String, ClassFilter> hooks = ListenerInstrumenter.getHooks();
        HashMap<String, ClassFilter> saved = new HashMap<>(hooks);
        try {
            Vector<String> skipped = new Vector<>();
            // These skipped names have no trailing ';'.
            skipped.add("Landroid/view/View$OnClickListener");
            skipped.add("Lokhttp3/Callback");
            // Only the constructor's effect on the hook map matters here, so the object is
            // discarded.
            new ListenerInstrumenter(null, skipped);
            assertFalse(hooks.containsKey("onClick"));
            assertTrue(hooks.containsKey("onItemClick"));
            // okhttp3.Callback backs two hooks: both go
            assertFalse(hooks.containsKey("onFailure") || hooks.containsKey("onResponse"));
        } finally {
            hooks.putAll(saved);
        }
    }

    /** A DEX file in target that defines the classes, each with Object as its superclass. */
    private static File dex(ClassDef... classes) throws Exception {
        File dex = Files.createTempFile(new File("target").toPath(), "classes", ".dex").toFile();
        DexPool.writeTo(dex.getPath(), new ImmutableDexFile(Opcodes.getDefault(), Arrays.asList(classes)));
        return dex;
    }

    private static ClassDef type(String type, int flags, String... interfaces) {
        // The nulls fill the source file, annotations, fields and methods, giving bare classes
        // with no members.
        return new ImmutableClassDef(type, flags, "Ljava/lang/Object;", Arrays.asList(interfaces), null, null, null, null);
    }

    @Test
    public void sherlockItemSelectedListenerHasItsCallback() throws Exception {
        String type = "Lcom/example/Spinner;";
        // The DEX is registered in the AgentRegistry singleton and remains there for later tests.
        AgentRegistry.getInstance().addDexFile(DexFile.load(dex(type(type, AccessFlags.PUBLIC.getValue(),
                "Lcom/actionbarsherlock/internal/widget/IcsAdapterView$OnItemSelectedListener;")).getPath()));
        Vector<ClassInfo> candidates = new Vector<>(List.of(AgentRegistry.getInstance().getClasses().findClass(type)));
        // The listener's four-argument method maps to a callback that takes only the View and the
        // int position.
        assertEquals("Lcom/dynatrace/android/callback/Callback;.onItemSelectedVLandroid/view/View;I",
                ListenerInstrumenter.findMapping(type, "onItemSelected",
                        "VLcom/actionbarsherlock/internal/widget/IcsAdapterView;Landroid/view/View;IJ", candidates).getName());
    }

    @Test
    public void classImplementsTheInterfacesOfItsInterfaces() throws Exception {
        // An interface needs the INTERFACE and ABSTRACT flags in addition to PUBLIC.
        int iface = AccessFlags.PUBLIC.getValue() | AccessFlags.INTERFACE.getValue() | AccessFlags.ABSTRACT.getValue();
        ClassIndex index = ClassIndex.fromDexFile(dex(type("La/Base;", iface), type("La/Sub;", iface, "La/Base;"),
                type("La/Impl;", AccessFlags.PUBLIC.getValue(), "La/Sub;")));
        // Impl names only Sub, and Sub extends Base, so the check has to follow interfaces of
        // interfaces.
        assertTrue(index.findNode("La/Impl;").implementsInterface(index.findNode("La/Base;")));
        // The relation holds in one direction only.
        assertFalse(index.findNode("La/Base;").implementsInterface(index.findNode("La/Impl;")));
    }

    @Test
    public void webRequestPackagesExcludeBeforeInclude() {
        AgentOptions options = new AgentOptions();
        options.setExcludedPackages(new Vector<>(java.util.List.of("Lcom/dynatrace/android", "Lokhttp3")));
        options.setIncludedPackages(new Vector<>(java.util.List.of("Lcom/example/app")));
        // While include-all is still on, a class outside the included list passes, but an excluded
        // prefix still rejects a class.
        assertTrue(options.isIncludedClass("Lcom/other/Foo;"));
        assertFalse(options.isIncludedClass("Lokhttp3/internal/Foo;"));
        options.setIncludeAllPackages(false);
        assertTrue(options.isIncludedClass("Lcom/example/app/Main;"));
        // Prefixes match at package boundaries, so "Lcom/example/app" does not take
        // Lcom/example/apple/Main;.
        assertFalse(options.isIncludedClass("Lcom/example/apple/Main;"));
        assertFalse(options.isIncludedClass("Lcom/other/Foo;"));
    }

    @Test
    public void runtimePropertiesRequireIdAndStartup() {
        Properties settings = new Properties();
        settings.setProperty("DTXAgentStartupPath", "https://localhost/mbeacon");
        try {
            new AgentProperties(settings).buildProperties(new AgentOptions());
            fail("no application id");
        } catch (IllegalArgumentException e) {
            assertEquals("Missing property DTXApplicationID", e.getMessage());
        }
        settings.setProperty("DTXApplicationID", "app");
        // With the startup path removed, DTXAgentEnvironment alone meets the startup requirement.
        settings.remove("DTXAgentStartupPath");
        settings.setProperty("DTXAgentEnvironment", "env");
        settings.setProperty("DTXSetCookiesForDomain", "example.com");
        AgentOptions options = new AgentOptions();
        options.disableLifecycleMonitoring();
        Properties runtime = new AgentProperties(settings).buildProperties(options);
        assertEquals("env", runtime.getProperty("DTXAgentEnvironment"));
        assertEquals("example.com", runtime.getProperty("DTXSetCookiesForDomain"));
        // Disabling lifecycle monitoring in the options is written out as the string "false".
        assertEquals("false", runtime.getProperty("DTXInstrumentLifecycleMonitoring"));
        settings.clear();
        settings.setProperty("DTXAutoStart", "false");
        // With auto start off, a missing application id raises no error and is left out of the
        // result.
        assertNull(new AgentProperties(settings).buildProperties(options).getProperty("DTXApplicationID"));
    }

    @Test
    public void agentVersionIsReadFromItsDex() throws Exception {
        File dex = Files.createTempFile(new File("target").toPath(), "agent", ".dex").toFile();
        // Converts the agent jar that the sibling module builds, so that module must be built
        // first.
        com.android.dx.command.Main.main(new String[] {"--dex", "--output=" + dex,
                new File("../002_callback/target/agent/Dynatrace.jar").getPath()});
        Config config = Config.getInstance();
        // Loading empty properties clears any version values an earlier test left in the shared
        // Config.
        config.load(new Properties());
        new MetadataCollector().collect(DexFile.load(dex.getPath()));
        // The default of -1 returned for a missing key would fail the comparison. The revision
        // part is not checked.
        assertEquals(Version.getMajor(), config.getInt(-1, "DTXVersionADKmajor"));
        assertEquals(Version.getMinor(), config.getInt(-1, "DTXVersionADKminor"));
        assertEquals(Version.getBuild(), config.getInt(-1, "DTXVersionADKbuild"));
    }

    @Test
    public void activityFilterTakesActivitiesAndTheirLifecycle() throws Exception {
        File dir = Files.createTempDirectory(new File("target").toPath(), "rules").toFile();
        // Only bin/classes.dex from the build is indexed; the APK itself is not used.
        DemoApk.build(dir);
        ClassIndex index = new ClassIndex();
        index.indexDexFile(DexFile.load(new File(dir, "bin/classes.dex").getPath()));
        ClassInfo main = index.findClass("Lcom/example/demo/MainActivity;");
        assertTrue(new ActivityFilter(null, new Vector<>()).isCandidateClass(main));
        assertTrue(main.hasSupertype("Landroid/view/View$OnClickListener;"));
        // onClick comes from the listener interface and is not counted.
        assertEquals(2, main.findMethods(new ActivityFilter(null, null)).size()); // onCreate, onResume
    }
}
