/*
 * Runs as a background intent service that listens for UDP datagrams on port 10301 at the host
 * held in MACHINE. It parses each datagram as a JSON command message and relays each recognised
 * command to the app as a local broadcast. onHandleIntent loops, binding a fresh socket for each
 * datagram, decoding it as UTF-8 and handing the text to orderSelector. orderSelector walks the
 * DATA array and calls one order* method per known key; each builds an Intent with action SEND, an
 * ACTION extra naming the command and its payload extras, then sends it through broadcast.
 * MACHINE, the instance and the pause flag are static, so values set through getInstance, setIP or
 * setPaused are shared with the instance the system starts, while onCreate takes wake and Wi-Fi
 * locks that onDestroy gives back.
 */
package com.example.desarrollo.proyecto_visor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerUDP extends IntentService {
    private static final String TAG = "SERVER_UDP";
    /**
     * Local port the socket binds to; senders must target this port on the MACHINE address.
     */
    private static final int PORT = 10301;

    /**
     * Intent action of every broadcast sent by this class; receivers filter on it.
     */
    private static final String SEND = "SEND";
    /**
     * Extra key whose value names the command, using the constants below, so one receiver can
     * branch on it.
     */
    private static final String ACTION = "ACTION";

    /**
     * These constants serve twice: as command keys inside the received JSON and as ACTION values
     * or extra keys in the outgoing broadcasts.
     */
    public static final String PAY = "PAYING";
    public static final String USER_EXIT = "EXIT";
    public static final String NOCASH = "NOCASH";
    public static final String CASH = "CASH";
    public static final String TOTALPARTIAL = "TOTALPARTIAL";
    public static final String QUANTITY = "QUANTITY";
    public static final String VALOR = "VALOR";
    public static final String PARENT_ID = "PARENT_ID";


    public static final String PRODUCT = "PRODUCT";
    public static final String PRODUCT_PESO = "PESO";
    public static final String PRODUCT_ADD = "ADD";
    /**
     * Sent as the ACTION of an ADD command, because ADD always carries a list of items rather than
     * a single one.
     */
    public static final String PRODUCT_ADD_ARRAY = "ADDA";
    public static final String PRODUCT_ADD_ALL = "ADDALL";

    public static final String PRODUCT_MODIFY = "MODIFY";
    public static final String PRODUCT_CANCEL = "CANCEL";
    public static final String PRODUCT_DEL = "DEL";
    public static final String LINE = "LINE";
    public static final String DTO = "DTO";

    public static final String LINE_ID = "ID";
    public static final String PRICE = "PRICE";
    public static final String DESCRIPTION = "DESCRIPTION";

    public static final String QR = "QR";

    /**
     * Lazily created by getInstance; it is a separate object from the one the system creates when
     * the service is started by an Intent.
     */
    private static ServerUDP instance = null;
    /**
     * Static so the host set through the two-argument constructor or setIP reaches the
     * system-created instance; it is read again on every loop iteration, so a change applies to
     * the next bind.
     */
    private static  String MACHINE;

    private DatagramSocket datagramSocket;
    private DatagramPacket datagramPacket;

    private static boolean pause = false;

    private boolean exit = false;

    private int idLinea = 0;

    /**
     * Holds the text of the latest datagram and is overwritten on each receive.
     */
    private static String order;

    private Context context;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;


    /**
     * Used by the system when the service is started; context stays unset until onHandleIntent
     * fills it.
     */
    public ServerUDP() {
        super("servidorUDP");
    }


    public ServerUDP(Context context,String machine) {
        super("servidorUDP");
        this.context = context;
        MACHINE = machine;
    }

    /**
     * Returns the single shared instance, creating it on the first call; later calls ignore their
     * arguments and leave MACHINE and pause unchanged.
     */
    public static ServerUDP getInstance(Context context, String MACHINE) {
        if (instance == null) {
            instance = new ServerUDP(context, MACHINE);
            pause = false;
        }
        return instance;
    }

    /**
     * Updates the static host; only the next socket bind in onHandleIntent sees the new value.
     */
    public void setIP(String machine){ MACHINE = machine;}
    public String getIP(){ return MACHINE;}

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (powerManager != null) { // Create wake lock as a CPU_PARTIAL_WAKE_LOCK
            // A partial wake lock keeps the CPU running with the screen off so the blocking
            // receive keeps getting datagrams; it has no timeout and stays held until onDestroy.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "glopdroidcheff::WAKELOCK UDP");
            wakeLock.acquire();
        } else {
            Log.e(TAG, "onCreate: No se ha podido bloquear el sistema, PowerManager.wakeLock es null");
        }

        if (wifiManager != null) { // Create WIFI lock as WIFI_MODE_FULL
            // A full Wi-Fi lock keeps the radio awake so incoming packets keep arriving while the
            // device idles.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PeriodUpdateWifiLock");
            wifiLock.acquire();
        } else {
            Log.e(TAG, "onCreate: No se ha podido bloquear el wifi, WifiManager es null");
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Checked with isHeld because either lock may be null when its manager was missing, and
        // releasing a lock that is not held throws.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The application context is what broadcast uses, so it replaces any context given through
        // the constructor or setContext.
        this.context = getApplicationContext();

        // One datagram per iteration: bind, receive, parse, close. Any caught exception is logged
        // and the loop goes round again.
        while(!exit) {
            try {
                // Obtenemos la dirección por el nombre
                InetAddress addr = InetAddress.getByName(MACHINE);

                // This binds rather than connects, so MACHINE must resolve to an address of this
                // device; otherwise the DatagramSocket constructor throws SocketException and the
                // iteration ends in the catch.
                InetSocketAddress server = new InetSocketAddress(MACHINE, PORT);
                // Creamos el socket del servidor
                datagramSocket = new DatagramSocket(server);

                //re-init buffer
                byte[] buffer = new byte[9000];

                // Creamos el buffer para los datos recibidos
                datagramPacket = new DatagramPacket(buffer, buffer.length);

                // Nos quedamos a la escucha hasta recibir algún mensaje
                datagramSocket.receive(datagramPacket);

                // Obtenemos la dirección del emisor
                InetAddress address = datagramPacket.getAddress();
                // Obtenemos el puerto
                int port = datagramPacket.getPort();

                // Obtenemos el dato recibido
                order = new String(buffer, 0, datagramPacket.getLength(), StandardCharsets.UTF_8);

                // Only the received length of the buffer is decoded; a datagram larger than the
                // 9000-byte buffer has its excess dropped by the socket.
                Log.d(TAG, ".... MESSAGE FROM [" + address.getHostAddress() + "," + port + "] RECEIVED: " + order);

                // Datagrams that arrive between this receive and the next bind are not read, since
                // the socket is closed in finally and a new one is opened.
                orderSelector(order);

            } catch (SocketException e) {
                Log.e(TAG, "SOCKET ERROR: " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "I/O ERROR: " + e.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();

                // A malformed message only ends its own iteration; any commands in it that were
                // handled before the error have already been broadcast.
                Toast.makeText(getApplicationContext(), "Error",
                        Toast.LENGTH_LONG).show();

            } finally {
                // Closing frees the port so the next iteration can bind it again; without it the
                // new bind would fail with the address already in use.
                if(datagramSocket != null) datagramSocket.close();
            }
        }
    }


    /**
     *
     * @param message El mensaje recibido por el servidor
     * @throws JSONException
     * @throws UnsupportedEncodingException
     */
    public void orderSelector (String message) throws JSONException, UnsupportedEncodingException {
        // Expected shape is an object with a DATA array whose entries are objects keyed by
        // command. For example {"DATA":[{"PESO":[{"VALOR":"1.25"}]}]} reaches the PESO case and
        // broadcasts ACTION=PESO with VALOR=1.25. A missing DATA key throws JSONException.
        JSONObject receivedMessage = new JSONObject(message);
        JSONArray commands;

        commands = receivedMessage.getJSONArray("DATA");

        // Entries run in array order, so a sender that needs a fixed order between commands can
        // put them in separate entries.
        for(int i = 0;i < commands.length(); i++ ) {
            JSONObject orderType = commands.getJSONObject(i);

            Iterator<String> keys = orderType.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                Item art;
                ArrayList<Item> arrayArt;
                Bundle bundle;

                // Unknown keys fall to default and are skipped without error.
                switch (key) {
                    // The key's value must be an array of item objects; each becomes an Item and
                    // the whole list goes out in one broadcast.
                    case ServerUDP.PRODUCT_ADD:
                        Log.d(TAG, "orderSelector: Dentro de la orden ADD");
                        arrayArt = new ArrayList<>();

                        JSONArray arrJSON = orderType.getJSONArray(key);

                        for (int jsonItems = 0; jsonItems < arrJSON.length(); jsonItems++) {
                            art = new Item(arrJSON.getJSONObject(jsonItems));
                            bundle = new Bundle();
                            bundle.putSerializable("ART", art);

                            arrayArt.add(art);
                        }
                        orderAddProduct(arrayArt);
                        break;

                    case ServerUDP.PRODUCT_MODIFY:
                        // MODIFY and CANCEL read only the first array element and pass the string
                        // built by Utilities into the LINE extra.
                        orderModifyProduct(Utilities.useJSONModify(orderType.getJSONArray(ServerUDP.PRODUCT_MODIFY).getJSONObject(0)));
                        break;

                    case ServerUDP.PRODUCT_CANCEL:
                        orderCancelProduct(Utilities.useJSONCancel(orderType.getJSONArray(ServerUDP.PRODUCT_CANCEL).getJSONObject(0)));
                        break;

                    case ServerUDP.PRODUCT_DEL:
                        orderDeleteProducts();
                        break;

                    case ServerUDP.CASH:
                        // Both values come from the first element: DELIVER goes out as the CASH
                        // extra and TOTAL as the TOTAL extra.
                        orderDeliverMoney(
                                orderType.getJSONArray(ServerUDP.CASH)
                                        .getJSONObject(0)
                                        .getString("DELIVER"),
                                orderType.getJSONArray(ServerUDP.CASH)
                                        .getJSONObject(0)
                                        .getString("TOTAL")
                        );

                        break;

                    case ServerUDP.NOCASH:
                        orderNoCash();

                        break;

                    case ServerUDP.PAY:
                        // PAY and QR pass the whole array; their handlers read TOTAL or URL from
                        // its first element.
                        orderPay(orderType.getJSONArray(ServerUDP.PAY));
                        break;

                    case ServerUDP.PRODUCT_PESO:
                        orderPeso(
                            orderType.getJSONArray(ServerUDP.PRODUCT_PESO)
                                .getJSONObject(0)
                                .getString(ServerUDP.VALOR)
                        );
                        break;

                    // Same item parsing as ADD, but sent with ACTION ADDALL so receivers can tell
                    // the two apart.
                    case ServerUDP.PRODUCT_ADD_ALL:
                        arrayArt = new ArrayList<>();


                        JSONArray arrJSONo = orderType.getJSONArray(key);


                        for (int jsonItems = 0; jsonItems < arrJSONo.length(); jsonItems++) {

                            art = new Item(arrJSONo.getJSONObject(jsonItems));
                            bundle = new Bundle();
                            bundle.putSerializable("ART", art);
                            arrayArt.add(art);


                        }

                        orderAddAll(arrayArt);

                        break;

                    case ServerUDP.QR:
                        orderQR(orderType.getJSONArray(ServerUDP.QR));
                        break;

                    case ServerUDP.USER_EXIT:
                        orderExit();
                        break;

                    default:
                        break;
                }
            }
        }



    }

    private void orderPeso(String valor) {
        Log.i(TAG, "orderPesoProductReceived enviada");
        Intent intent = new Intent(SEND);

        intent.putExtra(ServerUDP.ACTION, ServerUDP.PRODUCT_PESO);
        intent.putExtra(ServerUDP.VALOR, valor);

        broadcast(intent);
    }

    private void orderAddAll(ArrayList<Item> lineStoreArray) {
        Log.i(TAG, "orderAddProductReceived enviada");
        Intent intent = new Intent(SEND);

        intent.putExtra(ServerUDP.ACTION, ServerUDP.PRODUCT_ADD_ALL);
        // The list goes in as a Serializable extra under LINE; receivers read it back with
        // getSerializableExtra.
        intent.putExtra(ServerUDP.LINE, lineStoreArray);

        broadcast(intent);
    }
    private synchronized void orderAddProduct(ArrayList<Item> lineStoreArray) {
        Log.i(TAG, "orderAddProductReceived enviada");
        Intent intent = new Intent(SEND);

        intent.putExtra(ServerUDP.ACTION, ServerUDP.PRODUCT_ADD_ARRAY);
        intent.putExtra(ServerUDP.LINE, lineStoreArray);

        broadcast(intent);
    }
    /**
     * Single-item variant that is sent with ACTION ADD and one Item in LINE.
     */
    private synchronized void orderAddProduct(Item lineStore) {
        Log.i(TAG, "orderAddProductReceived enviada");
        Intent intent = new Intent(SEND);

        intent.putExtra(ServerUDP.ACTION, ServerUDP.PRODUCT_ADD);
        intent.putExtra(ServerUDP.LINE, lineStore);

        broadcast(intent);
    }

    private void orderDeleteProducts() {
        Log.i(TAG, "orderDeleteReceived enviada");
        Intent intent = new Intent(SEND);

        intent.putExtra(ACTION, ServerUDP.PRODUCT_DEL);

        broadcast(intent);

    }

    private void orderExit(){
        Log.i(TAG, "orderExitReceived enviada");
        Intent intent = new Intent(SEND);

        intent.putExtra(ACTION, ServerUDP.USER_EXIT);

        broadcast(intent);
    }
    private void orderModifyProduct(String line){
        Log.i(TAG, "orderModifyProduct enviada");
        Intent intent = new Intent(SEND);

        intent.putExtra(ACTION, ServerUDP.PRODUCT_MODIFY);

        intent.putExtra(LINE, line);

        broadcast(intent);
    }

    private void orderCancelProduct(String cancel){
        Log.i(TAG, "orderCancelReceivedenviada");
        Intent intent = new Intent(SEND);

        intent.putExtra(ACTION, ServerUDP.PRODUCT_CANCEL);

        intent.putExtra(LINE, cancel);

        broadcast(intent);
    }

    /**
     * money is the delivered amount and chargeLine the total, both kept as the strings received.
     */
    private void orderDeliverMoney(String money, String chargeLine){
        Log.i(TAG, "orderPayReceived enviada");
        Intent intent = new Intent(SEND);

        intent.putExtra(ACTION, CASH);

        intent.putExtra(CASH, money);
        intent.putExtra("TOTAL", chargeLine);

        broadcast(intent);
    }

    private void orderPay(JSONArray chargeLine) throws JSONException {
        Log.i(TAG, "orderResumePayReceived enviada con valor total: " + chargeLine);
        Intent intent = new Intent(SEND);

        intent.putExtra(ACTION, ServerUDP.PAY);

        intent.putExtra("TOTAL", chargeLine.getJSONObject(0).getString("TOTAL"));

        broadcast(intent);
    }

    private void orderQR(JSONArray chargeLine) throws JSONException {
        Log.i(TAG, "orderResumePayReceived enviada con valor total: " + chargeLine);
        Intent intent = new Intent(SEND);

        intent.putExtra(ACTION, ServerUDP.QR);

        intent.putExtra("URL", chargeLine.getJSONObject(0).getString("URL"));

        broadcast(intent);
    }

    private void orderNoCash(){
        Log.i(TAG, "orderNoCash enviada");
        Intent intent = new Intent(SEND);

        intent.putExtra(ACTION, ServerUDP.NOCASH);

        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Setting the package limits delivery to receivers in this app; it relies on context
        // having been set, which onHandleIntent does on entry.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }


    /**
     * Sets the static flag, which is shared by every instance and is reset to false only when
     * getInstance first creates the instance.
     */
    public static void setPaused() {
        Log.d(TAG, "Pausando servidor");
        pause = true;
    }

    public static void setReady() {
        Log.d(TAG, "Activando servidor");
        pause = false;
    }


}
