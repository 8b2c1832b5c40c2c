/*
 * Adapts CdcAcmSerialDriver to a chip whose only interface, interface 0, holds all three
 * endpoints. Line coding, DTR, RTS and RI come from the inherited CDC requests and status polling,
 * with mControlIndex left at 0. openInterfaces adds vendor register writes. GPIO2 and GPIO3 are
 * driven by writing shadow copies of the GPIO enable and value registers.
 */
package com.melnovex.lib.usb.serial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

/**
 * Prolific PL2303: one interface with an interrupt endpoint for the line state and a bulk endpoint
 * each way. Line coding and the DTR and RTS lines are the CDC class requests; the chip's registers
 * are set by vendor requests, GPIO2 and GPIO3 among them. Its line state carries CTS and RI.
 */
public class ProlificSerialDriver extends CdcAcmSerialDriver {

	public static final int VENDOR_PROLIFIC = 0x067B;
	public static final int PL2303 = 0x2303;

	/** Vendor request 1 writes the register named by its value with its index. */
	private static final int WRITE_REGISTER = 0x01;
	private static final int GPIO_ENABLE_REGISTER = 0x0C;
	private static final int GPIO_VALUE_REGISTER = 0x0D;
	private static final int STATUS_CTS = 0x80;

	/**
	 * Shadow of the enable register. Bits are only ever added, so a pin stays enabled even across
	 * close and a new open.
	 */
	private int mGpioEnable = 0;
	private int mGpioValue = 0;

	public ProlificSerialDriver(UsbManager usbManager, UsbDevice device) {
		super(usbManager, device);
	}

	@Override
	protected void openInterfaces() throws IOException {
		UsbInterface usbInterface = mDevice.getInterface(0);
		claimBulk(usbInterface);
		// class requests go to interface 0, mControlIndex's default
		mStatusEndpoint = findEndpoint(usbInterface, UsbConstants.USB_ENDPOINT_XFER_INT, UsbConstants.USB_DIR_IN);
		// the chip's start-up register values
		writeRegister(0x00, 0x01);
		writeRegister(0x01, 0x00);
		writeRegister(0x02, 0x44);
	}

	private void writeRegister(int register, int value) throws IOException {
		controlOut(UsbConstants.USB_TYPE_VENDOR, WRITE_REGISTER, register, value, null);
	}

	@Override
	public boolean getCTS() throws IOException {
		// Reads the same notification byte as getRI, bit 0x80.
		return (readStatus() & STATUS_CTS) != 0;
	}

	@Override
	public void setGPIO2(int value) throws IOException {
		setGpio(0x03, 0x01, value);
	}

	@Override
	public void setGPIO3(int value) throws IOException {
		setGpio(0x0C, 0x02, value);
	}

	/** Enables the pin as an output and drives it; the registers may not be readable back. */
	private void setGpio(int enableBits, int valueBit, int value) throws IOException {
		mGpioEnable |= enableBits;
		// Sets or clears only this pin's bit and keeps the other pin's level.
		mGpioValue = value != 0 ? mGpioValue | valueBit : mGpioValue & ~valueBit;
		// Both registers are written on every call, enable first. After setGPIO2(1) and then
		// setGPIO3(0), enable is 0x0F and value is 0x01.
		writeRegister(GPIO_ENABLE_REGISTER, mGpioEnable);
		writeRegister(GPIO_VALUE_REGISTER, mGpioValue);
	}
}
