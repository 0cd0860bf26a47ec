package oracle.javatools.exports.command;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Configuration of a classes source in the context of an export compatibility
 * analysis, comparison or report. Classes sources may be the platform
 * installation, an extension of the platform, a library, or a path, that is the
 * path of a JAR, module, or classes folder.
 *
 */
public class ClassesSource {

	public enum SourceType {
		/**
		 * an unspecified path
		 */
		INSTALLATION,
		/**
		 * a library, which may consist of multiple jars/modules or paths
		 */
		LIBRARY,
		/**
		 * an extension of the platform, which may consist of multiple 
		 * libraries, jars/modules or paths
		 */
		EXTENSION,
		/**
		 * a path to either one jar/module or a classes folder
		 */
		PATH,
		/**
		 * a source described simply by an id and not resolved as a library or extension,
		 * if more details are required, the source will be resolved
		 */
		UNKNOWN
	}

	/**
	 * Creates a source for platform classes.
	 * 
	 * @return source for platform classes
	 */
	public static ClassesSource installation() {
		return new ClassesSource();
	}

	/**
	 * Creates a source for a library of classes.
	 * 
	 * @param library {@code library path}
	 * 
	 * @return source for a library of classes
	 */
	public static ClassesSource library(Path library) {
		return new ClassesSource(library, null, SourceType.LIBRARY);
	}

	/**
	 * Creates a source for a library of classes.
	 * 
	 * @param id library {@code id}
	 * 
	 * @return source for a library of classes
	 */
	public static ClassesSource library(String id) {
		return new ClassesSource(null, id, SourceType.LIBRARY);
	}

	/**
	 * Creates a source for classes of an extension.
	 * 
	 * @param extension {@code extension path}
	 * 
	 * @return source for classes of an extension
	 */
	public static ClassesSource extension(Path extension) {
		return new ClassesSource(extension, null, SourceType.EXTENSION);
	}

	/**
	 * Creates a source for classes of an extension.
	 * 
	 * @param id {@code extension id}
	 * 
	 * @return source for classes of an extension
	 */
	public static ClassesSource extension(String id) {
		return new ClassesSource(null, id, SourceType.EXTENSION);
	}

	/**
	 * Creates a source for a jar, module or classes folder.
	 * 
	 * @param path {@code path to jar, module or classes folder}
	 * 
	 * @return source for a jar, module or classes folder
	 */
	public static ClassesSource path(Path path) {
		return new ClassesSource(path, SourceType.PATH);
	}

	/**
	 * @param path to platform extension or library, if {@code null} and this is a report source,
	 *        the platform sources are used
	 * @param id of configuration property with source paths or {@code null} if only
	 *        the {@code path} is used to compose the source path
	 * @param type of {@code sourceDescription} to resolve against: library or platform extension
	 *        (only used for analysis configurations)
	 */
	public ClassesSource(Path path, String id, SourceType type) {
		// At most one of path and id may be set. When both are null the source denotes the
		// installation, whatever its type.
		if (path != null && id != null) {
			throw new IllegalArgumentException("Only one of path and id can be non-null");
		}
		this.path = path;
		this.id = id;
		this.type = type;
		// resolvedType starts as the requested type and may later be narrowed by resolve, for
		// example UNKNOWN resolved to LIBRARY.
		resolvedType = type;
	}

	/**
	 * Creates a source for platform classes.
	 */
	private ClassesSource() {
		this(null, null, SourceType.INSTALLATION);
	}

	/**
	 * @param path to source classes that exactly match one classpath entry
	 * @param type of {@code sourceDescription} to resolve against: library or platform extension
	 *        (only used for analysis configurations)
	 */
	public ClassesSource(Path path, SourceType type) {
		// Delegates with a null id, so the path-and-id check never fails here.
		this(path, null, type);
	}

	/**
	 * Only the toString description changes. equals and hashCode use the unresolved type, so a
	 * resolved source still equals and hashes like before.
	 */
	public void resolve(SourceType type) {
		resolvedType = type;
	}

	/**
	 * Returns the path of the description. The path may be {@code null} if the
	 * description is meant to designate the default platform classes.
	 * The path may point to a directory, a jar or module, or a library or extension,
	 * which must be resolved to the actual paths of the classpath entries.
	 * 
	 * @return path of the description or {@code null}
	 */
	public Path getPath() {
		return path;
	}

	/**
	 * Returns the id for extension, library, or classes source configuration.
	 * 
	 * @return source id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the type of the classes source: installation, library,
	 * extension, or path to an exact jar, module or classes folder.  
	 * 
	 * @return type of the class source
	 */
	public SourceType getType() {
		return type;
	}

	/**
	 * Returns {@code true} if this source is the default installation.
	 * 
	 * @return {@code true} if this source is the default installation
	 */
	public boolean isInstallation() {
		// Only path and id are checked, so a LIBRARY or EXTENSION source with neither also counts
		// as the installation.
		return path == null && id == null;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof ClassesSource)) {
			return false;
		}
		ClassesSource that = (ClassesSource) object;
		// resolvedType is left out, so comparison and hash stay the same across resolve.
		return this.type == that.type
				&& Objects.equals(this.path, that.path) && Objects.equals(this.id, that.id);
	}

	@Override
	public int hashCode() {
		int result = type.hashCode();
		result = 31 * result + (path != null ? path.hashCode() : 0);
		result = 31 * result + (id != null ? id.hashCode() : 0);
		return result;
	}

	/**
     * Returns a description of this {@code ClassesSource}. 
     * 
     * @return description of this {@code ClassesSource}
     */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		// Labels follow the resolved type. PATH has no label, so only the path is appended.
		switch (resolvedType) {
			case INSTALLATION:
				builder.append("installation");
				break;
			case LIBRARY:
				builder.append("library");
				break;
			case EXTENSION:
				builder.append("libraries of extension");
				break;
			case UNKNOWN:
				builder.append("library or extension");
				break;
		}
		// An id takes precedence over the path and is quoted, for example: library "core".
		if (id != null) {
			builder.append(" \"").append(id).append('"');
		} else if (path != null) {
			builder.append(' ').append(path);
		}
		return builder.toString();
	}

	private final Path path;
	private final String id;
	private final SourceType type;

	private SourceType resolvedType;

}
