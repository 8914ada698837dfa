/*
 * Decodes single-line Base64 text with android.util.Base64; malformed input makes it throw
 * IllegalArgumentException.
 */
package bank.tools;

import android.util.Base64;

public final class BytesDecoder {
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
