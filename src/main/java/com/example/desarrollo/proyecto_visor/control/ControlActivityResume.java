/*
 * Shows the amount due while a payment is in progress and waits, with no timer, for commands sent
 * as ReceptorServer broadcasts. setUI parses the TOTAL extra, shows it and registers the receiver;
 * setDefaultPreferences then applies the title colour and the total label. Each broadcast either
 * updates the screen (pay redraws the total, qr opens a QR dialog) or closes it with a result code
 * the caller uses to tell outcomes apart: RESULT_OK with change and total strings, 2 for del, 3
 * with "ADD" items, 4 with "CANCEL" text, and 5 for noCash.
 */
package com.example.desarrollo.proyecto_visor.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.desarrollo.proyecto_visor.Item;
import com.example.desarrollo.proyecto_visor.MainActivity;
import com.example.desarrollo.proyecto_visor.R;
import com.example.desarrollo.proyecto_visor.ReceptorServer;
import com.example.desarrollo.proyecto_visor.Utilities;

import java.io.FileNotFoundException;
import java.util.ArrayList;

import net.glxn.qrgen.android.QRCode;

public class ControlActivityResume extends AppCompatActivity {
    private final String TAG = "CONTROLACTIVITYRESUME";
    private ReceptorServer receptorServer;
    private Utilities utilities;
    private int DURATION_SPLASH;
    private Runnable myRunnable;
    private double totalAmount;
    /**
     * True while the QR dialog is on screen; the dismiss listener resets it.
     */
    boolean qrShowing=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Creada");
        setUI();
        setDefaultPreferences();
    }

    /**
     * Builds an 850 by 850 pixel QR bitmap of the given string with QRGen and shows it in a
     * non-cancelable dialog, so the back key and outside touches do not close it. The close icon
     * is loaded but kept GONE. Each call opens a new dialog even when one is already showing.
     */
    public void showQR(String URL) throws FileNotFoundException {

        qrShowing=true;


        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
        dialogo1.setCancelable(false);

        final View myView = LayoutInflater.from(this).inflate(R.layout.layout_qr, null);
        ImageView qr=(ImageView) myView.findViewById(R.id.imQr);
        ImageView cruz=(ImageView) myView.findViewById(R.id.imCruz);
        cruz.setImageResource(R.drawable.cruz);
        cruz.setVisibility(View.GONE);
        ImageView logo=(ImageView) myView.findViewById(R.id.imageView3);
        logo.setImageResource(R.drawable.logo_glop_2017);

        Bitmap bitmapQR = QRCode.from(URL).withSize(850, 850).bitmap();
        qr.setImageBitmap(bitmapQR);

        //Now set this to the dialog
        dialogo1.setView(myView);
        final AlertDialog dialog = dialogo1.create();
        dialog.show();
        // The listener is attached after show(), which still covers any later dismissal.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                qrShowing=false;
            }
        });

    }
    /**
     * Same colour and default handling as the confirmation screen, but only the total label is
     * configurable here. An unreadable colour string makes Color.parseColor throw.
     */
    private void setDefaultPreferences() {

        SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        ConstraintLayout title = (ConstraintLayout) findViewById(R.id.contsLinea);
        title.setBackgroundColor(Color.parseColor(preferences.getString(MainActivity.COLOR_BACKGROUND_TITLE, "#2bba68")));
        Log.d(TAG, "setDefaultPreferences: Cambia el texto del total");

        String total = preferences.getString("TEXTO_TOTAL", "TOTAL:     ");
        TextView tvTotal = (TextView) findViewById(R.id.tvTotal);
        tvTotal.setText(total);

    }

    /**
     * Expects TOTAL as a numeric string. The "util" extra is cast to Utilities, so any other type
     * under that key throws ClassCastException, and an absent extra leaves the field null.
     */
    private void setUI() {

        setContentView(R.layout.resumen_cobro);
        totalAmount = Double.parseDouble(getIntent().getExtras().getString("TOTAL"));
        Log.d(TAG, "setUI: Dinero total: " + totalAmount);
        this.utilities = (Utilities) getIntent().getSerializableExtra("util");
        refreshTotal();

        fullScreen();

        initializeServer();

    }


    /**
     * Passes the change and total exactly as received, without parsing, under the lower-case keys
     * "change" and "total".
     */
    public void finalizeLayout(String change, String total) {
        Intent i = new Intent();
        i.putExtra("change", change);
        i.putExtra("total", total);

        setResult(RESULT_OK, i);
        Log.i(TAG, "Finaliza pagar por tiempo");
        finish();

    }

    /**
     * Result code 3 marks a close caused by items arriving; the list, or the single Item in the
     * next overload, goes under "ADD".
     */
    private void finalizeLayout(ArrayList<Item> items) {
         Intent i = new Intent();
        i.putExtra("ADD", items);
        setResult(3, i);
        finish();
    }

    private void finalizeLayout(Item items) {
         Intent i = new Intent();
        i.putExtra("ADD", items);
        setResult(3, i);
        finish();
    }

    /**
     * Code 4 carries the cancel text. The parameterless overload below uses code 5 with no extras,
     * which keeps a no-cash close distinct from an explicit cancel.
     */
    private void finalizeLayoutCancel(String cancel) {
        Intent i = new Intent();
        i.putExtra("CANCEL", cancel);
        setResult(4, i);
        finish();
    }

    private void finalizeLayoutCancel() {
        Log.d(TAG, "finalizeLayoutCancel: Finaliza por cancel");
        Intent i = new Intent();
        setResult(5, i);
        finish();

    }

    /**
     * Code 2 with no extras signals a del command to the caller.
     */
    public void finalizeLayoutDel() {
        Intent i = new Intent();
        setResult(2, i);
        Log.i(TAG, "Finaliza pagar por tiempo");
        finish();
    }
    /**
     * Formats with format2Decimales, unlike the confirmation screen. Zero shows "0€", values up to
     * 1000 are formatted directly, and larger ones also go through formateaMiles.
     */
    public void refreshTotal() {

        TextView tvMoneyTotal = (TextView) findViewById(R.id.tvMoneyTotal);

        if (this.totalAmount != 0) {
            if (this.totalAmount <= 1000) {
                tvMoneyTotal.setText(Utilities.format2Decimales(this.totalAmount).concat("\u20ac"));
            } else {
                String total = Utilities.formateaMiles(Utilities.format2Decimales(this.totalAmount));
                tvMoneyTotal.setText(total.concat("\u20ac"));
            }
        } else {
            tvMoneyTotal.setText("0".concat("\u20ac"));
        }
    }

    /**
     * Same formatting for an amount pushed by a pay command; e.g. "1500" parses to 1500.0 and
     * takes the formateaMiles branch. Only the display changes; totalAmount keeps the launch
     * value.
     */
    public void refreshTotal(Double amount) {

        TextView tvMoneyTotal = (TextView) findViewById(R.id.tvMoneyTotal);

        if (amount!= 0) {
            if (amount <= 1000) {
                tvMoneyTotal.setText(Utilities.format2Decimales(amount).concat("\u20ac"));
            } else {
                String total = Utilities.formateaMiles(Utilities.format2Decimales(amount));
                tvMoneyTotal.setText(total.concat("\u20ac"));
            }
        } else {
            tvMoneyTotal.setText("0".concat("\u20ac"));
        }
    }

    /**
     * The receiver registered in setUI is tied to this activity, so it has to be unregistered
     * here.
     */
    @Override
    protected void onDestroy() {
        if (receptorServer != null) {
            unregisterReceiver(receptorServer);
        }
        Log.d(TAG, "Destruida");
        myRunnable = null;
        super.onDestroy();
    }

    private void fullScreen() {
        final View decorView = getWindow().getDecorView();
        // Immersive sticky full screen flags
        final int flags = 6054;
        decorView.setSystemUiVisibility(flags);
    }




    private void initializeServer() {
        receptorServer = new ReceptorServer() {


            // Delivering money ends the screen with RESULT_OK, passing on the broadcast's change
            // and total strings.
            @Override
            protected void deliverMoney(String change, String total) {
                finalizeLayout(change,total);

            }

            @Override
            protected void pay(String pay) {
                // A non-numeric pay value makes Double.parseDouble throw inside this callback.
                refreshTotal(Double.parseDouble(pay));
            }

            @Override
            protected void exit() {

            }


            // The checked exception from showQR is only printed, so the screen stays open without
            // a dialog.
            @Override
            protected void qr(String uri) {
                try {
                    showQR(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void add(Item item) {
                finalizeLayout(item);
            }

            @Override
            protected void add(ArrayList<Item> items) {
                finalizeLayout(items);
            }

            // Unlike add, addAll is ignored on this screen.
            @Override
            protected void addAll(ArrayList<Item> items) {

            }

            @Override
            protected void cancel(String cancel) {
                Log.d("SERVER_UDP", "cancel: recibido: " + cancel);
                finalizeLayoutCancel(cancel);
            }

            @Override
            protected void del() {
                finalizeLayoutDel();
            }

            @Override
            protected void noCash() {
                Log.d(TAG, "noCash: Orden recibida");
                finalizeLayoutCancel();
            }

            @Override
            protected void imageURL(String image) {

            }

            @Override
            protected void changeActivity(String activity) {

            }

            @Override
            protected void changeText() {

            }


            @Override
            protected void setAnimation(String animacion) {

            }

            @Override
            protected void modify(String modify) {

            }

            @Override
            protected void textSize() {

            }

            @Override
            protected void changeTime(String time, String timePay) {

            }

            @Override
            protected void colorBackground() {

            }

            @Override
            protected void colorText() {

            }

            @Override
            protected void peso(String peso) {

            }
        };


        // Same action, priority and permission as the confirmation screen's receiver, so only
        // senders holding ReceptorServer.PERMISSION reach it.
        IntentFilter intentFilter = new IntentFilter("SEND");
        intentFilter.setPriority(999);

        registerReceiver(receptorServer, intentFilter, ReceptorServer.PERMISSION, null);
    }


}
