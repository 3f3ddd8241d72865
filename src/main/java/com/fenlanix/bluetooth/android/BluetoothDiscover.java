package com.fenlanix.bluetooth.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class BluetoothDiscover {

	/**
	 * Returns the bonded devices, which in some printers can be used as printers.
	 *
	 * @return Map of devices
	 */
	static Map<String, BluetoothDevice> findPrinters() {
		Map<String, BluetoothDevice> pairedDevices = new HashMap<String, BluetoothDevice>();
		BluetoothAdapter btAdapt = BluetoothAdapter.getDefaultAdapter();
		// Only bonded devices are listed; no discovery scan runs.
		Set<BluetoothDevice> availableDevices = btAdapt.getBondedDevices();
		if (availableDevices.size() > 0) {
			for (BluetoothDevice device : availableDevices) {
				String address = device.getAddress();
				if (pairedDevices == null || !pairedDevices.containsKey(address)) {
					// Keyed by MAC address, so each device appears once; the map is empty when
					// nothing is bonded.
					pairedDevices.put(address, device);
				}
			}
		}
		return pairedDevices;
	}

}
