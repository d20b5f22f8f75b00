package com.example.desarrollo.proyecto_visor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilidades comunes: formato de importes, lectura de las tramas JSON, ficheros de imagen
 * guardados en "ImagenesPIC" y las listas que comparten las pantallas del pase de imágenes.
 */
public class Utilities implements Serializable {

    /**
     * Número del último fichero guardado en ImagenesPIC (1, 2, 3...).
     */
    public static int contador = 0;
    /**
     * Números de los ficheros que son vídeos (mp4).
     */
    public static ArrayList<Integer> posVideo = new ArrayList<>();
    public static ArrayList<Uri> galleryUri = new ArrayList<>();
    public static ArrayList<Drawable> galleryDrawable = new ArrayList<>();
    public static ArrayList<Drawable> galleryDrawableBase = new ArrayList<>();
    public static ArrayList<Drawable> galleryDrawablePantallaCompleta = new ArrayList<>();
    public static ArrayList<String> urlGuardadas = new ArrayList<>();
    public static Context ctx;

    private static final String[] EXTENSIONES = {".jpg", ".png", ".gif", ".mp4"};
    private static final Locale ES = new Locale("es", "ES");
    private static SharedPreferences preferences;

    public static void setSharedPreferences(SharedPreferences prefs) {
        preferences = prefs;
    }

    /**
     * Dirección en la que escuchan los servidores: la de loopback si la preferencia "local" está
     * activa, si no la dirección Wi-Fi del dispositivo.
     */
    public static String getServerIP(Context context) {
        if (preferences != null && preferences.getBoolean("local", false)) {
            return "127.0.0.1";
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo().getIpAddress();
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    /**
     * Pone sobre la barra indicada ("top" la de estado, "bottom" la de navegación) una vista que
     * se queda con los toques, si la aplicación puede dibujar sobre otras.
     */
    public static void disableBar(Context context, String bar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            return;
        }
        boolean top = bar.equals("top");
        Resources res = context.getResources();
        int id = res.getIdentifier(top ? "status_bar_height" : "navigation_bar_height", "dimen", "android");
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                id > 0 ? res.getDimensionPixelSize(id) : (int) (25 * res.getDisplayMetrics().density),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSPARENT);
        params.gravity = top ? Gravity.TOP : Gravity.BOTTOM;
        View view = new View(context);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
    }

    // NÚMEROS

    /**
     * Los enteros sin decimales ("12"), el resto con dos decimales y coma ("12,50").
     */
    public static String formatCorrectDecimals(double number) {
        if (!tieneParteDecimal(number)) {
            return String.valueOf((long) number);
        }
        return format2Decimales(number);
    }

    public static String format2Decimales(double number) {
        return String.format(ES, "%.2f", number);
    }

    /**
     * Añade los puntos de los miles a un importe ya formateado: "1234,50" da "1.234,50".
     */
    public static String formateaMiles(String number) {
        int coma = number.indexOf(',');
        String entera = coma < 0 ? number : number.substring(0, coma);
        StringBuilder miles = new StringBuilder();
        int digitos = 0;
        for (int i = entera.length() - 1; i >= 0; i--) {
            char c = entera.charAt(i);
            if (Character.isDigit(c) && digitos > 0 && digitos % 3 == 0) {
                miles.insert(0, '.');
            }
            miles.insert(0, c);
            digitos++;
        }
        return miles + (coma < 0 ? "" : number.substring(coma));
    }

    public static int countDecimals(double number) {
        return Math.max(0, BigDecimal.valueOf(number).stripTrailingZeros().scale());
    }

    public static int parseDoubleInt(double number) {
        return (int) number;
    }

    public static boolean tieneParteDecimal(double number) {
        return number % 1 != 0;
    }

    // LÍNEAS

    public static String[] getDataLine(String line, String separator) {
        return line.split(separator, -1);
    }

    /**
     * Crea un Item a partir de los campos en el orden de Item.toString: ID, PARENT_ID, nombre,
     * precio, descripción, unidades, descuento y total parcial.
     */
    public static Item createItemFromData(String[] data) {
        return new Item(Integer.parseInt(data[0]), data[2], Double.parseDouble(data[3]), data[4],
                Double.parseDouble(data[5]), Double.parseDouble(data[6]), Double.parseDouble(data[7]), data[1]);
    }

    // TRAMAS JSON

    /**
     * @return "LINE,QUANTITY,PRICE,TOTALPARTIAL,%DTO,ID"
     */
    public static String useJSONModify(JSONObject modify) throws JSONException {
        return modify.getString("LINE") + "," + modify.getString("QUANTITY") + "," + modify.getString("PRICE") + ","
                + modify.getString("TOTALPARTIAL") + ",%" + modify.getString("DTO") + "," + modify.getString("ID");
    }

    public static String useJSONCancel(JSONObject cancel) throws JSONException {
        return cancel.getString("LINE");
    }

    public static String[] useJSONColorText(JSONObject colors) throws JSONException {
        return values(colors, "TITLE", "ITEM", "PAY", "LIST");
    }

    public static String[] useJSONTextSize(JSONObject sizes) throws JSONException {
        return values(sizes, "TITLE", "ITEM", "PAY", "LIST");
    }

    /**
     * Cuatro colores (SWITCHER, TITLE, LIST, PAY) o, sin SWITCHER, tres (TITLE, ITEM, PAY).
     */
    public static String[] useJSONColorBackground(JSONObject colors) throws JSONException {
        if (colors.has("SWITCHER")) {
            return values(colors, "SWITCHER", "TITLE", "LIST", "PAY");
        }
        return values(colors, "TITLE", "ITEM", "PAY");
    }

    public static ArrayList<String> useJSONImage(JSONArray images) throws JSONException {
        ArrayList<String> urls = new ArrayList<>();
        for (int i = 0; i < images.length(); i++) {
            urls.add(images.getJSONObject(i).getString("URL"));
        }
        return urls;
    }

    private static String[] values(JSONObject json, String... keys) throws JSONException {
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = json.getString(keys[i]);
        }
        return values;
    }

    // FICHEROS DE IMAGEN

    /**
     * El fichero número n de ImagenesPIC, con la extensión que tenga, o null si no existe.
     */
    private static File imageFile(String n) {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), "ImagenesPIC");
        for (String extension : EXTENSIONES) {
            File file = new File(dir, n + extension);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    public static boolean checkIfImageExists(String n) {
        return imageFile(n) != null;
    }

    public static boolean checkIfAreImages() {
        return checkIfImageExists("1");
    }

    public static void comprobarVideo(String n) {
        File file = imageFile(n);
        if (file != null && file.getName().endsWith(".mp4")) {
            posVideo.add(Integer.parseInt(n));
        }
    }

    /**
     * Carga los ficheros guardados: todos en galleryUri y las imágenes en galleryDrawableBase.
     */
    public static void cargaImagenesGuardadas(Resources res) {
        galleryUri.clear();
        galleryDrawableBase.clear();
        int n = 1;
        File file;
        while ((file = imageFile(String.valueOf(n))) != null) {
            galleryUri.add(Uri.fromFile(file));
            if (!file.getName().endsWith(".mp4")) {
                galleryDrawableBase.add(new BitmapDrawable(res, BitmapFactory.decodeFile(file.getPath())));
            }
            contador = n;
            n++;
        }
    }

    public static void eliminarImagenes(String n) {
        File file;
        while ((file = imageFile(n)) != null) {
            file.delete();
        }
    }

    public static void removeAllImages() {
        galleryUri.clear();
        galleryDrawable.clear();
        galleryDrawableBase.clear();
        urlGuardadas.clear();
        contador = 0;
    }

    public static void removeAllImagesPantallaCompleta() {
        galleryDrawablePantallaCompleta.clear();
    }

    public static boolean urlDescargada(String url) {
        return urlGuardadas.contains(url);
    }

    public static void addToGalleryBase(Drawable drawable) {
        galleryDrawableBase.add(drawable);
    }

    public static ArrayList<Drawable> getGalleryDrawableBase() {
        return galleryDrawableBase;
    }

    public static ArrayList<Drawable> getGalleryDrawable() {
        return galleryDrawable;
    }

    public static ArrayList<Drawable> getGalleryDrawablePantallaCompleta() {
        return galleryDrawablePantallaCompleta;
    }

    public static void resetGalleryUri() {
        galleryUri.clear();
    }

    public static void resetGalleryDrawableBase() {
        galleryDrawableBase.clear();
    }

    public static void resetGalleryDrawable() {
        galleryDrawable.clear();
    }

    /**
     * Escala la imagen para que quepa en width x height sin deformarla.
     */
    public static Bitmap resizeImage(Bitmap image, int width, int height) {
        float scale = Math.min((float) width / image.getWidth(), (float) height / image.getHeight());
        return Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale), true);
    }

    /**
     * Escala la imagen a la pantalla completa de la opción 2.
     */
    public static Bitmap resizeImageAct2(Bitmap image, int width, int height) {
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Añade la imagen a galleryDrawableBase si base es true, si no a galleryDrawable.
     */
    public static void loadImage(Resources res, Bitmap image, boolean base) {
        (base ? galleryDrawableBase : galleryDrawable).add(new BitmapDrawable(res, image));
    }

    public static void loadImagePantallaCompleta(Resources res, Bitmap image) {
        galleryDrawablePantallaCompleta.add(new BitmapDrawable(res, image));
    }
}
