/*
 * Covers SQLite's integer, floating-point and text storage classes only.
 */
package com.zentezo.helppoor.common.db.sqlite;

/**
 * SQLite storage class of a column, written as is into CREATE TABLE.
 */
public enum ColumnDbType {
    INTEGER, REAL, TEXT
}
