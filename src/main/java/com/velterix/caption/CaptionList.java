/*
 * Keeps an ordered list of string key-value pairs with unique keys, searched linearly;
 * out-of-range positions give null or false instead of throwing.
 */
package com.velterix.caption;

import java.util.ArrayList;
import java.util.List;

public class CaptionList {
    private List<Entry> items;
    private static class Entry {
        public String key;
        public String value;
        public Entry(String key, String value) { this.key = key; this.value = value; }
    }
    public CaptionList() { items = new ArrayList<Entry>(); }

    public String getValueAt(int position) {
        if (position >= size()) return null;
        if (position < 0) return null;
        return items.get(position).value;}

    /**
     * A missing key gives index -1, which getValueAt turns into null.
     */
    public String getValue(String key) { return getValueAt(indexOfKey(key));
    }

    public void clear() { items.clear(); }

    public void put(String key, String value) {
        // Removing first keeps keys unique, and re-putting a key moves it to the end: after put a,
        // put b, put a, the order is b, a.
        remove(key); items.add(new Entry(key, value));
    }

    public int size() { return items.size(); }

    public int indexOfKey(String key) {
        for (int i = 0; i < size(); i++) {
            if (getKeyAt(i).equals(key)) return i;
        }
        return -1;
    }

    public String getKeyAt(int position) {
        if (position >= size()) return null;
        if (position < 0) return null;
        return items.get(position).key;
    }

    public boolean removeAt(int position) {
        if (position >= size()) return false;
        if (position < 0) return false;
        items.remove(position);
        return true;
    }
    public boolean remove(String key) {
        return removeAt(indexOfKey(key));
    }
}
