package kd.bos.bundle;

import java.util.ResourceBundle;

/**
 * Texts of a project, read from the bundle named by the project and formatted as
 * {@link String#format} does.
 */
public final class Resources {

    private Resources() {
    }

    /**
     * The key's entry in the bundle, else the default text.
     */
    public static String get(String project, String key, String defaultText, Object... args) {
        ResourceBundle bundle = ResourceBundle.getBundle(project);
        return String.format(bundle.containsKey(key) ? bundle.getString(key) : defaultText, args);
    }

    public static String getString(String project, String key, Object... args) {
        return get(project, key, key, args);
    }
}
