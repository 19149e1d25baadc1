package unnamed;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An APK unpacked with apktool (DEX files kept as they are) into the folder named like the APK
 * without ".apk", and packed again from there into its dist folder.
 */
public class ApkPackage implements ApkInfo {

    static final String AGENT_APPLICATION = "com.dynatrace.android.app.Application";
    private static final Logger logger = Logger.getLogger(ApkPackage.class.getName());

    private final File workDir;
    private final ManifestParser manifest;
    private final List<File> secondaryDexFiles = new ArrayList<File>();
    private final Vector<String> exclusions = new Vector<String>();
    private final int minSdkVersion;
    private final int targetSdkVersion;

    public ApkPackage(String apkPath) throws Exception {
        File apk = new File(apkPath).getAbsoluteFile();
        workDir = workDirOf(apk);
        ToolRunner.extractApk(apk.getPath(), workDir.getPath());
        manifest = new ManifestParser(new File(workDir, "AndroidManifest.xml"));
        String apktoolInfo = new String(Files.readAllBytes(new File(workDir, "apktool.yml").toPath()), StandardCharsets.UTF_8);
        minSdkVersion = sdkVersion(apktoolInfo, "minSdkVersion");
        targetSdkVersion = sdkVersion(apktoolInfo, "targetSdkVersion");
    }

    static File workDirOf(File apk) {
        String name = apk.getName();
        return new File(apk.getParentFile(), name.substring(0, name.length() - ".apk".length()));
    }

    /** The SDK version apktool found, or 1 when the APK gives none. */
    private static int sdkVersion(String apktoolInfo, String key) {
        Matcher m = Pattern.compile(key + ":\\s*'?(\\d+)").matcher(apktoolInfo);
        return m.find() ? Integer.parseInt(m.group(1)) : 1;
    }

    /**
     * Names the agent's application class where the manifest names none, and asks for the
     * GET_TASKS permission when DTXUseGetTasksPermission is true.
     */
    public void updateManifest() throws Exception {
        if (manifest.getApplicationClassName() == null) {
            logger.fine("Setting the application class " + AGENT_APPLICATION);
            manifest.setApplicationClassName(AGENT_APPLICATION);
        }
        if (Config.getInstance().getBoolean(false, AgentProperties.USE_GET_TASKS_PERMISSION_KEY)) {
            manifest.addPermission("android.permission.GET_TASKS");
        }
        manifest.save();
    }

    /** Packs the folder again into dist/ with apktool, without the instrumentor's work files. */
    public void repackage() throws Exception {
        File[] workFiles = workDir.listFiles((dir, name) ->
                name.equals("dependency.dex") || name.equals("combined-classes.dex") || name.startsWith("orig-"));
        for (File file : workFiles) {
            Files.delete(file.toPath());
        }
        ToolRunner.buildApk(workDir.getPath());
    }

    public int getMinSdkVersion() {
        return minSdkVersion;
    }

    public int getTargetSdkVersion() {
        return targetSdkVersion;
    }

    public String getPackageName() {
        return manifest.getPackageName();
    }

    public Vector<String> getActivities() {
        return manifest.getActivities();
    }

    public String getApplicationClassName() {
        return manifest.getApplicationClassName();
    }

    /** Class names this APK keeps from instrumentation; none of its own. */
    public Vector<String> getExclusions() {
        return exclusions;
    }

    public String getPrimaryDexPath() {
        return new File(workDir, "classes.dex").getPath();
    }

    public List<File> getSecondaryDexFiles() {
        return secondaryDexFiles;
    }

    @Override
    public void addDexFile(File dexFile) {
        if (!secondaryDexFiles.contains(dexFile)) {
            secondaryDexFiles.add(dexFile);
        }
    }

    public String getDexDir() {
        return workDir.getPath();
    }

    public String getWorkDir() {
        return workDir.getPath();
    }

    @Override
    public String getPropertiesDirectory() {
        return new File(workDir, "assets").getPath();
    }
}
