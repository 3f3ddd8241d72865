/*
 * Exposes two page-callable methods: one sends text to a named Bluetooth printer through
 * iPrinter.send and maps its return code to a Response, the other lists the devices bonded to the
 * default Bluetooth adapter as JSON objects. Each call builds and returns its own Response; no
 * state is kept between calls.
 */
package com.quadaza.mowbly.android.feature;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenlanix.bluetooth.android.iPrinter;

import java.util.Set;

public class BluetoothPrinterFeature extends BaseFeature {
	
	public static final String NAME = "bluetoothprinter";
	
	public BluetoothPrinterFeature() {
		super(NAME);
	}
	
	
	/**
	 * Sends the message to the named printer.
	 * 
	 * @param printerName
	 * @param message
	 * @param options {}
	 * @param callbackId
	 * @return {@link Response}
	 */
	@Method(
			args = {
				@Argument(name="printerName", type=String.class),
				@Argument(name="message", type=String.class),
			    @Argument(name="options", type=JsonObject.class)
			},
			async=true,
			callback=true
		)
	public Response print(String printerName, String message, JsonObject options, String callbackId) {
		int retCode;
		// Two newlines are appended before sending, so a message "Hi" is sent as "Hi\n\n".
		retCode = iPrinter.send(printerName, new StringBuilder(message).append("\n\n").toString());
		Response response = new Response();
		// Only a return code of 0 counts as success; any other value gives code -1 with a connect
		// error.
		if (retCode == 0) {
			response.setCode(1);
			response.setResult(true);
		} else {
			response.setCode(-1);
			response.setError("Failed to connect");
		}
		return response;
	}
	
	@Method(
			args = {},
			async = true
			)
	public Response getPairedDevices(){
		Response response = new Response();
		// Code 1 is set before listing, so no bonded devices still succeeds with an empty array.
		response.setCode(1);
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		
		JsonArray devices = new JsonArray();
		for(BluetoothDevice bt : pairedDevices) {
			JsonObject jObj = new JsonObject();
			jObj.addProperty("name", bt.getName());
			jObj.addProperty("address",bt.getAddress());
			// The platform's integer bond state is stored as a number.
			jObj.addProperty("bondState", bt.getBondState());
			devices.add(jObj);
		}
		response.setResult(devices);
		return response;
	}

}
