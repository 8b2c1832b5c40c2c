/*
 * Robolectric tests of UsbSerial, which works on one device at a time. open either picks a device
 * by product id and then vendor id, or, with no ids, takes the device that has a driver; it opens
 * that device at 9600 8N1. Data then goes either to a receiver started with startReceiver, or into
 * a poll buffer started with startIO and emptied with read. UsbSerial.mDeviceEntry is static, so
 * tearDown stops I/O, closes and clears it. close, or a detach of the open device, ends the whole
 * session, and the same object can be opened again.
 */
package com.melnovex.lib.usb.serial;

import static com.melnovex.lib.usb.serial.Devices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.CdcAcmAdapter;

@RunWith(RobolectricTestRunner.class)
public class UsbSerialTest {

	/**
	 * Product id of the CDC reader used throughout; getUsbSerialDeviceName pairs it with vendor
	 * UIC.
	 */
	private static final int MSR213E = 0x21EC;

	private final Application context = RuntimeEnvironment.getApplication();
	private final UsbSerial serial = new UsbSerial();

	@Before
	public void setUp() {
		serial.init(context);
	}

	@After
	public void tearDown() {
		serial.stopIO();
		serial.close();
		UsbSerial.mDeviceEntry.clear();
	}

	@Test
	public void initRegistersTheReceiverAndExitUnregistersIt() {
		UsbSerial other = new UsbSerial();
		assertInitRegistersUntilExit(context, other::init, other::exit);
	}

	@Test
	public void getDeviceEntryGivesTheDeviceWithADriverElseEveryDevice() {
		// With no device the list is empty. With only driverless keyboards every device comes back
		// with a null driver, but once any device has a driver only that device is returned.
		assertTrue(serial.getDeviceEntry().isEmpty());
		keyboard(1);
		keyboard(2);
		List<UsbSerial.DeviceEntry> entries = serial.getDeviceEntry();
		assertEquals(2, entries.size());
		assertNull(entries.get(0).driver);
		assertNull(entries.get(1).driver);

		CdcAcmAdapter reader = new CdcAcmAdapter(3, UIC, MSR213E).attach(true);
		entries = serial.getDeviceEntry();
		assertEquals(1, entries.size());
		assertEquals(reader.device, entries.get(0).device);
		assertNotNull(entries.get(0).driver);
	}

	@Test
	public void openOpensTheMatchingDeviceAt9600_8N1Once() {
		CdcAcmAdapter reader = new CdcAcmAdapter(1, UIC, MSR213E).attach(true);
		// open takes the product id first and the vendor id second, the reverse of the adapter
		// constructor; an unknown product id gives an empty list and opens nothing.
		assertTrue(serial.open(0x1234, UIC).isEmpty());
		assertFalse(serial.isOpen());

		List<UsbSerial.DeviceEntry> entries = serial.open(MSR213E, UIC);
		assertEquals(reader.device, entries.get(0).device);
		assertTrue(serial.isOpen());
		assertLine(reader, 9600, 8, 0, 0);
		// While a device is open, another open ignores its ids and returns the very same list
		// object.
		assertSame(entries, serial.open(0x1234, UIC));
	}

	@Test
	public void openWithoutIdsOpensOverAllDevices() {
		CdcAcmAdapter reader = new CdcAcmAdapter(2, UIC, MSR213E).attach(true);
		assertEquals(reader.device, serial.open().get(0).device);
		assertTrue(serial.isOpen());
		assertLine(reader, 9600, 8, 0, 0);

		// the probe lists one device with a driver: port 1 is none, and an open port stays open
		new CdcAcmAdapter(3, UIC, MSR213E).attach(true);
		assertEquals(reader.device, serial.openCOMport(1).get(0).device);
		serial.close();
		assertTrue(serial.openCOMport(1).isEmpty());
		assertFalse(serial.isAlive());
	}

	@Test
	public void setParametersNeedsAConnectedOpenDriver() {
		// setParameters returns false with nothing open, and also after an open that found only a
		// keyboard; it succeeds only with an open driver, and the line then carries the values
		// given.
		assertFalse(serial.setParameters(19200, 7, 2, 2));
		keyboard(1);
		serial.open();
		assertFalse(serial.setParameters(19200, 7, 2, 2));

		CdcAcmAdapter reader = new CdcAcmAdapter(2, UIC, MSR213E).attach(true);
		serial.open();
		assertTrue(serial.setParameters(19200, 7, 2, 2));
		assertLine(reader, 19200, 7, 2, 2);
	}

	@Test
	public void bytesTheDeviceSendsReachTheReceiver() throws Exception {
		Received received = new Received();
		// A receiver started before any device is open is not kept running.
		serial.startReceiver(received);
		assertFalse(serial.isRunning());

		new CdcAcmAdapter(1, UIC, MSR213E).attach(true);
		serial.open();
		serial.startReceiver(received);
		assertTrue(serial.isRunning());
		assertFalse(serial.isPollMode());
		assertSame(received, serial.getSerialReceiver());
		// Here write returns 0 on success, and the loopback sends the five bytes straight back to
		// the receiver.
		assertEquals(0, serial.write(bytes(5)));
		assertArrayEquals(bytes(5), received.next());

		serial.stopReceiver();
		assertFalse(serial.isRunning());
		assertEquals(-1, serial.write(bytes(5)));
	}

	@Test
	public void pollModeKeepsUpToMaxRxByteUntilRead() throws Exception {
		new CdcAcmAdapter(1, UIC, MSR213E).attach(true);
		serial.open();
		// read gives null until poll mode starts, then an empty array while nothing has arrived.
		assertNull(serial.read());
		serial.startIO(4);
		assertTrue(serial.isPollMode());
		assertEquals(0, serial.read().length);

		// startIO(4) caps the poll buffer at 4 bytes. Of the 6 written, the first read returns
		// bytes(4) and the next is empty, so the 2 bytes past the cap are never returned.
		serial.write(bytes(6));
		assertArrayEquals(bytes(4), poll(serial::read));
		assertEquals(0, serial.read().length);
		serial.stopIO();
		// stopIO leaves poll mode, and read goes back to null.
		assertNull(serial.read());
	}

	@Test
	public void closeEndsTheSession() throws Exception {
		new CdcAcmAdapter(1, UIC, MSR213E).attach(true);
		serial.open();
		serial.startIO(8);
		assertTrue(serial.isAlive());
		serial.close();
		assertFalse(serial.isOpen());
		assertFalse(serial.isAlive());
		assertFalse(serial.isRunning());

		// After close, the same object opens and polls again.
		serial.open();
		serial.startIO(8);
		serial.write(bytes(3));
		assertArrayEquals(bytes(3), poll(serial::read));
		assertEquals("1.0.1-Async", serial.getVersion());
	}

	@Test
	public void namesTheKnownAdapters() {
		assertEquals("UIC MSR213E", serial.getUsbSerialDeviceName(UIC, MSR213E));
		// Names go by vendor id, then product id, and both must match: vendor 0x067B with product
		// 0x6001 has no name.
		assertEquals("FTDI", serial.getUsbSerialDeviceName(0x0403, 0x6001));
		assertEquals("PL2303", serial.getUsbSerialDeviceName(0x067B, 0x2303));
		assertEquals("NO Devices Name", serial.getUsbSerialDeviceName(0x067B, 0x6001));
	}

	@Test
	public void detachOfTheOpenDeviceStopsAndTellsTheReceiver() throws Exception {
		CdcAcmAdapter reader = new CdcAcmAdapter(1, UIC, MSR213E).attach(true);
		serial.open();
		Received received = new Received();
		serial.startReceiver(received);
		reader.detach();
		idle();
		// Detaching the open device hands DETACHED to the receiver and ends the session just as
		// close does.
		assertSame(DETACHED, received.next());
		assertFalse(serial.isRunning());
		assertFalse(serial.isOpen());
		assertFalse(serial.isAlive());
	}

	@Test
	public void attachDetectRebroadcastsUnderTheLibraryAction() {
		CdcAcmAdapter reader = new CdcAcmAdapter(1, UIC, MSR213E);
		// The device is never attached here. attach_detect works from the intent alone and
		// broadcasts it again under the library's own action, with the same device extra.
		serial.attach_detect(context, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
				.putExtra(UsbManager.EXTRA_DEVICE, reader.device));
		List<Intent> sent = shadowOf(context).getBroadcastIntents();
		// The last broadcast is taken because the context may have sent others before it.
		Intent intent = sent.get(sent.size() - 1);
		assertEquals("com.melnovex.table.android.lib.usb.serial.api.USB_DEVICE_ATTACHED", intent.getAction());
		assertEquals(reader.device, intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
	}
}
