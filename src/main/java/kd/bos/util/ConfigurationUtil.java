package kd.bos.util;

import java.util.function.Consumer;

/**
 * Settings are Java system properties.
 */
public final class ConfigurationUtil {

    private ConfigurationUtil() {
    }

    /**
     * Hands the consumer the current value, or the default when the setting is unset.
     */
    public static void observeString(String key, String defaultValue, Consumer<String> consumer) {
        consumer.accept(System.getProperty(key, defaultValue));
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(System.getProperty(key, String.valueOf(defaultValue)));
    }
}
