/*
 * Maps a JSON object onto an existing Java object by reflection. fillObject walks the object's
 * keys, finds each field with getField and asks readValue for its new value. readValue dispatches
 * on the field type to readScalar, readArray, readList, or a recursive fillObject for a nested
 * object. All of them consume tokens from the one token reader that in() returns, so each call
 * must consume exactly one JSON value, skipping it when unused. The SKIP sentinel separates "leave
 * the field alone" from a real null.
 */
package com.android.json.stream;

import android.util.JsonToken;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.List;

import elmero.util.AspLog;

/**
 * 根据JSON读取对象: fills an object's fields from a JSON object by reflection, the JSON twin of
 * com.android.xml.stream.XMLObjectReader. A key names the field of the same name, declared in the
 * object's class or a superclass (the subclass wins); unknown keys and static fields are skipped.
 * Supported field types: primitives, their boxed types and String (numbers given as strings and
 * strings given as numbers are converted; a value that does not convert leaves the field
 * unchanged), arrays, List (element type from the generic argument) and nested objects (filled in
 * place when the field already holds one, otherwise created; inner classes get the owning object
 * as their outer instance). JSON null sets a non-primitive field to null.
 */
public class JsonObjectReader {
    private static final String TAG = "JsonObjectReader";

    /** Returned by the value readers when the field is to be left as it is. */
    private static final Object SKIP = new Object();

    private final JsonReader mJsonReader;

    public JsonObjectReader(JsonReader reader) {
        mJsonReader = reader;
    }

    /**
     * Reads the next JSON object of the stream into object. Malformed JSON, or a next value that
     * is not an object, throws; a field that cannot be set is logged and skipped.
     */
    public void readObject(Object object) throws IOException, Exception {
        fillObject(object);
    }

    private android.util.JsonReader in() {
        return mJsonReader.getTokenReader();
    }

    private void fillObject(Object object) throws IOException {
        android.util.JsonReader in = in();
        // beginObject throws on any other next token, which is how a value that is not an object
        // makes readObject fail.
        in.beginObject();
        Class<?> objclazz = object.getClass();
        while (in.hasNext()) {
            String name = in.nextName();
            Field field = getField(objclazz, name);
            if (field == null) {
                // The unknown key's value is consumed whole, even an object or array, so the next
                // nextName lines up.
                in.skipValue();
                continue;
            }
            field.setAccessible(true);
            Object current = null;
            try {
                current = field.get(object);
            } catch (Exception e) {
                // A field that cannot be read counts as empty, so a nested object gets a new
                // instance rather than being filled in place.
                current = null;
            }
            Object value = readValue(field.getType(), field.getGenericType(), object, current);
            // value equals current by identity when a nested object was filled in place, so there
            // is nothing to set; SKIP means the token could not be used.
            if (value == SKIP || value == current) {
                continue;
            }
            try {
                field.set(object, value);
            } catch (Exception e) {
                // The value has already been consumed, so a failed set, such as a type the field
                // cannot take, loses only this field and the loop goes on in step.
                AspLog.e(TAG, "readObject fail, field=" + name + " reason=" + e);
            }
        }
        in.endObject();
    }

    /**
     * Searches objclazz and its superclasses up to Object; static and synthetic fields never
     * match.
     */
    private static Field getField(Class<?> objclazz, String name) {
        // Subclass first, so a field redeclared in a subclass hides the superclass one; Object
        // itself is never searched.
        for (Class<?> c = objclazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                    return f;
                }
                // A static or synthetic field of this name ends the search: superclasses are not
                // checked and the key is skipped.
                return null;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    /**
     * Reads the next value as type. owner is the object the value goes into, used as the outer
     * instance of inner classes; current is the field's present value.
     */
    private Object readValue(Class<?> type, Type generic, Object owner, Object current)
            throws IOException {
        android.util.JsonReader in = in();
        JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            in.nextNull();
            // Null cannot go into a primitive field, as field.set would throw, so the field keeps
            // its value; for array and list elements SKIP drops the element.
            return type.isPrimitive() ? SKIP : null;
        }
        // Checked before the code lookup, so an array field is always read from a JSON array,
        // whatever its component type.
        if (type.isArray()) {
            return readArray(type.getComponentType(), generic, owner);
        }
        Integer code = JsonDataType.get(type);
        // A code means a scalar type; readScalar gets only the code, so a primitive and its boxed
        // type read the same way.
        if (code != null) {
            return readScalar(code);
        }
        if (List.class.isAssignableFrom(type)) {
            return readList(type, generic, owner);
        }
        // Every remaining type needs a JSON object, and a field of type Object has no concrete
        // class to create, so both cases consume the value and skip it.
        if (token != JsonToken.BEGIN_OBJECT || type == Object.class) {
            in.skipValue();
            return SKIP;
        }
        // Reusing current keeps the fields the JSON does not mention; inside arrays and lists
        // current is always null, so elements are always new instances.
        Object target = current != null ? current : newInstance(type, owner);
        if (target == null) {
            AspLog.e(TAG, "readObject fail, can't create " + type.getName());
            in.skipValue();
            return SKIP;
        }
        fillObject(target);
        return target;
    }

    /**
     * Reads a string, number or boolean as the type of the given code, boxed.
     */
    private Object readScalar(int code) throws IOException {
        android.util.JsonReader in = in();
        JsonToken token = in.peek();
        if (token != JsonToken.STRING && token != JsonToken.NUMBER && token != JsonToken.BOOLEAN) {
            in.skipValue();
            return SKIP;
        }
        // Booleans become "true" or "false" text so every type goes through one parse path;
        // nextString also returns a number's literal text.
        String text = token == JsonToken.BOOLEAN ? String.valueOf(in.nextBoolean()) : in.nextString();
        // Strings keep their exact text, whitespace included; every other type is trimmed first,
        // so " 42 " reads as 42.
        if (code == JsonDataType.TYPE_STRING) {
            return text;
        }
        text = text.trim();
        switch (code) {
        case JsonDataType.TYPE_BOOLEAN:
            if ("true".equalsIgnoreCase(text))
                return Boolean.TRUE;
            if ("false".equalsIgnoreCase(text))
                return Boolean.FALSE;
            // Booleans also accept numbers: "1" or 2.5 give true, "0" gives false, while "yes"
            // does not parse and the field is skipped.
            Double d = parseDouble(text);
            return d == null ? SKIP : Boolean.valueOf(d.doubleValue() != 0);
        case JsonDataType.TYPE_CHAR:
            // A JSON number is a char code, 97 giving 'a', with the long narrowed to 16 bits; a
            // string gives its first character and an empty one is skipped.
            if (token == JsonToken.NUMBER) {
                Long l = parseLong(text);
                return l == null ? SKIP : Character.valueOf((char) l.longValue());
            }
            return text.length() > 0 ? Character.valueOf(text.charAt(0)) : SKIP;
        case JsonDataType.TYPE_FLOAT: {
            Double v = parseDouble(text);
            return v == null ? SKIP : Float.valueOf(v.floatValue());
        }
        case JsonDataType.TYPE_DOUBLE: {
            Double v = parseDouble(text);
            return v == null ? SKIP : v;
        }
        default: {
            // byte, short, int and long share one parse and then narrow by cast: 300 into a byte
            // becomes 44, keeping the low 8 bits.
            Long v = parseLong(text);
            if (v == null)
                return SKIP;
            switch (code) {
            case JsonDataType.TYPE_BYTE:
                return Byte.valueOf(v.byteValue());
            case JsonDataType.TYPE_SHORT:
                return Short.valueOf(v.shortValue());
            case JsonDataType.TYPE_INT:
                return Integer.valueOf(v.intValue());
            default:
                return v;
            }
        }
        }
    }

    /**
     * Whole numbers; a decimal such as "12.0" or "1e3" is truncated. Null when text is not a
     * number.
     */
    private static Long parseLong(String text) {
        try {
            return Long.valueOf(Long.parseLong(text));
        } catch (NumberFormatException e) {
            // Decimal and exponent forms fall back to double and are truncated toward zero: "12.7"
            // gives 12, "-1.5" gives -1, "1e3" gives 1000.
            Double d = parseDouble(text);
            return d == null ? null : Long.valueOf(d.longValue());
        }
    }

    private static Double parseDouble(String text) {
        if (text.length() == 0)
            return null;
        try {
            return Double.valueOf(Double.parseDouble(text));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Object readArray(Class<?> comptype, Type generic, Object owner) throws IOException {
        Type elemGeneric = comptype;
        // For a generic array such as List<String>[] the element keeps its type argument, so the
        // inner lists still get their element type.
        if (generic instanceof GenericArrayType) {
            elemGeneric = ((GenericArrayType) generic).getGenericComponentType();
        }
        List<Object> values = readElements(comptype, elemGeneric, owner);
        if (values == null) {
            return SKIP;
        }
        // Sized to the kept elements, so dropped ones close up: [1, "x", 3] into an int[] gives
        // {1, 3}.
        Object array = Array.newInstance(comptype, values.size());
        for (int i = 0; i < values.size(); i++) {
            Object v = values.get(i);
            if (v != null || !comptype.isPrimitive()) {
                Array.set(array, i, v);
            }
        }
        return array;
    }

    /**
     * A List field gets a new list: an ArrayList for List itself (or any interface or abstract
     * type), otherwise an instance of the field's own list class.
     */
    @SuppressWarnings("unchecked")
    private Object readList(Class<?> type, Type generic, Object owner) throws IOException {
        Type elemGeneric = Object.class;
        if (generic instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) generic).getActualTypeArguments();
            if (args != null && args.length == 1) {
                elemGeneric = args[0];
            }
        }
        // rawClass gives the class readValue dispatches on, e.g. List<List<String>> elements as
        // List and List<? extends Foo> elements as Foo.
        List<Object> values = readElements(rawClass(elemGeneric), elemGeneric, owner);
        if (values == null) {
            return SKIP;
        }
        // Interfaces and abstract list types take the ArrayList that readElements built, since
        // they cannot be instantiated.
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
            return values;
        }
        // A concrete list class gets a fresh instance, so whatever list the field held is
        // replaced, not appended to.
        Object list = newInstance(type, owner);
        if (list == null) {
            return SKIP;
        }
        ((List<Object>) list).addAll(values);
        return list;
    }

    /**
     * Reads a JSON array element by element; elements that do not convert are left out. Returns
     * null (with the value skipped) when the next value is not an array.
     */
    private List<Object> readElements(Class<?> elemtype, Type elemGeneric, Object owner)
            throws IOException {
        android.util.JsonReader in = in();
        if (in.peek() != JsonToken.BEGIN_ARRAY) {
            in.skipValue();
            return null;
        }
        List<Object> values = new ArrayList<Object>();
        in.beginArray();
        while (in.hasNext()) {
            Object v = readValue(elemtype, elemGeneric, owner, null);
            if (v != SKIP) {
                values.add(v);
            }
        }
        in.endArray();
        return values;
    }

    /**
     * Reduces a generic type to the class to instantiate; type variables and any other unknown
     * Type become Object.
     */
    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof WildcardType) {
            Type[] upper = ((WildcardType) type).getUpperBounds();
            return upper.length > 0 ? rawClass(upper[0]) : Object.class;
        }
        if (type instanceof GenericArrayType) {
            Class<?> comp = rawClass(((GenericArrayType) type).getGenericComponentType());
            // The zero-length array only serves to get the array class, e.g. List<String>[] gives
            // List[].class.
            return Array.newInstance(comp, 0).getClass();
        }
        return Object.class;
    }

    /**
     * Creates an instance through the no-argument constructor, whatever its access. A non-static
     * inner class gets owner as its outer instance when owner is of the enclosing class. Null
     * when no instance can be made.
     */
    private static Object newInstance(Class<?> type, Object owner) {
        if (type.isInterface() || type.isPrimitive() || type.isArray()
                || Modifier.isAbstract(type.getModifiers())) {
            return null;
        }
        try {
            // A non-static member class's constructors take the enclosing instance as a hidden
            // first parameter, so the no-argument form is looked up with the outer class as its
            // only parameter type.
            if (type.isMemberClass() && !Modifier.isStatic(type.getModifiers())) {
                Class<?> outer = type.getEnclosingClass();
                Constructor<?> c = type.getDeclaredConstructor(outer);
                c.setAccessible(true);
                // An owner of another class would make newInstance throw, so null is passed as the
                // outer instance instead.
                return c.newInstance(outer.isInstance(owner) ? owner : null);
            }
            Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (Exception e) {
            AspLog.e(TAG, "newInstance fail, class=" + type.getName() + " reason=" + e);
            return null;
        }
    }
}
