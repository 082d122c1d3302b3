/*
 * Checks license text for an institution and lab, answering true or false.
 */
package solvelor.license;

/**
 * <p>Verifies Solvelor licenses.</p>
 */
public interface LicenseVerifier {
    boolean verifySolvelorLicense(String institution, String lab, String licenseText);
}
