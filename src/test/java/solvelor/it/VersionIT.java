package solvelor.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import solvelor.Solvelor;

/**
 * Runs against the packaged jar (maven-failsafe-plugin), whose manifest carries the versions;
 * its own package keeps package solvelor defined from the jar.
 */
public class VersionIT {

    @Test
    public void readsTheVersionsFromTheJarManifest() {
        // Set by the build. The version need only begin it; the build number must equal it whole.
        String projectVersion = System.getProperty("project.version");
        assertTrue(Solvelor.getVersion(), projectVersion.startsWith(Solvelor.getVersion()));
        assertEquals(projectVersion, Solvelor.getBuildNumber());
        assertEquals(System.getProperty("solvelor.schema.version"), Solvelor.getSchemaVersion());
    }
}
