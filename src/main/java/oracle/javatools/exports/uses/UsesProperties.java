package oracle.javatools.exports.uses;

/**
 * Define properties for API used filters and comparisons.
 * <ul>
 *     <li>For <i>filtering</i> the keys select or ignore a member of a set based on
 *     the property value of a given API use or reference.</li>
 *     <li>For <i>differences</i> the properties describe the state of a {@link DiscreteUses.Difference}</li>
 * </ul>
 */
public enum UsesProperties {
    /** The workspace path */
    WORKSPACE,
    /** The project path */
    PROJECT,
    /** The package (directory) path */
    PACKAGE,
    /** The file path */
    FILE,
    /** The line number */
    LINE,
    /** The column */
    COLUMN,
    /** The rule identifier */
    RULE,
    /** The name of the API reference (class, interface, field, method, constructor) string */
    NAME,
    /** The access in terms of hybrid or compatibility */
    ACCESS,
    // The following are for use with comparison

    /** The (non-ignorable) difference */
    DIFFERENCE

}
