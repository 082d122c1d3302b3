/*
 * Opens and caches one coordinator per canonical connection-file path, sets up the Objectivity
 * connection and, for each newly created coordinator, checks the stored schema version against the
 * API version. Each thread gets its own DataContext: a fresh Session is created for it and tracked
 * in a thread-keyed map of weak references, so later calls from the same thread reuse it.
 * Licensing, database preferences and schema checks all work through such contexts. close() asks
 * every tracked context to close, waits for them, then closes the connection and drops the cache
 * entry, so a later lookup of the same path builds a new coordinator.
 */
package solvelor;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.objy.db.DatabaseClosedException;
import com.objy.db.DatabaseNotFoundException;
import com.objy.db.DatabaseOpenException;
import com.objy.db.app.Connection;
import com.objy.db.app.Session;
import com.objy.db.app.ooDBObj;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import solvelor.database.DatabaseManager;
import solvelor.license.LicenseException;
import solvelor.license.LicenseUtilities;
import solvelor.license.LicenseVerificationException;

/**
 * <p>DataStoreCoordinator manages the connection to the Solvelor database.</p>
 */
public final class DataStoreCoordinator implements IDataStoreCoordinator {
    
    /**
     * Convenience overload that always runs the schema-version check.
     */
    public static DataStoreCoordinator coordinatorWithConnectionFile(String connectionFilePath) throws DatabaseOpenException, DatabaseNotFoundException {
        return coordinatorWithConnectionFile(connectionFilePath, true);
    }

    /**
     * Static, so the flag is shared by every coordinator in the process even though its setter and
     * getter are instance methods.
     */
    static private boolean missingCentralPartitionErrorDisplayed = true;
    /**
     * Preference key under which the federated database records its schema version.
     */
    static private String SOLVELOR_SCHEMA_VERSION = "SOLVELOR_SCHEMA_VERSION";
    
    /**
     * Sets the missingCentralPartitionErrorDisplayed state
     * @param b the new flag value
     */
    void setMissingCentralPartitionErrorDisplayed(boolean b) {
        missingCentralPartitionErrorDisplayed = b;
    }
    
    /**
     * Cache of coordinators keyed by canonical connection path; a plain HashMap, so every read and
     * write must hold coordinatorMapLock.
     */
    static private Map<String,DataStoreCoordinator> coordinatorMap = new HashMap<String,DataStoreCoordinator>();
    static private Lock coordinatorMapLock = new ReentrantLock();

    /**
     * Returns the singleton DataStoreCoordinator for the given connection path.
     * This method checks the database and Solvelor API schema versions and throws a
     * SchemaVersionException if the schema is out-of-date. 
     */
    public static DataStoreCoordinator coordinatorWithConnectionFile(String path,
                                                               boolean checkSchemaVersion) 
    throws DatabaseOpenException, DatabaseNotFoundException {
        // The canonical form is the cache key, and close() later removes the entry by the
        // connection's boot file path, which the assertion below requires to be the same string.
        path = DatabaseManager.getCanonicalConnectionPath(path);
        
        DataStoreCoordinator result = null;
        
        coordinatorMapLock.lock();
        try {
            // A cached coordinator is returned with result still null, so the schema check in the
            // finally block is skipped; only the call that creates a coordinator checks the
            // version.
            if (coordinatorMap.containsKey(path)) {
                return coordinatorMap.get(path);
            } else {
                Connection c = Connection.open(path, 2);
                
                //
                // Do not create classes automatically.
                //
                c.getSchemaPolicy().setCreateClassAllowed(false);
                    
                //
                // Do not allow updates to existing class definitions.
                //
                c.getSchemaPolicy().setChangeClassAllowed(false);
                
                //
                // Field access is controlled in the model.
                //
                c.getSchemaPolicy().setFieldAccessControlEnforced(true);
                
                c.setThreadPolicy(0);

                c.setAMSUsage(1);
                
                // Do not permit read ahead
                c.setPermitReadAhead(false);

                // The entry is removed by boot file path in close(), so the two paths must match
                // for the cache entry to be removed; this is checked only when assertions are
                // enabled.
                assert path.equals(c.getBootFilePath());
                
                result = new DataStoreCoordinator(c);
                
                // The coordinator is published before the lock is released and before its schema
                // check, so other threads can obtain it while the check is still running.
                coordinatorMap.put(path, result);
                return result;
            }
        } finally {
            // The lock is released first, so the schema check below, which opens a context and may
            // close the coordinator, runs outside the cache lock.
            coordinatorMapLock.unlock();
            
            //
            // Verify schema version here
            //
            if (checkSchemaVersion && result != null) {
                DataContext ctx = result.getContext();
                
                try {
                    String apiSchema = Solvelor.getSchemaVersion();
                    // A null API version is compared and stored as "0".
                    if(apiSchema == null) {
                        apiSchema = "0";
                    }
                    
                    Preferences p = Preferences.federatedDatabasePreferences(ctx);
                    String dbSchema = p.getStringForKey(SOLVELOR_SCHEMA_VERSION);
                    // With no stored version the current API version is written and accepted; e.g.
                    // stored "2" against API "3" raises SchemaVersionException, while stored "3"
                    // against "3" passes.
                    if (dbSchema == null) {
                        Solvelor.getLogger().info("Setting database schema version = " + apiSchema + " (assuming database schema is up-to-date)");
                        dbSchema = apiSchema;
                        p.setStringForKey(SOLVELOR_SCHEMA_VERSION, dbSchema);
                    } else if (!dbSchema.equals(apiSchema)) {
                        throw new SchemaVersionException(dbSchema, apiSchema);
                    }                    
                } catch (SchemaVersionException e) {
                    // On a mismatch the context and the coordinator are both closed, which also
                    // removes the cache entry, and the exception thrown here replaces the pending
                    // return value.
                    ctx.close();
                    result.close();
                    Solvelor.getLogger().debug(e.getMessage());
                    throw e;
                } catch (Exception e) {
                    ctx.close();
                    result.close();
                    Solvelor.getLogger().debug(e.getMessage());
                    // Any other failure is rethrown as a SolvelorException that keeps only the
                    // message, not the original exception as cause.
                    throw new SolvelorException(e.getMessage());
                }
            }
        }
        
    }

    /**
     * Package-private; outside callers go through coordinatorWithConnectionFile so the instance
     * ends up in the cache.
     */
    DataStoreCoordinator(Connection connection) throws DatabaseOpenException, DatabaseNotFoundException {
        super();
        
        this.setConnection(connection);
        this.setSessionMap(new ConcurrentHashMap<Thread, WeakReference<DataContext>>());

        registerPackage(this.connection);
    }



    /**
     * Package registration hook; does nothing.
     * @param connection 
     */
    private static void registerPackage(Connection connection) {
    }
    
    /**
     * Local, non-transactional connection.
     */
    private Connection connection;
    /**
     * Per-thread context registry; weak references let a context be garbage collected while its
     * thread's entry remains, so every lookup must handle get() returning null.
     */
    private ConcurrentHashMap<Thread,WeakReference<DataContext>> sessionMap;
    
    /** Return the current connection. */
    private synchronized Connection getConnection() {
        return connection;
    }    

    /** Set the connection. */
    private synchronized void setConnection(Connection connection) {
        this.connection = connection;
    }   

    private ConcurrentHashMap<Thread,WeakReference<DataContext>> getSessionMap() {
        return sessionMap;
    }
    
    private void setSessionMap(ConcurrentHashMap<Thread, WeakReference<DataContext>> sessionMap) {
        this.sessionMap = sessionMap;
    }   
    
    /** 
     * Returns a new or existing thread-specific DataContext. 
     */
    @Override
    public synchronized DataContext getContext() {
        return getContextForLicensedDB();
    }
    
    protected synchronized DataContext getContextForLicensedDB() {
        // Reuses the calling thread's context only if it is still reachable and not closed;
        // otherwise a new session and context replace it.
        if(getSessionMap().containsKey(Thread.currentThread())) {
            DataContext dc = getSessionMap().get(Thread.currentThread()).get();
            if(dc != null) {
                if (! dc.isClosed()) {
                    return dc;
                }
            }
        }
        
        Connection conn = getConnection();
        // A connection that is no longer open is reopened here, and open failures are rethrown as
        // unchecked SolvelorException.
        if(! conn.isOpen()) {
            conn.setOpenMode(2);
            try {
                conn.reopen();
            } catch (DatabaseOpenException e) {
                throw new SolvelorException(e.getLocalizedMessage());
            } catch (DatabaseNotFoundException e) {
                throw new SolvelorException(e.getLocalizedMessage());
            }
        }
        
        Session session = createSession();
        DataContext ctx = DataContext.getContextForLicensedDB(session, this, false);

        // Overwrites any stale entry for this thread, so each thread has at most one tracked
        // context.
        getSessionMap().put(Thread.currentThread(), new WeakReference<DataContext>(ctx));
        return ctx;
    }
    
    /**
     * Same as {@link #getContextForUnlicensedDB(boolean, String, String, String)} without the online check.
     */
    protected synchronized DataContext getContextForUnlicensedDB(String institution, String lab, String licenseText) {
        return getContextForUnlicensedDB(false, institution, lab, licenseText);
    }
    
    /**
     * @param doCheckOnline
     * @param institution
     * @param lab
     * @param registrationKey
     * @see #getContext()
     * @return
     */
    protected synchronized DataContext getContextForUnlicensedDB(boolean doCheckOnline, 
                                                    String institution, String lab, String registrationKey) {
        // Unlike the licensed path, a reachable context is returned without checking isClosed and
        // without reopening the connection.
        if(getSessionMap().containsKey(Thread.currentThread())) {
            DataContext dc = getSessionMap().get(Thread.currentThread()).get();
            if(dc != null) {
                return dc; // no new session for this thread
            }
        }

        Session session = createSession();

        DataContext ctx = DataContext.getContextForUnlicensedDB(session, this, doCheckOnline, institution, lab, registrationKey);

        getSessionMap().put(Thread.currentThread(), new WeakReference<DataContext>(ctx));
        return ctx;
    }    
    
    /**
     * <p>Terminates the context's session and gives it a new one.</p>
     * @param ctx
     */
    protected synchronized void resetSessionOnContext(DataContext ctx) {
        // The old session is terminated before the new one is attached, so the context is never
        // left holding two sessions.
        ctx.getSession().terminate();
        ctx.setSession(this.createSession());
    }

    /**
     * @return
     */
    private Session createSession() {
        // Every context gets its own Session configured identically, including a new cluster
        // strategy instance per session.
        Session session = new Session();
        session.setRecoveryAutomatic(true);
        session.setSafeIteratorPolicy(true);
        session.setMrowMode(8);
        session.setOpenMode(1);
        session.setWaitOption(1);
        session.setIndexMode(2);
        
        session.setClusterStrategy(new EncryptedDatabaseClusterStrategy());
        return session;
    }

    @Override
    public synchronized void close() {
        // First pass only requests closure, letting each context's owner finish; contexts already
        // collected are skipped.
        for(WeakReference<DataContext> reference: getSessionMap().values()) {
            DataContext d = reference.get();
            if(d != null) {
                d.requestClose();
            }
        }

        // The calling thread's own context is closed directly; if it had none, getContext creates
        // one first, reopening the connection if needed.
        DataContext c = getContext();
        c.close();

        // Wait for open contexts to be closed
        for(WeakReference<DataContext> ref: getOpenContexts(getSessionMap().values())) {
            // The open-context view is filtered lazily, so closed or collected contexts drop out
            // as iteration proceeds.
            DataContext cl = ref.get();
            while(cl != null && !cl.isClosed()) {
                try {
                    synchronized (cl) {
                        // Polls in one-second waits until the context reports closed; only the
                        // context's monitor is released, while this coordinator's monitor stays
                        // held throughout.
                        cl.wait(1000);
                    }
                } catch (InterruptedException e) {
                    // An interrupt stops waiting on this context only; the loop moves on to the
                    // remaining contexts.
                    break;
                }
            }
        }
        
        // Closing and uncaching happen under the cache lock so no other thread can fetch this
        // coordinator from the cache while it is being torn down.
        coordinatorMapLock.lock();
        try {
            if (getConnection() != null) {
                try {
                    getConnection().close();
                } catch (DatabaseClosedException e) {
                } finally {
                    // Runs in finally so the cache entry is removed even when close throws; the
                    // connection is read again here before it is set to null.
                    coordinatorMap.remove(getConnection().getBootFilePath());
                }
            }
            
            // After this, getConnection() returns null, so activate() and later context creation
            // on this instance cannot use the connection.
            setConnection(null);
        } finally {
            coordinatorMapLock.unlock();
        }
    }
    
    private Iterable<WeakReference<DataContext>> getOpenContexts(Collection<WeakReference<DataContext>> values) {
        // Returns a live filtered view over the session map values rather than a copy.
        return Iterables.filter(values, new Predicate<WeakReference<DataContext>>() {
            @Override
            public boolean apply(WeakReference<DataContext> ref) {
                DataContext dataContext = ref.get();
                return dataContext != null && !dataContext.isClosed();
            }
        });
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Closes the connection at collection time if close() never ran.
        if(getConnection() != null) {
            getConnection().close();
        }
        super.finalize();
    }

    /**
     * @return the missingCentralPartitionErrorDisplayed flag
     */       
    boolean missingCentralPartitionErrorDisplayed() {
        return missingCentralPartitionErrorDisplayed;
    }


    
    /* (non-Javadoc)
     * @see solvelor.IDataStoreCoordinator#setDatabasePreference(java.lang.String, java.lang.String)
     */
    @Override
    public void setDatabasePreference(String key, String value) {
        // The preference methods use the calling thread's current context rather than creating one
        // through getContext.
        Preferences p = getFederatedDatabasePreferences();
        p.setStringForKey(key, value);
    }
    
    /* (non-Javadoc)
     * @see solvelor.IDataStoreCoordinator#getStringDatabasePreference(java.lang.String)
     */
    @Override
    public String getStringDatabasePreference(String key) {
        Preferences p = getFederatedDatabasePreferences();
        return p.getStringForKey(key);
    }
    
    /* (non-Javadoc)
     * @see solvelor.IDataStoreCoordinator#removeDatabasePreference(java.lang.String)
     */
    @Override
    public void removeDatabasePreference(String key) {
        Preferences p = getFederatedDatabasePreferences();
        p.deleteValueForKey(key);
    }
    
    /**
     * Returns the database-specific Preferences stored in this federated database.
     *
     * @see Preferences#federatedDatabasePreferences(DataContext)
     */
    private Preferences getFederatedDatabasePreferences() {
        DataContext ctx = DataContext.currentContextForThread();
        return Preferences.federatedDatabasePreferences(ctx);
    }

    /* (non-Javadoc)
     * @see solvelor.IDataStoreCoordinator#licenseDatabase(java.lang.String, java.lang.String, java.lang.String, boolean)
     */
    @Override
    public synchronized void licenseDatabase(String institution, 
                                                String group,
                                                String licenseText,
                                                boolean existingDatabases) {

        
        // Obtains the thread's context through the unlicensed path, passing the license details to
        // DataContext.
        DataContext ctx = getContextForUnlicensedDB(false, institution, group, licenseText);
        String licenseName = LicenseUtilities.generateLicenseName(institution, group);

        try {
            
            // The key name derived from institution and group becomes the default encryption key
            // for objects created through this context.
            ctx.setDefaultEncryptionKey(licenseName);
            
            if (existingDatabases) {
                ctx.beginTransaction();
                try {
                    // When existingDatabases is set, every database in the federation gets the
                    // same default key inside one transaction, and any failure aborts the whole
                    // transaction.
                    Iterator<ooDBObj> iter = ctx.getFD().containedDBs();
                    
                    while(iter.hasNext()) {
                        ooDBObj db = iter.next();
                        EncryptionKeyUtilities.setDefaultEncryptionKey(db, licenseName);
                    }
                    
                    
                    ctx.commitTransaction();
                } catch (Exception e) {
                    ctx.abortTransaction();
                    throw new SolvelorException("Unable to update key ID for all databases", e);
                }
            }

            try {
                // Verification runs after the key changes above; a false result and any exception
                // are both rethrown as LicenseException.
                if (!LicenseUtilities.verifyLicense(institution, group, licenseText)) {
                    throw new LicenseVerificationException("Verification failed.");
                } 
            } catch (Exception e1) {
                throw new LicenseException(e1.getMessage(),e1);
            }

            // The three license values are stored as database preferences only after verification
            // succeeds.
            setDatabasePreference(LicenseUtilities.SOLVELOR_LAB_NAME_KEY, group);
            setDatabasePreference(LicenseUtilities.SOLVELOR_INSTITUTION_NAME_KEY, institution);
            setDatabasePreference(LicenseUtilities.SOLVELOR_LICENSE_KEY, licenseText);
        } 
        catch (Exception ex) {
            // Every failure, including LicenseException, is rethrown as a SolvelorException that
            // keeps only the message.
            throw new SolvelorException("Unable to license database: " + ex.getMessage());
        }
    }

    /* (non-Javadoc)
     * @see solvelor.IDataStoreCoordinator#activate()
     */
    @Override
    public void activate() {
        // Requires an open coordinator; after close() the connection is null and this call fails.
        getConnection().join();
    }

}
