/*
 * Writes the instance fields of a Java object as XML by reflection, through an XmlPull
 * XmlSerializer. writeObject opens the document and a root element when the serializer is at depth
 * 0, then walks the fields, in an order the object may supply. For each field, writeFieldObject
 * uses the type code from JsonDataType to pick a scalar, array, list or nested-object writer.
 * Nested objects recurse back into writeObject, and only the call that finishes at depth 1 closes
 * the root. Element names come from getNodeName via the ITokenMap and the PrimitiveName
 * annotation, and ICDataFields picks which values go out as CDATA; writeObjectAsString sets up
 * this shared state for a one-shot string result.
 */
package com.android.xml.stream;

import com.android.json.stream.JsonDataType;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import elmero.annotation.PrimitiveName;
import elmero.util.AspLog;
import elmero.util.ReflectHelper;

/**
 * An instance is bound to one output for its lifetime: the serializer is created once in the
 * constructor, and every writer below appends to it in document order.
 */
public class XMLObjectWriter {
    /**
     * Log tag, replaced in the constructor with the simple name of the runtime class, so a
     * subclass logs under its own name.
     */
    private String TAG = "";
    /**
     * Passed to every startTag and endTag, the root included; a null namespace writes plain
     * unqualified elements, as XmlSerializer allows.
     */
    private String mNameSpace = null;
    /**
     * Name of the root element opened when writing starts at depth 0. It is also the marker used
     * to trim the XML declaration from nested CDATA output in writeObject(Object, Field, String).
     */
    private String mStartTag = null;
    /**
     * Stays null if the factory or setOutput fails in the constructor; close checks for that case.
     */
    private XmlSerializer mXmlSerializer = null;
    /**
     * Optional; when null, getNodeName uses raw field names and never consults the PrimitiveName
     * annotation.
     */
    private ITokenMap mTokenMap = null;
    /**
     * Optional; when null, no value is ever written as a CDATA section.
     */
    private ICDataFields mCDataFields = null;

    /**
     * Maps field names that cannot be used directly as node names to safe
     * identifiers, e.g. the field name _type can be mapped to type.
     */
    public interface ITokenMap {
        /**
         * Returns a token.
         * 
         * @param token the token to map
         * @return the mapped token, or <code>token</code> unchanged when no
         *         mapping is needed
         */
        String getMappedToken(String token);
    }

    /**
     * Decides, by the runtime class of the object that holds the field and the field's name,
     * whether a String value, a String[] entry or a nested object field is written as a CDATA
     * section instead of escaped text.
     */
    public interface ICDataFields {

        /**
         * Queried once per non-null string field, once per non-null String[] entry and once per
         * non-null nested object field.
         */
        boolean isCDataField(Class<?> clazz, String fieldName);

    }

    /**
     * Constructor writing to an output stream.
     */
    public XMLObjectWriter(String namespace, String startTag, OutputStream os) {
        // Wraps the stream in a writer and delegates. close only flushes, so the caller still owns
        // the stream and must close it.
        this(namespace, startTag, new OutputStreamWriter(os));
    }

    /**
     * Constructor writing to a writer.
     */
    public XMLObjectWriter(String namespace, String startTag, Writer writer) {
        TAG = getClass().getSimpleName();
        mNameSpace = namespace;
        mStartTag = startTag;
        // A failure here is only printed, and the instance is still built with a null serializer.
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            mXmlSerializer = factory.newSerializer();
            // All later output goes to this writer; nothing is written until writeObject runs.
            mXmlSerializer.setOutput(writer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flushes the serializer.
     */
    public void close() {
        // Pushes buffered serializer output into the writer. The writer or stream given to the
        // constructor is not closed here.
        if (mXmlSerializer != null) {
            try {
                mXmlSerializer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts an object to an XML string.
     */
    public static String writeObjectAsString(Object obj, String namespace,
            String startTag) {
        // With DefaultTokenMap, a leading underscore is stripped from field names, and passing
        // null as the CDATA check means no field is written as CDATA.
        return writeObjectAsString(obj, namespace, startTag,
                getDefaultTokenMap(), null);
    }

    /**
     * Converts an object to an XML string.
     */
    public static String writeObjectAsString(Object object, String namespace,
            String startTag, ITokenMap tokenmap, ICDataFields cdsectfields) {
        // Uses a fresh writer and serializer for each call, so each call yields its own standalone
        // document.
        StringWriter writer = new StringWriter();
        XMLObjectWriter xow = new XMLObjectWriter(namespace, startTag, writer);
        xow.setTokenMap(tokenmap);
        xow.setCDataFields(cdsectfields);
        // Errors are only printed. In that case the returned string holds whatever was serialized
        // before the failure.
        try {
            xow.writeObject(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The flush must come before toString; otherwise output still buffered in the serializer
        // would be missing from the result.
        xow.close();
        return writer.toString();
    }

    /**
     * Sets the token map.
     */
    public void setTokenMap(ITokenMap tokenmap) {
        mTokenMap = tokenmap;
    }

    /**
     * Token maps can be implemented and customized by the caller.
     * 
     * @return a default token map
     */
    public static ITokenMap getDefaultTokenMap() {
        // Returns a new, stateless instance on each call.
        return new DefaultTokenMap();
    }

    /**
     * Sets the check for fields that are written as CDATA.
     */
    public void setCDataFields(ICDataFields cdsectfields) {
        mCDataFields = cdsectfields;
    }

    /**
     * Returns the XML node name for a field, using the token map and the
     * annotation.
     */
    private String getNodeName(Field field) {
        String fieldname = field.getName();
        String mappedToken;
        // Precedence is the token map's answer, then the PrimitiveName annotation, then the raw
        // field name. With the default map, a field named _id becomes the element id.
        if (mTokenMap != null) {
            mappedToken = mTokenMap.getMappedToken(fieldname);
            if (mappedToken != null) {
                return mappedToken;
            }
            // DefaultTokenMap returns non-null for any field name, so with it this lookup is never
            // reached. The annotation applies only when a custom map returns null for the name,
            // and never when no map is set.
            PrimitiveName pn = field.getAnnotation(PrimitiveName.class);
            if (pn != null) {
                return pn.value();
            }
        }
        mappedToken = fieldname;
        return mappedToken;
    }

    /**
     * Makes the output indented.
     */
    private void setIndentOutput() {
        // Re-applied at the start of each object and before each field. If the serializer rejects
        // the feature, the failure is only logged and output continues unindented.
        try {
            mXmlSerializer.setFeature(
                    "http://xmlpull.org/v1/doc/features.html#indent-output",
                    true);
        } catch (Exception e) {
            AspLog.e(TAG, "setIndentOutput fail, reason=" + e);
        }
    }

    /**
     * Sorts the fields array by the given field names.
     */
    private Field[] orderFields(Field[] origfields, String[] orderdfieldnames) {
        // With no names to order by, the declared order is returned unchanged.
        if (orderdfieldnames == null || orderdfieldnames.length == 0
                || origfields == null) {
            return origfields;
        }
        List<Field> flist = new ArrayList<>();
        for (Field f : origfields) {
            flist.add(f);
        }
        String s;
        int N = orderdfieldnames.length;
        // Walks the names from last to first and moves each match to the front. This leaves the
        // named fields first, in the given order, with the rest after them in their original
        // order. Example: fields [a, b, c, d] and names [c, a]; a moves first, giving [a, b, c,
        // d], then c gives [c, a, b, d].
        for (int k = (N - 1); k >= 0; k--) {
            s = orderdfieldnames[k];
            // Null names and names that match no field are skipped. If a name repeats, its first
            // occurrence decides the position, because it is processed last.
            if (s != null) {
                // Searching the original array is enough because flist holds the same Field
                // objects. remove drops the one existing entry before it is reinserted at index 0.
                for (Field f : origfields) {
                    if (s.equals(f.getName())) {
                        flist.remove(f);
                        flist.add(0, f);
                        break;
                    }
                }

            }
        }
        // The list is the same size as the array, so toArray fills the caller's array in place and
        // returns it rather than allocating a new one.
        flist.toArray(origfields);
        return origfields;
    }

    /**
     * Writes an object.
     */
    public void writeObject(Object object) throws IOException,
            IllegalArgumentException, IllegalAccessException,
            XmlPullParserException {
        // A null object fails here with a NullPointerException before anything is written.
        Class<?> objclazz = object.getClass();
        setIndentOutput();
        // Depth 0 means nothing is open yet, so this is the top-level call, and it writes the
        // declaration and opens the root element. Recursive calls from the nested-object, list and
        // array writers arrive inside at least the root and a wrapping element, so they skip this.
        if (mXmlSerializer.getDepth() == 0) {
            mXmlSerializer.startDocument("UTF-8", true);
            mXmlSerializer.startTag(mNameSpace, mStartTag);
        }
        try {
            Field[] fields = null;
            // When ReflectHelper reports getOrderedFields on the object, the returned Field[]
            // replaces reflection entirely and can leave out or repeat fields. Otherwise the
            // declared fields of the runtime class are used, without inherited ones, and are
            // reordered if getOrderedFieldNames is present.
            if (ReflectHelper.methodSupported(object, "getOrderedFields", null)) {
                fields = (Field[]) ReflectHelper.callDeclaredMethod(object,
                        "getOrderedFields", null, null);
            } else {
                fields = objclazz.getDeclaredFields();
                if (ReflectHelper.methodSupported(object,
                        "getOrderedFieldNames", null)) {
                    String[] fieldnames = (String[]) ReflectHelper
                            .callDeclaredMethod(object, "getOrderedFieldNames",
                                    null, null);
                    fields = orderFields(fields, fieldnames);
                }
            }
            if (fields != null) {
                for (Field field : fields) {
                    // Only a supplied getOrderedFields array can contain null entries here; they
                    // are skipped.
                    if (field == null) {
                        continue;
                    }
                    // Static fields produce no element; only instance state is written.
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    // Private fields must be made accessible before the writers below call
                    // Field.get.
                    field.setAccessible(true);
                    String nodename = getNodeName(field);
                    setIndentOutput();
                    writeFieldObject(object, field, nodename);
                }
            }
        } catch (Exception e) {
            // Any reflection or write error stops the remaining fields of this object, but control
            // still reaches the finally block below.
            e.printStackTrace();
        } finally {
            int depth = mXmlSerializer.getDepth();
            AspLog.i(TAG, "depth=" + depth + ",nodename="
                    + mXmlSerializer.getName());
            // Only a call that ends at depth 1 closes the root and ends the document. A nested
            // call is still inside its wrapping element at depth 2 or more, so it leaves the
            // closing to the top-level call.
            if (mXmlSerializer.getDepth() == 1) {
                mXmlSerializer.endTag(mNameSpace, mStartTag);
                mXmlSerializer.endDocument();
            }
        }
    }

    /**
     * Writes one member field.
     */
    private void writeFieldObject(Object object, Field field, String nodename)
            throws IllegalArgumentException, IOException,
            IllegalAccessException, XmlPullParserException {
        // A null code means the declared type is not one of the simple kinds, and the value is
        // then handled as a List, an object array or a nested object.
        Class<?> fieldclazz = field.getType();
        Integer classtype = JsonDataType.get(fieldclazz);
        if (AspLog.isPrintLog) {
            AspLog.i(TAG, "writeFieldObject fieldclazz=" + fieldclazz
                    + ",classtype=" + classtype + ",name=" + field.getName()
                    + ",nodename=" + nodename);
        }
        if (classtype == null) {
            Object fieldval = field.get(object);
            // The List test checks the runtime value, while the array test checks the declared
            // type. As a result, a null List field falls through to writeObject and becomes one
            // empty element, whereas an empty non-null list writes nothing.
            if (fieldval != null && fieldval instanceof List) {
                writeObjectList(object, field, nodename);
            } else if (fieldclazz.isArray()) {
                writeObjectArray(object, field, nodename);
            } else {
                writeObject(object, field, nodename);
            }
        } else {
            // type codes from JsonDataType: 1 byte, 2 char, 3 int, 4 short,
            // 5 long, 6 float, 7 double, 8 boolean, 9 string
            switch (classtype) {
            // Each case serves both a simple type and its array form, and tells them apart by
            // whether the declared type is an array.
            case 1: {
                if (fieldclazz.isArray()) {
                    writeByteArray(object, field, nodename);
                } else {
                    writeByte(object, field, nodename);
                }
                break;
            }
            case 2: {
                if (fieldclazz.isArray()) {
                    writeCharArray(object, field, nodename);
                } else {
                    writeChar(object, field, nodename);
                }
                break;
            }
            case 3: {
                if (fieldclazz.isArray()) {
                    writeIntArray(object, field, nodename);
                } else {
                    writeInt(object, field, nodename);
                }
                break;
            }
            case 4: {
                if (fieldclazz.isArray()) {
                    writeShortArray(object, field, nodename);
                } else {
                    writeShort(object, field, nodename);
                }
                break;
            }
            case 5: {
                if (fieldclazz.isArray()) {
                    writeLongArray(object, field, nodename);
                } else {
                    writeLong(object, field, nodename);
                }
                break;
            }
            case 6: {
                if (fieldclazz.isArray()) {
                    writeFloatArray(object, field, nodename);
                } else {
                    writeFloat(object, field, nodename);
                }
                break;
            }
            case 7: {
                if (fieldclazz.isArray()) {
                    writeDoubleArray(object, field, nodename);
                } else {
                    writeDouble(object, field, nodename);
                }
                break;
            }
            case 8: {
                if (AspLog.isPrintLog) {
                    AspLog.i(TAG, "writeBoolean type=" + classtype);
                }
                if (fieldclazz.isArray()) {
                    writeBooleanArray(object, field, nodename);
                } else {
                    writeBoolean(object, field, nodename);
                }
                break;
            }
            case 9: {
                if (fieldclazz.isArray()) {
                    writeStringArray(object, field, nodename);
                } else {
                    writeString(object, field, nodename);
                }
                break;
            }
            // Any other code writes no element for the field.
            default:
                break;
            }
        }
    }

    /**
     * Writes a short value.
     */
    private void writeShort(Object object, Field field, String nodename)
            throws IOException, IllegalArgumentException, IllegalAccessException {
        // Field.get boxes a primitive short, so this cast covers both short and Short fields.
        Short val = (Short) field.get(object);
        mXmlSerializer.startTag(mNameSpace, nodename);
        mXmlSerializer.text(String.valueOf(val));
        mXmlSerializer.endTag(mNameSpace, nodename);
    }

    /**
     * Writes a short array.
     */
    private void writeShortArray(Object object, Field field, String nodename)
            throws IOException, IllegalArgumentException, IllegalAccessException {
        // Boxed and primitive arrays need separate casts. Null entries in a boxed array become
        // empty elements.
        if (Short[].class.equals(field.getType())) {
            Short[] vals = (Short[]) field.get(object);
            // A null or empty array still yields one empty element, so the field's presence shows
            // in the output. Otherwise the node name repeats once per entry with no wrapping
            // element; for node name x, {1, 2} writes <x>1</x><x>2</x>.
            if (vals == null || vals.length == 0) {
                mXmlSerializer.startTag(mNameSpace, nodename);
                mXmlSerializer.endTag(mNameSpace, nodename);
            } else {
                for (Short v : vals) {
                    mXmlSerializer.startTag(mNameSpace, nodename);
                    if (v != null) {
                        mXmlSerializer.text(v.toString());
                    }
                    mXmlSerializer.endTag(mNameSpace, nodename);
                }
            }
        } else {
            short[] vals = (short[]) field.get(object);
            if (vals == null || vals.length == 0) {
                mXmlSerializer.startTag(mNameSpace, nodename);
                mXmlSerializer.endTag(mNameSpace, nodename);
            } else {
                for (short v : vals) {
                    mXmlSerializer.startTag(mNameSpace, nodename);
                    mXmlSerializer.text(String.valueOf(v));
                    mXmlSerializer.endTag(mNameSpace, nodename);
                }
            }
        }
    }

    /**
     * Writes a char value.
     */
    private void writeChar(Object object, Field field, String nodename)
            throws IOException, IllegalArgumentException, IllegalAccessException {
        // A null Character leaves the element empty; otherwise its text is the single character.
        Character val = (Character) field.get(object);
        mXmlSerializer.startTag(mNameSpace, nodename);
        if (val != null) {
            mXmlSerializer.text(val.toString());
        }
        mXmlSerializer.endTag(mNameSpace, nodename);
    }

    /**
     * Writes a char array.
     */
    private void writeCharArray(Object object, Field field, String nodename)
            throws IOException, IllegalArgumentException, IllegalAccessException {
        // Same element layout as writeShortArray. Any exception inside is caught and dropped, so
        // writing moves on to the next field.
        try {
            if (Character[].class.equals(field.getType())) {
                Character[] vals = (Character[]) field.get(object);
                if (vals == null || vals.length == 0) {
                    mXmlSerializer.startTag(mNameSpace, nodename);
                    mXmlSerializer.endTag(mNameSpace, nodename);
                } else {
                    for (Character v : vals) {
                        mXmlSerializer.startTag(mNameSpace, nodename);
                        if (v != null) {
                            mXmlSerializer.text(v.toString());
                        }
                        mXmlSerializer.endTag(mNameSpace, nodename);
                    }
                }
            } else {
                char[] vals = (char[]) field.get(object);
                if (vals.length == 0) {
                    mXmlSerializer.startTag(mNameSpace, nodename);
                    mXmlSerializer.endTag(mNameSpace, nodename);
                } else {
                    for (char v : vals) {
                        mXmlSerializer.startTag(mNameSpace, nodename);
                        mXmlSerializer.text(String.valueOf(v));
                        mXmlSerializer.endTag(mNameSpace, nodename);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes an int value.
     */
    private void writeInt(Object object, Field field, String nodename)
            throws IOException, IllegalArgumentException, IllegalAccessException {
        // The value can be null only for an Integer field, because a primitive int comes back
        // boxed and non-null.
        Integer val = (Integer) field.get(object);
        mXmlSerializer.startTag(mNameSpace, nodename);
        if (val != null) {
            mXmlSerializer.text(String.valueOf(val));
        }
        mXmlSerializer.endTag(mNameSpace, nodename);
    }

    /**
     * Writes an int array.
     */
    private void writeIntArray(Object object, Field field, String nodename)
            throws IOException, IllegalArgumentException, IllegalAccessException {
        // Same layout and exception handling as writeCharArray, with decimal text for each entry.
        try {
            if (Integer[].class.equals(field.getType())) {
                Integer[] vals = (Integer[]) field.get(object);
                if (vals == null || vals.length == 0) {
                    mXmlSerializer.startTag(mNameSpace, nodename);
                    mXmlSerializer.endTag(mNameSpace, nodename);
                } else {
                    for (Integer v : vals) {
                        mXmlSerializer.startTag(mNameSpace, nodename);
                        if (v != null) {
                            mXmlSerializer.text(String.valueOf(v));
                        }
                        mXmlSerializer.endTag(mNameSpace, nodename);
                    }
                }
            } else {
                int[] vals = (int[]) field.get(object);
                if (vals.length == 0) {
                    mXmlSerializer.startTag(mNameSpace, nodename);
                    mXmlSerializer.endTag(mNameSpace, nodename);
                } else {
                    for (int v : vals) {
                        mXmlSerializer.startTag(mNameSpace, nodename);
                        mXmlSerializer.text(String.valueOf(v));
                        mXmlSerializer.endTag(mNameSpace, nodename);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes a long value.
     */
    private void writeLong(Object object, Field field, String nodename)
            throws IOException, IllegalArgumentException, IllegalAccessException {
        // String.valueOf gives plain decimal digits, e.g. -42 for a long of minus forty-two.
        Long val = (Long) field.get(object);
        mXmlSerializer.startTag(mNameSpace, nodename);
        if (val != null) {
            mXmlSerializer.text(String.valueOf(val));
        }
        mXmlSerializer.endTag(mNameSpace, nodename);
    }

    /**
     * Writes a long array.
     */
    private void writeLongArray(Object object, Field field, String nodename)
            throws IOException, IllegalArgumentException, IllegalAccessException {
        try {
            if (Long[].class.equals(field.getType())) {
                Long[] vals = (Long[]) field.get(object);
                if (vals == null || vals.length == 0) {
                    mXmlSerializer.startTag(mNameSpace, nodename);
                    mXmlSerializer.endTag(mNameSpace, nodename);
                } else {
                    for (Long v : vals) {
                        mXmlSerializer.startTag(mNameSpace, nodename);
                        if (v != null) {
                            mXmlSerializer.text(String.valueOf(v));
                        }
                        mXmlSerializer.endTag(mNameSpace, nodename);
                    }
                }
            } else {
                long[] vals = (long[]) field.get(object);
                if (vals.length == 0) {
                    mXmlSerializer.startTag(mNameSpace, nodename);
                    mXmlSerializer.endTag(mNameSpace, nodename);
                } else {
                    for (long v : vals) {
                        mXmlSerializer.startTag(mNameSpace, nodename);
                        mXmlSerializer.text(String.valueOf(v));
                        mXmlSerializer.endTag(mNameSpace, nodename);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes a double value.
     */
    private void writeDouble(Object object, Field field, String nodename)
            throws IOException, IllegalArgumentException, IllegalAccessException {
        // String.valueOf uses Java's double form, so ten billion is written as 1.0E10 and special
        // values as NaN or Infinity.
        Double val = (Double) field.get(object);
        mXmlSerializer.startTag(mNameSpace, nodename);
        if (val != null) {
            mXmlSerializer.text(String.valueOf(val));
        }
        mXmlSerializer.endTag(mNameSpace, nodename);
    }

    /**
     * Writes a double array.
     */
    private void writeDoubleArray(Object object, Field field, String nodename)
            throws IOException, IllegalArgumentException, IllegalAccessException {
        try {
            if (Double[].class.equals(field.getType())) {
                Double[] vals = (Double[]) field.get(object);
                if (vals == null || vals.length == 0) {
                    mXmlSerializer.startTag(mNameSpace, nodename);
                    mXmlSerializer.endTag(mNameSpace, nodename);
                } else {
                    for (Double v : vals) {
                        mXmlSerializer.startTag(mNameSpace, nodename);
                        if (v != null) {
                            mXmlSerializer.text(String.valueOf(v));
                        }
                        mXmlSerializer.endTag(mNameSpace, nodename);
                    }
                }
            } else {
                double[] vals = (double[]) field.get(object);
                if (vals.length == 0) {
                    mXmlSerializer.startTag(mNameSpace, nodename);
                    mXmlSerializer.endTag(mNameSpace, nodename);
                } else {
                    for (double v : vals) {
                        mXmlSerializer.startTag(mNameSpace, nodename);
                        mXmlSerializer.text(String.valueOf(v));
                        mXmlSerializer.endTag(mNameSpace, nodename);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes a float value.
     */
    private void writeFloat(Object object, Field field, String nodename)
            throws IOException, IllegalArgumentException, IllegalAccessException {
        // Uses the same text rules as doubles; for example, 0.1f is written as 0.1.
        Float val = (Float) field.get(object);
        mXmlSerializer.startTag(mNameSpace, nodename);
        if (val != null) {
            mXmlSerializer.text(String.valueOf(val));
        }
        mXmlSerializer.endTag(mNameSpace, nodename);
    }

    /**
     * Writes a float array.
     */
    private void writeFloatArray(Object object, Field field, String nodename)
            throws IOException, IllegalArgumentException, IllegalAccessException {
        try {
            if (Float[].class.equals(field.getType())) {
                Float[] vals = (Float[]) field.get(object);
                if (vals == null || vals.length == 0) {
                    mXmlSerializer.startTag(mNameSpace, nodename);
                    mXmlSerializer.endTag(mNameSpace, nodename);
                } else {
                    for (Float v : vals) {
                        mXmlSerializer.startTag(mNameSpace, nodename);
                        if (v != null) {
                            mXmlSerializer.text(String.valueOf(v));
                        }
                        mXmlSerializer.endTag(mNameSpace, nodename);
                    }
                }
            } else {
                float[] vals = (float[]) field.get(object);
                if (vals.length == 0) {
                    mXmlSerializer.startTag(mNameSpace, nodename);
                    mXmlSerializer.endTag(mNameSpace, nodename);
                } else {
                    for (float v : vals) {
                        mXmlSerializer.startTag(mNameSpace, nodename);
                        mXmlSerializer.text(String.valueOf(v));
                        mXmlSerializer.endTag(mNameSpace, nodename);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes a boolean value.
     */
    private void writeBoolean(Object object, Field field, String nodename)
            throws IOException, IllegalArgumentException, IllegalAccessException {
        // Written as the text true or false, or as an empty element for a null Boolean.
        Boolean val = (Boolean) field.get(object);
        mXmlSerializer.startTag(mNameSpace, nodename);
        if (val != null) {
            mXmlSerializer.text(String.valueOf(val));
        }
        mXmlSerializer.endTag(mNameSpace, nodename);
    }

    /**
     * Writes a boolean array.
     */
    private void writeBooleanArray(Object object, Field field, String nodename)
            throws IOException, IllegalArgumentException, IllegalAccessException {
        // Boolean[] entries that are null become empty elements; primitive entries always have
        // text.
        try {
            if (Boolean[].class.equals(field.getType())) {
                Boolean[] bvals = (Boolean[]) field.get(object);
                if (bvals == null || bvals.length == 0) {
                    mXmlSerializer.startTag(mNameSpace, nodename);
                    mXmlSerializer.endTag(mNameSpace, nodename);
                } else {
                    for (Boolean v : bvals) {
                        mXmlSerializer.startTag(mNameSpace, nodename);
                        if (v != null) {
                            mXmlSerializer.text(String.valueOf(v));
                        }
                        mXmlSerializer.endTag(mNameSpace, nodename);
                    }
                }
            } else {
                boolean[] bvals = (boolean[]) field.get(object);
                if (bvals.length == 0) {
                    mXmlSerializer.startTag(mNameSpace, nodename);
                    mXmlSerializer.endTag(mNameSpace, nodename);
                } else {
                    for (boolean v : bvals) {
                        mXmlSerializer.startTag(mNameSpace, nodename);
                        mXmlSerializer.text(String.valueOf(v));
                        mXmlSerializer.endTag(mNameSpace, nodename);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes a byte value.
     */
    private void writeByte(Object object, Field field, String nodename)
            throws IOException, IllegalArgumentException, IllegalAccessException {
        Byte val = (Byte) field.get(object);
        mXmlSerializer.startTag(mNameSpace, nodename);
        if (val != null) {
            // The int cast selects the numeric overload, so a byte of -1 is written as -1.
            mXmlSerializer.text(String.valueOf((int) val));
        }
        mXmlSerializer.endTag(mNameSpace, nodename);
    }

    /**
     * Writes a byte array.
     */
    private void writeByteArray(Object object, Field field, String nodename)
            throws IOException, IllegalArgumentException, IllegalAccessException {
        // Bytes are written one element per value as signed decimals, not as encoded binary, so
        // {1, -1} gives two elements with texts 1 and -1.
        try {
            if (Byte[].class.equals(field.getType())) {
                Byte[] vals = (Byte[]) field.get(object);
                if (vals.length == 0) {
                    mXmlSerializer.startTag(mNameSpace, nodename);
                    mXmlSerializer.endTag(mNameSpace, nodename);
                } else {
                    for (Byte v : vals) {
                        mXmlSerializer.startTag(mNameSpace, nodename);
                        if (v != null) {
                            mXmlSerializer.text(String.valueOf((int) v));
                        }
                        mXmlSerializer.endTag(mNameSpace, nodename);
                    }
                }
            } else {
                byte[] vals = (byte[]) field.get(object);
                if (vals.length == 0) {
                    mXmlSerializer.startTag(mNameSpace, nodename);
                    mXmlSerializer.endTag(mNameSpace, nodename);
                } else {
                    for (byte v : vals) {
                        mXmlSerializer.startTag(mNameSpace, nodename);
                        mXmlSerializer.text(String.valueOf((int) v));
                        mXmlSerializer.endTag(mNameSpace, nodename);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes a string.
     */
    private void writeString(Object object, Field field, String nodename)
            throws IOException, IllegalArgumentException, IllegalAccessException {
        // The CDATA check receives the runtime class of the holding object, not the field's
        // declaring class, so a subclass instance is checked under its own class. A null string
        // still produces an empty element.
        String val = (String) field.get(object);
        mXmlSerializer.startTag(mNameSpace, nodename);
        if (val != null) {
            if (mCDataFields != null
                    && mCDataFields.isCDataField(object.getClass(),
                            field.getName())) {
                // cdsect writes the string unescaped inside a CDATA section, while text escapes
                // markup characters such as < and &.
                mXmlSerializer.cdsect(val);
            } else {
                mXmlSerializer.text(val);
            }
        }
        mXmlSerializer.endTag(mNameSpace, nodename);
    }

    /**
     * Writes a String[] array.
     */
    private void writeStringArray(Object object, Field field, String nodename)
            throws IOException, IllegalArgumentException, IllegalAccessException {
        try {
            // Each entry becomes its own element named after the field. The CDATA choice is made
            // per non-null entry, and null entries become empty elements.
            String[] vals = (String[]) field.get(object);
            if (vals == null || vals.length == 0) {
                mXmlSerializer.startTag(mNameSpace, nodename);
                mXmlSerializer.endTag(mNameSpace, nodename);
            } else {
                for (String v : vals) {
                    mXmlSerializer.startTag(mNameSpace, nodename);
                    if (v != null && mCDataFields != null
                            && mCDataFields.isCDataField(object.getClass(),
                                    field.getName())) {
                        mXmlSerializer.cdsect(v);
                    } else if (v != null) {
                        mXmlSerializer.text(v);
                    }
                    mXmlSerializer.endTag(mNameSpace, nodename);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes an object-valued field.
     */
    private void writeObject(Object object, Field field, String nodename)
            throws IOException, XmlPullParserException {
        // If the value cannot be read, the method returns before any tag is opened, so no element
        // appears for the field.
        Object val = null;
        try {
            val = field.get(object);
            if (AspLog.isPrintLog) {
                AspLog.i(TAG,
                        "writeObject object = "
                                + (object != null ? object.getClass()
                                        .getSimpleName() : null)
                                + ", field.getName() = " + field.getName()
                                + ", field.get(object) = " + val);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            // The wrapping element is opened before the value is examined, so a null value yields
            // an empty element. From here on, the finally block closes the element on every path,
            // including reflection errors from the nested write.
            mXmlSerializer.startTag(mNameSpace, nodename);
            if (val != null) {
                if (mCDataFields != null
                        && mCDataFields.isCDataField(object.getClass(),
                                field.getName())) {
                    // For a CDATA field, the nested object is serialized into a separate
                    // standalone document with its own root element named mStartTag. That document
                    // uses the same namespace, token map and CDATA check as this writer.
                    String xml = writeObjectAsString(val, mNameSpace, mStartTag,
                            mTokenMap, mCDataFields);
                    if (xml != null) {
                        // Everything before the first plain start tag of that root, such as the
                        // declaration from startDocument, is cut off. For example, a result of the
                        // form <?xml ...?><req>...</req> with root name req keeps only
                        // <req>...</req>. If the tag is not found (index -1) or is already at the
                        // start (index 0), the string is kept whole.
                        final String STARTTAG = "<" + mStartTag + ">";
                        int index = xml.indexOf(STARTTAG);
                        if (index > 0) {
                            xml = xml.substring(index);
                        }
                        mXmlSerializer.cdsect(xml);
                    }
                } else {
                    // Otherwise the nested object's fields become children of the wrapping
                    // element. The serializer depth is now 2 or more, so the recursive call
                    // neither starts a document nor closes the root.
                    writeObject(val);
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } finally {
            mXmlSerializer.endTag(mNameSpace, nodename);
        }
    }

    /**
     * Writes a List of objects.
     */
    @SuppressWarnings("unchecked")
    private void writeObjectList(Object object, Field field, String nodename)
            throws IllegalAccessException, IllegalArgumentException,
            IOException, XmlPullParserException {
        // A null or empty list writes nothing at all, unlike the simple-type array writers, which
        // leave one empty element.
        List<Object> list = (List<Object>) field.get(object);
        if (list == null || list.size() == 0) {
            return;
        }
        // Each non-null list entry is wrapped in its own element carrying the field's node name,
        // and the entry's fields are written inside it; null entries are left out, as in
        // writeObjectArray.
        for (Object o : list) {
            if (o != null) {
                mXmlSerializer.startTag(mNameSpace, nodename);
                writeObject(o);
                mXmlSerializer.endTag(mNameSpace, nodename);
            }
        }
    }

    /**
     * Writes an Object[] array.
     */
    private void writeObjectArray(Object object, Field field, String nodename)
            throws IOException, IllegalArgumentException, IllegalAccessException,
            XmlPullParserException {
        // The declared type is an array of a non-simple type, so the value is cast to Object[]. A
        // null or empty array writes nothing.
        Object[] vals = (Object[]) field.get(object);
        if (vals == null || vals.length == 0) {
            return;
        }
        for (Object v : vals) {
            if (v != null) {
                mXmlSerializer.startTag(mNameSpace, nodename);
                // Each non-null entry gets its own element named after the field, and the
                // recursive writeObject writes the entry's fields inside it.
                writeObject(v);
                mXmlSerializer.endTag(mNameSpace, nodename);
            }
        }
    }

    /**
     * Strips exactly one leading underscore: _type becomes type and __id becomes _id. Names
     * without a leading underscore pass through unchanged, and a null token comes back as null.
     */
    static class DefaultTokenMap implements ITokenMap {

        @Override
        public String getMappedToken(String token) {
            return (token != null && token.startsWith("_")) ? token
                    .substring(1) : token;
        }

    }

}
