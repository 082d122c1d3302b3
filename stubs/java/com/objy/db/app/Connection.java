// Stands in for Objectivity/DB (in memory, see README): the connection to a federation, whose data
// lives in memory per boot file path for the life of the JVM.
package com.objy.db.app;

import com.objy.db.DatabaseClosedException;
import com.objy.db.DatabaseNotFoundException;
import com.objy.db.DatabaseOpenException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Connection {
    private static final Map<String, ooFDObj> federations = new HashMap<String, ooFDObj>();
    /** The connection that new sessions work on: the one opened, reopened or joined last. */
    private static Connection current;

    private final String bootFilePath;
    private final ooFDObj fd;
    private final SchemaPolicy schemaPolicy = new SchemaPolicy();
    private boolean open;

    private Connection(String bootFilePath, ooFDObj fd) {
        this.bootFilePath = bootFilePath;
        this.fd = fd;
    }

    public static synchronized Connection open(String bootFilePath, int mode)
            throws DatabaseOpenException, DatabaseNotFoundException {
        ooFDObj fd = federations.get(bootFilePath);
        if (fd == null) {
            fd = new ooFDObj(new File(bootFilePath).getName().replaceFirst("\\.[^.]*$", ""));
            federations.put(bootFilePath, fd);
        }
        Connection connection = new Connection(bootFilePath, fd);
        connection.reopen();
        return connection;
    }

    static synchronized ooFDObj currentFD() {
        return current.fd;
    }

    public SchemaPolicy getSchemaPolicy() {
        return schemaPolicy;
    }

    public void setThreadPolicy(int policy) {
    }

    public void setAMSUsage(int usage) {
    }

    public void setPermitReadAhead(boolean permit) {
    }

    public void setOpenMode(int mode) {
    }

    public String getBootFilePath() {
        return bootFilePath;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized void reopen() throws DatabaseOpenException, DatabaseNotFoundException {
        if (!new File(bootFilePath).isFile()) {
            throw new DatabaseNotFoundException("No federated database boot file at " + bootFilePath);
        }
        open = true;
        join();
    }

    public synchronized void close() throws DatabaseClosedException {
        if (!open) {
            throw new DatabaseClosedException("The connection to " + bootFilePath + " is closed already");
        }
        open = false;
    }

    public void join() {
        synchronized (Connection.class) {
            current = this;
        }
    }
}
