/*
 * Re-exports XMLDataType's type codes and lookup in the JSON package, so JsonObjectReader decides
 * which field types are scalars exactly as the XML reader does.
 */
package com.android.json.stream;

import com.android.xml.stream.XMLDataType;

/**
 * Type codes of Java classes for the JSON reader: the same codes, and the same mapping, as
 * com.android.xml.stream.XMLDataType.
 */
public class JsonDataType {

    public static final int TYPE_BYTE = XMLDataType.TYPE_BYTE;
    public static final int TYPE_CHAR = XMLDataType.TYPE_CHAR;
    public static final int TYPE_INT = XMLDataType.TYPE_INT;
    public static final int TYPE_SHORT = XMLDataType.TYPE_SHORT;
    public static final int TYPE_LONG = XMLDataType.TYPE_LONG;
    public static final int TYPE_FLOAT = XMLDataType.TYPE_FLOAT;
    public static final int TYPE_DOUBLE = XMLDataType.TYPE_DOUBLE;
    public static final int TYPE_BOOLEAN = XMLDataType.TYPE_BOOLEAN;
    public static final int TYPE_STRING = XMLDataType.TYPE_STRING;

    /**
     * Returns the type code of classtype, or null when it has none.
     */
    public static Integer get(Class<?> classtype) {
        // Delegates unchanged, so every class that XMLDataType.get gives a code is also read as a
        // scalar by JsonObjectReader.
        return XMLDataType.get(classtype);
    }
}
