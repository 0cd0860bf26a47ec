/*
 * Declares an empty public class with no fields or methods.
 */
package oracle.javatools.exports.comment;

public class Comments {
}
