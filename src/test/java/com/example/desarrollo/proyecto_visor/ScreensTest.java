/*
 * Drives the whole app as the till and the customer would, under Robolectric on a 1280x720
 * landscape mdpi screen with native graphics. Each test builds a Device, picks the first screen
 * through the ACTIVITY preference, launches MainActivity, and sends order and settings messages
 * over loopback UDP and TCP. It then waits with until for what the screen shows. Order rows are
 * read back through the list's adapter as the customer reads them, and amounts are checked in
 * their Spanish format. The @After method ends the server threads and clears the static image
 * lists, which would otherwise carry into the next test.
 */
package com.example.desarrollo.proyecto_visor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.desarrollo.proyecto_visor.control.ControlActivityOption1;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption2;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption3;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption4;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption5;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption6;
import com.example.desarrollo.proyecto_visor.control.ControlActivityPay;
import com.example.desarrollo.proyecto_visor.control.ControlActivityResume;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    /**
     * Test lines. COLA (2 at 1.50, total 3.00) and AGUA (total 1.00) have no parent. HIELO (0.25)
     * is an extra of ID 1, which is COLA. LIMON names parent 9, which no test line has.
     */
    private static final String COLA = "{\"ID\":\"1\",\"PRODUCT\":\"cola\",\"PRICE\":\"1.50\",\"DESCRIPTION\":\"Cola\","
            + "\"QUANTITY\":\"2\",\"PARENT_ID\":\"\",\"DTO\":\"0\",\"TOTALPARTIAL\":\"3.00\"}";
    private static final String HIELO = "{\"ID\":\"2\",\"PRODUCT\":\"hielo\",\"PRICE\":\"0.25\",\"DESCRIPTION\":\"Hielo\","
            + "\"QUANTITY\":\"1\",\"PARENT_ID\":\"1\",\"DTO\":\"0\",\"TOTALPARTIAL\":\"0.25\"}";
    private static final String AGUA = "{\"ID\":\"3\",\"PRODUCT\":\"agua\",\"PRICE\":\"1\",\"DESCRIPTION\":\"Agua\","
            + "\"QUANTITY\":\"1\",\"PARENT_ID\":\"\",\"DTO\":\"0\",\"TOTALPARTIAL\":\"1.00\"}";
    private static final String LIMON = "{\"ID\":\"4\",\"PRODUCT\":\"limon\",\"PRICE\":\"0.10\",\"DESCRIPTION\":\"Limon\","
            + "\"QUANTITY\":\"1\",\"PARENT_ID\":\"9\",\"DTO\":\"0\",\"TOTALPARTIAL\":\"0.10\"}";

    private Device device;

    /** Ends the app as the end of its process would, its static image lists with it. */
    @After
    public void stop() throws Exception {
        device.stop();
        Utilities.removeAllImages();
    }

    private Activity start(String option) {
        device = new Device();
        // Written before launch so the first screen already follows it; option "2" gives
        // ControlActivityOption3, as the first test checks.
        prefs().edit().putString(MainActivity.ACTIVITY, option).commit();
        device.launch();
        return device.top();
    }

    private SharedPreferences prefs() {
        return device.app.getSharedPreferences("MyPreferences", 0);
    }

    /**
     * Builds {"DATA":[{key:[items]}]}; an empty items string gives the empty array that the DEL
     * and EXIT messages use.
     */
    private static String udp(String key, String items) {
        return "{\"DATA\":[{\"" + key + "\":[" + items + "]}]}";
    }

    /**
     * A screen change is seen as the top activity becoming an instance of the given class.
     */
    private void until(String what, Class<? extends Activity> screen) throws Exception {
        device.until(what, () -> screen.isInstance(device.top()));
    }

    private String text(int id) {
        // Fails with a NullPointerException if the top screen has no view with that id.
        return ((TextView) device.top().findViewById(id)).getText().toString();
    }

    /** The rows of the order list as the customer reads them. */
    private List<String> rows() {
        ListView list = device.top().findViewById(R.id.lvOrder);
        List<String> rows = new ArrayList<>();
        // Each row is a fresh view from getView with no recycled view, joining quantity, product,
        // description and price with spaces; for COLA that gives "2 COLA Cola 3€".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.tvCantidad) + " " + text(row, R.id.tvProduct) + " "
                    + text(row, R.id.tvDescription) + " " + text(row, R.id.tvPrice));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was ever shown or the latest one has been dismissed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void startOpensTheConfiguredScreenWithItsServers() throws Exception {
        assertTrue(start("2") instanceof ControlActivityOption3);
        // A connection to port 10300 succeeds, so the TCP server is listening as soon as the first
        // screen is up.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 10300)) {
            assertTrue(socket.isConnected());
        }
    }

    @Test
    public void startAsksForStorageAndOpensTheScreenOnceGranted() throws Exception {
        device = new Device();
        // With storage denied, MainActivity stays on top and asks for the permission with request
        // code 2.
        shadowOf(device.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity main = device.launch().top();
        assertTrue(main instanceof MainActivity);
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);

        // The permission is granted in the shadow before the result is delivered by hand, so both
        // agree.
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        until("the order screen", ControlActivityOption1.class);
    }

    @Test
    public void orderLinesAreAddedModifiedAndCancelled() throws Exception {
        start("0");
        // HIELO is an extra of COLA and follows it; the amount is 3.00 + 0.25 = 3,25€.
        device.udp(udp("ADD", COLA + "," + HIELO));
        device.until("two lines", () -> rows().size() == 2);
        assertEquals("[2 COLA Cola 3€, 1 HIELO Hielo 0,25€]", rows().toString());
        assertEquals("3,25€", text(R.id.tvAmount));

        device.udp(udp("MODIFY", "{\"LINE\":\"0\",\"QUANTITY\":\"3\",\"PRICE\":\"1.50\",\"TOTALPARTIAL\":\"4.05\",\"DTO\":\"10\",\"ID\":\"1\"}"));
        device.until("the modified line", () -> text(R.id.tvAmount).equals("4,30€"));
        assertEquals("3 COLA Cola- 10% 4,05€", rows().get(0));

        device.udp(udp("CANCEL", "{\"LINE\":\"0\"}"));
        device.until("an empty order", () -> rows().isEmpty());
        assertEquals("0€", text(R.id.tvAmount));
    }

    @Test
    public void clearShowsTheSlideshowAndTheNextLineGoesBack() throws Exception {
        start("0");
        device.udp(udp("ADD", COLA));
        device.until("a line", () -> rows().size() == 1);
        // DEL with an empty list clears the order, and the slideshow screen comes up.
        device.udp(udp("DEL", ""));
        until("the slideshow", ControlActivityOption2.class);

        // The next ADD returns to the order screen with only the new line; the cleared COLA does
        // not come back.
        device.udp(udp("ADD", AGUA));
        until("the order screen", ControlActivityOption1.class);
        device.until("the new line alone", () -> rows().toString().equals("[1 AGUA Agua 1€]"));
        assertEquals("1€", text(R.id.tvAmount));
    }

    @Test
    public void payingShowsTheChargeSummary() throws Exception {
        start("0");
        device.udp(udp("ADD", COLA));
        // 1234.5 appears as format2Decimales followed by formateaMiles would give it: "1234,50",
        // then "1.234,50", then "€" is appended.
        device.udp(udp("PAYING", "{\"TOTAL\":\"1234.5\"}"));
        until("the summary", ControlActivityResume.class);
        assertEquals("1.234,50€", text(R.id.tvMoneyTotal));

        // A "SEND" broadcast carrying ACTION "NOCASH" from another installed package must leave
        // the summary in place.
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(device.app.getPackageManager()).installPackage(other);
        device.app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("SEND").putExtra("ACTION", "NOCASH"));
        device.turn();
        assertTrue("another app's broadcast is not taken", device.top() instanceof ControlActivityResume);

        // The same NOCASH sent by the till over UDP returns to the order screen with the COLA line
        // kept.
        device.udp(udp("NOCASH", ""));
        until("the order screen", ControlActivityOption1.class);
        assertEquals(1, rows().size());
    }

    @Test
    public void cashShowsThePaymentThenTheSlideshow() throws Exception {
        device = new Device();
        // No ACTIVITY preference is set, only TIME_PAY of 1500 ms, before the first launch.
        prefs().edit().putString("TIME_PAY", "1500").commit();
        device.launch();
        // DELIVER 7.50 with TOTAL 12.50 shows a total of 12,50€, change of 7,50€, and 20€ handed
        // over, which is the sum of the two.
        device.udp(udp("CASH", "{\"DELIVER\":\"7.50\",\"TOTAL\":\"12.50\"}"));
        until("the payment", ControlActivityPay.class);
        assertEquals("12,50€", text(R.id.tvMoneyTotal));
        assertEquals("20€", text(R.id.tvMoneyDeliver));
        assertEquals("7,50€", text(R.id.tvMoneyChanged));
        assertEquals("Gracias por su visita", text(R.id.tvThanks));

        // until's ten seconds leave room for the 1500 ms of TIME_PAY.
        until("the slideshow after TIME_PAY", ControlActivityOption2.class);
    }

    @Test
    public void paymentLeftBeforeTimePayDoesNotCloseLater() throws Exception {
        device = new Device();
        prefs().edit().putString("TIME_PAY", "1000").commit();
        device.launch();
        device.udp(udp("CASH", "{\"DELIVER\":\"0\",\"TOTAL\":\"3\"}"));
        until("the payment", ControlActivityPay.class);
        // The payment is left with Back. Waiting 1500 ms, past the 1000 ms TIME_PAY, and then
        // turning runs any delay still pending, yet the order screen must stay on top.
        device.top().onBackPressed();
        until("the order screen", ControlActivityOption1.class);
        Thread.sleep(1500);
        device.turn();
        assertTrue(device.top() instanceof ControlActivityOption1);
    }

    @Test
    public void weightIsShown() throws Exception {
        start("5");
        // VALOR "0.250" is shown with a comma and all three decimals.
        device.udp(udp("PESO", "{\"VALOR\":\"0.250\"}"));
        device.until("the weight", () -> text(R.id.tvPeso).equals("0,250"));
    }

    @Test
    public void qrDialogShowsTheSentText() throws Exception {
        start("0");
        device.udp(udp("QR", "{\"URL\":\"https://example.org/t/1\"}"));
        device.until("the QR dialog", () -> shownDialog() != null);
        // The dialog's image is read back into pixels and decoded with ZXing's QR reader, which
        // must return the sent URL.
        ImageView code = shownDialog().findViewById(R.id.imQr);
        Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        assertEquals("https://example.org/t/1", new QRCodeReader().decode(binary).getText());
    }

    @Test
    public void exitMessageEndsTheApp() throws Exception {
        start("0");
        device.udp(udp("EXIT", ""));
        // The end of the process is seen through ShadowProcess.wasKilled for this pid.
        device.until("the end of the process", () -> ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void longPressOnSalirAndTwoConfirmationsEndTheApp() throws Exception {
        // A long press on Salir shows a confirmation. Its negative button leaves the process alive
        // while a dialog is still showing, and that dialog's positive button kills the process.
        start("0").findViewById(R.id.buttonSalir).performLongClick();
        ((android.support.v7.app.AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        device.turn();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        ((android.support.v7.app.AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.turn();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void settingsAreStoredAndApplied() throws Exception {
        start("0");
        // One TCP message carries every settings group. The texts, colours and sizes must reach
        // the open screen, and the texts, times and animation must reach the preferences.
        device.tcp("{\"DATA\":[{\"GENERAL\":{\"TEXTO_PIE\":\"Adios\",\"MOSTRAR_PAGO\":\"1\",\"TEXTO_TITULO\":\"PEDIDO\",\"TEXTO_PAGO\":\"A PAGAR\"}},"
                + "{\"COLOR_TEXT\":{\"TITLE\":\"#ff0000\",\"ITEM\":\"#000000\",\"PAY\":\"#00ff00\",\"LIST\":\"#0000ff\"}},"
                + "{\"COLOR_BACKGROUND\":{\"SWITCHER\":\"#ffffff\",\"TITLE\":\"#123456\",\"LIST\":\"#ffffff\",\"PAY\":\"#654321\"}},"
                + "{\"TEXT_SIZE\":{\"TITLE\":\"20\",\"ITEM\":\"30\",\"PAY\":\"40\",\"LIST\":\"25\"}},"
                + "{\"TIME\":{\"TIME_IMAGE_SLIDE\":\"4000\",\"TIME_PAY\":\"2000\"}},"
                + "{\"ANIMATION\":{\"OPTION\":\"1\"}},{\"PESO\":{\"DECIMALES\":\"3\"}}]}");
        // Waits for both the title text and the #654321 pay background, so the colours are applied
        // before they are read.
        device.until("the new title", () -> text(R.id.tvTitle).equals("PEDIDO")
                && ((ColorDrawable) device.top().findViewById(R.id.constPay).getBackground()).getColor() == Color.parseColor("#654321"));
        TextView title = device.top().findViewById(R.id.tvTitle);
        // The mdpi qualifier gives a density of 1, so a TITLE size of 20 reads back from
        // getTextSize as 20 pixels.
        device.until("the new size", () -> title.getTextSize() == 20);
        assertEquals("A PAGAR", text(R.id.tvMainPay));
        // #ff0000 is Color.RED and #00ff00 is Color.GREEN; the PAY text colour is checked on
        // tvAmount.
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals(Color.GREEN, ((TextView) device.top().findViewById(R.id.tvAmount)).getCurrentTextColor());
        assertEquals(Color.parseColor("#123456"), ((ColorDrawable) device.top().findViewById(R.id.constTitle).getBackground()).getColor());
        assertEquals("Adios", prefs().getString("TEXTO_PIE", null));
        assertEquals("2000", prefs().getString("TIME_PAY", null));
        assertEquals("1", prefs().getString("ANIMATION", null));
        // The LIST text colour is checked in the preferences, not on the screen.
        assertEquals("#0000ff", prefs().getString(MainActivity.COLOR_TEXT_LIST, null));
    }

    @Test
    public void imagesAreDownloadedShownAndLoadedAtTheNextStart() throws Exception {
        // The served picture is a PNG taken from the app's own drawables.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/logo_glop_2017.png"));
        // Counts requests, so the second start can show that nothing was fetched again.
        AtomicInteger downloads = new AtomicInteger();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            downloads.incrementAndGet();
            // Every path gets the same PNG with status 200.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        http.start();
        try {
            start("0");
            // Two pictures left as if from an earlier session, 1.jpg and 2.jpg, which the new list
            // must replace.
            File dir = new File(Environment.getExternalStorageDirectory(), "ImagenesPIC");
            dir.mkdirs();
            Files.write(new File(dir, "1.jpg").toPath(), png);
            Files.write(new File(dir, "2.jpg").toPath(), png);

            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/a.png";
            device.tcp("{\"DATA\":[{\"IMAGE\":[{\"URL\":\"" + url + "\"}]}]}");
            // Polls up to five seconds for URL1 to be stored, then waits 300 ms more before
            // looking at the screen.
            for (int i = 0; i < 500 && prefs().getString("URL1", null) == null; i++) {
                Thread.sleep(10);
            }
            Thread.sleep(300);
            ImageView slide = device.top().findViewById(R.id.imageView);
            device.until("the picture in the slideshow", () -> slide.getDrawable() != null);
            // The single download is saved as 1.png, both old files are gone, and URL1 keeps the
            // URL.
            assertTrue(new File(dir, "1.png").exists());
            assertFalse(new File(dir, "1.jpg").exists() || new File(dir, "2.jpg").exists());
            assertEquals(url, prefs().getString("URL1", null));

            // Stopping, clearing the static lists and launching a fresh Device plays a restart.
            // The saved 1.png is the one entry in galleryUri, and the server still counts one
            // download.
            device.stop();
            Utilities.removeAllImages();
            device = new Device();
            device.launch();
            assertEquals(1, Utilities.galleryUri.size());
            assertEquals(1, downloads.get());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void aDownloadOfAnotherKindOfFileSavesNothing() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            // Answers every request with a single zero byte.
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write(0);
            exchange.close();
        });
        http.start();
        try {
            device = new Device();
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/a.webp";
            // Called directly with null for its first and last arguments; a .webp URL yields a
            // list holding one null.
            assertEquals(Collections.singletonList(null), new DownloadImagesTask(null, device.app, null).doInBackground(url));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void aBadSettingsMessageIsSkippedAndEachConnectionClosed() throws Exception {
        start("0");
        // Two bad messages: a GENERAL group without TEXTO_PIE or TEXTO_TITULO, and a TEXT_SIZE
        // whose TITLE is "20.5". The server must still handle the next connection.
        device.tcp("{\"DATA\":[{\"GENERAL\":{\"MOSTRAR_PAGO\":\"1\"}}]}");
        device.tcp("{\"DATA\":[{\"TEXT_SIZE\":{\"TITLE\":\"20.5\",\"ITEM\":\"30\",\"PAY\":\"40\",\"LIST\":\"25\"}}]}");
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 10300)) {
            socket.getOutputStream().write("{\"DATA\":[{\"GENERAL\":{\"TEXTO_PIE\":\"Adios\",\"MOSTRAR_PAGO\":\"1\",\"TEXTO_TITULO\":\"PEDIDO\"}}]}"
                    .getBytes(StandardCharsets.UTF_8));
            // After shutting its own output, the test expects the server to close its side. read
            // returns -1 within the five-second timeout, or else a SocketTimeoutException fails
            // the test.
            socket.shutdownOutput();
            socket.setSoTimeout(5000);
            assertEquals("the server closes its end", -1, socket.getInputStream().read());
        }
        // This last message lacks TEXTO_PAGO, yet its title still reaches the screen.
        device.until("the new title", () -> text(R.id.tvTitle).equals("PEDIDO"));
    }

    @Test
    public void activityMessageStoresAndOpensTheScreen() throws Exception {
        start("0");
        // OPTION "3" opens ControlActivityOption4 and is stored under MainActivity.ACTIVITY.
        device.tcp("{\"DATA\":[{\"ACTIVITY\":{\"OPTION\":\"3\"}}]}");
        until("the list with the last line", ControlActivityOption4.class);
        assertEquals("3", prefs().getString(MainActivity.ACTIVITY, null));
    }

    @Test
    public void lockServiceCoversBothBars() throws Exception {
        start("0");
        WindowManager manager = (WindowManager) device.app.getSystemService(android.content.Context.WINDOW_SERVICE);
        int overlays = 0;
        // Counts the views added to the WindowManager with the overlay type that disableBar picks
        // from Android O on. There must be two, one per bar, and each must consume an ACTION_DOWN
        // at (1, 1).
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays++;
                assertTrue(view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1, 1, 0)));
            }
        }
        assertEquals(2, overlays);
    }

    @Test
    public void slideshowIsBuiltOnceOverlaysAreGrantedInSettings() throws Exception {
        device = new Device();
        // With overlays refused, option "1" opens ControlActivityOption2 without building its
        // layout, so there is no imageView.
        ShadowSettings.setCanDrawOverlays(false);
        prefs().edit().putString(MainActivity.ACTIVITY, "1").commit();
        Activity slideshow = device.launch().top();
        assertTrue(slideshow instanceof ControlActivityOption2);
        assertNull(slideshow.findViewById(R.id.imageView));

        // Once overlays are allowed, delivering a result for request 2010 builds the slideshow.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(slideshow).callOnActivityResult(2010, Activity.RESULT_CANCELED, null);
        assertNotNull(slideshow.findViewById(R.id.imageView));
    }

    @Test
    public void slideshowGoesOnAloneAfterANewAnimationAndTime() throws Exception {
        // A saved 1.png gives the slideshow a picture from disk.
        savedFile("1.png");
        ImageView slide = start("1").findViewById(R.id.imageView);
        device.until("a picture", () -> slide.getDrawable() != null);

        // Keeps the first slider's private Timer; after a new ANIMATION it must be cancelled,
        // which Timer.schedule reports with IllegalStateException.
        Timer first = (Timer) Device.field(device.top(), "timer");
        device.tcp("{\"DATA\":[{\"ANIMATION\":{\"OPTION\":\"1\"}}]}");
        device.until("the new animation", () -> ControlActivityOption2.anim == 1);
        assertThrows("the first slider is stopped", IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));

        device.tcp("{\"DATA\":[{\"TIME\":{\"TIME_IMAGE_SLIDE\":\"4000\",\"TIME_PAY\":\"2000\"}}]}");
        // With TIME_IMAGE_SLIDE at 4000 ms, the picture is cleared so that only a later slide
        // change can set a drawable again; until's ten seconds cover more than two periods.
        device.until("the new time", () -> ControlActivityOption2.TIME_SLIDE == 4000);
        Thread.sleep(1500);
        device.turn();
        slide.setImageDrawable(null);
        device.until("the next picture", () -> slide.getDrawable() != null);
    }

    /** Writes a saved slideshow file, as an earlier download would have left it. */
    private static void savedFile(String name) throws Exception {
        // Writes the PNG bytes whatever the extension, so "1.mp4" counts as a video by name alone:
        // imageFile and comprobarVideo look only at the extension.
        File dir = new File(Environment.getExternalStorageDirectory(), "ImagenesPIC");
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), Files.readAllBytes(Paths.get("src/main/res/drawable/logo_glop_2017.png")));
    }

    /** A slider that never hands the main thread back is stopped after 30 seconds, so the test fails instead of hanging. */
    @SuppressWarnings({"deprecation", "removal"})
    private void aLoneVideoDoesNotHangTheSlideshowOn(String option, Class<? extends Activity> screen) throws Exception {
        // The only saved file is a video, so the slideshow has no picture to show.
        savedFile("1.mp4");
        Thread test = Thread.currentThread();
        // A daemon Timer, which does not keep the JVM alive; it is cancelled in finally once the
        // screen has been checked.
        Timer watchdog = new Timer(true);
        watchdog.schedule(new TimerTask() {
            @Override
            public void run() {
                test.stop();
            }
        }, 30000);
        try {
            start(option);
            // After 500 ms and a turn, the chosen screen must still be on top.
            Thread.sleep(500);
            device.turn();
            assertTrue(screen.isInstance(device.top()));
        } finally {
            watchdog.cancel();
        }
    }

    @Test
    public void aLoneVideoDoesNotHangTheOrderScreen() throws Exception {
        aLoneVideoDoesNotHangTheSlideshowOn("0", ControlActivityOption1.class);
    }

    @Test
    public void aLoneVideoDoesNotHangTheSlideshowWithTheLastLine() throws Exception {
        aLoneVideoDoesNotHangTheSlideshowOn("4", ControlActivityOption5.class);
    }

    @Test
    public void listDecimalsComeFromThePesoSetting() throws Exception {
        start("0");
        // DECIMALES 3 is sent before OPTION 3 opens the list screen.
        device.tcp("{\"DATA\":[{\"PESO\":{\"DECIMALES\":\"3\"}},{\"ACTIVITY\":{\"OPTION\":\"3\"}}]}");
        until("the list with the last line", ControlActivityOption4.class);
        // A quantity of 0.25 has a decimal part, so ItemCustomAdapter formats it with "%.3f" in
        // es-ES as "0,250". The total of 3.00 has none and shows as "3€".
        device.udp(udp("ADD", COLA.replace("\"QUANTITY\":\"2\"", "\"QUANTITY\":\"0.25\"")));
        device.until("the line", () -> rows().size() == 1);
        assertEquals("0,250 COLA Cola 3€", rows().get(0));
    }

    @Test
    public void anExtraGoesUnderItsParentAndLeavesWithIt() throws Exception {
        start("0");
        device.udp(udp("ADD", COLA + "," + AGUA));
        // HIELO arrives after AGUA, but its parent is COLA, so it becomes row 1, between them.
        device.udp(udp("ADD", HIELO));
        device.until("three lines", () -> rows().size() == 3);
        assertEquals("1 HIELO Hielo 0,25€", rows().get(1));

        // Cancelling COLA takes its extra along, leaving only AGUA at 1€.
        device.udp(udp("CANCEL", "{\"LINE\":\"0\"}"));
        device.until("one line", () -> rows().size() == 1);
        assertEquals("1 AGUA Agua 1€", rows().get(0));
        assertEquals("1€", text(R.id.tvAmount));
    }

    /**
     * An extra whose parent line is not in the order (LIMON) is left out, on an empty order and on
     * one with lines; an extra cancelled alone leaves its parent, which then goes alone. The extra
     * goes at extraLine: after its parent on the list screens, last on the others.
     */
    private void extrasCountOnlyWithTheirParentOn(String option, int extraLine) throws Exception {
        start(option);
        // LIMON is sent once before any line and again after COLA and AGUA. Neither copy counts,
        // so the amount is 3 + 1 + 0.25 = 4,25€.
        device.udp(udp("ADD", LIMON));
        device.udp(udp("ADD", COLA + "," + AGUA));
        device.udp(udp("ADD", LIMON));
        device.udp(udp("ADD", HIELO));
        device.until("the extra", () -> text(R.id.tvAmount).equals("4,25€"));
        device.udp(udp("CANCEL", "{\"LINE\":\"" + extraLine + "\"}"));
        device.until("the order without the extra", () -> text(R.id.tvAmount).equals("4€"));
        device.udp(udp("CANCEL", "{\"LINE\":\"0\"}"));
        device.until("the water alone", () -> text(R.id.tvAmount).equals("1€"));
    }

    @Test
    public void extrasCountOnlyWithTheirParentOnTheOrderScreen() throws Exception {
        extrasCountOnlyWithTheirParentOn("0", 1);
        assertEquals("[1 AGUA Agua 1€]", rows().toString());
    }

    @Test
    public void extrasCountOnlyWithTheirParentOnTheLastLineScreen() throws Exception {
        extrasCountOnlyWithTheirParentOn("2", 2);
    }

    @Test
    public void extrasCountOnlyWithTheirParentOnTheListWithTheLastLine() throws Exception {
        extrasCountOnlyWithTheirParentOn("3", 1);
    }

    @Test
    public void extrasCountOnlyWithTheirParentOnTheSlideshowWithTheLastLine() throws Exception {
        extrasCountOnlyWithTheirParentOn("4", 2);
    }

    @Test
    public void extrasCountOnlyWithTheirParentOnTheWeightScreen() throws Exception {
        extrasCountOnlyWithTheirParentOn("5", 1);
    }

    @Test
    public void aZeroDiscountRestoresTheDescription() throws Exception {
        start("0");
        device.udp(udp("ADD", COLA));
        String modify = "{\"LINE\":\"0\",\"QUANTITY\":\"2\",\"PRICE\":\"1.50\",\"TOTALPARTIAL\":\"%s\",\"DTO\":\"%s\",\"ID\":\"1\"}";
        // At 10% the line shows "Cola- 10%" and 2,70€; a DTO of "0" brings back "Cola" and 3€.
        device.udp(udp("MODIFY", String.format(modify, "2.70", "10")));
        device.until("the discount", () -> rows().get(0).equals("2 COLA Cola- 10% 2,70€"));
        device.udp(udp("MODIFY", String.format(modify, "3.00", "0")));
        device.until("the plain line", () -> rows().get(0).equals("2 COLA Cola 3€"));
    }

    @Test
    public void aCancelPastTheEndChangesNothing() throws Exception {
        start("0");
        device.udp(udp("ADD", COLA));
        device.udp(udp("CANCEL", "{\"LINE\":\"5\"}"));
        device.udp(udp("ADD", AGUA));
        device.until("two lines", () -> rows().size() == 2);
        assertEquals("4€", text(R.id.tvAmount));
    }

    private void oneAddCountsOnceOn(String option) throws Exception {
        start(option);
        device.udp(udp("ADD", COLA + "," + AGUA));
        // Waits for AGUA as the last line shown in tvProduct. An amount of 4€ (3 + 1) shows each
        // line of the ADD counted once.
        device.until("the last line", () -> text(R.id.tvProduct).equals("AGUA"));
        assertEquals("4€", text(R.id.tvAmount));
    }

    @Test
    public void lastLineScreenCountsOneAddOnce() throws Exception {
        oneAddCountsOnceOn("2");
    }

    @Test
    public void slideshowScreenWithLastLineCountsOneAddOnce() throws Exception {
        oneAddCountsOnceOn("4");
    }

    @Test
    public void summaryHandsAddsAndCancelsBackToTheOrder() throws Exception {
        start("0");
        device.udp(udp("ADD", COLA));
        device.udp(udp("PAYING", "{\"TOTAL\":\"3\"}"));
        until("the summary", ControlActivityResume.class);
        // An ADD while the summary is up returns to the order screen, keeping COLA and adding
        // AGUA.
        device.udp(udp("ADD", AGUA));
        until("the order screen", ControlActivityOption1.class);
        device.until("two lines", () -> rows().size() == 2);

        device.udp(udp("PAYING", "{\"TOTAL\":\"4\"}"));
        until("the summary", ControlActivityResume.class);
        device.udp(udp("CANCEL", "{\"LINE\":\"0\"}"));
        until("the order screen", ControlActivityOption1.class);
        device.until("one line", () -> rows().toString().equals("[1 AGUA Agua 1€]"));
    }

    @Test
    public void paymentHandsANewOrderBack() throws Exception {
        start("0");
        device.udp(udp("ADD", COLA));
        device.udp(udp("CASH", "{\"DELIVER\":\"0\",\"TOTAL\":\"3\"}"));
        until("the payment", ControlActivityPay.class);
        // After CASH, the next ADD starts a new order holding only AGUA, and no dialog is left
        // showing.
        device.udp(udp("ADD", AGUA));
        until("the order screen", ControlActivityOption1.class);
        device.until("the new order alone", () -> rows().toString().equals("[1 AGUA Agua 1€]"));
        assertNull(shownDialog());
    }
}
