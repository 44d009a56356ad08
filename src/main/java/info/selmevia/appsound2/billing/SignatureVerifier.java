package info.selmevia.appsound2.billing;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks purchase data against its signature with the app's RSA public key (SHA1withRSA).
 */
public class SignatureVerifier {

    /**
     * Builds an X.509 RSA public key from a Base64 string; a string that is not such a key
     * throws IllegalArgumentException.
     */
    public static PublicKey generatePublicKey(String base64Rsa) {
        try {
            byte[] decodedKey = Base64.decode(base64Rsa, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * False for a mismatch, a signature that is not Base64 or a null key.
     */
    public static boolean verify(PublicKey publicKey, String signedData, String base64Signature) {
        try {
            byte[] signatureBytes = Base64.decode(base64Signature, Base64.DEFAULT);
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            return sig.verify(signatureBytes);
        } catch (Exception e) {
            return false;
        }
    }
}
