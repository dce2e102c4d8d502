package com.android.json.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps Java classes to type codes, the same codes as com.android.xml.stream.XMLDataType.
 * Primitive, boxed and array forms of one element type share a code; any other class has none.
 */
public class JsonDataType {
    private static Map<Class<?>, Integer> gClassTypeMap = null;

    public static final int TYPE_BYTE = 1;
    public static final int TYPE_CHAR = 2;
    public static final int TYPE_INT = 3;
    public static final int TYPE_SHORT = 4;
    public static final int TYPE_LONG = 5;
    public static final int TYPE_FLOAT = 6;
    public static final int TYPE_DOUBLE = 7;
    public static final int TYPE_BOOLEAN = 8;
    public static final int TYPE_STRING = 9;

    /**
     * Returns the type code of classtype, or null when it has none.
     */
    public static Integer get(Class<?> classtype) {
        synchronized (JsonDataType.class) {
            if (null == gClassTypeMap) {
                Map<Class<?>, Integer> map = new HashMap<Class<?>, Integer>();
                put(map, TYPE_BYTE, Byte.TYPE, Byte.class, byte[].class, Byte[].class);
                put(map, TYPE_CHAR, Character.TYPE, Character.class, char[].class, Character[].class);
                put(map, TYPE_INT, Integer.TYPE, Integer.class, int[].class, Integer[].class);
                put(map, TYPE_SHORT, Short.TYPE, Short.class, short[].class, Short[].class);
                put(map, TYPE_LONG, Long.TYPE, Long.class, long[].class, Long[].class);
                put(map, TYPE_FLOAT, Float.TYPE, Float.class, float[].class, Float[].class);
                put(map, TYPE_DOUBLE, Double.TYPE, Double.class, double[].class, Double[].class);
                put(map, TYPE_BOOLEAN, Boolean.TYPE, Boolean.class, boolean[].class, Boolean[].class);
                put(map, TYPE_STRING, String.class, String[].class);
                gClassTypeMap = map;
            }
            return gClassTypeMap.get(classtype);
        }
    }

    private static void put(Map<Class<?>, Integer> map, int code, Class<?>... classes) {
        for (Class<?> c : classes) {
            map.put(c, code);
        }
    }
}
