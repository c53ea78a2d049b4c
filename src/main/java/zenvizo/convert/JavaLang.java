package zenvizo.convert;

import java.lang.reflect.Method;

/**
 * Text to java.lang values, for setters that take a String, a primitive or a wrapper.
 */
public class JavaLang {

    /**
     * Converts value to the type of the setter's single parameter.
     *
     * @return the converted value, or null when there is nothing to set: value null, empty text
     *         for a number or a character, or a parameter type that is not a java.lang value.
     * @throws NumberFormatException if the text is not a number of the parameter type.
     */
    public static Object javaLangVal(String value, Method setter) {
        if (value == null)
            return null;
        Class[] types = setter.getParameterTypes();
        if (types.length != 1)
            return null;
        return toValue(value, types[0]);
    }

    /**
     * True for the types toValue converts to.
     */
    static boolean isLang(Class type) {
        return type == String.class || type == Object.class || type.isPrimitive()
                || type == Integer.class || type == Long.class || type == Short.class
                || type == Byte.class || type == Double.class || type == Float.class
                || type == Boolean.class || type == Character.class || type.isEnum();
    }

    /**
     * String and Object receive the text as it is. Numbers and booleans are read from the trimmed
     * text; an empty text gives null. Booleans follow Boolean.valueOf: "true" in any case is true,
     * anything else false. A character is the first one of the text, spaces included. Enums are
     * looked up by constant name. Other types give null.
     */
    static Object toValue(String text, Class type) {
        if (type == String.class || type == Object.class)
            return text;
        if (!isLang(type))
            return null;
        if (type == Character.TYPE || type == Character.class)
            return text.length() == 0 ? null : Character.valueOf(text.charAt(0));
        String t = text.trim();
        if (t.length() == 0)
            return null;
        if (type == Integer.TYPE || type == Integer.class)
            return Integer.valueOf(t);
        if (type == Long.TYPE || type == Long.class)
            return Long.valueOf(t);
        if (type == Boolean.TYPE || type == Boolean.class)
            return Boolean.valueOf(t);
        if (type == Short.TYPE || type == Short.class)
            return Short.valueOf(t);
        if (type == Byte.TYPE || type == Byte.class)
            return Byte.valueOf(t);
        if (type == Double.TYPE || type == Double.class)
            return Double.valueOf(t);
        if (type == Float.TYPE || type == Float.class)
            return Float.valueOf(t);
        if (type.isEnum())
            return Enum.valueOf(type, t);
        return null;
    }
}
