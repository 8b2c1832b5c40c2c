/*
 * Stand-in, not a real device: a USB CDC ACM serial device (see StandInAdapter). Line coding and
 * the control lines come as class requests; the serial state goes out on the interrupt endpoint
 * as a notification whenever it changes. CDC ACM's serial state has RI but no CTS.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbInterface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

public class CdcAcmAdapter extends StandInAdapter {

	private static final int CLASS_OUT = 0x21;
	private static final int SET_LINE_CODING = 0x20;
	private static final int SET_CONTROL_LINE_STATE = 0x22;
	private static final int SERIAL_STATE = 0x20;

	private final ArrayDeque<byte[]> notifications = new ArrayDeque<>();
	private int lastStatus = 0;

	public CdcAcmAdapter(int address, int vendorId, int productId) {
		this(address, vendorId, productId, UsbConstants.USB_CLASS_COMM,
				usbInterface(0, UsbConstants.USB_CLASS_COMM, 2, 1,
						endpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16)),
				usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, 0, 0,
						endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64),
						endpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64)));
	}

	protected CdcAcmAdapter(int address, int vendorId, int productId, int deviceClass,
			UsbInterface... interfaces) {
		super(address, vendorId, productId, deviceClass, interfaces);
	}

	@Override
	protected int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
		if (requestType == CLASS_OUT && request == SET_LINE_CODING && length == 7) {
			baudRate = ByteBuffer.wrap(buffer, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			stopBits = buffer[4];
			parity = buffer[5];
			dataBits = buffer[6];
			return length;
		}
		if (requestType == CLASS_OUT && request == SET_CONTROL_LINE_STATE) {
			setLines((value & 1) != 0, (value & 2) != 0);
			return 0;
		}
		// Any other request, GET_LINE_CODING included, fails in this stub, while a CDC ACM device
		// answers GET_LINE_CODING with its 7-byte line coding.
		return -1;
	}

	/** The serial state byte: RI is bit 3. */
	protected int status() {
		// DCD (bit 0) and DSR (bit 1) of the CDC serial state are never set in this stub.
		return ri() ? 0x08 : 0;
	}

	@Override
	protected synchronized void setLines(boolean dtr, boolean rts) {
		super.setLines(dtr, rts);
		int status = status();
		if (status != lastStatus) {
			lastStatus = status;
			notifications.add(new byte[] { (byte) 0xA1, SERIAL_STATE, 0, 0, 0, 0, 2, 0, (byte) status, 0 });
			notifyAll();
		}
	}

	@Override
	protected synchronized int interruptIn(byte[] buffer, int length, int timeoutMillis) {
		waitFor(() -> !notifications.isEmpty(), timeoutMillis);
		byte[] notification = notifications.poll();
		if (notification == null)
			return -1;
		int count = Math.min(length, notification.length);
		System.arraycopy(notification, 0, buffer, 0, count);
		return count;
	}
}
