/*
 * Runs a TCP listener inside an IntentService. onCreate binds a ServerSocket to the static MACHINE
 * address on PORT, and onHandleIntent accepts one connection at a time, reads all the text the
 * peer sends until it closes its side, and passes it to orderSelector. orderSelector parses a JSON
 * object whose DATA array holds single-key objects. The key picks which settings are committed to
 * the "MyPreferences" SharedPreferences and which broadcast goes out. Each broadcast is an Intent
 * with action SEND and an ACTION extra that ReceptorServer.onReceive switches on. MACHINE must be
 * set through getInstance or setIP before the service is created, because onCreate reads it.
 */
package com.example.desarrollo.proyecto_visor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerTCP extends IntentService {

    /**
     * Listening port; onCreate pairs it with MACHINE to build the bind address.
     */
    private final static int PORT = 10300;

    //data send
    private static final String SEND = "SEND";

    /**
     * These values serve at once as JSON keys in incoming messages, as SharedPreferences keys or
     * key prefixes, and some as ACTION values or extras of broadcasts, so renaming one changes the
     * message format and the stored settings together.
     */
    public static final String ITEM = "ITEM";
    public static final String PAY = "PAY";
    public static final String LIST = "LIST";
    public static final String SWITCHER = "SWITCHER";
    public static final String TEXTO_PIE = "TEXTO_PIE";
    public static final String MOSTRAR_PAGO = "MOSTRAR_PAGO";
    public static final String TIME_IMAGE_SLIDE = "TIME_IMAGE_SLIDE";
    public static final String TIME_PAY = "TIME_PAY";
    public static final String USER_IMAGE = "IMAGE";
    public static final String USER_COLOR_TEXT = "COLOR_TEXT";
    public static final String USER_COLOR_BACKGROUND = "COLOR_BACKGROUND";
    public static final String USER_TEXT = "TEXT_SIZE";
    public static final String ACTIVITY = "ACTIVITY";
    public static final String ANIMATION = "ANIMATION";
    public static final String OPTION = "OPTION";
    public static final String URL = "URL";
    public static final String TIME = "TIME";
    public static final String DATA = "DATA";
    private static final String ACTION = "ACTION";
    public static final String TEXTO_PAGO = "TEXTO_PAGO";
    public static final String TEXTO_TITULO = "TEXTO_TITULO";
    public static final String TEXTO_TOTAL = "TEXTO_TOTAL";
    public static final String TEXTO_ENTREGADO = "TEXTO_ENTREGADO";
    public static final String TEXTO_CAMBIO = "TEXTO_CAMBIO";
    public static final String TEXTO_PESO = "PESO";
    public static final String DECIMALES = "DECIMALES";
    private static final String TAG = "SERVER_TCP";
    /**
     * Static so that the address stored on the singleton through getInstance or setIP is the same
     * one the system-created service instance reads in onCreate.
     */
    private static String MACHINE = null;
    public static final String TITLE = "TITLE";
    public static final String TEXT = "TEXT";


    private BufferedReader inPut;
    private SharedPreferences.Editor editor;

    /**
     * Guard of the accept loop in onHandleIntent; while it is false the service keeps waiting for
     * new connections.
     */
    private Boolean finish = false;
    private ServerSocket serverSocket;

    private static ServerTCP instance = null;
    private Context context;
    private SharedPreferences prefs;

    private ServerTCP (Context context, String machine) {
        super("servidorTCP");
        this.context = context;
        MACHINE = machine;
    }

    /**
     * Used when Android instantiates the service; it sets neither context nor MACHINE, so MACHINE
     * keeps whatever getInstance or setIP stored earlier.
     */
    public ServerTCP (){
        super("servidorTCP");
    }
    /**
     * Lazily creates the single instance; on later calls the context and ip arguments are ignored,
     * and setIP or setContext must be used to change them.
     */
    public static ServerTCP getInstance(Context context, String ip){

        if (instance == null){

            instance = new ServerTCP(context, ip);
        }
        return instance;
    }

    public void setIP(String ip){
        MACHINE = ip;
    }
    public void setContext(Context context){
        this.context = context;
    }

    /**
     * If creating or binding the socket fails, the exception is only printed and onHandleIntent
     * has no bound socket to accept on.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        serverSocket = null;

        try {
            serverSocket = new ServerSocket();
            SocketAddress socketA = new InetSocketAddress(MACHINE,PORT);
            serverSocket.bind(socketA);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private static String rutaFichero;

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Overwrites any context given through setContext, so every broadcast from the handler
            // goes through the application context.
            context = getApplicationContext();
            // prefs must be loaded here before orderSelector or deleteImagesPreferences run, since
            // both write through it.
            prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

            // cada conexion envia un JSON completo con las ordenes a ejecutar
            while (finish == false) {
                String line;
                // Blocks until a client connects; clients are served one after another, each
                // waiting until the previous message has been read and applied.
                Socket socket = serverSocket.accept();
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                StringBuffer dato = new StringBuffer();
                // readLine drops line breaks, so a JSON text split over several lines is joined
                // into one string; reading ends only when the peer closes or shuts down its
                // output.
                while ((line = br.readLine()) != null) {
                    dato.append(line);
                }
                socket.close();
                Log.i(TAG, "onHandleIntent: " + dato.toString());
                // A connection that sends nothing is ignored.
                if (!dato.toString().equalsIgnoreCase("")){
                    // un mensaje mal formado se descarta y el servidor sigue escuchando
                    try {
                        orderSelector(dato.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        } catch (IOException e) {
            // An IOException from accept or from reading ends the whole loop, and the finally
            // block closes the server socket.
            e.printStackTrace();
        } finally {
            try {

                serverSocket.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects text such as {"DATA":[{"GENERAL":{...}},{"TIME":{...}}]}. Only the first key of each
     * element is read, compared case-insensitively. A JSONException outside the TEXT_SIZE and
     * IMAGE blocks escapes and skips the remaining elements, while earlier elements stay applied.
     */
    private void orderSelector(String s) throws JSONException {
        int i;
        String key;
        JSONObject JSON;
        JSONArray array;
        String[] stringsValues;
        JSONObject jsonSpecial;
        Bundle bundle = new Bundle();
        JSON = new JSONObject(s);
        array = JSON.getJSONArray(DATA);
        for (i = 0; i < array.length(); i++){
            jsonSpecial = array.getJSONObject(i);
            Iterator<String> iterator = jsonSpecial.keys();
            key = iterator.next();
            // TEXTO_PIE and MOSTRAR_PAGO are required: if either is missing, getString throws
            // before commit. The five other texts are optional and keep their stored values when
            // absent.
            if (key.equalsIgnoreCase("GENERAL")){

                editor = prefs.edit();
                jsonSpecial = jsonSpecial.getJSONObject(key);
                editor.putString(TEXTO_PIE, jsonSpecial.getString(TEXTO_PIE));
                editor.putString(MOSTRAR_PAGO, jsonSpecial.getString(MOSTRAR_PAGO));
                if(jsonSpecial.has(TEXTO_TITULO))
                    editor.putString(TEXTO_TITULO, jsonSpecial.getString(TEXTO_TITULO));
                if(jsonSpecial.has(TEXTO_PAGO))
                    editor.putString(TEXTO_PAGO, jsonSpecial.getString(TEXTO_PAGO));
                if(jsonSpecial.has(TEXTO_TOTAL))
                    editor.putString(TEXTO_TOTAL, jsonSpecial.getString(TEXTO_TOTAL));
                if(jsonSpecial.has(TEXTO_ENTREGADO))
                    editor.putString(TEXTO_ENTREGADO, jsonSpecial.getString(TEXTO_ENTREGADO));
                if(jsonSpecial.has(TEXTO_CAMBIO))
                    editor.putString(TEXTO_CAMBIO, jsonSpecial.getString(TEXTO_CAMBIO));
                editor.commit();
                // Sent only after commit, so the new texts are already stored when the
                // notification goes out.
                ordenCambiarTextos();
            }
            if (key.equalsIgnoreCase(USER_COLOR_BACKGROUND)){
                stringsValues = Utilities.useJSONColorBackground(jsonSpecial.getJSONObject(key));
                editor = prefs.edit();
                int j = 0;
                for (String stringValue : stringsValues) {
                    // Three values are stored with the text suffixes TITLE, ITEM and PAY. Any
                    // other count uses SWITCHER, TITLE, LIST and PAY, so four values become
                    // COLOR_BACKGROUND_SWITCHER, COLOR_BACKGROUND_TITLE, COLOR_BACKGROUND_LIST and
                    // COLOR_BACKGROUND_PAY.
                    if (stringsValues.length == 3){
                        editor.putString(USER_COLOR_BACKGROUND + "_".concat(getTipeText(j)), stringValue);
                    }else{
                        editor.putString(USER_COLOR_BACKGROUND + "_".concat(getTipeColors(j)), stringValue);
                    }
                    j = j + 1;
                }
                editor.commit();
                orderColorBackground();
            }
            if (key.equalsIgnoreCase(USER_COLOR_TEXT)){
                stringsValues = Utilities.useJSONColorText(jsonSpecial.getJSONObject(key));
                editor = prefs.edit();
                int j = 0;
                for (String stringValue : stringsValues) {
                    // The suffix follows position: index 0 is TITLE, 1 is ITEM, 2 is PAY and 3 is
                    // LIST.
                    editor.putString(USER_COLOR_TEXT + "_".concat(getTipeText(j)), stringValue);
                    j = j + 1;
                }
                editor.commit();
                orderColorText();
            }
            if (key.equalsIgnoreCase(USER_TEXT)){
                editor = prefs.edit();
                try {
                    stringsValues = Utilities.useJSONTextSize(jsonSpecial.getJSONObject(key));
                    int j = 0;

                    for (String stringValue : stringsValues) {
                        // Each size is parsed and stored again as its decimal string, so "018" is
                        // saved as "18". A non-numeric value jumps to the catch before commit, so
                        // nothing from this block is committed and no broadcast is sent.
                        int tamanio = Integer.parseInt(stringValue);
                        editor.putString(USER_TEXT + "_".concat(getTipeText(j)), String.valueOf(tamanio));
                        j = j + 1;
                    }
                    editor.commit();
                    orderText();
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            if (key.equalsIgnoreCase(USER_IMAGE)){

                // The old URLn entries and stored images are cleared before the new list is
                // stored.
                deleteImagesPreferences();

                Utilities.removeAllImages();
                Utilities.removeAllImagesPantallaCompleta();

                int j = 1;
                editor = prefs.edit();
                try {
                    JSONArray images = jsonSpecial.getJSONArray(USER_IMAGE);
                    ArrayList<String> urls = Utilities.useJSONImage(images);
                    for (int k = 0; k < urls.size(); k++) {
                        // One IMAGE broadcast per URL, in array order; URLs are stored under URL1,
                        // URL2 and so on, numbered from 1.
                        orderImage(urls.get(k));
                        editor.putString(URL.concat(String.valueOf(k + 1)), urls.get(k));
                    }
                    editor.commit();
                    boolean hayImagen = true;
                    // Deletes numbered images starting at "1" and stops at the first number for
                    // which checkIfImageExists returns false; with images 1, 2 and 4 only 1 and 2
                    // are deleted.
                    while (hayImagen){
                        if (Utilities.checkIfImageExists("" + j)){
                            Utilities.eliminarImagenes(""+j);
                        }else{
                            hayImagen = false;
                        }
                        j++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (key.equalsIgnoreCase(ACTIVITY)){

                editor = prefs.edit();
                jsonSpecial = jsonSpecial.getJSONObject(key);
                // The receivers are told first, then the option is stored under
                // MainActivity.ACTIVITY.
                orderChangeActivity(jsonSpecial.getString(OPTION));
                editor.putString(MainActivity.ACTIVITY, jsonSpecial.getString(OPTION));
                editor.commit();
            }
            if(key.equalsIgnoreCase(TIME)){
                jsonSpecial = jsonSpecial.getJSONObject(key);
                // Both TIME_IMAGE_SLIDE and TIME_PAY are required; if either is missing, the
                // broadcast throws and nothing is stored.
                orderChangeTimeSlide(jsonSpecial);
                editor = prefs.edit();
                editor.putString(TIME_IMAGE_SLIDE, jsonSpecial.getString(TIME_IMAGE_SLIDE));
                editor.putString(TIME_PAY, jsonSpecial.getString(TIME_PAY));
                editor.commit();
            }
            if (key.equalsIgnoreCase(ANIMATION)){
                jsonSpecial = jsonSpecial.getJSONObject(key);
                orderSetAnimation(jsonSpecial.getString(OPTION));
                editor = prefs.edit();
                editor.putString(ANIMATION,jsonSpecial.getString(OPTION));
                editor.commit();
            }

            // Only the DECIMALES value is stored here; no broadcast is sent.
            if (key.equalsIgnoreCase(TEXTO_PESO)){
                jsonSpecial = jsonSpecial.getJSONObject(key);
                editor = prefs.edit();
                editor.putString(DECIMALES, jsonSpecial.getString(DECIMALES));
                editor.commit();
            }

        }
    }

    private void ordenCambiarTextos() {
        Log.i(TAG, "orderChangeTextsReceived");
        Intent intent = new Intent(SEND);
        intent.putExtra(ACTION, TEXT);
        context.sendBroadcast(intent);
    }

    private void orderSetAnimation(String animation) {
        Log.i(TAG, "orderSetAnimationReceived");
        Intent intent = new Intent(SEND);
        intent.putExtra(ACTION, ANIMATION);
        intent.putExtra(OPTION, animation);
        context.sendBroadcast(intent);
    }

    private void orderChangeTimeSlide(JSONObject json) throws JSONException {
        Log.i(TAG, "orderChangeTimeReceived");
        Intent intent = new Intent(SEND);
        intent.putExtra(ACTION, TIME);
        intent.putExtra(TIME_IMAGE_SLIDE, json.getString(TIME_IMAGE_SLIDE));
        intent.putExtra(TIME_PAY, json.getString(TIME_PAY));
        context.sendBroadcast(intent);
    }

    private void orderChangeActivity(String option) {
        Log.i(TAG, "orderChangeActivityReceived" + option);
        Intent intent = new Intent(SEND);
        intent.putExtra(ACTION, ACTIVITY);
        intent.putExtra(OPTION, option);
        context.sendBroadcast(intent);
    }

    private void orderColorBackground() {
        Log.i(TAG, "orderColorBackgroundReceived");
        Intent intent = new Intent(SEND);
        intent.putExtra(ACTION, USER_COLOR_BACKGROUND);
        context.sendBroadcast(intent);
    }

    private void orderColorText() {
        Log.i(TAG, "orderColorTextReceived");
        Intent intent = new Intent(SEND);
        intent.putExtra(ACTION, USER_COLOR_TEXT);
        context.sendBroadcast(intent);
    }

    private void orderText() {
        Log.i(TAG, "orderTextReceived");
        Intent intent = new Intent(SEND);
        intent.putExtra(ACTION, USER_TEXT);
        context.sendBroadcast(intent);
    }

    private void orderImage(String urls) {
        Log.i(TAG, "orderImageReceived");
        Intent intent = new Intent(SEND);
        intent.putExtra(ACTION, USER_IMAGE);
        intent.putExtra(USER_IMAGE, urls);
        context.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    /**
     * Removes URL1, URL2 and so on, stopping at the first missing index, so with URL1, URL2 and
     * URL4 stored, URL4 stays. The scan reads prefs, not the editor, so removals don't change what
     * it sees.
     */
    public void deleteImagesPreferences(){
        int j = 1;
        String imagen;
        ArrayList<String> imagenesEliminar = new ArrayList<String>();
        editor = prefs.edit();
        imagen = prefs.getString(URL.concat(String.valueOf(j)), null);
        while (imagen != null){
            imagenesEliminar.add(imagen);
            editor.remove(URL.concat(String.valueOf(j)));
            j++;
            imagen = prefs.getString(URL.concat(String.valueOf(j)), null);
        }
        editor.commit();
    }

    /**
     * Copies URL1, URL2 and so on from the Bundle until the first missing index, with the same gap
     * rule as deleteImagesPreferences.
     */
    public void saveImagesPreferences (Bundle extras){
        editor = prefs.edit();
        int j = 1;
        while (extras.getString(URL.concat(String.valueOf(j))) != null){
            editor.putString(URL.concat(String.valueOf(j)), extras.getString(URL.concat(String.valueOf(j))));
            j++;
        }
        editor.commit();
    }

    /**
     * Case-insensitive check of whether urls is in the list; an empty list gives false.
     */
    private boolean existeURL(String urls, ArrayList<String> urls1) {
        for (int i = 0; i < urls1.size(); i++){
            if (urls.equalsIgnoreCase(urls1.get(i))){
                return true;
            }
        }
        return false;
    }


    /**
     * Maps a background-color index to its preference suffix; indexes outside 0 to 3 give null.
     */
    private String getTipeColors(int i) {
        switch (i){
            case 0:
                return SWITCHER;
            case 1:
                return TITLE;
            case 2:
                return LIST;
            case 3:
                return PAY;
        }
        return null;
    }

    /**
     * Maps a text-setting index to its preference suffix, in an order that differs from
     * getTipeColors; indexes outside 0 to 3 give null.
     */
    private String getTipeText(int i) {
        switch (i){
            case 0:
                return TITLE;
            case 1:
                return ITEM;
            case 2:
                return PAY;
            case 3:
                return LIST;
        }
        return null;
    }
}
