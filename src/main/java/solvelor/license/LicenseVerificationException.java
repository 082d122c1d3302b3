package solvelor.license;

/**
 * <p>Thrown when a license cannot be verified.</p>
 */
public class LicenseVerificationException extends LicenseException {

    public LicenseVerificationException(String message) {
        super(message, null);
    }

    public LicenseVerificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
