/*
 * Runs a full-screen slideshow that rotates downloaded images on a Timer, or loops through videos
 * when video entries are found, and reacts to commands sent by broadcast to a ReceptorServer.
 * onCreate builds the receiver and asks for overlay permission. setUI then inflates the layout and
 * reads the SharedPreferences file "MyPreferences", either at once or after the settings screen
 * returns. onResume registers the receiver, loads or downloads gallery content and starts the
 * slider, and onPause cancels the timer and unregisters. Several commands branch on lastActivity:
 * with a value other than 1 they finish with a numeric result code and extras, and with 1 they
 * start another activity or end the process. State is shared through the static lists in Utilities
 * (galleryUri, posVideo and the drawable lists) and the static fields TIME_SLIDE, TIME_PAY and
 * anim.
 */
package com.example.desarrollo.proyecto_visor.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.example.desarrollo.proyecto_visor.DownloadImagesTask;
import com.example.desarrollo.proyecto_visor.Item;
import com.example.desarrollo.proyecto_visor.MainActivity;
import com.example.desarrollo.proyecto_visor.R;
import com.example.desarrollo.proyecto_visor.ReceptorServer;
import com.example.desarrollo.proyecto_visor.ServerUDP;
import com.example.desarrollo.proyecto_visor.Utilities;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.glxn.qrgen.android.QRCode;

@SuppressLint("Registered")
@SuppressWarnings("TryFinallyCanBeTryWithResources")
public class ControlActivityOption2 extends AppCompatActivity {

    /**
     * Created once in onCreate, registered in onResume and unregistered in onPause, so its
     * callbacks only arrive while the activity is resumed.
     */
    private ReceptorServer receptorServer;

    /**
     * Request code for the overlay settings screen; onActivityResult matches it to decide when to
     * run setUI.
     */
    private final static int REQUEST_OVERLAY_PERMISSION = 2010;

    /**
     * Read from the ACTIVITY intent extra in setUI, defaulting to 1; the value 1 makes receiver
     * commands start activities directly instead of returning a result to the caller.
     */
    private int lastActivity;

    /**
     * Reset to false in onCreate and set true either by the first image tick or by
     * redimensionaImagenes.
     */
    private boolean redimension;

    /**
     * Static and shared by every instance; the image timer period in milliseconds, with 0 replaced
     * by 2000 in startSlider.
     */
    public static int TIME_SLIDE;
    /**
     * Payment display time, read from the TIME_PAY preference and passed as text to the payment
     * activity.
     */
    public static int TIME_PAY;
    /**
     * Only 0 and 1 pick an animation in setAnimationSlider; any other value leaves it unchanged.
     */
    public static int anim; // 0 = fade 1= slide

    /**
     * Null means no slider is scheduled; onResume and checkDownload only start the slider in that
     * case, so onPause and onDestroy cancel it and set it back to null.
     */
    private Timer timer;

    private ImageView sw;
    private VideoView vw;


    /**
     * Index into Utilities.galleryUri of the next image to show; each startSlider call resets it
     * to 0, and it wraps to 0 when it reaches the list size.
     */
    private int position;

    /**
     * Assigned from the Utilities getters in several places; the image ticks only check it for
     * null before showing entries from Utilities.galleryUri.
     */
    private ArrayList<Drawable> galleryDrawable;

    /**
     * False only when the MOSTRAR_PAGO preference equals "0"; any other value, including the "-1"
     * default, enables the payment screens that deliverMoney and pay open.
     */
    private boolean mostrarPago = true;

    /**
     * Makes checkDownload start the downloads once per instance; it is cleared again in onDestroy.
     */
    private boolean loaded = false;

    private final String TAG = "CONTROLACTIVITYOPTION2";

    /**
     * Serves two jobs: the numbered existence scan during image ticks, and the index of the next
     * video to play in video mode.
     */
    Integer contador = 0; //Contador para mostrar el numero de video

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver must exist before onResume registers it, so it is built here;
        // setContentView is deferred to setUI, which runs once the overlay permission step
        // resolves.
        redimension = false;

        //Se inicializa el servidor
        initializeServer();

        //Se pide el permiso para poder mostrar el overlay que evita las barras de la pantalla.
        requestPermission_ManageOverlay();
    }


    /**
     * On API 23 and later without the permission, this opens the system settings screen and setUI
     * waits for onActivityResult; in every other case setUI runs immediately.
     */
    public void requestPermission_ManageOverlay() {
        //Se comprueba la versión de Android y el permiso, debe ser la 23 o superior
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent myIntent = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + this.getPackageName())
                );
                // The reply comes back to onActivityResult, which calls setUI only when it arrives
                // with RESULT_CANCELED.
                startActivityForResult(myIntent, REQUEST_OVERLAY_PERMISSION);
            } else {
                setUI();
            }
        } else {
            // SDK API 22 or older ==> No request needed
            setUI();
        }
    }

    /**
     * Se comprueba que la aplicación tiene permiso para mostrar el overlay
     *
     * @param requestCode  código de petición
     * @param permissions  permisos
     * @param grantResults valores de los permisos
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == REQUEST_OVERLAY_PERMISSION && grantResults.length == 1) {
            final int grantResult = grantResults[0];
        }
    }

    @Override
    protected void onPause() {
        // Cancelling and nulling the timer lets onResume schedule a fresh slider; unregistering
        // pairs with the registerReceiver call in onResume.
        Log.d(TAG, "PAUSADA");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        unregisterReceiver(receptorServer);
        super.onPause();


    }

    @Override
    protected void onResume() {
        super.onResume();

        // The limpiar flag defaults to true; when set and a list exists, the list is cleared and
        // false is committed synchronously, so the clear happens once until something stores true
        // again. With no list yet, the flag stays true.
        if (getSharedPreferences("MyPreferences", MODE_PRIVATE).getBoolean("limpiar", true)) {
            if (galleryDrawable != null) {
                galleryDrawable.clear();
                getSharedPreferences("MyPreferences", MODE_PRIVATE).edit().putBoolean("limpiar", false).commit();
            }
        }
        Log.d(TAG, "redimensionaImagenes: tamaño on resume comp" + Utilities.galleryDrawablePantallaCompleta.size());
        Log.d(TAG, "redimensionaImagenes: tamaño on resume draw" + Utilities.galleryDrawable.size());
        Log.d(TAG, "redimensionaImagenes: tamaño on resume base" + Utilities.galleryDrawableBase.size());

        Log.i(TAG, "Activa actualmente");

        fullScreen();

        //Se inicia el servidor con el filtro de action SEND
        IntentFilter filter = new IntentFilter("SEND");
        // Priority 999 puts this receiver ahead of lower-priority receivers for ordered "SEND"
        // broadcasts, and only senders holding ReceptorServer.PERMISSION are delivered.
        filter.setPriority(999);
        registerReceiver(receptorServer, filter, ReceptorServer.PERMISSION, null);

        // With no stored images and an empty base list, the images are downloaded; otherwise saved
        // images are loaded once, and only while the base list is still empty.
        if (!Utilities.checkIfAreImages() && Utilities.galleryDrawableBase.size() < 1) {
            checkDownload();
            galleryDrawable = Utilities.getGalleryDrawableBase();
        } else {
            if (!loaded) {
                if (Utilities.getGalleryDrawableBase().size() < 1) {
                    Utilities.cargaImagenesGuardadas(getResources());
                    Log.d(TAG, "onResume: Cargadas imagenes");
                }
            }
            if (galleryDrawable == null) {
                galleryDrawable = new ArrayList<>();
            }
        }

        // The slider is only scheduled when none is running, so returning from onPause restarts it
        // from position 0.
        if (timer == null) {
            startSlider();
        }
        initializeImageSwitcher();

        Log.d(TAG, "Notifica");
        // Called last, after the receiver is registered and the slider is set up.
        ServerUDP.setReady();

        Log.d("SERVER", "final on resume");
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        Log.d(TAG, "Destruida");
        super.onDestroy();
        // Clearing loaded here lets a new instance start the downloads again through
        // checkDownload.
        loaded = false;

    }

    /**
     * Se establecen las preferencias por defecto
     * Traemos la Intent de la actividad anterior
     * Se inicializa el Switcher
     * Se configura el OnLongClick del botón salir
     */
    private void setUI() {
        // The layout must be set first, because setDefaultPreferences colours constraintGeneral
        // and imageView through findViewById.
        setContentView(R.layout.activity_opcion_2);

        setDefaultPreferences();

        // When the extra is missing, 1 is used, which makes receiver commands start screens
        // instead of returning results.
        lastActivity = getIntent().getIntExtra("ACTIVITY", 1);

        initializeImageSwitcher();

        Button buttonSalir = (Button) findViewById(R.id.buttonSalir);
        // A long press opens a two-step exit: in this first dialog the positive button is labelled
        // Cancelar, and the negative button Confirmar leads to the second dialog in accept.
        // fullScreen is reapplied after each dismissal.
        buttonSalir.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(ControlActivityOption2.this);
                builder.setTitle("Salir");
                builder.setMessage("¿Quiere salir de la aplicación?");
                builder.setCancelable(false);

                builder.setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        fullScreen();
                    }
                });

                builder.setNegativeButton("Confirmar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        accept();

                    }
                });
                builder.show();
                return true;
            }
        });

    }

    /**
     * Ocultar barras
     */
    public void addOverlay() {
        // Passes "top" and then "bottom" to Utilities.disableBar using the application context.
        Utilities.disableBar(getApplicationContext(), "top");
        Utilities.disableBar(getApplicationContext(), "bottom");
    }

    /**
     * Se oculta la NavigationBar
     */
    private void fullScreen() {
        // Applies a fixed set of system UI visibility flags; it is called on every image tick and
        // after each dialog closes, so the bars are hidden again.
        getWindow().getDecorView().setSystemUiVisibility(6054);
    }

    /**
     * Se configura el tiempo de intervalo entre cada imagen
     *
     * @param timeSlide tiempo de intervalo entr cada imagen
     */
    @SuppressLint("DefaultLocale")
    private void changeTimeSlide(String timeSlide) {
        // Non-numeric text throws NumberFormatException. For example, "3000" gives a 3-second
        // period; the timer is rescheduled only if one already exists, otherwise the next
        // startSlider uses the value.
        TIME_SLIDE = Integer.parseInt(timeSlide);
        if (timer != null) {
            timer.cancel();
            startSlider();
        }
    }

    /**
     * Se comprueba si hay imagenes o videos y se muestran según el timer
     */
    public void startSlider() {
        // Sin el layout (aún sin permiso de superposición) no hay vistas: setUI lo pone al volver
        if (sw == null) {
            return;
        }
        // Un solo pase a la vez: se para el anterior
        if (timer != null) {
            timer.cancel();
        }
        // Each restart begins from the first gallery entry.
        position = 0;
        final ArrayList<Uri> videos = new ArrayList<>();
        timer = new Timer();


        // A zero period means it was never set, so 2000 ms is used.
        if (TIME_SLIDE == 0) {
            TIME_SLIDE = 2000;
        }

        // An empty posVideo selects image mode on sw; otherwise video mode plays on vw.
        if (Utilities.posVideo.isEmpty()) {
            sw.setVisibility(View.VISIBLE);
            vw.setVisibility(View.INVISIBLE);

            // Runs with no initial delay every TIME_SLIDE ms; the work is posted to the UI thread
            // because views and Glide targets must be touched there.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            fullScreen();

                            try {
                                // Holds the UI thread for 700 ms on every tick before the update.
                                Thread.sleep(700);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }


                            // Rebuilds posVideo from scratch by walking the entries "1", "2", and
                            // so on until checkIfImageExists is false. If the scan leaves posVideo
                            // non-empty, this timer is cancelled and startSlider reschedules in
                            // video mode.
                            Utilities.posVideo.clear();
                            contador = 1;
                            while (Utilities.checkIfImageExists(String.valueOf(contador))) {
                                Utilities.comprobarVideo(String.valueOf(contador));
                                contador++;
                            }
                            if (!Utilities.posVideo.isEmpty()) {
                                timer.cancel();
                                startSlider();
                            }

                            if (!redimension) {
                                Log.d(TAG, "run: redimension " + galleryDrawable.size());
                                redimension = true;
                            }

                            // Re-read on every tick so a changed MOSTRAR_PAGO preference applies
                            // without restarting the activity.
                            if (getSharedPreferences("MyPreferences", MODE_PRIVATE).getString("MOSTRAR_PAGO", "-1").equals("0")) {
                                mostrarPago = false;
                            } else {
                                mostrarPago = true;
                            }

                            if (galleryDrawable != null) {
                                // A position beyond the current galleryUri size skips the whole
                                // update for this tick.
                                if (Utilities.galleryUri.size() > position) {

                                    Utilities.posVideo.clear();
                                    int cont = 1;

                                    while (Utilities.checkIfImageExists(String.valueOf(cont))) {
                                        Utilities.comprobarVideo(String.valueOf(cont));
                                        cont++;
                                    }

                                    // Se salta la posición si corresponde a un video
                                    for (int i = 0; i < Utilities.posVideo.size(); i++) {
                                        if (position == Utilities.posVideo.get(i)) {
                                            position++;
                                            if (position == Utilities.galleryUri.size()) {
                                                position = 0;
                                            }
                                            break;
                                        }
                                    }

                                    // Glide loads the URI into sw asynchronously, so the picture
                                    // may appear after this tick returns.
                                    Glide.with(ControlActivityOption2.this).load(Utilities.galleryUri.get(position)).into(sw);

                                    // Advances with wrap-around: with 3 entries the order shown is
                                    // 0, 1, 2, 0, and so on.
                                    position++;
                                    if (position == Utilities.galleryUri.size()) {
                                        position = 0;
                                    }
                                }
                            }

                        }
                    });
                }
            }, 0, TIME_SLIDE);
        } else {
            // Video mode starts from the first collected video.
            contador = 0;
            sw.setVisibility(View.INVISIBLE);
            vw.setVisibility(View.VISIBLE);

            // Each posVideo value v is treated as 1-based and selects galleryUri index v-1. For
            // example, posVideo [2, 4] collects indexes 1 and 3; values with no matching index add
            // nothing.
            for (int j = 0; j < Utilities.posVideo.size(); j++) {
                for (int k = 0; k < Utilities.galleryUri.size(); k++) {
                    if (k + 1 == Utilities.posVideo.get(j)) {
                        videos.add(Utilities.galleryUri.get(k));
                        break;
                    }
                }
            }

            // From 0 this gives 1, which is reset to 0 when galleryUri has two or fewer entries.
            position++;
            if (position >= Utilities.galleryUri.size() - 1) {
                position = 0;
            }

            // When no URI matched, posVideo is emptied so the recursive call takes the image
            // branch.
            if (videos.size() == 0) {
                Utilities.posVideo.clear();
                startSlider();
            } else {
                // Plays the first video and leaves contador at 1, the index that the completion
                // listener plays next.
                vw.setVideoURI(videos.get(contador));
                contador++;
                vw.start();

                // Loops the collected videos: with 2 videos the order is 0, 1, 0, 1, wrapping once
                // contador reaches the list size.
                vw.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (contador >= videos.size()) {
                            contador = 0;
                        }
                        vw.setVideoURI(videos.get(contador));
                        vw.start();
                        contador++;

                    }
                });

                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and does not call the completion listener, and playback does not advance to the
                // next video.
                vw.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                        return true;
                    }
                });
            }

        }
    }

    /**
     * Se incializa el ImageSwicher y se le establece una animación
     */
    public void initializeImageSwitcher() {

        // Rebinds sw and vw from the current layout; before setContentView has run, both lookups
        // give null, which makes startSlider return early.
        sw = (ImageView) findViewById(R.id.imageView);
        vw = (VideoView) findViewById(R.id.videoView2);
        setAnimationSlider();
    }

    /**
     * Se establece un valor de animación a la ímagen del ImageSwitcher
     * 0 = fade
     * 1 = slide
     */
    private void setAnimationSlider() {
        switch (anim) {
            case 0:
                swPutFadeAnimation();
                break;
            case 1:
                swPutSlideAnimation();
                break;
            default:
                break;
        }
    }

    /**
     * Animación para el ImageSwitcher Fade
     */
    private void swPutFadeAnimation() {
        AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    }

    /**
     * Animación para el ImageSwitcher Slide
     */
    private void swPutSlideAnimation() {
        AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
    }

    /**
     * Builds a new list holding the same Drawable references, so clearing the source lists
     * afterwards does not empty the copy.
     */
    private ArrayList<Drawable> copyArray(ArrayList<Drawable> copia) {
        ArrayList<Drawable> arrayCopia = new ArrayList<>();

        for (Drawable dr : copia) {
            arrayCopia.add(dr);
        }
        return arrayCopia;
    }

    /**
     * Synchronized on the activity instance. Takes a snapshot of the base drawables, clears the
     * working and full-screen lists, scales each snapshot bitmap to the screen size and rebuilds
     * the full-screen list.
     */
    public synchronized void redimensionaImagenes() {


        Log.d(TAG, "redimensionaImagenes: tamaño antes de copiarcomp" + Utilities.galleryDrawablePantallaCompleta.size());
        Log.d(TAG, "redimensionaImagenes: tamaño antes de copiardraw" + Utilities.galleryDrawable.size());
        Log.d(TAG, "redimensionaImagenes: tamaño antes de copiarbase" + Utilities.galleryDrawableBase.size());
        // The snapshot is taken before the clears, so the loop still has every drawable even if
        // galleryDrawable refers to one of the cleared lists.
        ArrayList<Drawable> aux = copyArray(Utilities.getGalleryDrawableBase());
        galleryDrawable.clear();
        Utilities.galleryDrawablePantallaCompleta.clear();

        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics reports the full physical display, including the areas taken by the
        // system bars.
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);

        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;


        Log.d(TAG, "redimensionaImagenes: Tamaño pantalla " + width + "-" + height);

        // With a zero dimension nothing is scaled, so the full-screen list stays empty.
        if (width != 0 && height != 0) {
            for (Drawable dr : aux) {
                // Every drawable in the base list must be a BitmapDrawable; any other type throws
                // ClassCastException.
                Bitmap b = ((BitmapDrawable) dr).getBitmap();
                Log.d(TAG, b.toString());
                b = Utilities.resizeImageAct2(b, width, height);

                Log.d(TAG, "redimensionaImagenes: Tamaño despues de la redimension" + b.getWidth() + "-" + b.getHeight());
                Utilities.loadImagePantallaCompleta(getResources(), b);
            }
        }
        // From here the working list is whatever the full-screen getter returns, filled by
        // loadImagePantallaCompleta above.
        galleryDrawable = Utilities.getGalleryDrawablePantallaCompleta();


        Log.d(TAG, "redimensionaImagenes: tamaño despues de redimensionar" + galleryDrawable.size());
        redimension = true;
    }

    /**
     * Se establece el color de fondo de la activity desde <b>Configuracion<b/>
     */
    public void setActivityBackgroundColor() {
        // Needs the layout inflated, since both views are found by id. Color.parseColor throws
        // IllegalArgumentException for text it cannot parse; the default "#ffffff" is white.
        SharedPreferences wmbPreference = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        ConstraintLayout constraintLayout = (ConstraintLayout) findViewById(R.id.constraintGeneral);
        constraintLayout.setBackgroundColor(Color.parseColor(wmbPreference.getString(MainActivity.COLOR_BACKGROUND_SWITCHER, "#ffffff")));
        findViewById(R.id.imageView).setBackgroundColor(Color.parseColor(wmbPreference.getString(MainActivity.COLOR_BACKGROUND_SWITCHER, "#ffffff")));
    }

    /**
     * Se descargan las imagenes en segundo plano
     * Se obtiene el Bundle con las preferencias
     * Mientras que le elemento del Bundle sea una imagen se ejecutará la descarga
     *
     * @param b Bundle con las URLs guardadas
     */
    private void imageTaskLoader(Bundle b) {
        // Reads the keys URL1, URL2 and so on, stopping at the first missing key, so a gap ends
        // the scan. For example, with URL1 and URL2 present and URL3 absent, two values are
        // checked.
        String k;
        int cont = 1;

        do {
            k = b.getString(MainActivity.URL + String.valueOf(cont));

            if (k != null) {
                // Only values containing one of these four extensions start a download; other
                // values are skipped but do not stop the loop.
                if (k.contains(".jpg") || k.contains(".png") || k.contains(".gif") || k.contains(".mp4")) {
                    // The gallery URI list is reset before each task is started.
                    Utilities.resetGalleryUri();
                    DownloadImagesTask d = new DownloadImagesTask(new DownloadImagesTask.AsyncResponse() {
                        @Override
                        public void processFinish(ArrayList<Uri> galleryUri) {
                            // The result is applied only while imageView can be found in the
                            // current layout.
                            if (findViewById(R.id.imageView) != null) {
                                galleryDrawable = Utilities.getGalleryDrawableBase();
                                Log.d(TAG, "processFinish: redimension");
                            }
                        }
                    }, getApplicationContext(), getResources());
                    d.execute(k);
                }
            }
            cont++;
        } while (k != null);
    }

    /**
     * Se muestra un cuadro de diálogo para salir de la aplicación
     */
    public void accept() {
        // Second confirmation step: SI finishes with result code 3 through finalizeLayoutExit, and
        // NO restores full screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirmación");
        builder.setMessage("¿Está seguro que quiere salir de la aplicación?");

        builder.setCancelable(false);

        builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                finalizeLayoutExit();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                fullScreen();
            }
        });

        builder.show();
    }

    /**
     * Se inicializa el servidor
     */
    public void initializeServer() {
        // Anonymous ReceptorServer whose callbacks turn broadcast commands into actions on this
        // activity; callbacks with an empty body ignore their command.
        receptorServer = new ReceptorServer() {
            @Override
            protected void add(ArrayList<Item> arrayLista) {
                Log.d(TAG, "Recibido en receptor añadir");
                // Item lists are returned to the caller with result code 2; with lastActivity 1
                // they are ignored.
                if (lastActivity != 1) {
                    Log.d(TAG, "add: La última activity no es la Pantalla imagenes");
                    finalizeLayout(arrayLista);
                }
            }

            @Override
            protected void setAnimation(String s) {
                Log.d(TAG, "Recibido en receptor seleccionar animación");
                // Non-numeric text throws NumberFormatException; otherwise the new animation is
                // stored, the views are rebound and the slider restarts from position 0.
                setAnimationValue(Integer.parseInt(s));
                initializeImageSwitcher();
                startSlider();
            }

            @Override
            protected void changeActivity(String s) {
                Log.d(TAG, "Recibido en receptor cambiar activity");
                // Returns the target number with result code 4 when there is a caller, or opens
                // the matching screen directly when lastActivity is 1.
                if (lastActivity != 1) {
                    finalizeLayoutActivity(Integer.parseInt(s));
                } else {
                    startActivitySwitch(Integer.parseInt(s));

                }
            }

            @Override
            protected void peso(String peso) {
                // Plain substring test: "1.25" finishes with result code 6, while "0.00" and also
                // "10.00" contain the text and are ignored.
                if (!peso.contains("0.00")) {
                    finalizeLayoutPeso();
                }
            }

            @Override
            protected void exit() {
                Log.d(TAG, "Recibido en receptor finalizar activity");
                if (lastActivity != 1) {
                    finalizeLayoutExit();
                } else {
                    // With lastActivity 1, exit ends the whole process rather than just this
                    // activity.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }

            @SuppressWarnings("NullableProblems")
            @Override
            protected void deliverMoney(String cambio, String total) {
                Log.d(TAG, "Recibido en receptor deliveryMoney");
                if (lastActivity != 1) {
                    // Both branches need mostrarPago and a non-null total; the caller gets result
                    // code 5, or ControlActivityPay is opened directly.
                    if (mostrarPago && total != null) {
                        finalizeLayoutPay(cambio, total);
                    }
                } else {
                    if (mostrarPago && total != null) {
                        startPaymentActivity(cambio, total);
                    }
                }
            }

            @Override
            protected void pay(String total) {
                Log.d(TAG, "Recibido en receptor pay");
                // When payment display is disabled the pay command does nothing.
                if (mostrarPago) {
                    startResumePaymentActivity(total);
                }
            }

            @Override
            protected void qr(String QR) {
                // A FileNotFoundException from showQR is only printed, so the command is dropped.
                try {
                    showQR(QR);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void cancel(String value) {
            }

            @Override
            protected void changeTime(String time, String timePay) {
                // Only the slide time is applied here, restarting the timer if one is running.
                changeTimeSlide(time);
            }

            @Override
            protected void modify(String line) {
            }

            @Override
            protected void add(Item i) {
                Log.d(TAG, "Recibido en receptor add");
                if (lastActivity != 1) {
                    finalizeLayout(i);
                }
            }

            @Override
            protected void del() {
                Log.d(TAG, "del: Recibido en receptor");
            }

            @Override
            protected void changeText() {
            }

            @Override
            protected void colorBackground() {
                setActivityBackgroundColor();
            }

            @Override
            protected void colorText() {
            }

            @Override
            protected void imageURL(String s) {
                Log.d(TAG, "Recibido en receptor descarga imagenes");
                // Resets the URI list and starts the download. The slider restarts immediately and
                // again in processFinish, each time cancelling the previous timer first.
                Utilities.resetGalleryUri();
                DownloadImagesTask d = new DownloadImagesTask(new DownloadImagesTask.AsyncResponse() {
                    @Override
                    public void processFinish(ArrayList<Uri> galleryUri) {
                        if (findViewById(R.id.panelPhotos) != null) {

                            int width = findViewById(R.id.panelPhotos).getWidth();
                            int height = findViewById(R.id.panelPhotos).getHeight();

                            galleryDrawable = Utilities.getGalleryDrawableBase();
                        }
                        if (timer != null) {
                            timer.cancel();
                        }
                        startSlider();
                    }
                }, getApplicationContext(), getResources());
                d.execute(s);
                if (timer != null) {
                    timer.cancel();
                }
                startSlider();
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
            }

            @Override
            protected void addAll(ArrayList<Item> arrayItem) {
                Log.d(TAG, "Recibido en receptor add");
                if (lastActivity != 1) {
                    finalizeLayout(arrayItem);
                }
            }

            @Override
            protected void noCash() {
            }

            @Override
            protected void textSize() {

            }

        };
    }

    /**
     * True from the moment showQR starts until the QR dialog is dismissed.
     */
    boolean qrShowing = false;

    /**
     * Se muestra el QR como un cuadro de diálogo a partir del texto recibido
     */
    public void showQR(String url) throws FileNotFoundException {
        qrShowing = true;
        // The dialog cannot be cancelled with the back button or an outside touch, and the close
        // image is hidden.
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(ControlActivityOption2.this);
        dialog.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(ControlActivityOption2.this);

        @SuppressLint("InflateParams")
        View subView = inflater.inflate(R.layout.layout_qr, null);

        final ImageView qr = (ImageView) subView.findViewById(R.id.imQr);
        final ImageView imCruz = (ImageView) subView.findViewById(R.id.imCruz);
        imCruz.setImageResource(R.drawable.cruz);
        imCruz.setVisibility(View.GONE);
        final ImageView im = (ImageView) subView.findViewById(R.id.imageView3);
        im.setImageResource(R.drawable.logo_glop_2017);
        // Encodes the received text into an 850 by 850 pixel QR bitmap.
        Bitmap mBitmap = QRCode.from(url).withSize(850, 850).bitmap();
        qr.setImageBitmap(mBitmap);
        dialog.setView(subView);
        android.app.AlertDialog alertDialog = dialog.create();

        alertDialog.show();
        // The listener is set after show, but it still runs on the later dismissal and clears
        // qrShowing.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                qrShowing = false;
            }
        });
    }

    /**
     * Se finaliza la actividad en caso de que la última haya sido otra
     */
    private void finalizeLayoutActivity(int i) {
        // Result code 4 carries the requested screen number in the ACTIVITY extra.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ACTIVITY", i);
        setResult(4, returnIntent);
        finish();
    }

    /**
     * Se añade una aniamción al ImageSwitcher
     */
    private void setAnimationValue(int a) {
        // Static, so the value carries over to later instances until it is changed.
        anim = a;
    }

    /**
     * Se finaliza la Activity para pagar
     *
     * @param change Cambio a devolver
     * @param total  Total a cobrar
     */
    @SuppressLint("Registered")
    public void finalizeLayoutPay(String change, String total) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("change", change);
        returnIntent.putExtra("total", total);
        // Result code 5 with the change and total text as extras.
        setResult(5, returnIntent);
        finish();
    }

    /**
     * Se finaliza el layout para poder añadir varias filas al carrito
     *
     * @param lista Lista de productos al carrito
     */
    @SuppressWarnings("SameParameterValue")
    public void finalizeLayout(ArrayList<Item> lista) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ADD", lista);
        // Result code 2 with the whole list under the ADD key; the single-item overload below uses
        // the same code and key.
        setResult(2, returnIntent);
        finish();
    }

    /**
     * Se finaliza el layout para poder añadir una fila al carrito
     *
     * @param item Item del producto
     */
    public void finalizeLayout(Item item) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ADD", item);
        setResult(2, returnIntent);
        finish();
    }

    /**
     * Se finaliza el layout para pesar el producto
     */
    public void finalizeLayoutPeso() {
        Intent returnIntent = new Intent();
        // Result code 6 with no extras.
        setResult(6, returnIntent);
        finish();
    }

    /**
     * Se finaliza la Activity para salir de de la aplicación
     */
    public void finalizeLayoutExit() {
        Intent returnIntent = new Intent();
        // Result code 3 with no extras.
        setResult(3, returnIntent);
        finish();
    }


    /**
     * Se inicia una activity según un valor que llega por el Intent
     *
     * @param value número de la activity a iniciar
     */
    public void startActivitySwitch(int value) {
        // Value n opens ControlActivityOption n+1 and finishes this one; 1 and any unlisted value
        // do nothing and leave this screen in place.
        switch (value) {
            case 0:
                startActivity(new Intent(this, ControlActivityOption1.class));
                finish();
                break;
            case 2:
                startActivity(new Intent(this, ControlActivityOption3.class));
                finish();
                break;
            case 3:
                startActivity(new Intent(this, ControlActivityOption4.class));
                finish();
                break;
            case 4:
                startActivity(new Intent(this, ControlActivityOption5.class));
                finish();
                break;
            case 5:
                startActivity(new Intent(this, ControlActivityOption6.class));
                finish();
                break;
        }
    }

    /**
     * Se inicia la Activity para mostrar el pago
     *
     * @param change Cambio a devolver
     * @param total  Total a cobrar
     */
    public void startPaymentActivity(String change, String total) {
        // String.valueOf turns a null total or change into the text "null"; this uses request code
        // 1, which onActivityResult does not act on.
        Intent intent = new Intent(getBaseContext(), ControlActivityPay.class);
        Bundle b = new Bundle();
        b.putString("TOTAL", String.valueOf(total));
        b.putString("CHANGE", String.valueOf(change));
        b.putString("TIME_PAY", String.valueOf(TIME_PAY));
        intent.putExtras(b);
        intent.putExtra(MainActivity.ACTIVITY, 0);
        startActivityForResult(intent, 1);
    }

    /**
     * Request code 3: a RESULT_OK reply makes onActivityResult open the payment screen with the
     * change and total returned in that reply.
     */
    private void startResumePaymentActivity(String total) {
        Intent intent = new Intent(getBaseContext(), ControlActivityResume.class);
        Bundle b = new Bundle();
        b.putString("TOTAL", total);
        intent.putExtras(b);
        intent.putExtra(MainActivity.ACTIVITY, 0);
        startActivityForResult(intent, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_CANCELED reply to the overlay request runs setUI.
        if (requestCode == REQUEST_OVERLAY_PERMISSION && resultCode == RESULT_CANCELED) {
            setUI();
        }
        if (requestCode == 3 && resultCode == RESULT_OK) {
            Log.d(TAG, "Se ha cerrado para pagar");
            // The reply intent must be present; the change and total extras are passed on as
            // received.
            startPaymentActivity(data.getStringExtra("change"), data.getStringExtra("total"));

        }
    }


    /**
     * Reads the preferences with their defaults: a slide period of "3000", animation "0" and a
     * payment time of "5000". Non-numeric stored values throw NumberFormatException.
     */
    public void setDefaultPreferences() {
        Bundle bundle = new Bundle();
        SharedPreferences wmbPreference = getSharedPreferences("MyPreferences", MODE_PRIVATE);

        // At this point no timer exists on the first setUI, so this only stores TIME_SLIDE.
        changeTimeSlide(wmbPreference.getString("TIME_IMAGE_SLIDE", "3000"));

        int cont = 1;
        String k;

        do {
            k = wmbPreference.getString(MainActivity.URL + String.valueOf(cont), null);

            if (k != null) {
                bundle.putString(MainActivity.URL + String.valueOf(cont), k);
            }

            cont++;
        } while (k != null);

        // Se establece una animación por defecto
        setAnimationValue(Integer.parseInt(wmbPreference.getString("ANIMATION", "0")));

        setActivityBackgroundColor();


        if (wmbPreference.getString("MOSTRAR_PAGO", "-1").equals("0")) {
            mostrarPago = false;
        } else {
            mostrarPago = true;
        }

        TIME_PAY = Integer.parseInt(wmbPreference.getString("TIME_PAY", "5000"));
    }

    /**
     * The first call gathers the URL keys and starts the downloads, then sets loaded so later
     * calls only make sure the slider is running.
     */
    public void checkDownload() {

        if (!loaded) {
            String k;
            Bundle bundle = new Bundle();
            SharedPreferences wmbPreference = getSharedPreferences("MyPreferences", MODE_PRIVATE);
            int cont = 1;
            do {
                k = wmbPreference.getString(MainActivity.URL + String.valueOf(cont), null);
                if (k != null) {
                    bundle.putString(MainActivity.URL + String.valueOf(cont), k);
                }
                cont++;
            } while (k != null);
            initializeImageSwitcher();
            Log.d(TAG, "checkDownload: inicio imagetask");
            imageTaskLoader(bundle);
            // Set right after the download tasks are started, not when they finish.
            loaded = true;
            // The slider starts at once, before any download finishes, and only when no timer
            // exists.
            if (timer == null) {
                initializeImageSwitcher();
                startSlider();
            }
        } else {
            Log.d(TAG, "Las imagenes están descargadas");
            if (timer == null) {
                initializeImageSwitcher();
                startSlider();
            }
        }
    }

}
