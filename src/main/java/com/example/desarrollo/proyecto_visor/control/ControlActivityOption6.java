/*
 * Drives a point-of-sale customer display that keeps the current order in a list, shows the latest
 * line in large text and keeps a running total. Order changes and payment commands arrive as
 * broadcasts handled by the anonymous ReceptorServer subclass built in initializeServer, which
 * calls the add, cancel, modify and payment-screen methods below. The receiver is registered in
 * onResume and unregistered in onPause, so the order is updated only while the activity is in the
 * foreground. Child screens (payment, summary, image screen) are started for a result, and
 * onActivityResult routes their result codes back into the same order methods. totalMoney is kept
 * in step with currentOrder by adjusting it on every add, cancel and modify, and it is recomputed
 * from scratch in onResume.
 */
package com.example.desarrollo.proyecto_visor.control;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.desarrollo.proyecto_visor.Item;
import com.example.desarrollo.proyecto_visor.ItemCustomAdapter;
import com.example.desarrollo.proyecto_visor.MainActivity;
import com.example.desarrollo.proyecto_visor.R;
import com.example.desarrollo.proyecto_visor.ReceptorServer;
import com.example.desarrollo.proyecto_visor.ServerUDP;
import com.example.desarrollo.proyecto_visor.Utilities;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.glxn.qrgen.android.QRCode;

public class ControlActivityOption6 extends AppCompatActivity {

    /**
     * Request code for the system overlay-permission screen, checked again in
     * onRequestPermissionsResult and onActivityResult.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 2010;

    //Componentes gráficos pantalla principal
    private TextView tvAmount;
    private TextView tvTitleProduct;
    private TextView tvUds;
    private TextView tvPrice;
    private TextView tvDescription;
    private TextView tvMainPay;
    private TextView tvTitle;
    private TextView tvX;
    private TextView tvPeso;

    //Lista de listview parte izquierda.
    private ListView lvListOrder;

    //Contador del total resultado.
    private double totalMoney;
    //Lista de los items a mostrar en el listview parte izquierda.
    private ArrayList<Item> currentOrder;
    //Adaptador listview parte izquierda.
    private ItemCustomAdapter adapter;
    //Receptor del server android.
    private ReceptorServer receptorServer;

    /**
     * Whether payment commands open the payment/summary screens; false only when the MOSTRAR_PAGO
     * preference is "0", refreshed by setDefaultPreferences and by the periodic task in
     * startCheckPay.
     */
    private boolean mostrarPago = true;

    //BLOQUE ELEMENTOS RECIBIDOS POR ANDROID
    private int TIME_PAY;
    /**
     * Null whenever no polling task is scheduled; onResume and onRestart test for null to decide
     * whether to start one, and onPause and onDestroy cancel it and reset it to null.
     */
    private Timer timer = null;

    //Tag del LOG
    private final String TAG = "CONTROLACTIVITYOPTION4";


    /**
     * Cancels the polling timer so its task stops rereading preferences on an activity that is
     * being torn down.
     */
    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        Log.d(TAG, "Destruida");
        super.onDestroy();
    }

    /**
     * The order list and total must exist before setUI, because initializeList hands currentOrder
     * to the adapter. The receiver must be created before the first onResume, which registers it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Creada");
        totalMoney = 0.0;
        currentOrder = new ArrayList<Item>();
        setUI();
        initializeServer();

    }

    /**
     * From API 23 on, if overlays are not allowed, opens the system settings page for this
     * package; the answer comes back through onActivityResult with REQUEST_OVERLAY_PERMISSION.
     * Otherwise it rebuilds the screen and starts the payment-flag polling.
     */
    public void requestPermission_ManageOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(myIntent, REQUEST_OVERLAY_PERMISSION);
        } else {
            setUI();
            startCheckPay();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            // Acts only when exactly one result was returned and it was granted.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onBackPressed();
            }
        }
    }


    /**
     * Stops polling and unregisters the receiver; this must stay paired with the registerReceiver
     * call in onResume, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "PAUSADA");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        unregisterReceiver(receptorServer);

        super.onPause();
    }


    /**
     * setUI re-inflates the layout for the new configuration and rebinds every view field and the
     * adapter to the existing currentOrder, so the order itself survives the change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "AÑADIENDO CONTENIDO");
        setUI();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Activa actualmente");
        fullScreen();

        // Starts polling only when no timer is running, so repeated resumes do not stack several
        // timers.
        if (timer == null) {
            startCheckPay();
        }
        // Rebuilds the total by summing each line's partial total instead of trusting the stored
        // value, then redisplays the last line. Example: lines of 2.50 and 1.20 give 3.70.
        if (currentOrder.size() > 0) {
            totalMoney = 0;
            for (Item i : currentOrder) {
                totalMoney += i.getPartialTotal();
            }
            showInfoItem(currentOrder.get(currentOrder.size() - 1));
        }
        // Only "SEND" broadcasts are delivered, at priority 999, and only from senders that hold
        // ReceptorServer.PERMISSION.
        IntentFilter filter = new IntentFilter("SEND");
        filter.setPriority(999);
        registerReceiver(receptorServer, filter, ReceptorServer.PERMISSION, null);

    }

    /**
     * Restarts polling after a stop, using the same null check as onResume.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (timer == null) {
            startCheckPay();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }


    //region INICIALIZADORES
    private void setUI() {

        // Each call replaces the whole view tree, so every findViewById below must run again and
        // the fields must not be used before the first call.
        setContentView(R.layout.activity_opcion_6);

        tvAmount = (TextView) findViewById(R.id.tvAmount);
        tvTitleProduct = (TextView) findViewById(R.id.tvProduct);
        tvUds = (TextView) findViewById(R.id.tvCantidad);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        tvMainPay = (TextView) findViewById(R.id.tvMainPay);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvX = (TextView) findViewById(R.id.tvX);
        tvPeso = (TextView) findViewById(R.id.tvPeso);

        // Must run before setDefaultPreferences further down, because setTextSize and setTextColor
        // call methods on the adapter created here.
        initializeList();

        Button buttonSalir = (Button) findViewById(R.id.buttonSalir);
        // The long press returns true, which consumes the event. Its dialog cannot be dismissed by
        // tapping outside, and it needs a second confirmation in accept() before the app exits.
        buttonSalir.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                AlertDialog.Builder dialogSalida = new AlertDialog.Builder(ControlActivityOption6.this);
                dialogSalida.setTitle("Salir");
                dialogSalida.setMessage("¿Quiere salir de la aplicación?");
                dialogSalida.setCancelable(false);
                // The positive slot is labelled "Cancelar" and only closes the dialog. It also
                // reapplies full screen, because showing the dialog can bring the system bars
                // back.
                dialogSalida.setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        fullScreen();
                    }
                });
                dialogSalida.setNegativeButton("Confirmar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        accept();
                    }
                });
                dialogSalida.show();
                return true;
            }
        });

        //INICIALIZAR PREFERENCIAS CON LO POR DEFECTO POR DEFECTO.
        setDefaultPreferences();


    }

    public void addOverlay() {
        Utilities.disableBar(getApplicationContext(), "top");
        Utilities.disableBar(getApplicationContext(), "bottom");
    }


    // Modo inmersivo: oculta la barra de estado y la de navegación.
    private void fullScreen() {
        getWindow().getDecorView().setSystemUiVisibility(
                6054);
    }

    /**
     * Resets the detail panel, the total and the order together, so the shown total never refers
     * to lines that were removed.
     */
    public void cleanViewData() {
        if (tvX.getVisibility() == View.VISIBLE) {
            tvX.setVisibility(View.INVISIBLE);
        }
        tvTitleProduct.setText("");
        tvPrice.setText("");
        tvUds.setText("");
        tvDescription.setText("");
        totalMoney = 0;
        refreshTotalAmount();
        currentOrder.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * The number of decimals comes from the DECIMALES preference (default "2"), read as text and
     * parsed; a non-numeric value throws NumberFormatException.
     */
    private void initializeList() {
        SharedPreferences prefs = getSharedPreferences(
                "MyPreferences", MODE_PRIVATE);

        lvListOrder = (ListView) findViewById(R.id.lvOrder);
        adapter = new ItemCustomAdapter(this, currentOrder, Integer.parseInt(prefs.getString("DECIMALES", "2")));
        lvListOrder.setAdapter(adapter);

    }


    //endregion


    //region CONTROL ADAPTER

    private void addItem(ArrayList<Item> items) {
        // Each line gets its discount suffix at most once, guarded by the item's own applied flag,
        // then is added. Because showInfoItem runs per item, the last item in the list is the one
        // left on screen.
        for (Item i : items) {

            if (!i.isDtoApplied() && i.getDto().doubleValue() != 0) {
                i.setDescription(
                        i.getDescription()
                                .concat(" - ")
                                .concat(String.valueOf(i.getDto())).concat("%")
                );
                i.setDtoApplied();
            }
            addRowAdapter(i);
            showInfoItem(i);
        }
    }

    /**
     * Appends " - <discount>%" to the description only when the discount is non-zero and not yet
     * applied, so re-adding the same object never doubles the suffix. Example: "Agua" with a
     * discount printed as 10 becomes "Agua - 10%".
     */
    private void addItem(Item item) {

        if (!item.isDtoApplied() && item.getDto().doubleValue() != 0) {
            item.setDescription(
                    item.getDescription()
                            .concat(" - ")
                            .concat(String.valueOf(item.getDto())).concat("%")
            );
            item.setDtoApplied();
        }

        addRowAdapter(item);
        showInfoItem(item);
    }

    /**
     * Splits the raw text on commas with Utilities.getDataLine and builds the Item with
     * Utilities.createItemFromData, then applies the same once-only discount suffix as the other
     * overloads.
     */
    private void addItem(String data) {
        String[] dataArray = Utilities.getDataLine(data, ",");
        Item item = Utilities.createItemFromData(dataArray);

        if (!item.isDtoApplied() && item.getDto().doubleValue() != 0) {
            item.setDescription(
                    item.getDescription()
                            .concat(" - ")
                            .concat(String.valueOf(item.getDto())).concat("%")
            );
            item.setDtoApplied();
        }

        addRowAdapter(item);
        showInfoItem(item);

    }

    /**
     * Removes the line at the given position together with any extras it owns, and subtracts each
     * one's partial total. Example: with [A(id 5), E1(parent 5), E2(parent 5)], cancelling 0
     * removes E2, then E1, then A, and the total drops by all three. An out-of-range id changes
     * nothing, but the display below is still refreshed.
     */
    private void cancelItem(int id) {


        if ((id >= 0) && (id < currentOrder.size())) {
            Item i = (Item) lvListOrder.getItemAtPosition(id);
            // For an extra, buscaParentLista must find the parent in currentOrder; the extra is
            // then removed from the parent's own extras as well as from the list.
            if (i.hasParent()) { // un extra sale también de los extras de su padre
                buscaParentLista(i.getParentID()).getExtras().remove(i);
            }
            if (i.hasExtras()) {
                // Extras are taken from the end of the parent's extras list, removing each from
                // both the order and the parent, until none remain.
                do {
                    Item e = i.getExtraPos(i.numExtras() - 1);
                    currentOrder.remove(e);
                    totalMoney -= e.getPartialTotal();
                    i.removeExtra(i.numExtras() - 1);
                } while (i.hasExtras());
            }
            totalMoney -= i.getPartialTotal();
            currentOrder.remove(i);
            adapter.notifyDataSetChanged();

            refreshTotalAmount();
            lvListOrder.smoothScrollToPosition(currentOrder.size());

            if (currentOrder.isEmpty()) {
                cleanViewData();
            }
        }

        // After a cancel, the panel shows the last line, or that line's parent if the last line is
        // an extra, so the parent product stays in view.
        if (currentOrder.size() != 0) {
            Item last = currentOrder.get(currentOrder.size() - 1);
            if (last.hasParent()) {
                Item i = buscaParentLista(last.getParentID());
                showInfoItem(i);
            } else {
                showInfoItem(last);
            }
        } else {
            cleanViewData();
        }
    }

    private Item buscaParentLista(String parentId) {

        for (Item i : currentOrder) {
            if (String.valueOf(i.getIDLine()).equals(String.valueOf(Integer.parseInt(parentId)))) {
                return i;
            }
        }
        return null;
    }

    /**
     * Empties the order and resets the panel and total through cleanViewData.
     */
    public void deleteItems() {
        currentOrder.clear();
        cleanViewData();
        adapter.notifyDataSetChanged();
    }

    /**
     * Expects comma-separated fields: a list index, three numbers passed to Item.modifyItem, and a
     * discount field whose first character is dropped before use. The line's old partial total is
     * subtracted first and its new one added after, so totalMoney follows the edit. Any parse or
     * index error is logged and the call returns without further changes.
     */
    public void modifyRow(String data) {
        try {
            String[] dataSplitted = Utilities.getDataLine(data, ",");
            int index = Integer.parseInt(dataSplitted[0]);
            if ((index >= 0) && (index < currentOrder.size())) {
                Item i = currentOrder.get(index);
                totalMoney -= i.getPartialTotal();
                i.modifyItem(Double.parseDouble(dataSplitted[1]), Double.parseDouble(dataSplitted[2]), Double.parseDouble(dataSplitted[3]));
                //CONTROL DISCOUNT
                dataSplitted[4] = dataSplitted[4].substring(1);

                if (!i.isDtoApplied()) {
                    // Only the literal texts "0", "0.0" and "0.00" count as no discount; for
                    // example "0.000" is treated as a non-zero value and passed to modifyDto.
                    if (!dataSplitted[4].equals("0") && !dataSplitted[4].equals("0.0") && !dataSplitted[4].equals("0.00")) {

                        i.modifyDto(dataSplitted[4]);

                    }
                } else {
                    if (dataSplitted[4].equals("0") || dataSplitted[4].equals("0.0") || dataSplitted[4].equals("0.00")) {

                        // Removing a discount keeps the text before the first hyphen, which strips
                        // a " - N%" suffix added by addItem. Example: "Cola - 10%" becomes "Cola "
                        // with the trailing space kept. A name that itself contains a hyphen is
                        // cut at that hyphen.
                        String name = i.getDescription().split("-")[0];
                        i.setDescription(name);

                    } else {

                        i.modifyDto(dataSplitted[4]);
                    }
                }
                adapter.notifyDataSetChanged();

                totalMoney += i.getPartialTotal();
                refreshTotalAmount();
                showInfoItem(i);
                lvListOrder.smoothScrollToPosition(index);


            }
        } catch (Exception e) {
            Log.d(TAG, "modifyRow: Error: " + e.getMessage());
        }
    }

    /**
     * An exact zero is shown as "0€"; any other value is formatted through
     * Utilities.formatCorrectDecimals with "€" appended.
     */
    public void refreshTotalAmount() {
        if (totalMoney != 0) {
            BigDecimal bd = new BigDecimal(totalMoney);
            tvAmount.setText(Utilities.formatCorrectDecimals(bd.doubleValue()).concat("€"));
        } else {
            tvAmount.setText("0€");
        }
    }

    /**
     * Linear scan by line id; addRowAdapter uses it to ignore a line id that is already in the
     * order.
     */
    private boolean itemExist(int idLine) {
        for (Item i : currentOrder) {
            if (idLine == i.getIDLine()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only at the first incoming item. If it names a parent that has extras, all of those
     * extras are subtracted from the total and removed from the parent and the adapter. A batch of
     * extras therefore replaces the parent's previous extras instead of being added to them.
     * Nothing happens when the list is empty, the adapter is empty or the first item's parent id
     * is "".
     */
    private void eliminaExtrasAsociados(ArrayList<Item> items) {
        if (adapter.getCount() > 0) {
            if (items.size() > 0) {
                if (!items.get(0).getParentID().equalsIgnoreCase("")) {
                    Item parent = adapter.obtainItem(Integer.valueOf(items.get(0).getParentID()));
                    if (parent != null && parent.hasExtras()) {
                        for (Item i : parent.getExtras()) {
                            totalMoney -= i.getPartialTotal();
                        }
                        parent.removeExtras();
                        adapter.removeExtras(String.valueOf(parent.getIDLine()));
                        adapter.notifyDataSetChanged();
                        refreshTotalAmount();
                    }

                }
            }
        }
    }

    /**
     * Adds each line in turn, so the duplicate and parent checks in the single-item overload apply
     * to every element.
     */
    private void addRowAdapter(ArrayList<Item> items) {
        for (Item i : items) {
            addRowAdapter(i);
        }
    }

    /**
     * Returns the list index of the line with this id, or 0 when none matches; the caller then
     * inserts at index 1.
     */
    private int getParentPos(int id) {

        for (int i = 0; i < currentOrder.size(); i++) {
            if (currentOrder.get(i).getIDLine() == id) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Adds one line unless its id is already present. An extra is added only when its parent is
     * found through the adapter. It is then linked to the parent and inserted directly after it,
     * and the parent stays on screen. A base line is appended at the end. Example: with the parent
     * at index 2, adding E1 and then E2 gives parent, E2, E1, because each new extra goes straight
     * after the parent.
     */
    private void addRowAdapter(Item item) {
        if (itemExist(item.getIDLine())) {
            Log.i("ControlAct4", "El item ya existe | id:" + item.getIDLine() + "|Nombre:" + item.getName());
        } else {

            if (item.hasParent()) {

                // Integer.valueOf throws NumberFormatException if the parent id is not numeric.
                Item parent = adapter.obtainItem(Integer.valueOf(item.getParentID()));
                // Returning here skips the total update as well, so an extra whose parent is
                // missing leaves the total unchanged.
                if (parent == null) { // sin su padre en la lista no se añade ni se suma
                    return;
                }
                parent.setExtra(item);
                currentOrder.add(getParentPos(parent.getIDLine()) + 1, item);
                Log.i(TAG, "Es un artículo asociado/extra");
                showInfoItem(parent);
            } else {
                currentOrder.add(item);
                Log.i(TAG, "Es un artículo base");
                showInfoItem(item);
            }
            adapter.notifyDataSetChanged();
            // The total is updated only on the paths that actually inserted a line.
            totalMoney += item.getPartialTotal();
            refreshTotalAmount();
            lvListOrder.smoothScrollToPosition(currentOrder.size());
        }


    }


    //endregion

    private void showInfoItem(Item item) {
        // Units with no decimal part are printed as an integer through Utilities.parseDoubleInt
        // (2.0 shows as "2"); otherwise they are formatted like prices.
        if (tvX.getVisibility() == View.INVISIBLE) {
            tvX.setVisibility(View.VISIBLE);
        }
        tvTitleProduct.setText(item.getName());
        Double uds = item.getUds();

        if (Utilities.countDecimals(uds) == 0) {
            tvUds.setText(String.valueOf(Utilities.parseDoubleInt(uds)));
        } else {
            tvUds.setText(Utilities.formatCorrectDecimals(uds.doubleValue()));
        }

        tvPrice.setText(Utilities.formatCorrectDecimals(item.getPrice().doubleValue()).concat("€"));

        tvDescription.setText(item.getDescription());
        // Refreshes the total here too, so every path that shows a line also updates the amount on
        // screen.
        refreshTotalAmount();
        muestraEstadoLista();
    }

    /**
     * Shows the received weight with a decimal comma; "1.250" is displayed as "1,250".
     */
    private void muestraPeso(String peso) {
        tvPeso.setText(peso.replace('.', ','));
    }


    private void muestraEstadoLista() {

        //Registrar los ITEMS en el log
        for (Item i : currentOrder) {
            Log.i("Estado tabla", i.getIDLine() + " - " + i.getName());
        }

    }

    //region INTERFACE PREFERENCES
    //Todas denombran "setXXXX"
    public void setTextSize() {
        // Every size is stored as text and parsed with Float.parseFloat, so a malformed preference
        // throws NumberFormatException. The TEXT_SIZE_PAY value (default 58) is shared by the
        // amount, tvX, price, units and description.
        SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);

        tvTitleProduct.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_ITEM, "48")));
        tvTitle.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_TITLE, "50")));
        tvMainPay.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_TITLE, "50")));
        tvAmount.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_PAY, "58")));
        tvX.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_PAY, "58")));
        tvPrice.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_PAY, "58")));
        tvUds.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_PAY, "58")));
        tvDescription.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_PAY, "58")));
        adapter.setSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_LIST, "40")));
        adapter.notifyDataSetChanged();

    }

    /**
     * Colours go through Color.parseColor, which throws IllegalArgumentException for text it
     * cannot parse. The info and general areas both use COLOR_BACKGROUND_SWITCHER.
     */
    public void setActivityBackgroundColor() {
        SharedPreferences prefs = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.constTitle);
        layout.setBackgroundColor(Color.parseColor(prefs.getString(MainActivity.COLOR_BACKGROUND_TITLE, "#2bba68")));

        layout = (ConstraintLayout) findViewById(R.id.constInfo);
        layout.setBackgroundColor(Color.parseColor(prefs.getString(MainActivity.COLOR_BACKGROUND_SWITCHER, "#000000")));

        layout = (ConstraintLayout) findViewById(R.id.constGeneral);
        layout.setBackgroundColor(Color.parseColor(prefs.getString(MainActivity.COLOR_BACKGROUND_SWITCHER, "#000000")));

        layout = (ConstraintLayout) findViewById(R.id.constPay);
        layout.setBackgroundColor(Color.parseColor(prefs.getString(MainActivity.COLOR_BACKGROUND_PAY, "#2bba68")));

        layout = (ConstraintLayout) findViewById(R.id.constListData);
        layout.setBackgroundColor(Color.parseColor(prefs.getString(MainActivity.COLOR_BACKGROUND_LIST, "#ffffff")));
    }

    /**
     * The adapter gets the list text colour as a string and is refreshed so the rows already
     * visible are redrawn.
     */
    public void setTextColor() {

        SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);

        tvTitleProduct.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_ITEM, "#2b2b2b")));
        tvMainPay.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_TITLE, "#ffffff")));
        tvTitle.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_TITLE, "#ffffff")));
        tvX.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_LIST, "#2b2b2b")));
        tvPrice.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_LIST, "#2b2b2b")));
        tvUds.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_LIST, "#2b2b2b")));
        tvDescription.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_LIST, "#2b2b2b")));
        tvAmount.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_PAY, "#ffffff")));
        adapter.setColor(prefs.getString(MainActivity.COLOR_TEXT_LIST, "#2b2b2b"));
        adapter.notifyDataSetChanged();

    }
    //endregion

    //region MANEJADORES ACTIVIDADES
    public void startPaymentActivity(String change, String total) {
        // Sends TOTAL, CHANGE and TIME_PAY as strings and marks the caller as activity 3; the
        // result returns with request code 1. A null change or total becomes the text "null"
        // through String.valueOf.
        Intent i = new Intent(getBaseContext(), ControlActivityPay.class);
        Bundle b = new Bundle();

        b.putString("TOTAL", String.valueOf(total));
        b.putString("CHANGE", String.valueOf(change));
        b.putString("TIME_PAY", String.valueOf(TIME_PAY));


        i.putExtras(b);
        i.putExtra("ACTIVITY", 3); //ID de la actividad
        startActivityForResult(i, 1);
    }

    /**
     * Uses the local running total instead of a supplied one, and also passes TIME_PAY as an int
     * under "TIME".
     */
    public void startPaymentActivity(String change) {
        Intent i = new Intent(getBaseContext(), ControlActivityPay.class);
        Bundle b = new Bundle();

        b.putString("TOTAL", String.valueOf(totalMoney));
        b.putString("CHANGE", String.valueOf(change));
        b.putString("TIME_PAY", String.valueOf(TIME_PAY));

        i.putExtras(b);
        i.putExtra("TIME", TIME_PAY);
        i.putExtra(MainActivity.ACTIVITY, 3);
        startActivityForResult(i, 1);
    }

    /**
     * Opens the summary screen with request code 3, whose result codes are handled in the first
     * block of onActivityResult.
     */
    private void startResumePaymentActivity(String total) {
        Intent i = new Intent(getBaseContext(), ControlActivityResume.class);
        Bundle b = new Bundle();
        b.putString("TOTAL", total);
        i.putExtras(b);
        i.putExtra(MainActivity.ACTIVITY, 3); //ID de la actividad
        startActivityForResult(i, 3);
    }

    /**
     * Request codes identify the child screen: 1 is the payment screen, 2 the image screen
     * (ControlActivityOption2), 3 the summary screen, plus the overlay settings page. Each result
     * code within a block selects an action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the user backs out of the overlay settings page, the screen is rebuilt.
        if (requestCode == REQUEST_OVERLAY_PERMISSION && resultCode == RESULT_CANCELED) {
            setUI();
        }
        if (requestCode == 3) {
            // The summary confirmed payment: the order is cleared before the payment screen opens,
            // using the change and total it returned.
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "Se ha cerrado para pagar");
                String change = data.getStringExtra("change");
                String total = data.getStringExtra("total");
                deleteItems();
                startPaymentActivity(change, total);
            }
            // The summary was cancelled: the UDP server is paused, the order is cleared and the
            // image screen is opened.
            if (resultCode == 2) {
                Log.d(TAG, "onActivityResult: Se ha cerrado para cancelar el cobro");
                Log.d(TAG, "Lanza activity imagenes");
                ServerUDP.setPaused();
                Intent i = new Intent(getApplicationContext(), ControlActivityOption2.class);
                i.putExtra("ACTIVITY", 0); //ID de la actividad
                deleteItems();
                startActivityForResult(i, 2);
            }
            if (resultCode == 3) {
                try {
                    Log.d(TAG, "Se ha cerrado resumen por añadir, añadiendo item");
                    // "ADD" may hold one Item or an ArrayList of Items. A list fails this cast
                    // with ClassCastException and is read in the catch block instead.
                    Item item = (Item) data.getSerializableExtra("ADD");
                    addRowAdapter(item);
                } catch (Exception e) {
                    ArrayList<Item> items = (ArrayList<Item>) data.getSerializableExtra("ADD"); //Obtaining data
                    addRowAdapter(items);
                }

            }
            if (resultCode == 4) {
                // The position to cancel arrives as a String extra and is parsed; a non-numeric
                // value throws NumberFormatException.
                String pos = (String) data.getSerializableExtra("CANCEL");
                cancelItem(Integer.parseInt(pos));
            }
        }

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // After a finished payment the server is paused and the order cleared before the
                // image screen starts with request code 2.
                ServerUDP.setPaused();
                deleteItems();
                Intent i = new Intent(this, ControlActivityOption2.class);
                Log.d(TAG, "Lanza activity imagenes");
                i.putExtra("ACTIVITY", 3); //ID de la actividad
                startActivityForResult(i, 2);
            }
            if (resultCode == 2) {
                try {
                    Log.d(TAG, "Se ha cerrado pagar por añadir, añadiendo item");
                    // The order is emptied before the returned lines are added, so only the
                    // returned lines remain.
                    cleanViewData();
                    Item item = (Item) data.getSerializableExtra("ADD");
                    addRowAdapter(item);
                } catch (Exception e) {
                    cleanViewData();
                    ArrayList<Item> items = (ArrayList<Item>) data.getSerializableExtra("ADD"); //Obtaining data
                    addRowAdapter(items);
                }
            }
        }

        if (requestCode == 2) {
            if (resultCode == 2) {
                try {
                    Log.d(TAG, "Se ha cerrado imagenes por add");
                    // Same single-item or list handling as above, but through addItem, which also
                    // adds the discount suffix.
                    deleteItems();
                    Item item = (Item) data.getSerializableExtra("ADD");
                    addItem(item);
                } catch (Exception e) {
                    deleteItems();
                    ArrayList<Item> items = (ArrayList<Item>) data.getSerializableExtra("ADD"); //Obtaining data
                    addItem(items); //añadir filas
                }
            }
            if (resultCode == 3) {
                Log.d(TAG, "Se ha cerrado imagenes para cerrar la aplicación");

                // finish() is called before System.exit ends the process.
                finish();
                System.exit(0);
            }
            if (resultCode == 4) {
                Log.d(TAG, "Se ha cerrado imagenes para cambiar de activity");
                // Falls back to 3, which startActivitySwitch maps to ControlActivityOption4, when
                // no target is supplied.
                int target = data.getIntExtra("ACTIVITY", 3);
                startActivitySwitch(target);
            }
            if (resultCode == 5) {
                Log.d(TAG, "Se ha cerrado imagenes para pagar");
                String change = data.getStringExtra("change");
                String total = data.getStringExtra("total");
                startPaymentActivity(change, total);
            }

            if (resultCode == 6) {
                try {
                    Log.d(TAG, "Se ha cerrado pagar por añadir, añadiendo peso");
                    cleanViewData();
                } catch (Exception e) {
                    cleanViewData();
                }
            }
        }
    }
//endregion

    //region MANEJADORES BACKGROUND
    public void initializeServer() {
        // Each callback of the broadcast receiver is routed to one method of this activity.
        // Callbacks with empty bodies (noCash, setAnimation) ignore their command.
        receptorServer = new ReceptorServer() {
            @Override
            protected void changeText() {
                actualizaTexto();
            }

            @Override
            protected void noCash() {

            }

            @Override
            protected void changeActivity(String t) {
                startActivitySwitch(Integer.parseInt(t));
            }

            @Override
            protected void peso(String peso) {
                muestraPeso(peso);
            }

            @Override
            protected void exit() {
                System.exit(0);
            }

            @Override
            protected void deliverMoney(String change, String total) {
                // With payment screens enabled, a non-empty total is shown as given; otherwise the
                // local running total is used. With them disabled, the order is cleared and the
                // image screen opens instead.
                if (mostrarPago) {
                    if (total != null && !total.isEmpty()) {
                        startPaymentActivity(change, total); // devolver
                    } else {
                        startPaymentActivity(change);
                    }
                } else {
                    deleteItems();
                    Intent i = new Intent(getBaseContext(), ControlActivityOption2.class);
                    i.putExtra("ACTIVITY", 3);
                    startActivityForResult(i, 2);
                }
            }

            @Override
            protected void pay(String total) {
                // When payment screens are disabled, the image screen opens but the order is left
                // as it is, unlike deliverMoney.
                if (mostrarPago) {
                    startResumePaymentActivity(total); // cobrar
                } else {
                    Intent i = new Intent(getBaseContext(), ControlActivityOption2.class);
                    i.putExtra("ACTIVITY", 3);
                    startActivityForResult(i, 2);
                }
            }

            @Override
            protected void qr(String s) {
                try {
                    showQR(s);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void add(Item i) {
                Log.d(TAG, "Recibido en receptor añadir");
                addItem(i);
            }

            @Override
            protected void add(ArrayList<Item> items) {
                // Clears the parent's old extras before adding the new batch; see
                // eliminaExtrasAsociados.
                eliminaExtrasAsociados(items);
                addRowAdapter(items);
            }

            @Override
            protected void cancel(String s) {
                cancelItem(Integer.parseInt(s));
            }

            @Override
            protected void del() {
                deleteItems();
                Intent i = new Intent(getBaseContext(), ControlActivityOption2.class);
                i.putExtra("ACTIVITY", 3);
                startActivityForResult(i, 2);
            }

            @Override
            protected void modify(String data) {
                modifyRow(data);
            }

            @Override
            protected void textSize() {
                setTextSize();
            }

            @Override
            protected void colorBackground() {
                setActivityBackgroundColor();
            }

            @Override
            protected void imageURL(String url) {
                // The URL argument is ignored; checkDownload rereads the URLs from preferences.
                checkDownload();
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
            }

            @Override
            protected void addAll(ArrayList<Item> items) {
                // Replaces the whole order with the received lines.
                deleteItems();
                addItem(items);
            }

            @Override
            protected void changeTime(String time, String timePay) {
                // Only the payment time is stored; the first argument is ignored. A non-numeric
                // value throws NumberFormatException.
                TIME_PAY = Integer.parseInt(timePay);
            }

            @Override
            protected void colorText() {
                setTextColor();
            }

            @Override
            protected void setAnimation(String animacion) {

            }
        };

    }
//endregion


    //region MANEJADORES ALTERNATIVOS

    boolean qrShowing = false;
    /**
     * Shows the text as an 850x850 QR bitmap made with QRGen in a dialog that cannot be cancelled
     * by touching outside. qrShowing stays true until the dialog is dismissed.
     */
    public void showQR(String s) throws FileNotFoundException {
        qrShowing = true;
        android.app.AlertDialog.Builder dialogo = new android.app.AlertDialog.Builder(this);
        dialogo.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(ControlActivityOption6.this);
        View qrLayout = inflater.inflate(R.layout.layout_qr, null);
        final ImageView image = (ImageView) qrLayout.findViewById(R.id.imQr);
        final ImageView cruz = (ImageView) qrLayout.findViewById(R.id.imCruz);
        ImageView logo = (ImageView) qrLayout.findViewById(R.id.imageView3);
        cruz.setImageResource(R.drawable.cruz);
        // The cross image is loaded but hidden.
        cruz.setVisibility(View.GONE);
        logo.setImageResource(R.drawable.logo_glop_2017);
        Bitmap bitmap = QRCode.from(s).withSize(850, 850).bitmap();
        image.setImageBitmap(bitmap);

        dialogo.setView(qrLayout);
        final android.app.AlertDialog ad = dialogo.create();
        ad.show();
        ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                qrShowing = false;
            }
        });
    }

    /**
     * Second confirmation before exiting; "SI" ends the process with System.exit, "NO" only closes
     * the dialog.
     */
    public void accept() {

        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
        dialogo1.setTitle("Confirmación");
        dialogo1.setMessage("¿Está seguro que quiere salir de la aplicación?");
        dialogo1.setCancelable(false);
        dialogo1.setPositiveButton("SI", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                System.exit(0);
                try {
                    finalize();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }
        });
        dialogo1.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                dialogo1.dismiss();
            }
        });

        dialogo1.show();

    }

    /**
     * Maps codes 0 to 4 to ControlActivityOption1 to ControlActivityOption5, starts that screen
     * and finishes this one. Any other code leaves the current screen in place.
     */
    public void startActivitySwitch(int activity) {


        switch (activity) {
            case 0:
                startActivity(new Intent(this, ControlActivityOption1.class));
                finish();
                break;
            case 1:
                startActivity(new Intent(this, ControlActivityOption2.class));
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
        }
    }
//endregion


    public void setDefaultPreferences() {
        // TIME_PAY defaults to 3000. Any MOSTRAR_PAGO value other than "0", including the "-1"
        // returned when it is missing, turns the payment screens on.
        SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        TIME_PAY = Integer.parseInt(prefs.getString("TIME_PAY", "3000"));

        setTextColor();

        setTextSize();

        setActivityBackgroundColor();

        String valor = prefs.getString("MOSTRAR_PAGO", "-1");
        if (valor.equals("0")) {
            mostrarPago = false;
        } else {
            mostrarPago = true;
        }
        actualizaTexto();
    }

    /**
     * Rereads MOSTRAR_PAGO right away and then every 10000 ms. The Timer thread only schedules the
     * work, and runOnUiThread makes the update happen on the UI thread, where the receiver
     * callbacks read mostrarPago.
     */
    public void startCheckPay() {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        SharedPreferences prefs = getSharedPreferences(
                                "MyPreferences", MODE_PRIVATE);
                        String valor = prefs.getString("MOSTRAR_PAGO", "-1");
                        if (valor.equals("0")) {
                            mostrarPago = false;
                        } else {
                            mostrarPago = true;
                        }
                    }
                });
            }
        }, 0, 10000); //cada 10 segundos se ejecuta.
    }

    /**
     * Title and total captions come from preferences, with "SU PEDIDO:" and "TOTAL:" as defaults.
     */
    public void actualizaTexto() {
        SharedPreferences prefs = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        tvTitle.setText(prefs.getString("TEXTO_TITULO", "SU PEDIDO:"));
        tvMainPay.setText(prefs.getString("TEXTO_PAGO", "TOTAL:"));
    }

    /**
     * Reads keys made of MainActivity.URL followed by 1, 2, 3 and so on into a local Bundle,
     * stopping at the first number with no stored value. Example: with entries for 1 and 2 only,
     * it copies two URLs and stops when 3 returns null.
     */
    public void checkDownload() {
        Bundle bundle = new Bundle();
        SharedPreferences prefs = getSharedPreferences(
                "MyPreferences", MODE_PRIVATE);
        String url;
        int con = 1;
        do {
            url = prefs.getString(MainActivity.URL.concat(String.valueOf(con)), null);
            if (url != null) {
                bundle.putString(MainActivity.URL.concat(String.valueOf(con)), url);
            }
            con++;
        } while (url != null);
    }
}
