/*
 * Encrypts strings for the app and returns the ciphertext as lowercase hex, with null on any
 * failure. AES encryption uses a 16-byte key taken from a SecureRandom seeded with a fixed
 * password. Blowfish encryption uses one line, picked at random, of a raw text resource as its
 * key. Both encryptors share convertToHex, and the private decrypt turns a hex string back into
 * bytes before running Blowfish in decrypt mode.
 */
package jp.ne.melriro.messenger.domain.utils;

import java.security.Key;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.data.repository.RepositoryManager;

import org.apache.commons.codec.binary.Hex;

/**
 * Utility that supports encrypting
 */
public class SecurityUtils {
    private final static boolean LOG = true;
    private final static String TAG = SecurityUtils.class.getSimpleName();

    /**
     * Byte count passed to createKey, so the AES key is 16 bytes, that is 128 bits.
     */
    private final static int KEY_LENGTH_BYTES_AES = 16;
    private final static int KEY_LENGTH_BITS = 128;

    private SecurityUtils() {
    }

    public static String encryptWithAES(String param) {
        if (LOG) Logger.d(TAG, "encryptWithAES");
        // The key bytes come from createKey, so this method never reads the key resource that the
        // Blowfish path uses.
        Key secureKey = createKey("PLACEHOLDER_KEY", KEY_LENGTH_BYTES_AES, "AES");
        String encrypted = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secureKey);
            // String.getBytes uses the platform default charset, and the result is hex, so 16
            // cipher bytes become 32 characters.
            encrypted = convertToHex(cipher.doFinal(param.getBytes()));
        } catch (Exception e) {
            Logger.d(TAG, e.getMessage());
            e.printStackTrace();
        }
        return encrypted;
    }

    static String encryptWithBLOWFISH(String param){
        if(LOG) Logger.d(TAG, "encryptWithBLOWFISH");

        String encrypted = null;
        try {
            //Read password from resource
            RepositoryManager rManger = new RepositoryManager(AppModule.getContext(), null);
            String password = rManger.readRawTextData(R.raw.key);
            // Each line of the resource is a candidate key; String.split drops trailing empty
            // strings, so a final newline adds no empty key.
            String[] keyArray = password.split("\n");
            Random rd = new Random();
            // nextInt(n) returns 0 to n-1, so a resource with three lines yields index 0, 1 or 2.
            int keyNumber = rd.nextInt(keyArray.length);

            password = keyArray[keyNumber];
            SecretKeySpec keySpec = new SecretKeySpec(password.getBytes(), "Blowfish");

            Cipher cipher = Cipher.getInstance("Blowfish");
            byte[] iv = new byte[cipher.getBlockSize()];
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(iv);

            //IVの生成
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);

            //テキスト暗号化
            encrypted = convertToHex(cipher.doFinal(param.getBytes()));
            if(LOG) Logger.d(TAG, "encryptWithBlowfish param = " + encrypted);
        } catch (Exception e){
            // On failure the error goes to the app log and null is returned.
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_encryption), false);
            if(LOG) Logger.e(TAG, e.getMessage());
        }
        return encrypted;
    }

    private static void decrypt(String param){
        String decrypted = null;
        try {
            SecretKeySpec blowfishKey = new SecretKeySpec("PLACEHOLDER_KEY".getBytes(), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.DECRYPT_MODE, blowfishKey);

            // hex string -> bytes
            String _param = param.toUpperCase();
            // Two hex characters make one byte; an odd-length input drops its last character
            // because the division rounds down.
            byte[] bytes = new byte[_param.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                int index = i * 2;
                // Parses a pair in base 16, for example "0a" upper-cased to "0A" gives 10.
                int j = Integer.parseInt(_param.substring(index, index + 2), 16);
                bytes[i] = (byte) j;
            }
            byte[] rawRet = cipher.doFinal(bytes);
            decrypted = new String(rawRet);
            if (LOG) Logger.d(TAG, "decrypt = " + decrypted);
        } catch (Exception e) {
            if(LOG) Logger.e(TAG, e.getMessage());
        }
    }

    private static Key createKey(String password, int keyLength, String aesKeyName) {
        // The SecureRandom is seeded with the password bytes before any output is drawn.
        SecureRandom secureRandom = new SecureRandom(password.getBytes());
        byte[] keyBytes = new byte[keyLength];
        secureRandom.nextBytes(keyBytes);
        return new SecretKeySpec(keyBytes, aesKeyName);
    }

    private static String convertToHex(byte[] binaryByteArray) {
        // Each byte becomes two hex characters, for example {0x1F, 0xA0} gives "1fa0".
        return new String(Hex.encodeHex(binaryByteArray)).toLowerCase(Locale.ENGLISH);
    }
}
