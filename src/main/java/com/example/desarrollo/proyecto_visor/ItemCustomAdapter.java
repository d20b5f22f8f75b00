package com.example.desarrollo.proyecto_visor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Adaptador de las listas del pedido: cada fila muestra las unidades, el nombre, la descripción
 * y el total de la línea.
 */
public class ItemCustomAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<Item> items;
    private final int decimals;
    private String color = "#000000";
    private float size = 30;

    /**
     * @param decimals decimales con los que se muestran las unidades que no son enteras
     */
    public ItemCustomAdapter(Context context, ArrayList<Item> items, int decimals) {
        this.context = context;
        this.items = items;
        this.decimals = decimals;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getIDLine();
    }

    /**
     * @return el Item con ese ID de línea, o null si no está en la lista
     */
    public Item obtainItem(int idLine) {
        for (Item item : items) {
            if (item.getIDLine() == idLine) {
                return item;
            }
        }
        return null;
    }

    /**
     * Quita de la lista los extras del padre indicado.
     */
    public void removeExtras(String parentId) {
        Iterator<Item> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (parentId.equals(iterator.next().getParentID())) {
                iterator.remove();
            }
        }
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setSize(float size) {
        this.size = size;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_row, parent, false);
        Item item = items.get(position);
        double uds = item.getUds();
        String cantidad = Utilities.tieneParteDecimal(uds)
                ? String.format(new Locale("es", "ES"), "%." + decimals + "f", uds)
                : String.valueOf(Utilities.parseDoubleInt(uds));
        setText(row, R.id.tvCantidad, cantidad);
        setText(row, R.id.tvProduct, item.getName());
        setText(row, R.id.tvDescription, item.getDescription());
        setText(row, R.id.tvPrice, Utilities.formatCorrectDecimals(item.getPartialTotal()).concat("€"));
        return row;
    }

    private void setText(View row, int id, String text) {
        TextView textView = (TextView) row.findViewById(id);
        textView.setText(text);
        textView.setTextColor(Color.parseColor(color));
        textView.setTextSize(size);
    }
}
