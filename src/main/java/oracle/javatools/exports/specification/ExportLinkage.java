package oracle.javatools.exports.specification;

/**
 * The linkage class of an export.
 */
public enum ExportLinkage {
    /**
     * NULL is a declared constant, distinct from a null reference.
     */
    ALL,
    NONE,
    EMBEDDED,
    LIBRARY,
    NULL;
}
