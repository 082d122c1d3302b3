// Stands in for Objectivity/DB (in memory, see README): the federated database, with its default
// database, the databases made in it and one partition, its boot partition.
package com.objy.db.app;

import com.objy.db.ObjyRuntimeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ooFDObj {
    private final Map<String, ooDBObj> databases = new LinkedHashMap<String, ooDBObj>();
    private final ooDBObj defaultDB = new ooDBObj();
    private final ooAPObj bootAP;

    ooFDObj(String bootName) {
        bootAP = new ooAPObj(bootName, 1);
    }

    public synchronized boolean hasDB(String name) {
        return databases.containsKey(name);
    }

    public synchronized ooDBObj lookupDB(String name) {
        if (!hasDB(name)) {
            throw new ObjyRuntimeException("No database is named " + name);
        }
        return databases.get(name);
    }

    public synchronized ooDBObj newDB(String name) {
        if (hasDB(name)) {
            throw new ObjyRuntimeException("A database is named " + name + " already");
        }
        ooDBObj db = new ooDBObj();
        databases.put(name, db);
        return db;
    }

    public ooDBObj getDefaultDB() {
        return defaultDB;
    }

    public synchronized Iterator<ooDBObj> containedDBs() {
        return new ArrayList<ooDBObj>(databases.values()).iterator();
    }

    public ooAPObj getBootAP() {
        return bootAP;
    }

    /** @return the partition of that name, or null */
    public ooAPObj lookupAP(String name) {
        return bootAP.getName().equals(name) ? bootAP : null;
    }

    /** @return the partition of that number, or null */
    public ooAPObj lookupAP(long number) {
        return bootAP.getNumber() == number ? bootAP : null;
    }
}
