package oracle.javatools.exports.specification;

/**
 * The type of type/member specification linking that a containing specification will do.
 */
public enum LinkType {
    /**
     * Any types and members referenced are added to the specification, linking any members and
     * types referenced in those types, *and* any overriding members that may be present in
     * any other types subsumed.
     */
    ALL,

    /**
     * Any types and members referenced are linked to, but not added to, the specification.
     */
    NONE,

    /**
     * Any types referenced are linked to, but not added to, the specification; any members
     * referenced are added to the specification. This includes not only the members referenced,
     * but any members overridden, as well. Thus, if a method in a "foreign" (i.e., unspecified) type is
     * used, that method, and any methods in unspecified types it overrides *within the same
     * package*, are added to the specification.
     */
    EMBEDDED,

    /**
     * A library charter, or an exports file linked to a library charter. In the former case, the
     * reference set is automatically *added* to the reference set, and the member set is
     * *linked* to the reference set. In the latter case, those roles are reversed.
     */
    LIBRARY,

    /**
     * A noLink charter.
     */
    NULL
}
