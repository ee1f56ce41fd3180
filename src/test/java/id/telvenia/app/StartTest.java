/*
 * Checks how the launcher's start page is served from the app's assets under its own https host.
 * Requests go straight to the app's WebViewClient through Launcher.serve. Unsafe or unknown paths
 * get 403, and the MIME type comes from the file name, checked by calling the private static
 * mimeType by reflection.
 */
package id.telvenia.app;

import android.webkit.WebResourceResponse;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppHarness {
    private WebResourceResponse serve(String url) {
        return Launcher.serve(webView, Launcher.request(url, true, false, Collections.emptyMap()));
    }

    @Test
    public void launcherOpensThePosScreenFromTheAssets() throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        // The app loads its assets through an https URL on its own host, not a file URL.
        assertEquals("https://app.kasir-demo.example/index.html", url);
        WebResourceResponse page = serve(url);
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        // The page is served with no-store, so a cached copy is never reused.
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("window.TelveniaPrinterBridge"));
        // The bare root is served too.
        assertEquals(200, serve("https://app.kasir-demo.example/").getStatusCode());
    }

    @Test
    public void unsafeOrMissingPathsAreRefusedAndTypesFollowTheFileName() throws Exception {
        // Covers parent steps, a backslash, an escaped character and a file that does not exist;
        // each gets 403 rather than 404.
        for (String path : new String[]{"/a/../index.html", "/a\\index.html", "/index%20copy.html",
                "/missing.html"}) {
            assertEquals(path, 403, serve("https://app.kasir-demo.example" + path).getStatusCode());
        }
        Method mimeType = MainActivity.class.getDeclaredMethod("mimeType", String.class);
        mimeType.setAccessible(true);
        assertEquals("text/css", mimeType.invoke(null, "style.css"));
        assertEquals("application/javascript", mimeType.invoke(null, "app.js"));
        // The extension is matched without regard to case.
        assertEquals("image/png", mimeType.invoke(null, "logo.PNG"));
    }
}
