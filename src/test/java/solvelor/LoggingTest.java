/*
 * Checks that enabling logging for a file path writes a debug message to that file. It also checks
 * that after disabling logging to that path, later messages through the logger for the same path
 * no longer reach the file.
 */
package solvelor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void logsToAFileUntilDisabled() throws Exception {
        File file = new File(folder.getRoot(), "solvelor.log");
        Solvelor.enableLogging(LogLevel.DEBUG, file.getPath());
        Solvelor.getLogger(file.getPath()).debug("while enabled");
        Solvelor.disableLoggingToFile(file.getPath());
        // This error is a higher level than the debug message that got through, so its absence
        // shows the file was cut off, not filtered by level.
        Solvelor.getLogger(file.getPath()).error("after disabling");

        // The file is read only after both calls. The whole log text is the assertion message, so
        // a failure shows what was written.
        String log = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("while enabled"));
        assertFalse(log, log.contains("after disabling"));
    }
}
