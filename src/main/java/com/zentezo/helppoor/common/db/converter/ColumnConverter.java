/*
 * Contract for turning a field of type T into a database column value and back, reading either
 * from a cursor column or from a string.
 */
package com.zentezo.helppoor.common.db.converter;

import android.database.Cursor;

import com.zentezo.helppoor.common.db.sqlite.ColumnDbType;

public interface ColumnConverter<T> {

    public T getFieldValue(Cursor cursor, int index);

    public T getFieldValue(String fieldStringValue);

    public Object fieldValue2ColumnValue(T fieldValue);

    public ColumnDbType getColumnDbType();
}
