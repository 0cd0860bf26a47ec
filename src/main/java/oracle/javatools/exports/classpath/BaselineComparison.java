package oracle.javatools.exports.classpath;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.file.PathKey;
import oracle.javatools.exports.message.Log;
import oracle.javatools.exports.name.ConstructorName;
import oracle.javatools.exports.name.FieldName;
import oracle.javatools.exports.name.MemberName;
import oracle.javatools.exports.name.MethodName;
import oracle.javatools.exports.uses.UsesModel;

/**
 * Compares a reference class path model, usually read from a baseline, with a revised one. Each
 * change to a controlled type or member is one line: the change, the kind and the qualified source
 * name as in the signature lists, for example {@code removed METHOD a.b.C.m()}. The changes are
 * <ul>
 * <li>{@code removed KIND name}: the element is gone or no longer controlled;</li>
 * <li>{@code narrowed KIND name exported to restricted}: its reference access is more concealed;</li>
 * <li>{@code changed CLASS name to INTERFACE}: a type changed kind;</li>
 * <li>{@code widened KIND name restricted to exported}: its reference access is more exported;</li>
 * <li>{@code added KIND name}: an exported or restricted element is new or newly controlled.</li>
 * </ul>
 * A removal, narrowing or change of kind is an error for an exported element (compatibility
 * promised), a warning for a restricted one (compatibility after discussion) and nothing for a
 * concealed one. Widenings and additions are notes. A change that matches an approval is listed
 * among the matched approvals only. Lines come out in the order of the model walks: the reference
 * model's packages, types and members first, then the revised model's additions.
 */
public class BaselineComparison {

    /** The recent uses, used to pick the errors with uses. */
    private final UsesModel uses;

    /** The log. */
    private final Log log;

    /** The approval lines read, in reading order, each mapped to whether a change matched it. */
    private final Map<String, Boolean> approvals = new LinkedHashMap<>();

    private final List<String> notes = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> errorsWithUses = new ArrayList<>();
    private final List<String> matchedApprovals = new ArrayList<>();

    /**
     * Creates a comparison with no approvals.
     *
     * @param uses the recent uses, non-null
     * @param log the log, non-null
     */
    public BaselineComparison(UsesModel uses, Log log) {
        this.uses = uses;
        this.log = log;
    }

    /**
     * Reads approved change lines from a file in the platform charset. Lines are trimmed; blank
     * lines and lines starting with {@code #} are skipped. An approval read before is counted once.
     *
     * @param path the approvals file
     * @throws IOException if the file cannot be read
     */
    public void readApprovals(Path path) throws IOException {
        int count = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(path.toFile(), Charset.defaultCharset()))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (approvals.putIfAbsent(line, Boolean.FALSE) == null) {
                    count++;
                } else {
                    log.warning("baseline-duplicate-approval", "duplicate baseline change approval \"%s\" in %s",
                                line, new PathKey(path));
                }
            }
        }
        log.trace("baseline-approvals", "%d baseline change approval%s read from %s", count,
                  count == 1 ? "" : "s", new PathKey(path));
    }

    /**
     * Compares the controlled types and members of two models, which share a name space. A member
     * that is no longer declared but still inherited by the revised type (or newly declared but
     * inherited by the reference type) is not a change.
     *
     * @param reference the reference model
     * @param revised the revised model
     */
    public void compare(ClassPathModel reference, ClassPathModel revised) {
        // Removals, narrowings, changes of kind and widenings of the reference's controlled elements
        for (Package pkg : reference.getControlledPackages()) {
            for (Type type : pkg.getControlledTypes()) {
                CompatibilityAccess access = type.getReferenceAccess();
                Type other = revised.getType(type.getName());
                CompatibilityAccess otherAccess = other != null ? other.getReferenceAccess() : null;
                change(type, access, otherAccess);
                // The members of a removed type go with it
                if (otherAccess == null) {
                    continue;
                }
                if (other.getTypeKind() != type.getTypeKind()) {
                    record(severity(access), "changed", type, " to " + other.getTypeKind().toUpperCase());
                }
                for (Member<?> member : type.getDeclaredMembers()) {
                    CompatibilityAccess memberAccess = member.getReferenceAccess();
                    if (memberAccess == null) {
                        continue;
                    }
                    Member<?> counterpart = find(other, member.getName());
                    if (counterpart == null) {
                        change(member, memberAccess, null);
                    } else if (counterpart.getParent() == other) {
                        change(member, memberAccess, counterpart.getReferenceAccess());
                    }
                }
            }
        }
        // Additions: revised elements that the reference lacks or does not control
        for (Package pkg : revised.getControlledPackages()) {
            for (Type type : pkg.getControlledTypes()) {
                Type other = reference.getType(type.getName());
                if ((other == null) || (other.getReferenceAccess() == null)) {
                    added(type);
                    continue;
                }
                for (Member<?> member : type.getDeclaredMembers()) {
                    Member<?> counterpart = find(other, member.getName());
                    if ((counterpart == null)
                        || ((counterpart.getParent() == other) && (counterpart.getReferenceAccess() == null))) {
                        added(member);
                    }
                }
            }
        }
        log.trace("baseline-comparison", "%s compared with %s: %d errors, %d warnings, %d notes, %d approved",
                  revised, reference, errors.size(), warnings.size(), notes.size(), matchedApprovals.size());
    }

    /** Records the change of an element's reference access from access to otherAccess. */
    private void change(Element element, CompatibilityAccess access, CompatibilityAccess otherAccess) {
        // An element the reference does not control is an addition, if anything
        if ((otherAccess == access) || (access == null)) {
            return;
        }
        if (otherAccess == null) {
            record(severity(access), "removed", element, "");
        } else if (access.isMoreExportedThan(otherAccess)) {
            record(severity(access), "narrowed", element, " " + access + " to " + otherAccess);
        } else {
            record(notes, "widened", element, " " + access + " to " + otherAccess);
        }
    }

    /** Records an addition if the element is exported or restricted. */
    private void added(Element element) {
        if (CompatibilityAccess.isExportedOrRestricted(element.getReferenceAccess())) {
            record(notes, "added", element, "");
        }
    }

    /** Returns the list for breaking changes to an element with the given access, or null. */
    private List<String> severity(CompatibilityAccess access) {
        switch (access) {
        case EXPORTED:
            return errors;
        case RESTRICTED:
            return warnings;
        default:
            return null;
        }
    }

    /** Adds a change line to a list, or to the matched approvals if approved. */
    private void record(List<String> list, String change, Element element, String detail) {
        if (list == null) {
            return;
        }
        String line = change + ' ' + signature(element) + detail;
        if (approvals.containsKey(line)) {
            approvals.put(line, Boolean.TRUE);
            matchedApprovals.add(line);
            log.trace("baseline-approved-change", "approved baseline change %s", line);
        } else {
            list.add(line);
            if ((list == errors) && isUsed(uses, element)) {
                errorsWithUses.add(line);
            }
        }
    }

    /**
     * Writes the unofficial simple differences between the exported and restricted signatures of
     * two models, as listed in the signature files: {@code - KIND name} for a removal, followed by
     * {@code (used)} if it has recent uses, then {@code + KIND name} for an addition.
     *
     * @param reference the reference model
     * @param revised the revised model
     * @param uses the recent uses
     * @param writer the differences writer
     * @return the number of additions and the number of removals
     * @throws IOException if the differences cannot be written
     */
    public static int[] difference(ClassPathModel reference, ClassPathModel revised, UsesModel uses,
                                   BufferedWriter writer) throws IOException {
        Map<String, Element> before = signatures(reference);
        Map<String, Element> after = signatures(revised);
        int removed = 0;
        for (Map.Entry<String, Element> entry : before.entrySet()) {
            if (!after.containsKey(entry.getKey())) {
                writer.write("- ");
                writer.write(entry.getKey());
                if (isUsed(uses, entry.getValue())) {
                    writer.write(" (used)");
                }
                writer.newLine();
                removed++;
            }
        }
        int added = 0;
        for (String signature : after.keySet()) {
            if (!before.containsKey(signature)) {
                writer.write("+ ");
                writer.write(signature);
                writer.newLine();
                added++;
            }
        }
        return new int[] {added, removed};
    }

    /** Maps the exported and restricted signatures of a model to their elements, in walk order. */
    private static Map<String, Element> signatures(ClassPathModel model) {
        Map<String, Element> signatures = new LinkedHashMap<>();
        for (Package pkg : model.getControlledPackages()) {
            for (Type type : pkg.getControlledTypes()) {
                if (CompatibilityAccess.isExportedOrRestricted(type.getReferenceAccess())) {
                    signatures.put(signature(type), type);
                }
                for (Member<?> member : type.getDeclaredMembers()) {
                    if (CompatibilityAccess.isExportedOrRestricted(member.getReferenceAccess())) {
                        signatures.put(signature(member), member);
                    }
                }
            }
        }
        return signatures;
    }

    /** Returns the upper-case kind and the qualified source name, as in the signature lists. */
    private static String signature(Element element) {
        if (element instanceof Type) {
            Type type = (Type) element;
            return type.getTypeKind().toUpperCase() + ' ' + type.getQualifiedSourceName();
        }
        Member<?> member = (Member<?>) element;
        return member.getKind().toUpperCase() + ' ' + member.getResolvedName().getQualifiedSourceName();
    }

    /** Returns the member of the type with the name, declared or, except constructors, inherited. */
    private static Member<?> find(Type type, MemberName name) {
        switch (name.getKind()) {
        case METHOD:
            return type.getDeclaredOrInheritedMethod((MethodName) name).getMethod();
        case FIELD:
            return type.getDeclaredOrInheritedField((FieldName) name);
        default:
            return type.getDeclaredConstructor((ConstructorName) name);
        }
    }

    /** Determines whether a type, or one of its members, or a member has recent uses. */
    private static boolean isUsed(UsesModel uses, Element element) {
        return element instanceof Type ? uses.getTypeUses(((Type) element).getName()) != null
                                       : uses.getMemberUses(((Member<?>) element).getName()) != null;
    }

    /** @return the change notes: widenings and additions */
    public List<String> getNotes() {
        return Collections.unmodifiableList(notes);
    }

    /** @return the number of change notes */
    public int getNotesCount() {
        return notes.size();
    }

    /** @return the change warnings: breaking changes to restricted elements */
    public List<String> getWarnings() {
        return Collections.unmodifiableList(warnings);
    }

    /** @return the number of change warnings */
    public int getWarningsCount() {
        return warnings.size();
    }

    /** @return the change errors: breaking changes to exported elements */
    public List<String> getErrors() {
        return Collections.unmodifiableList(errors);
    }

    /** @return the number of change errors */
    public int getErrorsCount() {
        return errors.size();
    }

    /** @return the change errors whose type or member has recent uses */
    public List<String> getErrorsWithUses() {
        return Collections.unmodifiableList(errorsWithUses);
    }

    /** @return the number of change errors with recent uses */
    public int getErrorsWithUsesCount() {
        return errorsWithUses.size();
    }

    /** @return the number of distinct approvals read */
    public int getApprovalsCount() {
        return approvals.size();
    }

    /** @return the approved changes found, in the order found */
    public List<String> getMatchedApprovals() {
        return Collections.unmodifiableList(matchedApprovals);
    }

    /** @return the number of approved changes found */
    public int getMatchedApprovalsCount() {
        return matchedApprovals.size();
    }

    /** @return the approvals that no change matched, in reading order */
    public List<String> getUnmatchedApprovals() {
        List<String> unmatched = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : approvals.entrySet()) {
            if (!entry.getValue()) {
                unmatched.add(entry.getKey());
            }
        }
        return unmatched;
    }

    /** @return the number of approvals that no change matched */
    public int getUnmatchedApprovalsCount() {
        return getUnmatchedApprovals().size();
    }
}
