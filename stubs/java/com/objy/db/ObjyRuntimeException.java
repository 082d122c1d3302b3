// Stands in for Objectivity/DB (in memory, see README): its unchecked error.
package com.objy.db;

public class ObjyRuntimeException extends RuntimeException {
    public ObjyRuntimeException(String message) {
        super(message);
    }
}
