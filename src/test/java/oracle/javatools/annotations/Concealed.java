package oracle.javatools.annotations;

/** Test fixture: the access annotation that the program reads by name from class files. */
public @interface Concealed {
    String value() default "";
}
