/*
 * Runs an export-signature capture as a test. Resources found beside the concrete subclass
 * (baseline, optional approvals, domain and scope list) are copied into a working directory. A
 * capture command is then set to compare against that baseline and write to an output
 * subdirectory, and the resulting errors file is checked. Every input name and location comes from
 * an overridable protected getter, so subclasses change paths or patterns without touching test().
 * The middleware home is computed once, cached, and used as the base for each scope entry.
 */
package oracle.javatools.exports.test;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.ide.net.URLFileSystem;
import oracle.javatools.exports.command.ClassesSource;
import oracle.javatools.exports.command.Command;
import oracle.javatools.exports.command.CommandException;
import oracle.javatools.exports.command.CommandInput;
import oracle.javatools.exports.command.CommandOutput;
import oracle.javatools.exports.common.Iterables;
import oracle.javatools.exports.file.Paths;

/**
 * A framework for export-signature tests, executing a <em>capture</em>
 * command in the working directory against a baseline file, optional
 * approvals files, a domain and a scope file, and asserting that no
 * errors are reported.
 * <p>
 * The middleware home is taken from the
 * <strong>oracle.javatools.exports.middleware.home</strong> property
 * when set, and is otherwise inferred.
 */
public abstract class AbstractExportSignatureTest {

	/**
	 * Selects the domain given to the command; only FILE causes a domain resource to be copied
	 * into the working directory and passed as a path.
	 */
	protected enum Domain {
		UNIVERSAL,
		FMW,
		FILE
	}

	
	/**
	 * Returns the middleware home, either from the
	 * <strong>oracle.javatools.exports.middleware.home</strong> property
	 * or inferred from the location of a well-known class, which is
	 * expected in either the installed jar or the built classes directory.
	 */
	protected Path getMiddlewareHome() throws URISyntaxException {
		// Cached after the first successful lookup, so later changes to the system property are
		// not seen by this instance.
		if (middlewareHome != null) return middlewareHome;
		String override = System.getProperty("oracle.javatools.exports.middleware.home");
		if (override != null) return middlewareHome = Paths.get(override);
		Class<URLFileSystem> WELL_KNOWN_CLASS = URLFileSystem.class;
		final String JAR_RELATIVE_PATH = "oracle_common/modules/oracle.javatools/javatools-nodeps.jar";
		final String DIR_RELATIVE_PATH = "built/javatools-nodeps/classes/";
		Path location = Paths.get(WELL_KNOWN_CLASS.getProtectionDomain().getCodeSource().getLocation().toURI());
		// A jar location such as /mw/oracle_common/modules/oracle.javatools/javatools-nodeps.jar
		// ends with four path elements, so four getParent calls give /mw; a classes directory such
		// as /ws/built/javatools-nodeps/classes ends with three, giving /ws.
		if (location.endsWith(JAR_RELATIVE_PATH)) return middlewareHome = location.getParent().getParent().getParent().getParent();
		if (location.endsWith(DIR_RELATIVE_PATH)) return middlewareHome = location.getParent().getParent().getParent();
		// Neither layout matched, so nothing is cached and the next call tries the inference
		// again.
		throw new IllegalStateException("middleware home inference failed");
	}
	private Path middlewareHome;

	/**
	 * Every staged input and the output directory are resolved against this directory, which
	 * defaults to the system temporary directory.
	 */
	protected Path getWorkingDirectory() {
		return Paths.get(System.getProperty("java.io.tmpdir"));
	}

	protected String getBaselineFileName() {
		return CommandInput.OutputType.BASELINE.getFileName();
	}

	/**
	 * Resolves the name relative to the package of the runtime subclass, not of this class, and
	 * gives null when no such resource exists.
	 */
	protected InputStream getBaselineFileStream() {
		return getClass().getResourceAsStream(getBaselineFileName());
	}

	protected String getApprovalsDirectoryName() {
		return "approvals";
	}

	protected String getApprovalsFilePattern() {
		return ".*.lis";
	}

	/**
	 * Compiles the pattern once and reuses one matcher, reset for each candidate name; the default
	 * pattern accepts any name of at least four characters ending in lis, e.g. a.lis.
	 */
	protected Matcher getApprovalsFileMatcher() {
		if (approvalsMatcher == null) approvalsMatcher = Pattern.compile(getApprovalsFilePattern()).matcher("");
		return approvalsMatcher;
	}
	private Matcher approvalsMatcher;

	/**
	 * The approvals directory is found as a resource beside the subclass, its entries are filtered
	 * through the matcher, and each match is mapped to a newly opened stream named after the file;
	 * the consumer closes each stream.
	 */
	protected Iterable<InputStreamAndName> getApprovalsFileStreams() {
		URL url = getClass().getResource(getApprovalsDirectoryName());
		return Iterables.mappedIterable(URLFileSystem.list(url,u -> getApprovalsFileMatcher().reset(URLFileSystem.getFileName(u)).matches()), u -> new InputStreamAndName(getClass(), getApprovalsDirectoryName(), URLFileSystem.getFileName(u)));
	}

	protected String getDomainFileName() {
		return "fmw";
	}

	protected InputStream getDomainFileStream() {
		return getClass().getResourceAsStream(getDomainFileName());
	}

	protected String getScopeFilesFileName() {
		return "scope-files.lis";
	}

	/**
	 * When the scope-file system property is set, it names a file that replaces the bundled
	 * resource; in both cases lines come back through ResolvingReader, anchored at the middleware
	 * home.
	 */
	protected BufferedReader getScopeFilesFileReader() throws URISyntaxException, IOException {
		String override = System.getProperty("oracle.javatools.exports.scope.file");
		InputStream stream;
		if (override == null) stream = getClass().getResourceAsStream(getScopeFilesFileName());
		else stream = Files.newInputStream(Paths.get(override));
		return new ResolvingReader(getMiddlewareHome(), stream);
	}

	protected String getOutputDirectoryName() {
		return "output";
	}
	
	/**
	 * Stages inputs, runs the capture, then checks its output; the domain argument picks a
	 * built-in domain or the copied domain file.
	 */
	public void test(Domain domain) throws URISyntaxException, IOException, CommandException {

		Path workingDirectory = getWorkingDirectory();
		Path baselineFile = workingDirectory.resolve(getBaselineFileName());
		Path approvalsDirectory = workingDirectory.resolve(getApprovalsDirectoryName());
		Path domainFile = workingDirectory.resolve(getDomainFileName());
		Path scopeFile = workingDirectory.resolve(getScopeFilesFileName());
		Path outputDirectory = workingDirectory.resolve(getOutputDirectoryName());
		Path revisionPath = outputDirectory.resolve(getBaselineFileName());
		Path errorsPath = outputDirectory.resolve(CommandInput.OutputType.ERRORS.getFileName());
		Path middlewareHome = getMiddlewareHome();
		CommandOutput commandOutput = new CommandOutput() {
		};

		// REPLACE_EXISTING lets repeated runs overwrite files left in the working directory by
		// earlier runs.
		try (InputStream in = getBaselineFileStream()) { Files.copy(in, baselineFile, StandardCopyOption.REPLACE_EXISTING); }
		if (domain == Domain.FILE) try (InputStream in = getDomainFileStream()) { Files.copy(in, domainFile, StandardCopyOption.REPLACE_EXISTING); }
		int approvalsCount = 0;
		for (InputStreamAndName inputStreamAndName: getApprovalsFileStreams()) {
			// The directory is created only when the first approvals file appears, and approvals
			// are passed to the command only if at least one file was copied.
			if (approvalsCount == 0) Files.createDirectories(approvalsDirectory);
			try (InputStream in = inputStreamAndName.inputStream) { Files.copy(in, approvalsDirectory.resolve(inputStreamAndName.fileName),
							StandardCopyOption.REPLACE_EXISTING); }
			approvalsCount++;
		}
		BufferedReader scopeFilesFileReader = getScopeFilesFileReader();
		// Rewrites the scope list with one resolved entry per line and blank lines dropped, so the
		// command sees paths anchored at the middleware home.
		if (scopeFilesFileReader != null) try (BufferedReader reader = scopeFilesFileReader;
			BufferedWriter writer = Files.newBufferedWriter(scopeFile)) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				writer.write(line);
				writer.newLine();
			}
		}

		CommandInput inputProperties = new CommandInput(CommandInput.CommandType.CAPTURE);
		inputProperties.setLibraries(Collections.singletonList(ClassesSource.installation()));

		inputProperties.setCompareTo(baselineFile);
		if (approvalsCount > 0) inputProperties.setApprovals(Collections.singletonList(approvalsDirectory));
		inputProperties.setMiddlewareHome(middlewareHome);
		switch (domain) {
		case UNIVERSAL:
			inputProperties.setDomain(CommandInput.UNIVERSAL_DOMAIN);
			break;
		case FMW:
			inputProperties.setDomain(CommandInput.FMW_DOMAIN);
			break;
		case FILE:
			inputProperties.setDomain(domainFile);
		}
		inputProperties.setScope(Collections.singletonList(scopeFile));
		inputProperties.setOwner("all");
		inputProperties.setSource("CURRENT-VERSION");
		inputProperties.setDirectory(outputDirectory);
		inputProperties.setTraces(true);
		inputProperties.validate(commandOutput);
		Command.execute(inputProperties, commandOutput);
		System.out.flush();
		System.err.flush();

		// The run is expected to leave a revision baseline and an errors file in the output
		// directory; each missing file is reported through commandOutput before the assertion.
		if (!Files.exists(revisionPath)) {
			String message = String.format("revision baseline %s not found", revisionPath);
			commandOutput.error(message);
			assert false: message;
		}

		if (!Files.exists(errorsPath)) {
			String message = "baseline errors file " + errorsPath + " expected but not found";
			commandOutput.error(message);
			assert Files.exists(errorsPath) : message;
		}
		// Each line of the errors file counts as one error; an empty file passes, and two lines
		// give a message of 2 errors: followed by each line on its own line.
		List<String> errors = Files.readAllLines(errorsPath);
		int errorCount = errors.size();
		if (errorCount > 0) {
			commandOutput.error("%d error%s", errorCount, errorCount == 1 ? "" : "s");
			StringBuilder builder = new StringBuilder(errorCount * 200);
			builder.append(errorCount).append(" error").append(errorCount == 1 ? "" : "s").append(':');
			for (int i = 0; i < errorCount; i++) builder.append('\n').append(errors.get(i));
			assert errorCount == 0 : builder.toString();			
		}

	}

	/**
	 * Pairs an open resource stream with the file name it is copied under; whoever consumes the
	 * pair closes the stream.
	 */
	protected static class InputStreamAndName {

		/**
		 * Loads subdirectory/fileName relative to the package of the given class.
		 */
		protected InputStreamAndName(Class<?> resource, String subdirectory, String fileName) {
			this(resource.getResourceAsStream(subdirectory + '/' + fileName), fileName);
		}

		protected InputStreamAndName(InputStream inputStream, String fileName) {
			this.inputStream = inputStream;
			this.fileName = fileName;
		}

		protected final InputStream inputStream;
		protected final String fileName;

	}

	/**
	 * Reader that skips blank lines, trims the rest and resolves each
	 * against a base path, returning the trimmed line if it can't be resolved.
	 */
	protected class ResolvingReader extends BufferedReader {
		public ResolvingReader(Path base, InputStream stream) {
			super(new InputStreamReader(stream));
			this.base = base;
		}

		/**
		 * With base /mw a line reading lib/a.jar becomes /mw/lib/a.jar, while an absolute line is
		 * returned unchanged by Path.resolve.
		 */
		@Override
		public String readLine() throws IOException {
			String line = null;
			do {
				line = super.readLine();
				if (line == null) return null;
				line = line.trim();
			} while (line.isEmpty());
			try {
				return base.resolve(line).toString();
			}
			catch (Exception e) {
				return line;
			}
		}

		private Path base;
	}

}
