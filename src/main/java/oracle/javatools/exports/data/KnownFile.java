package oracle.javatools.exports.data;

import java.io.InputStream;
import java.net.URL;

/**
 * Known data files.
 */
@SuppressWarnings("WeakerAccess")
public class KnownFile {
    /**
     * The auxiliary remediation comments data file.
     */
    public static final KnownFile AUXILIARY_COMMENTS = new KnownFile("auxiliary-remediation-comments.xml");
    /**
     * The remediation comments data file.
     */
    public static final KnownFile FMW_COMMENTS = new KnownFile("fmw-remediation-comments.xml");
    /**
     * The domain data file.
     */
    public static final KnownFile FMW_DOMAIN = new KnownFile("fmw-domain.xml");
    /**
     * The data file enumerating the documented exports.
     */
    public static final KnownFile FMW_EXPORTS = new KnownFile("fmw-documented-exports.xml");
    /**
     * The data file listing the migrated members.
     */
    public static final KnownFile FMW_MIGRATED_MEMBERS = new KnownFile("fmw-migrated-members.lis");
    /**
     * The data file containing the previously used exports.
     */
    public static final KnownFile PREVIOUSLY_USED_EXPORTS = new KnownFile("fa-previously-used-exports.xml");
    /**
     * The data file containing the recently used messages.
     */
    public static final KnownFile RECENTLY_USED_MESSAGES = new KnownFile("fa-recently-used-messages.lis");

    /**
     * Both fields are set once in the constructor and never change. Neither is checked for null.
     */
    private final Class<?> reference;
    private final String name;

    /**
     * Construct an instance for the specified resource.
     * @param name The resource name.
     */
    public KnownFile(String name) {
        // The single-argument form uses KnownFile as the reference class, as every constant above
        // does.
        this(KnownFile.class, name);
    }

    /**
     * @param reference The resource reference class.
     * @param name The resource name.
     */
    public KnownFile(Class<?> reference, String name) {
        this.reference = reference;
        this.name = name;
    }

    /**
     * Return the resource reference class.
     * @return The resource reference class.
     */
    public Class<?> getReference() {
        return reference;
    }

    /**
     * Return the resource name.
     * @return The resource name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Return a {@code URL} for this resource.
     * @return A {@code URL} for this resource or {@code null} if the resource was not found.
     */
    public URL getUrl() {
        // Names without a leading slash, such as those of the constants, resolve in the package of
        // the reference class. A missing resource gives null, not an exception.
        return this.reference.getResource(this.name);
    }

    /**
     * Return an {@code InputStream} for this resource.
     * @return An {@code InputStream} for this resource or {@code null} if the resource was not found.
     */
    public InputStream getStream() {
        // Each call opens a new stream, which the caller must close. It is null when the resource
        // is missing, so check before reading.
        return this.reference.getResourceAsStream(this.name);
    }
}
