/*
 * Wraps the app's private preferences file so that values can be saved and read through put and
 * get. put picks the editor call from the value's runtime type, and get picks the reader from the
 * default's type, so a key must be read with a default of the type it was saved with. Other
 * serializable objects pass through serialize into a prefixed Base64 string and come back through
 * deserialize.
 */
package com.zentezo.helppoor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Key-value storage in one SharedPreferences file of the app.
 * <p>
 * Strings, Integers, Booleans, Floats and Longs are stored as such. Any other Serializable object
 * is stored as a string holding its Java serialization, and comes back as a copy when read with a
 * null default.
 */
public class SPUtils {

	/** 保存在手机里面的文件名 */
	private static final String FILE_NAME = "helppoor_share_data";

	/** Marks a stored string that holds a serialized object. */
	private static final String OBJECT_PREFIX = "serialized:";

	private SPUtils() {
	}

	/**
	 * Saves the value under the key. The value's type decides how it is stored; a null value
	 * removes the key.
	 */
	public static void put(Context context, String key, Object object) {
		// Each put opens its own editor, so every call is committed on its own.
		SharedPreferences.Editor editor = getPreferences(context).edit();
		if (object == null) {
			editor.remove(key);
		} else if (object instanceof String) {
			editor.putString(key, (String) object);
		} else if (object instanceof Integer) {
			editor.putInt(key, (Integer) object);
		} else if (object instanceof Boolean) {
			editor.putBoolean(key, (Boolean) object);
		} else if (object instanceof Float) {
			editor.putFloat(key, (Float) object);
		} else if (object instanceof Long) {
			editor.putLong(key, (Long) object);
		} else if (object instanceof Serializable) {
			editor.putString(key, OBJECT_PREFIX + serialize((Serializable) object));
		} else {
			// A value that cannot be serialized is kept as its toString text and reads back as a
			// String.
			editor.putString(key, object.toString());
		}
		// apply updates the in-memory values at once and writes the file in the background.
		editor.apply();
	}

	/**
	 * Reads the value under the key, using the default's type: get(ctx, "k", false) reads a
	 * boolean, get(ctx, "k", "") a string. With a null default the stored value is returned as it
	 * is (a serialized object is read back), or null when the key is absent.
	 */
	public static Object get(Context context, String key, Object defaultObject) {
		SharedPreferences sp = getPreferences(context);
		// With a typed default the stored value must have that type; SharedPreferences throws
		// ClassCastException when the key holds another one.
		if (defaultObject instanceof String) {
			return sp.getString(key, (String) defaultObject);
		} else if (defaultObject instanceof Integer) {
			return sp.getInt(key, (Integer) defaultObject);
		} else if (defaultObject instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultObject);
		} else if (defaultObject instanceof Float) {
			return sp.getFloat(key, (Float) defaultObject);
		} else if (defaultObject instanceof Long) {
			return sp.getLong(key, (Long) defaultObject);
		}
		// A null or other default says nothing about the type, so the raw stored value is taken
		// from getAll.
		Object value = sp.getAll().get(key);
		if (value == null) {
			return defaultObject;
		}
		if (value instanceof String && ((String) value).startsWith(OBJECT_PREFIX)) {
			Object object = deserialize(((String) value).substring(OBJECT_PREFIX.length()));
			// Data that can no longer be read falls back to the default.
			return object == null ? defaultObject : object;
		}
		return value;
	}

	/**
	 * 移除某个key值已经对应的值
	 */
	public static void remove(Context context, String key) {
		getPreferences(context).edit().remove(key).apply();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	private static String serialize(Serializable object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			// NO_WRAP gives one unbroken line, and deserialize decodes with the same flag.
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			// Thrown when the object, or something it refers to, is not serializable; nothing is
			// saved then, because put fails before apply.
			throw new IllegalArgumentException("cannot store " + object.getClass().getName(), e);
		}
	}

	/**
	 * @return the object, or null if the stored data can no longer be read
	 */
	private static Object deserialize(String text) {
		try {
			ObjectInputStream in = new ObjectInputStream(
					new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
