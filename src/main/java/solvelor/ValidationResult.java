package solvelor;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>The result of validating an entity: each invalid field with its offending value,
 * and a message for some of them. Empty iff the entity is valid.</p>
 */
public class ValidationResult extends HashMap<String, Object> {
    private final Map<String, String> messages = new HashMap<String, String>();

    public Object put(String key, Object value, String message) {
        messages.put(key, message);
        return put(key, value);
    }

    /**
     * @param invalidLink true when value is a linked entity that is itself invalid
     */
    public Object put(String key, Object value, boolean invalidLink) {
        return put(key, value, invalidLink ? "Linked " + key + " is invalid" : null);
    }

    public String getMessage(String key) {
        return messages.get(key);
    }
}
