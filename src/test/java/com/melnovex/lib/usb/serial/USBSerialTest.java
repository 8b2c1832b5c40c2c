package com.melnovex.lib.usb.serial;

import static com.melnovex.lib.usb.serial.Devices.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.hardware.usb.UsbDevice;

import com.melnovex.lib.usb.serial.util.SerialInputOutputManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.CdcAcmAdapter;
import standin.Ft232rAdapter;
import standin.Pl2303Adapter;
import standin.StandInAdapter;

@RunWith(RobolectricTestRunner.class)
public class USBSerialTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private final USBSerial serial = new USBSerial();

	@Before
	public void setUp() {
		// It must be the same manager instance, so the devices attached through StandInAdapter are
		// the ones USBSerial sees.
		assertSame(StandInAdapter.usbManager(), serial.init(context));
	}

	@After
	public void tearDown() {
		// Runs after every test, so exit, stopReceiver and close must do no harm when nothing is
		// open or running.
		serial.exit(context);
		serial.stopReceiver();
		serial.close();
	}

	@Test
	public void exitUnregistersTheReceiverWithNoPortOpen() {
		USBSerial other = new USBSerial();
		assertInitRegistersUntilExit(context, other::init, other::exit);
	}

	@Test
	public void openAsksForPermissionThenOpensAt9600_8N1() {
		CdcAcmAdapter reader = new CdcAcmAdapter(1, UIC, PP190).attach(false);
		// Without permission, open returns no entries and leaves the port closed; the arguments
		// are product id, then vendor id.
		assertTrue(serial.open(PP190, UIC).isEmpty());
		assertFalse(serial.isOpen());

		reader.attach(true);
		assertEquals(reader.device, serial.open(PP190, UIC).get(0).device);
		assertTrue(serial.isOpen());
		// 9600 baud, 8 data bits, stop-bit code 0 for one stop bit, and parity 0 for none.
		assertLine(reader, 9600, 8, 0, 0);
		assertEquals("PP190", serial.getUsbSerialDeviceName());
	}

	@Test
	public void writeAndReadAreSynchronous() {
		// -1 marks a write or read made with no port open.
		assertEquals(-1, serial.write(bytes(3)));
		assertEquals(-1, serial.read(new byte[64]));
		CdcAcmAdapter reader = new CdcAcmAdapter(1, UIC, PP190).attach(true);
		serial.open(PP190, UIC);

		assertEquals(3, serial.write(bytes(3)));
		assertArrayEquals(bytes(3), reader.sent());
		byte[] dest = new byte[64];
		assertEquals(3, serial.read(dest));
		assertEquals(bytes(3)[2], dest[2]);
		// With nothing left, read gives 0 rather than -1 while the port is open.
		assertEquals(0, serial.read(dest));

		serial.close();
		assertFalse(serial.isOpen());
		assertEquals(-1, serial.write(bytes(3)));
	}

	@Test
	public void receiverGetsWhatArrivesAndGetResponseTheLast() throws Exception {
		new CdcAcmAdapter(1, UIC, PP190).attach(true);
		serial.open(PP190, UIC);
		Received received = new Received();
		serial.startReceiver(received);
		assertTrue(serial.isRunning());

		serial.write(bytes(4));
		// The receiver gets the echo; getResponse(1) returns the same bytes and getResponse(2) an
		// empty array.
		assertArrayEquals(bytes(4), received.next());
		assertArrayEquals(bytes(4), serial.getResponse(1));
		assertEquals(0, serial.getResponse(2).length);
		serial.stopReceiver();
		assertFalse(serial.isRunning());
	}

	@Test
	public void setRtsDrivesRtsAndLeavesDtr() {
		Pl2303Adapter adapter = new Pl2303Adapter(1).attach(true);
		// Product 0x2303, vendor 0x067B, matching ProlificSerialDriver's constants.
		serial.open(0x2303, 0x067B);
		serial.setRTS(true);
		assertTrue(adapter.rts);
		assertFalse(adapter.dtr);
		assertTrue(serial.getCTS());
		assertFalse(serial.getRI(0));

		serial.setDTR(true);
		serial.setRTS(false);
		assertFalse(adapter.rts);
		assertTrue(adapter.dtr);
		assertFalse(serial.getCTS());
		assertTrue(serial.getRI(0));
	}

	@Test
	public void listsDevicesWithDriversAndEveryDevicesPermission() {
		// False with no device attached; after opening a Pl2303Adapter that lacks permission, it
		// stays false.
		assertFalse(serial.CheckPermission());
		Pl2303Adapter denied = new Pl2303Adapter(1).attach(false);
		CdcAcmAdapter reader = new CdcAcmAdapter(2, UIC, PP190).attach(true);
		UsbDevice keyboard = keyboard(3);

		List<USBSerial.DeviceEntry> entries = serial.getDeviceEntry();
		// Only the Pl2303Adapter and CdcAcmAdapter devices have drivers; the keyboard does not.
		assertEquals(2, entries.size());
		Map<UsbDevice, Boolean> permissions = new HashMap<>();
		for (USBSerial.DevicePermission permission : serial.list_Permission())
			permissions.put(permission.device, permission.Permission);
		// list_Permission covers every attached device, the keyboard included, each with its own
		// permission.
		assertEquals(Map.of(denied.device, false, reader.device, true, keyboard, true), permissions);

		serial.open(0x2303, 0x067B);
		assertFalse(serial.CheckPermission());
	}

	@Test
	public void namesTheOpenPortAndEndsOnDetach() throws Exception {
		assertNull(serial.getDevicesname());
		CdcAcmAdapter reader = new CdcAcmAdapter(9, UIC, PP190).attach(true);
		serial.open(PP190, UIC);
		// The device path carries bus 001 and the adapter's address, 9.
		assertEquals("/dev/bus/usb/001/009", serial.getDevicesname());
		assertEquals("CdcAcmSerialDriver", serial.getDrivername());
		assertEquals("2.0.3", serial.getVersion());
		// package_STX and package_SI both turn <1C> into one 0x1C byte; the expected frames are
		// taken as given.
		assertArrayEquals(new byte[] { 0x02, 'A', 0x1C, 'B', 0x03, 0x1C }, serial.package_STX("A<1C>B"));
		assertArrayEquals(new byte[] { 0x0F, 'A', 0x1C, 'B', 0x0E, 0x11 }, serial.package_SI("A<1C>B"));
		// The write buffer is static, so ClearWriteBuffer has to empty the one buffer every
		// manager shares.
		SerialInputOutputManager.mWriteBuffer.put(bytes(2));
		serial.ClearWriteBuffer();
		assertEquals(0, SerialInputOutputManager.mWriteBuffer.position());

		Received received = new Received();
		serial.startReceiver(received);
		// Detaching a device other than the open one leaves the receiver running.
		new Pl2303Adapter(8).attach(true).detach();
		idle();
		assertTrue(serial.isRunning());
		reader.detach();
		idle();
		// The open device's detach reaches the receiver as null, stored as DETACHED, and it also
		// closes the port and stops the receiver.
		assertSame(DETACHED, received.next());
		assertFalse(serial.isOpen());
		assertFalse(serial.isRunning());
		assertEquals(-1, serial.write(bytes(1)));
	}

	@Test
	public void usbSerialOpenTakesTheFirstKnownAdapterThatOpens() {
		// With nothing attached, open gives no entries and the name is "No device".
		assertTrue(UsbSerialOpen.open(serial).isEmpty());
		assertEquals("No device", UsbSerialOpen.getUsbSerialDeviceName());

		new CdcAcmAdapter(1, 0x0525, 0xA4AA).attach(false);
		new Pl2303Adapter(2).attach(true);
		Ft232rAdapter ftdi = new Ft232rAdapter(3).attach(true);
		// The CdcAcmAdapter without permission is passed over, and the Ft232rAdapter is the one
		// opened, although the Pl2303Adapter also has permission.
		assertEquals(ftdi.device, UsbSerialOpen.open(serial).get(0).device);
		assertEquals("FT232R", UsbSerialOpen.getUsbSerialDeviceName());
		// The opened port is set to 9600 baud, 8 data bits, 1 stop bit and no parity, as
		// USBSerial.open sets it.
		assertLine(ftdi, 9600, 8, 0, 0);
	}

	@Test
	public void getDeviceNameNamesOnlyTheNameTable() {
		// getDeviceName takes product, then vendor, and knows only the pairs in its name table;
		// UIC's vendor alone is not enough.
		assertEquals("PP791", UsbSerialOpen.getDeviceName(0xA4A7, 0x0525));
		assertEquals("No device", UsbSerialOpen.getDeviceName(0x213D, UIC));
	}
}
