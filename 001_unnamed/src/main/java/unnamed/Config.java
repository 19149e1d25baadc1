package unnamed;

import java.util.Properties;

/**
 * The instrumentation properties of the current run: the loaded property file, plus values that
 * the instrumentor sets while it works.
 */
public class Config {

    private static final Config INSTANCE = new Config();

    private final Properties properties = new Properties();

    private Config() {
    }

    public static Config getInstance() {
        return INSTANCE;
    }

    /** Replaces the values with the given ones. */
    public void load(Properties loaded) {
        properties.clear();
        properties.putAll(loaded);
    }

    /** The value of the first of the keys that has one, or null. */
    public String getValue(String... keys) {
        for (String key : keys) {
            String value = properties.getProperty(key);
            if (value != null) {
                return value.trim();
            }
        }
        return null;
    }

    public boolean getBoolean(boolean defaultValue, String key) {
        String value = getValue(key);
        return (value == null || value.isEmpty()) ? defaultValue : Boolean.parseBoolean(value);
    }

    /** The value as a number, or the default when it is missing or no number. */
    public int getInt(int defaultValue, String key) {
        try {
            return Integer.parseInt(getValue(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setValue(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    public Properties getProperties() {
        return properties;
    }
}
