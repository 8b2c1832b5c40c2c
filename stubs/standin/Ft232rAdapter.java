/*
 * Stand-in, not a real device: an FTDI FT232R adapter (see StandInAdapter). It is set up by vendor
 * requests (reset, modem control, baud divisor, data format, modem status), and starts every
 * packet it sends with its two status bytes.
 */
package standin;

import android.hardware.usb.UsbConstants;

public class Ft232rAdapter extends StandInAdapter {

	private static final int VENDOR_OUT = 0x40;
	private static final int VENDOR_IN = 0xC0;
	private static final int PACKET_SIZE = 64;
	private static final int HEADER_LENGTH = 2;
	/** The eighths of the baud divisor for each code in its bits 14 to 16. */
	private static final int[] EIGHTHS = { 0, 4, 2, 1, 3, 5, 6, 7 };

	public Ft232rAdapter(int address) {
		super(address, 0x0403, 0x6001, 0,
				usbInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC, 0xFF, 0xFF,
						endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE),
						endpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE)));
	}

	@Override
	protected int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
		if (requestType == VENDOR_IN && request == 5 && length >= HEADER_LENGTH) {
			buffer[0] = modemStatus();
			buffer[1] = 0;
			return HEADER_LENGTH;
		}
		if (requestType != VENDOR_OUT)
			return -1;
		switch (request) {
		case 0: // reset: purges and drops DTR and RTS
			clearEcho();
			setLines(false, false);
			return 0;
		case 1: // modem control: bits 8 and 9 say which of DTR (bit 0) and RTS (bit 1) to set
			setLines((value & 0x100) != 0 ? (value & 1) != 0 : dtr, (value & 0x200) != 0 ? (value & 2) != 0 : rts);
			return 0;
		case 3: // baud rate: a divisor of the 3 MHz clock, its eighths coded in bits 14 to 16
			int divisor = value & 0x3FFF;
			int code = (value >> 14) | (index & 1) << 2;
			baudRate = code == 0 && divisor < 2 ? (divisor == 0 ? 3000000 : 2000000)
					: 24000000 / (divisor * 8 + EIGHTHS[code]);
			return 0;
		case 4: // data format: data bits, parity in bits 8-10, stop bits in bits 11-13
			dataBits = value & 0xFF;
			parity = value >> 8 & 7;
			stopBits = value >> 11 & 7;
			return 0;
		// Any other vendor request, such as flow control or the latency timer, fails in this stub,
		// while an FT232R accepts them.
		default:
			return -1;
		}
	}

	/** CTS is bit 4, RI bit 6. */
	private byte modemStatus() {
		// DSR (bit 5) and DCD (bit 7) are never set here, unlike on an FT232R, which reports them.
		return (byte) ((cts() ? 0x10 : 0) | (ri() ? 0x40 : 0));
	}

	@Override
	protected int bulkIn(byte[] buffer, int length, int timeoutMillis) {
		int payload = PACKET_SIZE - HEADER_LENGTH;
		byte[] data = takeEcho(length / PACKET_SIZE * payload, timeoutMillis);
		int written = 0;
		int offset = 0;
		do {
			int count = Math.min(payload, data.length - offset);
			buffer[written] = modemStatus();
			buffer[written + 1] = 0;
			System.arraycopy(data, offset, buffer, written + HEADER_LENGTH, count);
			written += HEADER_LENGTH + count;
			offset += count;
		} while (offset < data.length);
		return written;
	}
}
