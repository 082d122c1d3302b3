// Stands in for Objectivity/DB (in memory, see README): the persistent base class. Objects live on the
// Java heap; a scope keeps the names of the objects named in it.
package com.objy.db.app;

import com.objy.db.ObjyRuntimeException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ooObj {
    private final Map<String, Object> names = new HashMap<String, Object>();
    private boolean deleted;

    /**
     * Readies the object: each ToOneRelationship field still null gets a relationship made from the
     * definition that the declaring class's static {@code <field>_Relationship()} returns.
     */
    public void fetch() {
        if (deleted) {
            throw new ObjyRuntimeException("The object has been deleted");
        }
        for (Class<?> c = getClass(); c != ooObj.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType() != ToOneRelationship.class) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    if (field.get(this) == null) {
                        Method definition = c.getDeclaredMethod(field.getName() + "_Relationship");
                        definition.setAccessible(true);
                        field.set(this, new ToOneRelationship((ToOneRelationship.Definition) definition.invoke(null)));
                    }
                } catch (ReflectiveOperationException e) {
                    throw new ObjyRuntimeException("No relationship definition for " + field + ": " + e);
                }
            }
        }
    }

    public void markModified() {
    }

    public void delete() {
        deleted = true;
    }

    public void cluster(Object obj) {
    }

    public synchronized void nameObj(Object obj, String name) {
        if (names.containsKey(name)) {
            throw new ObjyRuntimeException("The name " + name + " is taken");
        }
        names.put(name, obj);
    }

    public synchronized Object lookupObj(String name) {
        if (!names.containsKey(name)) {
            throw new ObjyRuntimeException("No object is named " + name);
        }
        return names.get(name);
    }
}
