package solvelor;

import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Session;
import com.objy.db.app.ooAPObj;
import com.objy.db.app.ooContObj;
import com.objy.db.app.ooFDObj;

import solvelor.license.LicenseUtilities;

/**
 * <p>A thread's context on a Solvelor database: its session, its transactions and its
 * authenticated user.</p>
 */
public class DataContext {
    /**
     * Each new context replaces the thread's current one, even when the earlier one is still open;
     * User.getUserDB works on whichever context was made last.
     */
    private static final ThreadLocal<DataContext> currentContext = new ThreadLocal<DataContext>();
    private static final String CENTRAL_PARTITION_KEY = "SOLVELOR_CENTRAL_PARTITION";

    private final DataStoreCoordinator coordinator;
    private Session session;
    private String defaultEncryptionKey;
    private User authenticatedUser;
    private int transactionDepth;
    private boolean closeRequested;
    /**
     * Volatile because isClosed reads it without the lock, often from a thread other than the one
     * that closed.
     */
    private volatile boolean closed;

    private DataContext(Session session, DataStoreCoordinator coordinator) {
        this.session = session;
        this.coordinator = coordinator;
        currentContext.set(this);
    }

    static DataContext getContextForLicensedDB(Session session, DataStoreCoordinator coordinator, boolean doCheckOnline) {
        return new DataContext(session, coordinator);
    }

    static DataContext getContextForUnlicensedDB(Session session, DataStoreCoordinator coordinator, boolean doCheckOnline,
                                                 String institution, String lab, String registrationKey) {
        DataContext ctx = new DataContext(session, coordinator);
        // The key is the license name, e.g. "Institution::Lab::Solvelor" for institution
        // "Institution" and lab "Lab".
        ctx.setDefaultEncryptionKey(LicenseUtilities.generateLicenseName(institution, lab));
        return ctx;
    }

    /**
     * @return the context made last on this thread
     */
    public static DataContext currentContextForThread() {
        return currentContext.get();
    }

    Session getSession() {
        return session;
    }

    void setSession(Session session) {
        this.session = session;
    }

    /**
     * Terminates the session of this context and wakes those waiting for it to close.
     */
    public synchronized void close() {
        // If terminate throws, the context stays open and waiting threads are not woken.
        session.terminate();
        closed = true;
        // Wakes threads that wait on this context's monitor for the close, as the coordinator's
        // close does while a transaction is open.
        notifyAll();
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Closes this context now, or when its outermost transaction ends.
     */
    synchronized void requestClose() {
        if (transactionDepth == 0) {
            close();
        } else {
            // The close then comes from whichever commit or abort brings the depth back to 0.
            closeRequested = true;
        }
    }

    /**
     * Begins a transaction; only the outermost of nested transactions begins the session's.
     */
    synchronized void beginTransaction() {
        // The depth is compared before it is raised, so only the first begin reaches the session.
        // Each commit or abort must match an earlier begin.
        if (transactionDepth++ == 0) {
            session.begin();
        }
    }

    /**
     * Commits; only the outermost of nested transactions commits the session's. When that
     * commit throws, the transaction stays open for the caller to abort.
     */
    synchronized void commitTransaction() {
        if (transactionDepth == 1) {
            session.commit();
        }
        // The depth drops only after the session's commit returns. A failed commit therefore
        // leaves depth 1, so the caller's abortTransaction reaches the session's abort.
        if (--transactionDepth == 0) {
            if (closeRequested) {
                close();
            }
        }
    }

    synchronized void abortTransaction() {
        // An inner abort only lowers the depth. The session's transaction goes on, and a later
        // outermost commit commits its work.
        if (--transactionDepth == 0) {
            session.abort();
            if (closeRequested) {
                close();
            }
        }
    }

    void upgradeToReadWrite() {
        session.upgrade();
    }

    ooFDObj getFD() {
        return session.getFD();
    }

    /**
     * @return the boot partition of the federated database
     */
    ooAPObj getAP() {
        return getFD().getBootAP();
    }

    void setCentralPartition(String name) {
        setCentralPartition(getFD().lookupAP(name), name);
    }

    void setCentralPartition(long number) {
        setCentralPartition(getFD().lookupAP(number), Long.toString(number));
    }

    /**
     * Only the partition number is stored, so setting by name or by number gives the same
     * preference.
     */
    private void setCentralPartition(ooAPObj partition, String description) {
        if (partition == null) {
            // An unknown name or number throws before the preference is changed.
            throw new SolvelorException("No partition " + description + " in this federated database");
        }
        Preferences.federatedDatabasePreferences(this).setStringForKey(CENTRAL_PARTITION_KEY,
                Long.toString(partition.getNumber()));
    }

    /**
     * @return the central partition, or null when none is set or it is missing
     */
    ooAPObj getCentralPartition() {
        String number = Preferences.federatedDatabasePreferences(this).getStringForKey(CENTRAL_PARTITION_KEY);
        // A stored value that is not a number throws NumberFormatException.
        ooAPObj partition = number == null ? null : getFD().lookupAP(Long.parseLong(number));
        // The flag lives on the coordinator, so the error is logged once for all of its contexts.
        if (partition == null && !coordinator.missingCentralPartitionErrorDisplayed()) {
            Solvelor.getLogger().error("No central partition is set for this federated database");
            coordinator.setMissingCentralPartitionErrorDisplayed(true);
        }
        return partition;
    }

    void setDefaultEncryptionKey(String keyID) {
        this.defaultEncryptionKey = keyID;
    }

    String getDefaultEncryptionKey() {
        return defaultEncryptionKey;
    }

    /**
     * Names a new user in the users container.
     * @throws SolvelorException when the name is taken
     */
    public User addUser(String username, String password) {
        ooContObj users = new DatabaseUtilities(this).getUsersAndGroupsContainer();
        beginTransaction();
        try {
            upgradeToReadWrite();
            User user = new User(username, password);
            users.cluster(user);
            users.nameObj(user, username);
            commitTransaction();
            return user;
        } catch (ObjyRuntimeException e) {
            // The commit may be what failed; abort brings the depth back to 0 either way.
            abortTransaction();
            throw new SolvelorException("Could not add user " + username + ". " + e.getMessage());
        }
    }

    /**
     * @return true, and the user becomes the current authenticated user, when the
     * users container holds a user of that name with that password
     */
    public boolean authenticateUser(String username, String password) {
        ooContObj users = new DatabaseUtilities(this).getUsersAndGroupsContainer();
        beginTransaction();
        try {
            // This is a read-only transaction: there is no upgrade.
            User user = (User) users.lookupObj(username);
            if (user.hasPassword(password)) {
                // A failed attempt leaves any earlier authenticated user in place.
                authenticatedUser = user;
                return true;
            }
            return false;
        } catch (ObjyRuntimeException e) {
            return false;
        } finally {
            try {
                // The finally block commits even after returning false. If the commit fails, it
                // aborts and the exception replaces the return value.
                commitTransaction();
            } catch (RuntimeException e) {
                abortTransaction();
                throw e;
            }
        }
    }

    public User currentAuthenticatedUser() {
        return authenticatedUser;
    }
}
