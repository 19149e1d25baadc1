/*
 * Stand-in for org.ow2.asmdex.ApplicationReader (asmdex is served by no registry): only the
 * members the instrumentor calls. It reads a DEX file with dexlib2 and hands each class whole,
 * code included, to the visitor that visitClass returns.
 */
package org.ow2.asmdex;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;

public class ApplicationReader {

    private final DexFile dexFile;

    public ApplicationReader(int api, File file) throws IOException {
        dexFile = DexFileFactory.loadDexFile(file, null);
    }

    /** Visits the classes in the order of the file's class definitions. */
    public void accept(ApplicationVisitor av, int flags) {
        av.visit();
        for (ClassDef def : dexFile.getClasses()) {
            List<String> interfaces = def.getInterfaces();
            ClassVisitor cv = av.visitClass(def.getAccessFlags(), def.getType(), null, def.getSuperclass(),
                    interfaces.toArray(new String[interfaces.size()]));
            if (cv != null) {
                cv.visitClassDef(def);
                cv.visitEnd();
            }
        }
        av.visitEnd();
    }
}
