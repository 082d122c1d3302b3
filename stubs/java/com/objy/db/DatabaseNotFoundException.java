// Stands in for Objectivity/DB (in memory, see README): the checked DatabaseNotFoundException.
package com.objy.db;

public class DatabaseNotFoundException extends Exception {
    public DatabaseNotFoundException(String message) {
        super(message);
    }
}
