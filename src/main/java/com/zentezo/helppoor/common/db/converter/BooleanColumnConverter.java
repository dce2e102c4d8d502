/*
 * Converts Boolean fields to INTEGER columns and back, storing true as 1, false as 0 and null as
 * NULL.
 */
package com.zentezo.helppoor.common.db.converter;

import android.database.Cursor;
import android.text.TextUtils;

import com.zentezo.helppoor.common.db.sqlite.ColumnDbType;

/**
 * Boolean型字段转换器
 */
public class BooleanColumnConverter implements ColumnConverter<Boolean> {
    @Override
    public Boolean getFieldValue(Cursor cursor, int index) {
        // Any stored value other than 1, such as 2 or -1, reads as false.
        return cursor.isNull(index) ? null
                : (cursor.getInt(index) == 1);
    }

    @Override
    public Boolean getFieldValue(String fieldStringValue) {
        // A one-character string is true only if it is "1"; longer strings go through
        // Boolean.valueOf, so "TRUE" gives true and "yes" gives false.
        return TextUtils.isEmpty(fieldStringValue) ? null : (
                fieldStringValue.length() == 1 ? "1".equals(fieldStringValue) : Boolean.valueOf(fieldStringValue)
        );
    }

    @Override
    public Object fieldValue2ColumnValue(Boolean fieldValue) {
        return fieldValue == null ? null : (fieldValue ? 1 : 0);
    }

    @Override
    public ColumnDbType getColumnDbType() {
        return ColumnDbType.INTEGER;
    }
}
