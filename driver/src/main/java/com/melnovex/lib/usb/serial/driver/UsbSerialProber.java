/*
 * Maps attached devices to drivers without opening them. findAllDrivers runs probeSingleDevice
 * over UsbManager's device list. probeSingleDevice checks vendor and product id pairs first and
 * the interface layout last.
 */
package com.melnovex.lib.usb.serial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the driver for an attached device: FTDI FT232R and Prolific PL2303 by vendor and product
 * id, CDC ACM by the device's interfaces. Probing reads descriptors only and needs no permission.
 */
public class UsbSerialProber {

	/**
	 * Returns a new, stateless prober on each call.
	 */
	public static UsbSerialProber getDefaultProber() {
		return new UsbSerialProber();
	}

	/** A driver for every attached device that has one. */
	public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
		// Devices with no driver add nothing, so a keyboard is skipped.
		List<UsbSerialDriver> drivers = new ArrayList<UsbSerialDriver>();
		for (UsbDevice device : usbManager.getDeviceList().values())
			drivers.addAll(probeSingleDevice(usbManager, device));
		return drivers;
	}

	/** The device's driver, or an empty list when none fits. */
	public static List<UsbSerialDriver> probeSingleDevice(UsbManager usbManager, UsbDevice device) {
		List<UsbSerialDriver> drivers = new ArrayList<UsbSerialDriver>();
		int vendorId = device.getVendorId();
		int productId = device.getProductId();
		// The branches exclude each other, so a device gets at most one driver, and a known id
		// pair wins over the CDC interface check.
		if (vendorId == FtdiSerialDriver.VENDOR_FTDI && productId == FtdiSerialDriver.FT232R)
			drivers.add(new FtdiSerialDriver(usbManager, device));
		else if (vendorId == ProlificSerialDriver.VENDOR_PROLIFIC && productId == ProlificSerialDriver.PL2303)
			drivers.add(new ProlificSerialDriver(usbManager, device));
		else if (CdcAcmSerialDriver.probe(device))
			drivers.add(new CdcAcmSerialDriver(usbManager, device));
		return drivers;
	}
}
