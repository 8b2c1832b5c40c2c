package example;

import android.content.Context;

import com.melnovex.lib.usb.serial.USBSerial;
import com.melnovex.lib.usb.serial.UsbSerialHub;
import com.melnovex.lib.usb.serial.UsbSerialOpen;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import standin.CdcAcmAdapter;
import standin.Pl2303Adapter;

/**
 * A caller app's part, and no more, against the stand-in adapters of stubs/: a CDC ACM pinpad and
 * two PL2303 adapters are plugged in, and the app opens, writes, reads and sets lines through the
 * library, printing each step. Robolectric gives it the Android it runs in, through JUnit's runner;
 * it is no test (run it with mvn -q test-compile exec:exec).
 */
public class Example {

	public static void main(String[] args) {
		// Failures are printed as stack traces here rather than reported by a test runner.
		Result result = JUnitCore.runClasses(App.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class App {

		@Test
		public void run() {
			Context context = RuntimeEnvironment.getApplication();
			// attach(true) attaches the device with permission granted, which opening needs.
			new CdcAcmAdapter(1, 0x6352, 0x190A).attach(true);
			new Pl2303Adapter(2).attach(true);
			new Pl2303Adapter(3).attach(true);

			USBSerial serial = new USBSerial();
			serial.init(context);
			List<USBSerial.DeviceEntry> entries = UsbSerialOpen.open(serial);
			print("UsbSerialOpen.open", entries.size() + " entry: " + UsbSerialOpen.getUsbSerialDeviceName()
					+ " through " + serial.getDrivername() + " at " + serial.getDevicesname());
			// package_STX writes <1C> as the single byte 0x1C and frames the text between 0x02 and
			// 0x03, followed by one more byte.
			byte[] command = serial.package_STX("Q1<1C>PIN");
			print("write package_STX(\"Q1<1C>PIN\")", serial.write(command) + " bytes " + hex(command));
			byte[] answer = new byte[64];
			int length = serial.read(answer);
			print("read", length + " bytes " + hex(Arrays.copyOf(answer, length)));
			serial.close();

			UsbSerialHub hub = new UsbSerialHub();
			hub.init(context);
			List<UsbSerialHub.DeviceEntry> devices = hub.list_Device();
			for (int i = 0; i < devices.size(); i++)
				print("list_Device " + i, devices.get(i).device.getDeviceName() + " "
						+ devices.get(i).driver.getClass().getSimpleName());
			print("openCOMport(1)", hub.openCOMport(1));
			print("getCTS(1)", hub.getCTS(1));
			hub.setRTS(1, true);
			print("setRTS(1, true), getCTS(1)", hub.getCTS(1));
			hub.close(1);
			hub.exit(context);
		}

		private static void print(String step, Object result) {
			System.out.println(step + ": " + result);
		}

		private static String hex(byte[] data) {
			// Formatter prints a negative byte as its unsigned value, so -1 shows as FF.
			StringBuilder text = new StringBuilder();
			for (byte b : data)
				text.append(String.format("%02X ", b));
			return text.toString().trim();
		}
	}
}
