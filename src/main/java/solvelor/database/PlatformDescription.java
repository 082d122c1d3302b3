package solvelor.database;

/**
 * <p>Where this platform keeps Objectivity/DB and Solvelor: the environment variables
 * OBJY_DIR and SOLVELOR_DIR.</p>
 */
public class PlatformDescription {

    public String getObjectivityDirectory() {
        return System.getenv("OBJY_DIR");
    }

    public String getSolvelorDirectory() {
        return System.getenv("SOLVELOR_DIR");
    }
}
