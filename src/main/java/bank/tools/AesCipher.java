/*
 * Encrypts and decrypts byte data with AES in CBC mode using a key and IV fixed in the class,
 * turning cipher text into strings through BytesEncoder and back through BytesDecoder. The byte
 * methods use PKCS7 padding and return null instead of throwing when the cipher cannot be set up
 * or the data cannot be processed. encryptString instead zero-pads to the block size with no
 * cipher padding and returns a fixed marker string on failure.
 */
package bank.tools;

import android.annotation.SuppressLint;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {
    private final String transformation = "AES/CBC/PKCS7Padding";
    private final String keyString = "YOUR_AES_KEY_16B";
    /**
     * Built in the constructor from the UTF-8 bytes of keyString, which must come to 16, 24 or 32
     * bytes or cipher init fails and the byte methods return null.
     */
    private SecretKeySpec secretKey = null;
    private IvParameterSpec ivSpec;
    private byte[] ivBytes = {0x31, 0x32, 0x33, 0x34, 0x35, 0x36,
            0x37, 0x38, 0x39, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36};
    /**
     * Set only by encryptString; the other methods create their own Cipher per call.
     */
    Cipher cipher;

    public AesCipher() {
        byte[] key = null;
        try {
            key = keyString.getBytes("UTF-8");
            secretKey = new SecretKeySpec(key, "AES");
        } catch (UnsupportedEncodingException e) {
        }
        ivSpec = new IvParameterSpec(ivBytes);
    }

    @SuppressLint("TrulyRandom")
    private static byte[] encryptBytes(String transformation, SecretKey secretKey,
                                       IvParameterSpec ivSpec, byte[] input) {
        byte[] encrypted = null;
        try {
            // A new Cipher per call, so calls share no cipher state; any listed exception is
            // swallowed and null returned.
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            encrypted = cipher.doFinal(input);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidKeyException | InvalidAlgorithmParameterException
                | IllegalBlockSizeException | BadPaddingException e) {
        }
        return encrypted;
    }

    private static byte[] decryptBytes(String transformation, SecretKey secretKey,
                                       IvParameterSpec ivSpec, byte[] encrypted) {
        byte[] decrypted = null;
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            // Input that is not a whole number of blocks gives IllegalBlockSizeException and a
            // wrong key or damaged data usually gives BadPaddingException; both return null, only
            // the latter printed.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            decrypted = cipher.doFinal(encrypted);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidKeyException | InvalidAlgorithmParameterException
                | IllegalBlockSizeException e) {
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    public final String encryptToString(byte[] input) {
        return BytesEncoder.encode(encryptBytes(transformation, secretKey, ivSpec, input));
    }

    public final byte[] decryptToBytes(String str) {
        byte[] decoded, decrypted = null;
        try {
            // Any exception from decoding or decrypting is swallowed here and null returned.
            decoded = BytesDecoder.decode(str);
            decrypted = decryptBytes(transformation, secretKey, ivSpec,
                    decoded);
        } catch (Exception e) {

        }
        return decrypted;
    }

    public final String decryptToString(String str) {
        byte[] decoded, decrypted;
        // Unlike decryptToBytes, exceptions thrown by decoding are not caught here and reach the
        // caller; a null from decryption gives null.
        decoded = BytesDecoder.decode(str);
        decrypted = decryptBytes(transformation, secretKey, ivSpec, decoded);
        // Decrypted bytes become a String in the platform default charset.
        return decrypted == null ? null : new String(decrypted);
    }

    public final String encryptString(String plainText) {
        String encryptedText = "$%^&$ENCRYPTERROR";
        byte[] plainTextByteArray;
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            int blockSize = cipher.getBlockSize();
            // Text is encoded in the platform default charset, then copied into a zero-filled
            // array rounded up to a block multiple: with block size 16, 20 bytes give 20 + (16 -
            // 4) = 32, while 16 bytes stay 16.
            plainTextByteArray = plainText.getBytes();
            int plainTextLength = plainTextByteArray.length;
            // 补零到分组长度的整数倍
            if (plainTextLength % blockSize != 0) {
                plainTextLength = plainTextLength
                        + (blockSize - (plainTextLength % blockSize));
            }
            // Padding bytes are zeros, so decrypting this output yields the text followed by any
            // zero bytes added here, which the receiver must strip.
            byte[] plaintext = new byte[plainTextLength];
            System.arraycopy(plainTextByteArray, 0, plaintext, 0,
                    plainTextByteArray.length);
            byte[] keyBytes = keyString.getBytes("UTF-8");
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec("1234567890123456".getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            encryptedText = BytesEncoder.encode(cipher.doFinal(plaintext));
        } catch (Exception e) {
        }
        // On any exception the marker string assigned at the top is returned instead of cipher
        // text.
        return encryptedText;
    }
}
