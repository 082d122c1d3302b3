/*
 * Creates and deletes local databases by building command lines for tools under the platform's
 * tools directory and running them as child processes. Creation first resolves a connection file
 * path and makes sure its directory exists. It then creates the federation with a lock server and
 * a license file, and finally upgrades its schema from solvelor.schema. Each child's output is
 * read by two reader threads so the process cannot stall on a full pipe. A nonzero exit status
 * raises SolvelorException carrying the captured error output.
 */
package solvelor.database;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import solvelor.DataStoreCoordinator;
import solvelor.Solvelor;
import solvelor.SolvelorException;

public class DatabaseManager {
    private static DataStoreCoordinator existing = null;

    /**
     * Returns the connection file path it derived, so the caller can open the new database with
     * it.
     */
    public static String createLocalDatabase(String name, String directory, String lockserver, int fdid) {
        String connectionFile = getConnectionFile(name, directory);
        createLocalDatabase(getConnectionFile(name, directory), lockserver, fdid);

        return connectionFile;
    }

    /**
     * A name without a dot gets ".connection" appended: "lab" in "/data" gives
     * "/data/lab.connection", while "lab.conn" stays "/data/lab.conn".
     */
    protected static String getConnectionFile(String name, String directory) {
        String connectionFile = directory + File.separator + name;
        if(!name.contains(".")) {
            connectionFile = directory + File.separator + name + ".connection";
        }

        return connectionFile;
    }

    public static void createLocalDatabase(String connectionFile, String lockserver, int fdid) {


        String connectionCanonicalPath = getCanonicalConnectionPath(connectionFile);

        // The parent directory of the canonical path is created first, since the tool writes its
        // files there.
        File dir = new File(new File(connectionCanonicalPath).getParent());
        if(!dir.exists()) {
            dir.mkdirs();
        }
        PlatformDescription pd = new PlatformDescription();
        String objyDir = pd.getObjectivityDirectory();
        String solvelorDir = pd.getSolvelorDirectory();

        // When os.name contains "mac" or "darwin", the license file is taken from the tools
        // directory; otherwise it comes from the Solvelor directory.
        String uname = System.getProperty("os.name").toLowerCase();
        String oolicense = null;
        if (!uname.contains("darwin") && !uname.contains("mac")) {
            oolicense = solvelorDir + File.separator + "oolicense.txt";
        } else {
            oolicense = objyDir + File.separator + "oolicense.txt";
        }

        // The federation file sits beside the connection file and is named by the text before the
        // first dot, so "/data/lab.connection" gives "/data/lab.fdb".
        String fdFilePath = dir + File.separator + new File(connectionCanonicalPath).getName().split("\\.")[0] + ".fdb";
        String[] oonewfd;
        // A zero or negative fdid leaves out -fdnumber, so the tool chooses the number; a positive
        // fdid is passed through as text.
        if (fdid <= 0) {
            oonewfd = new String[]{
                    objyDir + File.separator + "bin" + File.separator + "oonewfd",
                    "-fdfilepath",
                    fdFilePath,
                    "-lockserverhost",
                    lockserver,
                    "-licensefile",
                    oolicense,
                    connectionCanonicalPath
            };
        } else {
            oonewfd = new String[]{
                    objyDir + File.separator + "bin" + File.separator + "oonewfd",
                    "-fdfilepath",
                    fdFilePath,
                    "-lockserverhost",
                    lockserver,
                    "-licensefile",
                    oolicense,
                    "-fdnumber",
                    Integer.toString(fdid),
                    connectionCanonicalPath

            };
        }

        runCommand(oonewfd);

        // The schema upgrade is reached only if oonewfd exited with status zero, because
        // runCommand throws otherwise.
        String[] ooschemaupgrade = {
                objyDir + File.separator + "bin" + File.separator + "ooschemaupgrade",
                "-infile",
                solvelorDir + File.separator + "solvelor.schema",
                connectionCanonicalPath
        };
        runCommand(ooschemaupgrade);
    }



    /**
     * Always appends ".connection", unlike getConnectionFile, which keeps names that already
     * contain a dot.
     */
    public static void deleteLocalDatabase(String dbName, String dbPath) {

        deleteLocalDatabase(dbPath + File.separator + dbName + ".connection");

    }

    public static void deleteLocalDatabase(String connectionFile) {
        PlatformDescription pd = new PlatformDescription();
        String[] oodeletefd = {
                pd.getObjectivityDirectory() + File.separator + "bin" + File.separator + "oodeletefd",
                "-force",
                connectionFile
        };

        runCommand(oodeletefd);
    }




    /**
     * Waits for the process to exit, then joins the stderr reader so the buffer holds all error
     * output before it goes into the exception message. Interruption and I/O failures are likewise
     * rethrown as unchecked SolvelorException.
     */
    protected static void runCommand(String[] cmd) {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(cmd);
            InputStreamHandler inputHandler = new InputStreamHandler(
                new InputStreamReader(p.getInputStream())
            );
            InputStreamHandler errHandler = new InputStreamHandler(
                new InputStreamReader(p.getErrorStream())
            );
            inputHandler.start();
            errHandler.start();
            try {
                final int err = p.waitFor();
                errHandler.join();

                if (err != 0) {
                    throw new SolvelorException("Unable to complete command: " + errHandler.getCaptureBuffer());
                }
            } catch (InterruptedException e) {
                throw new SolvelorException("Unable to complete command: " + e.getLocalizedMessage());
            }
        } catch (IOException e) {
            throw new SolvelorException("Communication with sub-process lost: " + e.getLocalizedMessage());
        }
    }

    /**
     * Paths containing "::" are returned unchanged and are not resolved on the local file system.
     * Other paths are made canonical, and an IOException from that is wrapped in
     * SolvelorException.
     */
    public static String getCanonicalConnectionPath(String path) {
        String connectionCanonicalPath = null;
        try {
            if (path.contains("::")) {
                connectionCanonicalPath = path;
            } else {
                connectionCanonicalPath = new File(path).getCanonicalPath();
            }
        } catch (IOException e) {
            throw new SolvelorException("Unable to find connection file.", e);
        }
        return connectionCanonicalPath;
    }


    /*
    * This utility class is used exclusively for dumping any stderr and stdout pipes from a separate
    * process spawned from the command line.
    */
    static class InputStreamHandler extends Thread {
        /**
         * Variable to store the underlying stream
         */
        private InputStreamReader stream;

        /**
         * Variable to store the captured buffer
         */
        private StringBuffer captureBuffer;

        public InputStreamReader getStream() {
            return stream;
        }

        public StringBuffer getCaptureBuffer() {
            return captureBuffer;
        }

        /**
         * Creates a stream handler and initializes the capture buffer
         * @param inputStream the stream to capture
         */
        InputStreamHandler(InputStreamReader inputStream) {
            // Initialize
            stream = inputStream;
            captureBuffer = new StringBuffer();
        }

        /**
         * Continuously pipes the underlying stream to the capture buffer
         */
        @Override
        public void run() {
            // Starting reading the stream
            try {
                int nextChar;
                // Reads one character at a time until read returns -1, which happens when the
                // process closes the pipe. On an IOException the error is logged and the thread
                // ends, keeping whatever was captured so far.
                while ((nextChar = getStream().read()) >= 0) {
                    getCaptureBuffer().append((char) nextChar);
                }
            } catch (IOException ioException) {
                Solvelor.getLogger().error(ioException.getLocalizedMessage());
            }
        }
    }
}
