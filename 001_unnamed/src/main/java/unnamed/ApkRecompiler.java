package unnamed;

import java.io.File;

/**
 * Unpacks an APK into the folder named like it without ".apk", where the multidex preprocessor
 * reads its DEX files and manifest.
 */
public class ApkRecompiler {

    public ApkRecompiler(String apkPath) throws Exception {
        ToolRunner.extractApk(apkPath, ApkPackage.workDirOf(new File(apkPath)).getPath());
    }
}
