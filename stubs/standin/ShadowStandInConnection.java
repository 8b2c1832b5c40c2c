/*
 * Stand-in for Android's USB connection under Robolectric: it hands every claim, control request
 * and bulk transfer to the stand-in adapter behind the device (see StandInAdapter). Transfers
 * fail, as on Android, once the connection is closed or the cable is pulled.
 */
package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowStandInConnection {

	@RealObject
	private UsbDeviceConnection realConnection;

	private volatile boolean closed = false;

	private UsbDevice device() {
		return ReflectionHelpers.getField(realConnection, "mDevice");
	}

	private StandInAdapter adapter() {
		return closed ? null : StandInAdapter.of(device());
	}

	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		StandInAdapter adapter = adapter();
		return adapter != null && adapter.claim(realConnection, usbInterface.getId());
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
			int length, int timeout) {
		StandInAdapter adapter = adapter();
		// The timeout is ignored and the adapter answers at once, while Android's controlTransfer
		// can wait up to timeout milliseconds.
		return adapter == null ? -1 : adapter.control(requestType, request, value, index, buffer, length);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		StandInAdapter adapter = adapter();
		return adapter == null ? -1 : adapter.bulk(endpoint, buffer, length, timeout);
	}

	@Implementation
	protected void close() {
		closed = true;
		StandInAdapter adapter = StandInAdapter.named(device());
		if (adapter != null)
			adapter.release(realConnection);
	}
}
