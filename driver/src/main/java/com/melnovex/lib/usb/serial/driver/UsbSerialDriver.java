/*
 * The interface every driver from UsbSerialProber implements. Besides open and close, it repeats
 * the port's line calls, so a caller can work through the driver alone.
 */
package com.melnovex.lib.usb.serial.driver;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

/**
 * A driver for one attached USB serial adapter. Its port is opened through the UsbManager the
 * prober was given (open()) or on a connection the caller opened (getPorts().open(connection)).
 */
public interface UsbSerialDriver {

	UsbDevice getDevice();

	/** The adapter's one serial port. */
	UsbSerialPort getPorts();

	/** Opens the device and its port. */
	void open() throws IOException;

	/** Closes the port and the device. */
	void close() throws IOException;

	/**
	 * Takes the same arguments as UsbSerialPort.setParameters, with its stop-bit and parity
	 * numbering.
	 */
	void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

	boolean getCTS() throws IOException;

	boolean getRI() throws IOException;

	void setDTR(boolean value) throws IOException;

	void setRTS(boolean value) throws IOException;

	/** Drives the adapter's GPIO2 pin high (non-zero) or low; throws where the chip has none. */
	void setGPIO2(int value) throws IOException;

	/** Drives the adapter's GPIO3 pin high (non-zero) or low; throws where the chip has none. */
	void setGPIO3(int value) throws IOException;
}
