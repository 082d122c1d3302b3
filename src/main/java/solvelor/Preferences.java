package solvelor;

import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.ooDBObj;
import com.objy.db.app.ooObj;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>String preferences kept in a federated database: one persistent object, named in its default database.</p>
 */
public class Preferences extends ooObj {
    private static final String FederatedDatabasePreferencesName = "SolvelorFederatedDatabasePreferences";

    private final Map<String, String> values = new HashMap<String, String>();

    /** The context whose transactions the methods run in; not persistent. */
    private transient DataContext context;

    /**
     * Returns the preferences of the context's federated database, creating them on first use.
     */
    static Preferences federatedDatabasePreferences(DataContext context) {
        DatabaseUtilities utilities = new DatabaseUtilities(context);
        context.beginTransaction();

        try {
            ooDBObj db = utilities.getDefaultDB();
            Preferences preferences;
            try {
                preferences = (Preferences) db.lookupObj(FederatedDatabasePreferencesName);
            } catch (ObjyRuntimeException e) {
                context.upgradeToReadWrite();
                preferences = new Preferences();

                db.cluster(preferences);
                db.nameObj(preferences, FederatedDatabasePreferencesName);
            }
            preferences.context = context;

            context.commitTransaction();
            return preferences;
        } catch (Exception e) {
            context.abortTransaction();
            throw new SolvelorException("Could not get database preferences. " + e.getMessage());
        }
    }

    public synchronized String getStringForKey(String key) {
        context.beginTransaction();
        try {
            fetch();
            String value = values.get(key);
            context.commitTransaction();
            return value;
        } catch (RuntimeException e) {
            context.abortTransaction();
            throw e;
        }
    }

    public void setStringForKey(String key, String value) {
        write(key, value);
    }

    public void deleteValueForKey(String key) {
        write(key, null);
    }

    /** Sets the value of the key, or removes it when value is null. */
    private synchronized void write(String key, String value) {
        context.beginTransaction();
        try {
            context.upgradeToReadWrite();
            markModified();
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
            context.commitTransaction();
        } catch (RuntimeException e) {
            context.abortTransaction();
            throw e;
        }
    }
}
