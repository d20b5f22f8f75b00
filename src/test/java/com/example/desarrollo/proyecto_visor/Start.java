/*
 * Each pass of the loop calls device.turn(), then draws the top activity's window, and any dialog
 * that is showing, into bitmaps. A PNG is saved only when a bitmap differs from the last one saved
 * for that kind of view. lastScreen and lastDialog hold those last bitmaps. written numbers the
 * files across both kinds, so the file names sort in the order the shots were taken.
 */
package com.example.desarrollo.proyecto_visor;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Process;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/**
 * Starts the app on a landscape screen and keeps it running for -Dvisor.seconds (120 by default),
 * writing the top screen, and a showing dialog, to target/screens/ whenever they change, until the
 * app ends its process. Run by the README's start command; the plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private final File screens = new File("target/screens");
    private Bitmap lastScreen;
    private Bitmap lastDialog;
    private int written;

    @Test
    public void run() throws Exception {
        screens.mkdirs();
        // Long.getLong reads the system property, so -Dvisor.seconds=30 sets the end 30000 ms from
        // now.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("visor.seconds", 120);
        Device device = new Device().launch();
        System.out.println("Visor started: UDP 127.0.0.1:10301, TCP 127.0.0.1:10300");
        while (System.currentTimeMillis() < end) {
            device.turn();
            if (ShadowProcess.wasKilled(Process.myPid())) {
                System.out.println("Visor ended: the app ended its process");
                break;
            }
            Activity top = device.top();
            // With no top activity there is nothing to draw, so the loop ends early and goes on to
            // device.stop().
            if (top == null) {
                break;
            }
            lastScreen = write(top.getWindow().getDecorView(), lastScreen, top.getClass().getSimpleName());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                lastDialog = write(dialog.getWindow().getDecorView(), lastDialog, "dialog");
            }
            Thread.sleep(250);
        }
        device.stop();
    }

    private Bitmap write(View view, Bitmap last, String name) throws Exception {
        // A view that has not been laid out yet has zero size, and createBitmap rejects zero
        // dimensions, so the previous bitmap is kept.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return last;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // sameAs compares pixels, so an unchanged screen writes nothing and keeps the earlier
        // bitmap as the reference.
        if (last != null && last.sameAs(bitmap)) {
            return last;
        }
        // Screens and dialogs share one counter, so the fifth file, if it came from MainActivity,
        // would be 005-MainActivity.png.
        File file = new File(screens, String.format("%03d-%s.png", ++written, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written: " + file);
        return bitmap;
    }
}
