/*
 * Tests AesCipher's byte and string round trips and HeightChangedLayout's height callback. The
 * padding check does not use AesCipher to decrypt. It decrypts encryptString output itself with
 * AES/CBC/NoPadding, a fixed key and IV, and BytesDecoder, so any padding bytes stay visible in
 * the plain text.
 */
package bank.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void aesRoundTripAndZeroPaddedEncryptString() throws Exception {
        AesCipher aes = new AesCipher();
        String sealed = aes.encryptToString("会议 room 42".getBytes("UTF-8"));
        // Only shows the text was transformed, not what format the result has.
        assertNotEquals("会议 room 42", sealed);
        assertEquals("会议 room 42", new String(aes.decryptToBytes(sealed), "UTF-8"));
        assertEquals("会议 room 42", aes.decryptToString(sealed));
        assertNull(aes.decryptToString(BytesEncoder.encode(new byte[16]))); // bad padding

        // encryptString pads with zero bytes to the block size, not with PKCS7
        String padded = aes.encryptString("abc");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("YOUR_AES_KEY_16B".getBytes("UTF-8"), "AES"),
                new IvParameterSpec("1234567890123456".getBytes()));
        byte[] plain = cipher.doFinal(BytesDecoder.decode(padded));
        byte[] expected = new byte[16];
        System.arraycopy("abc".getBytes(), 0, expected, 0, 3);
        // "abc" is 3 bytes, so 13 zero bytes complete the 16-byte block. PKCS7 would have filled
        // those 13 bytes with the value 13, and this comparison would fail.
        assertArrayEquals(expected, plain);
        // The 17-byte input is one byte past a block, so zero padding rounds it up to two blocks:
        // 32 bytes.
        assertEquals(32, cipher.doFinal(BytesDecoder.decode(aes.encryptString("0123456789abcdef0"))).length);
    }

    @Test
    public void heightChangedLayoutReportsNewAndOldHeight() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HeightChangedLayout layout = new HeightChangedLayout(context);
        final int[] heights = new int[2];
        // Two reports are expected, one per height change: 0 to 1800, then 1800 to 1000.
        final CountDownLatch reported = new CountDownLatch(2);
        layout.setLayoutSizeChangedListener(new HeightChangedLayout.SizeChangedListener() {
            @Override
            public void onHeightChanged(int height, int oldHeight) {
                heights[0] = height;
                heights[1] = oldHeight;
                reported.countDown();
            }
        });
        layout.layout(0, 0, 100, 1800);
        Thread.sleep(200);
        layout.layout(0, 0, 100, 1000);
        // await returns once both reports arrived. heights then holds the second one: new height
        // 1000, old height 1800.
        assertTrue(reported.await(2, TimeUnit.SECONDS));
        assertEquals(1000, heights[0]);
        assertEquals(1800, heights[1]);
    }
}
