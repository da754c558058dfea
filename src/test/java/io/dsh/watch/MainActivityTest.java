package io.dsh.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String BASE = "http://127.0.0.1:8790/v1";
    private static final String KEY = "sk-test-key-1234";
    /**
     * This is static because the stub's server is never stopped, and starting it a second time in
     * the same JVM would fail to bind port 8790.
     */
    private static boolean providerUp;
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        if (!providerUp) {
            // The stub is loaded by name from the default package, so it must be on the test
            // classpath; the argument maps KEY to two model ids.
            Class.forName("ModelsServer").getMethod("main", String[].class)
                    .invoke(null, (Object) new String[] {"8790", KEY + "=model1,model2"});
            providerUp = true;
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    @Test
    public void phoneFetchesModelsAndSavesToWatch() throws Exception {
        String form = get();
        assertTrue(form.contains("DeepSeek") && form.contains("name=base value=\"\""));

        // fetch=1 asks the page to pull the provider's model list, and the options it renders must
        // include model2.
        String fetched = post("base", BASE, "key", KEY, "model", "", "fetch", "1");
        assertTrue(fetched.contains("已从云端取到 2 个"));
        assertTrue(fetched.contains("<option value=\"model2\">model2</option>"));

        String saved = post("base", BASE, "key", KEY, "model", "model2");
        assertTrue(saved.contains("已保存") && saved.contains("看到 2 个模型"));
        SharedPreferences sp = controller.get().getSharedPreferences("dshwatch", 0);
        assertEquals(BASE, sp.getString("soloBase", null));
        assertEquals(KEY, sp.getString("soloKey", null));
        assertEquals("model2", sp.getString("soloModel", null));
        assertEquals("solo", sp.getString("mode", null));
        // Idling the main looper runs the runOnUiThread task posted by the save listener, so the
        // status text then holds the model name.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StartWatch.texts(controller.get().getWindow().getDecorView()).contains("model2"));

        String again = get();
        // The reloaded form repeats the base URL but masks the key to its first three and last
        // four characters.
        assertTrue(again.contains("value=\"" + BASE + "\"") && again.contains("sk-****1234"));
        assertTrue(!again.contains(KEY));
    }

    @Test
    public void badKeyShowsProviderError() throws Exception {
        String page = post("base", BASE, "key", "sk-wrong-key-0000", "model", "", "fetch", "1");
        assertTrue(page.contains("HTTP 401"));
        assertTrue(!page.contains("<option value=\"model1\""));
    }

    @Test
    public void saveRefusesMissingFields() throws Exception {
        assertTrue(post("base", "", "key", KEY, "model", "model1").contains("Base URL 还是空的"));
        assertTrue(post("base", BASE, "key", "", "model", "model1").contains("还没有 API Key"));
        assertTrue(post("base", BASE, "key", KEY, "model", "").contains("先点「从云端获取模型」，再选一个"));

        assertTrue(post("base", BASE, "key", KEY, "model", "model1").contains("已保存"));
        // An empty key with the already saved base still saves and the stored key stays KEY; with
        // a different base, the empty key is refused again.
        assertTrue(post("base", BASE, "key", "", "model", "model2").contains("看到 2 个模型"));
        assertEquals(KEY, controller.get().getSharedPreferences("dshwatch", 0).getString("soloKey", null));
        assertTrue(post("base", "http://127.0.0.1:8790/v2", "key", "", "model", "model1").contains("还没有 API Key"));
    }

    @Test
    public void destroyFreesThePort() throws Exception {
        controller.destroy();
        // Binding 8788 throws if the destroyed activity still holds the page's port.
        new ServerSocket(8788).close();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(get().contains("DeepSeek"));
    }

    private static String get() throws Exception {
        return read((HttpURLConnection) new URL("http://127.0.0.1:8788/").openConnection());
    }

    /**
     * Takes name/value pairs, so fields must have even length, and only values are URL-encoded:
     * for example, ("base", "", "key", "a b") gives base=&key=a+b. Writing the body makes the
     * request a POST.
     */
    private static String post(String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i > 0 ? "&" : "").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8788/save").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        return read(c);
    }

    private static String read(HttpURLConnection c) throws Exception {
        // getInputStream throws for a 4xx or 5xx status, so every page checked here, error pages
        // included, must come back with a success status.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }
}
