package solvelor.license;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

import solvelor.DataStoreCoordinator;
import solvelor.Solvelor;
import solvelor.SolvelorException;
import solvelor.utils.StreamUtilities;

/**
 * This class is used exclusively for validating an input solvelor.license file.  A valid solvelor.license file is one
 * which was created using the private key (and the standard public key) for the Solvelor data management framework.
 */
public final class LicenseUtilities implements LicenseVerifier {
    /**
     * Preference keys under which the lab name, institution name and license text are stored in
     * the database.
     */
    public static String SOLVELOR_LAB_NAME_KEY = "SOLVELOR_LAB_NAME";
    public static String SOLVELOR_INSTITUTION_NAME_KEY = "SOLVELOR_INSTITUTION_NAME";
    public static String SOLVELOR_LICENSE_KEY = "SOLVELOR_LICENSE";

    /**
     * The three preferences are checked in the order lab, institution, license. The first one
     * missing throws a SolvelorException, not a LicenseVerificationException, so the signature is
     * never checked.
     */
    public static boolean verifyLicense(DataStoreCoordinator dsc) throws LicenseVerificationException {
        String lab = null;
        String institution = null;
        String licenseText = null;

        // Get the lab name
        lab = dsc.getStringDatabasePreference(SOLVELOR_LAB_NAME_KEY);
        if (lab == null) {
            throw new SolvelorException("No lab name set in preferences! " +
                                       "Please solvelor.license the database with the proper lab name");
        }

        // Get the institution name
        institution = dsc.getStringDatabasePreference(SOLVELOR_INSTITUTION_NAME_KEY);
        if (institution == null) {
            throw new SolvelorException("No institution name set in preferences! " +
                                       "Please solvelor.license the database with the proper institution name");
        }

        // Get the license text
        licenseText = dsc.getStringDatabasePreference(SOLVELOR_LICENSE_KEY);
        if (licenseText == null) {
            throw new SolvelorException("No solvelor.license set in preferences! " +
                                       "Please solvelor.license the database with the proper solvelor.license file");
        }

        // Actually verify
        return verifyLicense(institution, lab, licenseText);
    }

    /**
     * @param lab           The lab name as enter in the solvelor.license
     * @param licenseCode   The solvelor.license data
     * @return Boolean indicating if the solvelor.license data is valid or not.
     */
    public static boolean verifyLicense(String institution, String lab, String licenseCode)
            throws LicenseVerificationException {

        InputStream is = null;

        // Check if running from IntelliJ
        if (System.getProperty("RUNNING_FROM_INTELLIJ") != null ) {
            try {
                String resourcesPath = "../resources";
                is = new FileInputStream(resourcesPath + "/solvelor-production-public-key.der");
            } catch (FileNotFoundException e) {
                throw new LicenseVerificationException("Unable to read public key", e);
            }
        }
        else {
            String license = "solvelor-production-public-key.der";

            is = LicenseUtilities.class.getClassLoader().getResourceAsStream(license);
            // A missing classpath resource is only logged, and the null stream is still passed on.
            if(is == null) {
                Solvelor.getLogger().debug("Couldn't load public key");
            }
            else {
                Solvelor.getLogger().debug("Successfully loaded public key");
            }
        }

        // Every checked crypto or I/O failure is turned into the same
        // LicenseVerificationException, with the original cause kept.
        try {
            return verifyLicense(institution, lab, licenseCode, is);
        } catch (SignatureException e) {
            throw new LicenseVerificationException("Unable to verify database license", e);
        } catch (IOException e) {
            throw new LicenseVerificationException("Unable to verify database license", e);
        } catch (NoSuchProviderException e) {
            throw new LicenseVerificationException("Unable to verify database license", e);
        } catch (InvalidKeyException e) {
            throw new LicenseVerificationException("Unable to verify database license", e);
        } catch (InvalidKeySpecException e) {
            throw new LicenseVerificationException("Unable to verify database license", e);
        } catch (NoSuchAlgorithmException e) {
            throw new LicenseVerificationException("Unable to verify database license", e);
        }
    }

    /**
     * @param lab The lab name as enter in the solvelor.license
     * @param licenseText The solvelor.license data
     * @param is The input stream pointing to the DER-encoded X.509 public key
     * @return A boolean indicating if the solvelor.license data is valid or not.
     * @throws java.io.IOException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.spec.InvalidKeySpecException
     * @throws java.security.SignatureException
     * @throws java.security.InvalidKeyException
     */
    protected static boolean verifyLicense(String institution, String lab, String licenseText, InputStream is)
            throws IOException,
            NoSuchAlgorithmException,
            InvalidKeySpecException,
            SignatureException,
            InvalidKeyException,
            NoSuchProviderException {

        // Read the public key bytes
        ByteArrayOutputStream byteOutput = StreamUtilities.getByteOutput(is, 4096);
        // The key bytes must be a DER-encoded X.509 RSA public key, or generatePublic throws
        // InvalidKeySpecException.
        byte[] buf = byteOutput.toByteArray();

        KeyFactory kf = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec spec = new X509EncodedKeySpec(buf);
        PublicKey key = kf.generatePublic(spec);

        return verifyLicense(institution, lab, licenseText, key);
    }


    /**
     * @param lab The lab name as enter in the solvelor.license
     * @param licenseText The solvelor.license data
     * @param pubk a public key.
     * @return A boolean indicating if the solvelor.license data is valid or not.
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.SignatureException
     * @throws java.security.InvalidKeyException
     */
    protected static boolean verifyLicense(String institution, String lab, String licenseText, PublicKey pubk)
            throws NoSuchProviderException, NoSuchAlgorithmException, SignatureException, InvalidKeyException {

        byte[] seed = generateSeed(institution, lab);
        // The stored license text is Base64. The decoded bytes are the raw signature.
        byte[] licenseBytes = Base64.decodeBase64(StringUtils.getBytesUtf8(licenseText));

        // The signature covers only the seed, which is built from the institution and lab names.
        // Altering either name therefore makes verification fail.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(pubk);
        signature.update(seed);
        // A signature that does not match returns false rather than throwing. Badly encoded
        // signature bytes can still throw SignatureException.
        return signature.verify(licenseBytes);

    }

    /**
     * @param lab The lab name as entered in the lab solvelor.license
     * @return The generated key string to be placed into the database on creation.
     */
    public static String generateLicenseName(String institution, String lab) {
        // Produces exactly the string that generateSeed signs: "Acme" and "Lab1" give
        // "Acme::Lab1::Solvelor".
        return institution + "::" + lab + "::Solvelor";
    }

    /**
     * Builds the UTF-8 bytes that the license signature is computed over.
     */
    protected static byte[] generateSeed(String institution, String lab) {
        // This must match the format used when the license was signed. Changing the separator or
        // the suffix makes every existing license fail to verify.
        String s = institution + "::" + lab + "::Solvelor";
        return s.getBytes(Charset.forName("UTF-8"));
    }


    /**
     * This method is responsible for actually licensing the database with the proper solvelor.license information.
     * The solvelor.license information is stored inside of the database proper to be retrieved as needed.
     * @param   dataStoreCoordinator The DataStoreCoordinator to be licensed
     * @param   institution A String representing the institution name field of the
     *                      solvelor.license string
     * @param   group A String representing the lab name field of the solvelor.license string
     * @param   licenseText A String containing the actual solvelor.license
     */
    public static void licenseDatabase(DataStoreCoordinator dataStoreCoordinator, String institution, String group, String licenseText) {
        // The license text is stored without being verified here.
        dataStoreCoordinator.licenseDatabase(institution, group, licenseText, false);
    }

    /**
     * Instance entry point for LicenseVerifier; it delegates to the static preference-free check.
     */
    @Override
    public boolean verifySolvelorLicense(String institution, String lab, String licenseText) {
        return verifyLicense(institution, lab, licenseText);
    }
}
