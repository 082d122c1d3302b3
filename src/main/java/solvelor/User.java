package solvelor;

import com.objy.db.app.ooDBObj;
import com.objy.db.app.ooObj;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * <p>A Solvelor user: a name, the digest of a password and a database of its own.</p>
 */
public class User extends ooObj {
    private static final String UserDatabasePrefix = "OVUserDB_";

    private String username;
    private String passwordDigest;

    User(String username, String password) {
        this.username = username;
        this.passwordDigest = DigestUtils.sha256Hex(password);
    }

    boolean hasPassword(String password) {
        fetch();
        return passwordDigest.equals(DigestUtils.sha256Hex(password));
    }

    /**
     * Returns the user's own database, creating it if needed.
     */
    public ooDBObj getUserDB() {
        DataContext context = DataContext.currentContextForThread();
        context.beginTransaction();

        try {
            fetch();
            ooDBObj db = new DatabaseUtilities(context).getDB(UserDatabasePrefix + username, null);
            context.commitTransaction();
            return db;
        } catch (RuntimeException e) {
            context.abortTransaction();
            throw e;
        }
    }
}
