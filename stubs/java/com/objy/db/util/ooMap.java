// Stands in for Objectivity/DB (in memory, see README): a persistent map of names to objects.
package com.objy.db.util;

import com.objy.db.app.ooObj;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ooMap extends ooObj {
    private final Map<String, Object> elements = new HashMap<String, Object>();

    public synchronized void put(String name, Object value) {
        elements.put(name, value);
    }

    public synchronized void remove(String name) {
        elements.remove(name);
    }

    public synchronized Set<Map.Entry<String, Object>> entrySet() {
        return new HashMap<String, Object>(elements).entrySet();
    }
}
