package solvelor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import solvelor.database.DatabaseManager;

/**
 * Creates a database in a new temporary folder and connects to it before each test;
 * closes its coordinator and deletes it after.
 */
public abstract class LocalDatabaseTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected String connectionFile;
    protected DataContext ctx;
    protected DataStoreCoordinator dsc;

    @Before
    public void createAndConnect() throws Exception {
        connectionFile = DatabaseManager.createLocalDatabase("test", folder.getRoot().getPath(), "localhost", 0);
        // connect makes ctx on this thread. The coordinator looked up next is the one holding it.
        ctx = Solvelor.connect(connectionFile);
        dsc = DataStoreCoordinator.coordinatorWithConnectionFile(connectionFile);
    }

    @After
    public void closeAndDelete() throws Exception {
        // Looked up by path, because tests reassign or close dsc.
        DataStoreCoordinator.coordinatorWithConnectionFile(connectionFile, false).close();
        // Closed first, then deleted.
        DatabaseManager.deleteLocalDatabase(connectionFile);
    }
}
