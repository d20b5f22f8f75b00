/*
 * Shows a customer-facing order screen: the most recently added item, a running total and an image
 * slideshow driven by a Timer. Order messages arrive through a ReceptorServer receiver that is
 * built in onCreate, registered in onResume and unregistered in onPause. Its callbacks add,
 * modify, cancel or clear entries in currentOrder and keep totalMoney in step, and
 * refreshTotalAmount renders the total rounded to two decimals. Payment, summary and image screens
 * are started with request codes 1, 3 and 2, and onActivityResult dispatches on those codes and on
 * the result codes to pay, add, cancel or switch screens. Texts, colours, sizes, timings, the
 * animation and the payment flag come from the "MyPreferences" shared preferences.
 */
package com.example.desarrollo.proyecto_visor.control;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.desarrollo.proyecto_visor.DownloadImagesTask;
import com.example.desarrollo.proyecto_visor.Item;
import com.example.desarrollo.proyecto_visor.MainActivity;
import com.example.desarrollo.proyecto_visor.R;
import com.example.desarrollo.proyecto_visor.ReceptorServer;
import com.example.desarrollo.proyecto_visor.ServerUDP;
import com.example.desarrollo.proyecto_visor.Utilities;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.glxn.qrgen.android.QRCode;

/**
 * Actividad que muestra el pedido actual junto a un pase de imágenes
 */

public class ControlActivityOption5 extends AppCompatActivity {

    /**
     * Target ImageView for the slideshow; Glide loads each gallery entry into it, and
     * initializeImageSwitcher binds it again on every resume.
     */
    private ImageView sw;

    /*
    Para el título se creará un textView
     */
    private TextView tvTitle;
    /**
     * Label beside the amount; its text comes from the TEXTO_PAGO preference in actualizaTexto.
     */
    private TextView tvMainPay;
    /**
     * Shows totalMoney as formatted by refreshTotalAmount, with "0€" when the total is exactly
     * zero.
     */
    private TextView tvAmount;

    /**
     * Slideshow period in milliseconds, parsed from the TIME_IMAGE_SLIDE preference (default
     * "3000") or from a changeTime message; a running timer keeps the period it was started with.
     */
    private int TIME_IMAGE_SLIDE;

    /**
     * Slideshow animation selector: 0 loads fade animations, 1 loads slide animations, and any
     * other value loads none.
     */
    private int anim;

    /**
     * Payment screen timeout, forwarded as a string extra to ControlActivityPay; parsed from the
     * TIME_PAY preference or a changeTime message.
     */
    private int TIME_PAY;



    //Lista que almacena los productos de forma global
    private ArrayList<Item> currentOrder;

    //Variable en la que se acumula el precio total
    private double totalMoney;

    //Declaramos los textView
    private TextView tvX;
    /**
     * Detail fields for the item on display; showInfoItem fills them, while showItemClean and
     * cleanViewData empty them.
     */
    private TextView tvProduct;
    private TextView tvUDs;
    private TextView tvPrice;
    private TextView tvDescription;


    //ArrayList de imágenes
    private ArrayList<Drawable> galleryDrawable;

    //Receptor Server UDP
    private ReceptorServer receptorServer;

    /**
     * Index into Utilities.galleryUri of the next slide; startImageSlider resets it to 0, and each
     * tick wraps it back to 0 at the end of the list.
     */
    private int position;
    /**
     * Null when no slideshow is scheduled; each startImageSlider call creates a new Timer, so
     * callers cancel the old one first.
     */
    private Timer timerImage = null;

    /**
     * Guards the one-time loading of stored images or the URL download for this instance;
     * onDestroy clears it.
     */
    private boolean loaded;
    /**
     * False only when the MOSTRAR_PAGO preference is "0"; when false, pay and deliverMoney
     * messages clear the order and open the image screen instead of the payment screens.
     */
    private boolean mostrarPago;
    /**
     * Read only by the slider tick to choose a log message; redimensionaImagenes sets it to true
     * and onResume resets it to false.
     */
    private boolean redimension;

    //Código de petición del permiso para mostrar sobre otras ventanas
    private static final int REQUEST_OVERLAY_PERMISSION = 2010;

    /*
    Definimos el Tag que se utilizará para realizar debug sobre esta clase
     */
    private final String TAG = "CONTROLACTIVITYOPTION5";

    /**
     * Resets the order state and builds the receiver without registering it; the layout is not
     * inflated here but later, through setUI from onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loaded = false;
        mostrarPago = true;

        totalMoney = 0;
        currentOrder = new ArrayList<>();
        initializeServer();

        //Variable para indicar que se ha redimensionado la variable
        redimension = false;
    }

    /**
     * Redraws the total when returning from another screen; it needs tvAmount, which setUI has
     * already bound.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        refreshTotalAmount();
    }

    /**
     * The timer is cancelled so that no Glide loads reach the view while paused, and the receiver
     * is unregistered to balance the registerReceiver call made in each onResume.
     */
    @Override
    protected void onPause() {

        super.onPause();

        if(timerImage != null){
            timerImage.cancel();
            timerImage = null;
        }

        unregisterReceiver(receptorServer);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The "limpiar" flag defaults to true, and it is cleared only when a gallery list already
        // exists; on a first resume with galleryDrawable still null, the flag stays true.
        boolean clean = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getBoolean("limpiar", true);
        if (clean) {
            if (galleryDrawable != null) {
                galleryDrawable.clear();
                SharedPreferences.Editor editor = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit();
                editor.putBoolean("limpiar", false);
                editor.commit();
            }
        }

        Log.i(TAG, "Activa actualmente");
        // This binds the views through setUI when overlay drawing is allowed; otherwise the
        // settings screen opens and the UI is built later in onActivityResult.
        requestPermission_ManageOverlay();
        fullScreen();

        // Rebuilds totalMoney from scratch as the sum of every entry's partial total. Extras are
        // included because they sit in currentOrder beside their parents, so the total matches the
        // list again after other screens changed it.
        if(currentOrder.size() > 0){
            totalMoney =0;
            for(Item item : currentOrder){
                totalMoney += item.getPartialTotal();
            }
            showInfoItem(currentOrder.get(currentOrder.size()-1));
        }

        // Listens for "SEND" broadcasts at priority 999, accepting only senders that hold
        // ReceptorServer.PERMISSION.
        IntentFilter intentFilter = new IntentFilter("SEND");
        intentFilter.setPriority(999);
        registerReceiver(receptorServer, intentFilter, ReceptorServer.PERMISSION, null);

        // With no stored images, checkDownload fetches them from the URL preferences; otherwise
        // the saved images are loaded once per instance, and the shared base drawable list is
        // used.
        if(!Utilities.checkIfAreImages()){
            checkDownload();
        } else{
            Log.d(TAG, "onResume: Hay imagenes para cargar");
            if (!loaded) {
                Utilities.cargaImagenesGuardadas(getResources());
                Log.d(TAG, "onResume: se han cargado");
                loaded = true;
            }
            redimension = false;
            galleryDrawable = Utilities.getGalleryDrawableBase();
            Log.d(TAG, "onResume: tamaño imagenes"+galleryDrawable.size());
            if(galleryDrawable == null){
                galleryDrawable = new ArrayList<>();
            }
        }

        // The slideshow restarts on every resume, and any previous timer is cancelled first so
        // that only one runs at a time.
        initializeImageSwitcher();
        if(timerImage != null){
            timerImage.cancel();
            Log.d(TAG, "onResume: iniciado slider");
            startImageSlider();
        } else{
            startImageSlider();
        }


    }

    /**
     * Pide el permiso para mostrar sobre otras aplicaciones; si ya se tiene, carga la interfaz
     */
    public void requestPermission_ManageOverlay() {
        // The overlay permission check runs only on API 23 and later; older versions go straight
        // to setUI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
            } else {
                setUI();
            }
        } else {
            setUI();
        }
    }

    /**
     * The overlay settings screen is opened with startActivityForResult, so its outcome comes back
     * through onActivityResult under the same request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            if (grantResults.length == 1) {
                int grantResult = grantResults[0];
            }
        }
    }

    /**
     * Stops the slideshow timer, and clears loaded so that a new instance of this screen reloads
     * the images.
     */
    @Override
    protected void onDestroy() {
        if(timerImage != null){
            timerImage.cancel();
            timerImage = null;
        }
        Log.d(TAG, "Destruida");
        super.onDestroy();
        loaded = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Utilities to disable the top and bottom bars, using the application context.
     */
    public void addOverlay() {

        Utilities.disableBar(getApplicationContext(), "top");
        Utilities.disableBar(getApplicationContext(), "bottom");

    }

    /**
     * Inflates the layout, binds and empties the views, wires the exit button and then applies the
     * preferences. setDefaultPreferences has to run after the views are bound, because it sets
     * sizes, colours and texts on them.
     */
    private void setUI(){
        setContentView(R.layout.activity_opcion_5);

        tvMainPay = (TextView)findViewById(R.id.tvMainPay);
        tvAmount = (TextView)findViewById(R.id.tvAmount);
        tvAmount.setText("0€");
        tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvUDs = (TextView)findViewById(R.id.tvCantidad);
        tvUDs.setText("");
        tvPrice = (TextView)findViewById(R.id.tvPrice);
        tvPrice.setText("");
        tvDescription = (TextView)findViewById(R.id.tvDescription);
        tvDescription.setText("");
        tvProduct = (TextView)findViewById(R.id.tvProduct);
        tvProduct.setText("");
        tvX = (TextView)findViewById(R.id.tvX);

        sw = (ImageView)findViewById(R.id.imageView);


        Button btnSalir = (Button)this.findViewById(R.id.buttonSalir);
        btnSalir.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ControlActivityOption5.this);
                builder.setTitle("Salir");
                builder.setMessage("¿Quiere salir de la aplicación?");
                builder.setCancelable(false);
                // Despite its "Cancelar" label, the positive button only closes the dialog and
                // restores full screen; "Confirmar" leads to the second confirmation in accept.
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
        initializeImageSwitcher();
        setDefaultPreferences();
    }

    /**
     * Empties the detail fields and zeroes totalMoney but leaves currentOrder untouched;
     * deleteItems is the method that also clears the list.
     */
    public void cleanViewData(){
        if(tvX.getVisibility() == View.VISIBLE)
            tvX.setVisibility(View.INVISIBLE);
        tvProduct.setText("");
        tvPrice.setText("");
        tvUDs.setText("");
        tvDescription.setText("");

        totalMoney = 0;
        refreshTotalAmount();
    }

    /*
    Este método da a la aplicación el modo de pantalla completa.
     */
    private void fullScreen(){
        // Applied again after each exit dialog is dismissed, so that the screen returns to
        // full-screen mode.
        View decorView = getWindow().getDecorView();
        int uiOptions = 6054;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Método para asignar las imágenes a la lista cuando se utiliza el TaskLoader
     * @param bundle
     */
    private void imageTaskLoader(Bundle bundle) {
        // Reads the keys URL1, URL2, … in order and stops at the first missing one; for example,
        // with URL1 and URL2 present, i runs 1, 2, 3 and stops at 3. Only URLs containing .jpg,
        // .png, .gif or .mp4 start a download. When a download finishes, galleryDrawable is
        // refreshed from Utilities.
        int i = 1;
        String url;
        do {
            url = bundle.getString(MainActivity.URL + String.valueOf(i));
            if(url!=null) {
                if (url.contains(".jpg") || url.contains(".png") || url.contains(".gif") || url.contains(".mp4")) {
                    // The shared URI list is reset before each download task starts.
                    Utilities.resetGalleryUri();
                    DownloadImagesTask task = new DownloadImagesTask(new DownloadImagesTask.AsyncResponse() {
                        @Override
                        public void processFinish(ArrayList<Uri> output) {

                            galleryDrawable = Utilities.getGalleryDrawableBase();
                        }
                    }, getApplicationContext(),getResources());
                    task.execute(url);
                }
            }
            i++;
        } while (url != null);
    }

    /*
    Este método inicializa el control donde se mostrarán las imágenes y le aplica la animación
    configurada.
     */
    public void initializeImageSwitcher() {

        // Rebinds the ImageView and loads the animation pair selected by anim.
        sw = (ImageView)findViewById(R.id.imageView);
        setAnimationSlider();
    }

    /*
    Este metodo aplica la animación correspondiente al valor de anim
     */
    private void setAnimationSlider(){

        switch (anim) {
            case 0:
                swPutFadeAnimation();
                break;
            case 1:
                swPutSlideAnimation();
                break;
        }
    }

    /*
    Carga las animaciones fade-in y fade-out.
     */
    private void swPutFadeAnimation(){


        AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    }

    /*
    Carga las animaciones slide-in y slide-out.
     */
    private void swPutSlideAnimation(){

        AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
    }

    /*
    En este método se encarga de crear el temporizador que cambiará la imagen cada x tiempo, en concreto este en
    milisegundos.
     */
    public void startImageSlider() {
        // Each tick runs first with no delay and then every TIME_IMAGE_SLIDE ms. A value of 0 is
        // replaced by 2000 because Timer rejects periods that are not positive, and a negative
        // value would throw IllegalArgumentException.
        position = 0;
        timerImage = new Timer();
        if(TIME_IMAGE_SLIDE == 0){
            TIME_IMAGE_SLIDE = 2000;
        }
        timerImage.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The Timer thread is a background thread, so the view and the Glide work are
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!redimension){
                            if(galleryDrawable != null) {
                                Log.d(TAG, "run: Se redimensiona en Slider: Tamaño de la lista: "+galleryDrawable.size());
                            } else{
                                Log.d(TAG, "run: La lista es null: No se redimensiona en Slider");
                            }
                        }

                        // MOSTRAR_PAGO is read again on every tick, so a changed preference takes
                        // effect without restarting the screen.
                        SharedPreferences prefers = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                        String mostrar = prefers.getString("MOSTRAR_PAGO","-1");
                        if(mostrar.equals("0"))
                            mostrarPago=false;
                        else
                            mostrarPago=true;
                        if (galleryDrawable != null) {
                            // A tick loads nothing while position is past the end of galleryUri,
                            // for example when the list has just been reset for a new download.
                            if (Utilities.galleryUri.size()>position) {

                                // The video positions are rebuilt on each tick by probing the
                                // names "1", "2", … until checkIfImageExists fails, with
                                // comprobarVideo recording which of them are videos.
                                Utilities.posVideo.clear();
                                int j = 1;
                                while (Utilities.checkIfImageExists(String.valueOf(j))) {
                                    Utilities.comprobarVideo(String.valueOf(j));

                                    j++;
                                }
                                //Si hay alguno es que hay un video
                                if (!Utilities.posVideo.isEmpty()) {
                                        //Se salta el video mientras haya otra imagen que mostrar
                                        while (Utilities.galleryUri.size() > 1) {
                                            if(position > (Utilities.galleryUri.size()-1)){
                                                position = 0;
                                            }

                                            // Only the first video position is skipped, and it is
                                            // compared 1-based. Example: with 3 entries and a
                                            // video at 2, a position of 1 gives 1+1 == 2, so
                                            // position becomes 2 and entry 2 loads. With a single
                                            // entry, the loop does not run and nothing loads on
                                            // this tick.
                                            if (position+1 != Utilities.posVideo.get(0)) {
                                                Glide.with(ControlActivityOption5.this).load(Utilities.galleryUri.get(position)).into(sw);
                                                break;
                                            } else {
                                                position++;
                                            }
                                        }
                                } else {
                                    Glide.with(ControlActivityOption5.this).load(Utilities.galleryUri.get(position)).into(sw);
                                }

                                // Advances to the next slide and wraps to 0 after the last entry.
                                position++;
                                if (position >= Utilities.galleryUri.size()) {
                                    position = 0;
                                }
                            }
                        }
                    }
                });
            }
        },0,TIME_IMAGE_SLIDE);
    }

    /**
     * Método para añadir un item, sólo hay que verificar si tiene
     * padre o no para añadirlo como un extra o un item
     * @param item
     */
    private void addItem(Item item){
            //Un extra cuyo padre no está en la compra no se añade ni se suma
            if(item.hasParent() && buscaParentLista(item.getParentID()) == null){
                return;
            }

            // The discount is added to the description only once, guarded by the item's dtoApplied
            // flag. Example: "Café" with dto 10.0 becomes "Café - 10.0%".
            if(!item.isDtoApplied()){
                if(item.getDto().doubleValue() != 0){
                    //Actualizamos la descripción del item reflejando su descuento
                    String extension = item.getDescription();
                    extension = extension.concat(" - ").concat(String.valueOf(item.getDto())).concat("%");
                    item.setDescription(extension);

                    //Decimos que ya se ha aplicado el dto para que luego no se vuelva a aplicar
                    item.setDtoApplied();
                }
            }
            // An extra is stored both in its parent's extras and in currentOrder, so totals and
            // cancellations can reach it either way. The parent, not the extra, is shown. Unlike
            // addRowAdapter, this path does not skip duplicate line IDs.
            if(item.hasParent()){
                //Si es un extra lo añadimos a la lista de extras del item correspondiente
                buscaParentLista(item.getParentID()).setExtra(item);
                //La añadimos directamente a la lista
                currentOrder.add(item);
                totalMoney += item.getPartialTotal();
                showInfoItem(buscaParentLista(item.getParentID()));
                Log.i(TAG, "Es un artículo asociado/extra");
            } else{
                //Si es un iten base lo añadimos directamente a la lista
                currentOrder.add(item);
                totalMoney += item.getPartialTotal();
                showInfoItem(item);
                Log.i(TAG, "Es un artículo base");
            }
    }

    /**
     * Añadir item
     * @param items
     */
    private void addItem(ArrayList<Item> items){
        // Adds the items in list order; a parent must come before its extras, or the extras are
        // dropped because no parent is found.
        for(Item item : items){
            addItem(item);
        }
    }

    /**
     * Añadir item a partir de un string
     * @param result
     */
    private void addItem(String result){
        String[] resultado;
        // Splits the comma-separated line and builds an Item through Utilities. It is then added
        // with addRowAdapter, which skips duplicate line IDs. showInfoItem runs even when the item
        // was skipped.
        resultado = Utilities.getDataLine(result,",");
        Item item = Utilities.createItemFromData(resultado);
        if(!item.isDtoApplied() && item.getDto()!=0.0){
            String extension = item.getDescription();
            extension = extension.concat(" - ").concat(String.valueOf(item.getDto())).concat("%");
            item.setDescription(extension);
            item.setDtoApplied();
        }
        addRowAdapter(item);
        showInfoItem(item);
    }

    /**
     * Método para cancelar un item en concreto del currentOrder
     * @param id
     */
    public void cancelItem(int id){

        // The id is an index into currentOrder, not a line ID; out-of-range values do nothing.
        if(id >= 0 && id < currentOrder.size()){
            Item itemAux = currentOrder.get(id);
            if(itemAux.hasParent()){
                //Si es un extra lo quitamos también de los extras de su padre
                buscaParentLista(itemAux.getParentID()).getExtras().remove(itemAux);
            }
            // The parent's extras are removed from the last one to the first, each one subtracted
            // from the total and taken out of currentOrder, before the parent itself is removed.
            if(itemAux.hasExtras()){
                do{
                    Item extra = itemAux.getExtraPos(itemAux.numExtras()-1);
                    totalMoney -= extra.getPartialTotal();
                    currentOrder.remove(extra);
                    itemAux.removeExtra(itemAux.numExtras()-1);
                } while(itemAux.hasExtras());
            }
            totalMoney -= itemAux.getPartialTotal();
            currentOrder.remove(itemAux);

            //Refrescamos el importe total luego de eliminar el artículo
            refreshTotalAmount();
            // After a removal, the last remaining entry is shown, or its parent if it is an extra;
            // an empty order clears the detail fields.
            if (currentOrder.size() != 0) {
                itemAux = currentOrder.get(currentOrder.size()-1);
                if(itemAux.hasParent()){
                    showInfoItem(buscaParentLista(itemAux.getParentID()));
                } else{
                    showInfoItem(itemAux);
                }
            } else{
                showItemClean();
            }
        }
    }

    /**
     * Método al que se llama cuando currentOrder está vacío
     */
    private void showItemClean(){
        if(tvX.getVisibility() == View.VISIBLE)
            tvX.setVisibility(View.INVISIBLE);
        tvProduct.setText("");
        tvUDs.setText("");
        tvPrice.setText("");
        tvDescription.setText("");
    }

    /**
     * Modifica el item de la posición indicada en la línea de datos recibida, actualiza su
     * descuento y recalcula el importe total
     * @param result
     */
    public void modifyRow(String result){

        try {

            // The fields are: [0] a currentOrder index, [1]–[3] values passed to modifyItem, and
            // [4] a discount whose first character is dropped by substring(1). Any parse or index
            // error is logged and swallowed.
            String resultados[] = Utilities.getDataLine(result, ",");
            Item itemModificar = null;
            Integer pos = Integer.parseInt(resultados[0]);
            if (pos >= 0 && pos < currentOrder.size()) {
                itemModificar = currentOrder.get(pos);

                //Actualizamos el total
                totalMoney -= itemModificar.getPartialTotal();
                // The old partial total is subtracted before modifying and the new one is added
                // afterwards, so totalMoney reflects only the change.
                itemModificar.modifyItem(Double.parseDouble(resultados[1]),
                        Double.parseDouble(resultados[2]), Double.parseDouble(resultados[3]));
                //Modificamos el descuento
                String dtoNoPorcentaje = resultados[4].substring(1);
                if (!itemModificar.isDtoApplied()) {
                    // "0", "0.0" and "0.00" count as no discount, so these exact spellings are the
                    // only zero forms recognised.
                    if (!(dtoNoPorcentaje.equals("0") || dtoNoPorcentaje.equals("0.0") || dtoNoPorcentaje.equals("0.00"))) {
                        itemModificar.modifyDto(dtoNoPorcentaje);/*Modifica*/
                    }
                } else{
                    if (!(dtoNoPorcentaje.equals("0") || dtoNoPorcentaje.equals("0.0") || dtoNoPorcentaje.equals("0.00"))) {
                        itemModificar.modifyDto(dtoNoPorcentaje);/*Modifica*/
                    }else{
                        // When an applied discount becomes zero, the description is cut at the
                        // first "-". For example, "Café - 10.0%" becomes "Café " with a trailing
                        // space.
                        itemModificar.setDescription(itemModificar.getDescription().split("-")[0]);/*Corta*/
                    }

                }


                totalMoney += itemModificar.getPartialTotal();
                //Refrescamos la cantidad total
                refreshTotalAmount();
                //Actulizamos la información del ítem modificado.
                showInfoItem(itemModificar);


            }

        }
        catch(Exception e){
            Log.d(TAG, "modifyRow: Error: "+e.getMessage());
        }
    }

    /**
     * Método para borrar todos los items de la lista y poner el total a cero
     */
    public void deleteItems(){
        // Clearing the list and calling cleanViewData zeroes both the stored entries and the
        // total.
        currentOrder.clear();
        cleanViewData();
        refreshTotalAmount();
    }

    /**
     * Linear scan of currentOrder for a matching line ID, used by addRowAdapter to reject
     * duplicates.
     */
    private boolean itemExist(int idLine){

        for(Item item : currentOrder){
            if(idLine == item.getIDLine()){
                return true;
            }
        }
        return false;
    }

    /**
     * Adds each item through the duplicate-checking path, in list order.
     */
    private void addRowAdapter(ArrayList<Item> items){
        for(Item item : items){
            addRowAdapter(item);
        }
    }

    /**
     * Método añadir un item a la lista
     * @param item
     */
    private void addRowAdapter(Item item) {
        //Un extra cuyo padre no está en la compra no se añade ni se suma
        if(item.hasParent() && buscaParentLista(item.getParentID()) == null){
            return;
        }
        if(itemExist(item.getIDLine())){
            Log.i("ControlAct5", "El item ya existe | id:"+item.getIDLine()+"|Nombre:"+item.getName());
        } else {
            if (item.hasParent()) {
                //Si es un extra lo añadimos a la lista de extras del item correspondiente
                buscaParentLista(item.getParentID()).setExtra(item);
                //La añadimos directamente a la lista
                currentOrder.add(item);
            } else {
                //Si es un ítem base lo añadimos directamente a la lista
                currentOrder.add(item);
            }
            totalMoney += item.getPartialTotal();
        }
    }

    /**
     * Recorre todos los productos añadidos y devuelve el item con el
     * idLinea cuyo valor sea igual al parentID que se pasa como argumento
     * @param parentID
     * @return
     */
    private Item buscaParentLista(String parentID){

        // The parentID is normalised through Integer.parseInt, so "007" matches line ID 7. A
        // non-numeric parentID throws NumberFormatException. The first match is returned, or null
        // if none is found.
        for (Item item : currentOrder){
            if(String.valueOf(item.getIDLine()).equals(String.valueOf(Integer.parseInt(parentID)))){
                return item;
            }
        }
        return null;
    }

    /**
     * Métodos que indican al usuario la información de los items añadidos
     * @param item
     */
    private void showInfoItem(Item item){
        if(tvX.getVisibility() == View.INVISIBLE)
            tvX.setVisibility(View.VISIBLE);


        String product = item.getName();
        tvProduct.setText(product);

        // Whole quantities show without decimals (2.0 becomes "2"); fractional ones go through
        // formatCorrectDecimals.
        Double ud = item.getUds();
        if(Utilities.countDecimals(ud) == 0){
            tvUDs.setText(String.valueOf(Utilities.parseDoubleInt(ud)));
        } else {
            tvUDs.setText(Utilities.formatCorrectDecimals(ud));
        }

        tvPrice.setText(Utilities.formatCorrectDecimals(item.getPrice()).concat("€"));
        tvDescription.setText(item.getDescription());



        //Tras realizar estas operaciones actualizamos el total de la pantalla
        refreshTotalAmount();
        muestraEstadoListaLog();
    }

    public void muestraEstadoListaLog(){
        for(Item item : currentOrder){
            Log.i("Estado mesa", item.getIDLine() + " - " + item.getName());
        }
    }

    /*
    Este método se encarga de actualizar el precio total añadiendo el precio redondeado a 2 decimales.
     */
    public void refreshTotalAmount(){
        // The total is rounded to two decimals with HALF_UP, for example 3.456 becomes 3.46. An
        // exact zero shows as "0€".
        if(totalMoney != 0) {
            BigDecimal bd = new BigDecimal(totalMoney);
            bd = bd.setScale(2, RoundingMode.HALF_UP);

            tvAmount.setText(Utilities.formatCorrectDecimals(bd.doubleValue()).concat("€"));
        } else {
            tvAmount.setText("0€");
        }
    }

    /**
     * The sizes are stored as strings and parsed as floats, with defaults of 50, 58 and 48. A
     * non-numeric value throws NumberFormatException.
     */
    public void setTextSize(){
        SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        tvTitle.setTextSize(Float.parseFloat(sharedPreferences.getString(MainActivity.TEXT_SIZE_TITLE,"50")));
        tvMainPay.setTextSize(Float.parseFloat(sharedPreferences.getString(MainActivity.TEXT_SIZE_TITLE,"50")));
        tvAmount.setTextSize(Float.parseFloat(sharedPreferences.getString(MainActivity.TEXT_SIZE_PAY,"58")));
        tvX.setTextSize(Float.parseFloat(sharedPreferences.getString(MainActivity.TEXT_SIZE_LIST,"58")));
        tvPrice.setTextSize(Float.parseFloat(sharedPreferences.getString(MainActivity.TEXT_SIZE_LIST,"58")));
        tvUDs.setTextSize(Float.parseFloat(sharedPreferences.getString(MainActivity.TEXT_SIZE_LIST,"58")));
        tvDescription.setTextSize(Float.parseFloat(sharedPreferences.getString(MainActivity.TEXT_SIZE_LIST,"58")));
        tvProduct.setTextSize(Float.parseFloat(sharedPreferences.getString(MainActivity.TEXT_SIZE_ITEM,"48")));
    }

    /**
     * The colour strings go through Color.parseColor, which throws IllegalArgumentException on a
     * malformed value. The defaults are black, green, white and green.
     */
    public void setActivityBackgroundColor(){
        SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        ConstraintLayout linearPhotos = (ConstraintLayout) findViewById(R.id.linearPhotos);
        linearPhotos.setBackgroundColor(Color.parseColor(sharedPreferences.getString(MainActivity.COLOR_BACKGROUND_SWITCHER,"#000000")));
        ConstraintLayout constTitle = (ConstraintLayout) findViewById(R.id.constTitle);
        constTitle.setBackgroundColor(Color.parseColor(sharedPreferences.getString(MainActivity.COLOR_BACKGROUND_TITLE,"#2bba68")));
        ConstraintLayout constInfo = (ConstraintLayout) findViewById(R.id.constInfo);
        constInfo.setBackgroundColor(Color.parseColor(sharedPreferences.getString(MainActivity.COLOR_BACKGROUND_LIST,"#ffffff")));
        ConstraintLayout constPay = (ConstraintLayout) findViewById(R.id.constPay);
        constPay.setBackgroundColor(Color.parseColor(sharedPreferences.getString(MainActivity.COLOR_BACKGROUND_PAY,"#2bba68")));
    }

    /**
     * Text colours come from four preference keys, grouped as list, title, pay and item.
     */
    public void setTextColor(){
        SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        tvPrice.setTextColor(Color.parseColor(sharedPreferences.getString(MainActivity.COLOR_TEXT_LIST, "#ffffff")));
        tvUDs.setTextColor(Color.parseColor(sharedPreferences.getString(MainActivity.COLOR_TEXT_LIST, "#ffffff")));
        tvDescription.setTextColor(Color.parseColor(sharedPreferences.getString(MainActivity.COLOR_TEXT_LIST, "#ffffff")));
        tvX.setTextColor(Color.parseColor(sharedPreferences.getString(MainActivity.COLOR_TEXT_LIST, "#ffffff")));
        tvMainPay.setTextColor(Color.parseColor(sharedPreferences.getString(MainActivity.COLOR_TEXT_TITLE, "#ffffff")));
        tvTitle.setTextColor(Color.parseColor(sharedPreferences.getString(MainActivity.COLOR_TEXT_TITLE, "#ffffff")));
        tvAmount.setTextColor(Color.parseColor(sharedPreferences.getString(MainActivity.COLOR_TEXT_PAY, "#ffffff")));
        tvProduct.setTextColor(Color.parseColor(sharedPreferences.getString(MainActivity.COLOR_TEXT_ITEM, "#000000")));
    }

    /**
     * Se comprueba si se tiene la descarga de imagenes y se guarda en un bundle
     */
    public void checkDownload() {
        // Runs once per loaded flag. It copies URL1, URL2, … from the preferences into a bundle
        // until the first missing key, starts the downloads, and then restarts the slideshow.
        if (!loaded) {
            Bundle imageBundle = new Bundle();
            int j = 1;
            SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            String image;
            do {
                image = sharedPreferences.getString(MainActivity.URL + String.valueOf(j), null);
                if (image != null) {
                    imageBundle.putString(MainActivity.URL + String.valueOf(j), image);
                }
                j++;
            } while (image != null);

            initializeImageSwitcher();

            imageTaskLoader(imageBundle);
            loaded = true;

            // The two branches differ only in cancelling an existing timer before the slideshow
            // restarts.
            if(timerImage == null){
                Log.d(TAG, "checkDownload: sliiiderrr");
                startImageSlider();
            } else{
                Log.d(TAG, "checkDownload: sliiiderrr");
                timerImage.cancel();
                startImageSlider();
            }

        } else {
            Log.d(TAG, "checkDownload: " + loaded);
        }


    }

    /**
     * Este método inicializa y registra el receptor de los mensajes del servidor udp
     */
    public void initializeServer() {
        // Each callback maps one kind of server message onto this screen's methods; the receiver
        // goes into effect only after onResume registers it.
        receptorServer = new ReceptorServer() {
            @Override
            protected void changeText() {
                actualizaTexto();
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
            }

            @Override
            protected void pay(String total) {
                Log.d(TAG, "Recibido en receptor resumen pago");
                // With the payment flag on, the summary screen opens with the received total;
                // otherwise the order is cleared and the image screen opens with ACTIVITY 0 under
                // request code 2.
                if(mostrarPago) {
                    startResumePaymentActivity(total);
                } else{
                    deleteItems();
                    Intent intentA = new Intent(getApplicationContext(), ControlActivityOption2.class);
                    intentA.putExtra("ACTIVITY",0);
                    startActivityForResult(intentA,2);
                }
            }

            @Override
            protected void peso(String peso) {

            }

            @Override
            protected void qr(String url) {
                try {
                    showQR(url);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void textSize() {
                setTextSize();
            }

            @Override
            protected void colorText() {
                setTextColor();
            }

            @Override
            protected void imageURL(String str) {
                // The URI list is reset and the download starts, then the slideshow restarts at
                // once. Ticks show whatever galleryUri holds while the download is still running.
                Utilities.resetGalleryUri();

                DownloadImagesTask task = new DownloadImagesTask(new DownloadImagesTask.AsyncResponse() {
                    @Override
                    public void processFinish(ArrayList<Uri> output) {
                        galleryDrawable = Utilities.getGalleryDrawableBase();
                        Log.d(TAG, "processFinish: numero de imagenes:"+galleryDrawable.size());
                    }

                },getApplicationContext(),getResources());

                task.execute(str);

                if (timerImage != null) {
                    timerImage.cancel();
                }
                startImageSlider();
            }

            @Override
            protected void changeTime(String time, String timePay) {
                changeImageTimeSlide(time);
                // Both values are parsed as ints; a bad value throws NumberFormatException from
                // the receiver callback.
                ControlActivityOption5.this.TIME_PAY = Integer.parseInt(timePay);
            }

            @Override
            protected void exit() {
                // Ends the whole process immediately, without the normal activity shutdown.
                System.exit(0);
            }

            @Override
            protected void del() {
                // Clears the order and the view, then opens the image screen with ACTIVITY 4 under
                // request code 2.
                deleteItems();
                cleanViewData();
                Intent intentA = new Intent(getApplicationContext(), ControlActivityOption2.class);
                intentA.putExtra("ACTIVITY",4);
                startActivityForResult(intentA,2);
            }

            @Override
            protected void add(Item item) {
                Log.d(TAG, "Recibido en receptor añadir");
                addItem(item);
            }

            @Override
            protected void add(ArrayList<Item> items) {
                // Existing extras of the first item's parent are removed first, so a resent extras
                // list replaces the old one instead of adding to it.
                eliminaExtrasAsociados(items);
                addItem(items);
            }

            @Override
            protected void addAll(ArrayList<Item> items) {
                // Replaces the whole order: clear first, then add every item.
                deleteItems();
                addItem(items);
            }

            @Override
            protected void cancel(String id) {
                // The id is parsed as a currentOrder index, not as a line ID.
                cancelItem(Integer.parseInt(id));
            }

            @Override
            protected void setAnimation(String anim) {
                setAnimationValue(Integer.parseInt(anim));
                initializeImageSwitcher();
            }

            @Override
            protected void noCash() {
            }

            @Override
            protected void modify(String row) {
                modifyRow(row);
            }

            @Override
            protected void deliverMoney(String change, String total) {
                if(mostrarPago) {
                    // A null or empty total falls back to the local totalMoney, through the
                    // one-argument overload.
                    if (total == null || total.isEmpty()) {
                        startPaymentActivity(change);
                    } else {
                        startPaymentActivity(change, total);
                    }
                } else{
                    // Vaciamos lista actual
                    deleteItems();
                    // Llamamos al activity visor
                    Intent intentA = new Intent(getApplicationContext(), ControlActivityOption2.class);
                    intentA.putExtra("ACTIVITY",4);
                    startActivityForResult(intentA,2);
                }
            }

            @Override
            protected void colorBackground() {
                setActivityBackgroundColor();
            }

            @Override
            protected void changeActivity(String activityOption) {

                // Values with no matching case in startActivitySwitch, including 4, leave this
                // screen open.
                startActivitySwitch(Integer.parseInt(activityOption));

            }

        };

    }

    public void showQR(String url) throws FileNotFoundException {
        // qrShowing stays true while the dialog is open and is reset by the dismiss listener. The
        // dialog cannot be cancelled with back, and its cross image is hidden. The QR bitmap is
        // 850×850 px, encoded from the received URL.
        qrShowing = true;
        android.app.AlertDialog.Builder qrBuilder = new android.app.AlertDialog.Builder(ControlActivityOption5.this);
        qrBuilder.setCancelable(false);
        LayoutInflater factory = LayoutInflater.from(ControlActivityOption5.this);
        View qrLayout = factory.inflate(R.layout.layout_qr, null);
        ImageView qr = (ImageView) qrLayout.findViewById(R.id.imQr);
        ImageView cruz = (ImageView) qrLayout.findViewById(R.id.imCruz);
        cruz.setImageResource(R.drawable.cruz);
        cruz.setVisibility(View.GONE);
        ImageView logo = (ImageView) qrLayout.findViewById(R.id.imageView3);
        logo.setImageResource(R.drawable.logo_glop_2017);

        qr.setImageBitmap(QRCode.from(url).withSize(850, 850).bitmap());
        qrBuilder.setView(qrLayout);

        android.app.AlertDialog qrDialog = qrBuilder.create();
        qrDialog.show();
        qrDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                qrShowing = false;
            }
        });
    }
    
    /**
     * True between showQR and the dismissal of its dialog.
     */
    boolean qrShowing = false;

    private void eliminaExtrasAsociados(ArrayList<Item> items) {
        if(currentOrder.size() > 0){
            if(items.size() > 0) {
                // Only the first item's parentID is used, and an empty parentID means a base item,
                // so nothing is removed. The parent's extras are subtracted from the total,
                // cleared from the parent, and every entry whose parentID text equals the parent's
                // line ID is removed from currentOrder.
                if (!items.get(0).getParentID().equalsIgnoreCase("")) {
                    Item itemborrar = buscaParentLista(items.get(0).getParentID());
                    if (itemborrar != null && itemborrar.hasExtras()) {
                        for (Item item : itemborrar.getExtras()) {
                            totalMoney -= item.getPartialTotal();
                        }
                        itemborrar.removeExtras();
                        ArrayList<Item> itembs = new ArrayList<Item>();
                        for (Item item : currentOrder) {
                            if (item.getParentID().equalsIgnoreCase(String.valueOf(itemborrar.getIDLine()))) {
                                itembs.add(item);
                            }
                        }
                        currentOrder.removeAll(itembs);
                        //Refrescamos importe total
                        refreshTotalAmount();
                    }
                }
            }
        }
    }

    /**
     * Opens the payment screen under request code 1 with ACTIVITY 4. Because String.valueOf on a
     * null String reference returns "null", a null total or change is sent as the text "null".
     */
    public void startPaymentActivity(String change, String total) {
        Intent i = new Intent(getBaseContext(), ControlActivityPay.class);
        Bundle bundle2 = new Bundle();
        bundle2.putString("TOTAL", String.valueOf(total));
        bundle2.putString("CHANGE", String.valueOf(change));
        bundle2.putString("TIME_PAY", String.valueOf(TIME_PAY));
        i.putExtras(bundle2);
        i.putExtra("ACTIVITY", 4);
        startActivityForResult(i, 1);
    }

    public void startPaymentActivity(String change) {
        Intent i = new Intent(getBaseContext(), ControlActivityPay.class);
        Bundle bundle2 = new Bundle();
        // Sends the unrounded double as text; for example, 12.5 becomes "12.5".
        bundle2.putString("TOTAL", String.valueOf(totalMoney));
        bundle2.putString("CHANGE", String.valueOf(change));
        bundle2.putString("TIME_PAY", String.valueOf(TIME_PAY));
        i.putExtras(bundle2);
        i.putExtra("ACTIVITY", 4);
        startActivityForResult(i, 1);
    }


    /*
Este metodo llama a la activity de resumen del pago y le envía el total del precio a pagar.
Ese precio total se envía como extra a la activity.
 */
    public void startResumePaymentActivity(String total) {

        // Opens the summary screen under request code 3; its result arrives in onActivityResult.
        Intent i = new Intent(getBaseContext(), ControlActivityResume.class);
        Bundle bundle = new Bundle();
        bundle.putString("TOTAL", total);
        i.putExtras(bundle);
        i.putExtra(MainActivity.ACTIVITY, 4);
        startActivityForResult(i, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            /*
            Si se vuelve de la pantalla de permisos con RESULT_CANCELED se carga la interfaz
             */
            if(resultCode == RESULT_CANCELED){
                // Coming back from the overlay settings with RESULT_CANCELED is what builds the UI
                // on that path.
                setUI();
            }
        }
        // From the summary screen: OK opens payment; 2 pauses the UDP server and opens the images
        // screen; 3 adds the returned items; 4 cancels by index.
        if (requestCode == 3){
            if (resultCode == RESULT_OK) {
                //Recibimos de ControlActivityResume el que vamos a pagar
                Log.d(TAG, "Se ha cerrado para pagar");
                startPaymentActivity(data.getStringExtra("change"),data.getStringExtra("total"));

            }
            if (resultCode == 2) {
                //Cancela el cobro y va a imágenes
                Log.d(TAG, "onActivityResult: Se ha cerrado para cancelar el cobro");
                Log.d(TAG, "Lanza activity imagenes");
                ServerUDP.setPaused();
                Intent intent = new Intent(getApplicationContext(),ControlActivityOption2.class);
                intent.putExtra("ACTIVITY",0);
                startActivityForResult(intent,2);
            }
            if (resultCode == 3) {
                //Añade un item y vuelve a esta activity
                try {
                    Log.d(TAG, "Se ha cerrado pagar por añadir, añadiendo item");
                    // The "ADD" extra can be a single Item or a list. The Item cast is tried
                    // first, and a ClassCastException falls through to the list path.
                    Item item = (Item) data.getSerializableExtra("ADD");
                    addRowAdapter(item);
                } catch (Exception e){
                    ArrayList<Item> list = (ArrayList<Item>) data.getSerializableExtra("ADD");
                    addRowAdapter(list);
                }
            }
            if(resultCode == 4){
                //Recibimos la orden de cancelar el item
                String id = (String)data.getSerializableExtra("CANCEL");
                cancelItem(Integer.parseInt(id));
            }
        }
        // From the payment screen: OK pauses the server, clears the order and opens the images
        // screen with ACTIVITY 4; 2 replaces the order with the returned items.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                //Vuelve a esta ruta y va a imagenes
                ServerUDP.setPaused();
                deleteItems();
                Intent intent2 = new Intent(this, ControlActivityOption2.class);
                Log.d(TAG, "Lanza activity imagenes");
                intent2.putExtra("ACTIVITY", 4);
                startActivityForResult(intent2, 2);
            }
            if (resultCode == 2) {
                //Añade un item y vuelve a esta activity
                Log.d(TAG, "Se ha cerrado pagar por añadir, añadiendo item");
                try {
                    cleanViewData();
                    deleteItems();
                    Item item = (Item) data.getSerializableExtra("ADD");
                    addRowAdapter(item);
                } catch (Exception e){
                    cleanViewData();
                    deleteItems();
                    ArrayList<Item> list = (ArrayList<Item>) data.getSerializableExtra("ADD");
                    addRowAdapter(list);
                }
            }
        }

        // From the image screen: 2 adds items, 3 exits, 4 switches screens and 5 opens payment.
        if(requestCode == 2){
            if(resultCode == 2){
                //Añadir un item y vuelve a esta activity
                Log.d(TAG, "Se ha cerrado imagenes por add");
                try {
                    // cleanViewData zeroes totalMoney but keeps currentOrder, so the total counts
                    // only the new items until onResume recomputes it from the whole list.
                    cleanViewData();
                    Item item = (Item) data.getSerializableExtra("ADD");
                    addItem(item);
                } catch (Exception e){
                    cleanViewData();
                    ArrayList<Item> list = (ArrayList<Item>) data.getSerializableExtra("ADD");
                    addItem(list);
                }
            }
            if(resultCode == 3) {
                Log.d(TAG, "Se ha cerrado imagenes para cerrar la aplicación");
                finish();
                System.exit(0);
            }
            if(resultCode == 4){
                Log.d(TAG, "Se ha cerrado imagenes para cambiar de activity");
                // The default is 4, which has no case in startActivitySwitch, so a missing extra
                // leaves this screen in place.
                int activity = data.getIntExtra("ACTIVITY", 4);

                startActivitySwitch(activity);
            }
            if(resultCode == 5){
                Log.d(TAG, "Se ha cerrado imagenes para pagar");
                startPaymentActivity(data.getStringExtra("change"), data.getStringExtra("total"));
            }
        }
    }

    /**
     * Second confirmation step: "SI" ends the process with System.exit, while "NO" closes the
     * dialog and restores full screen.
     */
    public void accept() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ControlActivityOption5.this);
        builder.setTitle("Confirmación");
        builder.setMessage("¿Está seguro que quiere salir de la aplicación?");
        builder.setCancelable(false);
        builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
                try {
                    finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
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

    public void startActivitySwitch(int activity) {
        // Codes 0–3 and 5 map to Option1–4 and Option6 and finish this screen; code 4, this
        // screen, and unknown codes do nothing.
        switch (activity) {
            case 0:
                Intent intent1 = new Intent(this, ControlActivityOption1.class);
                startActivity(intent1);
                finish();
                break;
            case 1:
                Intent intent2 = new Intent(this, ControlActivityOption2.class);
                startActivity(intent2);
                finish();
                break;
            case 2:
                Intent intent3 = new Intent(this, ControlActivityOption3.class);
                startActivity(intent3);
                finish();
                break;
            case 3:
                Intent intent4 = new Intent(this, ControlActivityOption4.class);
                startActivity(intent4);
                finish();
                break;
            case 5:
                Intent intent6 = new Intent(this, ControlActivityOption6.class);
                startActivity(intent6);
                finish();
                break;
        }
    }

    /**
     * Loads every setting from the preferences, all stored as strings: the timings, the animation,
     * colours, sizes, backgrounds, the payment flag and the header texts. It runs from setUI after
     * the views are bound.
     */
    public void setDefaultPreferences(){
        SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);

        String timePay = sharedPreferences.getString("TIME_PAY","3000");
        TIME_PAY = Integer.parseInt(timePay);

        String time = sharedPreferences.getString("TIME_IMAGE_SLIDE","3000");
        changeImageTimeSlide(time);

        String animation = sharedPreferences.getString("ANIMATION","0");
        setAnimationValue(Integer.parseInt(animation));
        setTextColor();

        setTextSize();
        setActivityBackgroundColor();
        String aux = sharedPreferences.getString("MOSTRAR_PAGO","-1");
        if(aux.equals("0"))
            mostrarPago=false;
        else
            mostrarPago=true;
        actualizaTexto();
    }

    /**
     * Only stores the value; initializeImageSwitcher has to run afterwards to load the matching
     * animation.
     */
    private void setAnimationValue(int i){
        anim = i;
    }

    /*
    Asigna el tiempo en milisegundos entre imágenes del slider.
     */
    private void changeImageTimeSlide(String time){
        // Takes effect at the next startImageSlider, because a running Timer keeps its original
        // period.
        TIME_IMAGE_SLIDE = Integer.parseInt(time);

    }

    public void actualizaTexto(){
        SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        // The title and total labels default to "SU PEDIDO:" and "TOTAL:".
        String tTitulo = sharedPreferences.getString("TEXTO_TITULO","SU PEDIDO:");
        tvTitle.setText(tTitulo);

        String tTotal = sharedPreferences.getString("TEXTO_PAGO","TOTAL:");
        tvMainPay.setText(tTotal);
    }

    /**
     * Resizes every base drawable to fit the viewer and reloads them through Utilities. Each
     * drawable must be a BitmapDrawable, or the cast throws ClassCastException.
     */
    public void redimensionaImagenes(){
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        if (galleryDrawable != null) {
            // A copy is taken before galleryDrawable and the Utilities list are cleared, so the
            // originals can still be iterated.
            ArrayList<Drawable> listOriginal = copyArray(Utilities.getGalleryDrawableBase());
            galleryDrawable.clear();
            Utilities.resetGalleryDrawable();
            int width = findViewById(R.id.imageView).getWidth();
            int height = findViewById(R.id.imageView).getHeight();
            //Si el alto del visor no coincide con el de la pantalla se usa el alto de la pantalla para ambas medidas
            if (screenHeight != height) {
                width = screenHeight;
                height = screenHeight;
            }


            // Resizing is skipped when either measure is 0, leaving the gallery empty after the
            // clears above.
            if(width != 0 && height != 0) {
                for (Drawable d : listOriginal) {
                    Bitmap b = Utilities.resizeImage(((BitmapDrawable) d).getBitmap(), width, height);
                    Utilities.loadImage(getResources(), b, false);
                }
            }

            galleryDrawable = Utilities.getGalleryDrawable();
            redimension = true;
        }
    }

    //Método para copiar un array
    private ArrayList<Drawable> copyArray(ArrayList<Drawable> list){
        // Shallow copy: a new list holding the same Drawable instances, in the same order.
        ArrayList<Drawable> l = new ArrayList<>();
        for(Drawable i: list){
            l.add(i);
        }
        return l;
    }
}
