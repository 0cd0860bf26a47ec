package oracle.javatools.annotations;

/** Test fixture: the comment annotation that the program reads by name from class files. */
public @interface Comment {
    String value();
}
