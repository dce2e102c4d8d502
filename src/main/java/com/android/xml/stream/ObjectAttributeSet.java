/*
 * Keeps one ObjectAttributes per object, matched by reference identity rather than equals;
 * getAttributes returns null for any object never passed to mapAttributes.
 */
package com.android.xml.stream;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * 保存对象属性的类
 * 
 * 
 */
public class ObjectAttributeSet {
    private Map<Object, ObjectAttributes> mObjectAttributes = new IdentityHashMap<Object, ObjectAttributes>();

    public ObjectAttributes getAttributes(Object obj) {
        return mObjectAttributes.get(obj);
    }

    void mapAttributes(Object obj, ObjectAttributes attributes) {
        mObjectAttributes.put(obj, attributes);
    }

}
