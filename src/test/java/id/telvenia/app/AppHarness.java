package id.telvenia.app;

import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** What the tests share: MainActivity started as the launcher starts it, and its page's side of the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrinterStandIn.class, PrintServiceStandIn.class})
public abstract class AppHarness {
    MainActivity activity;
    WebView webView;

    @Before
    public void launch() throws Exception {
        PrinterStandIn.sessions.clear();
        PrintServiceStandIn.names.clear();
        PrintServiceStandIn.attributes.clear();
        activity = (MainActivity) Launcher.launch().get();
        webView = Launcher.webView(activity);
    }

    /** Calls the bridge registered as TelveniaNative by name, as the page's JavaScript does. */
    Object call(String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("TelveniaNative");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The last script that the app handed to the page, once the main thread has caught up. */
    String script() {
        idleMainLooper();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Waits, up to 20 s, for the app to hand the page a script holding the text. */
    String awaitScript(String text) throws InterruptedException {
        for (int tries = 0; tries < 2000; tries++) {
            String script = script();
            if (script != null && script.contains(text)) return script;
            Thread.sleep(10);
        }
        throw new AssertionError("No script with " + text + "; last: " + script());
    }
}
