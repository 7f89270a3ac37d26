package de.syritia.blaetterkatalog.android.bkapp.haxe.model;

import android.util.Base64;
import android.util.Log;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts with AES under the key this class holds. The encrypted form is Base64 text, so it can
 * be kept in a settings string; decrypt takes that text back to the plain bytes.
 */
public class HxCompatCryption {

    private static final String LOG_TAG = "HxCompatCryption";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final byte[] KEY = {
            0x62, 0x6b, 0x41, 0x70, 0x70, 0x2d, 0x48, 0x78, 0x43, 0x6f, 0x6d, 0x70, 0x61, 0x74, 0x31, 0x36
    };

    /** The Base64 text of the encrypted bytes, or null on failure. */
    public byte[] encrypt(final byte[] pPlain) {
        byte[] myResult = null;
        try {
            myResult = Base64.encode(createCipher(Cipher.ENCRYPT_MODE).doFinal(pPlain), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Log.e(LOG_TAG, "Can't encrypt: '" + e.getMessage() + "'.", e);
        }
        return myResult;
    }

    /** The plain bytes of Base64 text made by encrypt, or null on failure. */
    public byte[] decrypt(final byte[] pEncrypted) {
        byte[] myResult = null;
        try {
            myResult = createCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(pEncrypted, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(LOG_TAG, "Can't decrypt: '" + e.getMessage() + "'.", e);
        }
        return myResult;
    }

    private static Cipher createCipher(final int pMode) throws GeneralSecurityException {
        Cipher myCipher = Cipher.getInstance(TRANSFORMATION);
        myCipher.init(pMode, new SecretKeySpec(KEY, "AES"));
        return myCipher;
    }
}
