/*
 * Wraps a dexlib2 DEX file loaded from a path and keeps that path with it; ClassIndex.indexDexFile
 * iterates its class definitions.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.dexbacked.DexBackedClassDef;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;

/**
 * A DEX file read into memory.
 */
public class DexFile {

    private final String path;
    private final DexBackedDexFile dex;

    private DexFile(String path, DexBackedDexFile dex) {
        this.path = path;
        this.dex = dex;
    }

    public static DexFile load(String path) throws IOException {
        // The file is read when load is called; read errors reach the caller as IOException.
        return new DexFile(path, DexFileFactory.loadDexFile(new File(path), null));
    }

    public String getPath() {
        return path;
    }

    public Set<? extends DexBackedClassDef> getClasses() {
        return dex.getClasses();
    }

    public Opcodes getOpcodes() {
        return dex.getOpcodes();
    }
}
