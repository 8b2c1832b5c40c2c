package com.melnovex.lib.usb.serial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import standin.StandInAdapter;

/** What the tests share: devices that are no serial adapter, and a receiver that collects. */
public final class Devices {

	/**
	 * Passed as CdcAcmAdapter(address, UIC, PP190), and to open as open(PP190, UIC).
	 */
	public static final int UIC = 0x6352;
	public static final int PP190 = 0x190A;
	/** What a Received holds for the null that tells of a detach. */
	public static final byte[] DETACHED = new byte[0];

	private Devices() {
	}

	/** A USB keyboard, which no serial driver takes. */
	public static UsbDevice keyboard(int address) {
		// Registered with permission true, so it appears in permission lists but matches no
		// driver.
		UsbDevice device = StandInAdapter.usbDevice(address, 0x046D, 0xC31C, 0,
				StandInAdapter.usbInterface(0, UsbConstants.USB_CLASS_HID, 1, 1));
		shadowOf(StandInAdapter.usbManager()).addOrUpdateUsbDevice(device, true);
		return device;
	}

	public static byte[] bytes(int length) {
		byte[] data = new byte[length];
		// Each value is i * 7 + 1: bytes(3) is 1, 8, 15, so shifted or dropped bytes show.
		for (int i = 0; i < length; i++)
			data[i] = (byte) (i * 7 + 1);
		return data;
	}

	/** Delivers the broadcasts sent so far. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * stopBitsCode is the coded value the adapter received, so one stop bit is 0, not 1.
	 */
	public static void assertLine(StandInAdapter adapter, int baudRate, int dataBits, int stopBitsCode, int parity) {
		assertEquals(baudRate, adapter.baudRate);
		assertEquals(dataBits, adapter.dataBits);
		assertEquals(stopBitsCode, adapter.stopBits);
		assertEquals(parity, adapter.parity);
	}

	/** For an app that targets Android 14, init registers one receiver and exit unregisters it. */
	public static void assertInitRegistersUntilExit(Application context, Consumer<Context> init, Consumer<Context> exit) {
		// Counts are compared with the count before init, so receivers registered elsewhere do not
		// matter.
		context.getApplicationInfo().targetSdkVersion = 34;
		int registered = shadowOf(context).getRegisteredReceivers().size();
		init.accept(context);
		assertEquals(registered + 1, shadowOf(context).getRegisteredReceivers().size());
		exit.accept(context);
		assertEquals(registered, shadowOf(context).getRegisteredReceivers().size());
	}

	/** Calls read until it gives bytes, for two seconds at most. */
	public static byte[] poll(Supplier<byte[]> read) throws InterruptedException {
		byte[] data = read.get();
		// Up to 200 tries 10 ms apart; an empty array comes back if nothing arrives.
		for (int i = 0; i < 200 && data.length == 0; i++) {
			Thread.sleep(10);
			data = read.get();
		}
		return data;
	}

	public static class Received
			implements UsbSerial.SerialReceiver, UsbSerialHub.SerialReceiver, USBSerial.SerialReceiver {
		private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();

		@Override
		public void onNewData(byte[] data) {
			// A BlockingQueue rejects null, so a detach notice is stored as the DETACHED instance,
			// which tests compare by identity.
			queue.add(data == null ? DETACHED : data);
		}

		public byte[] next() throws InterruptedException {
			// Returns null when nothing is queued within two seconds.
			return queue.poll(2, TimeUnit.SECONDS);
		}
	}
}
