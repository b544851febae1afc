/*
 * Holds data for a grouped list of Bluetooth entries: an array of group titles and a map from an
 * integer key to a linked list of BluetoothInfo.
 */
package com.talrenia.yk_printer_test.model;

import java.util.LinkedList;
import java.util.Map;

public class BluetoothBean {
    private Map<Integer, LinkedList<BluetoothInfo>> child;
    private String[] group;

    public Map<Integer, LinkedList<BluetoothInfo>> getChild() {
        return child;
    }

    public void setChild(Map<Integer, LinkedList<BluetoothInfo>> child) {
        this.child = child;
    }

    public String[] getGroup() {
        return group;
    }

    public void setGroup(String[] group) {
        this.group = group;
    }


}
