/*
 * Reads client uses files into a UsesModel and writes reports derived from one. The three readUses
 * overloads end in the stream version, which parses one record per line (library, member and type
 * counts, plus SOURCE comments). It reports bad lines as InvalidLineException and, depending on
 * strict, either aborts or logs a warning. writeUsedFiles walks the controlled packages of a
 * ClassPathModel and looks each type and member up in the UsesModel. It sorts them into
 * used-concealed, unused-exported, managed, unmanaged and migration reports, then lists the uses
 * the model does not cover in a missing report. writeSignatureFile writes every used type and
 * member name in sorted order.
 */
package oracle.javatools.exports.uses;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.ide.net.URLFileSystem;
import oracle.javatools.exports.classpath.ClassPathModel;
import oracle.javatools.exports.classpath.Member;
import oracle.javatools.exports.classpath.Type;
import oracle.javatools.exports.classpath.TypeKind;
import oracle.javatools.exports.command.CommandException;
import oracle.javatools.exports.file.NullBufferedWriter;
import oracle.javatools.exports.file.PathKey;
import oracle.javatools.exports.file.Paths;
import oracle.javatools.exports.message.Log;
import oracle.javatools.exports.message.Tag;
import oracle.javatools.exports.name.ElementKind;
import oracle.javatools.exports.name.IllegalNameException;
import oracle.javatools.exports.name.MemberName;
import oracle.javatools.exports.name.NameFormat;
import oracle.javatools.exports.name.NameSpace;
import oracle.javatools.exports.name.PackageName;
import oracle.javatools.exports.name.TypeName;
import oracle.javatools.exports.specification.ExportDomain;

/**
 * Holds only static methods and keeps no state between calls, so each call passes its model, name
 * space and log explicitly.
 */
public class UsesReaderWriter
{
  /**
   * Opens the file and delegates to the stream overload with a log scoped to the file's path. Only
   * failures while opening are converted here, because the stream overload converts its own read
   * errors.
   */
  public static void readUses(UsesModel uses, Path usesFile, NameSpace nameSpace, boolean strict, Log log) throws CommandException
  {
    try
    {
      readUses(uses, Paths.toUrl(usesFile), Files.newInputStream(usesFile), nameSpace, strict, log.child(new Tag("scope", new PathKey(usesFile))));
    }
    catch (IOException e)
    {
      throw new CommandException(e, "Uses file %s not read : %s", usesFile, e);
    }
  }

  /**
   * Same as the Path overload, but opens through URLFileSystem and names the file by its platform
   * path in the error.
   */
  public static void readUses(UsesModel uses, URL usesUrl, NameSpace nameSpace, boolean strict, Log log) throws CommandException
  {
    try
    {
      readUses(uses, usesUrl, URLFileSystem.openInputStream(usesUrl), nameSpace, strict, log.child(new Tag("scope", usesUrl)));
    }
    catch (IOException e)
    {
      throw new CommandException(e, "Uses file %s not read : %s", URLFileSystem.getPlatformPathName(usesUrl), e);
    }
  }

  /**
   * Parses the stream line by line and adds each record to uses. The stream is decoded with the
   * platform default charset and is closed by the try-with-resources whether parsing succeeds or
   * fails.
   */
  public static void readUses(UsesModel uses, Object reference, InputStream stream, NameSpace nameSpace, boolean strict, Log log) throws CommandException
  {
    // One-based number of the line being parsed, used in every error message; it is incremented
    // before any check, so blank and comment lines are counted too.
    int counter = 0;
    log.note("loading-uses", "loading client uses from %s", reference);
    try (BufferedReader input = new BufferedReader(new InputStreamReader(stream)))
    {
      for (String line = input.readLine(); line != null; line = input.readLine())
      {
        ++counter;
        // Trimming makes the keyword and '#' tests independent of indentation, and makes the fixed
        // offset used for library lines count from the first non-blank character.
        line = line.trim();
        if (line.isEmpty())
        {
          // Skip blank lines.
        }
        else if (line.charAt(0) == '#')
        {
          // Include source reference for models.
          if (line.startsWith("# SOURCE "))
            uses.addSource(line.substring("# SOURCE ".length()).trim());
        }
        else
        {
          try
          {
            // Tokens are split on any run of whitespace and the keyword is matched
            // case-insensitively; every later field is found by its token index.
            String[] parts = line.split("\\s+");
            switch (parts[0].toLowerCase())
            {
              case "library":
                // Index 6 must exist, so a library line needs at least seven tokens.
                validateMaximumIndex(parts, 6, counter, line);
                // The library name is cut from the raw line rather than from the tokens, so names
                // containing spaces survive; the offset assumes exactly one space after the
                // keyword.
                int start = "library ".length();
                // lastIndexOf is used so that an " at " inside the library name does not end the
                // name early.
                int mid = line.lastIndexOf(" at ");
                if (mid < 0)
                  throw new InvalidLineException("uses-invalid-line", "expected \" at \" in line %d: %s", counter, line);

                try
                {
                  // Surrounding quotes are stripped only when at least one character lies between
                  // them: for the text "x" the span is 3, giving the name x.
                  if (mid - start >= 3 && line.charAt(start) == '"' && line.charAt(mid - 1) == '"')
                  {
                    // Handle library name quoting.
                    start = start + 1;
                    mid = mid - 1;
                  }

                  String library = line.substring(start, mid);
                  // The path and the count are counted from the end of the line, so they stay in
                  // place however many tokens the name takes: with eight tokens they are tokens 4
                  // and 6.
                  String relative = parts[parts.length - 4];
                  short count = toShort(parts[parts.length - 2]);
                  uses.addReferences(library, relative, count);
                }
                catch (NumberFormatException e)
                {
                  throw new InvalidLineException("uses-malformed-count", "malformed count at line %d: %s", counter, line);
                }
                break;

              case "field":
              case "constructor":
              case "method":
                // Members need at least five tokens (keyword, name, has, count and one more);
                // fields and methods also need a sixth.
                validateMaximumIndex(parts, 4, counter, line);
                ElementKind kind = ElementKind.valueOfIgnoreCase(parts[0]);
                if (!"has".equals(parts[2]))
                  throw new InvalidLineException("uses-invalid-line", "expected \"has\" in line %d: %s", counter, line);

                try
                {
                  MemberName member;
                  TypeKind type;
                  switch (kind)
                  {
                    case CONSTRUCTOR:
                      member = nameSpace.constructorNameHybrid(parts[1]);
                      // Constructors carry no kind token and are always recorded as belonging to a
                      // class.
                      type = TypeKind.CLASS;
                      break;
                    case FIELD:
                      validateMaximumIndex(parts, 5, counter, line);
                      member = nameSpace.fieldNameHybrid(parts[1]);
                      // The sixth token holds the type kind with one delimiter character on each
                      // side, and both are removed before lookup.
                      type = TypeKind.valueOfIgnoreCase(parts[5].substring(1, parts[5].length() - 1));
                      break;
                    case METHOD:
                      validateMaximumIndex(parts, 5, counter, line);
                      member = nameSpace.methodNameHybrid(parts[1]);
                      type = TypeKind.valueOfIgnoreCase(parts[5].substring(1, parts[5].length() - 1));
                      break;
                    default:
                      throw new IllegalStateException("unexpected member kind " + kind); // Program Error
                  }

                  // Member records have no extension counts, so zero is passed for both.
                  short count = toShort(parts[3]);
                  uses.addReferences(member, type, count, (short)0, (short)0);
                }
                catch (IllegalNameException e)
                {
                  throw new InvalidLineException("uses-malformed-name", "malformed %s name at line %d: %s", kind.toLowerCase(), counter, line);
                }
                catch (NumberFormatException e)
                {
                  throw new InvalidLineException("uses-malformed-count", "malformed count at line %d: %s", counter, line);
                }
                catch (IllegalArgumentException e)
                {
                  // Reached for any other IllegalArgumentException; NumberFormatException is a
                  // subclass, so its handler must stay above this one or bad counts would be
                  // reported as an unexpected kind.
                  throw new InvalidLineException("uses-unexpected-kind", "unexpected type kind \"%s\" at line %d: %s", parts[5], counter, line);
                }
                break;

              case "type":
                // "type" is treated as an alias of "class" by rewriting the keyword before falling
                // through.
                parts[0] = "class"; // Fall through
              case "class":
              case "interface":
                // Index 3 is checked first so that the "has" test can read parts[2]; the count
                // fields then need index 5.
                validateMaximumIndex(parts, 3, counter, line);
                TypeName type;
                short references;
                short extensions;
                short concrete;
                TypeKind typeKind = TypeKind.valueOfIgnoreCase(parts[0]);
                try
                {
                  // This exception is not caught by the handlers below and goes straight to the
                  // per-line handler.
                  if (!"has".equals(parts[2]))
                    throw new InvalidLineException("uses-invalid-line", "expected \"has\" in line %d: %s", counter, line);

                  validateMaximumIndex(parts, 5, counter, line);
                  type = nameSpace.typeNameHybrid(parts[1]);
                  references = toShort(parts[3]);
                  // The extension count is parsed from the sixth token with its first character
                  // dropped.
                  extensions = toShort(parts[5].substring(1));
                  // The concrete-extension count is optional: it is read from token 7 only when
                  // the line has at least nine tokens, and is zero otherwise.
                  concrete = parts.length >= 9 ? toShort(parts[7]) : 0;
                }
                catch (IllegalNameException e)
                {
                  throw new InvalidLineException("uses-malformed-name", "malformed %s name at line %d: %s", typeKind.toLowerCase(), counter, line);
                }
                catch (NumberFormatException e)
                {
                  throw new InvalidLineException("uses-malformed-count", "malformed count at line %d: %s", counter, line);
                }

                uses.addReferences(type, typeKind, references, extensions, concrete);
                break;

              default:
                throw new InvalidLineException("uses-unrecognized-line", "unrecognized line at line %d: %s", counter, line);
            }
          }
          catch (InvalidLineException e)
          {
            // In strict mode the rethrown exception, being an IOException, reaches the outer
            // handler and ends the read as a CommandException that carries the failing line's
            // number.
            if (strict)
              throw e;

            log.warning(e.getId(), e.getMessage());
          }
        }
      }
    }
    catch (IOException e)
    {
      throw new CommandException(e, "Uses file %s not read after line %d: %s", reference, counter, e);
    }
  }

  /**
   * Carries a message id alongside the formatted text, so non-strict reads can log the warning
   * under that id. Extending IOException lets it leave the parse by the same path as read errors.
   */
  public static class InvalidLineException extends IOException
  {
    private final String id;

    public InvalidLineException(String id, String format, Object... parameters)
    {
      super(String.format(format, parameters));
      this.id = id;
    }

    public String getId()
    {
      return id;
    }
  }

  /**
   * Throws unless parts has index i, that is, at least i+1 tokens; for i=6, a six-token line
   * fails.
   */
  private static void validateMaximumIndex(String[] parts, int i, int counter, String line) throws InvalidLineException
  {
    if (parts.length <= i)
      throw new InvalidLineException("uses-incomplete-input", "incomplete input at line %d: %s", counter, line);
  }

  private static short toShort(String value)
  {
    // Integer.parseInt throws NumberFormatException for non-numeric text or text outside the int
    // range, and callers turn that into a malformed-count line. Only the upper bound is clamped:
    // 40000 becomes 32767.
    int i = Integer.parseInt(value);
    return (short)(i < Short.MAX_VALUE ? i : Short.MAX_VALUE);
  }

  /**
   * Classifies each controlled type and member of the class path by whether uses records it as
   * used and whether it is concealed, writing all reports in one pass. It then logs how many used
   * concealed items have a remediation comment. A comment is looked up by qualified source name
   * and falls back from member to type, then to enclosing types, the package, and finally the
   * package's subdomain.
   */
  public static void writeUsedFiles(UsesModel uses, ClassPathModel classPath, ExportDomain domain, Map<String, String> comments, Path usedConcealed, Path unusedExported, Path managed, Path unmanaged, Path migration, Path missing, Log log) throws CommandException
  {
    // Counters for the final log summary; only used concealed types and members are counted.
    int usedCount = 0;
    int usedCommentedCount = 0;
    int memberUsedCount = 0;
    int memberUsedCommentedCount = 0;
    // Each report path is handed to writerOrNullWriter, so the loop writes to all six writers
    // unconditionally; all of them are closed together when the block ends.
    try (BufferedWriter usedConcealedWriter = NullBufferedWriter.writerOrNullWriter(usedConcealed, Charset.defaultCharset()) ;
         BufferedWriter unusedExportedWriter = NullBufferedWriter.writerOrNullWriter(unusedExported, Charset.defaultCharset()) ;
         BufferedWriter managedWriter = NullBufferedWriter.writerOrNullWriter(managed, Charset.defaultCharset()) ;
         BufferedWriter unmanagedWriter = NullBufferedWriter.writerOrNullWriter(unmanaged, Charset.defaultCharset()) ;
         BufferedWriter migrationWriter = NullBufferedWriter.writerOrNullWriter(migration, Charset.defaultCharset()) ;
         BufferedWriter missingWriter = NullBufferedWriter.writerOrNullWriter(missing, Charset.defaultCharset()))
    {
      // For each package.
      for (oracle.javatools.exports.classpath.Package controlledPackage : classPath.getControlledPackages())
      {
        String packageName = controlledPackage.getQualifiedSourceName();
        String packageComment = comments.get(packageName);
        // A package without its own comment takes the comment keyed by its subdomain's name minus
        // its final character.
        if (packageComment == null)
        {
          // Look for package tree comment.
          ExportDomain.Subdomain subdomain = domain.getSubdomain(packageName);
          if (subdomain != null)
          {
            String treeName = subdomain.getName();
            packageComment = comments.get(treeName.substring(0, treeName.length() - 1));
          }
        }

        // For each declared type.
        for (Type type : controlledPackage.getDeclaredTypes())
        {
          // Uncontrolled types are skipped even inside controlled packages.
          if (!type.isControlled())
            continue;

          // Write type to used concealed or unused exported type file.
          TypeUses types = uses.getTypeUses(type.getName());
          short typeReferences = 0;
          short typeExtensions = 0;
          short typeConcreteExtensions = 0;
          short typeWorkspaces = 0;
          boolean typeUsed = false;

          // Go get the type reference information.
          if (types != null)
          {
            typeReferences = types.getReferences();
            typeExtensions = types.getExtensions();
            typeConcreteExtensions = types.getConcrete();
            typeWorkspaces = types.getWorkspaces();
            // A type counts as used when references plus extensions is positive; the shorts are
            // summed as ints, so large counts cannot wrap. Without a TypeUses entry all counts
            // stay zero and the type is unused.
            typeUsed = typeReferences + typeExtensions > 0;
          }

          // Write to the right file.
          boolean concealed = !type.isExportedOrRestricted();
          // Only two combinations are written here: used concealed types go to the used-concealed
          // file and unused exported types to the unused-exported file. Used exported types and
          // unused concealed types are not written.
          if (concealed == typeUsed)
          {
            BufferedWriter continuation = concealed ? usedConcealedWriter : unusedExportedWriter;
            continuation.write(type.getKind().toUpperCase());
            continuation.write(' ');
            type.getName().writeQualifiedSourceName(continuation);
            if (typeUsed)
            {
              continuation.write(", ");
              continuation.write(Short.toString(typeReferences));
              continuation.write(typeReferences != 1 ? " references, " : " reference, ");
              // A negative extension count is left out of the text rather than printed.
              if (typeExtensions >= 0)
              {
                continuation.write(Short.toString(typeExtensions));
                continuation.write(typeExtensions != 1 ? " extensions (" : " extension (");
                continuation.write(Short.toString(typeConcreteExtensions));
                continuation.write(" concrete), ");
              }
              continuation.write(Short.toString(typeWorkspaces));
              continuation.write(typeWorkspaces != 1 ? " workspaces" : " workspace");
            }

            continuation.newLine();
          }

          // Check comment.
          String typeComment = comments.get(type.getQualifiedSourceName());
          // Walks outward through enclosing types until one has a comment; once the outermost is
          // passed, the package comment (possibly null) is taken and the loop ends.
          for (Type enclosing = type.getOuterType(); typeComment == null; enclosing = enclosing.getOuterType())
          {
            if (enclosing == null)
            {
              typeComment = packageComment;
              break;
            }

            typeComment = comments.get(enclosing.getQualifiedSourceName());
          }

          if (concealed)
          {
            if (typeUsed)
            {
              ++usedCount;
              if (typeComment != null)
                ++usedCommentedCount;

              // Used concealed types are split by whether a comment was found: managed if one was,
              // unmanaged otherwise.
              BufferedWriter continuation = typeComment != null ? managedWriter : unmanagedWriter;
              continuation.write(type.getKind().toUpperCase());
              continuation.write(' ');
              type.getName().writeQualifiedSourceName(continuation);
              continuation.write(", ");
              continuation.write(Short.toString(typeReferences));
              continuation.write(typeReferences != 1 ? " references, " : " reference, ");
              if (typeExtensions >= 0)
              {
                continuation.write(Short.toString(typeExtensions));
                continuation.write(typeExtensions != 1 ? " extensions, " : " extension, ");
              }

              continuation.write(Short.toString(typeWorkspaces));
              continuation.write(typeWorkspaces != 1 ? " workspaces" : " workspace");
              continuation.newLine();
            }
          }

          // For each declared member.
          for (Member<?> member : type.getDeclaredMembers())
          {
            // Write member to used concealed or unused exported member file.
            MemberUses members = types != null ? types.getMemberUses(member.getName()) : null;
            // A member counts as used when its type's uses hold an entry for its name; the same
            // concealed-versus-used rule as for types picks the file.
            concealed = !member.isExportedOrRestricted();
            if (concealed == (members != null))
            {
              BufferedWriter continuation = concealed ? usedConcealedWriter : unusedExportedWriter;
              continuation.write(member.getKind().toUpperCase());
              continuation.write(' ');
              member.getResolvedName().writeQualifiedSourceName(continuation);
              if (members != null)
              {
                continuation.write(", ");
                short memberReferences = members.getReferences();
                short memberWorkspaces = members.getWorkspaces();
                continuation.write(Short.toString(memberReferences));
                continuation.write(memberReferences != 1 ? " references, " : " reference, ");
                continuation.write(Short.toString(memberWorkspaces));
                continuation.write(memberWorkspaces != 1 ? " workspaces" : " workspace");
              }

              continuation.newLine();
            }

            // Check comment.
            String memberComment = comments.get(member.getQualifiedSourceName());
            // A member without its own comment takes the one resolved for its type.
            if (memberComment == null)
              memberComment = typeComment;

            if (concealed)
            {
              if (members != null)
              {
                ++memberUsedCount;
                if (memberComment != null)
                  ++memberUsedCommentedCount;

                BufferedWriter continuation = memberComment != null ? managedWriter : unmanagedWriter;
                // Managed and unmanaged member entries are labelled with the member object's class
                // simple name, whereas the other files use getKind.
                continuation.write(member.getClass().getSimpleName().toUpperCase());
                continuation.write(' ');
                member.getResolvedName().writeQualifiedSourceName(continuation);
                if (members != null)
                {
                  continuation.write(", ");
                  short memberReferences = members.getReferences();
                  short memberWorkspaces = members.getWorkspaces();
                  continuation.write(Short.toString(memberReferences));
                  continuation.write(memberReferences != 1 ? " references, " : " reference, ");
                  continuation.write(Short.toString(memberWorkspaces));
                  continuation.write(memberWorkspaces != 1 ? " workspaces" : " workspace");
                }

                continuation.newLine();
              }
            }

            // Write migrations to the migration file.
            if (members != null)
            {
              // Writes one line of the form fromType/member currentType in hybrid names for each
              // type the member was migrated from, whether or not the member is concealed.
              for (TypeName from : members.getMigratedFrom())
              {
                from.writeQualifiedHybridName(migrationWriter);
                migrationWriter.write('/');
                member.getResolvedName().writeHybridName(migrationWriter);
                migrationWriter.write(' ');
                type.getName().writeQualifiedHybridName(migrationWriter);
                migrationWriter.newLine();
              }
            }
          }
        }
      }

      // Write the missing file if needed.  Retrieve any tracked external types and members.
      if (missing != null)
      {
        // The missing report walks the uses model rather than the class path, sorting packages,
        // types and members so the output order is stable.
        List<PackageName> packageNames = new ArrayList<>(uses.getPackageNames());
        Collections.sort(packageNames);
        for (PackageName each : packageNames)
        {
          // Whether the export domain dominates the package decides the " uncontrolled" suffix on
          // every line for that package.
          boolean controlled = domain.dominates(each);
          PackageUses used = uses.getPackageUses(each);
          List<TypeName> typeNames = new ArrayList<>(used.getTypeNames());
          Collections.sort(typeNames);
          for (TypeName name : typeNames)
          {
            TypeUses type = used.getTypeUses(name);
            // A type absent from the model is reported once with its used-member count, and its
            // members are not listed: 3 members give "(3 used members)" and 1 gives "(1 used
            // member)".
            if (!type.isModelled())
            {
              int memberCount = type.getMemberNames().size();
              missingWriter.write(type.getKind().toUpperCase());
              missingWriter.write(' ');
              name.writeQualifiedSourceName(missingWriter);
              missingWriter.write(" (");
              missingWriter.write(Integer.toString(memberCount));
              missingWriter.write(" used member");
              if (memberCount != 1)
                missingWriter.write('s');
              missingWriter.write(')');
              if (!controlled)
                missingWriter.write(" uncontrolled");

              missingWriter.newLine();
            }
            else
            {
              // For modelled types, only the members absent from the model are listed, each with
              // its migration target if it has one.
              List<MemberName> memberNames = new ArrayList<>(type.getMemberNames());
              Collections.sort(memberNames);
              for (MemberName memberName : memberNames)
              {
                MemberUses memberUsed = type.getMemberUses(memberName);
                if (memberUsed.isModelled())
                  continue;

                missingWriter.write(memberUsed.getKind().toUpperCase());
                missingWriter.write(' ');
                memberName.writeQualifiedSourceName(missingWriter);
                if (!controlled)
                  missingWriter.write(" uncontrolled");

                if (memberUsed.getMigratedTo() != null)
                {
                  missingWriter.write(" migrated to ");
                  memberUsed.getMigratedTo().writeQualifiedSourceName(missingWriter);
                }

                missingWriter.newLine();
              }
            }
          }
        }
      }
    }
    catch (IOException e)
    {
      throw new CommandException(e, "Uses file %s or %s not created: %s", usedConcealed, unusedExported, e);
    }

    // Reached only if every report was written; the warnings give how many used concealed types
    // and members still lack a remediation comment.
    log.note("uses-comments-count", "comments found for %d of %d used concealed types, %d of %d used concealed members", usedCommentedCount, usedCount, memberUsedCommentedCount, memberUsedCount);
    int typesToComment = usedCount - usedCommentedCount;
    int membersToComment = memberUsedCount - memberUsedCommentedCount;
    if (typesToComment > 0)
      log.warning("uses-comment-types", "no remediation comment found for %d (of %d) used concealed types", typesToComment, usedCount);

    if (membersToComment > 0)
      log.warning("uses-comments-members", "no remediation comment found for %d (of %d) used concealed members", membersToComment, memberUsedCount);
  }

  /**
   * Creates or truncates list and writes it in UTF-8, the charset Files.newBufferedWriter uses
   * when none is given.
   */
  public static void writeSignatureFile(UsesModel uses, NameFormat format, Path list) throws IOException
  {
    try (BufferedWriter writer = Files.newBufferedWriter(list))
    {
      writeSignatureFile(uses, format, writer);
    }
  }

  /**
   * Writes each used type's qualified name on its own line, followed by its used members, with
   * packages, types and members each sorted; a type with no recorded members still gets its line.
   */
  private static void writeSignatureFile(UsesModel uses, NameFormat format, BufferedWriter writer) throws IOException
  {
    List<PackageName> used = new ArrayList<>(uses.getPackageNames());
    Collections.sort(used);
    for (PackageName packageName : used)
    {
      PackageUses packageUses = uses.getPackageUses(packageName);
      List<TypeName> typeNames = new ArrayList<>(packageUses.getTypeNames());
      Collections.sort(typeNames);
      for (TypeName typeName : typeNames)
      {
        TypeUses typeUses = packageUses.getTypeUses(typeName);
        typeName.writeQualifiedName(writer, format);
        writer.newLine();
        List<MemberName> memberNames = new ArrayList<>(typeUses.getMemberNames());
        Collections.sort(memberNames);
        for (MemberName memberName : memberNames)
        {
          memberName.writeQualifiedName(writer, format);
          writer.newLine();
        }
      }
    }
  }
}
