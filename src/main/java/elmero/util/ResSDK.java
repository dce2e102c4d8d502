/*
 * Copies resource values at runtime from the host app's generated R class into the SDK's own R
 * class, matching them by nested class and field name. loadResource finds the app's R class from
 * the package name and passes both classes to mapRes. mapRes walks each nested class and then the
 * top-level fields, reading each app value through ReflectHelper. It writes each value into the
 * SDK's static field through setFieldValue. A field that fails is logged and skipped, so one
 * missing name does not stop the rest.
 */
package elmero.util;

import android.content.Context;

import java.lang.reflect.Field;

public class ResSDK {
    private static final String TAG = "ResSDK";

    /**
     * Writes fieldValue into the field, unboxing wrapper arrays into primitive arrays so that a
     * boxed array can go into a primitive array field. Any exception is logged and swallowed, so
     * the caller never sees a failure and the field keeps its old value.
     */
    private static void setFieldValue(Field field, Object obj,
            Object fieldValue) {
        try {
            if (fieldValue == null) {
                field.set(obj, fieldValue);
                return;
            }
            else if (field.getType().equals(fieldValue.getClass())) {
                field.set(obj, fieldValue);
                return;
            }
            else if (fieldValue != null && fieldValue.getClass().isArray()) {
                Object[] arrayObj = (Object[]) fieldValue;
                // An empty array of any type clears the field to null instead of storing a
                // zero-length array.
                if (arrayObj.length == 0) {
                    field.set(obj, null);
                    return;
                }
                
                Class<? extends Object[]> type = arrayObj.getClass();

                
                // For example, Integer[]{3, 5} becomes int[]{3, 5} before it is stored. Each
                // branch below does the same for one other wrapper type.
                if (type.equals(Integer[].class)) {
                    Integer[] arrayVal = ((Integer[]) fieldValue);
                    int[] vals = new int[arrayObj.length];
                    for (int k = 0; k < arrayObj.length; ++k) {
                        vals[k] = arrayVal[k].intValue();
                    }
                    field.set(obj, vals);
                    return;
                }
                else if (type.equals(Long[].class)) {
                    Long[] arrayVal = ((Long[]) fieldValue);
                    long[] vals = new long[arrayObj.length];
                    for (int k = 0; k < arrayObj.length; ++k) {
                        vals[k] = arrayVal[k].longValue();
                    }
                    field.set(obj, vals);
                    return;
                }
                else if (type.equals(Short[].class)) {
                    Short[] arrayVal = ((Short[]) fieldValue);
                    short[] vals = new short[arrayObj.length];
                    for (int k = 0; k < arrayObj.length; ++k) {
                        vals[k] = arrayVal[k].shortValue();
                    }
                    field.set(obj, vals);
                    return;
                }
                else if (type.equals(Byte[].class)) {
                    Byte[] arrayVal = ((Byte[]) fieldValue);
                    byte[] vals = new byte[arrayObj.length];
                    for (int k = 0; k < arrayObj.length; ++k) {
                        vals[k] = arrayVal[k].byteValue();
                    }
                    field.set(obj, vals);
                    return;
                }
                else if (type.equals(Character[].class)) {
                    Character[] arrayVal = ((Character[]) fieldValue);
                    char[] vals = new char[arrayObj.length];
                    for (int k = 0; k < arrayObj.length; ++k) {
                        vals[k] = arrayVal[k].charValue();
                    }
                    field.set(obj, vals);
                    return;
                }
                else if (type.equals(Float[].class)) {
                    Float[] arrayVal = ((Float[]) fieldValue);
                    float[] vals = new float[arrayObj.length];
                    for (int k = 0; k < arrayObj.length; ++k) {
                        vals[k] = arrayVal[k].floatValue();
                    }
                    field.set(obj, vals);
                    return;
                }
                else if (type.equals(Double[].class)) {
                    Double[] arrayVal = ((Double[]) fieldValue);
                    double[] vals = new double[arrayObj.length];
                    for (int k = 0; k < arrayObj.length; ++k) {
                        vals[k] = arrayVal[k].doubleValue();
                    }
                    field.set(obj, vals);
                    return;
                }
                else if (type.equals(Boolean[].class)) {
                    Boolean[] arrayVal = ((Boolean[]) fieldValue);
                    boolean[] vals = new boolean[arrayObj.length];
                    for (int k = 0; k < arrayObj.length; ++k) {
                        vals[k] = arrayVal[k].booleanValue();
                    }
                    field.set(obj, vals);
                    return;
                }
                
                // Arrays of types not listed above, such as String[], are stored unchanged.
                field.set(obj, fieldValue);
            }
            else {
                field.set(obj, fieldValue);
            }
        } catch (Exception e) {
            AspLog.e(TAG, "setFieldValue error,reason=" + e);
        }
    }
    
    public static void loadResource(Context context, Class<?> sdkres_class) {
        loadResourcePrivate(context, sdkres_class);
    }

    private static void loadResourcePrivate(Context context,
            Class<?> sdkres_class) {
        Class<?> apk_class;
        // For the package "com.example.app" this resolves "com.example.app.R". If that class is
        // missing, the trace is printed and no field is mapped.
        String apk_resclass = context.getPackageName() + ".R";
        try {
            apk_class = Class.forName(apk_resclass);
            mapRes(sdkres_class, apk_class);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Copies the app's R values into the SDK's R fields with the same names.
    private static void mapRes(Class<?> sdkres_class, Class<?> apkres_class) {

        // Each nested class, such as one named "string", is paired with the app class named like
        // "com.example.app.R$string".
        Class<?>[] classes = sdkres_class.getClasses();
        Field[] fields = sdkres_class.getDeclaredFields();
        for (Class<?> type : classes) {
            fields = type.getDeclaredFields();
            if (fields != null) {
                for (Field field : fields) {
                    field.setAccessible(true);
                    Object apk_fobj;
                    try {
                        apk_fobj = ReflectHelper.getStaticFieldValue(apkres_class.getName()+"$"+type.getSimpleName(),field.getName());
                        // Null is passed as the target because R fields are static.
                        setFieldValue(field, null, apk_fobj);
                    } catch (Exception e) {
                        AspLog.e(TAG, "loadWith error, reason=" + e + ",cause="+e.getCause());
                    }
                }
            }
        }

        // After the nested classes, fields declared directly on the SDK class are matched against
        // the app's top-level R class.
        fields = sdkres_class.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            Object apk_fobj;
            try {
                apk_fobj = ReflectHelper.getStaticFieldValue(apkres_class.getName(), field.getName());
                setFieldValue(field, null, apk_fobj);
            } catch (Exception e) {
                AspLog.e(TAG, "loadWith error, reason=" + e + ",cause="+e.getCause());
            }
        }
    }
}
