/*
 * Mutable holder for one item's name, price, quantity and last-update time; the price is kept as
 * text, not as a number.
 */
package org.lantario.soa.util;

import java.sql.Timestamp;

public class ItemContentBean {
    protected String name = null;
    protected String price = null;
    protected int quantity = 0;
    protected Timestamp lastUpdate = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public Timestamp getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Timestamp lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * For a new bean this gives
     * org.lantario.soa.util.ItemContentBean:[name=null,price=null,quantity=0,lastUpdate=null]; on
     * a subclass, getClass gives the subclass's name.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName());
        buf.append(":[name=").append(name);
        buf.append(",price=").append(price);
        buf.append(",quantity=").append(quantity);
        buf.append(",lastUpdate=").append(lastUpdate);
        buf.append("]");
        return buf.toString();
    }
}
