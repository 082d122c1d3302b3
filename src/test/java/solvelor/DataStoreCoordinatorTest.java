/*
 * Tests the coordinator against a local database that the base class provides through its dsc,
 * ctx, connectionFile and folder fields. It covers schema-version checks on connect, preferences
 * that outlive a connection, choosing the central partition, one coordinator per path, one context
 * per thread, deferred closing of contexts in a transaction, and activate.
 */
package solvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

import com.objy.db.app.ooAPObj;

import solvelor.database.DatabaseManager;

public class DataStoreCoordinatorTest extends LocalDatabaseTest {

    /**
     * Runs the callable on a fresh thread and waits for it, so the code under test sees a thread
     * with no DataContext yet; a thrown exception comes back wrapped by get.
     */
    private static <T> T onOtherThread(Callable<T> callable) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(callable).get();
        } finally {
            executor.shutdown();
        }
    }

    @Test
    public void connectSetsThenChecksTheSchemaVersion() throws Exception {
        assertFalse(ctx.isClosed());
        // Outside the jar the API has no schema version: it counts as "0".
        assertEquals("0", dsc.getStringDatabasePreference("SOLVELOR_SCHEMA_VERSION"));

        dsc.setDatabasePreference("SOLVELOR_SCHEMA_VERSION", "-1");
        dsc.close();
        // Connecting after the stored version was changed fails on both attempts, not only the
        // first.
        assertThrows(SchemaVersionException.class, () -> DataStoreCoordinator.coordinatorWithConnectionFile(connectionFile));
        assertThrows(SchemaVersionException.class, () -> DataStoreCoordinator.coordinatorWithConnectionFile(connectionFile));
    }

    @Test
    public void keepsPreferencesAcrossContexts() throws Exception {
        dsc.setDatabasePreference("key", "value");
        dsc.close();

        dsc = DataStoreCoordinator.coordinatorWithConnectionFile(connectionFile);
        assertEquals("value", dsc.getStringDatabasePreference("key"));
        dsc.removeDatabasePreference("key");
        assertNull(dsc.getStringDatabasePreference("key"));
    }

    @Test
    public void setsTheCentralPartitionByNameAndByNumber() throws Exception {
        assertNull(ctx.getCentralPartition());

        // The boot partition answers to the name test and to number 1, so both ways of setting
        // select it; the preference is removed in between so the second set starts from none.
        Solvelor.setCentralPartition(connectionFile, "test");
        ooAPObj boot = dsc.getContext().getAP();
        assertSame(boot, dsc.getContext().getCentralPartition());

        dsc.removeDatabasePreference("SOLVELOR_CENTRAL_PARTITION");
        Solvelor.setCentralPartition(connectionFile, 1L);
        assertSame(boot, dsc.getContext().getCentralPartition());

        assertThrows(SolvelorException.class, () -> Solvelor.setCentralPartition(connectionFile, "unknown"));
        assertThrows(SolvelorException.class, () -> Solvelor.setCentralPartition(connectionFile, 2L));
    }

    @Test
    public void givesOneCoordinatorAPathAndOneContextAThread() throws Exception {
        // A path with a /./ segment still leads to the coordinator made in setup.
        assertSame(dsc, DataStoreCoordinator.coordinatorWithConnectionFile(folder.getRoot() + "/./test.connection"));
        assertSame(ctx, dsc.getContext());
        DataContext other = onOtherThread(dsc::getContext);
        assertNotSame(ctx, other);
        assertFalse(other.isClosed());

        // close() closes a context in a transaction when its outermost transaction ends.
        other.beginTransaction();
        other.beginTransaction();
        // close runs on its own thread because it waits while other has transactions open; the
        // loop below waits until that thread is in a timed wait or has ended.
        Thread closer = new Thread(dsc::close);
        closer.start();
        while (closer.isAlive() && closer.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        // After two nested begins the first commit leaves depth 1, so nothing closes; the second
        // reaches depth 0, commits the session and performs the requested close, letting closer
        // finish.
        other.commitTransaction();
        assertFalse(other.isClosed());
        other.commitTransaction();
        closer.join();
        assertTrue(ctx.isClosed());
        assertTrue(other.isClosed());
    }

    @Test
    public void activateJoinsNewSessionsToItsConnection() throws Exception {
        String secondFile = DatabaseManager.createLocalDatabase("second", folder.getRoot().getPath(), "localhost", 0);
        DataStoreCoordinator second = DataStoreCoordinator.coordinatorWithConnectionFile(secondFile);
        try {
            // Before activate, a context made on a fresh thread does not share ctx's federated
            // database object.
            assertNotSame(ctx.getFD(), onOtherThread(dsc::getContext).getFD());
            dsc.activate();
            assertSame(ctx.getFD(), onOtherThread(dsc::getContext).getFD());
        } finally {
            second.close();
        }
    }
}
