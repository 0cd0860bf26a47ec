package oracle.javatools.annotations;

/** Test fixture: the values of an access annotation's extension. */
public enum Access { EXPORTED, RESTRICTED, CONCEALED }
