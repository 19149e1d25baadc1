package unnamed;

import java.io.File;

/**
 * An unpacked APK as the DEX file scan and the runtime properties see it.
 */
public interface ApkInfo {

    /** Records a secondary DEX file of the APK. */
    void addDexFile(File dexFile);

    /** The folder whose files become the APK's assets. */
    String getPropertiesDirectory();
}
