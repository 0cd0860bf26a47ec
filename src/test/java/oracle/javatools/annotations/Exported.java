package oracle.javatools.annotations;

/** Test fixture: the access annotation that the program reads by name from class files. */
public @interface Exported {
    String value() default "";
    Access extension() default Access.EXPORTED;
}
