/*
 * Holds the list of ItemContentBean rows that ServletUtilities builds for the item monitor page.
 * The getters return an empty list or 0 instead of null when no list is set.
 */
package org.lantario.soa.util;

import java.util.ArrayList;
import java.util.List;

public class ItemListBean {
    protected List itemList = null;
    
    public ItemListBean() {
    }
    
    public ItemListBean(List list) {
        setItemList(list);
    }
    
    /**
     * @param list a list of ItemContentBean
     */
    public void setItemList(List list) {
        
        // A null list becomes an empty list, so later getters see size 0.
        if (list == null) {
            itemList = new ArrayList();
            return;
        }
        
        // Only the first element's type is checked. If it is not an ItemContentBean, the call does
        // nothing and the previous list, possibly still null, stays.
        if (list.size() != 0 && !(list.get(0) instanceof ItemContentBean)) {
            return;
        }
            
        this.itemList = list;
    }
    
    /**
     * @return a list of ItemContentBean
     */
    public List getItemsList() {
        if (itemList == null) {
            // When no list is set, this returns a fresh list each time, so anything added to it is
            // not kept.
            return new ArrayList();
        }
        return itemList;
    }

    public int getSize() {
        if (this.itemList == null) {
            return 0;
        }        
        return itemList.size();
    }

	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append(getClass().getName());
		buf.append(":[");

		// For two items the result reads org.lantario.soa.util.ItemListBean:[a,b], with each
		// element's own toString.
		if (itemList == null) {
			buf.append("null");
		}
		else {			
			int size = itemList.size();
			for (int i=0; i<size; i++) {
				if (i > 0) {
					buf.append(",");
				}
				buf.append(itemList.get(i).toString());
			}
		}
		buf.append("]");
		return buf.toString();
	}
}
