package com.example.desarrollo.proyecto_visor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * esta clase contiene todos los metodos q se ejecutaran cuando el ServidorTCP envie una intencion a traves de un Sender con un cierto contenido.
 */

public abstract class ReceptorServer extends BroadcastReceiver {

    /**
     * permiso (de firma, declarado en el manifiesto) que debe tener quien envie el "SEND": solo lo tiene esta aplicacion
     */
    public static final String PERMISSION = "com.example.desarrollo.proyecto_visor.SEND";

    protected abstract void add(ArrayList<Item> linea);

    protected abstract void add(Item linea);

    protected abstract void addAll(ArrayList<Item> linea);

    protected abstract void del();

    protected abstract void modify(String linea);

    protected abstract void cancel(String linea);

    protected abstract void pay(String total);

    protected abstract void deliverMoney(String change, String total);

    protected abstract void colorText();

    protected abstract void colorBackground();

    protected abstract void imageURL(String text);

    protected abstract void setAnimation(String animation);

    protected abstract void changeTime(String time_image, String time_pay);

    protected abstract void noCash();

    protected abstract void exit();

    protected abstract void textSize();

    protected abstract void changeActivity(String opcion);

    protected abstract void qr(String imgURL);

    protected abstract void peso(String peso);

    protected abstract void changeText();

    /**
     * toma el intent con el q se recibe la orden y ejecuta la funcion oportuna segun el "ACTION" q lleve
     * (ejecuta un metodo u otro segun la intencion recibida)
     * @param context contexto en el que se recibe la intencion
     * @param intent intencion recibida por el orden de realizar alguna accion
     */

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("ACTION");
        switch (action){
            case "ADD":{
                Item item = (Item) intent.getSerializableExtra("LINE");
                add(item);
                break;
            }
            case "ADDA":{
                ArrayList<Item> list = (ArrayList<Item>) intent.getSerializableExtra("LINE");
                add(list);
                break;
            }
            case "DEL":
                del();
                break;
            case "ADDALL":
                noCash();
                ArrayList<Item> list =(ArrayList<Item>) intent.getSerializableExtra("LINE");
                addAll(list);
                break;
            case "MODIFY":
                modify((String) intent.getSerializableExtra("LINE"));
                break;
            case "CANCEL":
                cancel((String) intent.getSerializableExtra("LINE"));
                break;
            case "PAYING":
                pay((String)intent.getSerializableExtra("TOTAL"));
                break;
            case "CASH":
                deliverMoney((String) intent.getSerializableExtra("CASH"), (String) intent.getSerializableExtra("TOTAL"));
                break;
            case "COLOR_TEXT":
                colorText();
                break;
            case "COLOR_BACKGROUND":
                colorBackground();
                break;
            case "IMAGE":
                imageURL((String) intent.getSerializableExtra("IMAGE"));
                break;
            case "ANIMATION":{
                setAnimation((String) intent.getSerializableExtra("OPTION"));
                break;
            }
            case "NOCASH":{
                noCash();
                break;
            }
            case "EXIT":{
                exit();
                break;
            }
            case "TEXT_SIZE":{
                textSize();
                break;
            }
            case "TEXT":{
                changeText();
                break;
            }
            case "TIME":{
                changeTime((String) intent.getSerializableExtra("TIME_IMAGE_SLIDE"), (String) intent.getSerializableExtra("TIME_PAY"));
                break;
            }
            case "ACTIVITY":
                changeActivity((String) intent.getSerializableExtra("OPTION"));
                break;
            case "QR":{
                qr((String)intent.getSerializableExtra("URL"));
                break;
            }
            case "PESO":{
                peso((String)intent.getSerializableExtra("VALOR"));
                break;
            }
        }
    }
}
