/*
 * Scans every class of a loaded DEX file for the agent's global class. When that class has a
 * static VERSION field whose initial value is a string, the string is split on dots and the
 * leading parts are stored in the shared Config singleton as major, minor, revision and build.
 * Only as many keys are set as there are parts, so "8.1" sets major and minor and leaves revision
 * and build as they were.
 */
package unnamed;

import java.util.logging.Logger;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.value.EncodedValue;
import org.jf.dexlib2.iface.value.StringEncodedValue;

/**
 * Reads the version of the agent that a DEX file carries (the constant Global.VERSION) into the
 * DTXVersionADK values of Config.
 */
public class MetadataCollector {

    /**
     * A type descriptor, compared exactly against ClassDef.getType(), so the leading 'L' and
     * trailing ';' must stay.
     */
    static final String AGENT_GLOBAL = "Lcom/dynatrace/android/agent/Global;";
    /**
     * Position i of the dotted version goes to KEYS[i], so this order must match the order of the
     * version's parts.
     */
    private static final String[] KEYS = {"DTXVersionADKmajor", "DTXVersionADKminor", "DTXVersionADKrevision", "DTXVersionADKbuild"};
    private static final Logger logger = Logger.getLogger(MetadataCollector.class.getName());

    public void collect(DexFile dexFile) {
        for (ClassDef def : dexFile.getClasses()) {
            if (!AGENT_GLOBAL.equals(def.getType())) {
                continue;
            }
            for (Field field : def.getStaticFields()) {
                EncodedValue value = field.getInitialValue();
                // A VERSION field without a string initial value, such as one set only in a static
                // initializer, is skipped.
                if ("VERSION".equals(field.getName()) && value instanceof StringEncodedValue) {
                    String version = ((StringEncodedValue) value).getValue();
                    logger.fine("Agent version " + version + " in " + dexFile.getPath());
                    String[] parts = version.split("\\.");
                    // Bounded by both lengths, so a fifth part, as in "1.2.3.4.5", is dropped and
                    // a short version sets fewer keys.
                    for (int i = 0; i < KEYS.length && i < parts.length; i++) {
                        Config.getInstance().setValue(KEYS[i], parts[i]);
                    }
                }
            }
        }
    }
}
