/*
 * Drives a USB CDC ACM adapter on top of CommonUsbSerialDriver's connection and bulk I/O. probe
 * picks devices by their interface classes. openInterfaces claims the control and data interfaces
 * and keeps the control interface's number and its interrupt endpoint; every later line request is
 * a class control transfer to that number. DTR and RTS are kept here because one request sets
 * both. RI comes from the last serial state notification drained from the interrupt endpoint.
 * ProlificSerialDriver reuses all of this on a single interface.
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
 * USB CDC ACM (Communications Device Class, Abstract Control Model): a control interface with an
 * interrupt endpoint for the serial state, and a data interface with a bulk endpoint each way.
 * Line coding and the DTR and RTS lines are class requests to the control interface. The serial
 * state carries RI but no CTS.
 */
public class CdcAcmSerialDriver extends CommonUsbSerialDriver {

	/**
	 * The ACM subclass of the communications class; findInterface checks the subclass only for
	 * that class.
	 */
	private static final int ACM_SUBCLASS = 2;
	/** A class request to an interface. */
	private static final int REQUEST_TYPE = UsbConstants.USB_TYPE_CLASS | 0x01;
	private static final int SET_LINE_CODING = 0x20;
	private static final int SET_CONTROL_LINE_STATE = 0x22;
	private static final int STATUS_WAIT_MILLIS = 10;
	/** Where a serial state notification holds the line state. */
	private static final int STATUS_OFFSET = 8;
	private static final int STATUS_RI = 0x08;

	/** The interface number that class requests are sent to. */
	protected int mControlIndex = 0;
	protected UsbEndpoint mStatusEndpoint;
	/**
	 * The last values sent, so each setDTR or setRTS resends the other line unchanged.
	 */
	private boolean mDtr = false;
	private boolean mRts = false;
	/**
	 * Line state of the last notification read: 0 until one arrives, and kept as is when none is
	 * waiting.
	 */
	private int mStatus = 0;

	public CdcAcmSerialDriver(UsbManager usbManager, UsbDevice device) {
		super(usbManager, device);
	}

	/** True for a device with an ACM control interface and a CDC data interface. */
	static boolean probe(UsbDevice device) {
		// Both interfaces must be present; a communications interface without the ACM subclass
		// does not count.
		return findInterface(device, UsbConstants.USB_CLASS_COMM) != null
				&& findInterface(device, UsbConstants.USB_CLASS_CDC_DATA) != null;
	}

	private static UsbInterface findInterface(UsbDevice device, int interfaceClass) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface usbInterface = device.getInterface(i);
			// Returns the first interface of the class. A communications interface matches only
			// with the ACM subclass; any other class matches on class alone.
			if (usbInterface.getInterfaceClass() == interfaceClass
					&& (interfaceClass != UsbConstants.USB_CLASS_COMM
							|| usbInterface.getInterfaceSubclass() == ACM_SUBCLASS))
				return usbInterface;
		}
		return null;
	}

	@Override
	protected void openInterfaces() throws IOException {
		UsbInterface control = findInterface(mDevice, UsbConstants.USB_CLASS_COMM);
		UsbInterface data = findInterface(mDevice, UsbConstants.USB_CLASS_CDC_DATA);
		// A failed claim throws IOException, and open then closes the connection.
		claim(control);
		claimBulk(data);
		// The id comes from the interface descriptor, not from the interface's position in the
		// device's list.
		mControlIndex = control.getId();
		mStatusEndpoint = findEndpoint(control, UsbConstants.USB_ENDPOINT_XFER_INT, UsbConstants.USB_DIR_IN);
	}

	@Override
	public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
		// Seven bytes of CDC line coding: the rate little-endian, then the stop-bit code, parity
		// and data bits. For 9600 baud, 8 data bits, 1 stop bit and no parity this gives 80 25 00
		// 00, 00, 00, 08.
		byte[] lineCoding = {
				(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
				(byte) stopBitsCode(stopBits), (byte) parity, (byte) dataBits };
		controlOut(REQUEST_TYPE, SET_LINE_CODING, 0, mControlIndex, lineCoding);
	}

	@Override
	public void setDTR(boolean value) throws IOException {
		mDtr = value;
		setControlLines();
	}

	@Override
	public void setRTS(boolean value) throws IOException {
		mRts = value;
		setControlLines();
	}

	private void setControlLines() throws IOException {
		// DTR is bit 0 and RTS bit 1 of the value, so DTR on with RTS off sends 1, and both on
		// send 3.
		controlOut(REQUEST_TYPE, SET_CONTROL_LINE_STATE, (mDtr ? 1 : 0) | (mRts ? 2 : 0), mControlIndex, null);
	}

	@Override
	public boolean getCTS() throws IOException {
		// The CDC serial state has no CTS, so this is always false.
		return false;
	}

	@Override
	public boolean getRI() throws IOException {
		return (readStatus() & STATUS_RI) != 0;
	}

	/**
	 * Takes the status notifications waiting on the interrupt endpoint and returns the line state
	 * of the last one, or the one before when none is waiting.
	 */
	protected int readStatus() throws IOException {
		UsbDeviceConnection connection = connection();
		byte[] notification = new byte[mStatusEndpoint.getMaxPacketSize()];
		// Each transfer that waits up to 10 ms and returns more than 8 bytes updates mStatus from
		// byte 8. A timeout (negative result) or a shorter notification ends the loop, so only the
		// newest waiting state is kept. This needs open() first: connection() throws otherwise,
		// and only openInterfaces sets mStatusEndpoint.
		while (connection.bulkTransfer(mStatusEndpoint, notification, notification.length,
				STATUS_WAIT_MILLIS) > STATUS_OFFSET)
			mStatus = notification[STATUS_OFFSET] & 0xff;
		return mStatus;
	}
}
