/*
 * Driver-level tests that bypass UsbSerial. UsbSerialProber picks a driver for each adapter, open
 * claims it, and the port echoes bytes back through the adapter's loopback. The tests check that
 * each adapter kind gets its own driver class and how FtdiSerialDriver codes rates and line
 * settings. They also check which modem lines the CDC ACM driver reports, and how
 * SerialInputOutputManager runs its loop on a thread until it is stopped or the cable is pulled.
 */
package com.melnovex.lib.usb.serial.driver;

import static com.melnovex.lib.usb.serial.Devices.*;
import static org.junit.Assert.*;

import android.hardware.usb.UsbManager;

import com.melnovex.lib.usb.serial.util.SerialInputOutputManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.CdcAcmAdapter;
import standin.Ft232rAdapter;
import standin.Pl2303Adapter;
import standin.StandInAdapter;

@RunWith(RobolectricTestRunner.class)
public class DriverTest {

	private final UsbManager manager = StandInAdapter.usbManager();

	/**
	 * Takes the first driver the prober returns for this one device and opens it; callers pass
	 * only adapters that have a driver.
	 */
	private UsbSerialDriver open(StandInAdapter adapter) throws IOException {
		UsbSerialDriver driver = UsbSerialProber.probeSingleDevice(manager, adapter.device).get(0);
		driver.open();
		return driver;
	}

	@Test
	public void eachKindGivesItsOwnBytesBack() throws Exception {
		StandInAdapter[] adapters = { new CdcAcmAdapter(1, UIC, PP190).attach(true),
				new Ft232rAdapter(2).attach(true), new Pl2303Adapter(3).attach(true) };
		Class<?>[] drivers = { CdcAcmSerialDriver.class, FtdiSerialDriver.class, ProlificSerialDriver.class };
		// The keyboard gets no driver, so findAllDrivers counts only the three adapters although
		// four devices are attached.
		assertTrue(UsbSerialProber.probeSingleDevice(manager, keyboard(4)).isEmpty());
		assertEquals(3, UsbSerialProber.getDefaultProber().findAllDrivers(manager).size());

		for (int i = 0; i < adapters.length; i++) {
			UsbSerialDriver driver = open(adapters[i]);
			assertEquals(drivers[i], driver.getClass());
			UsbSerialPort port = driver.getPorts();
			// 200 bytes go out in one call and are read back 10 at a time until all 200 are in or
			// a read returns nothing; sent() confirms the adapter received the same bytes.
			assertEquals(200, port.write(bytes(200), 200));
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			byte[] dest = new byte[10];
			for (int n; got.size() < 200 && (n = port.read(dest, 200)) > 0;)
				got.write(dest, 0, n);
			assertArrayEquals(bytes(200), got.toByteArray());
			assertArrayEquals(bytes(200), adapters[i].sent());
			driver.close();
		}
	}

	@Test
	public void ftdiCodesTheLineSettings() throws Exception {
		Ft232rAdapter adapter = new Ft232rAdapter(1).attach(true);
		UsbSerialDriver driver = open(adapter);
		// The adapter works the rate back out of the divisor the driver sends. 3 MHz/115200 is
		// 26.04, so the driver sends 26, and 24000000/(26*8) gives 115384. 2000000 and 3000000 use
		// the special divisors 1 and 0, and 4000000 is refused.
		int[][] rates = { { 9600, 9600 }, { 19200, 19200 }, { 38400, 38400 }, { 115200, 115384 },
				{ 2000000, 2000000 }, { 3000000, 3000000 }, { 300, 300 } };
		for (int[] rate : rates) {
			driver.setParameters(rate[0], 8, 1, UsbSerialPort.PARITY_NONE);
			assertEquals(rate[1], adapter.baudRate);
		}
		assertThrows(IOException.class, () -> driver.setParameters(4000000, 8, 1, 0));
		// Stop-bit value 3 reaches the adapter as code 1, with 7 data bits and parity 2 kept. A
		// stop-bit value of 4 throws, and so does any GPIO call.
		driver.setParameters(9600, 7, 3, 2);
		assertLine(adapter, 9600, 7, 1, 2);
		assertThrows(IOException.class, () -> driver.setParameters(9600, 8, 4, 0));
		assertThrows(IOException.class, () -> driver.setGPIO2(1));
	}

	@Test
	public void cdcAcmReportsRiButNoCts() throws Exception {
		CdcAcmAdapter adapter = new CdcAcmAdapter(1, UIC, PP190).attach(true);
		UsbSerialDriver driver = open(adapter);
		driver.setParameters(57600, 8, 2, 1);
		assertLine(adapter, 57600, 8, 2, 1);
		driver.setRTS(true);
		driver.setDTR(true);
		// CTS stays false after RTS is raised because the CDC serial state has no CTS bit, while
		// RI follows DTR through the interrupt notification.
		assertFalse(driver.getCTS());
		assertTrue(driver.getRI());
		driver.setDTR(false);
		assertFalse(driver.getRI());
		assertThrows(IOException.class, () -> driver.setGPIO3(1));
	}

	@Test
	public void ioManagerSendsQueuedBytesAndEndsWhenTheCableIsPulled() throws Exception {
		CdcAcmAdapter adapter = new CdcAcmAdapter(1, UIC, PP190).attach(true);
		UsbSerialDriver driver = open(adapter);
		BlockingQueue<Object> events = new LinkedBlockingQueue<>();
		SerialInputOutputManager.Listener listener = new SerialInputOutputManager.Listener() {
			@Override
			public void onNewData(byte[] data) {
				events.add(data);
			}

			@Override
			public void onRunError(Exception e) {
				events.add(e);
			}
		};
		SerialInputOutputManager manager = new SerialInputOutputManager(driver, listener);
		Thread loop = new Thread(manager);
		loop.start();
		// writeAsync only queues the bytes, while writeSync returns the count written; both come
		// back through onNewData.
		manager.writeAsync(bytes(3));
		assertArrayEquals(bytes(3), (byte[]) events.poll(2, TimeUnit.SECONDS));
		assertEquals(2, manager.writeSync(bytes(2)));
		assertArrayEquals(bytes(2), (byte[]) events.poll(2, TimeUnit.SECONDS));
		manager.stop();
		loop.join(2000);
		assertFalse(loop.isAlive());

		// The second manager is built from the port rather than the driver.
		manager = new SerialInputOutputManager(driver.getPorts(), listener);
		loop = new Thread(manager);
		loop.start();
		// Pulling the cable fails the next transfer: the loop reports an IOException through
		// onRunError and ends, and writeSync then returns 0.
		adapter.unplug();
		assertTrue(events.poll(2, TimeUnit.SECONDS) instanceof IOException);
		loop.join(2000);
		assertFalse(loop.isAlive());
		assertEquals(0, manager.writeSync(bytes(2)));
	}
}
