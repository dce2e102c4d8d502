/*
 * Checked exception for database failures: one constructor keeps a message of its own, the other
 * wraps the exception that caused the failure.
 */
package com.zentezo.helppoor.common.db.exception;

/**
 * Thrown by DbUtils when a statement fails or an entity class cannot be mapped to a table.
 */
public class DbException extends Exception {

    private static final long serialVersionUID = 1L;

    public DbException(String message) {
        super(message);
    }

    public DbException(Throwable cause) {
        super(cause);
    }
}
