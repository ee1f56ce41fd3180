/*
 * Covers what the page asks of the activity apart from Bluetooth. Files are saved through the
 * system document picker, photos are picked for the page's file input, links and remote requests
 * are filtered, pages go to the Android print service, and Back is handled. Picker results are
 * delivered by hand with receiveResult, and answerSave puts a temporary file behind the chosen
 * document URI so the written bytes can be read back.
 */
package id.telvenia.app;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PageJobsTest extends AppHarness {
    private static final Uri DOCUMENT = Uri.parse("content://documents/document/1");

    /** Answers the document picker that the app started with DOCUMENT and returns what was written there. */
    private byte[] answerSave(Intent picker) throws Exception {
        // A fresh temporary file for each answer, so earlier saves never mix into the bytes read
        // back.
        File file = File.createTempFile("document", null);
        file.deleteOnExit();
        ContentProvider store = new ContentProvider() {
            // The document store behind the picker opens the file in the mode that the app asks for.
            @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            }
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = DOCUMENT.getAuthority();
        store.attachInfo(activity, info);
        // Registers the provider under DOCUMENT's authority, so the app's content resolver opens
        // the temporary file.
        ShadowContentResolver.registerProviderInternal(info.authority, store);
        // The file is read right after this, so the check expects the app to finish writing while
        // it handles the result.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(DOCUMENT));
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void savesAReportThroughTheDocumentPicker() throws Exception {
        call("saveText", "laporan kas/Mei.csv", "text/csv", "tanggal,total\n2026-05-01,18000\n");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/csv", picker.getType());
        // The space and the slash in the requested name each become a hyphen in the suggested
        // title.
        assertEquals("laporan-kas-Mei.csv", picker.getStringExtra(Intent.EXTRA_TITLE));
        call("saveText", "lain.csv", "text/csv", "x");
        // Only one save can be open at a time: while the first picker is unanswered, a second save
        // is refused with a toast.
        assertTrue(ShadowToast.showedToast("Selesaikan penyimpanan file yang sedang terbuka."));
        assertEquals("tanggal,total\n2026-05-01,18000\n", new String(answerSave(picker), StandardCharsets.UTF_8));
        assertTrue(ShadowToast.showedToast("File berhasil disimpan."));
    }

    @Test
    public void savesAPhotoDecodedAndRefusesOtherTypes() throws Exception {
        byte[] photo = {'R', 'I', 'F', 'F', 1, 2, 3};
        // The app decodes the Base64 itself and writes the raw bytes.
        call("saveBase64", "foto", "image/webp", Base64.encodeToString(photo, Base64.DEFAULT));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/webp", picker.getType());
        // A name without an extension gets one from the MIME type ("foto" with image/webp becomes
        // "foto.webp").
        assertEquals("foto.webp", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertArrayEquals(photo, answerSave(picker));

        call("saveBase64", "foto", null, "AAAA");
        assertTrue(ShadowToast.showedToast("Jenis foto belum didukung."));
        // A missing MIME type is refused before any picker starts.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void picksAPhotoForThePage() {
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        ValueCallback<Uri[]> callback = chosen::set;
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(DOCUMENT));
        // The callback gets an array holding only the picked URI.
        assertArrayEquals(new Uri[]{DOCUMENT}, chosen.get());

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // A cancelled picker still calls the callback, with null, which replaces the URI stored by
        // the first pick.
        assertNull(chosen.get());
    }

    @Test
    public void linksOpenOutsideAndOnlyAllowedRemoteContentLoads() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false lets the WebView load the app's own origin itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, Launcher.request(
                "https://app.kasir-demo.example/index.html", true, true, Collections.emptyMap())));
        for (String link : new String[]{"https://example.org/", "mailto:kasir@example.org", "whatsapp://send?text=hi"}) {
            // Outside web, mail and other-scheme links are taken away from the WebView and opened
            // with ACTION_VIEW when the user tapped them.
            assertTrue(client.shouldOverrideUrlLoading(webView, Launcher.request(link, true, true, Collections.emptyMap())));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link, opened.getDataString());
        }
        assertTrue(client.shouldOverrideUrlLoading(webView, Launcher.request(
                "https://example.org/", true, false, Collections.emptyMap())));
        // Without a gesture the link is still blocked, but nothing is opened.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // null lets the WebView fetch these itself: an image request on the CDN, and the API host.
        assertNull(Launcher.serve(webView, Launcher.request("https://cdn.example.org/menu.jpg", false, false,
                Collections.singletonMap("Accept", "image/webp,image/*"))));
        assertNull(Launcher.serve(webView, Launcher.request("https://api.kasir-demo.example/", false, false,
                Collections.emptyMap())));
        // A script from the same CDN is answered 403, so the check covers the kind of request as
        // well as the host.
        assertEquals(403, Launcher.serve(webView, Launcher.request("https://cdn.example.org/app.js", false, false,
                Collections.emptyMap())).getStatusCode());
    }

    @Test
    public void printsThePageOnA4() throws Exception {
        call("printPage");
        call("printPageLandscape");
        // Both jobs carry the same name, in call order.
        assertEquals(Collections.nCopies(2, "Telvenia POS"), PrintServiceStandIn.names);
        PrintAttributes.MediaSize portrait = PrintServiceStandIn.attributes.get(0).getMediaSize();
        PrintAttributes.MediaSize landscape = PrintServiceStandIn.attributes.get(1).getMediaSize();
        assertEquals(PrintAttributes.MediaSize.ISO_A4.getId(), portrait.getId());
        assertTrue(portrait.isPortrait());
        assertEquals(PrintAttributes.MediaSize.ISO_A4.getId(), landscape.getId());
        assertFalse(landscape.isPortrait());
    }

    @Test
    public void backClosesThePagesPanelOrLeavesTheApp() {
        activity.onBackPressed();
        // Back first asks the page, through a script that mentions modalBackdrop, whether it had a
        // panel to close.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("modalBackdrop"));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // The page answered "true", so the app stays in front.
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // The answer "false" moves the task to the back instead of finishing the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
