package com.fenlanix.bluetooth.android;

import android.bluetooth.BluetoothDevice;

import java.util.Map;

class DiscoveredPrinter {
    String address;
    String friendName;

    public DiscoveredPrinter(String address, String friendName) {
        this.address = address;
        this.friendName = friendName;
    }

    /**
     * Case-insensitive prefix match on the device name. HashMap order is unspecified, so with
     * several matches any of them may be returned. With no match, or none bonded, null.
     */
    protected static BluetoothDevice getPrinter(String name) {
        Map<String, BluetoothDevice> availableDevices = BluetoothDiscover.findPrinters();
        BluetoothDevice btDev = null;
        for (Map.Entry<String, BluetoothDevice> eachDevice : availableDevices.entrySet()) {
            btDev = eachDevice.getValue();
            String discoveredName = btDev.getName().toLowerCase();
            name = name.toLowerCase();
            if (discoveredName.startsWith(name)) {
                return btDev;
            }
        }
        return null;
    }

    public String getAddress() {
        return address;
    }

    public String getFriendName() {
        return friendName;
    }

    public void setAddress(String Address) {
        this.address = Address;
    }

    public void setFriendName(String FriendName) {
        this.friendName = FriendName;
    }
}
