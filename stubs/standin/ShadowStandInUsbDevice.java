/*
 * Stand-in for the native part of Android's UsbDevice under Robolectric, which gives every device
 * id 0: Android numbers a device from its node /dev/bus/usb/BBB/DDD as BBB * 1000 + DDD.
 */
package standin;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDevice.class)
public class ShadowStandInUsbDevice {

	@Implementation
	protected static int native_get_device_id(String name) {
		String[] parts = name.split("/");
		return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
	}
}
