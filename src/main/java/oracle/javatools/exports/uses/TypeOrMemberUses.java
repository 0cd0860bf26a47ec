/*
 * Read-only counts and label shared by type and member use tallies.
 */
package oracle.javatools.exports.uses;

public interface TypeOrMemberUses {

	public boolean isModelled();

	public short getReferences();

	public short getWorkspaces();

	public String getLabel();
	
}
