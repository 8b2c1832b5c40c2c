/*
 * The port-level interface: open on a connection, bulk read and write, line settings and modem
 * lines. CommonUsbSerialDriver implements it together with UsbSerialDriver.
 */
package com.melnovex.lib.usb.serial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB adapter.
 *
 * Stop bits are counted as written: 1 or 2, and 3 for one and a half. Parity is numbered as USB
 * CDC line coding numbers it: 0 none, 1 odd, 2 even, 3 mark, 4 space.
 */
public interface UsbSerialPort {

	/**
	 * Only this parity has a named constant; other codes are passed as plain numbers.
	 */
	int PARITY_NONE = 0;

	UsbSerialDriver getDriver();

	/**
	 * Throws if the port is already open; if setup fails, the connection passed in is closed.
	 */
	void open(UsbDeviceConnection connection) throws IOException;

	void close() throws IOException;

	void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

	/** Reads what has arrived into dest, waiting at most timeoutMillis; returns the byte count. */
	int read(byte[] dest, int timeoutMillis) throws IOException;

	/** Writes src, waiting at most timeoutMillis; returns the byte count written. */
	int write(byte[] src, int timeoutMillis) throws IOException;

	boolean getCTS() throws IOException;

	boolean getRI() throws IOException;

	void setDTR(boolean value) throws IOException;

	void setRTS(boolean value) throws IOException;
}
