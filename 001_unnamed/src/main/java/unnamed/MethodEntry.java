/*
 * Groups a method id from the DEX file with a separate index, the method's name and its prototype.
 * All four are fixed in the constructor and only read through the getters.
 */
package unnamed;

import com.android.dex.MethodId;
import com.android.dx.rop.type.Prototype;

/**
 * A method a class defines: its method id in the DEX file, name and prototype.
 */
public class MethodEntry {

    private final MethodId methodId;
    private final int methodIndex;
    private final String name;
    private final Prototype prototype;

    /**
     * No argument is checked; nulls are stored as given.
     */
    public MethodEntry(MethodId methodId, int methodIndex, String name, Prototype prototype) {
        this.methodId = methodId;
        this.methodIndex = methodIndex;
        this.name = name;
        this.prototype = prototype;
    }

    public MethodId getMethodId() {
        return methodId;
    }

    public int getMethodIndex() {
        return methodIndex;
    }

    public String getName() {
        return name;
    }

    public Prototype getPrototype() {
        return prototype;
    }
}
