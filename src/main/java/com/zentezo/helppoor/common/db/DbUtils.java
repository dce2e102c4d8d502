/*
 * Stores plain objects in one SQLite file by reflection. Each public call takes the shared
 * writable database from the holder, looks up the class's cached TableInfo, and runs SQL built
 * from its ColumnInfo list. Writes create the table on first use, while reads, counts and deletes
 * return empty or do nothing when it is missing. Every ColumnInfo moves its field's value through
 * a converter chosen by the field's type. Each create must be matched by one close, which lowers
 * the holder's user count under the HOLDERS lock; any error other than DbException is wrapped in
 * one.
 */
package com.zentezo.helppoor.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zentezo.helppoor.common.db.annotation.Check;
import com.zentezo.helppoor.common.db.annotation.Column;
import com.zentezo.helppoor.common.db.annotation.Finder;
import com.zentezo.helppoor.common.db.annotation.Foreign;
import com.zentezo.helppoor.common.db.annotation.Id;
import com.zentezo.helppoor.common.db.annotation.NoAutoIncrement;
import com.zentezo.helppoor.common.db.annotation.NotNull;
import com.zentezo.helppoor.common.db.annotation.Table;
import com.zentezo.helppoor.common.db.annotation.Transient;
import com.zentezo.helppoor.common.db.annotation.Unique;
import com.zentezo.helppoor.common.db.converter.BooleanColumnConverter;
import com.zentezo.helppoor.common.db.converter.CharColumnConverter;
import com.zentezo.helppoor.common.db.converter.ColumnConverter;
import com.zentezo.helppoor.common.db.exception.DbException;
import com.zentezo.helppoor.common.db.sqlite.ColumnDbType;
import com.zentezo.helppoor.common.db.sqlite.Selector;
import com.zentezo.helppoor.common.db.sqlite.WhereBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small object store on the app's SQLite database.
 * <p>
 * An entity class maps to one table: its name comes from @Table, or is the class name with dots
 * replaced by underscores. Every field that is not static, transient, @Transient, @Foreign or
 * @Finder and whose type is String, a number, boolean or char is a column, named by @Column or
 * after the field. The id is the @Id field, or else a field named "id" or "_id"; an int or long id
 * is AUTOINCREMENT unless marked @NoAutoIncrement.
 * <p>
 * All instances share one connection per database file. It is closed when every instance made by
 * create has been closed.
 */
public class DbUtils {

    /**
     * File name under the app's database directory; create keys the shared holder by its full
     * path.
     */
    private static final String DB_NAME = "helppoor.db";
    /**
     * Schema version given to the helper; onCreate and onUpgrade do nothing, so tables come only
     * from createTable.
     */
    private static final int DB_VERSION = 1;

    /** Open databases by file path, each with the number of instances not yet closed. */
    private static final Map<String, DbHolder> HOLDERS = new HashMap<String, DbHolder>();
    /**
     * Mapping per entity class, built once and kept for the life of the process; a concurrent map
     * because lookups happen outside any lock.
     */
    private static final Map<Class<?>, TableInfo> TABLES = new ConcurrentHashMap<Class<?>, TableInfo>();

    /**
     * Shared with every other instance on the same file; its users count is only touched while
     * holding HOLDERS.
     */
    private final DbHolder holder;
    /**
     * Set by the first close so a repeated close does not lower the shared count twice.
     */
    private boolean closed;

    private DbUtils(DbHolder holder) {
        this.holder = holder;
    }

    public static DbUtils create(Context context) {
        // The helper outlives any one caller, so it holds the application context rather than the
        // one passed in; the passed one is used only when it has none.
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        String path = appContext.getDatabasePath(DB_NAME).getPath();
        // The lock makes lookup, creation and counting one step, so concurrent creates for one
        // path share a single helper.
        synchronized (HOLDERS) {
            DbHolder holder = HOLDERS.get(path);
            if (holder == null) {
                // The helper opens the file lazily, on the first getWritableDatabase call.
                holder = new DbHolder(new SQLiteOpenHelper(appContext, DB_NAME, null, DB_VERSION) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                        // Tables are created on demand for each entity class.
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                }, path);
                HOLDERS.put(path, holder);
            }
            // Each instance counts once; its close undoes it.
            holder.users++;
            return new DbUtils(holder);
        }
    }

    /**
     * Inserts the entity, or replaces the row with the same id. An auto-increment id of 0 or null
     * means a new row; the new id is then written back into the entity.
     */
    public void saveOrUpdate(Object entity) throws DbException {
        try {
            SQLiteDatabase db = getDatabase();
            // createTable runs before writing, so the first save of a class creates its table.
            TableInfo table = createTable(db, entity.getClass());
            saveOrUpdate(db, table, entity);
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /**
     * Saves every entity in one transaction: either all are written or none.
     */
    public void saveOrUpdateAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        try {
            SQLiteDatabase db = getDatabase();
            // createTable also runs inside the transaction, so a failure rolls back a table made
            // for this batch together with its rows.
            db.beginTransaction();
            try {
                for (Object entity : entities) {
                    saveOrUpdate(db, createTable(db, entity.getClass()), entity);
                }
                // Without this mark endTransaction rolls back, so an exception from any entity
                // discards all earlier writes of the batch.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return findAll(Selector.from(entityType));
    }

    /**
     * @return the matching rows as new entities; empty when the table does not exist yet
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        List<T> result = new ArrayList<T>();
        try {
            SQLiteDatabase db = getDatabase();
            // getTableInfo, not createTable: reading never creates a table.
            TableInfo table = getTableInfo(selector.getEntityType());
            if (!tableExists(db, table.name)) {
                return result;
            }
            // Null columns select every column; readEntity then matches them to fields by name.
            Cursor cursor = db.query(quote(table.name), null, selector.getWhereSql(),
                    selector.getWhereArgs(), null, null, selector.getOrderBy());
            try {
                while (cursor.moveToNext()) {
                    // The cast is unchecked; readEntity builds the selector's entity type, so T
                    // must match it.
                    result.add((T) readEntity(table, cursor));
                }
            } finally {
                // Closed in finally so a failing readEntity does not leave the cursor open.
                cursor.close();
            }
            return result;
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /**
     * @return the number of matching rows; 0 when the table does not exist yet
     */
    public long count(Selector selector) throws DbException {
        try {
            SQLiteDatabase db = getDatabase();
            TableInfo table = getTableInfo(selector.getEntityType());
            if (!tableExists(db, table.name)) {
                return 0;
            }
            // Counts with the selector's WHERE clause and arguments through a SELECT COUNT(*).
            return DatabaseUtils.queryNumEntries(db, quote(table.name), selector.getWhereSql(),
                    selector.getWhereArgs());
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /**
     * Deletes the row whose id equals the entity's id.
     */
    public void delete(Object entity) throws DbException {
        try {
            SQLiteDatabase db = getDatabase();
            TableInfo table = getTableInfo(entity.getClass());
            // Checked before the table lookup, so a class without an id throws even when its table
            // does not exist.
            if (table.id == null) {
                throw new DbException("no id column in " + entity.getClass().getName());
            }
            if (!tableExists(db, table.name)) {
                return;
            }
            Object idValue = table.id.getColumnValue(entity);
            // A null id matches no row, so nothing is deleted.
            if (idValue == null) {
                return;
            }
            // The converted id is bound as text: id 5 binds "5".
            db.delete(quote(table.name), quote(table.id.name) + " = ?",
                    new String[] { String.valueOf(idValue) });
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /**
     * Deletes the rows matching the builder, or every row when it is null.
     */
    public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        try {
            SQLiteDatabase db = getDatabase();
            TableInfo table = getTableInfo(entityType);
            if (!tableExists(db, table.name)) {
                return;
            }
            if (whereBuilder == null) {
                // A null WHERE removes every row but keeps the table.
                db.delete(quote(table.name), null, null);
            } else {
                db.delete(quote(table.name), whereBuilder.getSql(), whereBuilder.getArgs());
            }
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void createTableIfNotExist(Class<?> entityType) throws DbException {
        try {
            // Builds the mapping and, if missing, the table; an existing table is left as it is,
            // even when the class has gained fields since.
            createTable(getDatabase(), entityType);
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /**
     * Releases this instance. The shared connection closes when the last open instance is closed.
     * Calling close again does nothing.
     */
    public void close() {
        synchronized (HOLDERS) {
            if (closed) {
                return;
            }
            closed = true;
            holder.users--;
            // Clamped at zero; at zero the holder leaves the map, so a later create opens a new
            // helper on the same file.
            if (holder.users <= 0) {
                holder.users = 0;
                HOLDERS.remove(holder.path);
                holder.helper.close();
            }
        }
    }

    private SQLiteDatabase getDatabase() {
        // After close the helper reopens the file if this instance is used again.
        return holder.helper.getWritableDatabase();
    }

    // ------------------------------------------------------------------ statements

    private static void saveOrUpdate(SQLiteDatabase db, TableInfo table, Object entity) throws Exception {
        ContentValues values = new ContentValues();
        for (ColumnInfo column : table.columns) {
            // The id is left out here and added below only when the row is not a new
            // auto-increment one.
            if (column == table.id) {
                continue;
            }
            Object value = column.getColumnValue(entity);
            // Only a null value with a @Column default is omitted; a null without a default is
            // written as NULL.
            if (value == null && column.defaultValue != null) {
                // Left out so the column's DEFAULT applies.
                continue;
            }
            putValue(values, column.name, value);
        }
        ColumnInfo id = table.id;
        Object idValue = id == null ? null : id.getColumnValue(entity);
        // Example: a long id of 0 or a null Long means a new row; with id 7 the row with id 7 is
        // replaced.
        if (id != null && id.autoIncrement && isUnsetId(idValue)) {
            // AUTOINCREMENT is only allowed on an INTEGER PRIMARY KEY, which is the rowid, so the
            // returned row id is the new id; insertOrThrow throws instead of returning -1.
            long rowId = db.insertOrThrow(quote(table.name), null, values);
            id.setRowId(entity, rowId);
        } else {
            if (id != null) {
                // A non-auto-increment id is written even when null.
                putValue(values, id.name, idValue);
            }
            // SQLite's REPLACE deletes any row that conflicts on the primary key or a UNIQUE
            // column and inserts the new one, so omitted columns take their DEFAULT, not their old
            // value.
            db.replaceOrThrow(quote(table.name), null, values);
        }
    }

    private static boolean isUnsetId(Object idValue) {
        // 0 in any Number type, or null, is unset; 7 is set.
        return idValue == null || (idValue instanceof Number && ((Number) idValue).longValue() == 0);
    }

    private static void putValue(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof String) {
            values.put(key, (String) value);
        } else if (value instanceof Integer) {
            values.put(key, (Integer) value);
        } else if (value instanceof Long) {
            values.put(key, (Long) value);
        } else if (value instanceof Double) {
            values.put(key, (Double) value);
        } else if (value instanceof Float) {
            values.put(key, (Float) value);
        } else {
            // Every type not listed above, such as a Boolean, is stored as its toString text.
            values.put(key, value.toString());
        }
    }

    private static Object readEntity(TableInfo table, Cursor cursor) throws Exception {
        // Uses the no-argument constructor found when the mapping was built, once for each row.
        Object entity = table.constructor.newInstance();
        for (ColumnInfo column : table.columns) {
            // getColumnIndex gives -1 for a column the table lacks, e.g. a field added after the
            // table was created, and that field keeps its constructor value.
            int index = cursor.getColumnIndex(column.name);
            if (index >= 0) {
                column.setFieldValue(entity, cursor, index);
            }
        }
        return entity;
    }

    private static boolean tableExists(SQLiteDatabase db, String tableName) {
        // Looks the name up unquoted in sqlite_master; it is bound as an argument, so it needs no
        // escaping.
        return DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[] { tableName }) > 0;
    }

    private static TableInfo createTable(SQLiteDatabase db, Class<?> entityType) throws DbException {
        TableInfo table = getTableInfo(entityType);
        // An existing table is returned unchanged: no columns are added and execAfterTableCreated
        // does not run again.
        if (tableExists(db, table.name)) {
            return table;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sql.append(quote(table.name)).append(" (");
        for (int i = 0; i < table.columns.size(); i++) {
            ColumnInfo column = table.columns.get(i);
            if (i > 0) {
                sql.append(", ");
            }
            // Columns appear in TableInfo order, subclass fields before superclass ones, each
            // typed by its converter.
            sql.append(quote(column.name)).append(' ').append(column.converter.getColumnDbType());
            // Example: an auto-increment long id named id gives `id`, its column type, then
            // PRIMARY KEY AUTOINCREMENT.
            if (column == table.id) {
                sql.append(" PRIMARY KEY");
                if (column.autoIncrement) {
                    sql.append(" AUTOINCREMENT");
                }
            }
            if (column.notNull) {
                sql.append(" NOT NULL");
            }
            if (column.unique) {
                sql.append(" UNIQUE");
            }
            if (column.check != null) {
                // The CHECK expression is inserted as written, unescaped.
                sql.append(" CHECK(").append(column.check).append(')');
            }
            if (column.defaultValue != null) {
                // sqlEscapeString makes a quoted string literal, so a default of 0 becomes DEFAULT
                // '0'.
                sql.append(" DEFAULT ").append(DatabaseUtils.sqlEscapeString(column.defaultValue));
            }
        }
        sql.append(')');
        db.execSQL(sql.toString());
        // Runs once, right after creation, as a single statement.
        if (!TextUtils.isEmpty(table.execAfterTableCreated)) {
            db.execSQL(table.execAfterTableCreated);
        }
        return table;
    }

    /**
     * Backticks, not double quotes: SQLite reads an unknown double-quoted name as a string, which
     * would hide a wrong column name.
     */
    private static String quote(String name) {
        return "`" + name + "`";
    }

    // ------------------------------------------------------------------ mapping

    private static TableInfo getTableInfo(Class<?> entityType) throws DbException {
        // Get and put are not one step, so two threads may each build the mapping; either copy
        // serves, since both are built the same way.
        TableInfo table = TABLES.get(entityType);
        if (table == null) {
            table = new TableInfo(entityType);
            TABLES.put(entityType, table);
        }
        return table;
    }

    /**
     * One open helper per database file, with the number of unclosed DbUtils instances using it.
     */
    private static final class DbHolder {
        final SQLiteOpenHelper helper;
        final String path;
        /**
         * Read and written only while holding HOLDERS.
         */
        int users;

        DbHolder(SQLiteOpenHelper helper, String path) {
            this.helper = helper;
            this.path = path;
        }
    }

    /**
     * Fixed once its constructor returns; id is also set only there.
     */
    private static final class TableInfo {
        final String name;
        final String execAfterTableCreated;
        final Constructor<?> constructor;
        final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        ColumnInfo id;

        TableInfo(Class<?> entityType) throws DbException {
            Table tableAnnotation = entityType.getAnnotation(Table.class);
            // An empty @Table name counts as none: class a.b.User becomes table a_b_User.
            if (tableAnnotation != null && !TextUtils.isEmpty(tableAnnotation.name())) {
                name = tableAnnotation.name();
            } else {
                name = entityType.getName().replace('.', '_');
            }
            // Taken from @Table even when its name is empty.
            execAfterTableCreated = tableAnnotation == null ? null : tableAnnotation.execAfterTableCreated();
            try {
                // Looked up now so a class without one fails when it is first mapped, before any
                // row is written or read.
                constructor = entityType.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new DbException("no default constructor in " + entityType.getName());
            }

            ColumnInfo namedId = null;
            // Walks from the class up to Object, so subclass fields come first and take the id
            // first.
            for (Class<?> type = entityType; type != null && type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    ColumnInfo column = ColumnInfo.of(field);
                    if (column == null) {
                        continue;
                    }
                    columns.add(column);
                    if (field.getAnnotation(Id.class) != null) {
                        // Only the first @Id found, the subclass one, becomes the id; later ones
                        // stay plain columns.
                        if (id == null) {
                            id = column;
                        }
                    } else if (namedId == null
                            && ("id".equals(field.getName()) || "_id".equals(field.getName()))) {
                        // A field named id or _id is only a fallback for a class without any @Id;
                        // the field name is matched, not the column name.
                        namedId = column;
                    }
                }
            }
            if (id == null) {
                id = namedId;
            }
            if (id != null) {
                Class<?> idType = id.field.getType();
                boolean integral = idType == int.class || idType == Integer.class
                        || idType == long.class || idType == Long.class;
                // Only int, long and their boxed types auto-increment; an id of any other type
                // never does.
                id.autoIncrement = integral && id.field.getAnnotation(NoAutoIncrement.class) == null;
            }
            // A class with no storable field is rejected, as CREATE TABLE needs at least one
            // column.
            if (columns.isEmpty()) {
                throw new DbException("no columns in " + entityType.getName());
            }
        }
    }

    /**
     * One stored field: its column name and converter, plus the constraints from the field's
     * annotations.
     */
    private static final class ColumnInfo {
        final Field field;
        final String name;
        final ColumnConverter<Object> converter;
        final boolean notNull;
        final boolean unique;
        final String check;
        final String defaultValue;
        /**
         * Set only by TableInfo, for the id column; false for every other column.
         */
        boolean autoIncrement;

        private ColumnInfo(Field field, String name, ColumnConverter<Object> converter) {
            this.field = field;
            this.name = name;
            this.converter = converter;
            notNull = field.getAnnotation(NotNull.class) != null;
            unique = field.getAnnotation(Unique.class) != null;
            Check checkAnnotation = field.getAnnotation(Check.class);
            check = checkAnnotation == null ? null : checkAnnotation.value();
            Column columnAnnotation = field.getAnnotation(Column.class);
            // An empty default counts as none, so a column cannot default to empty text.
            defaultValue = columnAnnotation == null || TextUtils.isEmpty(columnAnnotation.defaultValue())
                    ? null : columnAnnotation.defaultValue();
        }

        /**
         * @return the column for the field, or null if the field is not stored
         */
        @SuppressWarnings("unchecked")
        static ColumnInfo of(Field field) {
            int modifiers = field.getModifiers();
            // Synthetic fields, such as an inner class's reference to its outer instance, are
            // excluded as well.
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                    || field.getAnnotation(Transient.class) != null
                    || field.getAnnotation(Foreign.class) != null
                    || field.getAnnotation(Finder.class) != null) {
                return null;
            }
            // A type without a converter, such as a List or a short, is left out without any
            // error.
            ColumnConverter<?> converter = converterFor(field.getType());
            if (converter == null) {
                return null;
            }
            String name = null;
            Id id = field.getAnnotation(Id.class);
            Column column = field.getAnnotation(Column.class);
            // Name precedence: a non-empty @Id column, then a non-empty @Column column, then the
            // field name.
            if (id != null && !TextUtils.isEmpty(id.column())) {
                name = id.column();
            } else if (column != null && !TextUtils.isEmpty(column.column())) {
                name = column.column();
            }
            if (name == null) {
                name = field.getName();
            }
            // Made accessible once here so later get and set calls work on private fields.
            field.setAccessible(true);
            return new ColumnInfo(field, name, (ColumnConverter<Object>) converter);
        }

        Object getColumnValue(Object entity) throws IllegalAccessException {
            // The field value goes through the converter first, so what is written and compared is
            // the column form.
            return converter.fieldValue2ColumnValue(field.get(entity));
        }

        void setFieldValue(Object entity, Cursor cursor, int index) throws IllegalAccessException {
            Object value = converter.getFieldValue(cursor, index);
            if (value == null && field.getType().isPrimitive()) {
                // A NULL column leaves a primitive field at its default.
                return;
            }
            field.set(entity, value);
        }

        void setRowId(Object entity, long rowId) throws IllegalAccessException {
            Class<?> type = field.getType();
            // Field.set does not narrow, so a long row id must be cast for an int or Integer
            // field.
            if (type == int.class || type == Integer.class) {
                field.set(entity, (int) rowId);
            } else {
                field.set(entity, rowId);
            }
        }
    }

    // ------------------------------------------------------------------ converters

    private static final ColumnConverter<Boolean> BOOLEAN_CONVERTER = new BooleanColumnConverter();
    private static final ColumnConverter<Character> CHAR_CONVERTER = new CharColumnConverter();

    /**
     * Built-in converters for String, int, long, float and double; each maps a NULL cell to null
     * and passes the field value through unchanged.
     */
    private static final ColumnConverter<String> STRING_CONVERTER = new ColumnConverter<String>() {
        @Override
        public String getFieldValue(Cursor cursor, int index) {
            return cursor.isNull(index) ? null : cursor.getString(index);
        }

        @Override
        public String getFieldValue(String fieldStringValue) {
            return fieldStringValue;
        }

        @Override
        public Object fieldValue2ColumnValue(String fieldValue) {
            return fieldValue;
        }

        @Override
        public ColumnDbType getColumnDbType() {
            return ColumnDbType.TEXT;
        }
    };

    private static final ColumnConverter<Integer> INTEGER_CONVERTER = new ColumnConverter<Integer>() {
        @Override
        public Integer getFieldValue(Cursor cursor, int index) {
            // Checked first because getInt returns 0 for a NULL cell, which a boxed field would
            // then hold as 0 instead of null.
            return cursor.isNull(index) ? null : cursor.getInt(index);
        }

        @Override
        public Integer getFieldValue(String fieldStringValue) {
            // Empty text gives null; other text that is not a number makes Integer.valueOf throw
            // NumberFormatException.
            return TextUtils.isEmpty(fieldStringValue) ? null : Integer.valueOf(fieldStringValue);
        }

        @Override
        public Object fieldValue2ColumnValue(Integer fieldValue) {
            return fieldValue;
        }

        @Override
        public ColumnDbType getColumnDbType() {
            return ColumnDbType.INTEGER;
        }
    };

    private static final ColumnConverter<Long> LONG_CONVERTER = new ColumnConverter<Long>() {
        @Override
        public Long getFieldValue(Cursor cursor, int index) {
            return cursor.isNull(index) ? null : cursor.getLong(index);
        }

        @Override
        public Long getFieldValue(String fieldStringValue) {
            return TextUtils.isEmpty(fieldStringValue) ? null : Long.valueOf(fieldStringValue);
        }

        @Override
        public Object fieldValue2ColumnValue(Long fieldValue) {
            return fieldValue;
        }

        @Override
        public ColumnDbType getColumnDbType() {
            return ColumnDbType.INTEGER;
        }
    };

    private static final ColumnConverter<Float> FLOAT_CONVERTER = new ColumnConverter<Float>() {
        @Override
        public Float getFieldValue(Cursor cursor, int index) {
            return cursor.isNull(index) ? null : cursor.getFloat(index);
        }

        @Override
        public Float getFieldValue(String fieldStringValue) {
            return TextUtils.isEmpty(fieldStringValue) ? null : Float.valueOf(fieldStringValue);
        }

        @Override
        public Object fieldValue2ColumnValue(Float fieldValue) {
            return fieldValue;
        }

        @Override
        public ColumnDbType getColumnDbType() {
            // float and double both store as REAL, and getFloat narrows when reading back.
            return ColumnDbType.REAL;
        }
    };

    private static final ColumnConverter<Double> DOUBLE_CONVERTER = new ColumnConverter<Double>() {
        @Override
        public Double getFieldValue(Cursor cursor, int index) {
            return cursor.isNull(index) ? null : cursor.getDouble(index);
        }

        @Override
        public Double getFieldValue(String fieldStringValue) {
            return TextUtils.isEmpty(fieldStringValue) ? null : Double.valueOf(fieldStringValue);
        }

        @Override
        public Object fieldValue2ColumnValue(Double fieldValue) {
            return fieldValue;
        }

        @Override
        public ColumnDbType getColumnDbType() {
            return ColumnDbType.REAL;
        }
    };

    /**
     * @return the converter for a field type, or null if such fields are not stored
     */
    private static ColumnConverter<?> converterFor(Class<?> type) {
        // Only exact classes match, so byte, short, Date or any other type has no converter and
        // such fields are not stored.
        if (type == String.class) {
            return STRING_CONVERTER;
        } else if (type == int.class || type == Integer.class) {
            return INTEGER_CONVERTER;
        } else if (type == long.class || type == Long.class) {
            return LONG_CONVERTER;
        } else if (type == boolean.class || type == Boolean.class) {
            return BOOLEAN_CONVERTER;
        } else if (type == char.class || type == Character.class) {
            return CHAR_CONVERTER;
        } else if (type == double.class || type == Double.class) {
            return DOUBLE_CONVERTER;
        } else if (type == float.class || type == Float.class) {
            return FLOAT_CONVERTER;
        }
        return null;
    }
}
