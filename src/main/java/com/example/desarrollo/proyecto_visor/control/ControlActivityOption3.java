/*
 * Shows the current shopping order on a customer display: the latest line with its units, price
 * and description, plus a running total. Order changes arrive through a ReceptorServer broadcast
 * receiver, registered in onResume and unregistered in onPause, whose callbacks add, cancel,
 * modify or clear lines and open the payment, summary or image screens. currentOrder and
 * totalMoney are shared state: each add or removal adjusts totalMoney by the line's partial total,
 * and refreshTotalAmount draws it. Child screens report back through onActivityResult under
 * request codes 1, 2 and 3, while a Timer re-reads the MOSTRAR_PAGO preference every ten seconds.
 */
package com.example.desarrollo.proyecto_visor.control;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.widget.TextView;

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
 * OPCIÓN 3
 * Actividad para la opción de mostrar productos en la lista de compra
 */
public class ControlActivityOption3 extends AppCompatActivity {

    /**
     * Request code for the system overlay-permission screen; onActivityResult and
     * onRequestPermissionsResult both match against it.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 2010;

    //VARIABLES
    private boolean mostrarPago=true;
    /**
     * Payment timeout read from the TIME_PAY preference (default "3000") in setDefaultPreferences,
     * overwritten by the changeTime callback and forwarded as a string to ControlActivityPay.
     */
    private int TIME_PAY;
    /**
     * Bound in setUI; they stay null until setUI has run, so any method that writes to them needs
     * the layout inflated first.
     */
    private TextView tvProduct,tvAmount,tvPrice,tvUds,tvDescription,tvTitle,tvMainPay, tvX;

    //LISTA DE COMPRA
    private ArrayList<Item> currentOrder;
    /**
     * Running sum of getPartialTotal over the lines added. It is updated by hand in every add,
     * cancel, modify and clear path rather than recomputed from currentOrder, so each path must
     * subtract or add the exact partial totals it changes.
     */
    private double totalMoney;

    //BROADCAST E INTEGRACIÓN SEÑALES CUSTOMIZADAS
    private ReceptorServer receptorServer;
    /**
     * Null means no pay-check timer is running; onPause and onDestroy cancel it and set it to null
     * so onResume and onRestart know to start a new one.
     */
    private Timer timer=null;
    private final String TAG="CONTROLACTIVITYOPTION3";

    /**
     * True from the moment showQR opens its dialog until that dialog is dismissed.
     */
    boolean qrShowing = false;

    //MÉTODOS BÁSICOS ANDROID
    /**
     * Se ejecuta al crear la actividad.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order starts empty. No layout is set here; the views exist only after setUI runs,
        // reached from onResume.
        totalMoney=0;
        currentOrder= new ArrayList<>();

        // The receiver object must exist before onResume registers it.
        initializeServer();

        // Starts the preference timer at creation; because timer is then non-null, the first
        // onResume does not start a second one.
        startCheckPay();
    }

    /**
     * Walks the preference keys MainActivity.URL followed by 1, 2, 3, … and copies each stored
     * value into a local Bundle, stopping at the first index with no value. For example, with keys
     * for 1 and 2 stored, it reads 1 and 2, gets null for 3 and ends.
     */
    public void checkDownload(){
        int cont=1;
        String image = null;
        Bundle extrasReceive = new Bundle();
        SharedPreferences sp = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        do{
            image=sp.getString(MainActivity.URL.concat(String.valueOf(cont)),null);
            if(image!=null){
                extrasReceive.putString(MainActivity.URL.concat(String.valueOf(cont)), image);
            }
            cont++;
        }while(image!=null);
    }

    /**
     * Se ejecuta al resumir la actividad.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        Log.i("CONTROLACTIVITYOPTION3", "Activa actualmente");
        // Reapplies the full-screen system UI flags each time the activity returns to the front.
        fullScreen();
        // Either builds the UI now or sends the user to the overlay settings screen first.
        requestPermission_ManageOverlay();
        // onPause cancels the timer and sets it to null, so it is restarted here after each pause.
        if (timer==null) {
            startCheckPay();
        }
        // When lines are still in currentOrder, each line's partial total is added onto totalMoney
        // and the last line is shown again.
        if(currentOrder.size()>0){
            for(Item i:currentOrder){
                totalMoney=totalMoney+i.getPartialTotal();
            }
            showInfoItem(currentOrder.get(currentOrder.size()-1));
        }

        // Listens for the "SEND" action at priority 999, accepting it only from senders holding
        // ReceptorServer.PERMISSION; this registration pairs with the unregisterReceiver call in
        // onPause.
        IntentFilter filter= new IntentFilter("SEND");
        filter.setPriority(999);
        registerReceiver(receptorServer, filter, ReceptorServer.PERMISSION, null);
    }

    /**
     * On API 23 and later without overlay permission, opens the system overlay settings for this
     * package and leaves setUI to onActivityResult; otherwise it builds the UI and runs
     * checkDownload at once.
     */
    public void requestPermission_ManageOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // send user to the device settings
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(myIntent, REQUEST_OVERLAY_PERMISSION);
            }
            else{
                setUI();
                checkDownload();
            }
        }else{
            setUI();
            checkDownload();
        }
    }

    /**
     * El usuario debe dar los permisos manualmente para poder mostrar según que elementos
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reacts only to the overlay request code when exactly one result came back and it is
        // granted, and then acts as if back had been pressed.
        if(requestCode==REQUEST_OVERLAY_PERMISSION){
            if(grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                onBackPressed();
            }
        }
    }


    /**
     * Al pausar actividad
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stops the ten-second preference polling while the activity is not in front.
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
        // Balances the registerReceiver call in onResume.
        unregisterReceiver(receptorServer);
    }

    /**
     * Al reiniciar actividad
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Restarts polling only if no timer is running, so a timer is never replaced while still
        // live.
        if(timer==null){
            startCheckPay();
        }
    }

    /**
     * Al guardar datos de la instancia
     * @param outState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Al retaurar datos de la instancia
     * @param savedInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Bloquea la barra de herramientas y la barra de estado
     */
    public void addOverlay(){
        // Asks Utilities.disableBar to block the "top" bar and then the "bottom" bar, both through
        // the application context.
        Utilities.disableBar(getApplicationContext(),"top");
        Utilities.disableBar(getApplicationContext(),"bottom");
    }

    // MÉTODOS PROPIOS
    /**
     * Método para setear todo los datos en la interfaz
     */
    private void setUI(){
        // Inflates the layout, binds the views and wires the exit button, then applies preferences
        // and clears the item area. setDefaultPreferences must come after the view lookups because
        // it writes colours, sizes and texts into those views.
        setContentView(R.layout.activity_opcion_3);

        tvTitle=(TextView)findViewById(R.id.tvTitle);
        tvUds=(TextView)findViewById(R.id.tvCantidad);
        tvPrice=(TextView)findViewById(R.id.tvPrice);
        tvDescription=(TextView)findViewById(R.id.tvDescription);
        tvAmount=(TextView)findViewById(R.id.tvAmount);
        tvMainPay=(TextView)findViewById(R.id.tvMainPay);
        tvX=(TextView)findViewById(R.id.tvX);
        tvProduct=(TextView)findViewById(R.id.tvProduct);

        Button buttonSalir=(Button)findViewById(R.id.buttonSalir);

        //ONCLICLISTEN DE BOTONES
        buttonSalir.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ControlActivityOption3.this);
                builder.setTitle("Salir");
                builder.setMessage("¿Quiere salir de la aplicación?");
                builder.setCancelable(false);
                builder.setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Reapplies the full-screen flags once the dialog is closed.
                        fullScreen();
                    }
                });
                builder.setNegativeButton("Confirmar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        accept();
                    }
                });
                builder.show();
                return true;
            }

        });
        setDefaultPreferences();
        cleanViewData();
    }

    /**
     * Blanks the item fields, hides the tvX label, sets totalMoney to zero and redraws the total
     * as "0€". Unlike deleteItems, it leaves currentOrder untouched.
     */
    public void cleanViewData(){
        if(tvX.getVisibility()==View.VISIBLE){
            tvX.setVisibility(View.INVISIBLE);
        }
        tvProduct.setText("");
        tvPrice.setText("");
        tvUds.setText("");
        tvDescription.setText("");
        totalMoney=0;
        refreshTotalAmount();
    }

    private void fullScreen(){
        View decorView = getWindow().getDecorView();
        // This value is passed unchanged to the decor view as its system UI visibility flags.
        int uiOptions = 6054;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Chequea si un elemento existe en la lista
     * @param idLine
     * @return
     */
    private boolean itemExist(int idLine){
        // Linear scan comparing ID lines; an empty order returns false.
        boolean exist=false;
        for(Item i:currentOrder){
            if(idLine==i.getIDLine()){
                exist=true;
                break;
            }else
                exist=false;
        }
        return exist;
    }

    /**
     * Añade los items a la lista de compra
     * @param newItems
     */
    private void addItem(ArrayList<Item> newItems){
        // Adds the items in list order and skips any item whose parent line is not already in
        // currentOrder. Because the parent lookup searches currentOrder as it grows, a parent
        // earlier in the same list is found by its extras later in that list. An extra is attached
        // to its parent with setExtra and also kept as a line of its own, and its parent, not the
        // extra, is displayed. Unlike the single-item overload, this one has no duplicate check
        // and adds no discount suffix.
        for(Item i:newItems){
            if(i.hasParent() && buscaParentLista(i.getParentID())==null){
                continue; //sin su padre en la compra no se muestra ni se suma
            }
            if (i.hasParent()) {
                buscaParentLista(i.getParentID()).setExtra(i);
                currentOrder.add(i);
                Log.i(TAG,"Es un artículo asociado/extra");

                totalMoney=totalMoney+i.getPartialTotal();

                showInfoItem(buscaParentLista(i.getParentID()));
            }else{
                currentOrder.add(i);
                totalMoney=totalMoney+i.getPartialTotal();

                showInfoItem(i);
                Log.i(TAG,"Es un artículo base");
            }
        }
    }

    /**
     * Añade un ítem al array de ítems en la compra
     * @param i
     */
    private void addItem(Item i){
        // An extra whose parent is not in the order is dropped without changing the total.
        if(i.hasParent() && buscaParentLista(i.getParentID())==null){
            return; //sin su padre en la compra no se muestra ni se suma
        }

        // A line whose ID is already present is only logged; nothing is added and the total is
        // unchanged.
        if(itemExist(i.getIDLine())){
            Log.i("ControlAct3","El item ya existe | id:"+i.getIDLine()+"|Nombre:"+i.getName());
        }else{
            // When the discount is not yet applied and is non-zero, the description gets " - ",
            // the discount value and "%" appended; "Café" with a discount of 10 becomes "Café - "
            // followed by that value and "%".
            if(!i.isDtoApplied() && i.getDto().doubleValue()!=0){
                i.setDescription(i.getDescription().concat(" - ").concat(String.valueOf(i.getDto())).concat("%"));
            }

            if (i.hasParent()) {
                buscaParentLista(i.getParentID()).setExtra(i);
                currentOrder.add(i);
                Log.i(TAG,"Es un artículo asociado/extra");

                totalMoney=totalMoney+i.getPartialTotal();

                showInfoItem(buscaParentLista(i.getParentID()));
            }else{
                currentOrder.add(i);
                totalMoney=totalMoney+i.getPartialTotal();

                showInfoItem(i);
                Log.i(TAG,"Es un artículo base");
            }
        }
    }

    /**
     * Busca el ítem padre de un artículo extra añadido mediante su parentID
     * @param parentID
     * @return
     */
    private Item buscaParentLista(String  parentID){
        for(Item i:currentOrder){
            if(String.valueOf(i.getIDLine()).equals(String.valueOf(Integer.parseInt(parentID)))){
                return  i;
            }
        }
        return null;
    }

    /**
     * Cancela el item en la posición pasada como parámetro.
     * @param cancel
     */
    public void cancelItem(int cancel){
        // cancel is an index into currentOrder, not an ID line. An index outside the list changes
        // nothing but still refreshes the shown item below.
        if(cancel>=0 && cancel<currentOrder.size()) {
            Item i=currentOrder.get(cancel);
            // A cancelled extra is also removed from its parent's extras list.
            if(i.hasParent()){ //un extra sale tambien de los extras de su padre
                buscaParentLista(i.getParentID()).getExtras().remove(i);
            }
            if(i.hasExtras()){
                // Removes a parent's extras from last to first, subtracting each one's partial
                // total. For example, a 4.00 parent with two 0.50 extras loses 0.50 twice here and
                // then 4.00 below, so the total drops by 5.00.
                do{
                    Item aux=i.getExtraPos(i.numExtras()-1);
                    totalMoney=totalMoney-aux.getPartialTotal();
                    currentOrder.remove(aux);
                    i.removeExtra(i.numExtras()-1);
                }while (i.hasExtras());
            }
            totalMoney=totalMoney-i.getPartialTotal();
            currentOrder.remove(i);
            refreshTotalAmount();
            if (currentOrder.isEmpty()) {
                cleanViewData();
            }
        }
       // After any cancel, the last remaining line is shown, with an extra replaced by its parent;
       // an empty order clears the item fields.
       if(currentOrder.size()!=0){
            Item aux;
            aux=currentOrder.get(currentOrder.size()-1);
            if(aux.hasParent()){
                showInfoItem(buscaParentLista(aux.getParentID()));
            }
            else
            showInfoItem(aux);
      }else{
          showItemClean();
      }
    }

    /**
     * Limpia la información mostrada del artículo
     */
    private void showItemClean(){
        // Same blanking as cleanViewData, but totalMoney and the total label are left as they are.
        if (tvX.getVisibility() == View.VISIBLE) {
            tvX.setVisibility(View.INVISIBLE);
        }
        tvProduct.setText("");
        tvUds.setText("");
        tvPrice.setText("");
        tvDescription.setText("");
    }

    /**
     * Borra todos los artículos de la lista de la compra.
     */
    public void deleteItems() {
        // Empties the order; cleanViewData then sets totalMoney to zero and shows "0€".
        currentOrder.clear();
        cleanViewData();
        refreshTotalAmount();
    }

    /**
     * Modifica el contenido de una línea de artículo
     * @param line
     */
    public void modifyRow(String line){
        // line is split on commas through Utilities.getDataLine. Field 0 is the index in
        // currentOrder, fields 1 to 3 are the three doubles passed to modifyItem, and field 4 is
        // the discount. The line's old partial total is subtracted before modifyItem and the new
        // one added after, so totalMoney follows the change. Any parse or index exception is
        // caught and only logged.
        try{
            String[] data;
            String separator = ",";
            data=Utilities.getDataLine(line,separator);
            int posicion=Integer.parseInt(data[0]);
            if(posicion >=0 && posicion <= currentOrder.size()){
                Log.d(TAG,"modifyRow: Current Order : "+currentOrder.size());
                Item i=currentOrder.get(posicion);
                totalMoney=totalMoney-i.getPartialTotal();
                i.modifyItem(Double.parseDouble(data[1]),Double.parseDouble(data[2]),Double.parseDouble(data[3]));

                // Drops the first character of the discount field before it is compared with the
                // zero forms.
                data[4]=data[4].substring(1);
                if(i.isDtoApplied()){
                    // With a discount already applied, "0", "0.0" or "0.00" cuts the description
                    // at its first "-", so "Café - 10%" becomes "Café "; any other value goes to
                    // modifyDto.
                    if(data[4].equals("0")||data[4].equals("0.0")||data[4].equals("0.00")){
                        i.setDescription(i.getDescription().split("-")[0]);
                    }else{
                        i.modifyDto(data[4]);
                    }
                }else{
                    // With no discount applied yet, a zero value leaves the line as it is.
                    if(data[4].equals("0")||data[4].equals("0.0")||data[4].equals("0.00")){

                    }else{
                        i.modifyDto(data[4]);
                    }
                }
                totalMoney=totalMoney+i.getPartialTotal();
                showInfoItem(i);
                refreshTotalAmount();
            }

        }catch (Exception e){
            Log.d(TAG,"modifyRow: Error modificando Linea: "+e.getMessage());
        }
    }

    //Método que añade un item a la compra y suma su importe al total
    private void addItemsToList(Item num){
        // Appends with no parent or duplicate check and adds the line's partial total.
        currentOrder.add(num);
        totalMoney=totalMoney+num.getPartialTotal();
    }

    /**
     * Muestra la información de un artículo
     * @param toShow
     */
    private void showInfoItem(Item toShow){
        // Whole-number units are shown without decimals through parseDoubleInt, so 2.0 shows as
        // "2", and other amounts go through formatCorrectDecimals. The price gets "€" appended,
        // and the total and the line log are refreshed as well.
        if(tvX.getVisibility()==View.INVISIBLE){
            tvX.setVisibility(View.VISIBLE);
        }
        tvProduct.setText(toShow.getName());
        Double aux=toShow.getUds();
        if(Utilities.countDecimals(aux)==0){ //es un entero
            tvUds.setText(String.valueOf(Utilities.parseDoubleInt(aux)));
        }else{
            tvUds.setText(Utilities.formatCorrectDecimals(aux.doubleValue()));
        }
        tvPrice.setText(Utilities.formatCorrectDecimals(toShow.getPrice().doubleValue()).concat("€"));
        tvDescription.setText(toShow.getDescription());
        refreshTotalAmount();
        muestraEstadoLista();
    }

    private void muestraEstadoLista(){
        // Logs each line's ID and name under the tag "Estado tabla".
        for (Item i:currentOrder){
            Log.i("Estado tabla",i.getIDLine() + " - "+i.getName());
        }
    }

    /**
     * Método para actualizar el marcador del Importe total
     * Se establece formato, redondeo y símbolo monetario.
     */
    public void refreshTotalAmount(){
        // A non-zero total is rounded to two decimals with HALF_UP before formatting, so 3.456
        // becomes 3.46 and then "3.46" with "€" appended through formatCorrectDecimals. A zero
        // total shows exactly "0€".
        if(totalMoney!=0){
            BigDecimal aux= new BigDecimal(totalMoney).setScale(2, RoundingMode.HALF_UP);
            tvAmount.setText(Utilities.formatCorrectDecimals(aux.doubleValue()).concat("€"));
        }else{
            tvAmount.setText("0€");
        }
    }

    //MÉTODOS CUSTOMIZACIÓN FRONT
    /**
     * Hace setter de todos los colores
     */
    public void setTextColor(){
        // Each colour comes from a preference with a hex default; Color.parseColor throws
        // IllegalArgumentException for a malformed stored value. The title and pay labels share
        // COLOR_TEXT_TITLE, and tvX, price, units and description share COLOR_TEXT_LIST.
        SharedPreferences mypreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        tvTitle.setTextColor(Color.parseColor(mypreferences.getString(MainActivity.COLOR_TEXT_TITLE,"#ffffff")));
        tvMainPay.setTextColor(Color.parseColor(mypreferences.getString(MainActivity.COLOR_TEXT_TITLE,"#ffffff")));
        tvX.setTextColor(Color.parseColor(mypreferences.getString(MainActivity.COLOR_TEXT_LIST,"#000000")));
        tvPrice.setTextColor(Color.parseColor(mypreferences.getString(MainActivity.COLOR_TEXT_LIST,"#000000")));
        tvUds.setTextColor(Color.parseColor(mypreferences.getString(MainActivity.COLOR_TEXT_LIST,"#000000")));
        tvDescription.setTextColor(Color.parseColor(mypreferences.getString(MainActivity.COLOR_TEXT_LIST,"#000000")));
        tvAmount.setTextColor(Color.parseColor(mypreferences.getString(MainActivity.COLOR_TEXT_PAY,"#ffffff")));
        tvProduct.setTextColor(Color.parseColor(mypreferences.getString(MainActivity.COLOR_TEXT_ITEM,"#000000")));
    }

    /**
     * Hace setter de todos los tamaños de letra
     */
    public void setTextSize(){
        // Sizes are stored as strings and parsed with Float.parseFloat, so a non-numeric value
        // throws NumberFormatException. TextView.setTextSize(float) reads the number as scaled
        // pixels.
        SharedPreferences mypreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        tvTitle.setTextSize(Float.parseFloat(mypreferences.getString(MainActivity.TEXT_SIZE_TITLE,"50")));
        tvMainPay.setTextSize(Float.parseFloat(mypreferences.getString(MainActivity.TEXT_SIZE_TITLE,"50")));
        tvAmount.setTextSize(Float.parseFloat(mypreferences.getString(MainActivity.TEXT_SIZE_PAY,"58")));
        tvUds.setTextSize(Float.parseFloat(mypreferences.getString(MainActivity.TEXT_SIZE_LIST,"40")));
        tvX.setTextSize(Float.parseFloat(mypreferences.getString(MainActivity.TEXT_SIZE_LIST,"40")));
        tvDescription.setTextSize(Float.parseFloat(mypreferences.getString(MainActivity.TEXT_SIZE_LIST,"40")));
        tvPrice.setTextSize(Float.parseFloat(mypreferences.getString(MainActivity.TEXT_SIZE_LIST,"40")));
        tvProduct.setTextSize(Float.parseFloat(mypreferences.getString(MainActivity.TEXT_SIZE_ITEM,"48")));
    }

    /**
     * Hace setter de todos los colores de la fondo de la actividad
     */
    public void setActivityBackgroundColor(){
        // Colours the three panels (title, info and pay) from their own preferences.
        SharedPreferences mypreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        ConstraintLayout constTitle=(ConstraintLayout)findViewById(R.id.constTitle);
        constTitle.setBackgroundColor(Color.parseColor(mypreferences.getString(MainActivity.COLOR_BACKGROUND_TITLE,"#2bba68")));
        ConstraintLayout constInfo=(ConstraintLayout)findViewById(R.id.constInfo);
        constInfo.setBackgroundColor(Color.parseColor(mypreferences.getString(MainActivity.COLOR_BACKGROUND_LIST,"#ffffff")));
        ConstraintLayout constPay=(ConstraintLayout)findViewById(R.id.constPay);
        constPay.setBackgroundColor(Color.parseColor(mypreferences.getString(MainActivity.COLOR_BACKGROUND_PAY,"#2bba68")));
    }

    //METODOS: STARTERS

    /**
     * Lanza actividad pago
     * @param cambio
     */
    public void startPaymentActivity(String cambio,String totalMoney){
        // The totalMoney parameter shadows the field, so the total sent is the one passed in. It
        // goes with the change, TIME_PAY and ACTIVITY=2 under request code 1, so the result lands
        // in the payment branch of onActivityResult.
        Intent pagos=new Intent(getBaseContext(), ControlActivityPay.class);
        Bundle bundle = new Bundle();
        bundle.putString("TOTAL", String.valueOf(totalMoney));
        bundle.putString("CHANGE", String.valueOf(cambio));
        bundle.putString("TIME_PAY",String.valueOf(TIME_PAY));
        pagos.putExtras(bundle);
        pagos.putExtra("ACTIVITY",2);
        startActivityForResult(pagos,1);
    }

    /**
     * Lanza actividad pago
     * @param cambio
     */
    public void startPaymentActivity(String cambio){
        // Sends the field totalMoney as its raw double text, such as "12.5", with no rounding, no
        // "€" and no ACTIVITY extra.
        Bundle bundle = new Bundle();
        bundle.putString("TOTAL", String.valueOf(totalMoney));
        bundle.putString("CHANGE", String.valueOf(cambio));
        bundle.putString("TIME_PAY",String.valueOf(TIME_PAY));
        Intent pagos= new Intent(getBaseContext(), ControlActivityPay.class);
        pagos.putExtras(bundle);
        startActivityForResult(pagos,1);
    }

    /**
     * Lanza actividad Resumen
     */
    private void startResumePaymentActivity(String total) {
        // Request code 3 routes the result to the summary branch of onActivityResult.
        Bundle bundle = new Bundle();
        bundle.putString("TOTAL", total);


        Intent pagos= new Intent(getBaseContext(), ControlActivityResume.class);

        pagos.putExtras(bundle);
        startActivityForResult(pagos,3);

    }

    /**
     * Se ejecuta al destruir la actividad.
     */
    @Override
    protected void onDestroy() {
        // Only the timer is stopped here; the receiver was already unregistered in onPause.
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
        Log.d(TAG, "Destruida");
        super.onDestroy();

    }

    /**
     * Controla las actividades hijas
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the overlay settings with RESULT_CANCELED builds the UI; other result
        // codes do nothing for this request.
        if(requestCode==REQUEST_OVERLAY_PERMISSION){//CODE userPermission
            if(resultCode==RESULT_CANCELED)
                setUI();
        }


        // Summary screen: RESULT_OK goes on to payment with the change and total it returned. Code
        // 2 pauses ServerUDP, clears the order and opens the image screen; 3 adds the returned
        // items; 4 cancels the line at the index sent as the "CANCEL" string.
        if(requestCode==3){ //resume
            if(resultCode== RESULT_OK){ //pagar
                Log.d(TAG, "Se ha cerrado para pagar");
                startPaymentActivity(data.getStringExtra("change"), data.getStringExtra("total"));
            }
            if(resultCode==2){
                Log.d(TAG, "onActivityResult: "+"Se ha cerrado para cancelar el cobro");
                Log.d(TAG, "Lanza activity imagenes");
                ServerUDP.setPaused();
                Intent imagenes=new Intent(getApplicationContext(),ControlActivityOption2.class);
                imagenes.putExtra("ACTIVITY",0);

                deleteItems();

                startActivityForResult(imagenes,2);
            }
            if(resultCode==3){
                // The "ADD" extra may hold one Item or an ArrayList of items: the single cast is
                // tried first, and any exception from it or from that add retries the extra as a
                // list.
                try{
                    Log.d(TAG, "Se ha cerrado pagar por añadir, añadiendo item");
                    addItem((Item) data.getSerializableExtra("ADD"));
                }catch (Exception e){
                    addItem((ArrayList<Item>)data.getSerializableExtra("ADD"));
                }
            }
            if (resultCode==4){
                cancelItem(Integer.parseInt((String) data.getSerializableExtra("CANCEL")));
            }
        }
        // Payment screen: RESULT_OK clears the order and opens the image screen with ACTIVITY=2
        // under request code 2; code 2 replaces the whole order with the returned items.
        if(requestCode==1){ //--> 1 es pago
            if(resultCode== RESULT_OK){ //PAGAR
                ServerUDP.setPaused();
                deleteItems();

                Intent imagenes=new Intent(getApplicationContext(),ControlActivityOption2.class);
                Log.d(TAG, "Lanza activity imagenes");
                imagenes.putExtra("ACTIVITY",2);

                startActivityForResult(imagenes,2);
            }
            if(resultCode==2){
                try{
                    Log.d(TAG, "Se ha cerrado pagar por añadir, añadiendo item");
                    cleanViewData();
                    deleteItems();
                    addItem((Item) data.getSerializableExtra("ADD"));
                }catch (Exception e){
                    cleanViewData();
                    deleteItems();
                    addItem((ArrayList<Item>)data.getSerializableExtra("ADD"));
                }
            }
        }
        // Image screen: code 2 clears the fields and total and adds the returned items; 3 finishes
        // and ends the process; 4 switches to the option sent as ACTIVITY (default 2); 5 opens
        // payment.
        if(requestCode==2){   //CODIGO IMAGENES
            if(resultCode==2){  //Se ha cerrado porque se quiere añadir articulo
                try{
                    Log.d(TAG, "Se ha cerrado imagenes por add");
                    cleanViewData();
                    addItem((Item) data.getSerializableExtra("ADD"));
                }catch (Exception e){
                    cleanViewData();
                    addItem((ArrayList<Item>)data.getSerializableExtra("ADD"));
                }
            }
            if(resultCode==3){ //Se ha cerrado para cerrar la aplicación
                Log.d(TAG, "Se ha cerrado imagenes para cerrar la aplicación");
                finish();
                System.exit(0);
            }
            if(resultCode==4){
                Log.d(TAG, "Se ha cerrado imagenes para cambiar de activity");
                startActivitySwitch(data.getIntExtra("ACTIVITY",2));
            }
            if(resultCode==5){
                Log.d(TAG, "Se ha cerrado imagenes para pagar");
                startPaymentActivity(data.getStringExtra("change"),data.getStringExtra("total"));
            }
        }
    }

    /**
     * Elimina los extras ya asociados al padre de los items recibidos
     * @param e
     */
    private void eliminaExtrasAsociados(ArrayList<Item> e){

        // Looks only at the first received item's parent ID. If that parent is in the order and
        // has extras, their partial totals are subtracted, the parent's extras list is emptied,
        // and every line whose parentID equals the parent's ID line as a string leaves
        // currentOrder. An empty order, an empty list or an empty first parentID changes nothing.
        Item aux = null;
        ArrayList<Item> del = null;

        if(currentOrder.size() > 0){
            if(e.size() > 0){
                if(!e.get(0).getParentID().equalsIgnoreCase("")){
                    aux = buscaParentLista(e.get(0).getParentID());

                    if(aux!=null && aux.hasExtras()){
                        for(Item i : aux.getExtras()){
                            totalMoney -= i.getPartialTotal();
                        }
                        aux.removeExtras();

                        del = new ArrayList<>();
                        for(Item i : currentOrder){
                            if(i.getParentID().equalsIgnoreCase(String.valueOf(aux.getIDLine()))){
                                del.add(i);
                            }
                        }

                        currentOrder.removeAll(del);
                        refreshTotalAmount();
                    }
                }
            }
        }
    }




    public void initializeServer(){
        // Anonymous ReceptorServer subclass that maps each parsed message to a method of this
        // activity; it must exist before onResume registers it.
        receptorServer = new ReceptorServer(){

            @Override
            protected void changeText() {
                actualizaTexto();
            }

            @Override
            protected void imageURL(String urlImage) {
                // The URL argument is ignored; the stored URL preferences are scanned again
                // instead.
                checkDownload();
            }

            @Override
            protected void changeActivity(String activity) {
                // The activity number arrives as text; a non-numeric value throws
                // NumberFormatException.
                startActivitySwitch(Integer.parseInt(activity));
            }

            @Override
            protected void exit() {
                System.exit(0);
            }

            @Override
            protected void deliverMoney(String change,String total) {
                // When payment is shown, a null or empty total falls back to the local totalMoney.
                // When payment is hidden, the order is cleared and the image screen opens instead.
                if(mostrarPago){
                    if(total!=null&&!total.isEmpty()){
                        startPaymentActivity(change,total);
                    }else{
                        startPaymentActivity(change);
                    }
                }else{
                    deleteItems();

                    Intent imagenes=new Intent(getApplicationContext(),ControlActivityOption2.class);
                    imagenes.putExtra("ACTIVITY",2);

                    startActivityForResult(imagenes,2);
                }
            }

            @Override
            protected void pay(String total) {
                // When payment is shown, opens the summary screen; otherwise the order is cleared
                // and the image screen opens under request code 2.
                if(mostrarPago){
                    startResumePaymentActivity(total);
                }else{
                    deleteItems();
                    Intent imagenes=new Intent(getApplicationContext(),ControlActivityOption2.class);
                    imagenes.putExtra("ACTIVITY",2);

                    startActivityForResult(imagenes,2);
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
            protected void colorBackground() {
                setActivityBackgroundColor();
            }

            // noCash, peso and setAnimation have no effect in this activity.
            @Override
            protected void noCash() {

            }

            @Override
            protected void peso(String peso) {

            }


            @Override
            protected void setAnimation(String animation) {

            }

            @Override
            protected void changeTime(String time, String timePay) {
                // Only timePay is kept; the time argument is not used here.
                TIME_PAY=Integer.parseInt(timePay);
            }

            @Override
            protected void qr(String texto) {
                // showQR declares FileNotFoundException, which is printed and otherwise ignored.
                try {
                    showQR(texto);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void add(Item item) {
                Log.d(TAG, "Recibido en receptor añadir");

                addItem(item);

            }

            @Override
            protected void add(ArrayList<Item> items) {
                // Before adding a list, the existing extras of the first item's parent are
                // removed, so resent extras replace the old ones instead of being counted twice.
                eliminaExtrasAsociados(items);

                addItem(items);
            }



            @Override
            protected void cancel(String line) {
                // The text is parsed as an index into currentOrder, not as an ID line.
                cancelItem(Integer.parseInt(line));
            }

            @Override
            protected void del() {
                // Clears the order, then opens the image screen with ACTIVITY=2 under request code
                // 2.
                deleteItems();
                Intent imagenes=new Intent(getApplicationContext(),ControlActivityOption2.class);
                imagenes.putExtra("ACTIVITY",2);
                startActivityForResult(imagenes,2);
            }

            @Override
            protected void modify(String line) {
                modifyRow(line);
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
            }

            @Override
            protected void addAll(ArrayList<Item> items) {
                // Replaces the whole order with the received items.
                deleteItems();

                addItem(items);
            }


        };

    }

    public void showQR(String data) throws FileNotFoundException {
        // Builds a non-cancelable dialog showing an 850 by 850 QR bitmap of data made with QRGen,
        // with the cross image hidden.
        qrShowing = true;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.layout_qr, null);
        ImageView imageView = (ImageView) v.findViewById(R.id.imQr);
        ImageView imageViewCruz = (ImageView) v.findViewById(R.id.imCruz);
        imageViewCruz.setImageResource(R.drawable.cruz);
        imageViewCruz.setVisibility(View.GONE);
        ImageView imageViewLogo = (ImageView) v.findViewById(R.id.imageView3);
        imageViewLogo.setImageResource(R.drawable.logo_glop_2017);
        Bitmap myBitmap = QRCode.from(data).withSize(850, 850).bitmap();
        imageView.setImageBitmap(myBitmap);
        builder.setView(v);
        final android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // The listener is attached after show and resets qrShowing when the dialog is dismissed.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                qrShowing = false;
            }
        });
    }

    public void accept(){
        // Second exit confirmation: "SI" ends the process with System.exit(0), and "NO" dismisses
        // the dialog and reapplies the full-screen flags.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirmación");
        builder.setMessage("¿Está seguro que quiere salir de la aplicación?");

        builder.setCancelable(false);
        builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                System.exit(0);
                try {
                    finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                fullScreen();
            }
        });

        builder.show();
    }

    //CHANGER ACTIVITY

    /**
     * Método de cambio de activities
     * @param i
     */
    public void startActivitySwitch(int i){
        // Maps option numbers to screens: 0 to Option1, 1 to Option2, 3 to Option4, 4 to Option5
        // and 5 to Option6, finishing this activity each time. 2 and any other value fall to
        // default and do nothing.
        switch (i){
            case 0:
                startActivity(new Intent(this,ControlActivityOption1.class));
                finish();
                break;
            case 1:
                startActivity(new Intent(this,ControlActivityOption2.class));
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

    /**
     * Método para setear el tiempo de pago, la apariencia y los textos al iniciar la actividad actual.
     */
    public void setDefaultPreferences() {
        SharedPreferences mypreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // A non-numeric TIME_PAY preference throws NumberFormatException.
        TIME_PAY=Integer.parseInt(mypreferences.getString("TIME_PAY","3000"));

        setTextColor();
        setTextSize();
        setActivityBackgroundColor();
        // Payment is hidden only when MOSTRAR_PAGO is stored as exactly "0"; a missing key
        // defaults to "-1" and keeps it shown.
        if(mypreferences.getString("MOSTRAR_PAGO","-1").equals("0")){
            mostrarPago=false;
        }else{
            mostrarPago=true;
        }
        actualizaTexto();
    }


    //OTHER METHODS

    public void actualizaTexto(){
        // Sets the title and pay labels from preferences, defaulting to "SU PEDIDO:" and "TOTAL:".
        SharedPreferences mypreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        this.tvTitle.setText(mypreferences.getString("TEXTO_TITULO","SU PEDIDO:"));
        this.tvMainPay.setText(mypreferences.getString("TEXTO_PAGO","TOTAL:"));
    }


    public void startCheckPay(){
        // Runs at once and then every 10,000 ms on a Timer thread, posting to the UI thread a
        // fresh read of MOSTRAR_PAGO, so a change takes effect within ten seconds. Each call
        // replaces the timer field without cancelling a previous timer, which is why callers here
        // start one only when timer is null.
        timer= new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences mypreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                        if(mypreferences.getString("MOSTRAR_PAGO","-1").equals("0")){
                            mostrarPago=false;
                        }else{
                            mostrarPago=true;
                        }

                    }
                });
            }
        },0,10000);
    }



}
