/*
 * Turns audit messages from the used-API and concealed-API rules into typed issue models. Each
 * message is split on single spaces and sorted by its first word: library messages become
 * LibraryUse, member and type messages become ElementUse, and extended types become ExtensionUse.
 * The five static properties read fields back from these models for report columns and give null
 * for models of the other kind. Where access is present, it is parsed from a fixed token position
 * that depends on the element kind and the verb.
 */
package oracle.javatools.exports.uses;

import java.nio.file.Path;

import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.common.Arrays;
import oracle.javatools.exports.name.ElementName;
import oracle.javatools.exports.name.MemberName;
import oracle.javatools.exports.name.NameSpace;
import oracle.javatools.exports.name.TypeName;
import oracle.javatools.exports.report.IssueHandler;
import oracle.javatools.exports.report.IssueModel;
import oracle.javatools.exports.report.IssueProperty;

public class DiscreteUsesHandler extends IssueHandler {
	/**
	 * Column order for reports: access, path, API name, library, difference.
	 */
	@Override
	public IssueProperty<?>[] getProperties() {
		return new IssueProperty<?>[] { ACCESS, PATH, API, LIBRARY, DIFFERENCE };
	}
	public static final IssueProperty<CompatibilityAccess> ACCESS = new IssueProperty<CompatibilityAccess>("ACCESS") {
		@Override
		public CompatibilityAccess getValue(IssueModel issue) {
			return issue instanceof ElementUse ? ((ElementUse) issue).getAccess() : null;
		}
	};
	public static final IssueProperty<String> PATH = new IssueProperty<String>("PATH") {
		@Override
		public String getValue(IssueModel issue) {
			return issue instanceof LibraryUse ? ((LibraryUse) issue).getPath() : null;
		}

	};
	public static final IssueProperty<ElementName> API = new IssueProperty<ElementName>("API") {
		@Override
		public ElementName getValue(IssueModel issue) {
			return issue instanceof ElementUse ? ((ElementUse) issue).getName() : null;
		}
	};
	public static final IssueProperty<String> LIBRARY = new IssueProperty<String>("LIBRARY") {
		@Override
		public String getValue(IssueModel issue) {
			return issue instanceof LibraryUse ? ((LibraryUse) issue).getName() : null;
		}
	};
	/**
	 * Gives the same value as ACCESS, but when two reports are compared it renders which sides
	 * exist: both gives changed, only the right gives added, only the left gives removed.
	 */
	public static final IssueProperty<CompatibilityAccess> DIFFERENCE = new IssueProperty<CompatibilityAccess>("DIFFERENCE") {
		@Override
		public CompatibilityAccess getValue(IssueModel issue) {
			return issue instanceof ElementUse ? ((ElementUse) issue).getAccess() : null;
		}

		@Override
		public String toString(IssueModel left, IssueModel right) {
			return left != null && right != null ? "changed" : left == null ? "added" : "removed";
		}

	};

	@Override
	public String[] getRules() {
		return new String[] { 
			"oracle.jdeveloper.audit.export.used-api",
			"oracle.jdeveloper.audit.export.used-api-discrete", 
			"oracle.jdeveloper.audit.export.concealed-api-hybrid" };
	}

	
	/**
	 * One name space per handler, used to parse the hybrid member and type names found in
	 * messages.
	 */
	private final NameSpace nameSpace = NameSpace.defaultNameSpace();

	/**
	 * Token positions are fixed, so a message with fewer tokens than a branch reads throws
	 * ArrayIndexOutOfBoundsException; the suppressed argument is not used, since Use always passes
	 * false.
	 */
	@Override
	public IssueModel issueReported(Path workspace, Path project, Path directory, Path file, int line, int column, String rule, String variation, boolean suppressed, String message) {
		assert Arrays.contains(new String[] { "oracle.jdeveloper.audit.export.used-api", "oracle.jdeveloper.audit.export.used-api-discrete", "oracle.jdeveloper.audit.export.concealed-api-hybrid" }, rule);
		String[] tokens = message.split(" ");
		switch (tokens[0].toLowerCase()) {
		case "library":

			// The name lies between "Library " and the last " at ",
			// possibly enclosed in double quotes.

			int nameBegin = "Library ".length();
			int nameEnd = message.lastIndexOf(" at ");
			if (nameEnd < 0) throw new IllegalStateException("expected \" at \" in line " + line + ": " + message);
			// Quotes are stripped only when the span holds at least three characters, so the name
			// keeps at least one; a quoted x spanning 3 characters yields x.
			if (nameEnd - nameBegin >= 3 && message.charAt(nameBegin) == '"' && message.charAt(nameEnd-1) == '"') { 
				nameBegin++;
				nameEnd--;
			}
			String name = message.substring(nameBegin, nameEnd);
			// The path is the fourth space-separated token counted from the end of the message.
			String path = tokens[tokens.length-4];
			return new LibraryUse(workspace, project, directory, file, line, column, rule, variation, message, name, path);

		case "method":
		case "constructor":
		case "field":
			MemberName memberName = nameSpace.memberNameHybrid(tokens[1]);
			// Plain used-api messages carry no access, so it stays null; the discrete and hybrid
			// rules read it from the fourth token.
			CompatibilityAccess access = rule.endsWith(".used-api") ? null : getAccess(tokens[3]);
			return new ElementUse(workspace, project, directory, file, line, column, rule, variation, message, memberName, access);

		case "class":
		case "interface":
		case "type":
			TypeName typeName = nameSpace.typeNameHybrid(tokens[1]);
			access = null;
			// The third token is the verb: is and used read access from the fourth token and fall
			// through into the has branch, while has itself keeps access null.
			switch (tokens[2]) {

			case "is": case "used":
				access = getAccess(tokens[3]);
			case "has":
				return new ElementUse(workspace, project, directory, file, line, column, rule, variation, message, typeName, access);

			case "extended":
				// For extensions the fourth token is the optional (concrete) marker and access is
				// always read from the fifth token, whether or not the marker is present.
				boolean concrete = "(concrete)".equals(tokens[3]);
				access = getAccess(tokens[4]);
				return new ExtensionUse(workspace, project, directory, file, line, column, rule, variation, message, typeName, concrete, access);

			default: throw new IllegalStateException("unexpected use kind \"" + tokens[2] + "\"");
			}

		default: throw new IllegalStateException("unexpected element kind \"" + tokens[0] + "\"");
		}

	}

	/**
	 * Drops one trailing colon before a case-insensitive lookup, so NAME: and NAME give the same
	 * access.
	 */
	private CompatibilityAccess getAccess(String text) {
		return CompatibilityAccess.valueOfIgnoreCase(text.endsWith(":") ? text.substring(0, text.length()-1) : text);
	}


	/**
	 * Common base for parsed uses; each subclass narrows getName to either a library name string
	 * or an element name.
	 */
	public static abstract class Use extends IssueModel {

		public Use(Path workspace, Path project, Path directory, Path file, int line, int column, String rule, String variation, String message) {
			super(workspace, project, directory, file, line, column, rule, variation, false,  message);
		}

		public abstract Object getName();
	}

	public static class LibraryUse extends Use {
		public LibraryUse(Path workspace, Path project, Path directory, Path file, int line, int column, String rule, String variation, String message, String name, String path) {
			super(workspace, project, directory, file, line, column, rule, variation, message);
			this.name = name;
			this.path = path;
		}
		@Override
		public String getName() {
			return name;
		}
		public String getPath() {
			return path;
		}
		private final String name;
		private final String path;
	}

	public static class ElementUse extends Use {
		public ElementUse(Path workspace, Path project, Path directory, Path file, int line, int column, String rule, String variation, String message, ElementName name, CompatibilityAccess access) {
			super(workspace, project, directory, file, line, column, rule, variation, message);
			this.name = name;
			this.access = access;
		}
		@Override
		public ElementName getName() {
			return name;
		}
		/**
		 * Plain element uses are references; ExtensionUse overrides isExtension, and only it
		 * answers isConcrete.
		 */
		public boolean isReference() {
			return !isExtension();
		}
		public boolean isExtension() {
			return false;
		}
		public boolean isConcrete() {
			throw new UnsupportedOperationException();
		}
		public CompatibilityAccess getAccess() {
			return access;
		}

		@Override
		public int compareTo(IssueModel that) {
			// Other issues, such as library uses, are ordered by the issue fields alone.
			return that instanceof ElementUse ? compareTo((ElementUse) that) : super.compareTo(that);
		}
		/**
		 * Orders by the inherited issue fields first, then by name with null names first, then by
		 * access through CompatibilityAccess.compare.
		 */
		public int compareTo(ElementUse that) {
			int comparison = super.compareTo(that);
			if (comparison != 0) return comparison;
			if (name == null) return that.name == null ? 0 : -1;
			comparison = that.name == null ? 1 : name.compareTo(that.name);
			if (comparison != 0) return comparison;
			return CompatibilityAccess.compare(access, that.access);
		}

		/**
		 * Access is left out of equality and the hash, so uses that differ only in access are
		 * equal here although compareTo orders them apart.
		 */
		@Override
		public boolean equals(Object object) {
			if (!(object instanceof ElementUse)) return false;
			ElementUse that = (ElementUse) object;
			return super.equals(that) && name.equals(that.name);
		}

		@Override
		public int hashCode() {
			return 31 * super.hashCode() + name.hashCode();
		}

		private final ElementName name;
		private final CompatibilityAccess access;
	}

	public static class ExtensionUse extends ElementUse {
		public ExtensionUse(Path workspace, Path project, Path directory, Path file, int line, int column, String rule, String variation, String message, TypeName name, boolean concrete, CompatibilityAccess access) {
			super(workspace, project, directory, file, line, column, rule, variation, message, name, access);
			this.concrete = concrete;
		}
		@Override
		public boolean isExtension() {
			return true;
		}
		@Override
		public boolean isConcrete() {
			return concrete;
		}
		private final boolean concrete;
	}

}
