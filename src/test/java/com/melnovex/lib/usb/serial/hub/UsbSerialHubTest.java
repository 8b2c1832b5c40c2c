/*
 * Robolectric tests of the hub package's UsbSerialHub. It opens a port by product id, vendor id,
 * an index among the matching adapters and a baud rate, and reports devices through USBSerial's
 * entry and permission lists. openHub returns 0 on success and a separate negative code for each
 * kind of failure. setUp calls init and tearDown calls exit and close, so no port stays open
 * between tests.
 */
package com.melnovex.lib.usb.serial.hub;

import static com.melnovex.lib.usb.serial.Devices.*;
import static org.junit.Assert.*;

import android.app.Application;

import com.melnovex.lib.usb.serial.USBSerial;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.CdcAcmAdapter;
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
	public void tearDown() {
		hub.exit(context);
		hub.close();
	}

	@Test
	public void openHubOpensThePortThMatchingAdapterAtTheBaudRate() {
		Pl2303Adapter first = new Pl2303Adapter(2).attach(true);
		Pl2303Adapter second = new Pl2303Adapter(3).attach(true);
		new CdcAcmAdapter(1, UIC, PP190).attach(true);
		// Product id comes before vendor id. Index 1 counts only matching adapters, so the reader
		// at address 1 is skipped and the adapter at address 3 opens at 115200, while the first is
		// never configured.
		assertEquals(0, hub.openHub(0x2303, 0x067B, 1, 115200));
		assertTrue(hub.isOpen());
		assertLine(second, 115200, 8, 0, 0);
		assertEquals(0, first.baudRate);
	}

	@Test
	public void openHubTellsWhyAPortDidNotOpen() {
		// With nothing attached no adapter matches and openHub gives -1; an adapter without
		// permission gives -3 and leaves no device name.
		assertEquals(-1, hub.openHub(0x2303, 0x067B, 0, 9600));
		Pl2303Adapter adapter = new Pl2303Adapter(1).attach(false);
		assertEquals(-3, hub.openHub(0x2303, 0x067B, 0, 9600));
		assertNull(hub.getDevicesname());

		adapter.attach(true);
		assertEquals(0, hub.openHub(0x2303, 0x067B, 0, 9600));
		// the port is held by the first connection, so a second cannot claim it
		assertEquals(-2, hub.openHub(0x2303, 0x067B, 0, 9600));

		// Once the cable is pulled, the code is -1 again.
		adapter.unplug();
		assertEquals(-1, hub.openHub(0x2303, 0x067B, 0, 9600));
	}

	@Test
	public void listsAreInHubOrder() {
		CdcAcmAdapter reader = new CdcAcmAdapter(6, UIC, PP190).attach(true);
		Pl2303Adapter[] adapters = new Pl2303Adapter[6];
		for (int address = 1; address <= 5; address++)
			adapters[address] = new Pl2303Adapter(address).attach(address != 4);
		// Denied adapter 4 is still listed. The Pl2303Adapters sort by address with the last moved
		// to fourth (1,2,3,5,4), and the reader at address 6 follows.
		assertHubOrder(adapters[4], adapters[1], adapters[2], adapters[3], adapters[5], adapters[4], reader);
		assertEquals("2.1.4", hub.getVersion());
	}

	@Test
	public void listsKeepEveryAdapterInHubOrder() {
		// another device first, six PL2303s, a Prolific id on another chip, more than eight devices
		CdcAcmAdapter reader = new CdcAcmAdapter(1, UIC, PP190).attach(true);
		Pl2303Adapter[] adapters = new Pl2303Adapter[8];
		for (int address = 2; address <= 7; address++)
			adapters[address] = new Pl2303Adapter(address).attach(address != 5);
		CdcAcmAdapter prolificReader = new CdcAcmAdapter(8, 0x067B, PP190).attach(true);
		CdcAcmAdapter last = new CdcAcmAdapter(9, UIC, PP190).attach(true);
		// Addresses 2 to 7 give 2,3,4,7,5,6. The readers at 1, 8 and 9 follow in address order,
		// the one at 1 included, and all nine devices stay listed.
		assertHubOrder(adapters[5], adapters[2], adapters[3], adapters[4], adapters[7], adapters[5], adapters[6],
				reader, prolificReader, last);
	}

	/** Both lists hold the adapters in this order, and only the denied one lacks permission. */
	private void assertHubOrder(StandInAdapter denied, StandInAdapter... expected) {
		List<USBSerial.DeviceEntry> entries = hub.getDeviceEntry();
		List<USBSerial.DevicePermission> permissions = hub.list_Permission();
		assertEquals(expected.length, entries.size());
		assertEquals(expected.length, permissions.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i].device, entries.get(i).device);
			assertEquals(expected[i].device, permissions.get(i).device);
			assertEquals(expected[i] != denied, permissions.get(i).Permission);
		}
	}
}
