/*
 * Accumulates reference and workspace counts for one library and renders them as text, e.g. 1
 * reference, 3 workspaces, dropping the plural s only for a count of exactly one.
 */
package oracle.javatools.exports.uses;

public class LibraryUses {

	/**
	 * Each call counts one workspace; totals are shorts, clamped at 32767.
	 */
	void addReferences(short references) {
		this.references = (short) Math.min(this.references + references, Short.MAX_VALUE);
		this.workspaces++;
	}
	public String getLabel() {
		return "library";
	}
	
	public short getReferences() {
		return references;
	}
	public short getWorkspaces() {
		return workspaces;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(references).append(" reference");
		if (references != 1) builder.append('s');
		builder.append(", ").append(workspaces).append(" workspace");
		if (workspaces != 1) builder.append('s');
		return builder.toString();
	}

	private short references;
	private short workspaces;

}
