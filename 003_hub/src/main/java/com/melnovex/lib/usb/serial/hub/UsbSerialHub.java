package com.melnovex.lib.usb.serial.hub;

import android.hardware.usb.UsbDeviceConnection;

import com.melnovex.lib.usb.serial.USBSerial;
import com.melnovex.lib.usb.serial.driver.ProlificSerialDriver;
import com.melnovex.lib.usb.serial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UsbSerialHub extends USBSerial {

	public UsbSerialHub() {
		super();
	}

	/**
	 * Returns 0 when opened, -1 if there is no such adapter or openDevice gives null, -2 on I/O
	 * error, -3 when permission is missing and was just requested.
	 */
	public int openHub(int pid, int vid, int port, int baudRate)
	{
		try {
			mEntries.clear();
			// The port argument indexes this sorted order, not the raw probe order.
			mEntries = sortlist(probe(pid, vid));
			if (port >= mEntries.size()) {
				return -1;
			}
			sPort = mEntries.get(port).driver.getPorts();

			if (!CheckPermission()) {
				DevicePermission();
				sPort = null; // not open: the next open probes again
				return -3;
			}

			UsbDeviceConnection connection = mUsbManager
					.openDevice(sPort.getDriver().getDevice());
			if (connection == null) {
				sPort = null;
				return -1;
			}

			sPort.open(connection);
			// 8 data bits, 1 stop bit, no parity
			sPort.setParameters(baudRate, 8, 1, UsbSerialPort.PARITY_NONE);
			mOpenState = true;
			return 0;
		} catch (IOException e) {
			// Drop the half-opened port so sPort is null after any I/O failure.
			try {
				sPort.close();
			} catch (IOException e2) {
				// Ignore.
			}
			sPort = null;
			return -2;
		}
	}

	public List<DeviceEntry> getDeviceEntry()
	{
		return sortlist(super.probeALL());
	}

	public List<DevicePermission> list_Permission()
	{
		return psortlist(super.probeALL_Permission());

	}

	private List<DeviceEntry> sortlist(List<DeviceEntry> inputlist)
	{
		List<DeviceEntry> outputlist = new ArrayList<>();
		List<DeviceEntry> outputusblist = new ArrayList<>();

		List<DeviceEntry> otherlist = new ArrayList<>();
		List<DeviceEntry> pl2303list = new ArrayList<>();
		int conutUSB = 0;

		// One slot per entry.
		int[] old_array = new int[inputlist.size()];

		for (int i = 0; i < inputlist.size(); i++) {
			old_array[i] = inputlist.get(i).driver.getDevice().getDeviceId();
		}

		// Bubble sort of ids ascending, stopping once a pass makes no swap.
		for (int i = (old_array.length - 1); i > 0; --i) {
			boolean swapped = false;
			for (int count = 0; count < i; ++count) {
				if ((old_array[count] > old_array[count + 1])) {
					Swap(old_array, count, (count + 1));
					swapped = true;
				}
			}
			// if there are no swaps, then no need to loop anymore
			if (!swapped)
				break;
		}

		// sorting done
		for (int index = 0; index < old_array.length; index++) {
			for (int count = 0; count < inputlist.size(); count++) {
				if (old_array[index] == inputlist.get(count).driver.getDevice().getDeviceId()) {
					outputlist.add(inputlist.get(count));
				}
			}

		}

		// ******************get proper USB order
		int countpl2303 = 0;
		// The first three matches go first; non-matching entries keep their sorted order in
		// otherlist and follow last.
		for (int index = 0; index < outputlist.size(); index++) {

			if (outputlist.get(index).driver.getDevice().getProductId() == ProlificSerialDriver.PL2303
					&& outputlist.get(index).driver.getDevice().getVendorId() == ProlificSerialDriver.VENDOR_PROLIFIC)
			{
				if (countpl2303 <= 2) {
					outputusblist.add(outputlist.get(index));
				}
				pl2303list.add(outputlist.get(index));

				countpl2303 = countpl2303 + 1;
			}
			else
			{
				otherlist.add(outputlist.get(index));
				conutUSB = conutUSB + 1;
			}

		}

		// Beyond three matches, match 3 is added, preceded by match countpl2303 - 1 when there are
		// five or more, and followed by matches 4 to countpl2303 - 2. Example: five matches give
		// 0, 1, 2, 4, 3; six give 0, 1, 2, 5, 3, 4.
		if (countpl2303 > 3) {
			if (countpl2303 == 4) {
				outputusblist.add(pl2303list.get(3));
			} else {
				outputusblist.add(pl2303list.get(countpl2303 - 1));
				outputusblist.add(pl2303list.get(3));
			}
		}
		for (int index = 4; index < countpl2303 - 1; index++) {
			outputusblist.add(pl2303list.get(index));
		}
		for (int index = 0; index < conutUSB; index++) {
			outputusblist.add(otherlist.get(index));
		}

		return outputusblist;

	}

	private List<DevicePermission> psortlist(
			List<DevicePermission> inputlist)
	{
		List<DevicePermission> outputlist = new ArrayList<>();
		List<DevicePermission> outputusblist = new ArrayList<>();

		List<DevicePermission> otherlist = new ArrayList<>();
		List<DevicePermission> pl2303list = new ArrayList<>();

		int conutUSB = 0;

		int[] old_array = new int[inputlist.size()];

		for (int i = 0; i < inputlist.size(); i++) {
			old_array[i] = inputlist.get(i).device.getDeviceId();
		}

		for (int i = (old_array.length - 1); i > 0; --i) {
			boolean swapped = false;
			for (int count = 0; count < i; ++count) {
				if ((old_array[count] > old_array[count + 1])) {
					Swap(old_array, count, (count + 1));
					swapped = true;
				}
			}
			// if there are no swaps, then no need to loop anymore
			if (!swapped)
				break;
		}

		// sorting done
		for (int index = 0; index < old_array.length; index++) {
			for (int count = 0; count < inputlist.size(); count++) {
				if (old_array[index] == inputlist.get(count).device.getDeviceId()) {
					outputlist.add(new DevicePermission(inputlist.get(count).device,inputlist.get(count).Permission));
				}
			}

		}

		// ******************get proper USB order
		int countpl2303 = 0;
		for (int index = 0; index < outputlist.size(); index++) {

			// Both product and vendor id must match, as in sortlist.
			if (outputlist.get(index).device.getProductId() == ProlificSerialDriver.PL2303
					&& outputlist.get(index).device.getVendorId() == ProlificSerialDriver.VENDOR_PROLIFIC)
			{
				if (countpl2303 <= 2) {
					outputusblist.add(new DevicePermission(outputlist.get(index).device,outputlist.get(index).Permission));
				}
				pl2303list.add(outputlist.get(index));

				countpl2303 = countpl2303 + 1;
			}
			else
			{
				otherlist.add(new DevicePermission(outputlist.get(index).device,outputlist.get(index).Permission));
				conutUSB = conutUSB + 1;
			}

		}

		if (countpl2303 > 3) {
			if (countpl2303 == 4) {
				outputusblist.add(new DevicePermission(pl2303list.get(3).device,pl2303list.get(3).Permission));
			} else {
				outputusblist.add(new DevicePermission(pl2303list.get((countpl2303 - 1)).device,pl2303list.get((countpl2303 - 1)).Permission));
				outputusblist.add(new DevicePermission(pl2303list.get(3).device,pl2303list.get(3).Permission));
			}
		}
		for (int index = 4; index < countpl2303 - 1; index++) {
			outputusblist.add(new DevicePermission(pl2303list.get(index).device,pl2303list.get(index).Permission));
		}
		for (int index = 0; index < conutUSB; index++) {
			outputusblist.add(new DevicePermission(otherlist.get(index).device,otherlist.get(index).Permission));
		}

		return outputusblist;

	}

    public String getVersion(){
        return "2.1.4";
    }
	
	
}
