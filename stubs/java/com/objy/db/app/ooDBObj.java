// Stands in for Objectivity/DB (in memory, see README): a database of the federation.
package com.objy.db.app;

public class ooDBObj extends ooObj {
    private String defaultEncryptionKey;

    /** Image weights steer replication across partitions, which memory does not have. */
    public void setImageWeight(ooAPObj partition, int weight) {
    }

    public void setDefaultEncryptionKey(String keyID) {
        this.defaultEncryptionKey = keyID;
    }
}
