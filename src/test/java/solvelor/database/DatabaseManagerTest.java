/*
 * Tests the life of a local database that DatabaseManager makes in a temporary folder. Creating it
 * writes a <name>.connection file that Solvelor can connect to, and creating the same name again
 * fails. Deleting it after its coordinator is closed removes both the connection file and the
 * <name>.fdb file, after which connecting fails with a fixed message. A second test checks that
 * the federation file lands in the given folder even when that folder's name contains a dot.
 */
package solvelor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solvelor.DataStoreCoordinator;
import solvelor.Solvelor;
import solvelor.SolvelorException;

public class DatabaseManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void createsConnectsAndDeletesALocalDatabase() throws Exception {
        // The returned path is the connection file, here <folder>/db.connection.
        String connectionFile = DatabaseManager.createLocalDatabase("db", folder.getRoot().getPath(), "localhost", 0);
        assertEquals(new File(folder.getRoot(), "db.connection").getPath(), connectionFile);
        assertTrue(new File(connectionFile).isFile());
        assertFalse(Solvelor.connect(connectionFile).isClosed());

        SolvelorException taken = assertThrows(SolvelorException.class,
                () -> DatabaseManager.createLocalDatabase("db", folder.getRoot().getPath(), "localhost", 0));
        assertTrue(taken.getMessage(), taken.getMessage().startsWith("Unable to complete command"));

        // The coordinator is closed before the database is deleted, as LocalDatabaseTest also
        // does.
        DataStoreCoordinator.coordinatorWithConnectionFile(connectionFile).close();
        // This deletes by name and folder, unlike the connection-file form that LocalDatabaseTest
        // uses.
        DatabaseManager.deleteLocalDatabase("db", folder.getRoot().getPath());
        assertFalse(new File(connectionFile).exists());
        assertFalse(new File(folder.getRoot(), "db.fdb").exists());
        try {
            Solvelor.connect(connectionFile);
            fail("connected to a deleted database");
        } catch (SolvelorException e) {
            assertEquals("Unable to find Solvelor database at " + connectionFile, e.getMessage());
        }
    }

    @Test
    public void putsTheFederationBesideItsConnectionFileInADottedFolder() throws Exception {
        // The dot in data.v1 must not change where the federation goes: db.fdb has to land inside
        // that folder.
        File dotted = folder.newFolder("data.v1");
        DatabaseManager.createLocalDatabase("db", dotted.getPath(), "localhost", 0);
        assertTrue(new File(dotted, "db.fdb").isFile());
    }
}
