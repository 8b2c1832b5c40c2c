/*
 * Drives the chip through vendor control requests over CommonUsbSerialDriver's connection.
 * openInterfaces claims interface 0 and resets the chip. setParameters turns the baud rate into
 * the chip's divisor and sends it together with the data format. read strips the two status bytes
 * at the head of every packet; bytes that do not fit the caller's buffer wait in mPending and are
 * returned by later reads before any new transfer. Modem status is read fresh by a control request
 * on each getCTS or getRI.
 */
package com.melnovex.lib.usb.serial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * FTDI FT232R: one interface with a bulk endpoint each way, set up by vendor requests. Every
 * packet the chip sends starts with two status bytes, which read() takes off.
 */
public class FtdiSerialDriver extends CommonUsbSerialDriver {

	public static final int VENDOR_FTDI = 0x0403;
	public static final int FT232R = 0x6001;

	private static final int SIO_RESET = 0;
	private static final int SIO_MODEM_CTRL = 1;
	private static final int SIO_SET_BAUD_RATE = 3;
	private static final int SIO_SET_DATA = 4;
	private static final int SIO_GET_MODEM_STATUS = 5;
	/** Modem control bits; the same bits shifted by 8 say which of them the request sets. */
	private static final int DTR = 0x01;
	private static final int RTS = 0x02;
	/**
	 * Bits of the first modem status byte.
	 */
	private static final int STATUS_CTS = 0x10;
	private static final int STATUS_RI = 0x40;
	private static final int HEADER_LENGTH = 2;
	/** The 3 MHz baud clock, counted in eighths of a divisor. */
	private static final int CLOCK_EIGHTHS = 24000000;
	/** How the eighths of a divisor are coded in its bits 14 to 16. */
	private static final int[] FRACTION_CODE = { 0, 3, 2, 4, 1, 5, 6, 7 };

	/** Data read beyond what the caller's buffer held. */
	private byte[] mPending = new byte[0];

	public FtdiSerialDriver(UsbManager usbManager, UsbDevice device) {
		super(usbManager, device);
	}

	@Override
	protected void openInterfaces() throws IOException {
		claimBulk(mDevice.getInterface(0));
		// Drops any bytes left over from an earlier open.
		mPending = new byte[0];
		controlOut(UsbConstants.USB_TYPE_VENDOR, SIO_RESET, 0, 0, null);
	}

	@Override
	public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
		// The divisor is rounded and counted in eighths. For 9600: (24000000 + 4800) / 9600 =
		// 2500, which is a whole part of 312 and 4 eighths. A rate of 0 or less gives 0, which the
		// next check refuses.
		int divisor = baudRate > 0 ? (CLOCK_EIGHTHS + baudRate / 2) / baudRate : 0;
		// Fewer than 8 eighths is faster than the clock allows, and a whole part over 0x3FFF does
		// not fit its 14 bits.
		if (divisor < 8 || divisor >> 3 > 0x3FFF)
			throw new IOException("Baud rate out of range: " + baudRate);
		// divisors 1 and 1.5 have codes of their own
		int value = divisor == 8 ? 0 : divisor == 12 ? 1 : (divisor >> 3) | FRACTION_CODE[divisor & 7] << 14;
		// Bits 0 to 15 go in the value, and bit 16, which only the larger fraction codes reach,
		// goes in the index. For 2500 the value is 312 with FRACTION_CODE[4] in bits 14 and up.
		controlOut(UsbConstants.USB_TYPE_VENDOR, SIO_SET_BAUD_RATE, value & 0xFFFF, value >> 16, null);
		// Data bits go in bits 0 to 7, parity from bit 8 and the stop-bit code from bit 11, so 8
		// data bits, no parity and 1 stop bit sends 8.
		controlOut(UsbConstants.USB_TYPE_VENDOR, SIO_SET_DATA,
				dataBits | parity << 8 | stopBitsCode(stopBits) << 11, 0, null);
	}

	@Override
	public int read(byte[] dest, int timeoutMillis) throws IOException {
		// A new transfer is made only when nothing is pending, so one read never mixes old and new
		// bytes.
		if (mPending.length == 0) {
			int packetSize = mReadEndpoint.getMaxPacketSize();
			// Enough whole packets to carry about dest.length payload bytes, and at least one.
			// With 64-byte packets and a 4096-byte dest: 4096 / 62 = 66 packets, or 4224 bytes.
			byte[] buffer = new byte[Math.max(1, dest.length / (packetSize - HEADER_LENGTH)) * packetSize];
			int length = super.read(buffer, timeoutMillis);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// A packet starts every packetSize bytes and the last one may be short. From 70 bytes
			// of 64-byte packets this keeps 62 + 4 bytes. A trailing packet holding only a header
			// adds nothing.
			for (int offset = 0; offset + HEADER_LENGTH < length; offset += packetSize)
				data.write(buffer, offset + HEADER_LENGTH, Math.min(packetSize, length - offset) - HEADER_LENGTH);
			mPending = data.toByteArray();
		}
		// The surplus stays in mPending. A dest of length 0 still triggers a transfer, and every
		// byte it brings stays pending.
		int count = Math.min(dest.length, mPending.length);
		System.arraycopy(mPending, 0, dest, 0, count);
		mPending = Arrays.copyOfRange(mPending, count, mPending.length);
		return count;
	}

	@Override
	public void setDTR(boolean value) throws IOException {
		setModemLine(DTR, value);
	}

	@Override
	public void setRTS(boolean value) throws IOException {
		setModemLine(RTS, value);
	}

	private void setModemLine(int line, boolean value) throws IOException {
		// The high byte marks which line is set and the low byte gives its level: DTR on sends
		// 0x0101, RTS off sends 0x0200.
		controlOut(UsbConstants.USB_TYPE_VENDOR, SIO_MODEM_CTRL, line << 8 | (value ? line : 0), 0, null);
	}

	@Override
	public boolean getCTS() throws IOException {
		return (modemStatus() & STATUS_CTS) != 0;
	}

	@Override
	public boolean getRI() throws IOException {
		return (modemStatus() & STATUS_RI) != 0;
	}

	private int modemStatus() throws IOException {
		// Only the first of the two answer bytes is used.
		return controlIn(UsbConstants.USB_TYPE_VENDOR, SIO_GET_MODEM_STATUS, 0, 0, HEADER_LENGTH)[0];
	}
}
