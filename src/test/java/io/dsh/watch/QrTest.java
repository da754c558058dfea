/*
 * Checks Qr.encode against the ZXing reader at levels L and M for versions 1 to 10. Text filled to
 * exactly each version's byte capacity must give a matrix of 17 + 4v modules that decodes back to
 * the same text, and one byte past version 10 gives null.
 */
package io.dsh.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Map;

import org.junit.Test;

public class QrTest {
    /** Byte-mode capacity of versions 1 to 10, at L and at M. */
    private static final int[][] CAPACITY = {
            {17, 32, 53, 78, 106, 134, 154, 192, 230, 271},
            {14, 26, 42, 62, 84, 106, 122, 152, 180, 213}};

    @Test
    public void everyVersionDecodesAtLAndM() throws Exception {
        for (int ecl : new int[] {Qr.L, Qr.M}) {
            for (int v = 1; v <= 10; v++) {
                String text = ("http://192.168.2.106:8788/" + "x".repeat(300)).substring(0, CAPACITY[ecl][v - 1]);
                boolean[][] m = Qr.encode(text, ecl);
                assertEquals(17 + 4 * v, m.length);
                assertEquals("version " + v + " ecl " + ecl, text, decode(m));
            }
            assertNull(Qr.encode("x".repeat(CAPACITY[ecl][9] + 1), ecl));
        }
    }

    private static String decode(boolean[][] m) throws Exception {
        // Mirrors the app's bitmap at one pixel per module with a 4-module quiet zone; for
        // example, 21 modules give 29 pixels, and PURE_BARCODE suits such an unskewed image.
        int n = m.length + 8;
        int[] pixels = new int[n * n];
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                boolean dark = y >= 4 && x >= 4 && y < n - 4 && x < n - 4 && m[y - 4][x - 4];
                pixels[y * n + x] = dark ? 0xff000000 : 0xffffffff;
            }
        }
        RGBLuminanceSource source = new RGBLuminanceSource(n, n, pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
