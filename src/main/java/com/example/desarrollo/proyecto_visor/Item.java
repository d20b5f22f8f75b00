package com.example.desarrollo.proyecto_visor;

import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase Item, para guardar cada uno de los Items que se manejan en la aplicación, para trabajar mediante esta clase
 * se convertirá cada mensaje obtenido del servidor transformar en un JSON y con esté rellenar esta clase para así
 * saber en todo momento el contenido que hay.
 */
public class Item implements Serializable{
    /**
     * Fields follow the server keys ID, PRODUCT, PRICE, DESCRIPTION, QUANTITY, PARENT_ID, DTO and
     * TOTALPARTIAL. itemToBundle writes the same keys back.
     */
    private ArrayList<Item> extras;
    private int idLine;
    private String name;
    private double price;
    private String description;
    private double uds;
    private double dto; //descuento; dtoApplied indica si ya se ha aplicado
    private double partialTotal;
    private boolean dtoApplied;
    private String parentID;

    public ArrayList<Item> getExtras() {
        return extras;
    }

    /**
     * Keeps the caller's list itself, so later changes made through either reference are shared.
     */
    public void setExtras(ArrayList<Item> extras) {
        this.extras = extras;
    }
    /**
     * Constructor de la clase Item que recibe un JSONObject
     *
     * @param product JSONObject obtenido de la trama recibida por el servidor de forma que transforme el string a JSON mediante
     *                [new JSONObject(String)]
     */
    public Item(JSONObject product) throws JSONException {
        this.idLine = Integer.parseInt(product.getString("ID"));
        // Upper-cased only on this path; setName and the other constructors keep the text as
        // given.
        this.name = product.getString("PRODUCT").toUpperCase();
        this.price = Double.parseDouble(product.getString("PRICE"));
        this.description = product.getString("DESCRIPTION");
        String parser = product.getString("QUANTITY");
        // Only QUANTITY falls back, to 1 unit, when it cannot be parsed. Any other bad number
        // throws out of the constructor.
        try{
            //si la parte decimal es 0 será un entero y en caso contrario será decimal lo cual realizaremos un casteo a doble
            if(Utilities.countDecimals(Double.parseDouble(parser)) == 0)
                this.uds = Utilities.parseDoubleInt(Double.parseDouble(parser));
            else
                this.uds = Double.parseDouble(parser);
        }catch (Exception e){
            this.uds = 1;
        }
        this.parentID = product.getString("PARENT_ID");
        // DTO is parsed as an integer, so text such as "10.5" throws NumberFormatException. It is
        // stored as a double.
        this.dto = Integer.parseInt(product.getString("DTO"));
        this.partialTotal = Double.parseDouble(product.getString("TOTALPARTIAL"));
        // Starting false makes the first modifyDto call append the discount suffix.
        this.dtoApplied = false;
    }

    /**
     * The line id comes from the caller and the JSON "ID" is ignored. Unlike the first
     * constructor, a bad QUANTITY throws here.
     */
    public Item(JSONObject product, int ID) throws JSONException {
        this.idLine = ID;
        this.name = product.getString("PRODUCT").toUpperCase();
        this.price = Double.parseDouble(product.getString("PRICE"));
        this.description = product.getString("DESCRIPTION");
        String parser = product.getString("QUANTITY");
       if(Utilities.countDecimals(Double.parseDouble(parser)) == 0)
           this.uds = Utilities.parseDoubleInt(Double.parseDouble(parser));
       else
            this.uds = Double.parseDouble(parser);
        this.parentID = product.getString("PARENT_ID");
        this.dto = Integer.parseInt(product.getString("DTO"));
        this.partialTotal = Double.parseDouble(product.getString("TOTALPARTIAL"));
        this.dtoApplied = false;
    }

    /**
     *
     * @param IDLine identificador del Item
     * @param name nombre del Item
     * @param price precio
     * @param description descripción
     * @param uds unidades
     * @param dto descuento
     * @param partialTotal total parcial del producto
     * @param parentID identificador de la línea padre del Item
     */
    public Item(int IDLine, String name, Double price, String description, Double uds, Double dto, double partialTotal, String parentID){
        this.idLine = IDLine;
        this.name = name;
        this.price = price;
        this.description = description;
        this.uds = uds;
        this.dto = dto;
        this.partialTotal = partialTotal;
        this.dtoApplied = false;
        this.parentID = parentID;

    }

    public Item(int IDLine, String name, Double price, String description, Double uds, int dto, double partialTotal, String parentID, boolean dtoApplied){
        this.idLine = IDLine;
        this.name = name;
        this.price = price;
        this.description = description;
        this.uds = uds;
        this.dto = dto;
        this.partialTotal = partialTotal;
        this.dtoApplied = dtoApplied;
        this.parentID = parentID;
    }

    /**
     * Método para obtener el nombre del Item
     * @return nombre del Item
     */
    public String getName() {
        return name;
    }

    /**
     * Método para indicar el nombre del Item
     * @param name nombre del Item
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Método para obtener el precio del Item
     * @return precio del Item
     */
    public Double getPrice() {return this.price;}

    public boolean isPriceDecimal(){
        if(Utilities.tieneParteDecimal(price))
            return true;
        else
            return false;
    }

    public double getPartialTotal() {return this.partialTotal;}

    public void setPartialTotal(double partialTotal) {this.partialTotal = partialTotal;}

    /**
     * Método para indicar el precio del Item
     * @param price precio del Item
     */
    public void setPrice(Double price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Double getUds() {return this.uds;}

    public void setUds(Double uds) {
        this.uds = uds;
    }


    public Double getDto() {
        return dto;
    }

    public void setDto(int dto){
        this.dto = dto;
    }

    public boolean isDtoApplied() {
        return dtoApplied;
    }

    public void setDtoApplied() {
        this.dtoApplied = true;
    }

    public int getIDLine(){
        return idLine;
    }

    public String getParentID() {
        return parentID;
    }

    /**
     *\brief Método para añadir un extra a un producto particular
     * @param extra objeto de la clase Item cn los datos de ese extra
     */
    public void setExtra(Item extra) {
        // An empty list counts as no extras and is replaced by a new list.
        if(hasExtras()){
            this.extras.add(extra);
        }
        else{
            extras = new ArrayList<Item>();
            this.extras.add(extra);
        }
    }

    /**
     *\brief Método para añadir uno o varios extras a un producto particular
     * @param extra objeto de la clase Item cn los datos de esos extras
     */
    public void setExtra(ArrayList<Item> extra) {
        if(hasExtras()){
            for(Item complement : extra){
                this.extras.add(complement);
            }

        } else{
            extras = new ArrayList<Item>();
            this.extras.addAll(extra);
        }
    }

    public Item getExtraPos(int pos) {
        return extras.get(pos);
    }

    /**
     * Returns true once pos is past the last extra.
     */
    public boolean nextExtra(int pos) {
        return pos >= extras.size();
    }

    public int numExtras(){
        // Safe when no extras list exists yet, unlike getExtraPos and removeExtra(int).
        return (extras != null)? extras.size() : 0;
    }

    public boolean hasExtras() { return !(extras == null || extras.size() == 0); }
    public boolean hasParent(){
        return (parentID != null) && (!parentID.isEmpty()) ;
    }

    public String toString(){
        // Fields are comma-separated with no escaping, so a name or description containing a comma
        // cannot be split back reliably.
        return idLine + "," + parentID + ',' + name + ',' + price + ',' + description + ',' + uds + ',' + dto + ',' + partialTotal;
    }

    /**
     * Every call sets dto. The first call appends "- p%" to the description; later calls only
     * rewrite the text after the first hyphen. Example: "COLA" becomes "COLA- 10%", and then
     * modifyDto("20") gives "COLA- 20%". A description such as "A-B- 10%" becomes "A- 20%".
     */
    public void modifyDto(String percentage){

        if(isDtoApplied()) {
            this.dto = Double.parseDouble(percentage);
            String result = this.description.split("-")[0];
            result = result.concat("- ");
            result = result.concat(percentage);
            result = result.concat("%");
            this.description = result;
        }
        else {
            this.dto = Double.parseDouble(percentage);
            setDtoApplied();
            this.description = this.description.concat("- ");
            this.description = this.description.concat(percentage);
            this.description = this.description.concat("%");
        }
    }

    /**
     * Synchronized so quantity and total change together for other synchronized callers. The
     * getters are not synchronized.
     */
    public synchronized void modifyItem(double uds, double partialTotal){
        setUds(uds);
        setPartialTotal(partialTotal);
    }

    public synchronized void modifyItem(double uds, double price,double partialTotal){
        setUds(uds);
        setPartialTotal(partialTotal);
        setPrice(price);
    }
    public Bundle itemToBundle(){
        Bundle item = new Bundle();
        item.putString("ID", String.valueOf(idLine));
        item.putString("PRODUCT", name);
        item.putString("PRICE", String.valueOf(price));
        item.putString("DESCRIPTION", description);
        item.putString("QUANTITY", String.valueOf(uds));
        item.putString("PARENT_ID", parentID);
        // Numbers are written as double text, so DTO 10 becomes "10.0" and QUANTITY 2 becomes
        // "2.0".
        item.putString("DTO", String.valueOf(dto));
        item.putString("TOTALPARTIAL", String.valueOf(partialTotal));
        return item;
    }

    public void removeExtra(int pos) {
        this.extras.remove(pos);
    }
    public void removeExtras() {
        if(this.extras !=null)
            this.extras.clear();
    }
    /**
     * Removes every extra whose description matches ignoring case, not just the first.
     * iterator.remove keeps the loop valid while deleting.
     */
    public void removeExtra(String extra) {
        Iterator<Item> iterator = this.extras.iterator();
        while (iterator.hasNext()) {
            if(iterator.next().getDescription().equalsIgnoreCase(extra))
                iterator.remove();
        }
    }
}
