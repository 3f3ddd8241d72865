package com.fenlanix.bluetooth.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.quadaza.mowbly.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Manages access to a Bluetooth printer in a Bluetooth-enabled Android environment
 * abstracting all Bluetooth-specific functionality.
 *
 */
public class BluetoothPrinter {

    protected static final String TAG = "BluetoothPrinter";

    protected static final Logger logger = Logger.getLogger();

    BluetoothDevice        btDev;
    BluetoothSocket        btSocket;
    BluetoothAdapter       btAdapt;
    OutputStream           sendStream;
    private InputStream receiveStream;

    private String CompanyName="Example Corp";
    private String SDK_Vesion="1.0.11";
    private boolean isConnected = false;


    public PrinterType currentPrintType;

    final String SPP_UUID = "00001101-0000-1000-8000-00805f9b34fb";

    private String friendName="";
    private String macAddress = "";


    public BluetoothPrinter(String printerName) {
        // Look up the bonded device whose name starts with the given value.
        btDev = DiscoveredPrinter.getPrinter(printerName);
        btDev.getName();
        // macAddress holds the matched device's real address, not the argument.
        this.macAddress = btDev.getAddress();
    }


    /**
     * Closes the connection to the connected printer.
     *
     * @return Result of the operation. 0 indicates success. Any negative number indicates a failure.
     */
    public int close() {
        try {
            if (btSocket != null) {
                btSocket.close();
            }
        } catch (IOException e) {
            logger.error(TAG, "Error closing connection - " + e.getLocalizedMessage());
        }

        // Reported as disconnected, returning 0, even when closing the socket threw.
        isConnected = false;
        return 0;
    }

    /**
     * Builds a fixed 15-byte header followed by the barcode text.
     */
    public byte[] getBarcode(String barcode) {
        byte []header ={0x1d,0x48,0x02,0x1d,0x77,0x02,0x1d,0x68,0x40,0x1d,0x6b,0x49,0x0a,0x7b,0x42};
        byte []barcodeByteArr = new byte[barcode.length()+15];
        // Index 12 holds the text length plus 2 as one byte: "12345" gives 7 and a 20-byte result.
        // Lengths over 253 wrap in that byte.
        header[12] = (byte) (barcode.length()+2);

        for(int i=0;i<15;i++) {
            barcodeByteArr[i] = header[i];
        }

        for (int i=0;i<barcode.length();i++) {
            // Each char keeps only its low 8 bits.
            barcodeByteArr[i+15] = (byte) barcode.charAt(i);
        }

        return barcodeByteArr;
    }

    /**
     * Returns company name
     *
     * @return Name of the company
     */
    public String getCompanyName() {
        return this.CompanyName;
    }


    public PrinterType getCurrentPrintType() {
        return currentPrintType;
    }

    /**
     * Retuns friendly name of the connected device.
     *
     * @return Name of the bluetooth device
     */
    public String getFriendName() {
        return this.friendName;
    }

    /**
     * Returns MAC address of the connected printer.
     *
     * @return Device address
     */
    public String getMacAddress() {
        return this.macAddress;
    }

    /**
     * Returns SDK version
     *
     * @return SDK version
     */
    public String getSDK_Vesion() {
        return this.SDK_Vesion;
    }

    /**
     * Indicates whether the printer is connected.
     *
     * @return <code>true</code> if the printer is connected <code>false</code> otherwise.
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Open printer connection.
     *
     * @return Result of the operation. 0 indicates success. Any negative number indicates a failure.
     */
    public int open() {
        // Codes: -1 method missing, -2 bad argument, -3 access denied, -4 the call threw, -5
        // connect failed.
        int retVal = 0;
        UUID uuid = UUID.fromString(SPP_UUID);
        Class<?> clazz;
        Class<?>[] paramTypes;
        try {
            clazz = btDev.getClass();
            paramTypes = new Class<?>[]{Integer.TYPE};
            // createRfcommSocket is not in the public BluetoothDevice API, so it is looked up
            // reflectively; this connects on RFCOMM channel 1 directly.
            Method m = clazz.getMethod("createRfcommSocket", paramTypes);
            Object[] params = new Object[]{Integer.valueOf(1)};
            btSocket = (BluetoothSocket) m.invoke(btDev, params);
            btSocket.connect();
        } catch (NoSuchMethodException e) {
            logger.error(TAG, "Error opening printer - " + e.getLocalizedMessage());
            retVal = -1;
        } catch (IllegalArgumentException e) {
            logger.error(TAG, "Error opening printer - " + e.getLocalizedMessage());
            retVal = -2;
        } catch (IllegalAccessException e) {
            logger.error(TAG, "Error opening printer - " + e.getLocalizedMessage());
            retVal = -3;
        } catch (InvocationTargetException e) {
            logger.error(TAG, "Error opening printer - " + e.getLocalizedMessage());
            retVal = -4;
        } catch (IOException e) {
            logger.error(TAG, "Error opening printer - " + e.getLocalizedMessage());
            retVal = -5;
        }

        // isConnected turns true only on success; a failure leaves it unchanged.
        if (retVal == 0) {
            isConnected = true;
        }

        return retVal;
    }

    /**
     * Receives data from the printer and returns it.
     *
     * @return Data received from the printer
     */
    public byte []receive() {
        // Null is returned when reading from the socket fails.
        byte[] src = null;

        try {
            receiveStream = btSocket.getInputStream();
            int status = receiveStream.available();
            // Spins until bytes are available, so this call does not return while the printer
            // sends nothing.
            while (status <= 0) {
                status = receiveStream.available();
            }

            if (status > 0) {
                src = new byte[status];
                receiveStream.read(src);
            }

        } catch (IOException e) {
            logger.error(TAG, "Error receiving - " + e.getLocalizedMessage());
        }

        return src;
    }

    /**
     * Sends the data to the printer.
     *
     * @param msg String containing the data
     * @return Result of the operation. 0 indicates success. Any negative number indicates a failure.
     */
    public int send(String msg) {
        int retVal = 0;
        try {
            sendStream = btSocket.getOutputStream();
            // Text is encoded as Big5; characters Big5 cannot represent are replaced by getBytes.
            // A missing charset throws an IOException subtype and also yields -2.
            sendStream.write(msg.getBytes("big5"));
            sendStream.flush();
        } catch (IOException e) {
            logger.error(TAG, "Error sending - " + e.getLocalizedMessage());
            retVal = -2;
        }

        return retVal;
    }


    public int send(byte[] msg) {
        int retVal = 0;
        try {
            sendStream = btSocket.getOutputStream();
            sendStream.write(msg);
            sendStream.flush();

        } catch (IOException e) {
            logger.error(TAG, "Error sending - " + e.getLocalizedMessage());
            retVal = -2;
        }

        return retVal;
    }

    public void setCurrentPrintType(PrinterType currentPrintType) {
        this.currentPrintType = currentPrintType;
    }
}
