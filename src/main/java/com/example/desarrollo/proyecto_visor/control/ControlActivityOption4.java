package com.example.desarrollo.proyecto_visor.control;

import android.app.Activity;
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

public class ControlActivityOption4 extends AppCompatActivity {
    private TextView tvTitleProduct;
    private TextView tvUds;
    private TextView tvPrice;
    private TextView tvDescription;
    private TextView tvAmount;
    private TextView tvMainPay;
    private TextView tvTitle;
    private TextView tvX;
    private double totalMoney;
    private ArrayList<Item> currentOrder;
    private ReceptorServer receptorServer;
    private ItemCustomAdapter adapter;
    private ListView lvListOrder;
    private int TIME_PAY;
    private Timer timer = null;
    private final String TAG = "CONTROLACTIVITYOPTION4";
    boolean qrShowing = false; //variable para saber si hay un QR en pantalla
    private static final int REQUEST_OVERLAY_PERMISSION = 2010;

    private boolean mostrarPago = true;

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        Log.d(TAG, "Destruida");
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Creada");
        totalMoney = 0.0;
        currentOrder = new ArrayList<>();

        setUI();
        initializeServer();
    }

    public void requestPermission_ManageOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
            } else {
                setUI();
                startCheckPay();
            }
        } else {
            setUI();
            startCheckPay();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onBackPressed();
            }
        }
    }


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
        //Como al quitar las barras hay que poner el tamaño a llenar pantalla de nuevo se hace aquí para el views
        if (timer == null) {
            startCheckPay();
        }
        //comprobar si la lista contiene elementos
        if (currentOrder.size() > 0) {
            //si tiene elementos se cambia el precio y se pone a 0
            totalMoney = 0.0;//reinicia el valor a 0
            //obtenemos el total de los artículos en la lista
            for (Item item : currentOrder) {
                totalMoney += item.getPartialTotal();
            }
            showInfoItem(currentOrder.get(currentOrder.size()-1));
        }
        IntentFilter filter = new IntentFilter("SEND");
        filter.setPriority(999);
        registerReceiver(receptorServer, filter, ReceptorServer.PERMISSION, null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (timer == null) {
            startCheckPay();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //Obtenemos la referencia a los items de la interfaz y les definimos con las propiedades necesarias
    private void setUI() {
        setContentView(R.layout.activity_opcion_4);
        tvAmount = findViewById(R.id.tvAmount);
        tvTitleProduct = findViewById(R.id.tvProduct);
        tvUds = findViewById(R.id.tvCantidad);
        tvPrice = findViewById(R.id.tvPrice);
        tvDescription = findViewById(R.id.tvDescription);
        tvMainPay = findViewById(R.id.tvMainPay);
        tvTitle = findViewById(R.id.tvTitle);
        tvX = findViewById(R.id.tvX);

        initializeList();

        final Button buttonExit = (Button) findViewById(R.id.buttonSalir);
        //Salir de la aplicación
        buttonExit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ControlActivityOption4.this);

                // Setting Dialog Title
                alertDialogBuilder.setTitle("Salir");

                // Setting Dialog Message
                alertDialogBuilder.setMessage("¿Quiere salir de la aplicación?");

                // Setting Cancelable
                alertDialogBuilder.setCancelable(false);

                // Setting Positive "Cancelar" Button
                alertDialogBuilder.setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        fullScreen();
                    }
                });

                // Setting Negative "Confirmar" Button
                alertDialogBuilder.setNegativeButton("Confirmar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        accept();
                    }
                });
                alertDialogBuilder.show();
                return true;
            }
        });
        setDefaultPreferences();
    }

    public void addOverlay() {
        //Desactiva la barra de arriba
        Utilities.disableBar(getApplicationContext(), "top");
        //Desactiva la barra de abajo
        Utilities.disableBar(getApplicationContext(), "bottom");
    }

    //Desactivar la barra inferior de las opciones del dispositivo
    private void fullScreen() {
        View decorView = getWindow().getDecorView();
        //combinación de flags de pantalla completa e inmersiva
        int uiOptions = 6054;
        decorView.setSystemUiVisibility(uiOptions);
    }

    //Dejar los valores por defecto de la interfaz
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
    //Inicialización de la lista con su adaptador
    private void initializeList() {
        SharedPreferences pref = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        lvListOrder = findViewById(R.id.lvOrder);
        adapter = new ItemCustomAdapter(this, currentOrder, Integer.parseInt(pref.getString("DECIMALES", "2")));
        lvListOrder.setAdapter(adapter);
    }

    //Añade una lista completa de artículos
    private void addItem(ArrayList<Item> item) {
        for (Item article : item) {
            if (!article.isDtoApplied() && article.getDto().doubleValue() != 0.0) {
                article.setDescription(article.getDescription().concat(" - ").concat(String.valueOf(article.getDto())).concat("%"));
                article.setDtoApplied();
            }
            addRowAdapter(article);
            showInfoItem(article);
        }
    }

    //Método que añade un artículo
    private void addItem(Item item) {
        if (!item.isDtoApplied() && item.getDto().doubleValue() != 0.0) {
            item.setDescription(item.getDescription().concat(" - ").concat(String.valueOf(item.getDto())).concat("%"));
            item.setDtoApplied();
        }
        addRowAdapter(item);
        showInfoItem(item);
    }
    //Método que añade un artículo haciendo referencia a un CSV
    private void addItem(String csv) {
        Item item = Utilities.createItemFromData(Utilities.getDataLine(csv, ","));
        if (!item.isDtoApplied() && item.getDto().doubleValue() != 0.0) {
            item.setDescription(item.getDescription().concat(" - ").concat(String.valueOf(item.getDto())).concat("%"));
            item.setDtoApplied();
        }
        addRowAdapter(item);

        showInfoItem(item);
    }

    //Cancelar items
    private void cancelItem(int pos) {
        if (pos >= 0 && pos < currentOrder.size()) {
            Item item = (Item) lvListOrder.getItemAtPosition(pos);
            //si es un extra lo quitamos también de los extras de su padre
            if (item.hasParent()) {
                buscaParentLista(item.getParentID()).getExtras().remove(item);
            }
            //Miramos si tiene extras
            if (item.hasExtras()) {
                do {
                    //cogemos el último
                    Item extra = item.getExtraPos(item.numExtras() - 1);
                    //Lo borramos de la lista principal
                    currentOrder.remove(extra);
                    //Borramos el precio de la lista
                    totalMoney -= extra.getPartialTotal();
                    //lo eliminamos de los extras del padre
                    item.removeExtra(item.numExtras() - 1);
                } while (item.hasExtras());
            }
            //restamos el precio total del padre
            totalMoney -= item.getPartialTotal();
            //borramos primero el padre
            currentOrder.remove(item);
            //notificamos y refrescamos los datos del adaptador
            adapter.notifyDataSetChanged();
            refreshTotalAmount();

            lvListOrder.smoothScrollToPosition(currentOrder.size());
            //comprobamos si la lista está vacía y si lo está borramos los datos de la interfaz
            if (currentOrder.isEmpty()) {
                cleanViewData();
            }
        }

        //obtenemos el último item que queda en la lista
        if (currentOrder.size() != 0) {
            //Si tiene padre, debemos buscarlo en la lista
            Item myItem = currentOrder.get(currentOrder.size() - 1);
            if (myItem.hasParent()) {
                myItem = buscaParentLista(myItem.getParentID());
                showInfoItem(myItem);
            } else {
                showInfoItem(myItem);
            }

        } else {
            cleanViewData();
        }
    }

    //Buscar en la lista
    private Item buscaParentLista(String i) {
        for (Item item : currentOrder) {
            if (String.valueOf(item.getIDLine()).equals(String.valueOf(Integer.parseInt(i)))) {
                return item;
            }
        }
        return null;
    }

    //Borrar los datos de la lista
    public void deleteItems() {
        currentOrder.clear();
        cleanViewData();
        adapter.notifyDataSetChanged();
    }
    //Modificar una línea
    public void modifyRow(String data) {
        try {
            //verificamos que el elemento existe
            String[] dat = Utilities.getDataLine(data, ",");
            int pos = Integer.parseInt(dat[0]);
            if (pos >= 0 && pos < currentOrder.size()) {

                //obtenemos el item de la lista principal
                Item item = currentOrder.get(pos);
                totalMoney -= item.getPartialTotal();
                item.modifyItem(Double.parseDouble(dat[1]), Double.parseDouble(dat[2]), Double.parseDouble(dat[3]));

                String dto = dat[4].substring(1);

                //si no tiene dto aplicado
                if (!item.isDtoApplied()) {
                    //compruebo dto = 0
                    if (!dto.equals("0") && !dto.equals("0.0") && !dto.equals("0.00")) {
                        item.modifyDto(dto);
                    }
                    //Si ya ha tenido dto aplicado
                } else {
                    // compruebo dto = 0
                    if (!dto.equals("0") && !dto.equals("0.0") && !dto.equals("0.00")) {
                        item.modifyDto(dto);
                        //si llega 0 se restablece la descripción original del item
                    } else {
                        //la descripcion en un principio será [DESCRIPCION + " - _" +DTO+ "%"] lo separamos por el "-" y cogemos la primera posición la descripción original
                        item.setDescription(item.getDescription().split("-")[0]);
                    }
                }

                //refrescamos adaptador
                adapter.notifyDataSetChanged();
                totalMoney += item.getPartialTotal();
                refreshTotalAmount();

                showInfoItem(item);//muestra el elemento que se ha modificado

                lvListOrder.smoothScrollToPosition(pos);//hacia la posición que se ha modificado
            }
        } catch (Exception e) {
            Log.d(TAG, "modifyRow: Error: " + e.getMessage());
        }
    }

    //Refrescar la cantidad total en el precio
    public void refreshTotalAmount() {
        if (totalMoney != 0) {
            BigDecimal bd = new BigDecimal(totalMoney);
            tvAmount.setText(Utilities.formatCorrectDecimals(bd.doubleValue()).concat("€"));
        } else {
            tvAmount.setText("0€");
        }
    }

    //comprobar si el item existe
    private boolean itemExist(int id) {
        //recorre la lista buscando en todos los items
        for (Item item : currentOrder) {
            //si el id del item coincide
            if (id == item.getIDLine()) {
                return true;
            }
        }
        return false;
    }

    private void eliminaExtrasAsociados(ArrayList<Item> item){
        //Si el adaptador tiene elementos y el array (lista) es mayor a 0 (1 o más)
        if (adapter.getCount() > 0 && item.size() > 0) {
            //Si el artículo referenciado por el elemento (recordemos que aquí son ordenados y el padre va primero)
            //si el elemento en si es un padre seguirá vacío
            if (!item.get(0).getParentID().equalsIgnoreCase("")) {
                //Obtenemos el identificador del padre
                Item adapterParent = adapter.obtainItem(Integer.valueOf(item.get(0).getParentID()));
                //si el padre en adaptador tiene extras
                if (adapterParent != null && adapterParent.hasExtras()) {
                    //debemos quitarle el precio a totalMoney
                    for (Item myitem : adapterParent.getExtras()) {
                        totalMoney -= myitem.getPartialTotal();
                    }
                    //quitamos los elementos de la lista y del adaptador
                    adapterParent.removeExtras();
                    adapter.removeExtras(String.valueOf(adapterParent.getIDLine()));
                    //refrescamos datos
                    adapter.notifyDataSetChanged();
                    refreshTotalAmount();
                }
            }
        }
    }
    //Añadir una lista a los datos del adaptador
    private void addRowAdapter(ArrayList<Item> item) {
        for (Item itm : item) {
            addRowAdapter(itm);
        }
    }

    private int getParentPos(int parentID){
        for (int i = 0; i < currentOrder.size();i++){
            if(currentOrder.get(i).getIDLine() == parentID){
                return i;
            }
        }
        return 0;
    }
    //Añadir las líneas al adaptador
    private void addRowAdapter(Item item) {
        //si el elemento con ese id NO ESTA AÑADIDO lo añado si no NO HAGO NADA, puede llegar duplicados debido a conexion
        if (!itemExist(item.getIDLine()))
        {
            //es un elemento extra ya que tiene padre
            if (item.hasParent()) {
                //Obtenemos el padre
                Item parentItem = adapter.obtainItem(Integer.valueOf(item.getParentID()));
                //sin su padre en la lista no se añade ni se suma
                if (parentItem == null) {
                    return;
                }
                //Modificamos los extra para añadir ese nuevo, es generado por el OBTAIN
                parentItem.setExtra(item);
                //Añadimos el elemento detrás de su padre
                currentOrder.add(getParentPos(parentItem.getIDLine()) + 1, item);
                Log.i(TAG, "Es un artículo asociado/extra");
                showInfoItem(parentItem);
            }
            //es un padre
            else {
                //Añadimos el objeto al producto
                currentOrder.add(item);
                Log.i(TAG, "Es un artículo base");
                showInfoItem(item);
            }
            adapter.notifyDataSetChanged();
            //obtenemos el total
            totalMoney += item.getPartialTotal();
            refreshTotalAmount();

            lvListOrder.smoothScrollToPosition(currentOrder.size());
            //hacemos scroll hacia abajo hasta la última fila porque el usuario querrá ver el siguiente articulo
            // que se le va introducir.
        } else {
            Log.i("ControlAct4","El item ya existe | id:"+ item.getIDLine()+"|Nombre:"+item.getName());
        }
    }

    //Mostrar nombre, precio, Uds, y descripción del item
    private void showInfoItem(Item item) {
        if (tvX.getVisibility() == View.INVISIBLE) {
            tvX.setVisibility(View.VISIBLE);
        }
        tvTitleProduct.setText(item.getName());
        Double udssimple = item.getUds();
        if (Utilities.countDecimals(udssimple) == 0) { //si el número de decimales es 0 entonces podemos representar el número entero
            tvUds.setText(String.valueOf(Utilities.parseDoubleInt(udssimple)));
        } else {//si tiene decimales entonces lo mostramos con los decimales
            tvUds.setText(Utilities.formatCorrectDecimals(udssimple.doubleValue()));
        }
        tvPrice.setText(Utilities.formatCorrectDecimals(item.getPrice().doubleValue()).concat("€"));
        tvDescription.setText(item.getDescription());

        refreshTotalAmount();
        muestraEstadoLista();
    }
    private void muestraEstadoLista() {
        for (Item item : currentOrder) {
            Log.i("Estado tabla",item.getIDLine() + " - " + item.getName());
        }
    }
    public void setTextSize() {
        SharedPreferences pref = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        tvTitleProduct.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_ITEM, "48")));
        tvTitle.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_TITLE, "50")));
        tvMainPay.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_TITLE, "50")));
        tvAmount.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_PAY, "58")));
        tvX.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_PAY, "58")));
        tvPrice.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_PAY, "58")));
        tvUds.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_PAY, "58")));
        tvDescription.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_PAY, "58")));
        adapter.setSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_LIST, "40")));
        adapter.notifyDataSetChanged();
    }

    public void setActivityBackgroundColor() {
        SharedPreferences pref = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        ConstraintLayout cl = findViewById(R.id.constTitle);
        cl.setBackgroundColor(Color.parseColor(pref.getString(MainActivity.COLOR_BACKGROUND_TITLE, "#2bba68")));
        cl = findViewById(R.id.constInfo);
        cl.setBackgroundColor(Color.parseColor(pref.getString(MainActivity.COLOR_BACKGROUND_SWITCHER, "#000000")));
        cl = findViewById(R.id.constGeneral);
        cl.setBackgroundColor(Color.parseColor(pref.getString(MainActivity.COLOR_BACKGROUND_SWITCHER, "#000000")));
        cl = findViewById(R.id.constPay);
        cl.setBackgroundColor(Color.parseColor(pref.getString(MainActivity.COLOR_BACKGROUND_PAY, "#2bba68")));
        cl = findViewById(R.id.constListData);
        cl.setBackgroundColor(Color.parseColor(pref.getString(MainActivity.COLOR_BACKGROUND_LIST, "#ffffff")));
    }

    public void setTextColor() {
        SharedPreferences pref = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        tvTitleProduct.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_ITEM, "#2b2b2b")));
        tvMainPay.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_TITLE, "#ffffff")));
        tvTitle.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_TITLE, "#ffffff")));
        tvX.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_LIST, "#2b2b2b")));
        tvPrice.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_LIST, "#2b2b2b")));
        tvUds.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_LIST, "#2b2b2b")));
        tvDescription.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_LIST, "#2b2b2b")));
        tvAmount.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_PAY, "#ffffff")));
        adapter.setColor(pref.getString(MainActivity.COLOR_TEXT_LIST, "#2b2b2b"));
        adapter.notifyDataSetChanged();
    }

    public void startPaymentActivity(String change, String total) {
        final Intent intent = new Intent(this.getBaseContext(), ControlActivityPay.class);
        Bundle paquete = new Bundle();
        paquete.putString("TOTAL", String.valueOf(total));
        paquete.putString("CHANGE", String.valueOf(change));
        paquete.putString("TIME_PAY", String.valueOf(TIME_PAY));
        intent.putExtras(paquete);
        intent.putExtra("ACTIVITY",3);
        startActivityForResult(intent, 1);
    }

    public void startPaymentActivity(String change) {
        final Intent intent = new Intent(this.getBaseContext(), ControlActivityPay.class);
        Bundle paquete = new Bundle();
        paquete.putString("TOTAL", String.valueOf(totalMoney));
        paquete.putString("CHANGE", String.valueOf(change));
        paquete.putString("TIME_PAY", String.valueOf(TIME_PAY));
        intent.putExtras(paquete);
        intent.putExtra("TIME", TIME_PAY);
        intent.putExtra(MainActivity.ACTIVITY,3);
        startActivityForResult(intent, 1);
    }

    private void startResumePaymentActivity(String total) {
        Intent intent = new Intent(this.getBaseContext(), ControlActivityResume.class);
        Bundle paquete = new Bundle();
        paquete.putString("TOTAL", total);
        intent.putExtras(paquete);
        intent.putExtra(MainActivity.ACTIVITY,3);
        startActivityForResult(intent, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /* Permiso overlay */
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            switch (resultCode) {
                case RESULT_OK:
                    break;
                case RESULT_CANCELED:
                    setUI();
                    break;
                default:
                    break;
            }
        }
        /* Activity resume */
        if (requestCode == 3) {
            //cuando se cerró el resumen para pagar
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "Se ha cerrado para pagar");

                String cambio = data.getStringExtra("change");

                String total = data.getStringExtra("total");

                deleteItems();
                startPaymentActivity(cambio, total);

            }//cuando se cerró el resumen por CANCELAR
            if (resultCode == 2) {
                Log.d(TAG, "onActivityResult: Se ha cerrado para cancelar el cobro");
                Log.d(TAG, "Lanza activity imagenes");
                ServerUDP.setPaused();

                Intent intentImages = new Intent(getApplicationContext(), ControlActivityOption2.class);
                intentImages.putExtra("ACTIVITY", 0);
                deleteItems();
                startActivityForResult(intentImages, 2);
            }
            //al resumen se añade
            if (resultCode == 3) {//Cuando añades en la activity resume
                try{
                    Log.d(TAG, "Se ha cerrado resumen por añadir, añadiendo item");
                    Item add = (Item)data.getSerializableExtra("ADD");
                    addRowAdapter(add);
                }catch (Exception e) {
                    ArrayList<Item> add = (ArrayList<Item>) data.getSerializableExtra("ADD");
                    addRowAdapter(add);
                }
            }
            //cancelar item si se cierra el resumen
            if (resultCode == 4) {
                cancelItem(Integer.parseInt((String) data.getSerializableExtra("CANCEL")));
            }

        }
        /* Activity pay */
        if (requestCode == 1) {
            //se ha pulsado en aceptar el cobro y volver a imagenes
            if (resultCode == Activity.RESULT_OK) {

                ServerUDP.setPaused();//para recibir imagenes hay que establecer la pausa en el servidor
                //para que atienda peticiones de tipo imagenes
                deleteItems();

                Intent intentImages = new Intent(this, ControlActivityOption2.class);
                Log.d(TAG, "Lanza activity imagenes");
                intentImages.putExtra("ACTIVITY", 3);
                startActivityForResult(intentImages, 2);
            }
            if (resultCode == 2) {//Cuando añades en la activity pay

                try{
                    Log.d(TAG, "Se ha cerrado pagar por añadir, añadiendo item");
                    Item add = (Item) data.getSerializableExtra("ADD");
                    cleanViewData();
                    addRowAdapter(add);
                }catch (Exception e) {
                    ArrayList<Item> add = (ArrayList<Item>) data.getSerializableExtra("ADD");
                    cleanViewData();
                    addRowAdapter(add);
                }
            }
        }

        /* Activity images */
        if (requestCode == 2) {
            if (resultCode == 2) {//dentro de imagenes se añade item
                try{
                    Log.d(TAG, "Se ha cerrado imagenes por add");
                    Item add = (Item) data.getSerializableExtra("ADD");
                    deleteItems();
                    addItem(add);
                }catch (Exception e) {
                    deleteItems();
                    ArrayList<Item> add = (ArrayList<Item>) data.getSerializableExtra("ADD");
                    addItem(add);
                }
            }
            if (resultCode == 3) {//se cerró la app en imagenes
                Log.d(TAG, "Se ha cerrado imagenes para cerrar la aplicación");

                finish();
                System.exit(0);
            }
            if (resultCode == 4) {//se ha cambiado de activity en imagenes
                Log.d(TAG, "Se ha cerrado imagenes para cambiar de activity");

                int activity = data.getIntExtra("ACTIVITY", 3);

                startActivitySwitch(activity);
            }
            if (resultCode == 5) {//se pulso pagar en imagenes
                Log.d(TAG, "Se ha cerrado imagenes para pagar");

                String cambio = data.getStringExtra("change");

                String total = data.getStringExtra("total");

                startPaymentActivity(cambio, total);

            }
        }
    }

    public void initializeServer() {
        receptorServer = new ReceptorServer() {
            @Override
            protected void changeText() {
                actualizaTexto();
            }
            @Override
            protected void changeActivity(String activity) {
                startActivitySwitch(Integer.parseInt(activity));
            }
            @Override
            protected void changeTime(String time, String timePay) {
                TIME_PAY = Integer.parseInt(timePay);
            }
            @Override
            protected void exit() {
                System.exit(0);
            }
            @Override
            protected void deliverMoney(String change, String pay) {
                if (mostrarPago) {
                    if (pay != null && !pay.isEmpty()) {
                        startPaymentActivity(change, pay);
                    } else {
                        startPaymentActivity(change);
                    }
                } else {
                    deleteItems();

                    Intent intent = new Intent(getBaseContext(), ControlActivityOption2.class);
                    intent.putExtra("ACTIVITY",3);
                    startActivityForResult(intent,2);
                }

            }
            @Override
            protected void pay(String pay) {
                if (mostrarPago) {
                    startResumePaymentActivity(pay);
                } else {
                    Intent intent = new Intent(getBaseContext(), ControlActivityOption2.class);
                    intent.putExtra("ACTIVITY",3);
                    startActivityForResult(intent,2);
                }
            }
            @Override
            protected void qr(String qr) {
                try {
                    showQR(qr);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            @Override
            protected void add(Item add) {
                Log.d(TAG, "Recibido en receptor añadir");
                addItem(add);
            }
            @Override
            protected void add(ArrayList<Item> adds) {
                eliminaExtrasAsociados(adds);
                addRowAdapter(adds);

            }
            @Override
            protected void addAll(ArrayList<Item> adds) {
                deleteItems();
                addItem(adds);
            }
            @Override
            protected void cancel(String del) {
                cancelItem(Integer.parseInt(del));
            }
            @Override
            protected void del() {
                deleteItems();
                Intent intent = new Intent(getBaseContext(), ControlActivityOption2.class);
                intent.putExtra("ACTIVITY",3);
                startActivityForResult(intent,2);
            }
            @Override
            protected void modify(String modify) {
                modifyRow(modify);
            }

            @Override
            protected void peso(String peso) {
                //Do nothing
            }

            @Override
            protected void noCash() {
                //Do nothing
            }

            @Override
            protected void setAnimation(String animation) {
                //Do nothing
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
            protected void colorText() {
                setTextColor();
            }

            @Override
            protected void imageURL(String url) {
                checkDownload();
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context,intent);
            }
        };

    }

    public void showQR(final String qr) throws FileNotFoundException {
        qrShowing = true;
        android.app.AlertDialog.Builder myAlertDialog = new android.app.AlertDialog.Builder(this);
        myAlertDialog.setCancelable(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView;
        dialogView = inflater.inflate(R.layout.layout_qr, null);

        ImageView imageView = dialogView.findViewById(R.id.imQr);

        ImageView imageViewCruz = dialogView.findViewById(R.id.imCruz);
        imageViewCruz.setImageResource(R.drawable.cruz);
        imageViewCruz.setVisibility(View.GONE);

        ImageView imageViewLogo = dialogView.findViewById(R.id.imageView3);
        imageViewLogo.setImageResource(R.drawable.logo_glop_2017);
        Bitmap myBitmap = QRCode.from(qr).withSize(850, 850).bitmap();

        imageView.setImageBitmap(myBitmap);

        myAlertDialog.setView(dialogView);
        android.app.AlertDialog qrDialog = myAlertDialog.create();

        qrDialog.show();

        qrDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                qrShowing = false;
            }
        });
    }

    public void accept() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Setting Dialog Title
        builder.setTitle("Confirmación");

        // Setting Dialog Message
        builder.setMessage("¿Está seguro que quiere salir de la aplicación?");

        // Setting Cancelable
        builder.setCancelable(false);

        // Setting Positive "Yes" Button
        builder.setPositiveButton("SI",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                        try {
                            this.finalize();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });

        // Setting Negative "NO" Button
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // if this button is clicked, just close
                // the dialog box and do nothing
                dialog.dismiss();
            }
        });
        builder.show();
    }
    public void startActivitySwitch(int activity) {
        switch (activity) {
            case 5:
                this.startActivity(new Intent(this, ControlActivityOption6.class));
                this.finish();
                break;
            case 4:
                this.startActivity(new Intent(this, ControlActivityOption5.class));
                this.finish();
                break;
            case 2:
                this.startActivity(new Intent(this, ControlActivityOption3.class));
                this.finish();
                break;
            case 1:
                this.startActivity(new Intent(this, ControlActivityOption2.class));
                this.finish();
                break;
            case 0:
                this.startActivity(new Intent(this, ControlActivityOption1.class));
                this.finish();
                break;
        }
    }

    public void setDefaultPreferences() {
        SharedPreferences pref = getSharedPreferences("MyPreferences", MODE_PRIVATE);

        TIME_PAY = Integer.parseInt(pref.getString("TIME_PAY", "3000"));
        setTextColor();
        setTextSize();
        setActivityBackgroundColor();

        String mostrar_pago = pref.getString("MOSTRAR_PAGO", "-1");

        if (mostrar_pago.equals("0")) {
            mostrarPago = false;
        } else {
            mostrarPago = true;
        }

        actualizaTexto();
    }

    public void startCheckPay() {
        //cada 10 segundos se llama al hilo para refrescar
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //con cada refresco se comprueba si se debe mostrar el resumen de pagar o por contrario al finalizar el envio
                        //de los productos solicita imagenes de nuevo
                        SharedPreferences pref = getSharedPreferences("MyPreferences", MODE_PRIVATE);
                        String mostrar_pago = pref.getString("MOSTRAR_PAGO", "-1");
                        //comprueba si la preferencia está establecida
                        if (mostrar_pago.equals("0")) {
                            mostrarPago = false;
                        } else {
                            mostrarPago = true;
                        }
                    }
                });
            }
        }, 0, 10000);
    }

    public void actualizaTexto() {
        SharedPreferences pref = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        tvTitle.setText(pref.getString("TEXTO_TITULO", "SU PEDIDO:"));
        tvMainPay.setText(pref.getString("TEXTO_PAGO", "TOTAL:"));
    }

    public void checkDownload(){
        Bundle extras = new Bundle();
        SharedPreferences pref = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        int cont = 1;
        String uri;
        do{
            //recoge en un bundle las preferencias url1, url2,... mientras existan
            uri = pref.getString(MainActivity.URL.concat(String.valueOf(cont)), null);
            if(uri != null){
                extras.putString(MainActivity.URL.concat(String.valueOf(cont)), uri);
            }
            cont++;
        }while(uri != null);
    }


}
