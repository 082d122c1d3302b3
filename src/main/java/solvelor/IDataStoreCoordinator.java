package solvelor;

/**
 * <p>Manages the connection to a Solvelor database; see {@link DataStoreCoordinator}.</p>
 */
public interface IDataStoreCoordinator {

    /** Returns a new or existing thread-specific DataContext. */
    DataContext getContext();

    /** Closes every context of this coordinator, then its connection. */
    void close();

    void setDatabasePreference(String key, String value);

    String getStringDatabasePreference(String key);

    void removeDatabasePreference(String key);

    void licenseDatabase(String institution, String group, String licenseText, boolean existingDatabases);

    /** Joins the current thread to this coordinator's connection. */
    void activate();
}
