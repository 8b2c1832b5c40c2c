/*
 * Stand-in, not a real device: a USB serial adapter at the USB level, for code that runs under
 * Robolectric, where no USB hardware is. It has its chip's descriptors and ids, answers the
 * chip's control requests on a connection (the connection shadow hands them on), and has a
 * loopback plug on its serial side: every byte the host writes comes back, RTS drives CTS and DTR
 * drives RI. Nothing it answers is canned: all of it follows from what the host sent or set.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

public abstract class StandInAdapter {

	/** The adapters behind the attached devices, by device name. */
	private static final Map<String, StandInAdapter> ATTACHED = new ConcurrentHashMap<>();

	public final UsbDevice device;

	/** The line as the host set it: baud rate, data bits, and the chip's parity and stop-bit codes. */
	public volatile int baudRate, dataBits, parity, stopBits;

	/** The control lines as the host set them. */
	public volatile boolean dtr, rts;

	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	/** Bytes the plug has sent back and the host has not read yet. */
	private final ByteArrayOutputStream echo = new ByteArrayOutputStream();
	private final Map<Integer, UsbDeviceConnection> claims = new HashMap<>();
	private volatile boolean plugged = true;

	protected StandInAdapter(int address, int vendorId, int productId, int deviceClass,
			UsbInterface... interfaces) {
		device = usbDevice(address, vendorId, productId, deviceClass, interfaces);
	}

	/** A device on bus 1 at the address, named as Android names it. */
	public static UsbDevice usbDevice(int address, int vendorId, int productId, int deviceClass,
			UsbInterface... interfaces) {
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
		configuration.setInterfaces(interfaces);
		String serial = "SI" + address;
		// Together with ShadowStandInUsbDevice, address 5 gives the name /dev/bus/usb/001/005 and
		// the device id 1005.
		return new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", address), vendorId,
				productId, deviceClass, 0, 0, "stand-in", "adapter", "1.00",
				new UsbConfiguration[] { configuration }, serial, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return serial;
					}
				});
	}

	public static UsbInterface usbInterface(int id, int interfaceClass, int subclass, int protocol,
			UsbEndpoint... endpoints) {
		UsbInterface usbInterface = new UsbInterface(id, 0, null, interfaceClass, subclass, protocol);
		usbInterface.setEndpoints(endpoints);
		return usbInterface;
	}

	public static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	/** Plugs the adapter in, with or without the app's permission to use it. */
	@SuppressWarnings("unchecked")
	public <T extends StandInAdapter> T attach(boolean permission) {
		// A second adapter at the same address replaces the first one here.
		ATTACHED.put(device.getDeviceName(), this);
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
		return (T) this;
	}

	/** Pulls the cable: transfers fail from now on, though Android still lists the device. */
	public synchronized void unplug() {
		plugged = false;
		notifyAll();
	}

	/** Pulls the cable and lets Android tell the apps, as it does. */
	public void detach() {
		unplug();
		shadowOf(usbManager()).removeUsbDevice(device);
		Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
		intent.putExtra(UsbManager.EXTRA_DEVICE, device);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	/** The plugged-in adapter behind a device, or null. */
	static StandInAdapter of(UsbDevice device) {
		StandInAdapter adapter = ATTACHED.get(device.getDeviceName());
		return adapter != null && adapter.plugged ? adapter : null;
	}

	static StandInAdapter named(UsbDevice device) {
		return ATTACHED.get(device.getDeviceName());
	}

	/** Everything the host has written to the serial line. */
	public synchronized byte[] sent() {
		return sent.toByteArray();
	}

	public boolean cts() {
		return rts;
	}

	public boolean ri() {
		return dtr;
	}

	// The USB side, reached through a connection.

	synchronized boolean claim(UsbDeviceConnection connection, int interfaceId) {
		UsbDeviceConnection owner = claims.get(interfaceId);
		// Each interface has at most one owning connection, and the owner may claim it again.
		if (owner != null && owner != connection)
			return false;
		claims.put(interfaceId, connection);
		return true;
	}

	synchronized void release(UsbDeviceConnection connection) {
		claims.values().removeIf(owner -> owner == connection);
	}

	/** Answers a control request as the chip does: the byte count, or -1 where it stalls. */
	protected abstract int control(int requestType, int request, int value, int index, byte[] buffer,
			int length);

	int bulk(UsbEndpoint endpoint, byte[] buffer, int length, int timeoutMillis) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			synchronized (this) {
				// Written bytes stay in sent for good, while reads take the echo copy; notifyAll
				// wakes a read waiting in takeEcho.
				sent.write(buffer, 0, length);
				echo.write(buffer, 0, length);
				notifyAll();
			}
			return length;
		}
		if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
			return interruptIn(buffer, length, timeoutMillis);
		return bulkIn(buffer, length, timeoutMillis);
	}

	/** Sends what came back through the plug; -1 when nothing came before the timeout. */
	protected int bulkIn(byte[] buffer, int length, int timeoutMillis) {
		byte[] data = takeEcho(length, timeoutMillis);
		System.arraycopy(data, 0, buffer, 0, data.length);
		return data.length > 0 ? data.length : -1;
	}

	protected int interruptIn(byte[] buffer, int length, int timeoutMillis) {
		// There is no interrupt data by default, so an interrupt read always gets -1.
		return -1;
	}

	/** Waits up to the timeout for bytes to come back and takes at most max of them. */
	protected synchronized byte[] takeEcho(int max, int timeoutMillis) {
		waitFor(() -> echo.size() > 0, timeoutMillis);
		byte[] all = echo.toByteArray();
		// With 10 bytes waiting and max 4, the first 4 are returned and 6 stay for the next read.
		int count = Math.min(max, all.length);
		echo.reset();
		echo.write(all, count, all.length - count);
		return Arrays.copyOf(all, count);
	}

	protected synchronized void clearEcho() {
		echo.reset();
	}

	/** Waits, holding this adapter's lock, until the condition holds, the cable is pulled, or the timeout. */
	protected synchronized void waitFor(BooleanSupplier condition, int timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		long left;
		// The condition is checked again after each wake, because both unplug and writes call
		// notifyAll.
		while (!condition.getAsBoolean() && plugged && (left = end - System.currentTimeMillis()) > 0) {
			try {
				wait(left);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	protected synchronized void setLines(boolean dtr, boolean rts) {
		this.dtr = dtr;
		this.rts = rts;
	}

	protected static UsbEndpoint endpoint(int address, int type, int maxPacketSize) {
		return new UsbEndpoint(address, type, maxPacketSize, type == UsbConstants.USB_ENDPOINT_XFER_INT ? 1 : 0);
	}
}
