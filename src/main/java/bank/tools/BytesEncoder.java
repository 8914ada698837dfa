/*
 * Encodes bytes as Base64 with NO_WRAP, so the output contains no line breaks.
 */
package bank.tools;

import android.util.Base64;

public final class BytesEncoder {
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
