/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, producing and consuming
 * Base64 text. The device-based pair takes its key from the first 16 characters of the device
 * identifier, which the constructor reads once. The user-based pair also mixes in the active
 * account's password on every call. Text encrypted by one pair decrypts only with the same pair
 * and the same key inputs. On any caught failure the error is logged and an empty string is
 * returned instead of an exception.
 */
package com.quadaza.mowbly.android.util;

import android.content.Context;
import android.util.Base64;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.log.Logger;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    private static final String TAG = "Encryption";

    private static Logger logger = Logger.getLogger();

    private final String ALGORITHM_KEY = "AES/ECB/PKCS5PADDING";

    /**
     * Every key in this class is cut from this value. An identifier shorter than 16 characters
     * makes substring throw StringIndexOutOfBoundsException, which none of the catch blocks
     * handle.
     */
    private String deviceId;

    public CryptoUtils(Context context) {
        this.deviceId = Mowbly.getAndroidUtils().getDeviceUniqueIdentifier(context);
    }

    /**
     * With an ASCII identifier the 16 characters become 16 key bytes, giving AES-128. The cipher
     * output is Base64-encoded with DEFAULT flags, which wrap lines. A null data or identifier
     * ends in the NullPointerException catch and yields an empty string.
     */
    public String deviceBasedEncrypt(String data) {
        String encryptedData = "";

        try {
            // Create a secret key spec from device unique id
            SecretKeySpec sks = new SecretKeySpec(deviceId.substring(0, 16).getBytes(), "AES");

            // Instantiate a encryption cipher object
            Cipher cipher = Cipher.getInstance(ALGORITHM_KEY);
            cipher.init(Cipher.ENCRYPT_MODE, sks);

            // Encrypt
            encryptedData = Base64.encodeToString(cipher.doFinal(data.getBytes()),
                    Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            logger.error(TAG, e.getMessage());
        } catch (NoSuchPaddingException e) {
            logger.error(TAG, e.getMessage());
        } catch (InvalidKeyException e) {
            logger.error(TAG, e.getMessage());
        } catch (IllegalBlockSizeException e) {
            logger.error(TAG, e.getMessage());
        } catch (BadPaddingException e) {
            logger.error(TAG, e.getMessage());
        } catch (NullPointerException e) {
            logger.error(TAG, e.getMessage());
        }

        return encryptedData;
    }

    /**
     * Reverses deviceBasedEncrypt with the same identifier-derived key. A wrong key or altered
     * text usually surfaces as BadPaddingException and returns an empty string. Input that is not
     * valid Base64 makes Base64.decode throw IllegalArgumentException, which is not caught.
     */
    public String deviceBasedDecrypt(String data) {
        String decryptedData = "";

        try {
            // Create a secret key spec from device unique id
            SecretKeySpec sks = new SecretKeySpec(deviceId.substring(0, 16).getBytes(), "AES");

            // Instantiate a decryption cipher object
            Cipher cipher = Cipher.getInstance(ALGORITHM_KEY);
            cipher.init(Cipher.DECRYPT_MODE, sks);

            // Decrypt
            decryptedData = new String(cipher.doFinal(Base64
                    .decode(data.getBytes(), Base64.DEFAULT)), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error(TAG, e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            logger.error(TAG, e.getMessage());
        } catch (NoSuchPaddingException e) {
            logger.error(TAG, e.getMessage());
        } catch (InvalidKeyException e) {
            logger.error(TAG, e.getMessage());
        } catch (IllegalBlockSizeException e) {
            logger.error(TAG, e.getMessage());
        } catch (BadPaddingException e) {
            logger.error(TAG, e.getMessage());
        } catch (NullPointerException e) {
            logger.error(TAG, e.getMessage());
        }

        return decryptedData;
    }

    /**
     * The key is the first 8 characters of password-plus-device-id, followed by the first 8
     * characters of the device id. A password of 8 or more characters contributes its first 8, and
     * a shorter one is topped up from the id: password "abc" and id "0123456789..." give
     * "abc01234" + "01234567". No active account, or a null password, ends in the
     * NullPointerException catch and an empty result.
     */
    public String userBasedEncrypt(String data) {
        String encryptedData = "";

        try {
            // Get active user account for encryption/decryption
            UserAccount userAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();

            // Create a secret key spec from the user password and device unique id
            SecretKeySpec sks = new SecretKeySpec(userAccount.getPassword().concat(deviceId).substring(0, 8)
                    .concat(deviceId.substring(0, 8)).getBytes(), "AES");

            // Instantiate a encryption cipher object
            Cipher cipher = Cipher.getInstance(ALGORITHM_KEY);
            cipher.init(Cipher.ENCRYPT_MODE, sks);

            // Encrypt
            encryptedData = Base64.encodeToString(cipher.doFinal(data.getBytes()),
                    Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            logger.error(TAG, e.getMessage());
        } catch (NoSuchPaddingException e) {
            logger.error(TAG, e.getMessage());
        } catch (InvalidKeyException e) {
            logger.error(TAG, e.getMessage());
        } catch (IllegalBlockSizeException e) {
            logger.error(TAG, e.getMessage());
        } catch (BadPaddingException e) {
            logger.error(TAG, e.getMessage());
        } catch (NullPointerException e) {
            logger.error(TAG, e.getMessage());
        }

        return encryptedData;
    }

    /**
     * Decryption needs the same active account password that was used at encryption time. After a
     * password change the derived key differs, and decryption yields an empty string.
     */
    public String userBasedDecrypt(String data) {
        String decryptedData = "";

        try {
            // Get active user account for encryption/decryption
            UserAccount userAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();

            // Create a secret key spec from the user password and device unique id
            SecretKeySpec sks = new SecretKeySpec(userAccount.getPassword().concat(deviceId).substring(0, 8)
                    .concat(deviceId.substring(0, 8)).getBytes(), "AES");

            // Instantiate a decryption cipher object
            Cipher cipher = Cipher.getInstance(ALGORITHM_KEY);
            cipher.init(Cipher.DECRYPT_MODE, sks);

            // Decrypt
            decryptedData = new String(cipher.doFinal(Base64
                    .decode(data.getBytes(), Base64.DEFAULT)), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error(TAG, e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            logger.error(TAG, e.getMessage());
        } catch (NoSuchPaddingException e) {
            logger.error(TAG, e.getMessage());
        } catch (InvalidKeyException e) {
            logger.error(TAG, e.getMessage());
        } catch (IllegalBlockSizeException e) {
            logger.error(TAG, e.getMessage());
        } catch (BadPaddingException e) {
            logger.error(TAG, e.getMessage());
        } catch (NullPointerException e) {
            logger.error(TAG, e.getMessage());
        }

        return decryptedData;
    }
}
