/*
 * Holds a description and an optional parent scope, so scopes can form a chain. toString(Path)
 * lets subclasses such as LibraryScope render relative to a base path, while here it returns the
 * description, which may be null.
 */
package oracle.javatools.exports.message;

import java.nio.file.Path;

public class Scope {
    private final Scope scope;
    private final String description;

    public Scope(Scope scope, String description) {
        this.scope = scope;
        this.description = description;
    }

    public Scope(String description) {
        this.scope = null;
        this.description = description;
    }

    public Scope getScope() {
        return this.scope;
    }

    public String getDescription() {
        return this.description;
    }

    @Override
    public String toString() {
        return toString(null);
    }

    public String toString(Path basePath) {
        return this.description;
    }


}
