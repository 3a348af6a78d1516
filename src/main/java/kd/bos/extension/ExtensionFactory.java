/*
 * Loads a named implementation of a type from a properties registry on the classpath and creates
 * it through its no-argument constructor. Each getExtension call rereads the resource and builds a
 * new object.
 */
package kd.bos.extension;

import java.io.InputStream;
import java.util.Properties;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Implementations of T registered by name in the classpath resource
 * META-INF/extensions/&lt;T's full name&gt;.properties (name=class).
 */
public final class ExtensionFactory<T> {

    private final Class<T> type;

    private ExtensionFactory(Class<T> type) {
        this.type = type;
    }

    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return new ExtensionFactory<>(type);
    }

    /**
     * A missing resource or name throws.
     */
    public T getExtension(String name) {
        String resource = "META-INF/extensions/" + type.getName() + ".properties";
        try (InputStream in = ExtensionFactory.class.getClassLoader().getResourceAsStream(resource)) {
            Properties registrations = new Properties();
            registrations.load(in);
            // A null stream, an unknown name passing null to forName, a missing constructor or a
            // wrong type all end in the KDException below.
            return type.cast(Class.forName(registrations.getProperty(name)).getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            // The exception is the last argument, so KDException keeps it as the cause.
            throw new KDException(BosErrorCode.bosId, "no extension " + name + " in " + resource, e);
        }
    }
}
