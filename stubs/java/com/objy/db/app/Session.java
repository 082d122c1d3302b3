// Stands in for Objectivity/DB (in memory, see README): a session on the federation of the current
// connection. Commit and abort only end a transaction: nothing is rolled back.
package com.objy.db.app;

public class Session {
    private final ooFDObj fd = Connection.currentFD();

    public void setRecoveryAutomatic(boolean automatic) {
    }

    public void setSafeIteratorPolicy(boolean safe) {
    }

    public void setMrowMode(int mode) {
    }

    public void setOpenMode(int mode) {
    }

    public void setWaitOption(int option) {
    }

    public void setIndexMode(int mode) {
    }

    public void setClusterStrategy(ClusterStrategy strategy) {
    }

    public ooFDObj getFD() {
        return fd;
    }

    public void begin() {
    }

    public void upgrade() {
    }

    public void commit() {
    }

    public void abort() {
    }

    public void terminate() {
    }
}
