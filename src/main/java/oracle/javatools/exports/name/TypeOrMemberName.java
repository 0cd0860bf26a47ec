package oracle.javatools.exports.name;

/**
 * The name of a type or a member of a type.
 */
public abstract class TypeOrMemberName extends ElementName
{
    /**
     * Determines if this is the name of a type.
     * @return <b>true</b> if this is the name of a type; <b>false</b>
     * otherwise.
     */
    public abstract boolean isType();

    /**
     * Determines if this is the name of a member.
     * @return <b>true</b> if this is the name of a member; <b>false</b>
     * otherwise.
     */
    public abstract boolean isMember();

    /**
     * Retrieves the name of the type.  For a type name, this is the name
     * itself.
     * @return The type name.
     */
    public abstract TypeName getType();
}
