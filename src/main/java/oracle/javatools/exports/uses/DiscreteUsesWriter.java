/*
 * Writes issue reports as delimited text or as a list of signatures. Columns come from
 * IssueProperty arrays: each row holds the property strings in array order, joined by the
 * delimiter, with an optional header of property names. The first property is found by identity,
 * so the delimiter is written only before later columns.
 */
package oracle.javatools.exports.uses;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import oracle.javatools.exports.name.ElementName;
import oracle.javatools.exports.name.NameFormat;
import oracle.javatools.exports.report.IssueComparator;
import oracle.javatools.exports.report.IssueModel;
import oracle.javatools.exports.report.IssueProperty;
import oracle.javatools.exports.report.IssuesReport;

public class DiscreteUsesWriter  {

	/**
	 * Issues come in the order of an IssueComparator built from the same properties, and
	 * properties must hold at least one entry. A row is skipped when any property in
	 * propertiesExcludeIfEmpty renders as an empty string. Embedded newlines are written as
	 * backslash-n so each issue stays on one line.
	 */
	public static void writeCSV(IssuesReport uses, Path path, boolean printHeader, String delimiter, IssueProperty<?>[] properties, IssueProperty<?>[] propertiesExcludeIfEmpty) throws IOException {
		if (delimiter == null || delimiter.isEmpty()) delimiter = CSV_DELIMITER;
		try (BufferedWriter writer = Files.newBufferedWriter(path)) {
			IssueProperty<?> first = properties[0];
			if (printHeader) {
				for (IssueProperty<?> property : properties) {
					if (property != first) writer.write(delimiter);
					writer.write(property.getName());
				}
				writer.newLine();
			}
			NEXT: for (IssueModel use : uses.getIssues(new IssueComparator(properties))) {
				for (IssueProperty<?> property : propertiesExcludeIfEmpty) {
					if (property.toString(use).isEmpty()) continue NEXT;
				}
				for (IssueProperty<?> property : properties) {
					if (property != first) writer.write(delimiter);
					writer.write(property.toString(use).replace("\n", "\\n"));
				}
				writer.newLine();
			}
		}
	}

	/**
	 * Writes one qualified name per issue that has an API value, so library uses are skipped; a
	 * non-empty source first adds a # SOURCE header line.
	 */
	public static void writeSignatures(IssuesReport report, NameFormat format, Path path, String source) throws IOException {
		try (BufferedWriter writer = Files.newBufferedWriter(path)) {
			IssueProperty<ElementName> name = DiscreteUsesHandler.API;
			if (source != null && !source.isEmpty()) {
				writer.write("# SOURCE ");
				writer.write(source);
				writer.newLine();
			}
			for (IssueModel issue : report.getIssues()) {
				ElementName value = name.getValue(issue);
				if (value == null) continue;
				value.writeQualifiedName(writer, format);
				writer.newLine();
			}
		}
	}

	/**
	 * Each difference becomes one row rendered from both sides, so the DIFFERENCE column reads
	 * added, removed or changed.
	 */
	public static void writeDifferences(Collection<IssuesReport.Difference> differences, Path path, boolean printHeader, String delimiter, IssueProperty<?>... properties) throws IOException {
		if (delimiter == null || delimiter.isEmpty()) delimiter = CSV_DELIMITER;
		try (BufferedWriter writer = Files.newBufferedWriter(path)) {
			IssueProperty<?> first = properties[0];
			if (printHeader) {
				for (IssueProperty<?> property : properties) {
					if (property != first) writer.write(delimiter);
					writer.write(property.getName());
				}
				writer.newLine();
			}
			for (IssuesReport.Difference difference : differences) {
				IssueModel leftIssue = difference.getLeft();
				IssueModel rightIssue = difference.getRight();
				for (IssueProperty<?> property : properties) {
					if (property != first) writer.write(delimiter);
					writer.write(property.toString(leftIssue, rightIssue));
				}
				writer.newLine();
			}
		}
	}

	private static final String CSV_DELIMITER = ",";

}
