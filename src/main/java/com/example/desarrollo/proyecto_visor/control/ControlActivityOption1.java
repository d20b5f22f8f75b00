package com.example.desarrollo.proyecto_visor.control;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.example.desarrollo.proyecto_visor.DownloadImagesTask;
import com.example.desarrollo.proyecto_visor.Item;
import com.example.desarrollo.proyecto_visor.ItemCustomAdapter;
import com.example.desarrollo.proyecto_visor.MainActivity;
import com.example.desarrollo.proyecto_visor.R;
import com.example.desarrollo.proyecto_visor.ReceptorServer;
import com.example.desarrollo.proyecto_visor.ServerUDP;
import com.example.desarrollo.proyecto_visor.Utilities;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import net.glxn.qrgen.android.QRCode;

public class ControlActivityOption1 extends AppCompatActivity
{
    public static int TIME_SLIDE, TIME_PAY, anim;

    private ImageView sw;

    public ArrayList<Drawable> galleryDrawable = new ArrayList<>();
    private boolean redimension;

    private int position; //variable auxiliar para pase de imagenes

    private ArrayList<Item> currentOrder; //lista que se mantiene en curso
    private ItemCustomAdapter adapter; //adaptador con la lista custom
    private ListView lvListOrder; //lista en pantalla
    private TextView tvMONEY; //texto que muestra el total en euros

    public double amountPay; // total en valores relacionados a la lista
    private ReceptorServer receptorServer; //receptor de mensajes del servidor

    private Timer timer = null; //timer animacion

    //Booleano que muestra que salta la pantalla de pago o manda el ticket a la pantalla 2
    private boolean mostrarPago = true;

    private boolean loaded = false; // Comprueba si las imagenes están cargadas cuando se abre la app

    private final String TAG = "CONTROLACTIVITYOPTION1";

    private static final int REQUEST_OVERLAY_PERMISSION = 2010;
    private TextView tvMainPay;

    boolean qrShowing = false;

    public void addOverlay() {
        try{
            Utilities.disableBar(this, "top");
            Utilities.disableBar(this, "bottom");
        }catch (Exception e){
        }

    }

    @Override
    protected void onDestroy() {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        Log.d("CONTROLACTIVITYOPTION1","Destruida");
        super.onDestroy();
        loaded = false;

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /*
        Request Permission of MANAGE_OVERLAY: For Android API>=+23 (MARSHMELLOW)
    */
    public void requestPermission_ManageOverlay() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!Settings.canDrawOverlays(this)) {
                //If the draw over permission is not available do open the settings
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));

                startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);

            } else {

                //Permission is already available, start the create overlay logic.
                setUI();

            }

        } else {

            //Permission is always available, start the create overlay logic.
            setUI();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == REQUEST_OVERLAY_PERMISSION) {
            if(grantResults.length == 1) {
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onBackPressed();
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState); //se llama al metodo de la clase padre.

        redimension = false;

        currentOrder = new ArrayList<Item>(); //inicializamos currentOrder
        amountPay = 0.0;

        // Guardamos una lista temporal para aquellas imagenes que nos sean redimensionadas
        galleryDrawable = Utilities.getGalleryDrawableBase();

        initializeServer(); // inicializa y registra el receptor de mensajes del servidor
    }

    /**
     * public boolean isStoragePermissionGranted();
     * Comprueba si la aplicacion tiene los permisos de escritura del dispositivo de almacenamiento externo
     */


    public boolean isStoragePermissionGranted()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.d("CONTROLACTIVITYOPTION", "isStoragePermissionGranted: Tiene permiso pero es mentira");
                return true;
            } else {
                Log.d("CONTROLACTIVITYOPTION", "isStoragePermissionGranted: SUPUESTAMENTE LANZA PARA PEDIRLOS");
                //Pedimos los permisos de nuevo
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        boolean limpiar = getSharedPreferences("MyPreferences",
                Context.MODE_PRIVATE).getBoolean("limpiar", true);
        if(limpiar){
            if(galleryDrawable!=null) {
                galleryDrawable.clear();

                getSharedPreferences("MyPreferences",
                        Context.MODE_PRIVATE).edit().putBoolean("limpiar", false).commit();
            }
        }


        Log.i(TAG,"Activa actualmente");

        fullScreen();
        requestPermission_ManageOverlay();


        Log.d(TAG, "CurrentSize :" + currentOrder.size());

        if(currentOrder.size() > 0)
            refreshTotalAmount();


        IntentFilter filterSend = new IntentFilter("SEND");
        filterSend.setPriority(999); //El receptor del servidor tiene prioridad sobre la de la anterior activity
        registerReceiver(receptorServer, filterSend, ReceptorServer.PERMISSION, null);

        if(!Utilities.checkIfAreImages())
            checkDownload();
        else
        {
            if(!loaded)
            {
                Utilities.cargaImagenesGuardadas(getResources()); //Carga las imagenes locales guardadas
                loaded = true;
            }

            redimension = false;
            galleryDrawable = Utilities.getGalleryDrawableBase();
            Log.d(TAG, "onResume: numero imagenes: " + galleryDrawable.size());
            if(galleryDrawable == null){
                galleryDrawable = new ArrayList<>();
            }
        }
        initializeImageSwitcher();
        if(timer != null)
        {
            timer.cancel();
            Log.d(TAG, "onResume: iniciado slider");
            startSlider();
        }
        else{

            startSlider();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        if(timer != null)
        {
            timer.cancel();
            timer = null;

        }
        unregisterReceiver(receptorServer);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG,"RESTART ACTIVITY");
    }

    /**
     * private void setUI
     * Setea la forma de la aplicacion.
     */
    private void setUI(){

        setContentView(R.layout.activity_opcion_1);
        fullScreen();

        /*
            Inicialización de la imageview que sera donde aparezcan las imagenes de la promoción
        */
        tvMONEY = (TextView)findViewById(R.id.tvAmount);
        tvMONEY.setText("0€"); //dejamos el precio fijo
        // En funcion de que se escoja en las preferencias se ajustara al tipo de animacion
        initializeImageSwitcher();


        // Llamamos a inicializar la lista
        initializeList();

        Button salir = (Button) findViewById(R.id.buttonSalir);
        salir.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ControlActivityOption1.this);
                alertDialog.setTitle("Salir");
                alertDialog.setMessage("¿Quiere salir de la aplicación?");
                alertDialog.setCancelable(false);

                alertDialog.setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        fullScreen();
                        }
                });
                alertDialog.setNegativeButton("Confirmar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                       accept();
                    }
                });
                alertDialog.show();
                return true;
            }
        });

        //Ponemos las preferencias por defecto a los ajustes
        setDefaultPreferences();
    }

    private void useLocalHost() {
        getSharedPreferences("MyPreferences",
                Context.MODE_PRIVATE).edit().putBoolean("local", true).commit();
        Toast.makeText(getApplicationContext(), "La aplicación necesita reiniciarse", Toast.LENGTH_LONG).show();
        restartApplication();
    }

    private void useIpDisplay() {
        getSharedPreferences("MyPreferences",
                Context.MODE_PRIVATE).edit().putBoolean("local", false).commit();
        Toast.makeText(getApplicationContext(), "La aplicación necesita reiniciarse", Toast.LENGTH_SHORT).show();
        restartApplication();
    }

    private void restartApplication() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                //Start after force close
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 123456, i, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC, 0, intent);
                System.exit(0);

            }
        }, 5000);
    }

    /*
         public void fullScreen();
         Metodo que haciendo uso del sistema UI oculta la barra de notificaciones y la navbar en modo inmersivo
    */
    public void fullScreen()
    {
        View decorView = getWindow().getDecorView();
        int uiOptions = 6054; // flags de inmersivo, pantalla completa y navegacion oculta
        decorView.setSystemUiVisibility(uiOptions);
    }

    /*
      public void cleanViewData();
      Metodo que limpia la lista, el total del precio y el texto del total, con el objetivo de
      preparar situaciones donde se le llama al mismo tiempo a la pantalla 2, y aqui(esta caso cuando se cierra una venta).
    */
    public void cleanViewData(){

    currentOrder.clear(); //borramos la lista de currentorder
    adapter.notifyDataSetChanged();
    amountPay = 0; //total de la mesa actual a 0
    tvMONEY.setText("0€"); // se resetea el total

}

    /*
      private void changeTimeSlide(String time);
      Metodo que le pasas un String y el cual sera el tiempo, con el objetivo de cambiar el tiempo de parpadeo
      de las imágenes.
    */

    private void changeTimeSlide(String sTime)
    {

        TIME_SLIDE = Integer.parseInt(sTime);
    }

    /*
      public void initializeImageSwitcher();
      Metodo que obtiene la vista de imagen y le aplica la animacion configurada
    */
    public void initializeImageSwitcher()
    {
        sw = findViewById(R.id.imageView);

        if(sw!=null) {
            setAnimationSlider();
        }
    }

    /*
      private void setAnimationSlider();
      Metodo privado que implementa la animacion en el slide en tiempo de ejecución, esto se efectuará una vez se
      vuelva a la activity o se abra una nueva, funciona con un switch que recibe un valor desde las preferencias del sistema
    */
    private void setAnimationSlider()
    {
        switch (anim) {
            case 0:
                swPutFadeAnimation(); //activamos la animacion
                break;
            case 1:
                swPutSlideAnimation();
                break;
        }

    }

    /*
      private void swPutFadeAnimation();
      Metodo que carga las animaciones de difuminado fade.
    */
    private void swPutFadeAnimation()
    {
        Animation in = AnimationUtils.loadAnimation(this,android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this,android.R.anim.fade_out);

    }

    /*
      private void swPutSlideAnimation();
      Metodo que carga las animaciones de slide.
    */

    private void swPutSlideAnimation(){
        Animation in = AnimationUtils.loadAnimation(this,android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(this,android.R.anim.slide_out_right);

    }


    /*

      public void startSlider();
      Metodo que inicializa las imagenes para el cambio de las mismas

    */
    public void startSlider(){
        position = 0; //posicion auxiliar para hacer el cambio de imagenes
        timer = new Timer();


        if(TIME_SLIDE == 0){
            TIME_SLIDE = 2000; //2 segundos de parpadeo
        }
        timer.scheduleAtFixedRate(new TimerTask()
        {
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try {
                            fullScreen();

                            if (getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("MOSTRAR_PAGO", "-1").equals("0")) {
                                mostrarPago = false;
                            } else {
                                mostrarPago = true;
                            }

                            if(galleryDrawable != null) {
                                if (Utilities.galleryUri.size() > position) {

                                    Utilities.posVideo.clear();

                                    boolean success = true;
                                    int index = 1;
                                    while (success) {
                                        if (Utilities.checkIfImageExists(String.valueOf(index))) {
                                            Utilities.comprobarVideo(String.valueOf(index));
                                            index++;
                                        } else {
                                            success = false;
                                        }
                                    }

                                    // Si se han detectado videos...
                                    if (!Utilities.posVideo.isEmpty()) {

                                        // Se salta el video mientras haya otra imagen que mostrar
                                        while (Utilities.galleryUri.size() > 1) {
                                            // Cuando se haya recorrido todo el vector, volver a la posición 0
                                            if (position > Utilities.galleryUri.size() - 1) {
                                                position = 0;
                                            }

                                            // Cada vez que haga match, añadir +1 a la posición.
                                            if (position + 1 == Utilities.posVideo.get(0)) {
                                                position++;
                                            } else {
                                                // Cuando salga del bucle, la posición será la posición anterior a el video
                                                Glide.with(ControlActivityOption1.this).load(Utilities.galleryUri.get(position)).into(sw);
                                                break;
                                            }
                                        }
                                    } else {
                                        Glide.with(ControlActivityOption1.this).load(Utilities.galleryUri.get(position)).into(sw);
                                    }

                                    position += 1;

                                    if (position >= Utilities.galleryUri.size()) {
                                        position = 0;
                                    }
                                }
                            }
                        }
                        catch (Exception e){
                            Log.d(TAG, "run: Error: " + e.getMessage());
                            e.printStackTrace();
                        }

                    }

                });

            }


        }, 0, TIME_SLIDE); //sin retardo inicial, se repite cada TIME_SLIDE ms

    }

    /*
      private ArrayList<Drawable> copyArray();
      Metodo que copia y devuelve una lista de tipo de dato drawable con el mismo contenido al pasado por parámetro
    */

    private ArrayList<Drawable> copyArray(ArrayList<Drawable> array){
        ArrayList<Drawable> copia = new ArrayList<>();
        for(Drawable a : array){
            copia.add(a);
        }
        return copia;
    }


    /*
      public synchronized void redimensionaImagenes();
      Metodo que procesa y reajusta el tamaño de las imagenes a la resolución de la pantalla
    */

    public synchronized void redimensionaImagenes()
    {
        if(findViewById(R.id.panelPhotos) != null)
        {
            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            int height = metrics.heightPixels;

            if (galleryDrawable != null) {

                ArrayList<Drawable> copia = copyArray(Utilities.getGalleryDrawableBase());
                Utilities.resetGalleryDrawableBase();
                galleryDrawable.clear();

                int width1 = findViewById(R.id.panelPhotos).getWidth();
                int height1 = findViewById(R.id.panelPhotos).getHeight();

               // Si el panel no ocupa el alto real, se usa el alto de pantalla en ambas dimensiones
               if ( height != height1)
                {
                    width1 = height;
                    height1 = height;
                }

                if(width1 != 0 && height1 != 0) {

                    for (Drawable dr : copia) {
                        Bitmap bitmap = Utilities.resizeImage(((BitmapDrawable) dr).getBitmap(), width1, height1);

                        Utilities.loadImage(getResources(), bitmap, false);

                        Log.d(TAG, "redimensionaImagenes: Tamaño de la lista drawble en utilidades:" + Utilities.getGalleryDrawable());
                    }
                }

                galleryDrawable = Utilities.getGalleryDrawable();
                Log.d(TAG, "redimensionaImagenes: Tamaño lista:" + galleryDrawable.size());
                redimension = true;
            }
        }
    }

    /*
      private void initializeList();
      Metodo que inicializa la lista, la conecta con su custom adapter que se encarga de mostrar los elementos.
    */
    private void initializeList()
    {
        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        lvListOrder = (ListView) findViewById(R.id.lvOrder);

        adapter = new ItemCustomAdapter(this,currentOrder,Integer.parseInt(prefs.getString("DECIMALES", "2")));
        lvListOrder.setAdapter(adapter);

    }

    /**
     * private boolean itemExist(int idLine)
     * @param idLine -> int
     *Metodo que comprueba si ya se ha añadido un articulo(identificado por una id para la venta) dentro de la lista
     *
     *el resultado es un estado booleano(true si, existe / false no, no existe).
     * */
    private boolean itemExist(int idLine){ // Método

        for(Item artTem : currentOrder) //Bucle que comprueba si en el array de elementos, existe uno con la idLine -> (id de linea de venta)
        {
            if(idLine == artTem.getIDLine())
            {
                return true; //El elemento ya existe en la lista.
            }
        }
        return false;
    }

    /**
     * private void eliminaExtrasAsociados(ArrayList<Item> arrayFromServer)
     *@param arrayFromServer -> ArrayList<Item>
     * Método que elimina todos los extras(articulos asociados) y se mantiene concentrado en el articulo base en la lista,
     * esto para poder añadir más articulos secundarios al producto base.
     * */
    private void eliminaExtrasAsociados(ArrayList<Item> arrayFromServer)
    {
        //referenciamos el item padre
        if(adapter.getCount() > 0)
        {//(Solo si la lista no esta vacia)
            if (arrayFromServer.size() > 0) {
                if (!arrayFromServer.get(0).getParentID().equalsIgnoreCase("")) {//(Evitar parsear cadenas vacias)
                    Item art = adapter.obtainItem(Integer.valueOf(arrayFromServer.get(0).getParentID()));
                    if (art != null && art.hasExtras()) {
                        for (Item a : art.getExtras()) {
                            amountPay -= a.getPartialTotal(); //restamos partial(solo extras)
                        }
                        art.removeExtras();
                        adapter.removeExtras(String.valueOf(art.getIDLine()));
                        adapter.notifyDataSetChanged();
                        refreshTotalAmount();
                    }
                }
            }
        }
    }


    /**
     * private int getParentPos(int idLine)
     * @param idLine -> int
     *
     * Metodo que obtiene la posicion que ocupa el articulo padre el cual identificamos con su id de linea de venta.
     *
     *
     * La función retorna un entero.
     * */
    private int getParentPos(int idLine){
        int c = 0;

        for(int i = 0; i < currentOrder.size(); i++)
        {
            if(currentOrder.get(i).getIDLine() == idLine){
                c = i;
                break;
            }
        }
        return c;
    }

    /**
     * private void addRowAdapter(ArrayList<Item> arrayItems);
     *@param arrayItems -> ArrayList<Item>
     *
     * Metodo encargado de añadir una lista de articulos agregandoles los extras a la cola pensada para recibir/añadir varios productos individuales a la vez.
     *
     * La función no devuelve nada.
     * */

    private void addRowAdapter(ArrayList<Item> arrayItems)
    { //añadir elementos a la lista del adaptador.


        Item ta; // Articulo temp

        Iterator<Item> it = arrayItems.iterator();

        while(it.hasNext()){

            ta = it.next();

            if(ta.hasParent())
            {
                Item item = adapter.obtainItem(Integer.valueOf(ta.getParentID()));

                if(item != null)
                {
                    item.setExtra(ta);

                    currentOrder.add(getParentPos(item.getIDLine()) +1,ta);

                    Log.i(TAG,"Es un artículo asociado/extra");

                }
                else
                    continue; //sin su padre en el pedido no se lista ni se suma
            }
            else{ //insertar normal
                Log.i(TAG,"Es un artículo base");

                currentOrder.add(ta);
            }

            amountPay += ta.getPartialTotal(); //Se le añade el total al añadir los elementos a la lista
            adapter.notifyDataSetChanged();
            refreshTotalAmount(); //se refresca en pantalla el total actual del precio en euros
            lvListOrder.smoothScrollToPosition(currentOrder.size()); //movera la lista al final

        }
    }

    /**
     * private void addRowAdapter( Item nItem)
     *@param  nItem -> Item
     * Método encargado de añadir un articulo.
     *
     * La función no devuelve nada.
     * */
    private void addRowAdapter(Item nItem){ //añadir elementos a la lista del adaptador.

        if(itemExist(nItem.getIDLine())) //id de venta cuando es unico base
        {
            Log.i("ControlAct1","El item ya existe | id:" + nItem.getIDLine() +"|Nombre:"+nItem.getName());
        }
        else{//si no existe se añade.
            if(nItem.hasParent())
            {
                //Envio del objeto para buscar el padre
                Item item = adapter.obtainItem(Integer.valueOf(nItem.getParentID()));

                if(item != null)
                {
                    item.setExtra(nItem);

                    currentOrder.add(nItem);

                    Log.i(TAG,"Es un artículo asociado/extra");

                }
                else
                    return; //sin su padre en el pedido no se lista ni se suma
            }
            else{ //insertar normal
                Log.i(TAG,"Es un artículo base");

                currentOrder.add(nItem);
            }

            amountPay += nItem.getPartialTotal(); //Se le añade el total al añadir los elementos a la lista
            adapter.notifyDataSetChanged();
            refreshTotalAmount(); //se refresca en pantalla el total actual del precio en euros
            lvListOrder.smoothScrollToPosition(currentOrder.size()); //movera la lista al final
        }
    }
    /**
     * private void modifyRow(final String line)
     * @param line -> String
     * La función no devuelve nada.
     * Método que modifica la cantidad de un articulo.
     * */
    private void modifyRow(final String line){

        String [] array;
        int border;

        array = Utilities.getDataLine(line,",");
        border = Integer.parseInt(array[0]);
        if(border >= 0 && border < currentOrder.size()) //si la posicion del item existe
        {
            Item art = adapter.obtainItem(Integer.parseInt(array[5]));
            amountPay-=(art.getPartialTotal()); //restamos el precio que tiene sin modificar del articulo existente
            art.modifyItem(Double.parseDouble(array[1]),Double.parseDouble(array[2]),Double.parseDouble(array[3]));
            //Se elimina el primer caracter de la array del dto
            array[4] = array[4].substring(1);

            if(!art.isDtoApplied()) //No tiene dto aplicado
            {
                if(!array[4].equals("0") && !array[4].equals("0.0") && !array[4].equals("0.00"))//tiene descuento
                {
                    art.modifyDto(array[4]);
                }
            }
            else //Tiene dto anterior aplicado
            {
                if(!array[4].equals("0") && !array[4].equals("0.0") && !array[4].equals("0.00")) {
                    //Se recibe un descuento distinto de 0, se actualiza
                    art.modifyDto(array[4]);
                }
                else{//Se recibe un dato a 0, debemos hacer desaparecer el texto prefijado y quedarnos con el nombre limpio
                    art.setDescription(art.getDescription().split("-")[0]);
                }
            }

            adapter.notifyDataSetChanged();
            amountPay += art.getPartialTotal();
            refreshTotalAmount();
            lvListOrder.smoothScrollToPosition(border);

        }
    }
    /**
     * private void delRow(int border)
     * @param border -> int
     *
     * La función no devuelve nada.
     *
     * Método que elimina un articulo(desde la lista mostrada en pantalla) nuevamente obtenemos su id en la lista de su ciclo de venta.
     * */
    private void delRow(int border){
        if(border >= 0 && border < currentOrder.size())
        {
            final Item item = (Item) lvListOrder.getItemAtPosition(border);
            if(item.hasParent()) //un extra sale tambien de los extras de su padre
                adapter.obtainItem(Integer.valueOf(item.getParentID())).getExtras().remove(item);
            if(item.hasExtras())
            {
                do{
                    Item extraItem = item.getExtraPos(item.numExtras()-1);
                    currentOrder.remove(extraItem);
                    amountPay -= extraItem.getPartialTotal(); //restamos el total del extra a borrar
                    item.removeExtra(item.numExtras()-1);
                }
                while(item.hasExtras());
            }
            currentOrder.remove(item);
            adapter.notifyDataSetChanged();
            amountPay -= item.getPartialTotal(); //restamos el total del item a borrar
            refreshTotalAmount();
            lvListOrder.smoothScrollToPosition(currentOrder.size());
            if(currentOrder.isEmpty()){
                cleanViewData();
            }
        }
    }


    /**
     * Elimina los articulos que se encuentran dentro de la lista del adaptador.
     *La función no devuelve nada.
     */

    private void delRowsAdapter()
    { //eliminar los elementos de la lista.

        if(currentOrder != null)
        {
            currentOrder.clear(); //limpiamos primero la lista completa.
        }

        if(adapter!= null)
        {
            adapter.notifyDataSetChanged(); //se notifica la nueva vista gráfica.
        }

        if(tvMONEY!=null)
        {
            tvMONEY.setText("0€"); //dejamos el precio fijo
        }

        amountPay = 0.00;

    }

    /**
     * Método que actualiza el total que se muestra en la pantalla.
     * */

    public void refreshTotalAmount()
    {
        if(amountPay != 0)
        {
            BigDecimal bDim = new BigDecimal(amountPay).setScale(2, RoundingMode.HALF_UP);
            tvMONEY.setText(Utilities.formatCorrectDecimals(bDim.doubleValue()).concat("€"));
        }
        else
        {
            tvMONEY.setText("0€");
        }
        muestraEstadoListaLog(); //muestra el estado actual de la lista
    }

    /**
     * Método que muestra en log el estado actual del elemento(Nombre e idLine).
     * */
    public void muestraEstadoListaLog()
    {
        for(Item art : currentOrder)
        {
            Log.i("Estado mesa",art.getIDLine() + " - " + art.getName());
        }
    }

    public void setActivityBackgroundColor(){
        SharedPreferences prefs = getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);

        ConstraintLayout panel = findViewById(R.id.panelPhotos);
        panel.setBackgroundColor(Color.parseColor(prefs.getString(MainActivity.COLOR_BACKGROUND_SWITCHER,"#ffffff")));

        ConstraintLayout title = (ConstraintLayout)findViewById(R.id.constTitle);
        title.setBackgroundColor(Color.parseColor(prefs.getString(MainActivity.COLOR_BACKGROUND_TITLE,"#2bba68")));

        ConstraintLayout list = (ConstraintLayout)findViewById(R.id.constList);
        list.setBackgroundColor(Color.parseColor(prefs.getString(MainActivity.COLOR_BACKGROUND_LIST,"#ffffff")));

        ConstraintLayout pay = (ConstraintLayout)findViewById(R.id.constPay);
        pay.setBackgroundColor(Color.parseColor(prefs.getString(MainActivity.COLOR_BACKGROUND_PAY,"#2bba68")));


        prefs.edit().commit();
    }

    public void setTextColor(){
        SharedPreferences prefs = getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvTitle.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_TITLE,"#ffffff")));

        adapter.setColor(prefs.getString(MainActivity.COLOR_TEXT_LIST,"#000000"));
        adapter.notifyDataSetChanged();

        TextView tvMainPay = (TextView)findViewById(R.id.tvMainPay);
        tvMainPay.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_TITLE,"#ffffff")));
        tvMONEY.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_PAY, "#ffffff")));
        prefs.edit().commit();
    }

    public void setTextSize(){
        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvTitle.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_TITLE, "60")));

        tvMONEY.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_PAY,"60")));

        TextView tvMainPay = (TextView)findViewById(R.id.tvMainPay);
        tvMainPay.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_TITLE,"60")));

        adapter.setSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_LIST, "30")));
        adapter.notifyDataSetChanged();

        prefs.edit().commit();
    }

    public void startPaymentActivity(String change, String total)
    {
        Intent activity = new Intent(getBaseContext(),ControlActivityPay.class);

        // Creación del Bundle para enviar la suma total a la activity
        Bundle bundle = new Bundle();
        bundle.putString("TOTAL", String.valueOf(total));
        bundle.putString("CHANGE", String.valueOf(change));
        bundle.putString("TIME_PAY", String.valueOf(TIME_PAY));

        activity.putExtras(bundle);
        activity.putExtra(MainActivity.ACTIVITY, 0);

        cleanViewData(); // Limpiamos la lista mientras espera el pago bien

        // Inicia la pantalla de pago for result

        startActivityForResult(activity, 1);
    }

    public void startPaymentActivity(String change)
    {
        /**
         * Inicia la pantalla de cobro con el total ya calculado, pasando
         * el valor de change tal cual como el valor de pago de vuelta.
         */

        Intent activity = new Intent(getBaseContext(),ControlActivityPay.class);

        // Creación del Bundle para enviar la suma total a la activity
        Bundle bundle = new Bundle();
        bundle.putString("TOTAL", String.valueOf(amountPay));
        bundle.putString("CHANGE", String.valueOf(change));
        bundle.putString("TIME_PAY", String.valueOf(TIME_PAY));

        activity.putExtras(bundle);
        activity.putExtra(MainActivity.ACTIVITY, 0);

        cleanViewData(); // Limpiamos la lista mientras espera el pago bien
        // Inicia la pantalla de pago for result
        startActivityForResult(activity, 1);
    }

    public void startResumePaymentActivity(String total)
    {
        /**
         * Inicia la pantalla de resumen de cobro con el total recibido.
         */
        Log.d(TAG, "startResumePaymentActivity: Iniciando Vista resumen");
        Intent activity = new Intent(getBaseContext(),ControlActivityResume.class);

        // Creación del Bundle para enviar la suma total a la activity
        Bundle bundle = new Bundle();
        bundle.putString("TOTAL", total);
        activity.putExtras(bundle);
        activity.putExtra(MainActivity.ACTIVITY, 0);

        // Inicia la pantalla de resumen for result
        startActivityForResult(activity, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_OVERLAY_PERMISSION)
            if(resultCode == REQUEST_OVERLAY_PERMISSION)
                setUI();
        if(requestCode == 3)
        {
            if(resultCode == RESULT_OK) {
                Log.d(TAG, "Se ha cerrado para pagar");
                startPaymentActivity(data.getStringExtra("change"), data.getStringExtra("total"));

            }
            if(resultCode == 2){
                Log.d(TAG, "onActivityResult: Se ha cerrado para cancelar el cobro");

                Log.d(TAG, "Lanza activity imagenes");


                // Pausa el servidor
                ServerUDP.setPaused();

                Intent activity = new Intent(getApplicationContext(), ControlActivityOption2.class);
                activity.putExtra("ACTIVITY", 0);
                cleanViewData();

                startActivityForResult(activity, 2);
            }
            if(resultCode == 3){
                try {
                    Log.d(TAG, "Se ha cerrado pagar por añadir, añadiendo item");
                    Item itemBack = (Item) data.getSerializableExtra("ADD");

                    addRowAdapter(itemBack);
                }
                catch (Exception e)
                {
                    ArrayList<Item> arrayBack = (ArrayList<Item>) data.getSerializableExtra("ADD");

                    addRowAdapter(arrayBack);
                }
            }
            if(resultCode == 4){
                String linea = (String) data.getSerializableExtra("CANCEL");
                delRow(Integer.parseInt(linea));
            }
        }
        if(requestCode == 1) // Activity de pago
        {
            if(resultCode == RESULT_OK)
            {
                Log.d(TAG, "Lanza activity imagenes");


                // Pausa el servidor
                ServerUDP.setPaused();

                Intent activity = new Intent(getApplicationContext(), ControlActivityOption2.class);
                activity.putExtra("ACTIVITY", 0);
                cleanViewData();

                startActivityForResult(activity, 2);
            }
            if(resultCode == 2) // Se cierra para añadir algún artículo
            {
                /**
                 * Se tiene que recibir en el intent de retorno el item añadido para poder inicial el ciclo de captura de datos
                 */
                try {
                    Log.d(TAG, "Se ha cerrado pagar por añadir, añadiendo item");
                    Item itemBack = (Item) data.getSerializableExtra("ADD");

                    cleanViewData();
                    addRowAdapter(itemBack);
                }
                catch (Exception e)
                {
                    ArrayList<Item> arrayBack = (ArrayList<Item>) data.getSerializableExtra("ADD");

                    cleanViewData();
                    addRowAdapter(arrayBack);

                }
            }
        }

        if(requestCode == 2) // Activity de imagenes
        {
            if(resultCode == 2) // Se cierra para añadir algún artículo
            {
                /**
                 * Se tiene que recibir en el intent de retorno el item añadido para poder inicial el ciclo de captura de datos
                 */
                try {
                    Log.d(TAG, "Se ha cerrado imagenes por add");

                    Item itemBack = (Item) data.getSerializableExtra("ADD");

                    addRowAdapter(itemBack);
                }
                catch (Exception e)
                {
                    ArrayList<Item> arrayBack = (ArrayList<Item>) data.getSerializableExtra("ADD");
                    addRowAdapter(arrayBack);
                }
            }
            else if(resultCode == 3) // Si se ha detectado cierre de la aplicación
            {
                Log.d(TAG, "Se ha cerrado imagenes para cerrar la aplicación");
                finish(); // Finaliza la aplicación
                System.exit(0);
            }
            else if(resultCode == 4) // En caso contrario se cerrara para cambiar la activity
            {
                Log.d(TAG, "Se ha cerrado imagenes para cambiar de activity");

                int acti = data.getIntExtra("ACTIVITY", 0);
                startActivitySwitch(acti);
            }
            else if(resultCode == 5) // Si se cierra la activity para realizar un pago final
            {
                Log.d(TAG, "Se ha cerrado imagenes para pagar");
                // Monta los parametros
                startPaymentActivity(data.getStringExtra("change"), data.getStringExtra("total"));

            }
        }
    }

    private void initializeServer()
    {
        receptorServer = new ReceptorServer() {
            @Override
            protected void cancel(String pos) {
                Log.d(TAG,"Recibido en receptor eliminar artículo");
                delRow(Integer.parseInt(pos));
            }

            @Override
            protected void changeTime(String time, String timePay) {
                Log.d(TAG,"Recibido en receptor cambia tiempo pagar");
                changeTimeSlide(time);
                TIME_PAY = Integer.parseInt(timePay);
            }

            @Override
            protected void pay(String sValue) {
                Log.d(TAG,"Recibido en receptor resumen pago: Valor " + sValue);
                if(sValue != null)
                    if(mostrarPago)
                    {
                        Log.d(TAG, "pay: Inicia activity for result resumen");
                        startResumePaymentActivity(sValue);
                    }
                    else{
                        Log.d(TAG, "pay: Muestra Vista imagenes");

                        delRowsAdapter();

                        Intent activity = new Intent(getApplicationContext(), ControlActivityOption2.class);
                        activity.putExtra("ACTIVITY", 0);
                        startActivityForResult(activity, 2);
                    }
            }

            @Override
            protected void deliverMoney(String sChange, String sValue) {
                Log.d(TAG,"Recibido en receptor pagar");
                //Se ha recibido pagar
                if(mostrarPago) // Si se asigna el valor 0 las ventanas saltaran a la pantalla de pago
                {
                    if(sValue != null && !sValue.isEmpty()) { // Si llega un total se usa ese valor
                        startPaymentActivity(sChange, sValue);
                    }
                    else
                    {
                        startPaymentActivity(sChange);
                    }
                }
                else{ // En otro caso, se mandara a la pantalla de imagenes
                    delRowsAdapter();

                    Intent activity = new Intent(getApplicationContext(), ControlActivityOption2.class);
                    activity.putExtra("ACTIVITY", 0);
                    startActivityForResult(activity, 2);
                }
            }

            @Override
            protected void qr(String sValue) {
                try {
                    showQR(sValue);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void noCash() {
                //empty method

            }

            @Override
            protected void peso(String sValue) {
            }

            @Override
            protected void modify(String line) {
                Log.d(TAG,"Recibido en receptor modificar linea");
                modifyRow(line);
            }

            @Override
            protected void imageURL(String route) {
                Log.d(TAG,"Recibido en receptor descarga imagenes");

                galleryDrawable = null;

                DownloadImagesTask downloadImgsTask = new DownloadImagesTask(new DownloadImagesTask.AsyncResponse() {
                    @Override
                    public void processFinish(ArrayList<Uri> output) {
                        galleryDrawable = Utilities.getGalleryDrawableBase();

                        Log.i(TAG, "processFinish: numero de imagenes:" + galleryDrawable.size());

                        if(timer != null){
                            timer.cancel();
                        }
                        startSlider();
                        Log.i(TAG, "imageURL: Slider abierto dentro de execute " + galleryDrawable.size());
                    }
                },getApplicationContext(), getResources());

                downloadImgsTask.execute(route); //Ejecuta cuando exista la imagen
                Log.d(TAG, "imageURL: Slider abierto nuevamente fuera de execute");

            }


            @Override
            protected void textSize() {
                Log.d(TAG,"Recibido en receptor cambio tamaño texto");
                setTextSize();
            }

            @Override
            protected void addAll(ArrayList<Item> arrayItems) {
                cleanViewData();
                addRowAdapter(arrayItems);
            }

            @Override
            protected void colorText() {
                Log.d(TAG,"Recibido en receptor cambia color texto");
                setTextColor();
            }

            @Override
            protected void exit() {
                Log.d(TAG,"Recibido en receptor finalizar activity");
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            @Override
            public void onReceive(Context arg0, Intent intent) {
                super.onReceive(arg0,intent);
            }

            @Override
            protected void add(Item iFromServer)
            {
                Log.d(TAG,"Recibido en receptor añadir");
                addRowAdapter(iFromServer);
            }

            @Override
            protected void setAnimation(String anim) {
                Log.d(TAG,"Recibido en receptor selecciona animación");
                setAnimationValue(Integer.parseInt(anim));
                initializeImageSwitcher();
            }

            @Override
            protected void changeText() {
                Log.d(TAG,"Recibido en receptor cambia texto");
                actualizaTexto();
            }

            @Override
            protected void colorBackground() {
                Log.d(TAG,"Recibido en receptor cambio color fondo");
                setActivityBackgroundColor();
            }

            @Override
            protected void add(ArrayList<Item> arrayItems)
            {
                Log.d(TAG,"add: recibido añadir");
                eliminaExtrasAsociados(arrayItems);
                addRowAdapter(arrayItems);
            }


            @Override
            protected void del() //borrar toda la información
            {
                Log.d(TAG,"Recibido en receptor eliminar todos los artículos");
                delRowsAdapter();

                Log.d(TAG,"redimensionaImagenes: tamaño comp"+ Utilities.galleryDrawablePantallaCompleta.size());
                Log.d(TAG,"redimensionaImagenes: tamaño rdraw"+ Utilities.galleryDrawable.size());
                Log.d(TAG,"redimensionaImagenes: tamaño base"+ Utilities.galleryDrawableBase.size());

                Intent activity = new Intent(getApplicationContext(), ControlActivityOption2.class);
                activity.putExtra("ACTIVITY", 0);
                startActivityForResult(activity, 2);

            }

            @Override
            protected void changeActivity(String activity) {
                Log.d(TAG,"Recibido en receptor cambiar activity");
                int acti = Integer.parseInt(activity);

                startActivitySwitch(acti);
            }
        };

    }

    public void showQR(String qr) throws FileNotFoundException {
        qrShowing = true;
        android.app.AlertDialog.Builder builder;
        builder = new android.app.AlertDialog.Builder(this);
        builder.setCancelable(false);
        final View view = LayoutInflater.from(this).inflate(R.layout.layout_qr, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.imQr);
        ImageView imageViewCruz = (ImageView) view.findViewById(R.id.imCruz);
        imageViewCruz.setImageResource(R.drawable.cruz);
        imageViewCruz.setVisibility(View.GONE);
        ImageView imageViewLogo = (ImageView) view.findViewById(R.id.imageView3);
        imageViewLogo.setImageResource(R.drawable.logo_glop_2017);

        Bitmap myBitmap = QRCode.from(qr).withSize(850,850).bitmap();
        imageView.setImageBitmap(myBitmap);

        builder.setView(view);
        android.app.AlertDialog qrDialog = builder.create();
        qrDialog.show();



        qrDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                qrShowing = false;
            }
        });
    }

    private void setAnimationValue(int anim){
        this.anim = anim;
    }

    public void accept() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // Título
        alertDialogBuilder.setTitle("Confirmación");

        // Mensaje
        alertDialogBuilder.setMessage("¿Está seguro que quiere salir de la aplicación?");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                android.os.Process.killProcess(android.os.Process.myPid());
                try {
                    finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
        alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                fullScreen();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void imageTaskLoader(Bundle extras){

        int numberURL = 1;
        String route;

        do
        {
            route = extras.getString(MainActivity.URL.concat(String.valueOf(numberURL)));
            numberURL++;

            if(route != null)
            {
                Log.d(TAG,"Dirección recibida en iteración "+(numberURL-1)+": " + route);
                if(route.contains(".jpg") || route.contains(".png") || route.contains(".gif") || route.contains(".mp4"))
                {
                    Log.d(TAG,"Ejecutando AsyncTask");

                    Utilities.resetGalleryUri();

                    new DownloadImagesTask(new DownloadImagesTask.AsyncResponse() {
                        @Override
                        public void processFinish(ArrayList<Uri> output) {
                            if (findViewById(R.id.imageView) != null) {
                                int panelWidth = findViewById(R.id.imageView).getWidth();
                                int panelHeight = findViewById(R.id.imageView).getHeight();

                                galleryDrawable = Utilities.getGalleryDrawableBase();

                                Log.i(TAG, "processFinish: numero de imagenes:" + galleryDrawable.size());

                            }
                        }
                    },getApplicationContext(), getResources()).execute(route); //Ejecuta cuando exista la imagen

                }else {Log.d(TAG,"La dirección no tiene la extensión .jpg o .png");}
            }
        }
        while(route !=  null);
    }

    /**
     * public void startActivitySwitch(int activity)
     * @param activity -> int
     * Método encargado de cambiar de una activity a otra directamente.
     * */
    public void startActivitySwitch(int activity)
    {
        switch (activity)
        {
            case 1:
                startActivity(new Intent(this,ControlActivityOption2.class));
                finish();
                break;
            case 2:
                startActivity(new Intent(this,ControlActivityOption3.class));
                finish();
                break;
            case 3:
               startActivity(new Intent(this,ControlActivityOption4.class));
               finish();
               break;
            case 4:
                startActivity(new Intent(this,ControlActivityOption5.class));
                finish();
                break;
            case 5:
                startActivity(new Intent(this,ControlActivityOption6.class));
                finish();
                break;
            default:
                break;
        }
    }

    public void checkDownload(){
        if(!loaded) {
            Log.d(TAG, "Las imagenes no están cargadas");

            Bundle extras = new Bundle();

            SharedPreferences prefs = getSharedPreferences(
                    "MyPreferences", Context.MODE_PRIVATE);


            //Cargamos los extras con las urls de las imagenes guardadas en preferences
            int i = 1;
            String URL;
            do {
                URL = prefs.getString(MainActivity.URL.concat(String.valueOf(i)), null);

                if(URL != null)
                    extras.putString(MainActivity.URL.concat(String.valueOf(i)), URL);
                i++;
            }
            while(URL != null);
            initializeImageSwitcher();
            // Reseteamos los previos arrays de Bitmap
            if(galleryDrawable != null) {
                galleryDrawable.clear();
            }

            imageTaskLoader(extras);
            loaded = true;

            if(timer == null)
                startSlider();
            else{
                timer.cancel();
                startSlider();
            }

        }
        else{
            Log.d(TAG, "Las imagenes están descargadas");
        }
    }

    public void actualizaTexto() {
        SharedPreferences prefs = getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        TextView tvTitulo = (TextView) findViewById(R.id.tvTitle);
        tvTitulo.setText(prefs.getString("TEXTO_TITULO", "SU PEDIDO:"));

        TextView tvPago = (TextView) findViewById(R.id.tvMainPay);
        tvPago.setText(prefs.getString("TEXTO_PAGO", "TOTAL:"));
    }

    public void setDefaultPreferences(){
        SharedPreferences prefs = getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);

        TIME_PAY = Integer.parseInt(prefs.getString("TIME_PAY","5000"));

        changeTimeSlide(prefs.getString("TIME_IMAGE_SLIDE", "3000"));

        setAnimationValue(Integer.parseInt(prefs.getString("ANIMATION", "0")));

        if (prefs.getString("MOSTRAR_PAGO", "-1").equals("0")) {
            mostrarPago = false;
        } else {
            mostrarPago = true;
        }

        setTextColor();
        setTextSize();
        setActivityBackgroundColor();
        actualizaTexto();
    }
}
