package solvelor;

import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.ooAPObj;
import com.objy.db.app.ooContObj;
import com.objy.db.app.ooDBObj;
import com.objy.db.app.ooFDObj;

/**
 * <p>Database utilities: Access useful database objects controlled by Solvelor</p>
 */
class DatabaseUtilities {
    /**
     * These names are looked up by name in the federation and in its databases. Renaming one
     * leaves existing objects unreachable.
     */
    static private final String UserAndGroupsDatabaseName="OVDBUsersAndGroups";
    static private final String ProjectsDatabaseName="OVProjects";
    /**
     * Sources share the projects database, so the sources container is stored in that database.
     */
    static private final String SourcesDatabaseName="OVProjects"; // sources share the projects database
    static private final String ProjectsContainerName="OVProjectsContainer";
    static private final String SourcesContainerName="OVSourcesContainer";
    static private final String usersContainerName="OVUsersContainerName";
    
    private DataContext context;

    DatabaseUtilities(DataContext context) {
        super();
        this.context = context;
    }    
    
    /**
     * Returns the projects database, creating it with the given key ID if needed.
     */
    ooDBObj getProjectsDB(String keyID) {
        // keyID only takes effect if the database has to be created.
        return this.getDB(ProjectsDatabaseName, keyID);
    }
    
    /**
     * Wraps the call to {@link #getProjectsDB(String)} in a transaction.
     */
    ooDBObj getProjectsDB() {
        // Opens and commits its own transaction, and passes no key ID.
        ooDBObj db = null;
        
        context.beginTransaction();
        
        try {
            db = getProjectsDB(null);
            this.context.commitTransaction();
        } catch (Exception e) {
            this.context.abortTransaction();
            throw new SolvelorException("Could not get projects database. " + e.getMessage());
        } 
        return db;
    }
    
    /**
     * Returns the sources database.
     */
    ooDBObj getSourcesDB() {
        ooDBObj db = null;
        
        context.beginTransaction();
        
        try {
            db = getDB(SourcesDatabaseName, null);
            this.context.commitTransaction();
        } catch (Exception e) {
            this.context.abortTransaction();
            throw new SolvelorException("Could not get sources database. " + e.getMessage());
        } 
        return db;
    }
    
    /**
     * Returns the Projects container 
     * @return
     */
    ooContObj getProjectsContainer() {
        // getProjectsDB commits its own transaction before this one begins.
        ooDBObj db = getProjectsDB();
            
        ooContObj projectsContainer = null;
        
        this.context.beginTransaction();
        
        try {
            try {
                // Any ObjyRuntimeException from the lookup is taken to mean the container does not
                // exist yet. Creating it needs write access.
                projectsContainer = (ooContObj) db.lookupObj(ProjectsContainerName);
            } catch (ObjyRuntimeException e) {
                this.context.upgradeToReadWrite();
                projectsContainer = new ooContObj();
                
                db.cluster(projectsContainer);
                db.nameObj(projectsContainer, ProjectsContainerName);
            }
            
            this.context.commitTransaction();
        } catch (Exception e) {
            this.context.abortTransaction();
            throw new SolvelorException("Could not get projects container. " + e.getMessage());
        }
        
        return projectsContainer;
    }
    
    /**
     * Returns the sources container 
     * @return
     */
    ooContObj getSourcesContainer() {
        // Same pattern as getProjectsContainer, applied to the sources container name.
        ooDBObj db = getSourcesDB();
            
        ooContObj sourcesContainer = null;
        
        this.context.beginTransaction();
        
        try {
            try {
                sourcesContainer = (ooContObj) db.lookupObj(SourcesContainerName);
            } catch (ObjyRuntimeException e) {
                this.context.upgradeToReadWrite();
                sourcesContainer = new ooContObj();
                
                db.cluster(sourcesContainer);
                db.nameObj(sourcesContainer, SourcesContainerName);
            }
            
            this.context.commitTransaction();
        } catch (Exception e) {
            this.context.abortTransaction();
            throw new SolvelorException("Could not get sources container. " + e.getMessage());
        }
        
        return sourcesContainer;
    }
    
    /**
     * <p>Returns the default database of the federated database,
     * after setting its default encryption key.</p>
     */
    synchronized ooDBObj getDefaultDB() {
        ooDBObj defaultDB = context.getFD().getDefaultDB();
        // Sets a null key ID on the default database on every call.
        EncryptionKeyUtilities.setDefaultEncryptionKey(defaultDB, null);
        return defaultDB;
    }
    
    /**
     * Returns the users and groups database.
     */
    ooDBObj getUsersAndGroupsDB() {
        return this.getDB(UserAndGroupsDatabaseName, null);
    }
    
    /**
     * Returns the Users container 
     * @return
     */
    ooContObj getUsersAndGroupsContainer() {
        ooDBObj db = getUsersAndGroupsDB();
            
        ooContObj usersContainer = null;
        
        this.context.beginTransaction();
        
        try {
            try {
                usersContainer = (ooContObj) db.lookupObj(usersContainerName);
            } catch (ObjyRuntimeException e) {
                this.context.upgradeToReadWrite();
                usersContainer = new ooContObj();
                
                db.cluster(usersContainer);
                db.nameObj(usersContainer, usersContainerName);
            }
            
            this.context.commitTransaction();
        } catch (Exception e) {
            this.context.abortTransaction();
            throw new SolvelorException("Could not get users container. " + e.getMessage());
        }
        
        return usersContainer;
    }
    
    /**
     * Gets the named ooDBObj within the federated database, 
     * creating it if necessary. Must be in a transaction context.
     * @param name The name for the metadata database
     * @param key the key ID used if the database is created
     * @return the database named "name"
     */
    synchronized ooDBObj getDB(String name, String key) {
        ooDBObj db = null;            
            
        try {
            // The upgrade happens even when the database already exists, because creation needs
            // write access.
            this.context.upgradeToReadWrite();
            ooFDObj fd = this.context.getFD();
            
            if(!fd.hasDB(name)) {
                // If creation throws, the error is only logged and the lookup below still runs.
                // Errors from that lookup become SolvelorException.
                try {
                    // Create the database if it does not exist yet
                    db = this.newDB(name, key);
                    
                    ooAPObj ap = this.context.getAP();
                    
                    // The image weight is set only when the current partition is the central
                    // partition.
                    if(ap.equals(this.context.getCentralPartition())) {
                        db.setImageWeight(ap, 16383);
                    }
                } catch (ObjyRuntimeException e) {
                    Solvelor.getLogger().debug("Getting db '" + name + "': " + e.getMessage());
                    // Continue with db lookup
                }
            }

            // The database is looked up even right after creating it, so both paths return the
            // same way.
            db = fd.lookupDB(name);
        } catch (Exception e) {
            throw new SolvelorException(e.getMessage());
        }
        
        return db;
    }
    

    /**
     * Create a new ooDBObj in federated database.
     * Must be in a transaction context.
     * @param dbName The name for the new database
     * @see #newDB(String, String)
     * @return the new database named "dbName"
     */
    synchronized ooDBObj newDB(String dbName) {
        return newDB(dbName, null);
    }
    
    /**
     * Create a new ooDBObj in federated database.
     * Must be in a transaction context.
     * @param dbName The name for the new database
     * @see #newDB(String)
     * @param keyID the keyID to use for the database (see {@link DataContext#setDefaultEncryptionKey(String)})
     * @return the new database named "dbName"
     */
    synchronized ooDBObj newDB(String dbName, String keyID) {
        ooDBObj db = context.getFD().newDB(dbName);
        EncryptionKeyUtilities.setDefaultEncryptionKey(db, keyID);
        return db;
    }
    
    boolean hasProjectsDB() {
        // Reads the session's federation directly and opens no transaction.
        return this.context.getSession().getFD().hasDB(DatabaseUtilities.ProjectsDatabaseName);
    }

}
