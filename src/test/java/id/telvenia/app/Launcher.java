/*
 * Starts the app in Robolectric the way Android's launcher would, and offers helpers for the other
 * tests. launch builds the activity named by the package's launch intent, webView digs the WebView
 * out of the content view, and serve hands a request built by request to the app's own
 * WebViewClient. Running start on its own prints the status, type and size of the start page.
 */
package id.telvenia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric hosts the app as Android would. The launcher entry of the
 * manifest is started, and since Robolectric's WebView fetches nothing, the app's own
 * WebViewClient is asked for the URL that the WebView was told to load.
 * Run with: mvn -B -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        // setup has already created, started and resumed the activity, so the WebView has been
        // told its URL.
        ActivityController<? extends Activity> controller = launch();
        WebView webView = webView(controller.get());
        String url = shadowOf(webView).getLastLoadedUrl();
        // Requested as a main-frame load without a user gesture, like the WebView's first page
        // load.
        WebResourceResponse response = serve(webView, request(url, true, false, Collections.emptyMap()));
        System.out.println(url + " -> " + response.getStatusCode() + " " + response.getMimeType()
                + ", " + response.getData().readAllBytes().length + " bytes");
    }

    static ActivityController<? extends Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The launch intent is passed along, so the activity sees the extras and component it
        // would get from the launcher.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on the layout nesting: the first child of the content view is a container whose
        // first child is the WebView, and any other layout makes this cast fail.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    static WebResourceResponse serve(WebView webView, WebResourceRequest request) {
        // May return null when the client leaves a request to the WebView itself.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }

    /** A request as the WebView makes it. */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture,
                                      Map<String, String> headers) {
        // Every request is a GET and never a redirect; only the URL, the frame, the gesture and
        // the headers vary.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
