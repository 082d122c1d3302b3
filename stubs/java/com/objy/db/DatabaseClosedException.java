// Stands in for Objectivity/DB (in memory, see README): the checked DatabaseClosedException.
package com.objy.db;

public class DatabaseClosedException extends Exception {
    public DatabaseClosedException(String message) {
        super(message);
    }
}
