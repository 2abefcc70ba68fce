import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import qiniu.UploadServer;

/**
 * The start: does the APICloud app engine's part under Robolectric, and no more. It reads
 * uzmap/module.json from the app's assets, makes each module it names with a UZWebView that fills
 * an activity's window, and plays the script calls of the file given as -Dcalls=FILE: a JSON array
 * of {"module", "method", "params"}, where "$id" in params stands for the id of the latest
 * callback. Each callback prints as "module.method -> {json}"; the window is drawn after each
 * call, as the screen would, and written to target/window.png at the end. Uploads go to the
 * replacement of the Qiniu upload server (stubs/qiniu), through http.proxyHost and http.proxyPort.
 *
 * mvn -q test -Dtest=ApiExample -Dcalls=examples/doubleSlider.json
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApiExample {
    /** Every callback so far, as the script received it. */
    public final List<JSONObject> callbacks = new ArrayList<JSONObject>();
    public final Map<String, UZModule> modules = new HashMap<String, UZModule>();
    public UZWebView webView;
    /** The folder the upload server stores into. */
    public File uploads;
    /**
     * The id of the newest callback that carried one, put in for "$id". It is 0 until such a
     * callback comes, and a callback without id leaves it as it was.
     */
    private int latestId;

    @Test
    public void play() throws Exception {
        start();
        // Without -Dcalls the property is null and Paths.get throws before any call is made.
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))),
                StandardCharsets.UTF_8));
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            // A call without params passes null here, which send treats as {}.
            call(call.getString("module"), call.getString("method"), call.optJSONObject("params"));
        }
        // The target folder must already exist, or FileOutputStream throws.
        OutputStream out = new FileOutputStream("target/window.png");
        draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Opens the window, starts the upload server and makes the modules module.json names. */
    public void start() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        webView = new UZWebView(activity);
        activity.setContentView(webView);
        uploads = new File("target/uploads");
        HttpServer server = UploadServer.start(uploads);
        // Set only after the server has started, since only then is its port known. These
        // properties hold for the whole JVM, so each start repoints them to its own new server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        byte[] json = activity.getAssets().open("uzmap/module.json").readAllBytes();
        JSONArray list = new JSONObject(new String(json, StandardCharsets.UTF_8)).getJSONArray("modules");
        for (int i = 0; i < list.length(); i++) {
            JSONObject module = list.getJSONObject(i);
            // Each entry needs name and class, and the class needs a public constructor taking a
            // UZWebView. Where a name repeats, the last module wins.
            modules.put(module.getString("name"), (UZModule) Class.forName(module.getString("class"))
                    .getConstructor(UZWebView.class).newInstance(webView));
        }
    }

    /**
     * Calls jsmethod_method of the module with params, runs the main looper until the callbacks
     * have come (it stops after a quiet half second, or after five seconds), then draws the window.
     */
    public void call(String module, String method, JSONObject params) throws Exception {
        send(module, method, params);
        long end = System.currentTimeMillis() + 5000;
        long lastCallback = System.currentTimeMillis();
        int seen = callbacks.size();
        // The quiet half second restarts at each new callback, but the five seconds do not.
        // Callbacks at 100 and 300 ms end the wait near 800 ms, and a steady stream is cut off at
        // 5 s.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - lastCallback < 500) {
            // Callbacks that the modules post to the main thread run only while it is idled here.
            ShadowLooper.idleMainLooper();
            if (seen != callbacks.size()) {
                seen = callbacks.size();
                lastCallback = System.currentTimeMillis();
            }
            // Gives background threads time to post their callbacks.
            Thread.sleep(10);
        }
        draw();
    }

    /** Calls jsmethod_method of the module with params, as the script does, and returns. */
    public void send(String module, String method, JSONObject params) throws Exception {
        // Copied through its text, so putting ids in never changes the caller's object.
        JSONObject options = params == null ? new JSONObject() : new JSONObject(params.toString());
        for (Iterator<String> names = options.keys(); names.hasNext(); ) {
            String name = names.next();
            // Only top-level values that are exactly the string "$id" are replaced. Putting to a
            // key that already exists leaves the key set unchanged, so the iterator stays valid.
            if ("$id".equals(options.get(name))) {
                options.put(name, latestId);
            }
        }
        final String tag = module + "." + method;
        UZModuleContext context = new UZModuleContext(options.toString(), webView, json -> {
            try {
                JSONObject ret = new JSONObject(json);
                latestId = ret.optInt("id", latestId);
                callbacks.add(ret);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            System.out.println(tag + " -> " + json);
        });
        // An unknown module gives null and so a NullPointerException. An unknown method throws
        // NoSuchMethodException, and whatever the method throws comes wrapped in
        // InvocationTargetException.
        UZModule target = modules.get(module);
        target.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(target, context);
    }

    /** Draws the window once, as the screen would. */
    public Bitmap draw() {
        // Runs pending layout first, so the window has its size. A width or height of 0 would make
        // createBitmap throw.
        ShadowLooper.idleMainLooper();
        View window = webView.getRootView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        return picture;
    }
}
