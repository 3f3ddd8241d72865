/*
 * Sends text, raw bytes or a barcode to a named Bluetooth printer, one call each. Each call builds
 * a BluetoothPrinter from the name by matching a bonded device, opens it, and writes only if open
 * returned 0. It then pauses 300 ms, closes, and pauses again. A name that matches no bonded
 * device makes the constructor throw, so the call returns -1.
 */
package com.fenlanix.bluetooth.android;

import com.quadaza.mowbly.log.Logger;

public class iPrinter {

    protected static final String TAG = "BluetoothIPrinter";
    protected static final Logger logger = Logger.getLogger();

    /**
     * Printable ASCII (32 to 126) and the range 65377 to 65439 count as one column, and every
     * other char counts as two, so "AB中" gives 4.
     */
    private static int getLength(String s) {
        int l = 0;
        char acs[] = s.toCharArray();
        for(int i = 0; i < acs.length; i++)
            if(65377 <= acs[i] && acs[i] <= 65439 || 32 <= acs[i] && acs[i] <= 126)
                l++;
            else
                l += 2;
        return l;
    }

    /**
     * Opens a fresh connection per call. Returns the open's failure code, else the send's result
     * (0 when sent); a lookup or connection error that throws returns -1.
     */
    public static int send(String printerName, String str) {

        // Stays -1 unless every step up to and including the final pause finishes without
        // throwing.
        int success = -1;

        try {
            BluetoothPrinter btPrinter = new BluetoothPrinter(printerName);
            btPrinter.setCurrentPrintType(PrinterType.T5);

            // open returns 0 or a negative code; a failure code is passed back unchanged and
            // nothing is written.
            int sent = btPrinter.open();
            if (sent == 0)
                sent = btPrinter.send(str);

            try {
                // This pause runs even when open failed, and an interrupt here is only logged, so
                // close still happens.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                logger.error(TAG, "Error sending - " + e.getLocalizedMessage());
            }

            btPrinter.close();
            // An interrupt during this pause goes to the outer catch, so -1 is returned even if
            // the data went out.
            Thread.sleep(300);
            success = sent;
        } catch (Exception e) {
            // Failures are reported through the return value.
        }

        return success;
    }

    /**
     * Same cycle as the String overload, but the bytes are written as given, with no encoding
     * step.
     */
    public static int send(String printerName, byte[] data) {

        int success = -1;

        try {
            BluetoothPrinter btPrinter = new BluetoothPrinter(printerName);
            btPrinter.setCurrentPrintType(PrinterType.T5);

            int sent = btPrinter.open();
            if (sent == 0)
                sent = btPrinter.send(data);

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                logger.error(TAG, "Error sending - " + e.getLocalizedMessage());
            }

            btPrinter.close();
            Thread.sleep(300);
            success = sent;
        } catch (Exception e) {
            // Failures are reported through the return value.
        }

        return success;
    }


    public static int sendBarcode(String printerName, String str) {
        int success = -1;

        try {
            BluetoothPrinter btPrinter = new BluetoothPrinter(printerName);
            btPrinter.setCurrentPrintType(PrinterType.T5);

            int sent = btPrinter.open();
            if (sent == 0) {
                // The command bytes are built from str only after a successful open.
                byte []bArr = btPrinter.getBarcode(str);
                sent = btPrinter.send(bArr);
            }

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                logger.error(TAG, "Error sending barcode - " + e.getLocalizedMessage());
            }

            btPrinter.close();
            Thread.sleep(300);
            success = sent;
        } catch (Exception e) {
            // Failures are reported through the return value.
        }

        return success;
    }


    /**
     * Gives the same result as getLength, e.g. 4 for "AB中".
     */
    private static int getDisplayWidth(String s) {
        int l = 0;
        char acs[] = s.toCharArray();
        for(int i = 0; i < acs.length; i++)
            if(65377 <= acs[i] && acs[i] <= 65439 || 32 <= acs[i] && acs[i] <= 126)
                l++;
            else
                l += 2;
        return l;
    }

}
