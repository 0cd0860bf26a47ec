/*
 * Small replacement for a class of an outside library (oracle.javatools.util) that cannot be
 * had. Written from this project's callers only; it offers just what they use.
 */
package oracle.javatools.util;

import java.util.Map;

/**
 * The result of {@link CommandParser#parse}: the converted value of each parameter and option
 * given on the command line, under its canonical name (a synonym reads the same value).
 * <ul>
 * <li>A flag option's value is {@code Boolean.TRUE} for {@code -flag}, or the value of
 *     {@code -flag=true|false}.</li>
 * <li>An array-typed parameter or option gives a typed array ({@code Path[]}, {@code String[]}
 *     ...) holding every value given, in order.</li>
 * <li>Any other option gives the converted value of its last occurrence.</li>
 * </ul>
 */
public final class CommandModel {
    private final Map<String, Object> values;
    private final Map<String, String> synonyms;

    CommandModel(Map<String, Object> values, Map<String, String> synonyms) {
        this.values = values;
        this.synonyms = synonyms;
    }

    private Object lookup(String name) {
        return values.get(synonyms.getOrDefault(name, name));
    }

    /**
     * Answers whether a parameter or option was given: a flag given as true, an array with at
     * least one element, any other value. A superseded option and an unknown name are absent.
     */
    public boolean isPresent(String name) {
        Object value = lookup(name);
        if (value == null || Boolean.FALSE.equals(value)) {
            return false;
        }
        return !value.getClass().isArray() || java.lang.reflect.Array.getLength(value) > 0;
    }

    /** Answers {@code !isPresent(name)}. */
    public boolean isAbsent(String name) {
        return !isPresent(name);
    }

    /** Answers the converted value given for a parameter or option, or null. */
    public Object getValue(String name) {
        return lookup(name);
    }

    /** Answers the converted value given for a parameter or option, or the default. */
    public Object getValue(String name, Object defaultValue) {
        Object value = lookup(name);
        return value != null ? value : defaultValue;
    }
}
