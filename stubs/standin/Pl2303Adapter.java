/*
 * Stand-in, not a real device: a Prolific PL2303 adapter (see StandInAdapter). It takes the CDC
 * class requests for line coding and control lines, keeps the registers the host writes by vendor
 * request, and sends its line state (CTS bit 7, RI bit 3) on the interrupt endpoint.
 */
package standin;

import android.hardware.usb.UsbConstants;

public class Pl2303Adapter extends CdcAcmAdapter {

	private static final int VENDOR_OUT = 0x40;
	private static final int WRITE_REGISTER = 0x01;

	private final int[] registers = new int[256];

	public Pl2303Adapter(int address) {
		super(address, 0x067B, 0x2303, 0,
				usbInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0,
						endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 10),
						endpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64),
						endpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 64)));
	}

	@Override
	protected int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
		if (requestType == VENDOR_OUT && request == WRITE_REGISTER) {
			registers[value & 0xFF] = index & 0xFF;
			return 0;
		}
		// Vendor register reads fall through to the CDC handling and fail in this stub, while a
		// PL2303 answers them.
		return super.control(requestType, request, value, index, buffer, length);
	}

	/**
	 * A GPIO pin's level: high when register 0x0C enables it (GP2 bits 0-1, GP3 bits 2-3) and
	 * register 0x0D drives it high (GP2 bit 0, GP3 bit 1).
	 */
	public boolean gpio(int pin) {
		int shift = pin - 2;
		return (registers[0x0C] & (0x03 << 2 * shift)) != 0 && (registers[0x0D] & (1 << shift)) != 0;
	}

	@Override
	protected int status() {
		return (cts() ? 0x80 : 0) | super.status();
	}
}
