package unnamed;

import com.android.dex.FieldId;

/**
 * A field a class defines: its field id in the DEX file, name and type.
 */
public class FieldEntry {

    private final FieldId fieldId;
    private final String name;
    private final String type;

    public FieldEntry(FieldId fieldId, String name, String type) {
        this.fieldId = fieldId;
        this.name = name;
        this.type = type;
    }

    public FieldId getFieldId() {
        return fieldId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
