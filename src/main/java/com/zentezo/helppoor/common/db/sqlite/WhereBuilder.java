/*
 * Turns a chain of column, operator and value triples into one SQL condition plus a matching list
 * of string arguments. append builds each single condition, join nests everything so far in
 * brackets before adding the connector, and toArg converts the bound value. Arguments are added in
 * the same order as their placeholders appear in the text.
 */
package com.zentezo.helppoor.common.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the WHERE part of a statement. Values are never written into the SQL: each one becomes a
 * "?" whose argument is kept in order for binding. A null value turns "=" or "==" into IS NULL and
 * "!=" or "<>" into IS NOT NULL.
 * <p>
 * Conditions are joined left to right: b(a).or(b).and(c) means (a OR b) AND c.
 */
public class WhereBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<String> args = new ArrayList<String>();

    private WhereBuilder() {
    }

    /**
     * Starts a builder with one condition, for example b("picId", "=", id).
     */
    public static WhereBuilder b(String columnName, String op, Object value) {
        WhereBuilder builder = new WhereBuilder();
        // The connector is ignored for this first condition, since join only adds one when text
        // already exists.
        builder.append("AND", columnName, op, value);
        return builder;
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        append("AND", columnName, op, value);
        return this;
    }

    WhereBuilder or(String columnName, String op, Object value) {
        append("OR", columnName, op, value);
        return this;
    }

    /**
     * Joins another builder as one bracketed condition.
     */
    WhereBuilder and(WhereBuilder other) {
        if (other != null && other.sql.length() > 0) {
            // The other builder's arguments go after this builder's, matching its bracketed text
            // being placed at the end.
            join("AND", "(" + other.sql + ")");
            args.addAll(other.args);
        }
        return this;
    }

    /**
     * @return the condition with "?" placeholders, or null when there is none
     */
    public String getSql() {
        return sql.length() == 0 ? null : sql.toString();
    }

    /**
     * @return the arguments for the placeholders, in order
     */
    public String[] getArgs() {
        return args.toArray(new String[args.size()]);
    }

    private void append(String connector, String columnName, String op, Object value) {
        String column = "`" + columnName + "`";
        String operator = op.trim();
        String condition;
        // A null value never adds an argument, so placeholders and arguments stay in step; for
        // operators other than equality the text keeps a literal NULL, as in `age` > NULL.
        if (value == null) {
            if ("=".equals(operator) || "==".equals(operator)) {
                condition = column + " IS NULL";
            } else if ("!=".equals(operator) || "<>".equals(operator)) {
                condition = column + " IS NOT NULL";
            } else {
                condition = column + " " + operator + " NULL";
            }
        } else {
            condition = column + " " + operator + " ?";
            args.add(toArg(value));
        }
        join(connector, condition);
    }

    private void join(String connector, String condition) {
        if (sql.length() == 0) {
            sql.append(condition);
        } else {
            // Trace: b("a","=",1) gives `a` = ?; .or("b","=",2) makes it (`a` = ?) OR `b` = ?;
            // .and("c",">",3) then makes ((`a` = ?) OR `b` = ?) AND `c` > ?.
            sql.insert(0, '(').append(") ").append(connector).append(' ').append(condition);
        }
    }

    /**
     * Booleans and characters are bound as the numbers their converters store.
     */
    private static String toArg(Object value) {
        // true becomes "1" and false "0", and a Character becomes its code, so 'A' is bound as
        // "65"; everything else goes through String.valueOf.
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        if (value instanceof Character) {
            return String.valueOf((int) (Character) value);
        }
        return String.valueOf(value);
    }
}
