package oracle.javatools.exports.library;

import java.util.function.Function;

/**
 * Represents a dependency on another library.
 *
 */
public class LibraryDependency {
    /**
     * Identifier of the required library.
     */
    private final String id;
    /**
     * Whether the dependency is transitively reexported.
     */
    private final boolean reexported;
    /**
     * Whether the dependency is resolved.
     */
    private boolean resolved;
    /**
     * A library object resolved from the id.
     * @see #resolve(Function)
     */
    private Object library;

    /**
     * The id is not checked; equals and hashCode dereference it, so a null id fails there.
     */
    public LibraryDependency(String id, boolean reexported) {
        this.id = id;
        this.reexported = reexported;
    }

    /**
     * Returns the id of the dependency.
     * @return the id.
     */
    public String getId() {
        return id;
    }

    /**
     * Reports whether the dependency is reexported.
     * @return {@code true} if reexported; {@code false} otherwise.
     */
    public boolean isReexported() {
        return reexported;
    }

    /**
     * Resolves the dependency using the provided {@code resolver}. Only the first call applies the resolver;
     * later calls return the same result.
     * @param resolver a function that resolves the id of the library to a library or a project object.
     *                 It may return an object of a class other than {@link ExportLibrary} (perhaps the class
     *                 representing a generic project).
     * @return the resolved library or {@code null} if not found.
     */
    public Object resolve(Function<String, ?extends Object> resolver) {
        if (resolved) {
            return library;
        }

        // Set before the resolver runs, so a null result is cached too, and the resolver is never
        // called again.
        resolved = true;
        library = resolver.apply(id);
        return library;
    }

    /**
     * Reports whether the library referenced by this dependency has been resolved through {@link #resolve(Function)}.
     * @return {@code true} if resolved; {@code false} otherwise.
     * @see #getLibrary()
     */
    public boolean isResolved() {
        return resolved;
    }

    /**
     * Returns library resolved through {@link #resolve(Function)}.
     * @return the resolved library; {@code null} if not found.
     * @throws IllegalStateException if not resolved
     * @see #isResolved()
     */
    public Object getLibrary() {
        if (!resolved) {
            throw new IllegalStateException("dependency not resolved");
        }

        return library;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        LibraryDependency that = (LibraryDependency) object;

        // Identity is the id plus the reexport flag. The resolved library is not compared, so two
        // dependencies on one id that differ only in reexport are unequal.
        return reexported == that.reexported && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + (reexported ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // For example "lib-a (reexported)".
        return reexported ? id + " (reexported)" : id;
    }
}
