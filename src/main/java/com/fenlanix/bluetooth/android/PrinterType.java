/*
 * A single-value enumeration of printer models, whose only constant is T5.
 */
package com.fenlanix.bluetooth.android;

/**
 * Printer models a BluetoothPrinter can drive.
 */
public enum PrinterType {
	T5
}
