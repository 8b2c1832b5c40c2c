/*
 * Finds and opens the first attached USB serial device whose product and vendor ID pair matches a
 * known model, and maps an ID pair back to a model name. Each constant of the outer enum passes
 * its fixed pair to USBSerial.open, and open walks them in declaration order until one returns
 * entries. The nested UsbSerialName enum repeats the pairs for lookup only. Both open and
 * getDeviceName overwrite one static name field, so getUsbSerialDeviceName reports whichever ran
 * last.
 */
package com.melnovex.lib.usb.serial;

import java.util.ArrayList;
import java.util.List;

/**
 * Declaration order is the probe order used by open, so moving a constant changes which device
 * wins when several are attached.
 */
public enum UsbSerialOpen {
	B8cdc {
		@Override
		public List<USBSerial.DeviceEntry> try_to_open(USBSerial serial) {
			return serial.open(pid_b8_cdc, vid_linux);
		}
	},
	B8gadge {
		@Override
		public List<USBSerial.DeviceEntry> try_to_open(USBSerial serial) {
			return serial.open(pid_b8_gadge, vid_uic);
		}
	},
	MSR213E {
		@Override
		public List<USBSerial.DeviceEntry> try_to_open(USBSerial serial) {
			return serial.open(pid_msr213e, vid_uic);
		}
	},
	MSR213v {
		@Override
		public List<USBSerial.DeviceEntry> try_to_open(USBSerial serial) {
			return serial.open(pid_msr213v, vid_uic);
		}
	},
	MSR215E {
		@Override
		public List<USBSerial.DeviceEntry> try_to_open(USBSerial serial) {
			return serial.open(pid_msr215e, vid_uic);
		}
	},
	UIC680 {
		@Override
		public List<USBSerial.DeviceEntry> try_to_open(USBSerial serial) {
			return serial.open(pid_uic680, vid_uic);
		}
	},
	PP190 {
		@Override
		public List<USBSerial.DeviceEntry> try_to_open(USBSerial serial) {
			return serial.open(pid_pp190, vid_uic);

		}
	},
	PP790SE {
		@Override
		public List<USBSerial.DeviceEntry> try_to_open(USBSerial serial) {
			return serial.open(pid_pp790se, vid_uic);
		}
	},
	/**
	 * PP791 passes the same pair as PP795SE, 0xA4A7 with the Linux vendor ID, and is probed first,
	 * so a device with that pair is reported as PP791.
	 */
	PP791 {
		@Override
		public List<USBSerial.DeviceEntry> try_to_open(USBSerial serial) {
			return serial.open(pid_pp791, vid_linux);
		}
	},
	PP791A {
		@Override
		public List<USBSerial.DeviceEntry> try_to_open(USBSerial serial) {
			return serial.open(pid_pp791a, vid_uic);
		}
	},
	PP795 {
		@Override
		public List<USBSerial.DeviceEntry> try_to_open(USBSerial serial) {
			return serial.open(pid_pp795, vid_uic);
		}
	},
	PP795SE {
		@Override
		public List<USBSerial.DeviceEntry> try_to_open(USBSerial serial) {
			return serial.open(pid_pp795se, vid_linux);
		}
	},
	UR10 {
		@Override
		public List<USBSerial.DeviceEntry> try_to_open(USBSerial serial) {
			return serial.open(pid_ur10, vid_uic);
		}
	},
	FT232R {
		@Override
		public List<USBSerial.DeviceEntry> try_to_open(USBSerial serial) {
			return serial.open(pid_ft232r, vid_ftdi);
		}
	},
	PL2303 {
		@Override
		public List<USBSerial.DeviceEntry> try_to_open(USBSerial serial) {
			return serial.open(pid_pl2303, vid_prolific);
		}
	};

	/**
	 * open treats an empty list from this call as no match and moves on to the next constant.
	 */
	protected abstract List<USBSerial.DeviceEntry> try_to_open(USBSerial serial);

	// Tries every known device in declaration order; the first one that yields entries wins.
	public static List<USBSerial.DeviceEntry> open (USBSerial uart) {
		List<USBSerial.DeviceEntry> devices = new ArrayList<USBSerial.DeviceEntry>();
		for ( UsbSerialOpen uic_drv : values()) {
			devices = uic_drv.try_to_open(uart);
			if (!devices.isEmpty()) {
				// The constant's name, for example "FT232R", is kept for getUsbSerialDeviceName,
				// and the list from USBSerial is returned as is.
				mUsbSerialDeviceName = uic_drv.toString();
				return devices;
			}
		}
		// Reached only when every constant returned an empty list; devices then holds the list
		// from PL2303, the last constant, which is cleared and returned so callers get an empty
		// list.
		mUsbSerialDeviceName = NoDeviceName;
		devices.clear();
		return devices;
	}

	/**
	 * Holds "No device" until a probe or lookup succeeds, and again after any that fails.
	 */
	public static String getUsbSerialDeviceName()  {
		return mUsbSerialDeviceName;
	}

	/**
	 * Looks up a name without opening anything: pid 0x6001 with vid 0x403 fails every earlier
	 * check, FT232R returns "FT232R", and that string is stored and returned.
	 */
	public static String getDeviceName(int pid, int vid) {
		// UsbSerialName has no MSR213v constant, so 0x213D with the UIC vendor ID gives "No
		// device" here although open can report MSR213v.
		for ( UsbSerialName usbSerialName : UsbSerialName.values()) {
			String name = usbSerialName.getName(pid, vid);
			if (name != null) {
				mUsbSerialDeviceName = name;
				return name;
			}
		}
		// An unmatched pair also replaces a name stored by an earlier successful open.
		mUsbSerialDeviceName = NoDeviceName;
		return mUsbSerialDeviceName;
	}

	private static  String NoDeviceName = "No device";
	private static String mUsbSerialDeviceName = NoDeviceName;

	/**
	 * Vendor IDs; each model pairs one of these with a product ID below, and both must match
	 * exactly.
	 */
	private final static int vid_uic = 0x6352;
	private final static int vid_linux = 0x525;
	private final static int vid_ftdi = 0x403;
	private final static int vid_prolific = 0x067B;

	private final static int pid_msr213e = 0x21ec;
	private final static int pid_msr215e = 0x215c;
	private final static int pid_msr213v = 0x213D;
	private final static int pid_uic680 = 0x681C;
	private final static int pid_pp190 = 0x190A;
	private final static int pid_pp790se = 0x792A;
	private final static int pid_pp791a = 0x791A;
	private final static int pid_pp791 = 0xA4A7;
	private final static int pid_pp795 = 0x795A;
	private final static int pid_pp795se = 0xA4A7;
	private final static int pid_b8_gadge = 0xBE8A;
	private final static int pid_b8_cdc = 0xA4AA;
	private final static int pid_ur10 = 0x10;
	private final static int pid_ft232r = 0x6001; // FTDI FT232R USB UART
	private final static int pid_pl2303 = 0x2303; // Prolific PL2303

	/**
	 * Each constant returns its own name when both IDs match and null otherwise; getDeviceName
	 * takes the first non-null result in this order.
	 */
	public enum  UsbSerialName {
		B8cdc {
			@Override
			protected String getName(int pid, int vid) { return (pid == pid_b8_cdc && vid == vid_linux) ? this.toString() : null; }
		},
		B8gadge {
			@Override
			protected String getName(int pid, int vid) { return (pid == pid_b8_gadge && vid == vid_uic) ? this.toString() : null; }
		},
		MSR213E {
			@Override
			protected String getName(int pid, int vid) { return (pid == pid_msr213e && vid == vid_uic) ? this.toString() : null; }
		},
		MSR215E {
			@Override
			protected String getName(int pid, int vid) { return (pid == pid_msr215e && vid == vid_uic) ? this.toString() : null; }
		},
		UIC680 {
			@Override
			protected String getName(int pid, int vid) { return (pid == pid_uic680 && vid == vid_uic) ? this.toString() : null; }
		},
		PP190 {
			@Override
			protected String getName(int pid, int vid) { return (pid == pid_pp190 && vid == vid_uic) ? this.toString() : null; }
		},
		PP790SE {
			@Override
			protected String getName(int pid, int vid) { return (pid == pid_pp790se && vid == vid_uic) ? this.toString() : null; }
		},
		PP791 {
			@Override
			protected String getName(int pid, int vid) { return (pid == pid_pp791 && vid == vid_linux) ? this.toString() : null; }
		},
		PP791A {
			@Override
			protected String getName(int pid, int vid) { return (pid == pid_pp791a && vid == vid_uic) ? this.toString() : null; }
		},
		PP795 {
			@Override
			protected String getName(int pid, int vid) { return (pid == pid_pp795 && vid == vid_uic) ? this.toString() : null; }
		},
		/**
		 * Shares its pair with PP791 above, which matches first, so getDeviceName never returns
		 * "PP795SE".
		 */
		PP795SE {
			@Override
			protected String getName(int pid, int vid) { return (pid == pid_pp795se && vid == vid_linux) ? this.toString() : null; }
		},
		UR10 {
			@Override
			protected String getName(int pid, int vid) { return (pid == pid_ur10 && vid == vid_uic) ? this.toString() : null; }
		},
		FT232R {
			@Override
			protected String getName(int pid, int vid) { return (pid == pid_ft232r && vid == vid_ftdi) ? this.toString() : null; }
		},
		PL2303 {
			@Override
			protected String getName(int pid, int vid) { return (pid == pid_pl2303 && vid == vid_prolific) ? this.toString() : null; }
		};
		protected abstract String getName(int pid, int vid);
	}
}
