package com.lidroid.xutils.exception;

/**
 * Stand-in for xUtils 2's database exception (com.lidroid.xutils.exception.DbException): wraps the
 * SQLite error behind a failed DbUtils call.
 */
public class DbException extends Exception {

    /**
     * Only a cause is taken here; xUtils 2 also accepts a message.
     */
    public DbException(Throwable cause) {
        super(cause);
    }
}
