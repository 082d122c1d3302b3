package solvelor;

import com.objy.db.app.ooDBObj;

/**
 * <p>Sets the encryption keys of databases.</p>
 */
final class EncryptionKeyUtilities {

    private EncryptionKeyUtilities() {
    }

    /**
     * Sets the default key of the database to keyID, or to the current context's
     * default key when keyID is null.
     */
    static void setDefaultEncryptionKey(ooDBObj db, String keyID) {
        if (keyID == null) {
            keyID = DataContext.currentContextForThread().getDefaultEncryptionKey();
        }
        db.setDefaultEncryptionKey(keyID);
    }
}
