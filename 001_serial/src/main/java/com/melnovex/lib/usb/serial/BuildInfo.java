package com.melnovex.lib.usb.serial;

public final class BuildInfo {
	/**
	 * Version string of this library, kept separate from the one UsbSerial.getVersion returns.
	 */
	public static final String VERSION = "0.1.0-pre";

	/**
	 * Holds only constants, so it must not be instantiated.
	 */
	private BuildInfo() {
		throw new IllegalStateException("Non-instantiable class.");
	}
}
