/*
 * Checks, without any screen, the rules that order lines and amounts rest on: how an Item reads
 * its quantity and discount from a JSON line, how Utilities formats amounts in Spanish style, how
 * an Item's text line splits back into an equal Item, and the order in which the JSON helpers
 * return their values.
 */
package com.example.desarrollo.proyecto_visor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;

/** Item's parsing and discounts, and the Utilities rules that the screens and servers rest on. */
public class RulesTest {

    /**
     * A line priced at 1.5 with a total of 3 and an empty PARENT_ID; only the quantity varies.
     */
    private static JSONObject line(String quantity) throws Exception {
        return new JSONObject("{\"ID\":\"7\",\"PRODUCT\":\"cola\",\"PRICE\":\"1.5\",\"DESCRIPTION\":\"Cola\","
                + "\"QUANTITY\":\"" + quantity + "\",\"PARENT_ID\":\"\",\"DTO\":\"0\",\"TOTALPARTIAL\":\"3\"}");
    }

    @Test
    public void aBadQuantityFallsBackToOneOnlyOnTheFirstConstructor() throws Exception {
        // The one-argument constructor turns an unparseable quantity into 1, while the
        // two-argument one lets the NumberFormatException through.
        assertEquals(1.0, new Item(line("dos")).getUds(), 0);
        assertEquals(0.25, new Item(line("0.25")).getUds(), 0);
        assertThrows(NumberFormatException.class, () -> new Item(line("dos"), 3));
    }

    @Test
    public void modifyDtoAppendsOnceThenRewritesTheSuffix() throws Exception {
        Item item = new Item(line("2"));
        // The first discount appends "- 10%" to "Cola"; the second replaces that suffix instead of
        // adding another.
        item.modifyDto("10");
        assertEquals("Cola- 10%", item.getDescription());
        item.modifyDto("20");
        assertEquals("Cola- 20%", item.getDescription());
        assertEquals(20.0, item.getDto(), 0);
    }

    @Test
    public void amountsReadAsTheCustomerExpects() {
        assertEquals("12", Utilities.formatCorrectDecimals(12));
        assertEquals("12,50", Utilities.formatCorrectDecimals(12.5));
        assertEquals("12,00", Utilities.format2Decimales(12));
        // formateaMiles counts digits leftward from the comma, so "1234,50" gains a point after
        // the "1".
        assertEquals("1.234,50", Utilities.formateaMiles("1234,50"));
        assertEquals("1.234.567", Utilities.formateaMiles("1234567"));
        assertEquals(0, Utilities.countDecimals(2.0));
        assertEquals(3, Utilities.countDecimals(0.125));
    }

    @Test
    public void aLineSplitsBackIntoTheItemItCameFrom() throws Exception {
        Item item = new Item(line("2"));
        // getDataLine keeps empty fields, so the empty parent ID comes back as "" and both items
        // print the same.
        Item copy = Utilities.createItemFromData(Utilities.getDataLine(item.toString(), ","));
        assertEquals(item.toString(), copy.toString());
        assertEquals("", copy.getParentID());
    }

    @Test
    public void jsonMessagesGiveTheirValuesInTheServersOrder() throws Exception {
        assertEquals("0,3,1.50,4.05,%10,1", Utilities.useJSONModify(new JSONObject(
                "{\"LINE\":\"0\",\"QUANTITY\":\"3\",\"PRICE\":\"1.50\",\"TOTALPARTIAL\":\"4.05\",\"DTO\":\"10\",\"ID\":\"1\"}")));
        // With SWITCHER present, the four colours come in SWITCHER, TITLE, LIST, PAY order,
        // whatever the key order in the JSON.
        assertArrayEquals(new String[]{"s", "t", "l", "p"}, Utilities.useJSONColorBackground(new JSONObject(
                "{\"PAY\":\"p\",\"LIST\":\"l\",\"TITLE\":\"t\",\"SWITCHER\":\"s\"}")));
        assertArrayEquals(new String[]{"t", "i", "p"}, Utilities.useJSONColorBackground(new JSONObject(
                "{\"PAY\":\"p\",\"ITEM\":\"i\",\"TITLE\":\"t\"}")));
        assertArrayEquals(new String[]{"t", "i", "p", "l"}, Utilities.useJSONColorText(new JSONObject(
                "{\"LIST\":\"l\",\"PAY\":\"p\",\"ITEM\":\"i\",\"TITLE\":\"t\"}")));
    }
}
