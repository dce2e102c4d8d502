/*
 * Converts Character fields to INTEGER columns holding the character's numeric code, and back;
 * null maps to NULL in both directions.
 */
package com.zentezo.helppoor.common.db.converter;

import android.database.Cursor;
import android.text.TextUtils;

import com.zentezo.helppoor.common.db.sqlite.ColumnDbType;

public class CharColumnConverter implements ColumnConverter<Character> {

    @Override
    public Character getFieldValue(Cursor cursor, int index) {
        // The int is narrowed to char, so only its low 16 bits survive; 65 reads back as 'A'.
        return cursor.isNull(index) ? null : (char) cursor.getInt(index);
    }

    @Override
    public Character getFieldValue(String fieldStringValue) {
        // Only the first character is kept, so "AB" gives 'A'.
        return TextUtils.isEmpty(fieldStringValue) ? null : fieldStringValue.charAt(0);
    }

    @Override
    public Object fieldValue2ColumnValue(Character fieldValue) {
        return fieldValue == null ? null : (int) fieldValue;
    }

    @Override
    public ColumnDbType getColumnDbType() {
        return ColumnDbType.INTEGER;
    }
}
