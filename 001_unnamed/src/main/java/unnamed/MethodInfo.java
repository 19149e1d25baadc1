/*
 * Describes a method by its defining class, its name, its raw access flags and a compact
 * signature. The signature joins the return type and parameter type descriptors with no
 * separators. of() builds one from a dexlib2 Method, and types() splits such a signature back into
 * its descriptors.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.iface.Method;

/**
 * A method of a class, its signature written as the return type followed by the parameter types
 * ("VLandroid/view/View;" for void onClick(View)).
 */
public class MethodInfo {

    private final String className;
    private final String name;
    private final String signature;
    private final int accessFlags;

    public MethodInfo(String className, String name, String signature, int accessFlags) {
        this.className = className;
        this.name = name;
        this.signature = signature;
        this.accessFlags = accessFlags;
    }

    static MethodInfo of(Method method) {
        return new MethodInfo(method.getDefiningClass(), method.getName(),
                signature(method.getReturnType(), method.getParameterTypes()), method.getAccessFlags());
    }

    /**
     * Relies on descriptors delimiting themselves: return "I" with parameters "Ljava/lang/String;"
     * and "J" gives "ILjava/lang/String;J".
     */
    static String signature(String returnType, Iterable<? extends CharSequence> parameterTypes) {
        StringBuilder sb = new StringBuilder(returnType);
        for (CharSequence type : parameterTypes) {
            sb.append(type);
        }
        return sb.toString();
    }

    /** Splits a signature such as "VLjava/lang/String;I" into its types, the return type first. */
    static List<String> types(String signature) {
        List<String> types = new ArrayList<String>();
        int i = 0;
        while (i < signature.length()) {
            int start = i;
            // Array dimensions stay in the same entry, so "[[I" is one type.
            while (signature.charAt(i) == '[') {
                i++;
            }
            i = (signature.charAt(i) == 'L') ? signature.indexOf(';', i) + 1 : i + 1;
            types.add(signature.substring(start, i));
        }
        return types;
    }

    public String getClassName() {
        return className;
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isStatic() {
        // Tests only the STATIC bit of the stored flags.
        return AccessFlags.STATIC.isSet(accessFlags);
    }
}
