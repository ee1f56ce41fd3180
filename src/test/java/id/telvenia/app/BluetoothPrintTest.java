/*
 * Drives the app's Bluetooth receipt printing through the page's bridge, on a fake adapter with
 * two paired printers. Each socket connect is recorded by PrinterStandIn as one session of bytes,
 * so the tests check what reached the printer and what the page was told. The saved printer comes
 * from the picker dialog that chooseBluetoothPrinter opens, and printing needs one. The tests
 * follow the app's failure order as well: permission first, then content, then the printer choice,
 * pairing, the adapter being on, and Bluetooth hardware.
 */
package id.telvenia.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BluetoothPrintTest extends AppHarness {
    /**
     * Every session must begin with these bytes (ESC @) and end with CUT (GS V 'A' 0), as
     * printsOneDocumentOnTheSavedPrinter checks.
     */
    private static final byte[] RESET = {0x1B, 0x40};
    private static final byte[] CUT = {0x1D, 0x56, 0x41, 0x00};
    private static final String[] PERMISSION = {Manifest.permission.BLUETOOTH_CONNECT};
    private BluetoothAdapter adapter;

    @Before
    public void pairPrinters() {
        // The harness has already started the activity, so the permission is granted afterwards,
        // before any bridge call checks it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The names are given in the opposite order to the one the picker shows, so the sort is
        // tested: "alpha kasir" is item 0 and "Zeta Printer" is item 1.
        pair(device("00:11:22:33:44:55", "Zeta Printer"), device("66:77:88:99:AA:BB", "alpha kasir"));
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void pair(BluetoothDevice... devices) {
        // Replaces the whole bonded set, so pair() with no arguments leaves no printer paired.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    private ShadowAlertDialog picker() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Item 0 is "alpha kasir" because of the picker's sort order.
     */
    private void choosePrinter(int index) throws Exception {
        call("chooseBluetoothPrinter");
        // Idles the main looper so the picker dialog exists before an item is clicked.
        script();
        picker().clickOnItem(index);
    }

    private JSONObject printerInfo() throws Exception {
        return new JSONObject((String) call("getBluetoothPrinterInfo"));
    }

    /**
     * A solid black PNG, width by 40 pixels, as a data URL; 1000 pixels is wider than either
     * paper, so the app has to scale it down.
     */
    private static String logo(int width) {
        Bitmap bitmap = Bitmap.createBitmap(width, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    private static byte[] session(int index) {
        return PrinterStandIn.sessions.get(index).toByteArray();
    }

    /**
     * Brute-force search that returns the first match, or -1 if the part never occurs or is longer
     * than the data.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int at = 0; at + part.length <= data.length; at++) {
            if (Arrays.equals(Arrays.copyOfRange(data, at, at + part.length), part)) return at;
        }
        return -1;
    }

    /** Dots per raster row of the session's GS v 0 logo, or -1 without one. */
    private static int rasterWidth(byte[] data) {
        int at = indexOf(data, new byte[]{0x1D, 'v', '0', 0});
        // The width sits in the two bytes after "GS v 0 m", low byte first, counted in bytes of 8
        // dots; for example 0x30, 0x00 gives 48 × 8 = 384 dots.
        return at < 0 ? -1 : ((data[at + 4] & 0xFF) + ((data[at + 5] & 0xFF) << 8)) * 8;
    }

    @Test
    public void printsOneDocumentOnTheSavedPrinter() throws Exception {
        choosePrinter(0);
        // Printing only starts once the selection has reached the page, because saving the choice
        // happens on the main thread.
        awaitScript("onPrinterSelected");
        call("printBluetoothJob", "Kopi Café\n", "job-1");
        awaitScript("onPrintResult(\"job-1\",true,\"Cetakan berhasil dikirim ke printer.\")");
        assertEquals(1, PrinterStandIn.sessions.size());
        byte[] sent = session(0);
        assertArrayEquals(RESET, Arrays.copyOf(sent, 2));
        // The page sent "Café", and the accent arrives as a plain "e" in ASCII; the position is
        // greater than 0 because RESET comes first.
        assertTrue(indexOf(sent, "Kopi Cafe\n".getBytes(StandardCharsets.US_ASCII)) > 0);
        assertArrayEquals(CUT, Arrays.copyOfRange(sent, sent.length - 4, sent.length));
        // A job without a logo sends no raster image.
        assertEquals(-1, rasterWidth(sent));
    }

    @Test
    public void printsTheCheckerThenTheReceiptWithItsLogo() throws Exception {
        choosePrinter(0);
        // Arguments are the checker text, the receipt text, the logo, the paper width (80) and a
        // value of 200 that the page gets back in the "waiting" stage.
        call("printBluetoothSequenceWithLogo", "CHECKER\n", "STRUK\n", logo(1000), 80, 200, "job-2");
        awaitScript("onPrintStage(\"job-2\",\"waiting\",200)");
        awaitScript("onPrintResult(\"job-2\",true,\"Checker dan struk berhasil dikirim ke printer.\")");
        // Each document gets its own connection, so the checker and the receipt arrive as separate
        // sessions, in that order.
        assertEquals(2, PrinterStandIn.sessions.size());
        assertTrue(indexOf(session(0), "CHECKER".getBytes(StandardCharsets.US_ASCII)) > 0);
        assertEquals(-1, rasterWidth(session(0)));
        assertTrue(indexOf(session(1), "STRUK".getBytes(StandardCharsets.US_ASCII)) > 0);
        // On 80 paper the 1000-pixel logo is cut down to 384 dots, and only the receipt carries
        // it.
        assertEquals(384, rasterWidth(session(1)));
    }

    @Test
    public void logoOnNarrowPaperFitsItsWidth() throws Exception {
        choosePrinter(0);
        call("printBluetoothJobWithLogo", "STRUK\n", logo(1000), 58, "job-3");
        awaitScript("onPrintResult(\"job-3\",true");
        // On 58 paper the same logo comes out 240 dots wide.
        assertEquals(240, rasterWidth(session(0)));
    }

    @Test
    public void choosesAPairedPrinterByName() throws Exception {
        call("chooseBluetoothPrinter");
        script();
        // Items read "name\naddress", sorted by name without regard to case; plain char order
        // would put 'Z' (90) before 'a' (97).
        assertArrayEquals(new CharSequence[]{"alpha kasir\n66:77:88:99:AA:BB", "Zeta Printer\n00:11:22:33:44:55"},
                picker().getItems());
        picker().clickOnItem(1);
        assertEquals("window.TelveniaPrinterBridge&&window.TelveniaPrinterBridge.onPrinterSelected("
                + "\"Zeta Printer\",\"00:11:22:33:44:55\");", script());
        JSONObject info = printerInfo();
        assertTrue(info.getBoolean("selected"));
        assertEquals("Zeta Printer", info.getString("name"));
        assertTrue(ShadowToast.showedToast("Printer bawaan berhasil disimpan."));
    }

    @Test
    public void forgetsThePrinterWhenToldOrNoLongerPaired() throws Exception {
        choosePrinter(0);
        call("clearBluetoothPrinter");
        // clearBluetoothPrinter tells the page at once, with no looper wait needed before the
        // check.
        assertTrue(script().contains("onPrinterCleared()"));
        assertFalse(printerInfo().getBoolean("selected"));

        choosePrinter(0);
        // Only Zeta stays paired, so the saved "alpha kasir" is gone; printing forgets it and
        // opens the picker with the one remaining printer.
        pair(device("00:11:22:33:44:55", "Zeta Printer"));
        call("printBluetoothJob", "STRUK\n", "job-4");
        script();
        assertFalse(printerInfo().getBoolean("selected"));
        assertEquals(1, picker().getItems().length);
    }

    @Test
    public void asksForBluetoothPermissionAndGoesOnOnceGranted() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        call("printBluetoothJob", "STRUK\n", "job-5");
        script();
        // With the permission denied, the print call asks for it and does not fail yet.
        assertArrayEquals(PERMISSION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Granting resumes the waiting job; with no saved printer yet it goes on to the picker,
        // whose item 0 is then chosen.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                PERMISSION, new int[]{PackageManager.PERMISSION_GRANTED});
        picker().clickOnItem(0);
        awaitScript("onPrintResult(\"job-5\",true");
    }

    @Test
    public void failedPrintsSayWhy() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        call("printBluetoothJob", "STRUK\n", "job-6");
        script();
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                PERMISSION, new int[]{PackageManager.PERMISSION_DENIED});
        // Refusing the permission fails the waiting job, and a toast explains why.
        assertTrue(script().contains("\"job-6\",false,\"Izin perangkat terdekat belum diberikan.\""));
        assertTrue(ShadowToast.showedToast("Izin perangkat terdekat diperlukan untuk mencetak lewat Bluetooth."));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        call("printBluetoothJob", "  ", "job-7");
        // Blank text is rejected before any printer choice, so no dialog is opened.
        assertTrue(script().contains("onPrintResult(\"job-7\",false,\"Isi cetakan tidak valid.\")"));
        assertTrue(ShadowToast.showedToast("Isi cetakan tidak valid."));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        call("printBluetoothJob", "STRUK\n", "job-8");
        script();
        // Both the negative button and Back cancel the picker, and each fails its job with the
        // same message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(script().contains("\"job-8\",false,\"Pemilihan printer dibatalkan.\""));
        call("printBluetoothJob", "STRUK\n", "job-12");
        script();
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        assertTrue(script().contains("\"job-12\",false,\"Pemilihan printer dibatalkan.\""));

        pair();
        call("printBluetoothJob", "STRUK\n", "job-9");
        // With nothing paired the job fails at once, without showing a picker.
        assertTrue(script().contains("\"job-9\",false,\"Printer belum dipasangkan di pengaturan Bluetooth HP.\""));

        shadowOf(adapter).setEnabled(false);
        call("printBluetoothJob", "STRUK\n", "job-10");
        assertTrue(script().contains("\"job-10\",false,\"Bluetooth belum aktif.\""));

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        call("printBluetoothJob", "STRUK\n", "job-11");
        assertTrue(script().contains("\"job-11\",false,\"Perangkat ini tidak memiliki Bluetooth.\""));
        // None of the failures opened a connection.
        assertEquals(0, PrinterStandIn.sessions.size());
    }
}
