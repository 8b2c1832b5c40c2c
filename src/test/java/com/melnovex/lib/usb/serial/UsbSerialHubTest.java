/*
 * Robolectric tests of UsbSerialHub's index-based API. Each test attaches StandInAdapter devices
 * at USB addresses, then lists them and opens one by its position in list_Device order. The open
 * port is then driven through write, startReceiver, the modem lines, the Pl2303Adapter GPIO pins
 * and the framing helpers. UsbSerialHub.mDeviceEntry is static, so its entries outlive any one hub
 * and must be emptied between tests. A port must be opened with openCOMport and given a receiver
 * with startReceiver before a write succeeds.
 */
package com.melnovex.lib.usb.serial;

import static com.melnovex.lib.usb.serial.Devices.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.hardware.usb.UsbDevice;

import com.melnovex.lib.usb.serial.driver.UsbSerialDriver;
import com.melnovex.lib.usb.serial.util.SerialInputOutputManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

import standin.CdcAcmAdapter;
import standin.Ft232rAdapter;
import standin.Pl2303Adapter;
import standin.StandInAdapter;

@RunWith(RobolectricTestRunner.class)
public class UsbSerialHubTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private final UsbSerialHub hub = new UsbSerialHub();

	@Before
	public void setUp() {
		hub.init(context);
	}

	@After
	public void tearDown() throws IOException {
		// The receiver is stopped first and every listed driver closed, so no port is left claimed
		// when the next test reuses the same static entry list.
		hub.stopReceiver();
		List<UsbSerialHub.DeviceEntry> entries = UsbSerialHub.mDeviceEntry;
		for (UsbSerialHub.DeviceEntry entry : entries)
			if (entry.driver != null)
				entry.driver.close();
		// hub.close(0) runs only while entry 0 still holds a driver, 0 being the index the tests
		// open; the static list is then cleared so these devices do not carry into the next test.
		if (!entries.isEmpty() && entries.get(0).driver != null)
			hub.close(0);
		entries.clear();
		hub.exit(context);
	}

	@Test
	public void initRegistersTheReceiverAndExitUnregistersIt() {
		UsbSerialHub other = new UsbSerialHub();
		assertInitRegistersUntilExit(context, other::init, other::exit);
	}

	@Test
	public void detachOfTheOpenDeviceStopsAndTellsTheReceiver() throws Exception {
		// Both adapters grant permission and address 1 sorts first, so index 0 is adapter and
		// other is never opened.
		Pl2303Adapter adapter = new Pl2303Adapter(1).attach(true);
		Pl2303Adapter other = new Pl2303Adapter(2).attach(true);
		assertEquals(0, hub.openCOMport(0));
		Received received = new Received();
		hub.startReceiver(received, 0);
		// Detaching a device that is not open leaves the open port working: a counted write of 3
		// still returns 3 and its echo reaches the receiver.
		other.detach();
		idle();
		assertEquals(3, hub.write(bytes(3), true));
		assertArrayEquals(bytes(3), received.next());
		// Detaching the open device hands the DETACHED marker to the receiver, makes write return
		// -1 and leaves the entry list empty.
		adapter.detach();
		idle();
		assertSame(DETACHED, received.next());
		assertEquals(-1, hub.write(bytes(3), true));
		assertTrue(UsbSerialHub.mDeviceEntry.isEmpty());
	}

	@Test
	public void listDeviceSortsByIdWithPl2303AdaptersFirstInHubOrder() {
		// Slots are indexed by address, so slot 0 stays null; attaching from 5 down to 1 shows the
		// result does not follow attach order.
		Pl2303Adapter[] adapters = new Pl2303Adapter[6];
		for (int address = 5; address >= 1; address--)
			adapters[address] = new Pl2303Adapter(address).attach(true);
		CdcAcmAdapter reader = new CdcAcmAdapter(6, UIC, PP190).attach(true);

		List<UsbSerialHub.DeviceEntry> entries = hub.list_Device();
		// Pl2303Adapters come first by address, except that the last of them moves to fourth
		// place: 1,2,3,4,5 becomes 1,2,3,5,4. The reader at address 6 follows.
		StandInAdapter[] expected = { adapters[1], adapters[2], adapters[3], adapters[5], adapters[4], reader };
		assertEquals(expected.length, entries.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i].device, entries.get(i).device);
			assertNotNull(entries.get(i).driver);
		}
	}

	@Test
	public void listsKeepEveryDeviceInHubOrder() {
		// another device first, six PL2303s, a Prolific id on another chip, more than eight devices
		UsbDevice keyboard = keyboard(1);
		Pl2303Adapter[] adapters = new Pl2303Adapter[8];
		for (int address = 2; address <= 7; address++)
			adapters[address] = new Pl2303Adapter(address).attach(true);
		// Vendor id 0x067B on a CDC product is not grouped with the Pl2303Adapters; it stays among
		// the other devices in address order.
		CdcAcmAdapter prolificReader = new CdcAcmAdapter(8, 0x067B, PP190).attach(true);
		CdcAcmAdapter reader = new CdcAcmAdapter(9, UIC, PP190).attach(true);
		// Addresses 2 to 7 with the last moved to fourth give 2,3,4,7,5,6, then the keyboard at
		// address 1, then addresses 8 and 9. The keyboard has no driver but is still listed, and
		// all nine devices appear.
		UsbDevice[] order = { adapters[2].device, adapters[3].device, adapters[4].device, adapters[7].device,
				adapters[5].device, adapters[6].device, keyboard, prolificReader.device, reader.device };
		List<UsbSerialHub.DeviceEntry> entries = hub.list_Device();
		List<UsbSerialHub.DevicePermission> permissions = hub.list_Permission();
		assertEquals(order.length, entries.size());
		assertEquals(order.length, permissions.size());
		for (int i = 0; i < order.length; i++) {
			assertEquals(order[i], entries.get(i).device);
			assertEquals(order[i], permissions.get(i).device);
		}
	}

	@Test
	public void listPermissionSortsTheSameAndTellsWhichMayBeUsed() {
		// The attach order differs from the address order: the reader at address 1 still sorts
		// after both Pl2303Adapters, and each entry's Permission follows its attach argument.
		CdcAcmAdapter reader = new CdcAcmAdapter(1, UIC, PP190).attach(true);
		Pl2303Adapter denied = new Pl2303Adapter(3).attach(false);
		Pl2303Adapter allowed = new Pl2303Adapter(2).attach(true);

		List<UsbSerialHub.DevicePermission> permissions = hub.list_Permission();
		assertEquals(allowed.device, permissions.get(0).device);
		assertTrue(permissions.get(0).Permission);
		assertEquals(denied.device, permissions.get(1).device);
		assertFalse(permissions.get(1).Permission);
		assertEquals(reader.device, permissions.get(2).device);
		assertTrue(permissions.get(2).Permission);
	}

	@Test
	public void openCOMportOpensByIndexAt9600_8N1() {
		Pl2303Adapter adapter = new Pl2303Adapter(1).attach(false);
		keyboard(2);
		new CdcAcmAdapter(3, UIC, PP190).attach(false);
		// Three devices are listed (Pl2303Adapter at 1, keyboard at 2, reader at 3), so index 3 is
		// past the end and gives -3.
		assertEquals(-3, hub.openCOMport(3));
		// without permission it is asked for and nothing opens until it is granted
		assertEquals(-1, hub.openCOMport(0));
		assertEquals(0, adapter.baudRate);
		// The reader at index 2 also lacks permission and gives -1; getRI on a port that never
		// opened reports false.
		assertEquals(-1, hub.openCOMport(2));
		assertFalse(hub.getRI(2));
		adapter.attach(true);
		// Index 1 is the keyboard, which has no driver, and gives -2.
		assertEquals(-2, hub.openCOMport(1));
		assertEquals(0, hub.openCOMport(0));
		assertLine(adapter, 9600, 8, 0, 0);

		hub.close(0);
		// The code is -1 here, not the -3 of an index past the list or the -2 of the keyboard, so
		// the pulled adapter still holds index 0 and only its open fails.
		adapter.unplug();
		assertEquals(-1, hub.openCOMport(0));
	}

	@Test
	public void writesReachTheReceiverAndGetResponse() throws Exception {
		new Pl2303Adapter(1).attach(true);
		hub.openCOMport(0);
		Received received = new Received();
		hub.startReceiver(received, 0);
		// Before anything arrives, getResponse gives an empty array rather than null.
		assertEquals(0, hub.getResponse(2).length);

		// With false, write returns 0 instead of the byte count; with true it returns the count,
		// as the write of 5 below shows.
		assertEquals(0, hub.write(bytes(3), false));
		assertArrayEquals(bytes(3), received.next());
		// getResponse hands back what arrived only once; the next call is empty again.
		assertArrayEquals(bytes(3), hub.getResponse(1));
		assertEquals(0, hub.getResponse(2).length);

		assertEquals(5, hub.write(bytes(5), true));
		assertArrayEquals(bytes(5), received.next());
		hub.stopReceiver();
		// Once the receiver is stopped, write returns -1 even though the port is still open.
		assertEquals(-1, hub.write(bytes(5), true));
	}

	@Test
	public void modemLinesFollowTheLoopbackPlug() {
		StandInAdapter[] adapters = { new Pl2303Adapter(1).attach(true), new Ft232rAdapter(2).attach(true) };
		// The loop relies on list order: the Pl2303Adapter at address 1 is index 0 and the
		// Ft232rAdapter at address 2 is index 1.
		for (int index = 0; index < adapters.length; index++) {
			StandInAdapter adapter = adapters[index];
			hub.openCOMport(index);
			// The loopback plug ties RTS to CTS and DTR to RI, so each line that is set is read
			// back on its partner.
			hub.setRTS(index, true);
			assertTrue(adapter.rts);
			assertTrue(hub.getCTS(index));
			assertFalse(hub.getRI(index));
			hub.setDTR(index, true);
			assertTrue(hub.getRI(index));
			hub.setRTS(index, false);
			assertFalse(hub.getCTS(index));
			assertTrue(adapter.dtr);
		}
	}

	@Test
	public void gpioDrivesThePl2303Pins() {
		Pl2303Adapter adapter = new Pl2303Adapter(1).attach(true);
		hub.openCOMport(0);
		// setGPIO2 and setGPIO3 each change only their own bits of registers 0x0C and 0x0D, so
		// raising 3 and then lowering 2 leaves 3 high.
		hub.setGPIO2(0, true);
		assertTrue(adapter.gpio(2));
		assertFalse(adapter.gpio(3));
		hub.setGPIO3(0, true);
		hub.setGPIO2(0, false);
		assertFalse(adapter.gpio(2));
		assertTrue(adapter.gpio(3));
	}

	@Test
	public void packagesFrameTheCommandAndAppendItsLrc() {
		// The text <1C> becomes the single byte 0x1C. The last byte is the XOR of every byte after
		// the start byte through the end byte. For STX that is 0x41^0x1C=0x5D, ^0x42=0x1F,
		// ^0x03=0x1C. The SI frame ends with 0x0E, which gives 0x1F^0x0E=0x11.
		assertArrayEquals(new byte[] { 0x02, 'A', 0x1C, 'B', 0x03, 0x1C }, hub.package_STX("A<1C>B"));
		assertArrayEquals(new byte[] { 0x0F, 'A', 0x1C, 'B', 0x0E, 0x11 }, hub.package_SI("A<1C>B"));
	}

	@Test
	public void buffersClearAndCloseEndsTheSession() throws Exception {
		// The write and read buffers are static fields of SerialInputOutputManager; the two Clear
		// calls reset both positions to 0.
		SerialInputOutputManager.mWriteBuffer.put(bytes(3));
		SerialInputOutputManager.mReadBuffer.put(bytes(3));
		hub.ClearWriteBuffer();
		hub.ClearReadBuffer();
		assertEquals(0, SerialInputOutputManager.mWriteBuffer.position());
		assertEquals(0, SerialInputOutputManager.mReadBuffer.position());

		new Pl2303Adapter(7).attach(true);
		hub.openCOMport(0);
		hub.startReceiver(new Received(), 0);
		// The name comes from the device, with address 7 shown as 007 at its end.
		assertEquals("/dev/bus/usb/001/007", hub.getDevicesname(0));
		UsbSerialDriver driver = UsbSerialHub.mDeviceEntry.get(0).driver;
		// close(0) also closes the driver: the list empties, write gives -1, and a direct write on
		// the saved driver's port throws IOException.
		hub.close(0);
		assertTrue(UsbSerialHub.mDeviceEntry.isEmpty());
		assertEquals(-1, hub.write(bytes(1), true));
		assertThrows(IOException.class, () -> driver.getPorts().write(bytes(1), 10));
	}
}
