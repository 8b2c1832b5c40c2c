/*
 * Wraps Android USB host access to one serial adapter. init builds the permission PendingIntent
 * and registers a receiver for permission results and detach events. open or openCOMport then
 * probes the attached devices, opens the first driver found at 9600 baud, 8 data bits, 1 stop bit
 * and no parity, and stores it in a static list whose entry 0 is the active device. Incoming data
 * comes from a SerialInputOutputManager run on a single-thread executor, in one of two modes:
 * callback mode (startReceiver) forwards each chunk to a SerialReceiver, and poll mode (startIO)
 * collects chunks into a fixed-size buffer that read() drains. write() queues bytes through the
 * same manager, so it only works while one of those modes runs. The expected call order is init,
 * open, a start method, read or write, the matching stop method, close, and finally exit.
 */
package com.melnovex.lib.usb.serial;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;

import com.melnovex.lib.usb.serial.driver.FtdiSerialDriver;
import com.melnovex.lib.usb.serial.driver.ProlificSerialDriver;
import com.melnovex.lib.usb.serial.driver.UsbSerialDriver;
import com.melnovex.lib.usb.serial.driver.UsbSerialPort;
import com.melnovex.lib.usb.serial.driver.UsbSerialProber;
import com.melnovex.lib.usb.serial.util.SerialInputOutputManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbSerial {
	private static final String TAG = UsbSerial.class.getSimpleName();

	private static final boolean DEBUG = true;

	/**
	 * Null until init runs, and probe and probeALL dereference it, so init must come first.
	 */
	private static UsbManager mUsbManager = null;

	/**
	 * Static, so all instances share it. Entry 0 is the device that every method after opening
	 * works on, and each open call replaces the list with a fresh probe result.
	 */
	public static List<DeviceEntry> mDeviceEntry = new ArrayList<DeviceEntry>();

	/**
	 * Becomes true only after both driver.open and setParameters succeed. It is reset by close and
	 * by the detach handler.
	 */
	private static boolean mOpenState = false;

	/**
	 * Non-null exactly while an I/O loop has been started and not stopped. isRunning, read and
	 * write all test it.
	 */
	SerialInputOutputManager mSerialIoManager = null;
	/**
	 * A single thread means the receive loop runs off the caller's thread, one loop at a time.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Chooses where mListener sends incoming data. startIO sets it and startReceiver clears it,
	 * each before submitting the loop.
	 */
	private static boolean ReceiverPollMode = false;
	private SerialReceiver mSerialReceiver = null;
	/**
	 * Poll-mode accumulation buffer with capacity maxRxByte. The listener thread, read() and
	 * stopIO() touch it only while holding the UsbSerial.class lock.
	 */
	private static ByteBuffer mReadBuffer = null;
	/**
	 * Set by the listener after each chunk that reaches an existing buffer, and cleared by read()
	 * and stopIO().
	 */
	private static boolean mRxReady = false;

	/**
	 * Built in init. requestPermission answers asynchronously by broadcasting this intent, which
	 * mUsbReceiver receives.
	 */
	private static PendingIntent mPermissionIntent;
	private static final String ACTION_USB_PERMISSION =
			"com.melnovex.table.android.lib.usb.serial.api.USB_PERMISSION";
	private static final String ACTION_USB_DEVICE_ATTACHED =
			"com.melnovex.table.android.lib.usb.serial.api.USB_DEVICE_ATTACHED";
	/**
	 * Permission results are only logged. A detach of the device in entry 0 tears everything down.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				// Locks the receiver object itself, not the UsbSerial.class lock used for the poll
				// buffer.
				synchronized (this) {
					UsbDevice device = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(
							UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							if (DEBUG)
								Log.i(TAG,
										"permission granted for device "
												+ device);
						}
					} else {
						if (DEBUG)
							Log.i(TAG, "permission denied for device " + device);
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (device != null) {
						Log.i(TAG, "Device Detached -- " + device);
						// An empty list means nothing is open, so there is nothing to compare
						// against.
						if (mDeviceEntry.isEmpty()) {
							return;
						}
						if (device.equals(mDeviceEntry.get(0).device)) {
							// Stops whichever loop the current mode started before the port is
							// closed.
							if (ReceiverPollMode)
								stopIO();
							else
								stopReceiver();
							close();
							// close() returns early when entry 0 has no driver, so the state is
							// also reset here to cover that case.
							mOpenState = false;
							mDeviceEntry.clear();

							// signal the detach to the receiver with null data
							if (mSerialReceiver != null)
								mSerialReceiver.onNewData(null);
						}
					}

				}
			}

		}
	};

	/**
	 * Called on the executor thread with each received chunk, and once with null after the device
	 * in entry 0 is detached.
	 */
	public interface SerialReceiver {
		void onNewData(byte[] data);
	}

	private final SerialInputOutputManager.Listener mListener =
			new SerialInputOutputManager.Listener() {

				@Override
				public void onRunError(Exception e) {
					if (DEBUG)
						Log.d(TAG, "Runner stopped.");
				}

				@Override
				public void onNewData(final byte[] data) {
					if (DEBUG)
						Log.d(TAG, "onNewData");

					// Drops chunks that arrive after a stop method has cleared mSerialIoManager.
					if (!isRunning())
						return;

					int len = 0;

					if (isPollMode()) {
						// read() and stopIO() take the buffer under the same lock.
						synchronized (UsbSerial.class) {
							if (mReadBuffer != null) {
								int remain = mReadBuffer.remaining();

								// Stores only what fits and discards the rest until read() clears
								// the buffer. For example, with capacity 64, position 60 and a
								// 10-byte chunk, remain is 4, so 4 bytes are stored and 6 are
								// lost.
								len = (remain < data.length) ? remain
										: data.length;
								mReadBuffer.put(data, 0, len);
								mRxReady = true;
							}
						}
					}
					else {
						// In callback mode, startReceiver assigns mSerialReceiver before the loop
						// is submitted.
						mSerialReceiver.onNewData(data);
					}

					if (DEBUG) {
						Log.d(TAG, "Mode? "+((isPollMode())?"Poll":"Callback"));

						if (isPollMode()) {
							Log.d(TAG, "Ready?" + ((mRxReady) ? "Yes" : "No"));

							Log.d(TAG, "len=" + len);
						}
					}
				}
			};

	/**
	 * Re-broadcasts the attached device under this library's own attach action, copying the
	 * EXTRA_DEVICE extra across. The filter registered in init does not include this action.
	 */
	public void attach_detect(Context context, Intent attachedIntent) {
		Parcelable usbDevice = attachedIntent
				.getParcelableExtra(UsbManager.EXTRA_DEVICE);

		Log.d(TAG, "attach_detect: usbDevice - " + usbDevice);

		Intent intent = new Intent(ACTION_USB_DEVICE_ATTACHED);
		intent.putExtra(UsbManager.EXTRA_DEVICE, usbDevice);
		context.sendBroadcast(intent);
	}

	public void init(Context context) {
		if (DEBUG) {
			Log.d(TAG, "init, Context " + context);
		}

		mUsbManager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);

		if (DEBUG)
			Log.d(TAG, "mUsbManager " + mUsbManager);

		// setPackage limits the broadcast to this app. The intent is mutable so the system can add
		// EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to it.
		mPermissionIntent =
				PendingIntent.getBroadcast(context, 0, new Intent(
						ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
						PendingIntent.FLAG_MUTABLE);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// From TIRAMISU on, the flag overload is used and RECEIVER_NOT_EXPORTED blocks broadcasts
		// from other apps, while system broadcasts such as detach still arrive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(mUsbReceiver, filter);

		if (DEBUG)
			Log.d(TAG, "mUsbReceiver " + mUsbReceiver);
	}

	/**
	 * Must be paired with init on the same context, because the receiver registered there is what
	 * gets removed.
	 */
	public void exit(Context context) {
		if (DEBUG)
			Log.d(TAG, "exit");

		context.unregisterReceiver(mUsbReceiver);
	}

	/**
	 * Takes pid first. Permission is requested before probing, but the answer arrives later, so
	 * probing does not wait for it. It returns a single-entry list for the first matching device
	 * that has a driver, discarding any driverless entries gathered so far; otherwise it returns
	 * every match with a null driver.
	 */
	private List<DeviceEntry> probe(int pid, int vid) {
		List<DeviceEntry> entries = new ArrayList<DeviceEntry>();

		for (UsbDevice device : mUsbManager.getDeviceList().values()) {
			if (device.getVendorId() == vid && device.getProductId() == pid) {
				// get permission
				mUsbManager.requestPermission(device, mPermissionIntent);

				List<UsbSerialDriver> drivers =
						UsbSerialProber.probeSingleDevice(mUsbManager, device);

				if (DEBUG)
					Log.d(TAG,
							"Found usb device: " + device + ", name:"
									+ device.getDeviceName());

				if (drivers.isEmpty()) {
					if (DEBUG)
						Log.d(TAG, "  - No UsbSerialDriver available.");

					entries.add(new DeviceEntry(device, null));
				}
				else {
					for (UsbSerialDriver driver : drivers) {
						if (DEBUG)
							Log.d(TAG, "  + " + driver);

						if (null != driver) {
							entries.clear();
							entries.add(new DeviceEntry(device, driver));

							return entries;
						}
					}
				}
			}
		}

		return entries;
	}

	/**
	 * Same rules as probe, but every attached device qualifies. When any device has a driver, the
	 * result therefore has exactly one entry.
	 */
	private List<DeviceEntry> probeALL() {
		List<DeviceEntry> entries = new ArrayList<DeviceEntry>();

		for (UsbDevice device : mUsbManager.getDeviceList().values()) {

			// get permission
			mUsbManager.requestPermission(device, mPermissionIntent);

			List<UsbSerialDriver> drivers =
					UsbSerialProber.probeSingleDevice(mUsbManager, device);

			if (DEBUG)
				Log.d(TAG,
						"Found usb device: " + device + ", name:"
								+ device.getDeviceName());

			if (drivers.isEmpty()) {
				if (DEBUG)
					Log.d(TAG, "  - No UsbSerialDriver available.");

				entries.add(new DeviceEntry(device, null));
			}
			else {
				for (UsbSerialDriver driver : drivers) {
					if (DEBUG)
						Log.d(TAG, "  + " + driver);

					if (null != driver) {
						entries.clear();
						entries.add(new DeviceEntry(device, driver));

						return entries;
					}
				}
			}
		}

		return entries;
	}

	/**
	 * If entry 0 already has a driver, the current list is returned without probing, whatever pid
	 * and vid say. The result is empty when nothing matched or setup failed, and holds a
	 * driverless entry when a match has no driver, in which case isAlive is true and isOpen is
	 * false.
	 */
	public List<DeviceEntry> open(int pid, int vid) {
		if (DEBUG)
			Log.d(TAG, "open");

		if (!mDeviceEntry.isEmpty()) {
			if (null != mDeviceEntry.get(0).driver) {
				if (DEBUG)
					Log.d(TAG, "already open");

				return mDeviceEntry;
			}
		}

		mDeviceEntry.clear();

		mDeviceEntry = probe(pid, vid);

		if (mDeviceEntry.isEmpty()) {
			return mDeviceEntry;
		}

		if (null == mDeviceEntry.get(0).driver) {
			return mDeviceEntry;
		}

		UsbSerialDriver driver = mDeviceEntry.get(0).driver;

		try {
			driver.open();
			driver.setParameters(9600, 8, 1, UsbSerialPort.PARITY_NONE); // 9600,8,1,parity_none
			mOpenState = true;

		}
		catch (IOException e) {
			Log.e(TAG, "Error setting up device: " + e.getMessage(), e);

			// Close errors are ignored and the list is cleared so that isAlive reports false.
			try {
				driver.close();
			}
			catch (IOException e2) {

			}
			mDeviceEntry.clear();
		}

		return mDeviceEntry;
	}

	public List<DeviceEntry> open() {

		return openCOMport(0);

	}

	/**
	 * Runs a fresh probe and requests permission again, without touching mDeviceEntry.
	 */
	public List<DeviceEntry> getDeviceEntry() {

		return probeALL();

	}

	// add for get USBSerial Port name

	public String getUsbSerialDeviceName(int VID, int PID) {

		String DevicesName = null;

		// Maps known VID/PID pairs to display names, and returns the fallback text for any other
		// pair.
		if (VID == 25426 && PID == 8684)
			DevicesName = "UIC MSR213E";
		else if (VID == 25426 && PID == 6410)
			DevicesName = "UIC PP190";
		else if (VID == 25426 && PID == 26652)
			DevicesName = "UIC MSR680";
		else if (VID == 25426 && PID == 1113)
			DevicesName = "UIC MSR195";
		else if (VID == FtdiSerialDriver.VENDOR_FTDI && PID == FtdiSerialDriver.FT232R)
			DevicesName = "FTDI";
		else if (VID == ProlificSerialDriver.VENDOR_PROLIFIC && PID == ProlificSerialDriver.PL2303)
			DevicesName = "PL2303";
		else
			DevicesName = "NO Devices Name";

		return DevicesName;
	}

	/**
	 * COMnumber indexes the probed list; one past its end gives an empty list. All other methods
	 * work on entry 0 only.
	 */
	public List<DeviceEntry> openCOMport(int COMnumber) {
		if (DEBUG)
			Log.d(TAG, "open");

		if (!mDeviceEntry.isEmpty()) {
			if (null != mDeviceEntry.get(0).driver) {
				if (DEBUG)
					Log.d(TAG, "already open");

				return mDeviceEntry;
			}
		}

		mDeviceEntry.clear();

		mDeviceEntry = probeALL();

		// For example, with two probed entries and COMnumber 2, the list is cleared and returned
		// empty.
		if (mDeviceEntry.size() <= COMnumber) {
			mDeviceEntry.clear();
			return mDeviceEntry;
		}

		// A chosen entry without a driver is returned unopened.
		if (null == mDeviceEntry.get(COMnumber).driver) {
			return mDeviceEntry;
		}

		UsbSerialDriver driver = mDeviceEntry.get(COMnumber).driver;

		try {
			driver.open();
			driver.setParameters(9600, 8, 1, UsbSerialPort.PARITY_NONE); // 9600,8,1,parity_none
			mOpenState = true;

		}
		catch (IOException e) {
			Log.e(TAG, "Error setting up device: " + e.getMessage(), e);

			try {
				driver.close();
			}
			catch (IOException e2) {

			}
			mDeviceEntry.clear();
		}

		return mDeviceEntry;
	}

	public void close() {
		if (DEBUG)
			Log.d(TAG, "close");

		// Does nothing unless entry 0 has a driver. The I/O loop is stopped first; close errors are
		// ignored, and the state is reset either way.
		if (mDeviceEntry.isEmpty())
			return;

		if (null == mDeviceEntry.get(0).driver)
			return;

		UsbSerialDriver driver = mDeviceEntry.get(0).driver;

		// Used in both modes because it stops any running loop and also drops the poll buffer.
		stopIO();
		try {
			driver.close();
		}
		catch (IOException e) {

		}

		mOpenState = false;
		mDeviceEntry.clear();
	}

	/**
	 * Also true for a driverless entry, so it does not mean the port is open.
	 */
	public boolean isAlive() {
		return !mDeviceEntry.isEmpty();
	}

	public boolean isOpen() {
		return mOpenState;
	}

	public boolean isRunning() {
		return (null != mSerialIoManager);
	}

	public boolean isPollMode() {
		return ReceiverPollMode;
	}

	/**
	 * Each failed check returns false rather than throwing. A driver IOException is logged and
	 * reported as false.
	 */
	public boolean setParameters(int baudRate, int dataBits, int stopBits,
			int parity) {
		if (!isAlive()) {
			if (DEBUG)
				Log.d(TAG, "setParameters - Device has not connected!");

			return false;
		}

		UsbSerialDriver driver = mDeviceEntry.get(0).driver;

		if (null == driver) {
			if (DEBUG)
				Log.d(TAG, "setParameters - Device has not driver!");

			return false;

		}

		if (!isOpen()) {
			if (DEBUG)
				Log.d(TAG, "setParameters - Device has not open!");

			return false;
		}

		try {
			driver.setParameters(baudRate, dataBits, stopBits, parity);
			return true;
		}
		catch (IOException e) {
			Log.e(TAG, "Error setting up device: " + e.getMessage(), e);

			return false;
		}
	}

	/**
	 * Does nothing unless the port is open and no loop of either mode is running.
	 */
	public void startReceiver(SerialReceiver serialReceiver) {
		if (DEBUG)
			Log.d(TAG, "startReceiver");

		if (!isOpen()) {
			if (DEBUG)
				Log.d(TAG, "startReceiver - Device has not open!");
			return;
		}

		if (isRunning()) {
			if (DEBUG)
				Log.d(TAG, "startReceiver - Receiver has start!");
			return;
		}

		UsbSerialDriver driver = mDeviceEntry.get(0).driver;

		mSerialReceiver = serialReceiver;

		mSerialIoManager = new SerialInputOutputManager(driver, mListener);

		if (DEBUG)
			Log.d(TAG, "Starting io manager ..");

		// Set before submit so the first chunk is already routed to the callback.
		ReceiverPollMode = false;
		mExecutor.submit(mSerialIoManager);
	}

	/**
	 * Leaves mSerialReceiver in place, so the detach handler can still deliver the null signal
	 * afterwards.
	 */
	public void stopReceiver() {
		if (DEBUG)
			Log.d(TAG, "stopReceiver");

		if (isRunning()) {
			if (DEBUG)
				Log.d(TAG, "Stopping io manager ..");

			mSerialIoManager.stop();
			mSerialIoManager = null;
		}
	}

	public synchronized SerialReceiver getSerialReceiver() {
		return mSerialReceiver;
	}

	// for serial poll mode
	public void startIO(int maxRxByte) {
		if (DEBUG)
			Log.d(TAG, "startIO");

		if (!isOpen()) {
			if (DEBUG)
				Log.d(TAG, "startIO - Device has not open!");

			return;
		}

		if (isRunning()) {
			if (DEBUG)
				Log.d(TAG, "startIO - Receiver has start!");

			return;
		}

		UsbSerialDriver driver = mDeviceEntry.get(0).driver;

		mReadBuffer = ByteBuffer.allocate(maxRxByte);

		mSerialIoManager = new SerialInputOutputManager(driver, mListener);

		if (DEBUG)
			Log.d(TAG, "Starting io manager ..");

		ReceiverPollMode = true;

		mExecutor.submit(mSerialIoManager);

	}

	/**
	 * When no loop runs, it only drops the buffer. The buffer is cleared under the class lock, so
	 * a late listener callback finds it null and stores nothing.
	 */
	public void stopIO() {
		if (DEBUG) {
			Log.d(TAG, "stopIO"+
					"mSerialIOManager is null? "+((mSerialIoManager==null)?"yes":"no")
			);
		}

		if (isRunning()) {
			if (DEBUG)
				Log.d(TAG, "Stopping io manager ..");

			mSerialIoManager.stop();
			mSerialIoManager = null;
		}

		synchronized (UsbSerial.class) {
			if (mReadBuffer != null) {
				mReadBuffer.clear();
				mReadBuffer = null;
			}

			mRxReady = false;
		}
		Log.d(TAG,"leave stopIO...");

	}

	/**
	 * Returns null when no loop runs, an empty array when nothing arrived since the last call, and
	 * otherwise the bytes gathered since then. For example, position 12 gives a 12-byte array:
	 * rewind moves to 0 with the limit still at capacity, get copies those 12 bytes, and clear
	 * resets the buffer for new data.
	 */
	public byte[] read() {

		if (!isRunning()) {
			if (DEBUG)
				Log.d(TAG, "read - Receiver does not running!");

			return null;
		}

		byte[] temp;

		synchronized (UsbSerial.class) {
			if (mRxReady && mReadBuffer != null) {
				int len = mReadBuffer.position();
				temp = new byte[len];
				mReadBuffer.rewind();
				mReadBuffer.get(temp, 0, len);
				mReadBuffer.clear();
				mRxReady = false;
			}
			else {
				temp = new byte[0];
			}
		}

		return temp;
	}

	/**
	 * Returns -1 when no loop runs and 0 otherwise. The 0 does not count bytes written, because
	 * the bytes are only queued for the executor thread.
	 */
	public int write(byte[] buf) {
		if (DEBUG)
			Log.d(TAG, "write");

		if (!isRunning()) {
			if (DEBUG)
				Log.d(TAG, "write - Transmitter does not running!");

			return -1;
		}

		if (buf.length == 0)
			return 0;

		// Async mode (non-blocking)
		mSerialIoManager.writeAsync(buf);
		return 0;
	}

	/**
	 * Hard-coded string that is independent of BuildInfo.VERSION.
	 */
	public String getVersion() {
		return "1.0.1-Async";
	}

	/**
	 * driver is null when the prober found no driver for the device, and every method that opens
	 * or configures the port checks for that.
	 */
	public static class DeviceEntry {
		public UsbDevice device;

		public UsbSerialDriver driver;

		DeviceEntry(UsbDevice device, UsbSerialDriver driver) {
			this.device = device;
			this.driver = driver;
		}
	}
}
