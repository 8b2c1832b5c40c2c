/*
 * Stand-in for Android's UsbManager under Robolectric: Robolectric's own, except that, as on
 * Android, no connection opens to a device whose cable is pulled (see StandInAdapter.unplug).
 */
package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * A device never attached through StandInAdapter gets null too, not only an unplugged one.
 */
@Implements(UsbManager.class)
public class ShadowStandInUsbManager extends ShadowUsbManager {

	@Implementation
	@Override
	protected UsbDeviceConnection openDevice(UsbDevice device) {
		return StandInAdapter.of(device) == null ? null : super.openDevice(device);
	}
}
