package com.example.desarrollo.proyecto_visor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Clase para descargar imágenes en un hilo independiente del principal, para ello usaremos el AsyncTask que propone Android
 * Para esto habrá que sobreescribir la función doInBackground() y onPostExecute() en las cuales emplearemos la función auxiliar
 * download_image()
 */
public class DownloadImagesTask extends AsyncTask<String, Void, ArrayList<Uri>>{

    private final String TAG = "DownloadImagesTask";
    private Context context;

    public interface AsyncResponse {
        /**
         * Método al cual llamaremos desde onPostExecute cuando termine la descarga
         * @param dataSource lista con las Uri de las imágenes descargadas
         */
        void processFinish(ArrayList<Uri> dataSource);
    }
    /**
     * Atributo delegate de tipo AsyncResponse
     */
    public AsyncResponse delegate = null;
    public Resources res;

    /**
     * Constructor por parametro que recibe en la clase MainActivity delegate y a este le asignamos el delegate
     * @param delegate
     */
    public DownloadImagesTask(AsyncResponse delegate, Context context, Resources res) {
        this.delegate = delegate;
        this.context = context;
        this.res = res;
    }


    /**
     * Este metodo recibe una cadena del usl Strings en la cual vamos descargando uno a uno con un bucle for cada una de las imágenes
     * para la descarga usaremos la función auxiliar download_image()
     * @param Strings
     * @return las iamgenes descargadas
     */
    @Override
    protected ArrayList<Uri> doInBackground(String... Strings) {

        // One entry is added per URL actually downloaded, in input order, and a failed download
        // adds null. URLs already downloaded add nothing, so indexes here need not match the input
        // array.
        ArrayList<Uri> result = new ArrayList<>();
        Uri image = null;
        // Cleared at the start of every run, so posVideo only holds the file numbers of videos
        // saved by this run.
        Utilities.posVideo.clear();
        for ( String url : Strings ) {

            if(Utilities.urlDescargada(url) == false) {
                Log.d("CONTROLACTIVITYOPTION", "doInBackground: la url no está descargada aún: " + url);

                // Bumped before the download so every new file gets a fresh number. download_Image
                // may bump it once more if that number is already used by another extension.
                // Example: contador 3 becomes 4 here; if 4.jpg exists, a png URL is saved as
                // 5.png.
                Utilities.contador++;       //incrementamos el contador para que a la hora de guardar la imagen guarde con un nombre distinto
                image = download_Image(url);
                if(image == null){
                    Log.d(TAG, "El valor de la imagen a descargar es null");
                    Log.d("CONTROLACTIVITYOPTION", "El valor de la imagen a descargar es null");
                }

                result.add(image);
                if (image != null) {
                    try {
                        // Only reached for a saved file. The Drawable is decoded back from that
                        // file, using the current counter as its source name.
                        InputStream saved = context.getContentResolver().openInputStream(image);
                        Drawable icon = Drawable.createFromStream(saved,Utilities.contador+"");
                        saved.close();
                        Utilities.addToGalleryBase(icon);
                        Utilities.galleryUri.add(image);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                Log.d("CONTROLACTIVITYOPTION", "doInBackground: " + result.get(result.size() - 1));
                // The URL is recorded even when download_Image returned null.
                Utilities.urlGuardadas.add(url);
                Log.d("CONTROLACTIVITYOPTION", "doInBackground: Ultima url guardada en utilidades:" + Utilities.urlGuardadas.get(Utilities.urlGuardadas.size() - 1));
            }
            else
                Log.d("CONTROLACTIVITYOPTION", "doInBackground: La url ya ha sido descargada");

            // Checked only after each URL, so a download in progress always completes first. When
            // cancelled, AsyncTask calls onCancelled instead of onPostExecute.
            if (isCancelled()) break;
        }

        return result;
    }


    /**
     * Método sobrescrito que llama al AsyncResponse para devolver la lista con las Uri de las imágenes
     * que se han descargado
     * @param result
     */
    @Override
    protected void onPostExecute(ArrayList<Uri> result) {
        Log.d(TAG, "Terminado de descargar imagenes");
        Log.d("CONTROLACTIVITYOPTION", "Terminado de descargar imagenes");
        // Runs on the UI thread. The delegate must not be null.
        delegate.processFinish(result);
    }

    /**
     * Función para descargar la imagen de la url indicada y guardarla en la carpeta "ImagenesPIC" del almacenamiento externo
     * @param imageURL
     * @return la imagen descargada
     */
    private Uri download_Image(String imageURL) {
        Log.d(TAG, "Descargando imagenes: download_Image()");
        Uri savedImagePath = null; //Variable para guardar la ruta en la que se encuentra la imagen

        try {
            URL url = new URL(imageURL);
            URLConnection ucon = url.openConnection();
            ucon.connect();

            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            File sdCard = Environment.getExternalStorageDirectory();    //accedemos a la ruta de almacenamiento liguada a la tarjeta SD
            //Obtenemos el archivo File sdCard accediendo a su ruta absoluta y creamos un archivo "ImagenesPIC" que contendra todas las imagenes que se descarguen
            File dir = new File(sdCard.getAbsoluteFile(), "ImagenesPIC");
            dir.mkdirs();

            File file = null;
            //separación en strings para ver cada extensión de archivo y poder guardar el archivo con la extensión adecuada,
            //si no no funcionará de manera correcta por esa cuestión de diferentes archivos
            if (imageURL.contains(".gif")) {
                // Only one extra bump is made, and the new number is not checked again.
                if(new File(dir.getAbsoluteFile(), Utilities.contador+".mp4").exists() || new File(dir.getAbsoluteFile(), Utilities.contador+".png").exists() || new File(dir.getAbsoluteFile(), Utilities.contador+".jpg").exists()) {
                    Utilities.contador++;
                    //si el archivo ya existe es porque necesitaremos incrementar esa variable global estatica para así hasta que encontremos un nombre que se pueda usar
                }
                // Number 0 is never used as a file name, so names start at 1.
                if(Utilities.contador == 0)
                    Utilities.contador++;
                file = new File(dir.getAbsoluteFile(),  Utilities.contador  +".gif");
            }
            else if (imageURL.contains(".png")) {
                if(new File(dir.getAbsoluteFile(), Utilities.contador+".mp4").exists() || new File(dir.getAbsoluteFile(), Utilities.contador+".gif").exists() || new File(dir.getAbsoluteFile(), Utilities.contador+".jpg").exists() ){
                    Utilities.contador++;
                }
                if(Utilities.contador == 0)
                    Utilities.contador++;
                file = new File(dir.getAbsoluteFile(),  Utilities.contador  +".png");
            }
            else if (imageURL.contains(".jpg")) {
                if(new File(dir.getAbsoluteFile(), Utilities.contador+".mp4").exists() || new File(dir.getAbsoluteFile(), Utilities.contador+".png").exists() || new File(dir.getAbsoluteFile(), Utilities.contador+".gif").exists() ){
                    Utilities.contador++;
                }
                if(Utilities.contador == 0)
                    Utilities.contador++;
                file = new File(dir.getAbsoluteFile(),  Utilities.contador  +".jpg");
            }
            else if (imageURL.contains(".mp4")) {
                if(new File(dir.getAbsoluteFile(), Utilities.contador+".gif").exists() || new File(dir.getAbsoluteFile(), Utilities.contador+".png").exists() || new File(dir.getAbsoluteFile(), Utilities.contador+".jpg").exists() ){
                    Utilities.contador++;
                }
                if(Utilities.contador == 0)
                    Utilities.contador++;
                // Records the number of every saved video so later code can tell videos from
                // pictures.
                Utilities.posVideo.add(Utilities.contador); //Guardamos la posicion del video en PosVideo
                file = new File(dir.getAbsoluteFile(),  Utilities.contador  +".mp4");
            }
            else {
                // Sin una de las cuatro extensiones no hay fichero en el que guardarlo
                throw new IOException("Extensión no admitida: " + imageURL);
            }

            // The whole body is read into memory before the output file is opened. A network error
            // while reading therefore leaves no partial file behind.
            ByteArrayOutputStream baf = new ByteArrayOutputStream(1024);
            int current = 0;
            byte[] buff = new byte[50];
            while ((current = bis.read(buff, 0, buff.length)) != -1) {
                baf.write(buff, 0, current);
            }

            FileOutputStream fos = new FileOutputStream(file);   //Creamos un fichero con el Objeto File y le pasamos la imagen para guardarla
            fos.write(baf.toByteArray());
            // Set only after the write succeeds, so any IOException above makes this method return
            // null.
            savedImagePath = Uri.fromFile(file); //Guardamos la ruta del archivo, las tarjetas de SD, que son para almacenar ficheros desde fuera
            fos.close();
            bis.close();
            is.close();


        } catch (IOException e) {
            // Failures are logged and not rethrown; the caller only sees a null Uri.
            Log.e(TAG, "Error getting the image from server : " + e.getMessage());
            Log.e("CONTROLACTIVITYOPTION", "Error getting the image from server : " + e.getMessage());
        }

        Log.d(TAG, "Imagen descargada: " + savedImagePath);
        return savedImagePath;
    }


}
