package org.xutils.ex;

/**
 * Stand-in for xUtils 3's database exception (org.xutils.ex.DbException): wraps the SQLite error
 * behind a failed DbManager call.
 */
public class DbException extends Exception {

    public DbException(Throwable cause) {
        super(cause);
    }
}
