/*
 * Tests licensing against the temporary database from LocalDatabaseTest. Here licenseDatabase
 * fails with a fixed message prefix and leaves the lab, institution and license preferences unset,
 * so verifying the database then fails on the missing lab name. A second test signs the license
 * name with a fresh RSA key pair. Verification must accept that signature for the same institution
 * and lab, whether it is given the key itself or the key's encoded bytes, and must reject it for
 * another lab.
 */
package solvelor.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;

import solvelor.LocalDatabaseTest;
import solvelor.SolvelorException;

public class LicenseUtilitiesTest extends LocalDatabaseTest {

    @Test
    public void refusesToLicenseWithoutThePublicKey() {
        SolvelorException e = assertThrows(SolvelorException.class,
                () -> LicenseUtilities.licenseDatabase(dsc, "Institution", "Lab", "license"));
        assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to license database: "));
        // A failed licensing attempt must not leave any of the three preferences partly written.
        assertNull(dsc.getStringDatabasePreference(LicenseUtilities.SOLVELOR_LAB_NAME_KEY));
        assertNull(dsc.getStringDatabasePreference(LicenseUtilities.SOLVELOR_INSTITUTION_NAME_KEY));
        assertNull(dsc.getStringDatabasePreference(LicenseUtilities.SOLVELOR_LICENSE_KEY));

        e = assertThrows(SolvelorException.class, () -> LicenseUtilities.verifyLicense(dsc));
        // With nothing stored, verifying the database fails, and the message names the missing lab
        // name.
        assertTrue(e.getMessage(), e.getMessage().startsWith("No lab name set in preferences! "));
    }

    @Test
    public void verifiesALicenseSignedForTheInstitutionAndLab() throws Exception {
        // A fresh key pair for each run means the test needs no stored key. The license is the
        // Base64 of a SHA256withRSA signature over the UTF-8 bytes of the license name.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(LicenseUtilities.generateLicenseName("Institution", "Lab").getBytes(StandardCharsets.UTF_8));
        String license = Base64.getEncoder().encodeToString(signature.sign());

        // The signed name joins the institution, the lab and Solvelor with ::, so Institution and
        // Lab give Institution::Lab::Solvelor.
        assertEquals("Institution::Lab::Solvelor", LicenseUtilities.generateLicenseName("Institution", "Lab"));
        assertTrue(LicenseUtilities.verifyLicense("Institution", "Lab", license, keys.getPublic()));
        // The stream form is fed the key's encoded bytes, which for a JDK RSA public key are in
        // X.509 format.
        assertTrue(LicenseUtilities.verifyLicense("Institution", "Lab", license,
                new ByteArrayInputStream(keys.getPublic().getEncoded())));
        // Another lab gives the name Institution::Other lab::Solvelor, which the same signature
        // does not match.
        assertFalse(LicenseUtilities.verifyLicense("Institution", "Other lab", license, keys.getPublic()));
    }
}
