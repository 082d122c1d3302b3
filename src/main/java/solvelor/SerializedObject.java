/*
 * Collects what an entity writes out: a fixed location, one object dataset merged from maps, and
 * attributes kept by name, which tohdf5 methods fill layer by layer.
 */
package solvelor;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>An entity as it is written to HDF5: its location, its object dataset and its named attributes.</p>
 */
public class SerializedObject {
    private final String location;
    private final Map<String, Object> objectDataset = new HashMap<String, Object>();
    private final Map<String, Map<String, Object>> attributes = new HashMap<String, Map<String, Object>>();

    SerializedObject(String location) {
        this.location = location;
    }

    public void addToObjectDataset(Map<String, Object> data) {
        // putAll merges, so a later map overwrites keys already present.
        objectDataset.putAll(data);
    }

    public void addAttribute(Map<String, Object> attribute, String name) {
        // An attribute under an existing name replaces the earlier one.
        attributes.put(name, attribute);
    }

    public String getLocation() {
        return location;
    }

    public Map<String, Object> getObjectDataset() {
        return objectDataset;
    }

    public Map<String, Map<String, Object>> getAttributes() {
        return attributes;
    }
}
