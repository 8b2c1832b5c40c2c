package com.melnovex.lib.usb.serial;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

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

@SuppressWarnings("static-access")
public class USBSerial {
	
	
	//command
	protected final byte ctrlSI = 0x0F;
	protected final byte ctrlSO = 0x0E;
	protected final byte ctrlSTX = 0x02;
	protected final byte ctrlETX = 0x03;
	protected final byte ctrlEOT = 0x04;
	protected final byte ctrlSUB = 0x1A;
	protected final byte ctrlFS = 0x1C;
	protected final byte ctrlGS = 0x1D;
	protected final byte ctrlRS = 0x1E;
	protected final byte ctrlACK = 0x06;
	protected final byte ctrlNAK = 0x04;
	
	// debug用，若要在logCat看到訊息則true 反之not show
	private String TAG = USBSerial.class.getSimpleName();
	public static  boolean DEBUG = false;
	
	protected UsbManager mUsbManager = null;
	protected List<DeviceEntry> mEntries= new ArrayList<DeviceEntry>();
	protected UsbSerialPort sPort = null;
	protected static boolean mOpenState = false;
	
	private SerialReceiver mSerialReceiver = null;
	
	private static ByteBuffer mReadBuffer = null;
	
	volatile byte[] getResponse_data = null;
	/** Simple container for a UsbDevice and its driver */
	public static class DeviceEntry {
		public UsbDevice device;
		public UsbSerialDriver driver;

		public DeviceEntry(UsbDevice device, UsbSerialDriver driver) {
			this.device = device;
			this.driver = driver;
		}
	}
	
	
	
	SerialInputOutputManager mSerialIoManager = null;
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	
	


	protected static PendingIntent mPermissionIntent;
	private static final String ACTION_USB_PERMISSION = "com.melnovex.lib.usb.serial.api.USB_PERMISSION";
	final String UnknownUsbSerialDeviceName="Unknown Device";
	String mUsbSerialDeviceName=UnknownUsbSerialDeviceName;
	
	
	public static List<DeviceEntry> mDeviceEntry = new ArrayList<DeviceEntry>();

	//驅動初始化
	public UsbManager  init(Context context) {
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		mPermissionIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
		mEntries.clear();
		mEntries = probeALL();
		
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(mUsbReceiver, filter);
		if(DEBUG)
		{
			Log.d(TAG, "mUsbReceiver " + mUsbReceiver);
		}
		return mUsbManager;
	}
	
	//api
	public List<DeviceEntry>open(final int pid, final int vid) {
		
		if(DEBUG)
		{
			Log.i("uicPinPad", String.format("open device (pid=%d, vid=%d)",  pid, vid));
		}
		
		if(!mEntries.isEmpty()
				&& sPort!=null){
			if(DEBUG){
				Log.d("uicPinPad", "already open");
			}
			return openResult(pid,vid);
		}
		mEntries.clear();
		mEntries = probe(pid,vid);
		
		if(mEntries.isEmpty()==true){
			return mEntries;
		}
		if(mEntries.get(0).driver==null){
			return mEntries;
		}
		UsbSerialDriver driver = mEntries.get(0).driver;
		sPort = driver.getPorts();
		if(false==CheckPermission())
		{
			DevicePermission();
			sPort = null; // not open: the next open probes again
			List<DeviceEntry> emptyEntries= new ArrayList<DeviceEntry>();
			return emptyEntries;
		}
		UsbDeviceConnection connection=mUsbManager.openDevice(sPort.getDriver().getDevice());
		if(connection==null){
			sPort = null;
			List<DeviceEntry> emptyEntries= new ArrayList<DeviceEntry>();
			return emptyEntries;
		}
		
		try {
			sPort.open(connection);
			sPort.setParameters(9600,8,1,UsbSerialPort.PARITY_NONE);
			mOpenState = true;
		} catch (IOException e) {
			if(DEBUG){
				Log.e("uicPinPad", "Error setting up device: " + e.getMessage(), e);
			}
			try {
				sPort.close();
			} catch (IOException e2) {
				// Ignore.
			}
			mEntries.clear();
		}
			
		return 	openResult(pid,vid);
	}
	
	private List<DeviceEntry> openResult(int pid,int vid){
		mUsbSerialDeviceName = UsbSerialOpen.getDeviceName(pid, vid);
		return mEntries;
	}
	
	protected List<DeviceEntry> probe(int pid,int vid){
		List<DeviceEntry> result= new ArrayList<DeviceEntry>();//臨時使用 mEntry一次只要一個裝置
		final List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);
		for(UsbSerialDriver driver : drivers){
			final UsbDevice device = driver.getDevice();

			if(device.getVendorId()==vid && device.getProductId()==pid)
			{
				mUsbManager.requestPermission(device, mPermissionIntent);

				if (!drivers.isEmpty()) { //若為空代表沒有驅動
					result.add(new DeviceEntry(device, driver));
				}
				else{
					result.add((new DeviceEntry(device, null)));
				}
			}
		}
		return result;
	}
	
	protected List<DeviceEntry> probeALL() {
		List<DeviceEntry> result= new ArrayList<DeviceEntry>();//臨時使用 mEntry一次只要一個裝置
		final List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);

		Log.i("uic","drivers.size="+drivers.size());
		for(UsbSerialDriver driver : drivers){
			final UsbDevice device = driver.getDevice();
			if(drivers.isEmpty()) {
				if(DEBUG){
					Log.d(TAG, "  - No UsbSerialDriver available.");
				}
				result.add((new DeviceEntry(device, null)));
			}
			else{
				result.add(new DeviceEntry(device, driver));
			}
		}
		return result;
	}


	public int write(byte[] src) {
		if(sPort==null){
			return(-1);
		}
        int status=0;
        try {
            status = sPort.write(src, 200);  //this will be the actual amount written
        } catch (Exception e) {
            e.printStackTrace();
            status = -1;
        }
        return status;
	}

	public int read(byte[] dest) {
		if(sPort==null){
			return(-1);
		}
        int status=0;
        try {
            status = sPort.read(dest, 200);
        } catch (IOException e) {
            e.printStackTrace();
            status = -1;
        }
        return status;
	}

	public byte[] getResponse(int t100ms) {
		
		byte[] data=null;
		if(sPort==null){
			return new byte[0];
		}

		for (int i = 0; i < t100ms; ++i) {
			if(DEBUG){
				Log.d(TAG, "getCmdResponse, t100ms=" + i );
			}
				try
				{
					data = getResponse_data; 
					if(data.length>0){
						getResponse_data=null;
						return data;
					}
				}
				catch(Exception e)
				{
					
				}
			try {
				SystemClock.sleep(100);
			} catch (Exception e) {
				Log.w(TAG, "getCmdResponse() Run ending due to exception: " + e.getMessage(), e);
				return new byte[0];
			}
		}
		return new byte[0];
	}

	public void close() {
		if(sPort==null){
			return;
		}
		stopReceiver();
		try {
			sPort.close();
        } catch (IOException e) {
            // Ignore.
        }
        sPort = null;
        mOpenState = false;
	}
	

	//列出全部裝置的權限
	public List<DevicePermission> list_Permission(){
		return probeALL_Permission();
	}
	
	public List<DeviceEntry> getDeviceEntry(){
		return probeALL();
	}
	//是否有權限
	public boolean CheckPermission(){
		if(sPort==null){
			return false;
		}
		return mUsbManager.hasPermission(sPort.getDriver().getDevice());
	}
	//申請權限
	public void DevicePermission(){ 
		if(sPort==null){
			return;
		}
		mUsbManager.requestPermission(sPort.getDriver().getDevice(), mPermissionIntent);
	}

	public synchronized SerialReceiver getSerialReceiver() {
		return mSerialReceiver;
	}	
	
	public static class DevicePermission {
		public UsbDevice device=null;
		public boolean Permission = false;

		public DevicePermission(UsbDevice device, boolean Permission) {
			this.device = device;
			this.Permission = Permission;
		}
	}
	
	protected List<DevicePermission> probeALL_Permission() {
		
		List<DevicePermission> result_Permission= new ArrayList<DevicePermission>();
		for(UsbDevice device : mUsbManager.getDeviceList().values()){ //如果有多個不同裝置
			if(mUsbManager.hasPermission(device)==false)
			{
				result_Permission.add(new DevicePermission(device, false));	
			}
			else
			{
				result_Permission.add(new DevicePermission(device, true));
			}
		}
		
		return result_Permission;
	}

	public interface SerialReceiver {
		void onNewData(byte[] data);
	}
	

	private final SerialInputOutputManager.Listener mListener =  new SerialInputOutputManager.Listener() {

		@Override
		public void onRunError(Exception e) {
			if(DEBUG){
				Log.d(TAG, "Runner stopped.");
			}
		}

		@Override
		public void onNewData(final byte[] data) {

			if(DEBUG){
				Log.d(TAG, "onNewData");
			}

			if(isRunning()==false){
				return;
			}
			getResponse_data = data;
			mSerialReceiver.onNewData(data);

		}
	};

	public void startReceiver(final SerialReceiver serialReceiver) {
		if(sPort==null){
			return;
		}
		mSerialReceiver = serialReceiver;
		mSerialIoManager = new SerialInputOutputManager(sPort, mListener);
		if(DEBUG){
			Log.d(TAG, "Starting io manager ..");
		}
		mExecutor.submit(mSerialIoManager);
	}

	public void stopReceiver() {
		if(DEBUG){
			Log.d(TAG, "stopReceiver");
		}
	
		if(isRunning()){
			if(DEBUG){
				Log.d(TAG, "Stopping io manager ..");
			}
			mSerialIoManager.stop();
			mSerialIoManager = null;
		}
		
	}

	public boolean isRunning() {
		if(sPort==null){
			return false;
		}
		if(mSerialIoManager!=null)
		{
			return true;
		}
        return false;
	}
	
	public boolean isOpen(){
		return mOpenState;
	}
	
	public boolean getCTS(){
		if(sPort==null){
			return false;
		}
		boolean status=false;
		
        try {
        	status = sPort.getCTS();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return(status);
	}

	public boolean getRI(int port){
		if(sPort==null){
			return false;
		}
		boolean status=false;
		
		try {
			status = sPort.getRI();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return(status);
	}
	
	public void setDTR(boolean status){
		if(sPort==null){
			return;
		}
		try {
			sPort.setDTR(status);
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	public void setRTS(boolean status){
		if(sPort==null){
			return;
		}
		try {
			sPort.setRTS(status);
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

    public void exit(Context context) {
		context.unregisterReceiver(mUsbReceiver);
		if(sPort==null){
			return;
		}
		if(DEBUG){
			Log.d(TAG, "exit");
		}
    }
    
    public String getDevicesname() {
		if(sPort==null){
			return null;
		}
        return sPort.getDriver().getDevice().getDeviceName();
    }
    
    public String getDrivername() {
		if(sPort==null){
			return null;
		}
        return sPort.getClass().getSimpleName();
    }
    
    public void ClearReadBuffer(){
		if(sPort==null){
			return;
		}
    	SerialInputOutputManager.mReadBuffer.clear();
    }
    
    public void ClearWriteBuffer(){
		if(sPort==null){
			return;
		}
    	SerialInputOutputManager.mWriteBuffer.clear();
    }
	
	/* *
			1.SI(0Fh) String 資料 SO(0Eh) LRC
			2.STX(02h) String ETX(03h) LRC 
	 * */
	
		//0x 塞進byte裡面
		public byte[] package_STX(String m_commandin) {   //02開頭
			m_commandin = m_commandin.replaceAll("<02>", "\u0002");
			m_commandin = m_commandin.replaceAll("<03>", "\u0003");
			m_commandin = m_commandin.replaceAll("<0f>", "\u000F");
			m_commandin = m_commandin.replaceAll("<0e>", "\u000E");

			m_commandin = m_commandin.replaceAll("<1A>", "\u001A");
			m_commandin = m_commandin.replaceAll("<1E>", "\u001E");
			m_commandin = m_commandin.replaceAll("<1D>", "\u001D");
			m_commandin = m_commandin.replaceAll("<1C>", "\u001C");

			m_commandin = m_commandin.replaceAll("<06>", "\u0006");
			m_commandin = m_commandin.replaceAll("<04>", "\u0004");
			

			
			char[] command_chararray=m_commandin.toCharArray();
			byte[] command_hex = new byte[command_chararray.length];
			
			int i=0;
			for(char command_chartohex:command_chararray){ 
				command_hex[i] = (byte)command_chartohex;
				i++;
			}
			
			byte[] command_arraywrite = new byte[command_hex.length+3];//最後要加LRC
			command_arraywrite[0] = ctrlSTX;
			System.arraycopy(command_hex, 0, command_arraywrite, 1, command_hex.length);
			command_arraywrite[command_hex.length+1] = ctrlETX;
			command_arraywrite[command_hex.length+2] = Calculate_LRC(command_arraywrite);
			return command_arraywrite;
		}

	public byte[] package_SI(String m_commandin) {
		m_commandin = m_commandin.replaceAll("<02>", "\u0002");
		m_commandin = m_commandin.replaceAll("<03>", "\u0003");
		m_commandin = m_commandin.replaceAll("<0f>", "\u000F");
		m_commandin = m_commandin.replaceAll("<0e>", "\u000E");

		m_commandin = m_commandin.replaceAll("<1A>", "\u001A");
		m_commandin = m_commandin.replaceAll("<1E>", "\u001E");
		m_commandin = m_commandin.replaceAll("<1D>", "\u001D");
		m_commandin = m_commandin.replaceAll("<1C>", "\u001C");

		m_commandin = m_commandin.replaceAll("<06>", "\u0006");
		m_commandin = m_commandin.replaceAll("<04>", "\u0004");



		char[] command_chararray=m_commandin.toCharArray();
		byte[] command_hex = new byte[command_chararray.length];

		int i=0;
		for(char command_chartohex:command_chararray){
			command_hex[i] = (byte)command_chartohex;
			i++;
		}

		byte[] command_arraywrite = new byte[command_hex.length+3];//最後要加LRC
		command_arraywrite[0] = ctrlSI;
		System.arraycopy(command_hex, 0, command_arraywrite, 1, command_hex.length);
		command_arraywrite[command_hex.length+1] = ctrlSO;
		command_arraywrite[command_hex.length+2] = Calculate_LRC(command_arraywrite);
		return command_arraywrite;
	}
	
	private byte Calculate_LRC(byte[] bytes) {
	    byte LRC_Result = 0;
	    for (int i = 1; i < bytes.length; i++) {
	        LRC_Result ^= bytes[i];
	    }
	    return LRC_Result; 
	}
	

	protected void Swap(int[] array, int indexA, int indexB) {
		int tmp = array[indexA];
		array[indexA] = array[indexB];
		array[indexB] = tmp;
	}
	//id廣播
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_USB_PERMISSION.equals(action)) 
			{
				synchronized (this) 
				{
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) 
					{
						if (device != null)
						{
							Log.i("uic","permission granted for device " +  device );
						}
					} 
					else 
					{
						Log.i("uic","permission denied for device " +  device );
					}
				}
			}
			
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) 
			{
				synchronized (this) 
				{
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (device != null && sPort!=null ) 
					{
						// clean up and close communication with the device
						Log.i("uic","Device Detached:" + device);
						Log.i("uic","getDevice:" + sPort.getDriver().getDevice());

						if(device.equals(sPort.getDriver().getDevice()))
						{
							stopReceiver();
							mOpenState = false;
							mEntries.clear();
							if(mSerialReceiver != null)
							{
								mSerialReceiver.onNewData(null);
							}
							close();
							sPort=null;
						}
					}
				}
			}
		}

	};

	public String getUsbSerialDeviceName() {
		return mUsbSerialDeviceName;
	}
	
	public String getVersion(){
		return "2.0.3";
	}
}
