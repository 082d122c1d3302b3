/*
 * Keeps a user's name with a random 16-byte salt and a PBKDF2-HMAC-SHA256 digest of the password.
 * A candidate password is checked by deriving its digest with the stored salt and comparing the
 * two. getUserDB finds or makes a database named from a fixed prefix and the username, inside a
 * nested transaction of the current thread's context.
 */
package solvelor;

import com.objy.db.app.ooDBObj;
import com.objy.db.app.ooObj;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * <p>A Solvelor user: a name, a salted PBKDF2 digest of a password and a database of its own.</p>
 */
public class User extends ooObj {
    private static final String UserDatabasePrefix = "OVUserDB_";
    /**
     * Creating a user or checking a password costs this many HMAC rounds; the count is not stored
     * with a digest, so changing it makes existing digests stop matching.
     */
    private static final int PasswordDigestIterations = 600000;

    private String username;
    private byte[] passwordSalt = new byte[16];
    private byte[] passwordDigest;

    User(String username, String password) {
        this.username = username;
        new SecureRandom().nextBytes(passwordSalt);
        this.passwordDigest = digest(password, passwordSalt);
    }

    boolean hasPassword(String password) {
        fetch();
        // fetch loads the stored salt and digest before they are read; MessageDigest.isEqual
        // compares every byte rather than stopping at the first difference.
        return MessageDigest.isEqual(passwordDigest, digest(password, passwordSalt));
    }

    private static byte[] digest(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PasswordDigestIterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new SolvelorException("Unable to digest the password: " + e.getLocalizedMessage());
        }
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
