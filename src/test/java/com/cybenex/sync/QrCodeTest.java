/*
 * Round-trips text through QrCode.encode and QrDecoder.decode, and checks how ApprovalPayload
 * reads login links. The decode helper turns an encoded bitmap into the gray array the decoder
 * takes, so each check goes image to text.
 */
package com.cybenex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeTest {

    @Test
    public void loginQrImageDecodesBackToItsCodes() {
        // "%20" in the verify parameter is a space, which parseVerifyCode must decode to "48 29".
        String login = "kjlogin://approve?code=K7Q-29XD&verify=" + "48%2029";
        StringBuilder longText = new StringBuilder("kjlogin://approve?verify=1&code=");
        // Grows from 32 to 104 characters, long enough to need a larger version.
        while (longText.length() < 100) {
            longText.append("abc123");
        }
        for (String text : new String[] {login, longText.toString()}) {
            QrDecoder.Result result = decode(QrCode.encode(text, 260));
            assertEquals(text, result.text);
            // Both texts need more than version 1, so the decoder is tested beyond the smallest
            // size.
            assertTrue(result.version > 1);
        }
        // Turned a quarter, a half or three quarters round in the image, the code still reads.
        Bitmap upright = QrCode.encode(login, 260);
        for (int degrees : new int[] {90, 180, 270}) {
            Matrix turn = new Matrix();
            turn.setRotate(degrees);
            // Rotates the whole bitmap about its origin with the matrix, keeping the same pixel
            // size.
            Bitmap turned = Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), turn, false);
            assertEquals(degrees + "°", login, decode(turned).text);
        }
        ApprovalPayload payload = ApprovalPayload.parse(decode(QrCode.encode(login, 260)).text);
        assertEquals("K7Q-29XD", payload.pairingCode);
        assertEquals("48 29", ApprovalPayload.parseVerifyCode(login));
        // Parameter order does not matter; a missing verify code reads as null.
        assertEquals("x", ApprovalPayload.parse(" kjlogin://approve?verify=1&code=x\n").pairingCode);
        assertNull(ApprovalPayload.parseVerifyCode("kjlogin://approve?code=x"));
        // Wrong scheme, wrong host, empty code, plain text and null all read as null from both
        // parsers.
        for (String other : new String[] {"https://approve?code=x", "kjlogin://pair?code=x",
                "kjlogin://approve?code=&verify=1", "hello", null}) {
            assertNull(other, ApprovalPayload.parse(other));
            assertNull(other, ApprovalPayload.parseVerifyCode(other));
        }
    }

    @Test
    public void alphanumericVersion10CodeDecodes() {
        // 300 alphanumeric characters at level M need version 10, whose character count is 11 bits.
        StringBuilder text = new StringBuilder();
        while (text.length() < 300) {
            // 45 characters, the full alphanumeric set, truncated below to exactly 300.
            text.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:");
        }
        text.setLength(300);
        QrDecoder.Result result = decode(QrCode.encode(text.toString(), 260));
        assertEquals(text.toString(), result.text);
        assertEquals(10, result.version);
    }

    private static QrDecoder.Result decode(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        int[] gray = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            // The gray level is the plain average of red, green and blue, 0 to 255; alpha is
            // dropped.
            gray[i] = (((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff)) / 3;
        }
        return QrDecoder.decode(gray, w, h);
    }
}
