package oracle.javatools.exports.uses;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.javatools.exports.Access;
import oracle.javatools.exports.common.ComparisonIterators;
import oracle.javatools.exports.name.ElementName;
import oracle.javatools.exports.name.MemberName;
import oracle.javatools.exports.name.TypeName;
import oracle.javatools.util.MultiMap;

/**
 * The discrete use of program elements by a project.
 */
@SuppressWarnings("WeakerAccess")
public class DiscreteUses {
    /**
     * Keys are kept in ElementName order. Each key holds a TreeSet ordered by Use.compareTo, which
     * ignores access, so uses that differ only in access count as the same set element.
     */
    private final MultiMap<ElementName,Use> uses = new MultiMap<>(TreeMap.class, TreeSet.class);

    /**
     * Add the specified type reference use to these uses.
     * @param rule The rule from which use was inferred.
     * @param name The name of the used type.
     * @param model The model information.
     * @param line The use line in the model.
     * @param column The use column in the model.
     * @param access The access status of the use.
     */
    void addReferenceUse(String rule, TypeName name, Model model, int line, int column, Access access) {
        // Type and member uses share this map. The overload only fixes the parameter type of the
        // name.
        this.uses.add(name, new Use(rule, name, model, line, column, access));
    }

    /**
     * Add the specified type extension use to these uses.
     * @param rule The rule from which use was inferred.
     * @param name The name of the used type.
     * @param model The model information.
     * @param line The use line in the model.
     * @param column The use column in the model.
     * @param concrete Whether the extension is for implementation (true) or subtyping (false).
     * @param access The access status of the use.
     */
    void addExtensionUse(String rule, TypeName name, Model model, int line, int column, boolean concrete, Access access) {
        // Extension uses go into the same sets as plain uses. Concrete plays no part in ordering
        // or equality, so an extension and a reference with the same place, rule and name compare
        // equal.
        this.uses.add(name, new ExtensionUse(rule, name, model, line, column, concrete, access));
    }

    /**
     * Add the specified member reference use to these uses.
     * @param rule The rule from which use was inferred.
     * @param name The name of the used member.
     * @param model The model information.
     * @param line The use line in the model.
     * @param column The use column in the model.
     * @param access The access status of the use.
     */
    void addReferenceUse(String rule, MemberName name, Model model, int line, int column, Access access) {
        this.uses.add(name, new Use(rule, name, model, line, column, access));
    }

    /**
     * Return the used element names.
     * @return The used element names.
     */
    public SortedSet<ElementName> getNames() {
        // Unchecked cast. It relies on the map being built with TreeMap, whose key set is sorted
        // by ElementName.
        return (SortedSet) this.uses.keySet();
    }

    /**
     * Return all uses.
     * @param properties The properties used to sort the results.
     * @return A collection of all uses with the specified properties emphasized in the sort.
     */
    public Collection<Use> getUses(UsesProperties... properties) {
        // Properties are applied in the order given, and properties left out do not affect the
        // order. With none, every use compares equal and the result stays in name order.
        return getUses(new UseComparator(properties));
    }

    /**
     * Return all uses.
     * @param comparator The comparator used to sort the results.
     * @return A collection of all uses sorted according to the specified comparator.
     */
    public Collection<Use> getUses(Comparator<Use> comparator) {
        // The list is sized from the total value count, so it never grows. Values are gathered in
        // key order and Collections.sort is stable. Uses the comparator treats as equal therefore
        // stay in name order, then in Use.compareTo order.
        List<Use> result = new ArrayList<>(this.uses.valuesSize());
        for(Collection<Use> values : this.uses.values())
            result.addAll(values);
        Collections.sort(result, comparator);
        return result;
    }

    /**
     * Get all uses of the specified element.
     * @param name The name of the used element.
     * @return A collection of all uses of the specified element.
     */
    public SortedSet<Use> getUses(ElementName name) {
        // The cast relies on the per-key sets being TreeSets.
        return (SortedSet) this.uses.get(name);
    }

    /**
     * Return the number of uses.
     * @return The number of uses.
     */
    public int size() {
        return this.uses.valuesSize();
    }

    /**
     * Compare the specified uses.
     * @param leftUses The left uses.
     * @param rightUses The right uses.
     * @param properties The properties used to sort the results.
     * @return A collection of differences.
     */
    public static Collection<Difference> compare(DiscreteUses leftUses, DiscreteUses rightUses, UsesProperties... properties) {
        // Both sides are sorted with the same comparator the walk uses. The pairing of left and
        // right uses depends on that shared order. The chosen properties decide which uses count
        // as the same use.
        UseComparator comparator = new UseComparator(properties);
        ComparisonIterators.ComparisonIterator<Use> comparison = ComparisonIterators.iterator(leftUses.getUses(comparator), rightUses.getUses(comparator), comparator);
        // uses that compare equal still produce a difference when their access status differs
        List<Difference> differences = new ArrayList<>();
        while(comparison.hasNext()) {
            Use left = null;
            Use right = null;
            switch(comparison.next()) {
                // A left-only use has no counterpart on the right, so the difference holds only
                // the left side.
                case LESS_THAN:
                    left = comparison.left();
                    break;
                case EQUAL:
                    left = comparison.left();
                    right = comparison.right();
                    // Identity is enough for enum constants, and it also treats two null access
                    // values as unchanged.
                    if(left.getAccess() == right.getAccess())
                        continue;
                    break;
                case GREATER_THAN:
                    // A right-only use has no counterpart on the left.
                    right = comparison.right();
                    break;
                default:
                    throw new IllegalStateException("unexpected comparison type");
            }
            differences.add(new Difference(left, right));
        }
        return differences;
    }

    /**
     * Model information.
     */
    public static class Model implements Comparable<Model> {
        private final Path workspace;
        private final Path project;
        private final Path directory;
        private final Path file;

        /**
         * @param workspace The workspace path.
         * @param project The project path.
         * @param directory The directory path.
         * @param file The file path.
         */
        public Model(Path workspace, Path project, Path directory, Path file) {
            this.workspace = workspace;
            this.project = project;
            this.directory = directory;
            this.file = file;
        }

        /**
         * Get the workspace path.
         * @return The workspace path.
         */
        public Path getWorkspace() {
            return this.workspace;
        }

        /**
         * Get the project path.
         * @return The project path.
         */
        public Path getProject() {
            return this.project;
        }

        /**
         * Get the directory path.
         * @return The directory path.
         */
        public Path getDirectory() {
            return this.directory;
        }

        /**
         * Get the file path.
         * @return The file path.
         */
        public Path getFile() {
            return this.file;
        }

        /**
         * {@inheritDoc}
         * @param that the other model.
         * @return The comparison of this model to {@code that} model.
         */
        @Override
        public int compareTo(Model that) {
            // The workspace is dereferenced directly, so it must not be null. The other three
            // paths may be null and sort first.
            int comparison = this.workspace.compareTo(that.workspace);
            if(comparison != 0)
                return comparison;
            comparison = comparePath(this.project, that.project);
            if(comparison != 0)
                return comparison;
            comparison = comparePath(this.directory, that.directory);
            if(comparison != 0)
                return comparison;
            return comparePath(this.file, that.file);
        }

        /**
         * {@inheritDoc}
         * @param object The other model.
         * @return True iff this model is the same as {@code object} model.
         */
        @Override
        public boolean equals(Object object) {
            if(!(object instanceof Model))
                return false;
            Model that = (Model) object;
            // The workspace must not be null here either. The other paths are compared
            // null-safely.
            if(!this.workspace.equals(that.workspace))
                return false;
            if(this.project != null ? !this.project.equals(that.project) : that.project != null)
                return false;
            if(this.directory != null ? !this.directory.equals(that.directory) : that.directory != null)
                return false;
            if(this.file != null ? !this.file.equals(that.file) : that.file != null)
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Uses the same four fields as equals, so equal models hash alike.
            int result = this.workspace.hashCode();
            result = 31 * result + (this.project != null ? this.project.hashCode() : 0);
            result = 31 * result + (this.directory != null ? this.directory.hashCode() : 0);
            result = 31 * result + (this.file != null ? this.file.hashCode() : 0);
            return result;
        }

        /**
         * A null-friendly {@code java.nio.file.Path} comparison.
         * @param left the LHS/this path.
         * @param right the RHS/that path.
         * @return The comparison between {@code left} and {@code right}, where null sorts first.
         */
        private static int comparePath(Path left, Path right) {
            // Null sorts first. Example: (null, p) gives -1, (p, null) gives 1, and (null, null)
            // gives 0.
            return left == null ? (right == null ? 0 : -1) : (right == null ? 1 : left.compareTo(right));
        }
    }

    /**
     * A use.
     */
    public static class Use implements Comparable<Use> {
        private final String rule;
        private final ElementName name;
        private final Model model;
        private final int line;
        private final int column;
        private final Access access;

        /**
         * @param rule The rule from which use was inferred.
         * @param name The element name.
         * @param model The model information.
         * @param line The use line in the model.
         * @param column The use column in the model.
         * @param access The access status of the use.
         */
        public Use(String rule, ElementName name, Model model, int line, int column, Access access) {
            this.rule = rule;
            this.name = name;
            this.model = model;
            this.line = line;
            this.column = column;
            this.access = access;
        }

        /**
         * Get the rule from which the use was inferred.
         * @return The rule from which the use was inferred.
         */
        public String getRule() {
            return this.rule;
        }

        /**
         * Get the used element.
         * @return The used element.
         */
        public ElementName getName() {
            return this.name;
        }

        /**
         * Get the use model information.
         * @return The use model information.
         */
        public Model getModel() {
            return this.model;
        }

        /**
         * Get the use line.
         * @return The line from which the use was inferred.
         */
        public int getLine() {
            return this.line;
        }

        /**
         * Get the use column.
         * @return The column from which the use was inferred.
         */
        public int getColumn() {
            return this.column;
        }

        /**
         * Whether this use is a reference.
         * @return True iff the use is a reference.
         */
        public boolean isReference() {
            return !isExtension();
        }

        /**
         * Whether this use is an extension.
         * @return False.
         */
        public boolean isExtension() {
            return false;
        }

        /**
         * Whether the type extension is concrete.
         * @return Never returns for a reference use.
         * @throws UnsupportedOperationException Always, since a reference use is not an extension.
         */
        public boolean isConcrete() {
            // Callers must check isExtension first. Only ExtensionUse overrides this without
            // throwing.
            throw new UnsupportedOperationException();
        }

        /**
         * Get the access status of the use.
         * @return The access status of the use.
         */
        public Access getAccess() {
            return this.access;
        }

        /**
         * {@inheritDoc}
         * @param object The other use.
         * @return True iff this use is functionally identical to the {@code that} use (the functional property set excludes the access status).
         */
        @SuppressWarnings("RedundantIfStatement")
        @Override
        public boolean equals(Object object) {
            // Access is left out, and hashCode and compareTo leave it out too. Uses that differ
            // only in access are therefore equal, which lets compare pair them and report the
            // access change.
            if(!(object instanceof Use))
                return false;
            Use that = (Use) object;
            // Rule, model and name are dereferenced, so they must not be null.
            if(!this.rule.equals(that.rule))
                return false;
            if(!this.model.equals(that.model))
                return false;
            if(this.line != that.line)
                return false;
            if(this.column != that.column)
                return false;
            if(!this.name.equals(that.name))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Built from the same five fields as equals, with access left out.
            int result = this.rule.hashCode();
            result = 31 * result + this.name.hashCode();
            result = 31 * result + this.model.hashCode();
            result = 31 * result + this.line;
            result = 31 * result + this.column;
            return result;
        }

        /**
         * {@inheritDoc}
         * <p>Use is sorted in this order: (model, line number, column number, rule name, element name)</p>
         * @param that the other use.
         * @return The comparison of this use to {@code that} use.
         */
        @Override
        public int compareTo(Use that) {
            int comparison;
            // The order is model, line, column, rule, name. It returns zero only when the same
            // fields as equals match, so it agrees with equals.
            comparison = this.model.compareTo(that.model);
            if(comparison != 0)
                return comparison;
            comparison = Integer.compare(this.line, that.line);
            if(comparison != 0)
                return comparison;
            comparison = Integer.compare(this.column, that.column);
            if(comparison != 0)
                return comparison;
            comparison = this.rule.compareTo(that.rule);
            if(comparison != 0)
                return comparison;
            comparison = this.name.compareTo(that.name);
            return comparison;
        }

        /**
         * Create an Use comparator.
         * @param properties the properties used to sort the results.
         * @return A comparator.
         */
        public static Comparator<Use> comparator(UsesProperties... properties) {
            return new UseComparator(properties);
        }
    }

    /**
     * A type extension declaration.
     */
    public static class ExtensionUse extends Use {
        private final boolean concrete;

        /**
         * @param rule The rule from which use was inferred.
         * @param name The name of the extended type.
         * @param model The model information.
         * @param line The use line in the model.
         * @param column The use column in the model.
         * @param concrete Whether the extension is for implementation (true) or subtyping (false).
         * @param access The access status of the use.
         */
        public ExtensionUse(String rule, TypeName name, Model model, int line, int column, boolean concrete, Access access) {
            super(rule, name, model, line, column, access);
            this.concrete = concrete;
        }

        /**
         * Whether this use is an extension.
         * @return True iff the use is an extension.
         */
        @Override
        public boolean isExtension() {
            return true;
        }

        /**
         * Whether the type extension is concrete.
         * @return True iff the type extension is concrete, i.e., the extension is for implementation.
         */
        @Override
        public boolean isConcrete() {
            return this.concrete;
        }
    }

    /**
     * A use difference.
     */
    public static class Difference {
        private final Use left;
        private final Use right;

        /**
         * @param left The LHS.
         * @param right The RHS.
         * @throws IllegalStateException if both sides are null (there must be *a* difference)
         */
        public Difference(Use left, Use right) {
            // At least one side must be present. getName and getLeftOrRight rely on this to avoid
            // dereferencing null.
            if(left == null && right == null)
                throw new IllegalStateException("left and right null");
            this.left = left;
            this.right = right;
        }

        /**
         * Get the LHS use, which may be null.
         * @return The LHS use.
         */
        public Use getLeft() {
            return this.left;
        }

        /**
         * Get the use name.
         * @return The name of the use (either on the LHS or RHS).
         */
        public ElementName getName() {
            // Falls back to the right use when the difference is right-only.
            return this.left != null ? this.left.getName() : this.right.getName();
        }

        /**
         * Get the RHS use, which may be null.
         * @return The RHS use.
         */
        public Use getRight() {
            return this.right;
        }

        /**
         * Get either the LHS or RHS use.
         * @return The LHS if it's not null, otherwise the RHS.
         */
        public Use getLeftOrRight() {
            return this.left != null ? this.left : this.right;
        }

        /**
         * Create a difference comparator.
         * @param properties the properties used to sort the results.
         * @return A comparator.
         */
        public static Comparator<Difference> comparator(UsesProperties... properties) {
            return new DifferenceComparator(properties);
        }
    }

    /**
     * A use comparator.
     */
    private static class UseComparator implements Comparator<Use> {
        public final UsesProperties[] properties;

        /**
         * Construct an instance preferencing the specified properties.
         * @param properties The properties.
         */
        private UseComparator(UsesProperties... properties) {
            // The array is stored as given, not copied. Later changes to it by the caller change
            // the ordering.
            this.properties = properties;
        }

        /**
         * {@inheritDoc}
         * @param left The LHS use.
         * @param right The RHS use.
         * @return The comparison of the specified uses, emphasizing the specified properties.
         */
        @Override
        public int compare(Use left, Use right) {
            Model leftModel = left.getModel();
            Model rightModel = right.getModel();
            int comparison;
            // Earlier properties take priority. The first property with a non-zero comparison
            // decides, as in a multi-key sort.
            for(UsesProperties property : this.properties) {
                switch(property) {
                    case WORKSPACE:
                        // Unlike Model.compareTo, the workspace here goes through the null-first
                        // comparePath.
                        comparison = comparePath(leftModel.getWorkspace(), rightModel.getWorkspace());
                        break;
                    case PROJECT:
                        comparison = comparePath(leftModel.getProject(), rightModel.getProject());
                        break;
                    case PACKAGE:
                        comparison = comparePath(leftModel.getDirectory(), rightModel.getDirectory());
                        break;
                    case FILE:
                        comparison = comparePath(leftModel.getFile(), rightModel.getFile());
                        break;
                    case LINE:
                        comparison = Integer.compare(left.getLine(), right.getLine());
                        break;
                    case COLUMN:
                        comparison = Integer.compare(left.getColumn(), right.getColumn());
                        break;
                    case RULE:
                        comparison = left.getRule().compareTo(right.getRule());
                        break;
                    case NAME:
                        comparison = left.getName().compareTo(right.getName());
                        break;
                    case ACCESS:
                        // Access.compare ranks EXPORTED, then RESTRICTED, then CONCEALED, with
                        // null last.
                        comparison = Access.compare(left.getAccess(), right.getAccess());
                        break;
                    default:
                        // Properties with no case here, such as DIFFERENCE, leave uses unordered.
                        comparison = 0;
                        break;
                }
                if(comparison != 0)
                    return comparison;
            }
            // Zero when every listed property ties, and also when none were given.
            return 0;
        }

        /**
         * A null-friendly {@code java.nio.file.Path} comparison.
         * @param left the LHS/this path.
         * @param right the RHS/that path.
         * @return The comparison between {@code left} and {@code right}, where null sorts first.
         */
        private static int comparePath(Path left, Path right) {
            // Same null-first rule as in Model: null sorts before any path.
            return left == null ? (right == null ? 0 : -1) : (right == null ? 1 : left.compareTo(right));
        }
    }

    /**
     * A difference comparator.
     */
    private static class DifferenceComparator implements Comparator<Difference> {
        public final UsesProperties[] properties;

        /**
         * Construct an instance preferencing the specified properties.
         * @param properties The properties.
         */
        private DifferenceComparator(UsesProperties... properties) {
            this.properties = properties;
        }

        /**
         * {@inheritDoc}
         * @param left The LHS difference.
         * @param right The RHS difference.
         * @return The comparison of the specified differences, emphasizing the specified properties.
         */
        @Override
        public int compare(Difference left, Difference right) {
            // A difference is sorted by its left use when present, otherwise by its right use. An
            // access change therefore sorts by the left side's access.
            Use leftUse = left.getLeftOrRight();
            Model leftModel = leftUse.getModel();
            Use rightUse = right.getLeftOrRight();
            Model rightModel = rightUse.getModel();
            int comparison;
            for(UsesProperties property : this.properties) {
                switch(property) {
                    case WORKSPACE:
                        comparison = comparePath(leftModel.getWorkspace(), rightModel.getWorkspace());
                        break;
                    case PROJECT:
                        comparison = comparePath(leftModel.getProject(), rightModel.getProject());
                        break;
                    case PACKAGE:
                        comparison = comparePath(leftModel.getDirectory(), rightModel.getDirectory());
                        break;
                    case FILE:
                        comparison = comparePath(leftModel.getFile(), rightModel.getFile());
                        break;
                    case LINE:
                        comparison = Integer.compare(leftUse.getLine(), rightUse.getLine());
                        break;
                    case COLUMN:
                        comparison = Integer.compare(leftUse.getColumn(), rightUse.getColumn());
                        break;
                    case RULE:
                        comparison = leftUse.getRule().compareTo(rightUse.getRule());
                        break;
                    case NAME:
                        comparison = leftUse.getName().compareTo(rightUse.getName());
                        break;
                    case ACCESS:
                        comparison = Access.compare(leftUse.getAccess(), rightUse.getAccess());
                        break;
                    case DIFFERENCE:
                        // all differences are treated as equal
                        comparison = 0;
                        break;
                    default:
                        comparison = 0;
                        break;
                }
                if(comparison != 0)
                    return comparison;
            }
            // Zero when every listed property ties. The stable sort then keeps the original order
            // of such differences.
            return 0;
        }

        /**
         * A null-friendly {@code java.nio.file.Path} comparison.
         * @param left the LHS/this path.
         * @param right the RHS/that path.
         * @return The comparison between {@code left} and {@code right}, where null sorts first.
         */
        private static int comparePath(Path left, Path right) {
            // Same null-first rule as in Model: null sorts before any path.
            return left == null ? (right == null ? 0 : -1) : (right == null ? 1 : left.compareTo(right));
        }
    }
}
