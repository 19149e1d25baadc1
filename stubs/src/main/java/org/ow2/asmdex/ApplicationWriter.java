/*
 * Stand-in for org.ow2.asmdex.ApplicationWriter (asmdex is served by no registry): only the
 * members the instrumentor calls. It writes the visited classes as a DEX file with dexlib2.
 */
package org.ow2.asmdex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.writer.pool.DexPool;

public class ApplicationWriter extends ApplicationVisitor {

    private final List<ClassVisitor> classes = new ArrayList<ClassVisitor>();

    public ApplicationWriter() {
        super(0);
    }

    @Override
    public ClassVisitor visitClass(int access, String name, String[] signature, String superName, String[] interfaces) {
        ClassVisitor cv = new ClassVisitor(access, name, superName, interfaces);
        classes.add(cv);
        return cv;
    }

    /** The DEX file of the visited classes. */
    public byte[] toByteArray() {
        List<ClassDef> defs = new ArrayList<ClassDef>();
        for (ClassVisitor cv : classes) {
            defs.add(cv.toClassDef());
        }
        try {
            File tmp = File.createTempFile("asmdex", ".dex");
            try {
                DexPool.writeTo(tmp.getPath(), new ImmutableDexFile(Opcodes.getDefault(), defs));
                return Files.readAllBytes(tmp.toPath());
            } finally {
                tmp.delete();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to write DEX", e);
        }
    }
}
