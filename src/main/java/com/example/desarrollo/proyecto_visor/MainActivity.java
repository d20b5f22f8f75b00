package com.example.desarrollo.proyecto_visor;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.example.desarrollo.proyecto_visor.control.ControlActivityOption1;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption2;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption3;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption4;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption5;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption6;
import com.example.desarrollo.proyecto_visor.control.LockService;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * Clase MainActivity se realiza la validación de permisos necesarios para que el gestor de versiones a partir de APILEVEL 23
 * pueda ejecutar la aplicación de manera correcta y nos redireccionará a una vista u a otra dependiendo de como esté configurado
 * en las preferencias compartidas de la aplicación el tipo de vista.
 * Este se controla con el String ACTIVITY que es el que guardará la compartición con el resto de la aplicación de
 * la activity a la que llamará mediante pasarse en el parámetro ACTIVITY
 */
public class MainActivity extends AppCompatActivity implements ComponentCallbacks2 {

    /**
     * Key prefix for the stored image URLs, numbered URL1, URL2 and so on from 1.
     */
    public static String URL = "URL";
    public static String ACTIVITY = "ACTIVITY";

    public static String COLOR_TEXT_TITLE = "COLOR_TEXT_TITLE";

    public static String COLOR_BACKGROUND_TITLE = "COLOR_BACKGROUND_TITLE";

    public static String TEXT_SIZE_TITLE = "TEXT_SIZE_TITLE";

    public static String COLOR_TEXT_ITEM = "COLOR_TEXT_ITEM";

    public static String COLOR_TEXT_LIST = "COLOR_TEXT_LIST";

    public static String COLOR_BACKGROUND_LIST = "COLOR_BACKGROUND_LIST";

    public static String TEXT_SIZE_ITEM = "TEXT_SIZE_ITEM";

    public static String TEXT_SIZE_LIST = "TEXT_SIZE_LIST";

    public static String TEXT_SIZE_PAY = "TEXT_SIZE_PAY";

    public static String COLOR_BACKGROUND_SWITCHER = "COLOR_BACKGROUND_SWITCHER";

    public static String COLOR_TEXT_PAY = "COLOR_TEXT_PAY";
    public static String COLOR_BACKGROUND_PAY = "COLOR_BACKGROUND_PAY";

    private Utilities utilities;

    /**
     * Request code sent with the overlay settings screen.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 2010;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context so the static reference does not keep this activity alive.
        Utilities.ctx = getApplicationContext();
        // Runs before the preferences are handed to Utilities. checkDownload opens the same
        // preferences file itself.
        descargaImagenesPrimeraVez();

        Bundle configUrls = new Bundle();
        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        Utilities.setSharedPreferences(prefs);
        // The view type is stored as a string. The default "0" opens ControlActivityOption1.
        String activity = prefs.getString(ACTIVITY, "0");
        String url = prefs.getString(URL+"1", null);

        configUrls.putString(ACTIVITY, activity);


        // Both servers use the same IP. startService on a service that is already running only
        // delivers another start command to it.
        ServerTCP TCP = ServerTCP.getInstance(getApplicationContext(), Utilities.getServerIP(getApplicationContext()));
        ServerUDP UDP = ServerUDP.getInstance(getApplicationContext(), Utilities.getServerIP(getApplicationContext()));

        Intent udpIntent = new Intent(getApplicationContext(), UDP.getClass());
        startService(new Intent(getApplicationContext(), TCP.getClass()));
        startService(udpIntent);
        startService(new Intent(getApplicationContext(), LockService.class));

            //Comprobamos si el permiso ya está concedido y le comprobaremos su estado, ya sea true o false con la función auxiliar checkSElfPermission
            int permissionsWR = ContextCompat.checkSelfPermission(this.getApplicationContext() , Manifest.permission.WRITE_EXTERNAL_STORAGE);

            //si se contesta con PERMISSION_GRANTED es que lo tenemos, no si devolvió PERMISSION_DENIED
            if(permissionsWR != PackageManager.PERMISSION_GRANTED) {
                    //Si no se le ha concedido aún el permiso se lo solicitaremos a través de requestPermission y el código 2,
                    // y así luego accederíamos al onRequestPermissionsResult para decidir su caso de si los ha aceptado o no
                    // y actuar en función a la respuesta del.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Both branches make the same request. Code 2 must match the check in
                        // onRequestPermissionsResult, where the redirect happens once the user
                        // answers.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);

                    } else {
                        // No explicamos porqué
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                    }
            }
            else{

                // Throws NumberFormatException if the stored value is not an integer. Values
                // outside 0 to 5 reach the default branch: nothing is started and this activity is
                // not finished.
                int pref = Integer.parseInt(prefs.getString(ACTIVITY, "0"));

                switch (pref){
                    case 0: {
                        //Redireccion a ControlActivityOption1
                        Intent activityIntent = new Intent(this,ControlActivityOption1.class); //creamos el intent de nombre activityIntent, que referenciara el activit al que se quiere acceder

                        // Only the first two options receive the view type, sent as an int even
                        // though the preference is a string.
                        activityIntent.putExtra(ACTIVITY, pref);   //insertamos en el Intent el tipo de vista configurado
                        activityIntent.putExtra("util", utilities);

                        startActivity(activityIntent);
                        // Finished so that Back does not return to this launcher screen.
                        finish();

                        break;
                    }
                    case 1:{
                        //Redireccion a ControlActivityOption2
                        Intent activityIntent = new Intent(this,ControlActivityOption2.class); //creamos el intent de nombre activityIntent, que referenciara el activit al que se quiere acceder

                        activityIntent.putExtra(ACTIVITY, pref);   //insertamos en el Intent el tipo de vista configurado
                        activityIntent.putExtra("util", utilities);

                        startActivity(activityIntent);
                        finish();

                        break;
                    }
                    case 2:{
                        //Redireccion a ControlActivityOption3
                        Intent activityIntent = new Intent(this,ControlActivityOption3.class); //creamos el intent de nombre activityIntent, que referenciara el activit al que se quiere acceder

                        activityIntent.putExtra("util", utilities);

                        startActivity(activityIntent);
                        finish();

                        break;
                    }
                    case 3:{
                        //Redireccion a ControlActivityOption4
                        Intent activityIntent = new Intent(this,ControlActivityOption4.class); //creamos el intent de nombre activityIntent, que referenciara el activit al que se quiere acceder

                        activityIntent.putExtra("util", utilities);

                        startActivity(activityIntent);
                        finish();

                        break;
                    }
                    case 4:{
                        //Redireccion a ControlActivityOption5
                        Intent activityIntent = new Intent(this,ControlActivityOption5.class); //creamos el intent de nombre activityIntent, que referenciara el activit al que se quiere acceder

                        activityIntent.putExtra("util", utilities);

                        startActivity(activityIntent);
                        finish();

                        break;
                    }
                    case 5:{
                        //Redireccion a ControlActivityOption6
                        Intent activityIntent = new Intent(this,ControlActivityOption6.class); //creamos el intent de nombre activityIntent, que referenciara el activit al que se quiere acceder

                        activityIntent.putExtra("util", utilities);

                        startActivity(activityIntent);
                        finish();

                        break;
                    }
                    default:{

                    }
                }
            }

    }
    /**
     * Método para verificar si un servicio está ejecutándose o no
     * @param serviceClass nombre de la clase que queremos comprobar
     * @return true en caso de que esté ejecutando o false en caso de que no lo esté ejecutando
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Compares by fully qualified class name.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i ("isMyServiceRunning?", "true");
                return true;
            }
        }
        Log.i ("isMyServiceRunning?", "false");
        return false;
    }

    private boolean necesitaDescargarImagenesMuestra(){
        boolean necesitoDescargar = false;

        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);


        String url = prefs.getString(URL + "1", null);
        // True only when no URL1 key has ever been stored.
        if(url == null){
            necesitoDescargar = true;
        }else{
            necesitoDescargar = false;
        }
        return necesitoDescargar;
    }


        private void descargaImagenesPrimeraVez(){
        try {

            // When saved images already exist, they are loaded instead of downloading again.
            // Exceptions are only printed and startup goes on.
            if(!Utilities.checkIfAreImages()) {
                checkDownload();
            }
            else {
                Utilities.cargaImagenesGuardadas(getResources());
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Método para recoger las url guardadas en las preferencias y mandarlas a descargar
     */
    public void checkDownload() throws ExecutionException, InterruptedException {
        //Bundle con las url usando la key por posición 1..2..3
        Bundle configUrls = new Bundle();
        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String urlrealizadas;
        int i = 1;
        // Reads URL1, URL2 and so on until the first missing key. Any gap stops the scan. Example:
        // with URL1, URL2 and URL4 stored, only the first two are copied.
        do{
             urlrealizadas = prefs.getString(URL + String.valueOf(i), null);
            if(urlrealizadas != null){
                configUrls.putString(URL + String.valueOf(i), urlrealizadas);
            }
            i = i + 1;
        }while (urlrealizadas != null);

        imageTaskLoader(configUrls);
    }
    /**
     * Uses the same stop-at-first-gap rule, but URLs without a media extension are skipped and the
     * loop goes on. Each URL gets its own task. Since API 11, AsyncTask.execute runs tasks one
     * after another on a single background thread, so the tasks do not race on the shared file
     * counter.
     */
    private void imageTaskLoader(Bundle configUrls) throws ExecutionException, InterruptedException {
        String aux_url;
        int k = 1;
        do {
            aux_url = configUrls.getString(URL+String.valueOf(k));
            //si la url no es null y además es un archivo multimedia lo mandamos a descargar

            if(aux_url != null && (aux_url.contains(".jpg") || aux_url.contains(".png") || aux_url.contains(".gif") || aux_url.contains(".mp4"))){
                new DownloadImagesTask(new DownloadImagesTask.AsyncResponse() {
                    @Override
                    public void processFinish(ArrayList<Uri> dataSource) {


                        //Obtenemos el tamaño del panel y las medidas reales de la pantalla
                        int width = 0, height = 0;
                        // Measures only when the current layout contains panelPhotos. Width and
                        // height stay 0 until the view has been laid out.
                        if (findViewById(R.id.panelPhotos) != null) {
                            width = findViewById(R.id.panelPhotos).getWidth();
                            height = findViewById(R.id.panelPhotos).getHeight();
                            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
                            DisplayMetrics outMetrics = new DisplayMetrics();
                            // getRealMetrics incluye el espacio ocupado por las barras de navegación y de estado
                            Display display = wm.getDefaultDisplay();
                            // getRealMetrics needs API 17 or later.
                            display.getRealMetrics(outMetrics);
                        }
                    }
                }, this.getApplicationContext(), getResources()).execute(aux_url);
            }
            k = k+1;
        }while(aux_url != null);
    }

    /**
     * Método para forzar la petición de permisos necesarios para poder actualizar la superposición de vistas de la pantalla
     */
    public void requestPermission_ManageOverlay(){
        // canDrawOverlays exists only from API 23. Below that, the overlay permission comes from
        // the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(this)) {
                //manage settings
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName()));
                startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);

            }
        }
    }

    /**
     * Una vez el usuario ha interactuado con el dialogo. Para pedir el permiso se llama a onRequesPermissionsResult y con el
     * cual puedes acceder a una respuesta. Los 3 parametros de este método son:
     * @param requestCode  el mismo valor que se le pasa a requestPermissions(), se usa para determinar por si mismo que permiso ha sido actualizado.
     * @param permissions, los permisos que se solicitaron.
     * @param grantResults, las respuestas del usuario para cada permiso. Son muy útiles y podemos usar el return de permission
     *      * para saber si ha sido aceptado el permiso o no.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if(requestCode == REQUEST_OVERLAY_PERMISSION) {   //requestCode
            if (grantResults.length == 1) {
                //Puede que grantResults no tenga ningún elemento si se ha cancelado el flujo
                int resultado = grantResults[0];  //PERMISSION_GRANTED or PERMISSION_DENIED
            }
        }
        // grantResults can be empty when the request is cancelled. A denial leaves this activity
        // open with nothing started.
        if(requestCode == 2) {   //requestCode
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Puede que grantResults no tenga ningún elemento si se ha cancelado el flujo
                //The requested permission was granted
                int pref = Integer.parseInt(getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString(ACTIVITY, "0"));

                switch (pref){
                    case 0: {
                        //Redireccion a ControlActivityOption1
                        Intent activityIntent = new Intent(this,ControlActivityOption1.class); //creamos el intent de nombre activityIntent, que referenciara el activit al que se quiere acceder

                        activityIntent.putExtra(ACTIVITY, pref);   //insertamos en el Intent el tipo de vista configurado
                        activityIntent.putExtra("util", utilities);

                        startActivity(activityIntent);
                        finish();

                        break;
                    }
                    case 1:{
                        //Redireccion a ControlActivityOption2
                        Intent activityIntent = new Intent(this,ControlActivityOption2.class); //creamos el intent de nombre activityIntent, que referenciara el activit al que se quiere acceder

                        activityIntent.putExtra(ACTIVITY, pref);   //insertamos en el Intent el tipo de vista configurado
                        activityIntent.putExtra("util", utilities);

                        startActivity(activityIntent);
                        finish();
                        break;
                    }
                    case 2:{
                        //Redireccion a ControlActivityOption3
                        Intent activityIntent = new Intent(this,ControlActivityOption3.class); //creamos el intent de nombre activityIntent, que referenciara el activit al que se quiere acceder

                        activityIntent.putExtra("util", utilities);

                        startActivity(activityIntent);
                        finish();

                        break;
                    }
                    case 3:{
                        //Redireccion a ControlActivityOption4
                        Intent activityIntent = new Intent(this,ControlActivityOption4.class); //creamos el intent de nombre activityIntent, que referenciara el activit al que se quiere acceder

                        activityIntent.putExtra("util", utilities);

                        startActivity(activityIntent);
                        finish();

                        break;
                    }
                    case 4:{
                        //Redireccion a ControlActivityOption5
                        Intent activityIntent = new Intent(this,ControlActivityOption5.class); //creamos el intent de nombre activityIntent, que referenciara el activit al que se quiere acceder

                        activityIntent.putExtra("util", utilities);

                        startActivity(activityIntent);
                        finish();

                        break;
                    }
                    case 5:{
                        //Redireccion a ControlActivityOption6
                        Intent activityIntent = new Intent(this,ControlActivityOption6.class); //creamos el intent de nombre activityIntent, que referenciara el activit al que se quiere acceder

                        activityIntent.putExtra("util", utilities);

                        startActivity(activityIntent);
                        finish();

                        break;
                    }
                    default:{

                    }
                }
            }
        }
    }

    public void addOverlay() {
        Utilities.disableBar(getApplicationContext(), "top");
        Utilities.disableBar(getApplicationContext(), "bottom");
    }


    public void onTrimMemory (int level){


    }
    protected void onDestroy() {
        super.onDestroy();
    }
    protected void onResume() {
        super.onResume();
    }
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

}
