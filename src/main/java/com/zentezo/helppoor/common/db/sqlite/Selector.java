/*
 * Collects the entity class, an optional WHERE builder and an optional sort column through chained
 * calls, then hands them to DbUtils as separate SQL, argument and ORDER BY pieces. A condition
 * call made before any where starts the condition instead of joining it, so and or or may come
 * first.
 */
package com.zentezo.helppoor.common.db.sqlite;

/**
 * A query on the table of one entity class, for DbUtils.findAll and count. The conditions are
 * joined left to right, as in WhereBuilder.
 */
public class Selector {

    private final Class<?> entityType;
    private WhereBuilder whereBuilder;
    private String orderBy;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    /**
     * Replaces any earlier condition.
     */
    public Selector where(String columnName, String op, Object value) {
        whereBuilder = WhereBuilder.b(columnName, op, value);
        return this;
    }

    public Selector and(String columnName, String op, Object value) {
        if (whereBuilder == null) {
            return where(columnName, op, value);
        }
        whereBuilder.and(columnName, op, value);
        return this;
    }

    /**
     * Adds the builder's conditions as one bracketed condition.
     */
    public Selector and(WhereBuilder where) {
        if (whereBuilder == null) {
            // The given builder is kept, not copied, so later and/or calls on this Selector also
            // append to that same builder object.
            whereBuilder = where;
        } else {
            whereBuilder.and(where);
        }
        return this;
    }

    public Selector or(String columnName, String op, Object value) {
        if (whereBuilder == null) {
            return where(columnName, op, value);
        }
        whereBuilder.or(columnName, op, value);
        return this;
    }

    /**
     * Sorts by one column, descending when desc is true. A later call replaces the order.
     */
    public Selector orderBy(String columnName, boolean desc) {
        // The column is backquoted like the WHERE columns, so orderBy("time", true) gives "`time`
        // DESC".
        orderBy = "`" + columnName + "`" + (desc ? " DESC" : " ASC");
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /**
     * @return the condition with "?" placeholders, or null for all rows
     */
    public String getWhereSql() {
        // This getter and getWhereArgs return null together, only when no condition was ever
        // added.
        return whereBuilder == null ? null : whereBuilder.getSql();
    }

    public String[] getWhereArgs() {
        return whereBuilder == null ? null : whereBuilder.getArgs();
    }

    /**
     * @return the ORDER BY clause without the keywords, or null
     */
    public String getOrderBy() {
        return orderBy;
    }
}
