// Stands in for Objectivity/DB (in memory, see README): a to-one relationship of a persistent object.
package com.objy.db.app;

import com.objy.db.ObjyRuntimeException;

public class ToOneRelationship {
    /** A relationship's definition: it keeps the name of the class at its other end. */
    static class Definition {
        final String otherClassName;

        Definition(String otherClassName) {
            this.otherClassName = otherClassName;
        }
    }

    private final Definition definition;
    private Object target;

    ToOneRelationship(Definition definition) {
        this.definition = definition;
    }

    public void form(Object obj) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(definition.otherClassName)) {
                target = obj;
                return;
            }
        }
        throw new ObjyRuntimeException("A relationship to " + definition.otherClassName + " cannot take " + obj);
    }

    public boolean exists() {
        return target != null;
    }

    public Object get() {
        return target;
    }
}
