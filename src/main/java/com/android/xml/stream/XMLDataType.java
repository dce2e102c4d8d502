/*
 * Maps a Java class to a small integer code for its element data type, so a primitive, its wrapper
 * and arrays of either share one code. The table is built on the first call to get, and every
 * call, including that build, runs under the class lock, so concurrent first calls cannot build it
 * twice. Classes not in the table, such as Object or int[][], yield null.
 */
package com.android.xml.stream;

import java.util.HashMap;
import java.util.Map;

public class XMLDataType {
    /**
     * Null until the first get call, then filled once and never replaced.
     */
    private static Map<Class<?>, Integer> gClassTypeMap = null;
    public static final int TYPE_BYTE = 1;
    public static final int TYPE_SHORT = 4;
    public static final int TYPE_CHAR = 2;
    public static final int TYPE_INT = 3;
    public static final int TYPE_LONG = 5;
    public static final int TYPE_FLOAT = 6;
    public static final int TYPE_DOUBLE = 7;
    public static final int TYPE_BOOLEAN = 8;
    public static final int TYPE_STRING = 9;

    public static Integer get(Class<?> classtype) {
        synchronized (XMLDataType.class) {
            if (null == gClassTypeMap) {
                gClassTypeMap = new HashMap<Class<?>, Integer>();
                gClassTypeMap.put(Byte.TYPE, TYPE_BYTE);
                gClassTypeMap.put(Short.TYPE, TYPE_SHORT);
                gClassTypeMap.put(Character.TYPE, TYPE_CHAR);
                gClassTypeMap.put(Integer.TYPE, TYPE_INT);
                gClassTypeMap.put(Long.TYPE, TYPE_LONG);
                gClassTypeMap.put(Float.TYPE, TYPE_FLOAT);
                gClassTypeMap.put(Double.TYPE, TYPE_DOUBLE);
                gClassTypeMap.put(Boolean.TYPE, TYPE_BOOLEAN);
                gClassTypeMap.put(String.class, TYPE_STRING);

                // Array classes reuse their element's code, so a caller cannot tell int from int[]
                // by the code alone: get(int[].class) returns 3, as get(int.class) does.
                gClassTypeMap.put(byte[].class, TYPE_BYTE);
                gClassTypeMap.put(char[].class, TYPE_CHAR);
                gClassTypeMap.put(int[].class, TYPE_INT);
                gClassTypeMap.put(short[].class, TYPE_SHORT);
                gClassTypeMap.put(long[].class, TYPE_LONG);
                gClassTypeMap.put(float[].class, TYPE_FLOAT);
                gClassTypeMap.put(double[].class, TYPE_DOUBLE );
                gClassTypeMap.put(boolean[].class, TYPE_BOOLEAN);
                gClassTypeMap.put(String[].class, TYPE_STRING);
                
                // Wrapper classes share the primitive code, so get(Integer.class) is also 3 and
                // get(Character.class) is 2.
                gClassTypeMap.put(Byte.class, TYPE_BYTE);
                gClassTypeMap.put(Integer.class, TYPE_INT);
                gClassTypeMap.put(Character.class, TYPE_CHAR);
                gClassTypeMap.put(Short.class, TYPE_SHORT);
                gClassTypeMap.put(Long.class, TYPE_LONG);
                gClassTypeMap.put(Float.class, TYPE_FLOAT);
                gClassTypeMap.put(Double.class, TYPE_DOUBLE );
                gClassTypeMap.put(Boolean.class, TYPE_BOOLEAN);
                
                gClassTypeMap.put(Byte[].class, TYPE_BYTE);
                gClassTypeMap.put(Integer[].class, TYPE_INT);
                gClassTypeMap.put(Character[].class, TYPE_CHAR);
                gClassTypeMap.put(Short[].class, TYPE_SHORT);
                gClassTypeMap.put(Long[].class, TYPE_LONG);
                gClassTypeMap.put(Float[].class, TYPE_FLOAT);
                gClassTypeMap.put(Double[].class, TYPE_DOUBLE );
                gClassTypeMap.put(Boolean[].class, TYPE_BOOLEAN);
      
            }
            // The HashMap lookup returns null both for an unmapped class and for a null argument.
            return gClassTypeMap.get(classtype);
        }
    }
}
