/*
 * Starts the config page through SoloConfig and lays out a centered column: with an address, it
 * shows a caption, the address as a QR code and the address as text; with null, it shows just a
 * no-network line. Each save that SoloConfig reports rewrites the status line with the model, and
 * onDestroy stops the page.
 */
package io.dsh.watch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Starts the solo config page and shows its address, as text and as a QR code. */
public final class MainActivity extends Activity {
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        status = text("");
        // runOnUiThread moves the text change onto the UI thread, whatever thread onSaved runs on.
        SoloConfig.setListener(new SoloConfig.Listener() {
            public void onSaved(String baseUrl, String apiKey, final String model) {
                runOnUiThread(new Runnable() {
                    public void run() { status.setText("已保存：" + model); }
                });
            }
        });
        String url = SoloConfig.start(this);
        if (url == null) {
            status.setText("手表没有网络");
        } else {
            root.addView(text("手机扫码配置"));
            ImageView qr = new ImageView(this);
            qr.setImageBitmap(qrBitmap(url));
            root.addView(qr);
            root.addView(text(url));
        }
        // The status line is added last so it sits under the QR code and address.
        root.addView(status);
        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        // Stopping releases the page's port so a later activity can bind it again.
        SoloConfig.stop();
        super.onDestroy();
    }

    private TextView text(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(Color.WHITE);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    /** Dark modules on white with a 4-module quiet zone, scaled by whole pixels. */
    private Bitmap qrBitmap(String url) {
        boolean[][] m = Qr.encode(url, Qr.M);
        int n = m.length + 8;
        Bitmap bm = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.WHITE);
        for (int y = 0; y < m.length; y++) {
            for (int x = 0; x < m.length; x++) {
                if (m[y][x]) {
                    bm.setPixel(x + 4, y + 4, Color.BLACK);
                }
            }
        }
        // For example, a 21-module code gives n = 29; on a 320-pixel-wide screen 320*2/3/29 = 7,
        // so the image is 203 pixels, and filtering stays off to keep modules sharp.
        int scale = Math.max(1, getResources().getDisplayMetrics().widthPixels * 2 / 3 / n);
        return Bitmap.createScaledBitmap(bm, n * scale, n * scale, false);
    }
}
