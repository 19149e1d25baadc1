/*
 * Stand-in for org.ow2.asmdex.ApplicationVisitor (asmdex is served by no registry): only the
 * members the instrumentor calls. An application visitor receives the classes of one DEX file.
 */
package org.ow2.asmdex;

public class ApplicationVisitor {

    protected final int api;

    public ApplicationVisitor(int api) {
        this.api = api;
    }

    public void visit() {
    }

    /** Returns the visitor of the class, or null to skip it. */
    public ClassVisitor visitClass(int access, String name, String[] signature, String superName, String[] interfaces) {
        return null;
    }

    public void visitEnd() {
    }
}
