package com.melnovex.lib.usb.serial.hub;

/**
 * <b><i>Platform library build info.</i></b>
 */
public final class BuildInfo {

    public static final String VERSION = "0.1.0-pre";

    /**
     * Disable instance creation.
     */
    private BuildInfo() {
        // Throws so even reflective construction fails; only constants live here.
        throw new IllegalStateException("Non-instantiable class.");
    }
}
