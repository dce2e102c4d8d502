/*
 * Holds an object's attributes as an ordered list of name/value string pairs and reads them back
 * as text, boolean, float, int or a list index. Only code in this package can create an instance
 * or add pairs, and setAttribute keeps the first value given for a name. Each typed getter scans
 * the list for the first pair with that name. It returns the caller's default when the name or
 * value is empty or parsing fails.
 */
package com.android.xml.stream;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 对象属性类
 * 
 * 
 */
public class ObjectAttributes {
    /**
     * 保存属性的链表
     */
    List<BasicNameValuePair> mAttributes = new ArrayList<BasicNameValuePair>();

    ObjectAttributes() {
    }

    /**
     * 获取属性布尔值，属性不存在、为空或无法解析时返回参数2中指定的缺省值
     * 
     * @param name
     * @param defaultValue
     * @return
     */
    public boolean getAttributeBooleanValue(String name, boolean defaultValue) {
        if (TextUtils.isEmpty(name)) {
            return defaultValue;
        }
        String val = null;
        for (BasicNameValuePair attr : mAttributes) {
            if (name.equals(attr.getName())) {
                val = attr.getValue();
                break;
            }
        }
        if (TextUtils.isEmpty(val)) {
            return defaultValue;
        }

        try {
            // Boolean.parseBoolean yields true only for "true" in any letter case, so other
            // non-empty text such as "yes" or "1" gives false, not defaultValue.
            return Boolean.parseBoolean(val);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * 属性的总数
     * 
     * @return
     */
    public int getAttributeCount() {
        return mAttributes.size();
    }

    /**
     * 获取属性Float值
     * 
     * @param name
     * @param defaultValue
     * @return
     */
    public float getAttributeFloatValue(String name, float defaultValue) {
        if (TextUtils.isEmpty(name)) {
            return defaultValue;
        }
        String val = null;
        for (BasicNameValuePair attr : mAttributes) {
            if (name.equals(attr.getName())) {
                val = attr.getValue();
                break;
            }
        }
        if (TextUtils.isEmpty(val)) {
            return defaultValue;
        }

        try {
            return Float.parseFloat(val);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * 获取整型数据
     * 
     * @param name
     * @param defaultValue
     * @return
     */
    public int getAttributeIntValue(String name, int defaultValue) {
        if (TextUtils.isEmpty(name)) {
            return defaultValue;
        }
        String val = null;
        for (BasicNameValuePair attr : mAttributes) {
            if (name.equals(attr.getName())) {
                val = attr.getValue();
                break;
            }
        }
        if (TextUtils.isEmpty(val)) {
            return defaultValue;
        }

        try {
            // Text such as "3.5" or "12abc" throws NumberFormatException and returns defaultValue,
            // while "-7" parses to -7.
            return Integer.parseInt(val);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * 获取列表值
     * 
     * @param name
     * @param options
     * @param defaultValue
     * @return
     */
    public int getAttributeListValue(String name, String options[], int defaultValue) {
        // A missing attribute gives a null value, which convertValueToList turns into
        // defaultValue.
        String value = getAttributeValue(name);
        return convertValueToList(value, options, defaultValue);
    }

    /**
     * 获取某个属性的名称
     * 
     * @param index
     * @return
     */
    public String getAttributeName(int index) {
        // Out-of-range indexes return null instead of throwing, so a loop from 0 to
        // getAttributeCount()-1 always gets names.
        if (index < 0 || index >= mAttributes.size()) {
            return null;
        }

        return mAttributes.get(index).getName();
    }

    /**
     * 获取属性的值
     * 
     * @param name
     * @return
     */
    public String getAttributeValue(String name) {
        // There is no empty check here as in the typed getters, so name must be non-null; a name
        // with no match returns null.
        for (BasicNameValuePair attr : mAttributes) {
            if (name.equals(attr.getName())) {
                return attr.getValue();
            }
        }
        return null;
    }

    /**
     * 设置属性值，属性已存在时不覆盖
     * 
     * @param name
     * @param val
     */
    void setAttribute(String name, String val) {
        // If the name is already present the new value is dropped: setting "w"="1" then "w"="2"
        // leaves "1". A null name never matches, so each call with a null name adds another pair.
        BasicNameValuePair nv = getAttribute(name);
        if (nv == null) {
            nv = new BasicNameValuePair(name, val);
            mAttributes.add(nv);
        }
    }

    /**
     * 按名称查找属性
     * 
     * @param name
     * @return
     */
    private BasicNameValuePair getAttribute(String name) {
        if (name != null) {
            for (BasicNameValuePair attr : mAttributes) {
                if (name.equals(attr.getName())) {
                    return attr;
                }
            }
        }
        return null;
    }

    /**
     * Returns the index of the first option equal to value, otherwise defaultValue; with options
     * {"left","center","right"}, "center" gives 1, and "top" or null gives defaultValue.
     */
    public static final int convertValueToList(CharSequence value, String[] options, int defaultValue) {
        int lintValues = defaultValue;
        if (null != value) {
            for (int i = 0; i < options.length; i++) {
                if (value.equals(options[i])) {
                    lintValues = i;
                    break;
                }
            }
        }
        return lintValues;
    }

    @Override
    public String toString() {
        // Produces one name=value line per pair inside braces, in insertion order.
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        for (BasicNameValuePair bnp : mAttributes) {
            sb.append(bnp.getName()).append('=').append(bnp.getValue()).append("\n");
        }
        sb.append("}");
        return sb.toString();
    }
}
