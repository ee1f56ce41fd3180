/*
 * Hosts a web point-of-sale app in a full-screen WebView. Its pages come from bundled assets under
 * a fixed HTTPS origin, and other requests are filtered. A JavaScript bridge lets the page use
 * system printing, file saving and Bluetooth receipt printing. A Bluetooth job starts at a bridge
 * method, is validated into a PrintRequest, and then passes through permission, saved-printer or
 * picker handling on the UI thread. A single background thread then turns the text and an optional
 * logo into ESC/POS bytes and streams them over an RFCOMM socket, and results reach the page
 * through evaluated calls on a page-side printer object. File saves keep their bytes in shared
 * pending fields until the system document picker returns.
 */
package id.telvenia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Owns the WebView, the bridge and all device interactions, and keeps mutable state for one
 * pending file chooser, one pending save and one request waiting for Bluetooth permission.
 */
public final class MainActivity extends Activity {
    /**
     * Requests to this host are answered from the APK assets, never the network.
     */
    private static final String ORIGIN = "https://app.kasir-demo.example";
    private static final int PICK_IMAGE = 101;
    private static final int SAVE_FILE = 102;
    private static final int BLUETOOTH_PERMISSION = 103;
    /**
     * These preference keys hold the remembered printer's display name and hardware address; both
     * keys are always written and removed together.
     */
    private static final String PREFERENCES = "telvenia_pos_device_settings";
    private static final String PREF_PRINTER_ADDRESS = "bluetooth_printer_address";
    private static final String PREF_PRINTER_NAME = "bluetooth_printer_name";
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord when opening the printer
     * connection.
     */
    private static final UUID SERIAL_PORT_PROFILE =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Documents go out in 256-byte slices with a 30 ms pause between slices; for example, a
     * 3,608-byte payload takes 15 writes and 14 pauses, about 420 ms.
     */
    private static final int PRINT_CHUNK_BYTES = 256;
    private static final int PRINT_CHUNK_PAUSE_MS = 30;
    /**
     * Bounds in milliseconds for the pause after writing; waitForPrinterDrain maps the byte count
     * into this range.
     */
    private static final int PRINT_DRAIN_MIN_MS = 900;
    private static final int PRINT_DRAIN_MAX_MS = 3500;
    /**
     * One daemon worker runs Bluetooth jobs in submission order, so two jobs never use the printer
     * at once; onDestroy stops it with shutdownNow.
     */
    private final ExecutorService bluetoothPrintQueue = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "telvenia-bluetooth-print");
        thread.setDaemon(true);
        return thread;
    });

    private WebView webView;
    /**
     * The page's current file-chooser callback. It must be answered once, with a Uri array or
     * null, and is cleared after answering.
     */
    private ValueCallback<Uri[]> imageCallback;
    /**
     * The bytes, name and MIME type of a save waiting for the document picker. A non-null
     * pendingBytes means a save is in progress and blocks another; the activity monitor guards
     * these fields.
     */
    private byte[] pendingBytes;
    private String pendingFilename;
    private String pendingMime;
    /**
     * A request parked while the BLUETOOTH_CONNECT prompt is showing; only the latest is kept, and
     * onRequestPermissionsResult takes and clears it.
     */
    private PrintRequest pendingBluetoothRequest;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );
        getWindow().setStatusBarColor(Color.rgb(29, 23, 18));
        getWindow().setNavigationBarColor(Color.rgb(29, 23, 18));
        getWindow().getDecorView().setSystemUiVisibility(0);

        // The FrameLayout root exists so the insets listener can pad it, keeping the WebView clear
        // of the system bars.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(246, 242, 236));
        webView = new WebView(this);
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        setContentView(root);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Draw edge to edge; the insets listener below pads the content.
            getWindow().setDecorFitsSystemWindows(false);
        }
        // Pads the root by the current system window insets and returns them unchanged; with
        // edge-to-edge drawing, this is what keeps content out from under the bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom()
            );
            return insets;
        });
        // Requests an inset pass now, so the padding is set at the first layout rather than only
        // after a later change.
        root.requestApplyInsets();

        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        // A fixed 100 percent text zoom keeps the layout independent of the system font size
        // setting.
        settings.setTextZoom(100);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        webView.setBackgroundColor(Color.rgb(246, 242, 236));
        // Exposes NativeBridge to page scripts as window.TelveniaNative. Its methods run on a
        // WebView background thread, which is why they hand UI work to runOnUiThread.
        webView.addJavascriptInterface(new NativeBridge(), "TelveniaNative");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (isLocal(uri)) return false;
                // The scheme is lower-cased so "HTTPS" or "Mailto" still match the list; a null
                // URL or scheme becomes "".
                String scheme = uri != null && uri.getScheme() != null
                        ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
                // An external link opens in another app only after a user gesture and only for the
                // listed schemes, including an empty one. A script redirect without a gesture is
                // dropped, and a missing handler shows a toast.
                if (request.hasGesture() && ("https".equals(scheme) || "http".equals(scheme)
                        || "mailto".equals(scheme) || "".equals(scheme)
                        || "sms".equals(scheme) || "whatsapp".equals(scheme))) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (Exception ignored) {
                        showMessage("Tautan belum dapat dibuka.");
                    }
                }
                // Remote pages never load inside the WebView.
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view,
                    WebResourceRequest request
            ) {
                Uri uri = request.getUrl();
                // Requests to the API host with the bare path "/" go to the network unchanged; a
                // path such as "/v1/orders" fails this test and is handled like any other remote
                // request.
                if (isOnlineApi(uri)) return null;
                // For non-local requests, image-like subresources pass to the network and
                // everything else gets an empty 403.
                if (!isLocal(uri)) {
                    if (!isRemoteImage(request)) return denied();
                    return null;
                }
                String raw = uri.getPath();
                // Maps the URL path to an asset name: "/" or no path gives "index.html", and
                // "/css/app.css" becomes "css/app.css" once the leading slash is cut.
                String relative = raw == null || raw.equals("/") ? "/index.html" : raw;
                relative = relative.substring(1);
                // Rejects names containing "..", backslashes or any character outside letters,
                // digits, dot, underscore, slash and hyphen, so "/a/../b" never reaches
                // AssetManager.
                if (relative.isEmpty() || relative.contains("..")
                        || relative.contains("\\") || !relative.matches("[A-Za-z0-9._/-]+")) {
                    return denied();
                }
                try {
                    String type = mimeType(relative);
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cache-Control", "no-store");
                    headers.put("X-Content-Type-Options", "nosniff");
                    // Text and JavaScript types are labeled UTF-8 and binary types get no charset.
                    // If the asset is missing, open() throws and the request becomes a 403.
                    return new WebResourceResponse(type, type.startsWith("text/")
                            || type.contains("javascript") ? "UTF-8" : null, 200, "OK", headers,
                            getAssets().open(relative));
                } catch (Exception e) {
                    return denied();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each finished page has a fresh window, so window.print is replaced every time
                // and routed to the bridge's portrait A4 print.
                view.evaluateJavascript("window.print=function(){window.TelveniaNative.printPage();};", null);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView view,
                    ValueCallback<Uri[]> callback,
                    FileChooserParams params
            ) {
                // Answers an earlier chooser that is still waiting with null before replacing it,
                // so the page's previous request ends instead of hanging.
                if (imageCallback != null) imageCallback.onReceiveValue(null);
                imageCallback = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                try {
                    startActivityForResult(intent, PICK_IMAGE);
                } catch (Exception e) {
                    // If no app can pick documents, the request is answered with null at once, and
                    // the callback is cleared so it is not answered again later.
                    imageCallback.onReceiveValue(null);
                    imageCallback = null;
                    showMessage("Pemilih foto tidak tersedia.");
                }
                return true;
            }
        });
        webView.loadUrl(ORIGIN + "/index.html");
    }

    /**
     * True only for HTTPS on the exact local host with no explicit port. The host comparison is
     * case-sensitive here, unlike the two checks below.
     */
    private static boolean isLocal(Uri uri) {
        return uri != null && "https".equals(uri.getScheme())
                && "app.kasir-demo.example".equals(uri.getHost())
                && uri.getPort() == -1;
    }

    /**
     * True only for HTTPS on the default port, with path exactly "/" and the API host compared
     * case-insensitively.
     */
    private static boolean isOnlineApi(Uri uri) {
        if (uri == null || !"https".equals(uri.getScheme())
                || uri.getPort() != -1 || !"/".equals(uri.getPath())) {
            return false;
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        return host.equals("api.kasir-demo.example");
    }

    /**
     * Allows GET subresource requests over HTTPS on the default port when they target one of two
     * fixed hosts or look like image fetches by header. A main-frame load never qualifies.
     */
    private static boolean isRemoteImage(WebResourceRequest request) {
        if (request == null || request.isForMainFrame()
                || !"GET".equalsIgnoreCase(request.getMethod())) {
            return false;
        }
        Uri uri = request.getUrl();
        if (uri == null || !"https".equals(uri.getScheme()) || uri.getPort() != -1) {
            return false;
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (host.equals("images.unsplash.com")
                || host.equals("upload.wikimedia.org")) return true;
        // Header lookups use the exact key spelling. When both headers are absent, both values are
        // null and the request is refused.
        Map<String, String> headers = request.getRequestHeaders();
        String destination = headers.get("Sec-Fetch-Dest");
        String accept = headers.get("Accept");
        return "image".equalsIgnoreCase(destination)
                || (accept != null && accept.toLowerCase(Locale.ROOT).contains("image/"));
    }

    /**
     * Picks the Content-Type from the extension, ignoring case; an unknown extension gets
     * application/octet-stream.
     */
    private static String mimeType(String filename) {
        String lower = filename.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".html")) return "text/html";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".js")) return "application/javascript";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        return "application/octet-stream";
    }

    private static WebResourceResponse denied() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Opens the system print dialog for the whole WebView on A4, portrait or landscape, in color.
     * It posts to the UI thread because bridge calls arrive on another thread, and any failure
     * becomes a toast.
     */
    private void printWebPage(boolean landscape) {
        runOnUiThread(() -> {
            try {
                PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
                PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter("Telvenia POS");
                PrintAttributes.MediaSize size = landscape
                        ? PrintAttributes.MediaSize.ISO_A4.asLandscape()
                        : PrintAttributes.MediaSize.ISO_A4;
                manager.print("Telvenia POS", adapter, new PrintAttributes.Builder()
                        .setMediaSize(size)
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .build());
            } catch (Exception e) {
                showMessage("Menu cetak tidak tersedia di perangkat ini.");
            }
        });
    }

    /**
     * Posts to the UI thread, so callers on the print worker or the bridge thread can call this
     * directly.
     */
    private void showMessage(String text) {
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }

    private SharedPreferences preferences() {
        return getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Print text must be non-blank and at most 100,000 characters.
     */
    private static boolean validPrintText(String text) {
        return text != null && !text.trim().isEmpty()
                && text.length() <= 100_000;
    }

    private static boolean validJobId(String jobId) {
        return jobId != null && !jobId.trim().isEmpty() && jobId.length() <= 120;
    }

    /**
     * Accepts only base64 data URLs of PNG, JPEG or WebP up to 3,000,000 characters; the base64
     * part may contain line breaks.
     */
    private static boolean validLogoDataUrl(String value) {
        return value != null && value.length() <= 3_000_000
                && value.matches(
                "^data:image/(png|jpeg|jpg|webp);base64,[A-Za-z0-9+/=\\r\\n]+$");
    }

    // One Bluetooth print job: a primary document, an optional second document
    // printed after a delay, optional logos and the paper width.
    private static final class PrintRequest {
        final String primaryText;
        final String secondaryText;
        final String primaryLogoDataUrl;
        final String secondaryLogoDataUrl;
        /**
         * Always 58 or 80; the width selects the logo bounds in toEscPosRaster.
         */
        final int paperWidthMm;
        /**
         * The pause in milliseconds between the two documents, used only when secondaryText is
         * non-empty.
         */
        final int delayMs;
        final String jobId;
        final boolean selectionOnly;

        /**
         * Normalizes everything the page can send. Nulls become empty strings and an invalid logo
         * is dropped. The delay is clamped, so -5 becomes 0 and 20,000 becomes 15,000, and any
         * width other than 80 becomes 58.
         */
        PrintRequest(
                String primaryText,
                String secondaryText,
                int delayMs,
                String jobId,
                boolean selectionOnly,
                String primaryLogoDataUrl,
                String secondaryLogoDataUrl,
                int paperWidthMm
        ) {
            this.primaryText = primaryText == null ? "" : primaryText;
            this.secondaryText = secondaryText == null ? "" : secondaryText;
            this.delayMs = Math.max(0, Math.min(15_000, delayMs));
            this.jobId = jobId == null ? "" : jobId;
            this.selectionOnly = selectionOnly;
            this.primaryLogoDataUrl =
                    validLogoDataUrl(primaryLogoDataUrl) ? primaryLogoDataUrl : "";
            this.secondaryLogoDataUrl =
                    validLogoDataUrl(secondaryLogoDataUrl) ? secondaryLogoDataUrl : "";
            this.paperWidthMm = paperWidthMm == 80 ? 80 : 58;
        }

        /**
         * Used by chooseBluetoothPrinter. Its empty job id fails validJobId, so no stage or result
         * callback ever reaches the page for it.
         */
        static PrintRequest selection() {
            return new PrintRequest("", "", 0, "", true, "", "", 58);
        }
    }

    /**
     * JSONObject.quote makes each value a JavaScript string literal. The leading existence check
     * makes the call a no-op when the page defines no TelveniaPrinterBridge, and the webView null
     * check covers calls that land after onDestroy.
     */
    private void notifyPrinterSelected(String name, String address) {
        String script = "window.TelveniaPrinterBridge&&window.TelveniaPrinterBridge.onPrinterSelected("
                + JSONObject.quote(name == null ? "Printer Bluetooth" : name)
                + ","
                + JSONObject.quote(address == null ? "" : address)
                + ");";
        runOnUiThread(() -> {
            if (webView != null) webView.evaluateJavascript(script, null);
        });
    }

    private void notifyPrinterCleared() {
        runOnUiThread(() -> {
            if (webView != null) webView.evaluateJavascript(
                    "window.TelveniaPrinterBridge&&window.TelveniaPrinterBridge.onPrinterCleared();",
                    null);
        });
    }

    /**
     * Reports a stage such as "waiting" together with the delay before the next document.
     */
    private void notifyPrintStage(String jobId, String state, int delayMs) {
        if (!validJobId(jobId)) return;
        String script = "window.TelveniaPrinterBridge&&window.TelveniaPrinterBridge.onPrintStage("
                + JSONObject.quote(jobId)
                + ","
                + JSONObject.quote(state)
                + ","
                + delayMs
                + ");";
        runOnUiThread(() -> {
            if (webView != null) webView.evaluateJavascript(script, null);
        });
    }

    private void notifyPrintResult(String jobId, boolean success, String message) {
        // Malformed identifiers get no callback.
        if (!validJobId(jobId)) return;
        String script = "window.TelveniaPrinterBridge&&window.TelveniaPrinterBridge.onPrintResult("
                + JSONObject.quote(jobId)
                + ","
                + (success ? "true" : "false")
                + ","
                + JSONObject.quote(message == null ? "" : message)
                + ");";
        runOnUiThread(() -> {
            if (webView != null) webView.evaluateJavascript(script, null);
        });
    }

    /**
     * Every Bluetooth request enters here on the UI thread. On Android 12 and later without
     * BLUETOOTH_CONNECT, it parks the request and asks for permission, and the result handler
     * calls back here once permission is granted. Otherwise a print request goes straight to a
     * saved paired printer. Selection-only requests, and prints with no usable saved printer, go
     * to the picker.
     */
    private void prepareBluetoothAction(PrintRequest request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            pendingBluetoothRequest = request;
            requestPermissions(
                    new String[]{android.Manifest.permission.BLUETOOTH_CONNECT},
                    BLUETOOTH_PERMISSION
            );
            return;
        }
        // Permission is available, so nothing is left waiting for it.
        pendingBluetoothRequest = null;
        if (!request.selectionOnly) {
            BluetoothDevice printer = savedBluetoothPrinter();
            if (printer != null) {
                sendBluetoothPrint(printer, request);
                return;
            }
        }
        showBluetoothPrinterPicker(request);
    }

    /**
     * Returns the bonded device whose address matches the saved one, ignoring case. It returns
     * null when Bluetooth is missing or off, when nothing is saved, or when the device is no
     * longer bonded.
     */
    private BluetoothDevice savedBluetoothPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return null;
        // Once a printer has been selected, reuse it without showing the picker.
        String savedAddress = preferences().getString(PREF_PRINTER_ADDRESS, "");
        if (savedAddress == null || savedAddress.trim().isEmpty()) return null;
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                if (savedAddress.equalsIgnoreCase(device.getAddress())) return device;
            }
        }
        // The saved printer is no longer paired; forget it.
        preferences().edit()
                .remove(PREF_PRINTER_NAME)
                .remove(PREF_PRINTER_ADDRESS)
                .apply();
        notifyPrinterCleared();
        return null;
    }

    /**
     * Saves the device as the default printer, using a generic label for a blank name, and tells
     * the page.
     */
    private void saveBluetoothPrinter(BluetoothDevice device) {
        String name = device.getName();
        if (name == null || name.trim().isEmpty()) name = "Printer Bluetooth";
        preferences().edit()
                .putString(PREF_PRINTER_NAME, name)
                .putString(PREF_PRINTER_ADDRESS, device.getAddress())
                .apply();
        notifyPrinterSelected(name, device.getAddress());
    }

    /**
     * Lets the user pick among bonded devices. A missing adapter, Bluetooth turned off, or no
     * bonded devices each end the job as failed at once. The last two cases also show a dialog
     * that leads to system settings.
     */
    private void showBluetoothPrinterPicker(PrintRequest request) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            String message = "Perangkat ini tidak memiliki Bluetooth.";
            showMessage(message);
            notifyPrintResult(request.jobId, false, message);
            return;
        }
        if (!adapter.isEnabled()) {
            new AlertDialog.Builder(this)
                    .setTitle("Bluetooth belum aktif")
                    .setMessage("Aktifkan Bluetooth, pasangkan printer dari pengaturan HP, lalu tekan Cetak Bluetooth lagi.")
                    .setNegativeButton("Nanti", null)
                    .setPositiveButton("Aktifkan", (dialog, which) -> {
                        try {
                            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                        } catch (Exception ignored) {
                            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                        }
                    })
                    .show();
            // The failure is sent now rather than after the user acts, so the page is never left
            // waiting on this dialog.
            notifyPrintResult(request.jobId, false, "Bluetooth belum aktif.");
            return;
        }
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        List<BluetoothDevice> devices = new ArrayList<>(bonded == null ? Collections.emptySet() : bonded);
        // Sorts by the lower-cased name, or by the raw address when a device has no name; for
        // example, "Printer B", "alpha" and an unnamed "00:11:22:33:44:55" sort as the address,
        // "alpha", then "printer b".
        devices.sort(Comparator.comparing(device -> {
            String name = device.getName();
            return name == null ? device.getAddress() : name.toLowerCase(Locale.ROOT);
        }));
        if (devices.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("Printer belum dipasangkan")
                    .setMessage("Pasangkan printer thermal di pengaturan Bluetooth HP terlebih dahulu. Setelah statusnya Paired/Tersambung, kembali ke Telvenia POS dan coba lagi.")
                    .setNegativeButton("Tutup", null)
                    .setPositiveButton("Buka pengaturan", (dialog, which) -> {
                        try {
                            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                        } catch (Exception ignored) {
                            showMessage("Pengaturan Bluetooth tidak dapat dibuka.");
                        }
                    })
                    .show();
            notifyPrintResult(request.jobId, false,
                    "Printer belum dipasangkan di pengaturan Bluetooth HP.");
            return;
        }
        // Each row shows the name, or a generic label for a blank name, above the address. Labels
        // and devices share indices, so the clicked index selects the matching device.
        String[] labels = new String[devices.size()];
        for (int index = 0; index < devices.size(); index++) {
            BluetoothDevice device = devices.get(index);
            String name = device.getName();
            labels[index] = (name == null || name.trim().isEmpty()
                    ? "Perangkat Bluetooth" : name) + "\n" + device.getAddress();
        }
        // Picking a device always saves it, but prints only for a non-selection request; Cancel
        // and dismissing the dialog both report a cancelled result.
        new AlertDialog.Builder(this)
                .setTitle("Pilih printer Bluetooth")
                .setItems(labels, (dialog, which) -> {
                    BluetoothDevice selected = devices.get(which);
                    saveBluetoothPrinter(selected);
                    if (!request.selectionOnly) {
                        sendBluetoothPrint(selected, request);
                    } else {
                        showMessage("Printer bawaan berhasil disimpan.");
                    }
                })
                .setNegativeButton("Batal", (dialog, which) ->
                        notifyPrintResult(request.jobId, false, "Pemilihan printer dibatalkan."))
                .setOnCancelListener(dialog ->
                        notifyPrintResult(request.jobId, false, "Pemilihan printer dibatalkan."))
                .show();
    }

    /**
     * Runs the job on the print worker: first the primary document, then, for a two-part job, a
     * "waiting" stage, the delay and the second document. A failure in the first document skips
     * the second. Permission errors, interruption and every other exception each map to one
     * failure result.
     */
    private void sendBluetoothPrint(BluetoothDevice device, PrintRequest request) {
        showMessage("Menghubungkan ke printer...");
        bluetoothPrintQueue.execute(() -> {
            try {
                printBluetoothDocument(
                        device,
                        request.primaryText,
                        request.primaryLogoDataUrl,
                        request.paperWidthMm
                );
                // An empty secondary text marks a single-document job, which skips the stage
                // notice and the delay.
                if (!request.secondaryText.isEmpty()) {
                    notifyPrintStage(request.jobId, "waiting", request.delayMs);
                    if (request.delayMs > 0) Thread.sleep(request.delayMs);
                    // The second document opens its own printer session.
                    printBluetoothDocument(
                            device,
                            request.secondaryText,
                            request.secondaryLogoDataUrl,
                            request.paperWidthMm
                    );
                }
                String message = request.secondaryText.isEmpty()
                        ? "Cetakan berhasil dikirim ke printer."
                        : "Checker dan struk berhasil dikirim ke printer.";
                showMessage(message);
                notifyPrintResult(request.jobId, true, message);
            } catch (SecurityException denied) {
                String message = "Izin Bluetooth belum diberikan.";
                showMessage(message);
                notifyPrintResult(request.jobId, false, message);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag cleared by the throw, for example when shutdownNow
                // interrupts the delay, a chunk pause or the drain sleep.
                Thread.currentThread().interrupt();
                String message = "Urutan cetak dibatalkan.";
                showMessage(message);
                notifyPrintResult(request.jobId, false, message);
            } catch (Exception e) {
                // Generic messages only; exception details are not passed to the page.
                showMessage("Printer tidak dapat dihubungkan. Pastikan printer menyala, sudah dipasangkan, dan mendukung ESC/POS.");
                notifyPrintResult(request.jobId, false,
                        "Printer gagal terhubung. Transaksi tetap tersimpan.");
            }
        });
    }

    /**
     * Opens an RFCOMM connection, writes one complete ESC/POS document and waits for it to drain,
     * then closes the stream and the socket. Connect and write errors propagate to
     * sendBluetoothPrint.
     */
    private static void printBluetoothDocument(
            BluetoothDevice device,
            String textContent,
            String logoDataUrl,
            int paperWidthMm
    ) throws Exception {
        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
            socket.connect();
            try (OutputStream output = socket.getOutputStream()) {
                int totalBytes = writeEscPosDocument(output, textContent, logoDataUrl, paperWidthMm);
                // Keep the socket open long enough for the printer to receive
                // the whole document before it is closed.
                waitForPrinterDrain(totalBytes);
            }
        } finally {
            if (socket != null) {
                // Close failures are ignored, so they never replace an exception already thrown by
                // connect or write.
                try { socket.close(); } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Writes initialize, then the logo when present (a second initialize, the raster and an
     * alignment reset), then the ASCII text, then feed-and-cut. Every part goes through
     * writeEscPosChunks, and the method returns the byte count used for the drain pause.
     */
    private static int writeEscPosDocument(
            OutputStream output,
            String textContent,
            String logoDataUrl,
            int paperWidthMm
    ) throws Exception {
        byte[] textBytes = toEscPosAscii(textContent);
        byte[] initialize = new byte[]{0x1B, 0x40};
        byte[] centerOff = new byte[]{0x1B, 0x61, 0x00};
        byte[] feedAndCut = new byte[]{0x0A, 0x0A, 0x0A, 0x0A, 0x1D, 0x56, 0x41, 0x00};
        writeEscPosChunks(output, initialize);
        byte[] escPosRaster = toEscPosRaster(logoDataUrl, paperWidthMm);
        // An empty raster (no logo, or an invalid or undecodable one) means the text follows the
        // first initialize directly.
        if (escPosRaster.length > 0) {
            writeEscPosChunks(output, initialize);
            writeEscPosChunks(output, escPosRaster);
            writeEscPosChunks(output, centerOff);
        }
        writeEscPosChunks(output, textBytes);
        writeEscPosChunks(output, feedAndCut);
        output.flush();
        // Estimated byte count, used to size the drain pause.
        return 5 + escPosRaster.length + textBytes.length + 8 + (escPosRaster.length > 0 ? 7 : 0);
    }

    /**
     * Turns a logo data URL into a GS v 0 raster block. It base64-decodes the data, decodes the
     * bitmap, shrinks it to fit the paper, and packs each row into bits where a set bit prints a
     * dot. Any failure returns an empty array, so a bad logo never stops the text from printing.
     */
    private static byte[] toEscPosRaster(String dataUrl, int paperWidthMm) {
        if (!validLogoDataUrl(dataUrl)) return new byte[0];
        Bitmap scaled = null;
        Bitmap source = null;
        int separator = dataUrl.indexOf(',');
        if (separator < 0) return new byte[0];
        try {
            byte[] imageBytes = Base64.decode(
                    dataUrl.substring(separator + 1),
                    Base64.DEFAULT
            );
            source = BitmapFactory.decodeByteArray(
                    imageBytes,
                    0,
                    imageBytes.length
            );
            if (source == null || source.getWidth() < 1 || source.getHeight() < 1) {
                return new byte[0];
            }
            // Bounds in dots: 384 wide by 260 tall for 80 mm paper, otherwise 240 by 180.
            int paperWidth = paperWidthMm == 80 ? 384 : 240;
            int maxHeight = paperWidthMm == 80 ? 260 : 180;
            // Fits both bounds and never enlarges; a 600x300 logo on 58 mm gives min(1, 240/600 =
            // 0.4, 180/300 = 0.6) = 0.4, so 240x120.
            double scale = Math.min(
                    1d,
                    Math.min(
                            paperWidth / (double) source.getWidth(),
                            maxHeight / (double) source.getHeight()
                    )
            );
            int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
            int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
            // An image already within bounds is used as decoded, and the finally block then
            // recycles it only once.
            scaled = scale < 1
                    ? Bitmap.createScaledBitmap(source, width, height, true)
                    : source;
            // Rows are padded to whole bytes: width 240 needs 30 bytes per row, and width 100
            // needs 13, leaving the last 4 bits blank.
            int bytesPerRow = (width + 7) / 8;
            ByteArrayOutputStream data = new ByteArrayOutputStream(
                    8 + bytesPerRow * height
            );
            // GS v 0, one-bit graphic.
            data.write(0x1D);
            data.write('v');
            data.write('0');
            data.write(0);
            // The width in bytes and the height in dots are written low byte first; 30 bytes by
            // 120 rows gives 30, 0, 120, 0.
            data.write(bytesPerRow & 0xFF);
            data.write((bytesPerRow >> 8) & 0xFF);
            data.write(height & 0xFF);
            data.write((height >> 8) & 0xFF);
            for (int y = 0; y < height; y += 1) {
                for (int byteIndex = 0; byteIndex < bytesPerRow; byteIndex += 1) {
                    int value = 0;
                    for (int bit = 0; bit < 8; bit += 1) {
                        int x = byteIndex * 8 + bit;
                        if (x >= width) continue;
                        int pixel = scaled.getPixel(x, y);
                        int alpha = Color.alpha(pixel);
                        // Weighted luminance from 0 to 255: white gives 255, and pure red gives
                        // 255*299/1000 = 76.
                        int luminance = (
                                Color.red(pixel) * 299
                                        + Color.green(pixel) * 587
                                        + Color.blue(pixel) * 114
                        ) / 1000;
                        // A dot prints only for fairly opaque pixels darker than the threshold, so
                        // transparency and light colors stay blank; pure red prints and white does
                        // not. Bit 7 holds the leftmost pixel of each group of 8, and bits past
                        // the width stay 0.
                        if (alpha >= 96 && luminance < 170) {
                            value |= 1 << (7 - bit);
                        }
                    }
                    data.write(value);
                }
            }
            return data.toByteArray();
        } catch (Exception ignored) {
            return new byte[0];
        } finally {
            // Release the scaled copy and the decoded source.
            if (scaled != null && scaled != source) scaled.recycle();
            if (source != null) source.recycle();
        }
    }

    /**
     * Writes and flushes each slice, pausing only between slices and never after the last; an
     * empty array writes nothing.
     */
    private static void writeEscPosChunks(OutputStream output, byte[] bytes) throws Exception {
        for (int offset = 0; offset < bytes.length; offset += PRINT_CHUNK_BYTES) {
            int length = Math.min(PRINT_CHUNK_BYTES, bytes.length - offset);
            output.write(bytes, offset, length);
            output.flush();
            if (offset + length < bytes.length) Thread.sleep(PRINT_CHUNK_PAUSE_MS);
        }
    }

    /**
     * Sleeps for the byte count plus 700 ms, kept between 900 and 3,500 ms: 100 bytes gives 900,
     * 2,000 gives 2,700 and 5,000 gives 3,500.
     */
    private static void waitForPrinterDrain(int totalBytes) throws InterruptedException {
        long drainMs = Math.max(
                PRINT_DRAIN_MIN_MS,
                Math.min(PRINT_DRAIN_MAX_MS, Math.max(0, totalBytes) + 700L)
        );
        Thread.sleep(drainMs);
    }

    /**
     * Reduces text to ASCII. NFD splits each accented letter into a base letter plus combining
     * marks, the marks are removed, and any remaining non-ASCII character is dropped; "café"
     * prints as "cafe", and "€" vanishes.
     */
    private static byte[] toEscPosAscii(String text) {
        String normalized = Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replaceAll("[^\\x00-\\x7F]", "");
        return normalized.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Synchronized on the activity, the same monitor the save methods lock, so clearing cannot
     * interleave with staging a new save.
     */
    private synchronized void clearPendingSave() {
        pendingBytes = null;
        pendingFilename = null;
        pendingMime = null;
    }

    /**
     * Handles only the Bluetooth prompt. It takes the parked request and clears the field, then
     * retries the whole flow if permission was granted. Otherwise it reports failure, which also
     * covers an empty grantResults array.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != BLUETOOTH_PERMISSION) return;
        PrintRequest request = pendingBluetoothRequest;
        pendingBluetoothRequest = null;
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && request != null) {
            prepareBluetoothAction(request);
        } else {
            showMessage("Izin perangkat terdekat diperlukan untuk mencetak lewat Bluetooth.");
            if (request != null) {
                notifyPrintResult(
                        request.jobId,
                        false,
                        "Izin perangkat terdekat belum diberikan."
                );
            }
        }
    }

    /**
     * Routes picker results: an image choice goes back to the page callback, and a save result
     * writes the staged bytes to the chosen document.
     */
    @Override
    protected void onActivityResult(int requestCode, int result, Intent intent) {
        super.onActivityResult(requestCode, result, intent);
        if (requestCode == PICK_IMAGE) {
            if (imageCallback != null) {
                // A cancelled or empty pick is answered with null, which the page sees as no file
                // chosen.
                Uri selected = result == RESULT_OK && intent != null ? intent.getData() : null;
                imageCallback.onReceiveValue(
                        selected == null ? null : new Uri[]{selected}
                );
                imageCallback = null;
            }
            return;
        }
        if (requestCode != SAVE_FILE) return;
        byte[] bytes;
        // The staged bytes are read under the lock and written outside it.
        synchronized (this) { bytes = pendingBytes; }
        // A missing destination, a cancel, or no staged bytes abandons the save; a plain cancel
        // does so without a message.
        if (result != RESULT_OK || intent == null || intent.getData() == null || bytes == null) {
            clearPendingSave();
            if (result != RESULT_CANCELED) showMessage("Laporan belum tersimpan.");
            return;
        }
        // Mode "wt" truncates an existing document, so bytes from a longer earlier file do not
        // remain. The finally block clears the staged data on both success and failure, which
        // allows the next save.
        try (OutputStream output = getContentResolver().openOutputStream(intent.getData(), "wt")) {
            if (output == null) throw new IllegalStateException("Output unavailable");
            output.write(bytes);
            output.flush();
            showMessage("File berhasil disimpan.");
        } catch (Exception e) {
            showMessage("File belum dapat disimpan.");
        } finally {
            clearPendingSave();
        }
    }

    /**
     * Back first asks the page to close an open modal or sidebar; the script returns true when it
     * closed one.
     */
    @Override
    public void onBackPressed() {
        if (webView == null) {
            super.onBackPressed();
            return;
        }
        String script = "(()=>{const m=document.getElementById('modalBackdrop');if(m&&!m.hidden){document.getElementById('modalClose')?.click();return true;}const s=document.getElementById('sidebar');if(s?.classList.contains('open')){s.classList.remove('open');return true;}return false;})()";
        webView.evaluateJavascript(script, value -> {
            // evaluateJavascript delivers the result JSON-encoded, so true arrives as the string
            // "true". Otherwise the task moves to the background instead of the activity
            // finishing.
            if (!"true".equals(value)) moveTaskToBack(true);
        });
    }

    @Override
    protected void onDestroy() {
        // Queued jobs are discarded, and a job sleeping in a delay, chunk pause or drain ends
        // through the InterruptedException path.
        bluetoothPrintQueue.shutdownNow();
        if (imageCallback != null) imageCallback.onReceiveValue(null);
        if (webView != null) {
            webView.removeJavascriptInterface("TelveniaNative");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Methods called by page JavaScript. The print methods check text and job id and report
     * invalid input at once, then build a PrintRequest and pass it to prepareBluetoothAction on
     * the UI thread. The other methods manage the saved printer and stage file saves.
     */
    private final class NativeBridge {
        @JavascriptInterface
        public void printPage() {
            printWebPage(false);
        }

        // Prints the page on landscape A4.
        @JavascriptInterface
        public void printPageLandscape() {
            printWebPage(true);
        }

        @JavascriptInterface
        public void printBluetooth(String textContent) {
            // Single-argument form; a local job identifier is generated.
            String legacyJobId = "legacy-" + System.currentTimeMillis();
            printBluetoothJob(textContent, legacyJobId);
        }

        @JavascriptInterface
        public void printBluetoothJob(String textContent, String jobId) {
            // An invalid job id still reaches notifyPrintResult, which drops the callback, so the
            // page sees only the toast.
            if (!validPrintText(textContent) || !validJobId(jobId)) {
                String message = "Isi cetakan tidak valid.";
                showMessage(message);
                notifyPrintResult(jobId, false, message);
                return;
            }
            PrintRequest request = new PrintRequest(
                    textContent,
                    "",
                    0,
                    jobId,
                    false,
                    "",
                    "",
                    58
            );
            runOnUiThread(() -> prepareBluetoothAction(request));
        }

        /**
         * Two-part job: the checker prints first, then the receipt after delayMs, both on 58 mm
         * paper without a logo.
         */
        @JavascriptInterface
        public void printBluetoothSequence(
                String checkerContent,
                String receiptContent,
                int delayMs,
                String jobId
        ) {
            if (!validPrintText(checkerContent)
                    || !validPrintText(receiptContent)
                    || !validJobId(jobId)) {
                String message = "Isi checker atau struk tidak valid.";
                showMessage(message);
                notifyPrintResult(jobId, false, message);
                return;
            }
            PrintRequest request = new PrintRequest(
                    checkerContent,
                    receiptContent,
                    delayMs,
                    jobId,
                    false,
                    "",
                    "",
                    58
            );
            runOnUiThread(() -> prepareBluetoothAction(request));
        }

        /**
         * One document with an optional logo. The PrintRequest constructor checks the logo, so an
         * invalid one prints the text alone instead of failing.
         */
        @JavascriptInterface
        public void printBluetoothJobWithLogo(
                String textContent,
                String logoDataUrl,
                int paperWidthMm,
                String jobId
        ) {
            if (!validPrintText(textContent) || !validJobId(jobId)) {
                String message = "Isi cetakan tidak valid.";
                showMessage(message);
                notifyPrintResult(jobId, false, message);
                return;
            }
            PrintRequest request = new PrintRequest(
                    textContent,
                    "",
                    0,
                    jobId,
                    false,
                    logoDataUrl,
                    "",
                    paperWidthMm
            );
            runOnUiThread(() -> prepareBluetoothAction(request));
        }

        /**
         * Two-part job in which only the receipt, the second document, carries the logo; the paper
         * width applies to both documents.
         */
        @JavascriptInterface
        public void printBluetoothSequenceWithLogo(
                String checkerContent,
                String receiptContent,
                String receiptLogoDataUrl,
                int paperWidthMm,
                int delayMs,
                String jobId
        ) {
            if (!validPrintText(checkerContent)
                    || !validPrintText(receiptContent)
                    || !validJobId(jobId)) {
                String message = "Isi checker atau struk tidak valid.";
                showMessage(message);
                notifyPrintResult(jobId, false, message);
                return;
            }
            PrintRequest request = new PrintRequest(
                    checkerContent,
                    receiptContent,
                    delayMs,
                    jobId,
                    false,
                    "",
                    receiptLogoDataUrl,
                    paperWidthMm
            );
            runOnUiThread(() -> prepareBluetoothAction(request));
        }

        @JavascriptInterface
        public void chooseBluetoothPrinter() {
            runOnUiThread(() ->
                    prepareBluetoothAction(PrintRequest.selection())
            );
        }

        /**
         * Forgets the default printer, so the next print request shows the picker.
         */
        @JavascriptInterface
        public void clearBluetoothPrinter() {
            preferences().edit()
                    .remove(PREF_PRINTER_NAME)
                    .remove(PREF_PRINTER_ADDRESS)
                    .apply();
            notifyPrinterCleared();
        }

        /**
         * Returns JSON with available (an adapter exists), selected (a non-blank address is
         * saved), name and address. It reads preferences only and does not check that the device
         * is still bonded.
         */
        @JavascriptInterface
        public String getBluetoothPrinterInfo() {
            SharedPreferences local = preferences();
            String name = local.getString(PREF_PRINTER_NAME, "");
            String address = local.getString(PREF_PRINTER_ADDRESS, "");
            try {
                JSONObject status = new JSONObject();
                status.put("available", BluetoothAdapter.getDefaultAdapter() != null);
                status.put("selected", address != null && !address.trim().isEmpty());
                status.put("name", name == null ? "" : name);
                status.put("address", address == null ? "" : address);
                return status.toString();
            } catch (Exception ignored) {
                return "{\"available\":true,\"selected\":false,\"name\":\"\",\"address\":\"\"}";
            }
        }

        /**
         * Stages up to 20,000,000 characters as UTF-8 bytes and opens the system document picker;
         * onActivityResult writes the bytes.
         */
        @JavascriptInterface
        public void saveText(String filename, String mime, String content) {
            if (content == null || content.length() > 20_000_000) {
                showMessage("Laporan terlalu besar untuk disimpan.");
                return;
            }
            // Each character outside letters, digits, dot, underscore and hyphen becomes "-", and
            // ".csv" is added when missing, so "laporan mei" becomes "laporan-mei.csv".
            String name = filename == null ? "laporan-telvenia-pos.csv"
                    : filename.replaceAll("[^A-Za-z0-9._-]", "-");
            if (!name.toLowerCase(Locale.ROOT).endsWith(".csv")) name += ".csv";
            // Only one save can be staged at a time; a call made while pendingBytes is set is
            // refused until the earlier save finishes.
            synchronized (MainActivity.this) {
                if (pendingBytes != null) {
                    showMessage("Selesaikan penyimpanan file yang sedang terbuka.");
                    return;
                }
                pendingBytes = content.getBytes(StandardCharsets.UTF_8);
                pendingFilename = name;
                // Any type not starting with "text/" falls back to text/csv.
                pendingMime = mime != null && mime.startsWith("text/")
                        ? mime : "text/csv";
            }
            // If the picker cannot start, the staged save is cleared so that later saves are not
            // blocked.
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType(pendingMime);
                    intent.putExtra(Intent.EXTRA_TITLE, pendingFilename);
                    startActivityForResult(intent, SAVE_FILE);
                } catch (Exception e) {
                    clearPendingSave();
                    showMessage("Lokasi penyimpanan tidak tersedia.");
                }
            });
        }

        /**
         * Stages a base64 image for saving: PNG, JPEG or WebP only, up to 2,000,000 base64
         * characters and 1 to 1,000,000 decoded bytes. It then opens the document picker in the
         * same way as saveText.
         */
        @JavascriptInterface
        public void saveBase64(String filename, String mime, String data) {
            String normalized = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
            if (!normalized.equals("image/jpeg")
                    && !normalized.equals("image/png")
                    && !normalized.equals("image/webp")) {
                showMessage("Jenis foto belum didukung.");
                return;
            }
            if (data == null || data.length() > 2_000_000) {
                showMessage("Foto terlalu besar untuk disimpan.");
                return;
            }
            byte[] imageBytes;
            try {
                imageBytes = Base64.decode(data, Base64.DEFAULT);
            } catch (IllegalArgumentException exception) {
                showMessage("Data foto tidak valid.");
                return;
            }
            if (imageBytes.length == 0 || imageBytes.length > 1_000_000) {
                showMessage("Foto terlalu besar untuk disimpan.");
                return;
            }
            // The extension follows the MIME type and is added when the name lacks it, so
            // "foto.jpeg" sent as image/jpeg becomes "foto.jpeg.jpg".
            String extension = normalized.equals("image/png") ? ".png"
                    : normalized.equals("image/webp") ? ".webp"
                    : ".jpg";
            String name = filename == null ? "bukti-telvenia-pos" + extension
                    : filename.replaceAll("[^A-Za-z0-9._-]", "-");
            if (!name.toLowerCase(Locale.ROOT).endsWith(extension)) {
                name += extension;
            }
            // Shares the single pending-save slot with saveText, so a staged CSV blocks an image
            // save and the reverse.
            synchronized (MainActivity.this) {
                if (pendingBytes != null) {
                    showMessage("Selesaikan penyimpanan file yang sedang terbuka.");
                    return;
                }
                pendingBytes = imageBytes;
                pendingFilename = name;
                pendingMime = normalized;
            }
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType(pendingMime);
                    intent.putExtra(Intent.EXTRA_TITLE, pendingFilename);
                    startActivityForResult(intent, SAVE_FILE);
                } catch (Exception e) {
                    clearPendingSave();
                    showMessage("Lokasi penyimpanan tidak tersedia.");
                }
            });
        }
    }
}
