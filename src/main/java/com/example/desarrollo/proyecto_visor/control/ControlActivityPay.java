/*
 * Shows a timed payment confirmation. setUI reads the TOTAL, CHANGE and TIME_PAY string extras,
 * shows the total, the change and the delivered amount (total plus change) with a euro suffix, and
 * registers a ReceptorServer for "SEND" broadcasts. setDefaultPreferences then fills the labels
 * and the title colour from the "MyPreferences" store. waitToClose posts a runnable that, after
 * TIME_PAY milliseconds, pauses ServerUDP and closes the screen with RESULT_OK. A broadcast
 * carrying items closes it earlier with result code 2 and the items under "ADD", and an exit
 * broadcast kills the process. onCreate must call setUI first, because setUI sets the content view
 * the preference step looks up and parses the delay that waitToClose uses.
 */
package com.example.desarrollo.proyecto_visor.control;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.example.desarrollo.proyecto_visor.Item;
import com.example.desarrollo.proyecto_visor.MainActivity;
import com.example.desarrollo.proyecto_visor.R;
import com.example.desarrollo.proyecto_visor.ReceptorServer;
import com.example.desarrollo.proyecto_visor.ServerTCP;
import com.example.desarrollo.proyecto_visor.ServerUDP;
import com.example.desarrollo.proyecto_visor.Utilities;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class ControlActivityPay extends AppCompatActivity {

    private final String TAG = "CONTROLACTIVITYPAY";
    private ReceptorServer receptorServer;
    /**
     * Both amounts are parsed from the launching intent. The delivered amount is not stored; it is
     * always derived as their sum.
     */
    private double change, totalAmount;
    private Utilities utilities;
    /**
     * Delay in milliseconds before the timed close, parsed from the TIME_PAY extra in setUI.
     */
    private int DURATION_SPLASH;
    /**
     * Created in waitToClose during onCreate. Every finalizeLayout overload and onDestroy clear
     * its pending callbacks, so they rely on waitToClose having already run.
     */
    private Handler handler;
    private Runnable myRunnable;
    private ServerTCP serverTCP;
    private ServerUDP serverUDP;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Creada");
        setUI();
        setDefaultPreferences();

        waitToClose(DURATION_SPLASH);

    }

    /**
     * The parameter shadows the field of the same name; onCreate passes the field after setUI has
     * parsed it. A zero or negative delay makes postDelayed run the close as soon as the main
     * looper is free.
     */
    public void waitToClose(int DURATION_SPLASH) {
        handler = new Handler();
        myRunnable = new Runnable() {
            @Override
            public void run() {

                // Only the timed path pauses the UDP server; closes triggered by item broadcasts
                // skip this call.
                ServerUDP.setPaused();

                finalizeLayout();
            }
        };
        handler.postDelayed(myRunnable, DURATION_SPLASH);
    }


    /**
     * Each label uses the stored text when present and a built-in Spanish default otherwise. If
     * Color.parseColor cannot read the stored colour string, it throws IllegalArgumentException
     * and creation stops.
     */
    private void setDefaultPreferences() {

        SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        ConstraintLayout title = (ConstraintLayout) findViewById(R.id.layoutLinea);
        title.setBackgroundColor(Color.parseColor(preferences.getString(MainActivity.COLOR_BACKGROUND_TITLE, "#2bba68")));

        String thanks = preferences.getString("TEXTO_PIE", "Gracias por su visita");
        TextView tvThanks = (TextView) findViewById(R.id.tvThanks);
        tvThanks.setText(thanks);

        String total = preferences.getString("TEXTO_TOTAL", "TOTAL:     ");
        TextView tvTotal = (TextView) findViewById(R.id.tvTotal);
        tvTotal.setText(total);

        String entrega = preferences.getString("TEXTO_ENTREGADO", "ENTREGA: ");
        TextView tvDeliver = (TextView) findViewById(R.id.tvDeliver);
        tvDeliver.setText(entrega);

        String cambio = preferences.getString("TEXTO_CAMBIO", "CAMBIO:    ");
        TextView tvChange = (TextView) findViewById(R.id.tvChange);
        tvChange.setText(cambio);

    }


    /**
     * Returns whichever argument has more characters, and texto1 on a tie; e.g. "TOTAL" and
     * "CAMBIO" gives "CAMBIO". A null argument throws NullPointerException.
     */
    private String obtieneTextoMayor(String texto1, String texto2) {

        String textoFinal = "";

        if (texto1.length() > texto2.length()) {
            textoFinal = texto1;
        } else if (texto1.length() < texto2.length()) {
            textoFinal = texto2;
        } else {
            //iguales por ahora devuelve el texto1
            textoFinal = texto1;
        }

        return textoFinal;
    }

    /**
     * Mirror of the longer-text helper: the shorter argument wins and texto1 again wins ties, so
     * "ENTREGA" and "CAMBIO" gives "CAMBIO".
     */
    private String obtieneTextoMenor(String texto1, String texto2) {

        String textoFinal = "";

        if (texto1.length() > texto2.length()) {
            textoFinal = texto2;
        } else if (texto1.length() < texto2.length()) {
            textoFinal = texto1;
        } else {
            //iguales por ahora devuelve el texto1
            textoFinal = texto1;
        }

        return textoFinal;
    }

    /**
     * Folds the three configured labels pairwise through obtieneTextoMenor. The defaults here
     * differ from those in setDefaultPreferences; with all three unset, "TOTAL TICKET", "ENTREGA"
     * and "CAMBIO" reduce to "CAMBIO".
     */
    private String calculaTextoMenor(SharedPreferences preferences) {

        String total = preferences.getString("TEXTO_TOTAL", "TOTAL TICKET");
        String entrega = preferences.getString("TEXTO_ENTREGADO", "ENTREGA");
        String cambio = preferences.getString("TEXTO_CAMBIO", "CAMBIO");
        String textoFinal = obtieneTextoMenor(obtieneTextoMenor(total, entrega), cambio);

        return textoFinal;
    }

    /**
     * Same fold through obtieneTextoMayor; with all three defaults the result is "TOTAL TICKET".
     */
    private String calculaTextoMayor(SharedPreferences preferences) {

        String total = preferences.getString("TEXTO_TOTAL", "TOTAL TICKET");
        String entrega = preferences.getString("TEXTO_ENTREGADO", "ENTREGA");
        String cambio = preferences.getString("TEXTO_CAMBIO", "CAMBIO");
        String textoFinal = obtieneTextoMayor(obtieneTextoMayor(total, entrega), cambio);

        return textoFinal;
    }

    /**
     * Pads titulo with dots up to a target length of peso plus a length difference. When titulo
     * equals cantidad, the difference is titulo's length minus the shortest configured label's
     * length; otherwise it is cantidad's length minus titulo's, and the two minus-ones cancel.
     * Example: peso 10, titulo "TOTAL", cantidad "ENTREGA" gives 7 - 5 = 2 and a target of 12, so
     * seven dots are appended. A target at or below titulo's length returns it unchanged.
     */
    private String calculaPuntos(int peso, String titulo, String cantidad) {

        int numero_puntos = 0;

        if (titulo.equals(cantidad)) {
            SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            String anchoCorrecto = calculaTextoMenor(preferences);
            numero_puntos = (titulo.length() - 1) - (anchoCorrecto.length() - 1);
        } else {
            numero_puntos = (cantidad.length() - 1) - (titulo.length() - 1);
        }

        numero_puntos = peso + numero_puntos;

        for (int i = titulo.length(); i < numero_puntos; i++) {
            titulo += ".";
        }

        return titulo;
    }

    /**
     * Pads texto with dots until it is peso characters long; e.g. peso 8 turns "CAMBIO" into
     * "CAMBIO..". Text that is already long enough is returned as is.
     */
    private String calculaPuntos(int peso, String texto) {

        int numero_puntos = 0;

        numero_puntos = peso;

        for (int i = texto.length(); i < numero_puntos; i++) {
            texto += ".";
        }

        return texto;
    }

    /**
     * Timed-close result: RESULT_OK with an empty intent. Removing the handler callbacks
     * afterwards drops any other close still queued.
     */
    public void finalizeLayout() {

        Intent i = new Intent();
        setResult(RESULT_OK, i);
        Log.i(TAG, "Finaliza pagar por tiempo");
        finish();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Item-driven close: result code 2 tells the caller the screen ended because items arrived,
     * and the list travels under "ADD". Clearing the handler stops the pending timed close from
     * also running and pausing ServerUDP.
     */
    public void finalizeLayout(ArrayList<Item> items) {

        Intent i = new Intent();
        i.putExtra("ADD", items);
        setResult(2, i);
        Log.i(TAG, "Finaliza pagar por orden add");
        finish();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Single-item variant of the same close. The value stored under "ADD" is one Item here but a
     * list in the overload above.
     */
    public void finalizeLayout(Item items) {

        Intent i = new Intent();
        i.putExtra("ADD", items);
        setResult(2, i);
        Log.i(TAG, "Finaliza pagar por orden add");
        finish();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * A total of zero shows a bare "0€". Amounts up to 1000, negatives included, are formatted
     * only by formatCorrectDecimals; larger ones also pass through formateaMiles. The test uses
     * the raw double, so 1000.004 takes the larger-amount branch.
     */
    public void refreshTotal() {

        TextView tvMoneyTotal = (TextView) findViewById(R.id.tvMoneyTotal);

        if (this.totalAmount != 0) {
            if (this.totalAmount <= 1000) {
                tvMoneyTotal.setText(Utilities.formatCorrectDecimals(this.totalAmount).concat("\u20ac"));
            } else {
                String total = Utilities.formateaMiles(Utilities.formatCorrectDecimals(this.totalAmount));
                tvMoneyTotal.setText(total.concat("\u20ac"));
            }
        } else {
            tvMoneyTotal.setText("0".concat("\u20ac"));
        }
    }

    /**
     * The change is rounded half-up to two decimals before formatting (3.456 becomes 3.46), but
     * the 1000 threshold is tested on the unrounded value. Zero change shows "0€".
     */
    public void refreshChange() {
        TextView tvMoneyChanged = (TextView) findViewById(R.id.tvMoneyChanged);

        if (this.change != 0 && !String.valueOf(this.change).equals("null")) {

            BigDecimal bigDecimal = new BigDecimal(this.change).setScale(2, RoundingMode.HALF_UP);

            tvMoneyChanged.setText(Utilities.formatCorrectDecimals(bigDecimal.doubleValue()).concat("\u20ac"));
            if (this.change <= 1000) {
                tvMoneyChanged.setText(Utilities.formatCorrectDecimals(bigDecimal.doubleValue()).concat("\u20ac"));
            } else {
                String total = Utilities.formateaMiles(Utilities.formatCorrectDecimals(bigDecimal.doubleValue()));
                tvMoneyChanged.setText(total.concat("\u20ac"));
            }
        } else {
            tvMoneyChanged.setText("0".concat("\u20ac"));
        }
    }

    /**
     * The delivered amount is rebuilt as total plus change; e.g. a total of 12.50 and change of
     * 7.50 gives 20.00 before formatting. It is then rounded and thresholded the same way as the
     * change.
     */
    public void refreshDelivered() {
        TextView tvMoneyDelivered = (TextView) findViewById(R.id.tvMoneyDeliver);
        double deliver = this.totalAmount + this.change;

        if (deliver != 0) {
            BigDecimal bigD = new BigDecimal(deliver).setScale(2, RoundingMode.HALF_UP);

            if (deliver <= 1000) {
                tvMoneyDelivered.setText(Utilities.formatCorrectDecimals(bigD.doubleValue()).concat("\u20ac"));
            } else {
                String deliverString = Utilities.formateaMiles(Utilities.formatCorrectDecimals(bigD.doubleValue())).concat("\u20ac");
                tvMoneyDelivered.setText(deliverString);
            }
        } else {
            tvMoneyDelivered.setText(String.valueOf(0).concat("\u20ac"));
        }
    }

    /**
     * The content view must be set before the refresh calls look up their views. A missing extras
     * bundle, or a missing or non-numeric TOTAL, CHANGE or TIME_PAY, throws and ends creation.
     */
    private void setUI() {

        setContentView(R.layout.layout_confirm_pay);
        totalAmount = Double.parseDouble(getIntent().getExtras().getString("TOTAL"));
        change = Double.parseDouble(getIntent().getExtras().getString("CHANGE"));

        DURATION_SPLASH = Integer.parseInt(getIntent().getExtras().getString("TIME_PAY"));
        refreshTotal();
        refreshChange();
        refreshDelivered();

        fullScreen();

        initializeServer();
    }

    @Override
    protected void onDestroy() {
        if (receptorServer != null) {
            unregisterReceiver(receptorServer);
        }

        Log.d(TAG, "Destruida");
        handler.removeCallbacksAndMessages(null); // el cierre por TIME_PAY no llega a una pantalla ya destruida
        handler = null;
        myRunnable = null;


        super.onDestroy();

    }

    private void fullScreen() {
        final View decorView = getWindow().getDecorView();
        // Immersive sticky full screen flags
        final int flags = 6054;
        decorView.setSystemUiVisibility(flags);
    }

    public void addOverlay() {
        Utilities.disableBar(getApplicationContext(), "top");
        Utilities.disableBar(getApplicationContext(), "bottom");
    }


    /**
     * On this screen only add, addAll and exit act; every other command that arrives while it is
     * shown is ignored. The receiver is registered with priority 999 and
     * ReceptorServer.PERMISSION, so only senders holding that permission reach it, and onDestroy
     * has to unregister it.
     */
    private void initializeServer() {
        receptorServer = new ReceptorServer() {
            @Override
            protected void peso(String peso) {

            }

            @Override
            protected void exit() {

                // Kills this app's own process at once, so no result reaches the caller and no
                // later lifecycle callbacks run.
                int pid = android.os.Process.myPid();
                android.os.Process.killProcess(pid);

            }

            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
            }

            @Override
            protected void qr(String direccion) {

            }

            @Override
            protected void colorText() {

            }

            @Override
            protected void add(Item item) {
                Log.d(TAG, "Recibido en receptor añadir");
                finalizeLayout(item);
            }

            // Both list commands end the screen the same way, so the caller cannot tell add from
            // addAll by the result code.
            @Override
            protected void add(ArrayList<Item> items) {
                finalizeLayout(items);
            }

            @Override
            protected void addAll(ArrayList<Item> items) {
                finalizeLayout(items);
            }

            @Override
            protected void colorBackground() {

            }

            @Override
            protected void changeTime(String time, String timePay) {

            }

            @Override
            protected void imageURL(String image) {

            }


            @Override
            protected void setAnimation(String animacion) {

            }

            @Override
            protected void changeText() {

            }

            @Override
            protected void changeActivity(String activity) {


            }

            @Override
            protected void deliverMoney(String change, String total) {

            }

            @Override
            protected void pay(String pay) {
            }


            @Override
            protected void textSize() {

            }

            @Override
            protected void cancel(String cancel) {

            }

            @Override
            protected void del() {

            }

            @Override
            protected void modify(String modify) {

            }

            @Override
            protected void noCash() {

            }
        };


        IntentFilter intentFilter = new IntentFilter("SEND");
        intentFilter.setPriority(999);

        registerReceiver(receptorServer, intentFilter, ReceptorServer.PERMISSION, null);
    }


}
