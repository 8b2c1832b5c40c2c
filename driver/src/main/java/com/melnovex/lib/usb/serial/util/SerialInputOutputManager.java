/*
 * Runs a polling loop on a worker thread that alternates between sending queued bytes and reading
 * from a UsbSerialPort. writeAsync fills the static write buffer under its lock. Each pass of run
 * drains that buffer, writes it, then waits up to 50 ms for a read and hands any bytes to the
 * listener on the loop's thread. stop only clears a volatile flag, so the loop ends after its
 * current pass; an exception ends it through onRunError instead.
 */
package com.melnovex.lib.usb.serial.util;

import android.util.Log;

import com.melnovex.lib.usb.serial.driver.UsbSerialDriver;
import com.melnovex.lib.usb.serial.driver.UsbSerialPort;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Runs a port's I/O on the thread it is submitted to: sends what writeAsync queued, reads what
 * arrives and hands each non-empty read to the listener, until stop() or an error.
 */
public class SerialInputOutputManager implements Runnable {

	private static final String TAG = SerialInputOutputManager.class.getSimpleName();

	/**
	 * The size of both shared buffers and of run's read buffer, so one read fits an emptied
	 * mReadBuffer.
	 */
	private static final int BUFFER_SIZE = 4096;
	private static final int READ_WAIT_MILLIS = 50;
	private static final int WRITE_WAIT_MILLIS = 200;

	/** Bytes read from the port and not yet handed to the listener. */
	public static final ByteBuffer mReadBuffer = ByteBuffer.allocate(BUFFER_SIZE);

	/** Bytes queued by writeAsync and not yet sent. */
	public static final ByteBuffer mWriteBuffer = ByteBuffer.allocate(BUFFER_SIZE);

	private final UsbSerialPort mPort;
	private final Listener mListener;
	/**
	 * Volatile, so a stop() called on another thread is seen by the loop.
	 */
	private volatile boolean mRunning = true;

	public interface Listener {
		/** Called with the bytes of each read that brought any. */
		void onNewData(byte[] data);

		/** Called when the loop ends on an error. */
		void onRunError(Exception e);
	}

	public SerialInputOutputManager(UsbSerialDriver driver, Listener listener) {
		this(driver.getPorts(), listener);
	}

	public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
		mPort = port;
		mListener = listener;
	}

	/** Ends the loop after its current read. */
	public void stop() {
		mRunning = false;
	}

	/** Queues data for the loop to send. */
	public void writeAsync(byte[] data) {
		synchronized (mWriteBuffer) {
			// The buffers are static, so every manager in the process queues here. ByteBuffer.put
			// throws BufferOverflowException when data exceeds the free space, and nothing is
			// queued then.
			mWriteBuffer.put(data);
		}
	}

	/** Sends data at once; returns the byte count written, 0 when the write failed. */
	public int writeSync(byte[] data) {
		try {
			// Writes on the caller's thread, apart from the loop.
			return mPort.write(data, WRITE_WAIT_MILLIS);
		}
		catch (IOException e) {
			Log.w(TAG, "writeSync failed: " + e.getMessage(), e);
			return 0;
		}
	}

	@Override
	public void run() {
		byte[] buffer = new byte[BUFFER_SIZE];
		try {
			while (mRunning) {
				byte[] out;
				synchronized (mWriteBuffer) {
					// The write happens outside the lock, so writeAsync is not held up for the
					// length of the USB transfer.
					out = drain(mWriteBuffer);
				}
				if (out.length > 0)
					mPort.write(out, WRITE_WAIT_MILLIS);

				// A read timeout returns 0, so an idle port just loops; an IOException from read
				// ends run.
				int length = mPort.read(buffer, READ_WAIT_MILLIS);
				if (length > 0) {
					byte[] data;
					synchronized (mReadBuffer) {
						// The buffer is filled and drained in one locked step, so the listener
						// gets exactly this read's bytes.
						mReadBuffer.put(buffer, 0, length);
						data = drain(mReadBuffer);
					}
					mListener.onNewData(data);
				}
			}
		}
		catch (Exception e) {
			Log.w(TAG, "Run ending due to exception: " + e.getMessage(), e);
			mListener.onRunError(e);
		}
	}

	private static byte[] drain(ByteBuffer buffer) {
		// flip, get and clear return the bytes before position and leave the buffer empty.
		buffer.flip();
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		buffer.clear();
		return data;
	}
}
