/*
 * Holds the connection and bulk endpoints that the chip drivers share, plus the open and close,
 * bulk read and write, and control transfer helpers they build on. open() gets a connection from
 * UsbManager. open(connection) stores it and calls the subclass's openInterfaces, which claims
 * interfaces through claim or claimBulk and sets mReadEndpoint and mWriteEndpoint. Every transfer
 * goes through connection(), so all I/O fails with IOException until open succeeds and again after
 * close. close only clears the connection, so the same object can be opened again.
 */
package com.melnovex.lib.usb.serial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

/**
 * What the drivers here share. Each adapter they drive has one serial port, so a driver is its
 * own port: it holds the connection and the bulk endpoints the port reads and writes.
 */
public abstract class CommonUsbSerialDriver implements UsbSerialDriver, UsbSerialPort {

	/**
	 * The timeout of every control transfer made by controlOut and controlIn.
	 */
	protected static final int USB_TIMEOUT_MILLIS = 5000;

	private final UsbManager mUsbManager;
	protected final UsbDevice mDevice;
	/**
	 * Null while closed; open sets it and close clears it.
	 */
	private UsbDeviceConnection mConnection = null;
	protected UsbEndpoint mReadEndpoint;
	protected UsbEndpoint mWriteEndpoint;

	protected CommonUsbSerialDriver(UsbManager usbManager, UsbDevice device) {
		mUsbManager = usbManager;
		mDevice = device;
	}

	@Override
	public UsbDevice getDevice() {
		return mDevice;
	}

	@Override
	public UsbSerialPort getPorts() {
		// The driver is its own single port, so getPorts and getDriver return the same object.
		return this;
	}

	@Override
	public UsbSerialDriver getDriver() {
		return this;
	}

	@Override
	public void open() throws IOException {
		// openDevice returns null when the app lacks permission for the device or the device
		// cannot be opened.
		UsbDeviceConnection connection = mUsbManager.openDevice(mDevice);
		if (connection == null)
			throw new IOException("Could not open " + mDevice.getDeviceName());
		open(connection);
	}

	@Override
	public void open(UsbDeviceConnection connection) throws IOException {
		// A second open without a close is refused, and the connection passed in is left
		// untouched.
		if (mConnection != null)
			throw new IOException("Already open");
		mConnection = connection;
		// If interface setup fails, the connection is closed and cleared, so a retry starts fresh.
		try {
			openInterfaces();
		}
		catch (IOException e) {
			close();
			throw e;
		}
	}

	/** Claims the adapter's interfaces, finds its endpoints and readies the chip. */
	protected abstract void openInterfaces() throws IOException;

	@Override
	public void close() throws IOException {
		// Clearing the field before closing makes a second close do nothing.
		UsbDeviceConnection connection = mConnection;
		mConnection = null;
		if (connection != null)
			connection.close();
	}

	protected UsbDeviceConnection connection() throws IOException {
		UsbDeviceConnection connection = mConnection;
		if (connection == null)
			throw new IOException("Port not open");
		return connection;
	}

	@Override
	public int read(byte[] dest, int timeoutMillis) throws IOException {
		long start = System.nanoTime();
		int length = connection().bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis);
		// Android fails a timed-out transfer and one to a device that is gone alike, but the
		// second fails at once.
		if (length < 0 && (System.nanoTime() - start) / 1000000 < timeoutMillis / 2)
			throw new IOException("Read failed: device gone");
		// A failure after half the timeout or more counts as a timeout and reads 0 bytes. With a
		// timeout of 50, a failure after 10 ms throws and one after 40 ms returns 0. A timeout of
		// 0 or 1 halves to 0, so a failure then never throws.
		return Math.max(length, 0);
	}

	@Override
	public int write(byte[] src, int timeoutMillis) throws IOException {
		// A negative result throws; a short count is returned as is and is not retried.
		int length = connection().bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis);
		if (length < 0)
			throw new IOException("Write of " + src.length + " bytes failed");
		return length;
	}

	@Override
	public void setGPIO2(int value) throws IOException {
		// Drivers without GPIO keep this; ProlificSerialDriver overrides both GPIO methods.
		throw new IOException(getClass().getSimpleName() + " has no GPIO");
	}

	@Override
	public void setGPIO3(int value) throws IOException {
		throw new IOException(getClass().getSimpleName() + " has no GPIO");
	}

	protected void claim(UsbInterface usbInterface) throws IOException {
		// With force true, Android detaches any kernel driver bound to the interface before
		// claiming it.
		if (!connection().claimInterface(usbInterface, true))
			throw new IOException("Could not claim interface " + usbInterface.getId());
	}

	/** Claims the interface that holds the bulk endpoints, and takes them to read and write. */
	protected void claimBulk(UsbInterface usbInterface) throws IOException {
		// The interface is claimed first, then the endpoints are looked up; findEndpoint throws if
		// either direction is missing.
		claim(usbInterface);
		mReadEndpoint = findEndpoint(usbInterface, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_IN);
		mWriteEndpoint = findEndpoint(usbInterface, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_OUT);
	}

	protected static UsbEndpoint findEndpoint(UsbInterface usbInterface, int type, int direction)
			throws IOException {
		// Returns the first endpoint that matches both type and direction.
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == type && endpoint.getDirection() == direction)
				return endpoint;
		}
		throw new IOException("No endpoint of type " + type + " on interface " + usbInterface.getId());
	}

	/** Sends a control request that carries no data in, failing when the device refuses it. */
	protected void controlOut(int requestType, int request, int value, int index, byte[] data)
			throws IOException {
		// A null data array sends a request with no data stage.
		int length = data == null ? 0 : data.length;
		int result = connection().controlTransfer(requestType, request, value, index, data, length,
				USB_TIMEOUT_MILLIS);
		if (result < 0)
			throw new IOException("Control request " + request + " failed: " + result);
	}

	/** Reads a control request's answer of the given length. */
	protected byte[] controlIn(int requestType, int request, int value, int index, int length)
			throws IOException {
		byte[] data = new byte[length];
		// Direction IN is ORed in here, so callers pass the same request type as they would to
		// controlOut.
		int result = connection().controlTransfer(requestType | UsbConstants.USB_DIR_IN, request,
				value, index, data, length, USB_TIMEOUT_MILLIS);
		// An answer shorter than asked for fails the same way as an error code.
		if (result != length)
			throw new IOException("Control request " + request + " failed: " + result);
		return data;
	}

	/** The stop-bit code of USB CDC line coding, which the FTDI data format shares. */
	protected static int stopBitsCode(int stopBits) throws IOException {
		// Maps UsbSerialPort's stop-bit counts (3 meaning one and a half) to the codes 0, 1 and 2.
		// Any other count, 0 included, throws before a request is sent.
		switch (stopBits) {
		case 1:
			return 0;
		case 3:
			return 1;
		case 2:
			return 2;
		default:
			throw new IOException("Invalid stop bits: " + stopBits);
		}
	}
}
