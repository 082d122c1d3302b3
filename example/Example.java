/*
 * Runs the library end to end against a throwaway local database: it makes a temporary folder and
 * a database in it, connects, stores and reads back a preference through a coordinator built from
 * the same connection file, then inserts a derived response on a new epoch and prints it. Teardown
 * runs in reverse, so the coordinator closes before its database is deleted.
 */
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import solvelor.DataContext;
import solvelor.DataStoreCoordinator;
import solvelor.DerivedResponse;
import solvelor.Epoch;
import solvelor.NumericData;
import solvelor.Solvelor;
import solvelor.database.DatabaseManager;

/**
 * Creates a database in a new temporary folder, keeps a preference and a derived response in it,
 * prints what it reads back, then deletes the database.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String directory = Files.createTempDirectory("solvelor-example").toString();
        String connectionFile = DatabaseManager.createLocalDatabase("example", directory, "localhost", 0);

        DataContext context = Solvelor.connect(connectionFile);
        System.out.println("Connected to " + connectionFile + ": context closed? " + context.isClosed());

        DataStoreCoordinator coordinator = DataStoreCoordinator.coordinatorWithConnectionFile(connectionFile);
        coordinator.setDatabasePreference("greeting", "Hello from the example");
        System.out.println("Preference greeting = " + coordinator.getStringDatabasePreference("greeting"));

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("window", "0.1-0.3 s");
        // The data holds four values with shape {4}, a single dimension, which matches the one
        // comma-free label "time"; "mV" is passed as the units.
        DerivedResponse response = new Epoch().insertDerivedResponse("Cropped",
                new NumericData(new double[] {0.5, 1.5, 2.5, 1.0}, new long[] {4}), "mV", parameters, "time");
        System.out.println("Derived response: " + response + ", derivation parameters " + response.getDerivationParameters()
                + ", at " + response.getSerializedLocation() + ", validation problems " + response.validate());

        System.out.println("Solvelor version " + Solvelor.getVersion() + ", schema version " + Solvelor.getSchemaVersion());

        coordinator.close();
        DatabaseManager.deleteLocalDatabase(connectionFile);
        // Files.delete removes only an empty directory, so this step comes after the database is
        // deleted.
        Files.delete(Paths.get(directory));
    }
}
