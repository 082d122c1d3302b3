// Stands in for Objectivity/DB (in memory, see README): the checked DatabaseOpenException.
package com.objy.db;

public class DatabaseOpenException extends Exception {
    public DatabaseOpenException(String message) {
        super(message);
    }
}
