package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.writer.pool.DexPool;

/**
 * Rewrites DEX files so that string constants past the 16-bit index use const-string/jumbo.
 */
public class FileUtils {

    private static final Logger logger = Logger.getLogger(FileUtils.class.getName());

    private int status = 0;
    private int count = 0;

    /** Rewrites inDex in the folder dexDir; status 0 when it worked, count the files rewritten. */
    public FileUtils(String dexDir, String inDex) {
        File dex = new File(inDex);
        if (!dex.isFile()) {
            dex = new File(dexDir, inDex);
        }
        try {
            if (dex.isFile()) {
                forceJumboStrings(dex);
                count++;
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to rewrite " + dex, e);
            status = 1;
        }
    }

    public int getStatus() {
        return status;
    }

    public int getCount() {
        return count;
    }

    /**
     * Writes the DEX file again in place; the writer switches each const-string whose string
     * index does not fit 16 bits to const-string/jumbo.
     */
    public static void forceJumboStrings(File dexFile) throws IOException {
        DexPool.writeTo(dexFile.getPath(), DexFileFactory.loadDexFile(dexFile, null));
    }
}
