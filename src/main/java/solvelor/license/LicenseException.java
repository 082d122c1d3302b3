package solvelor.license;

import solvelor.SolvelorException;

/**
 * <p>Thrown when a database cannot be licensed.</p>
 */
public class LicenseException extends SolvelorException {

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
