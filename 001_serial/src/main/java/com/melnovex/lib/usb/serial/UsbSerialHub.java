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
import android.os.SystemClock;
import android.util.Log;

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

public class UsbSerialHub {

    private static final String TAG = UsbSerialHub.class.getSimpleName();
    private static final boolean DEBUG = true;
    protected final byte ctrlSI= 0x0F;
    protected final byte ctrlSO= 0x0E;
    protected final byte ctrlSTX= 0x02;
    protected final byte ctrlETX= 0x03;
    protected final byte ctrlEOT= 0x04;
    protected final byte ctrlSUB= 0x1A;
    protected final byte ctrlFS= 0x1C;
    protected final byte ctrlGS= 0x1D;
    protected final byte ctrlRS= 0x1E;
    protected final byte ctrlACK= 0x06;
    protected final byte ctrlNAK= 0x04;

    private static UsbManager mUsbManager=null;
    public static class DeviceEntry {
        public UsbDevice device;
        public UsbSerialDriver driver;

        public DeviceEntry(UsbDevice device, UsbSerialDriver driver) {
            this.device = device;
            this.driver = driver;
        }
    }
    public static class DevicePermission {
        public UsbDevice device = null;
        public boolean Permission=false;

        DevicePermission(UsbDevice device,final boolean Permission) {
            this.device = device;
            this.Permission=Permission;
        }
    }

    public static List<DeviceEntry> mDeviceEntry = new ArrayList<>();
    private static boolean mOpenState = false;

    SerialInputOutputManager mSerialIoManager = null;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private static boolean ReceiverPollMode = false;
    private SerialReceiver mSerialReceiver = null;

    private static ByteBuffer mReadBuffer = null;
    private static boolean mRxReady = false;
    private static PendingIntent mPermissionIntent;

    private final static String ACTION_USB_PERMISSION = "com.melnovex.lib.usb.serial.api.USB_PERMISSION";
    private final static String ACTION_USB_DEVICE_ATTACHED = "com.melnovex.lib.usb.serial.api.USB_DEVICE_ATTACHED";

    private void attach_detect(Context context, Intent intent) {
        Parcelable usbDevice = intent.getParcelableExtra( UsbManager.EXTRA_DEVICE);
        Log.d( TAG, "attach_detect: usbDevice - " + usbDevice );

        Intent myIntent = new Intent( ACTION_USB_DEVICE_ATTACHED );
        myIntent.putExtra( UsbManager.EXTRA_DEVICE , usbDevice );
        context.sendBroadcast(myIntent);
    }
    public void init(Context context) {
        Log.d(TAG, "init, Context " + context);
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Log.d(TAG, "mUsbManager " + mUsbManager);
        mPermissionIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(mUsbReceiver, filter);
        Log.d(TAG, "mUsbReceiver " + mUsbReceiver);
    }

    public void exit(Context context) {
        Log.d(TAG, "exit");
        context.unregisterReceiver(mUsbReceiver);
    }
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            Log.i("uic", "permission granted for device " + device);
                        }
                    } else {
                        Log.i("uic", "permission denied for device " + device);
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        Log.i("uic", "Device Detached -- " + device);
                        if (mDeviceEntry.isEmpty()) return;
                        if (device.equals(mDeviceEntry.get(0).device)) {
                            if (ReceiverPollMode) stopIO();
                            else stopReceiver();
                            close(0);
                            mOpenState = false;
                            mDeviceEntry.clear();

                            if(mSerialReceiver != null)
                                mSerialReceiver.onNewData(null);  // null tells the receiver the device is gone
                        }
                    }
                }
            }
        }
    };

    public List<DeviceEntry> list_Device() {
        return sortlist(probeALL());
    }
    public List<DevicePermission> list_Permission() {
        return psortlist(probeALL_Permission());
    }
    private List<DeviceEntry> probeALL() {
        List<DeviceEntry> entries = new ArrayList<>();
        for (UsbDevice d : mUsbManager.getDeviceList().values()) {

            List<UsbSerialDriver> drivers = UsbSerialProber.probeSingleDevice(mUsbManager, d);

            if (DEBUG) Log.d(TAG, "Found usb device: " + d + ", name:" + d.getDeviceName());

            if (drivers.isEmpty()) {
                if (DEBUG) Log.d(TAG, "  - No UsbSerialDriver available.");
                entries.add(new DeviceEntry(d, null));
            } else {
                for (UsbSerialDriver driver : drivers) {
                    if (DEBUG) Log.d(TAG, "  + " + driver);
                    if (driver != null) entries.add(new DeviceEntry(d, driver));
                }
            }
        }
        return entries;
    }
    private List<DevicePermission> probeALL_Permission() {
        List<DevicePermission> permissions = new ArrayList<>();
        for (UsbDevice d : mUsbManager.getDeviceList().values()) {

            UsbSerialProber.probeSingleDevice(mUsbManager, d);

            if (DEBUG) Log.d(TAG, "Found usb device: " + d);
            if (!mUsbManager.hasPermission(d)) {
                permissions.add( new DevicePermission(d,false) );
            }
            else {
                permissions.add( new DevicePermission(d,true) );
            }
        }
        return permissions;
    }
    public  void device_Permission(UsbDevice d) {

        mUsbManager.requestPermission(d, mPermissionIntent);
    }
    private List<DeviceEntry> sortlist(final List<DeviceEntry> inputlist) {
        List<DeviceEntry> outputlist = new ArrayList<>();
        List<DeviceEntry> outputusblist = new ArrayList<>();
        List<DeviceEntry> otherlist = new ArrayList<>();
        List<DeviceEntry> pl2303list = new ArrayList<>();
        int conutUSB=0,conut2303=0;
        int[] old_array = new int[inputlist.size()];
        for(int i=0; i< inputlist.size();i++){
            old_array[i]= inputlist.get(i).device.getDeviceId();
        }
        // bubble sort of the device ids
        boolean swapped = true;
        int j = 0;
        int tmp;
        while (swapped) {
            swapped = false;
            j++;
            for (int i = 0; i < old_array.length - j; i++) {
                if (old_array[i] > old_array[i + 1]) {
                    tmp = old_array[i];
                    old_array[i] = old_array[i + 1];
                    old_array[i + 1] = tmp;
                    swapped = true;
                }
            }
        }
        for(int i=0;i<old_array.length;i++){
            if(i>0 && old_array[i]==old_array[i-1]) continue;  // this id's entries are in already
            for(int j2=0;j2< inputlist.size();j2++){
                if(old_array[i]==inputlist.get(j2).device.getDeviceId()){
                    outputlist.add(new DeviceEntry(inputlist.get(j2).device, inputlist.get(j2).driver));
                }
            }
        }
        for (int i=0;i<outputlist.size();i++) {
            if (outputlist.get(i).device.getProductId() != ProlificSerialDriver.PL2303 || outputlist.get(i).device.getVendorId() != ProlificSerialDriver.VENDOR_PROLIFIC) {
                otherlist.add(new DeviceEntry(outputlist.get(i).device, outputlist.get(i).driver));
                conutUSB++;
            }
            else {
                if(conut2303<=2)outputusblist.add(new DeviceEntry(outputlist.get(i).device, outputlist.get(i).driver));
                pl2303list.add(outputlist.get(i));
                conut2303++;
            }
        }
        if(conut2303>3) {
            if(conut2303 ==4){
                outputusblist.add(new DeviceEntry(pl2303list.get(3).device, pl2303list.get(3).driver));
            }
            else{
                outputusblist.add(new DeviceEntry(pl2303list.get(conut2303-1).device, pl2303list.get(conut2303-1).driver));
                outputusblist.add(new DeviceEntry(pl2303list.get(3).device, pl2303list.get(3).driver));
            }
        }
        // a sixth PL2303 and on follow in id order
        for(int i=4;i<conut2303-1;i++){
            outputusblist.add(new DeviceEntry(pl2303list.get(i).device, pl2303list.get(i).driver));
        }
        for(int i=0;i<conutUSB;i++){
            outputusblist.add(new DeviceEntry(otherlist.get(i).device, otherlist.get(i).driver));
        }
        return (outputusblist);
    }

    private List<DevicePermission> psortlist(final List<DevicePermission> inputlist) {
        List<DevicePermission> outputlist = new ArrayList<>();
        List<DevicePermission> outputusblist = new ArrayList<>();
        List<DevicePermission> otherlist = new ArrayList<>();
        List<DevicePermission> pl2303list = new ArrayList<>();
        int conutUSB=0,conut2303=0;
        int[] old_array = new int[inputlist.size()];
        for(int i=0; i< inputlist.size();i++){
            old_array[i]= inputlist.get(i).device.getDeviceId();
        }
        // bubble sort of the device ids
        boolean swapped = true;
        int j = 0;
        int tmp;
        while (swapped) {
            swapped = false;
            j++;
            for (int i = 0; i < old_array.length - j; i++) {
                if (old_array[i] > old_array[i + 1]) {
                    tmp = old_array[i];
                    old_array[i] = old_array[i + 1];
                    old_array[i + 1] = tmp;
                    swapped = true;
                }
            }
        }
        for(int i=0;i<old_array.length;i++){
            for(int j2=0;j2< inputlist.size();j2++){
                if(old_array[i]==inputlist.get(j2).device.getDeviceId()){
                    outputlist.add(new DevicePermission(inputlist.get(j2).device, inputlist.get(j2).Permission));
                }
            }
        }
        for (int i=0;i<outputlist.size();i++) {
            if (outputlist.get(i).device.getProductId() == ProlificSerialDriver.PL2303 && outputlist.get(i).device.getVendorId() == ProlificSerialDriver.VENDOR_PROLIFIC) {
                if(conut2303<=2)outputusblist.add(new DevicePermission(outputlist.get(i).device, outputlist.get(i).Permission));
                pl2303list.add(outputlist.get(i));
                conut2303++;
            }
            else {
                otherlist.add(new DevicePermission(outputlist.get(i).device, outputlist.get(i).Permission));
                conutUSB++;
            }
        }
        if(conut2303>3) {
            if(conut2303 ==4){
                outputusblist.add(new DevicePermission(pl2303list.get(3).device, pl2303list.get(3).Permission));
            }
            else{
                outputusblist.add(new DevicePermission(pl2303list.get(conut2303-1).device, pl2303list.get(conut2303-1).Permission));
                outputusblist.add(new DevicePermission(pl2303list.get(3).device, pl2303list.get(3).Permission));
            }
        }
        for(int i=4;i<conut2303-1;i++){
            outputusblist.add(new DevicePermission(pl2303list.get(i).device, pl2303list.get(i).Permission));
        }
        for(int i=0;i<conutUSB;i++){
            outputusblist.add(new DevicePermission(otherlist.get(i).device, otherlist.get(i).Permission));
        }
        return (outputusblist);
    }
    public int openCOMport(int _index) {
        Log.i("uic", "open");
        mDeviceEntry.clear();
        mDeviceEntry = probeALL();
        mDeviceEntry = sortlist(mDeviceEntry);
        if(_index>(mDeviceEntry.size()-1))
            return -3;
        if (!mUsbManager.hasPermission(mDeviceEntry.get(_index).device)) {
            device_Permission(mDeviceEntry.get(_index).device);  // open again once it is granted
            return -1;
        }

        if (mDeviceEntry.isEmpty()) return -1;
        if (mDeviceEntry.get(_index).driver==null) return -2;
        UsbSerialDriver driver = mDeviceEntry.get(_index).driver;
        try {
            driver.open();
            driver.setParameters(9600, 8, 1, UsbSerialPort.PARITY_NONE);
            mOpenState = true;
        } catch (IOException e) {
            if (DEBUG) Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
            try {
                driver.close();
            } catch (IOException e2) {}

            mDeviceEntry.clear();
            return -1;
        }
        return 0;
    }

    public void close(int _index) {
        Log.d(TAG, "close");

        if(mDeviceEntry.isEmpty()) return;
        if (mDeviceEntry.get(_index).driver==null) return;
        UsbSerialDriver driver = mDeviceEntry.get(_index).driver;

        stopReceiver();
        try {driver.close();} catch (IOException e) { }

        mOpenState = false;
        mDeviceEntry.clear();

    }

    private boolean isAlive() {
        return (!mDeviceEntry.isEmpty());
    }

    private boolean isOpen() {
        return mOpenState;
    }

    private boolean isRunning() {
        return (mSerialIoManager!=null);
    }

    private boolean isPollMode() {
        return ReceiverPollMode;
    }

    private boolean setParameters(int baudRate, int dataBits, int stopBits, int parity, int _index) {
        if (!isAlive()) {
            if(DEBUG)Log.d(TAG, "setParameters - Device has not connected!");
            return false;
        }

        UsbSerialDriver driver = mDeviceEntry.get(_index).driver;
        if(driver==null) {
            if(DEBUG)Log.d(TAG, "setParameters - Device has not driver!");
            return false;
        }
        if(!isOpen()) {
            if(DEBUG)Log.d(TAG, "setParameters - Device has not open!");
            return false;
        }

        try {
            driver.setParameters(baudRate, dataBits, stopBits, parity);
        } catch (IOException e) {
            if (DEBUG) Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
            return false;
        }
        return true;
    }
    volatile byte[] getResponse_data=null;
    public byte[] getResponse(int t100ms) {
        int i;

        for(i = 0 ; i < t100ms ; i++) {
                if(DEBUG) Log.d(TAG, "getCmdResponse, t100ms="+i);

                try {
                    if (getResponse_data.length > 0) {
                        byte[] getResponse_data_temp = getResponse_data;
                        getResponse_data = null;
                        return getResponse_data_temp;
                    }
                } catch (Exception e) {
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
    private final SerialInputOutputManager.Listener mListener =
            new SerialInputOutputManager.Listener() {

                @Override
                public void onRunError(Exception e) {
                    if (DEBUG) Log.d(TAG, "Runner stopped.");
                }
                @Override
                public void onNewData(final byte[] data) {
                    if (DEBUG) Log.d(TAG, "onNewData");
                    if(!isRunning())
                    {
                        return;
                    }

                    int len = 0;
                    if(isPollMode())
                    {
                        if (mReadBuffer != null) {
                            int remain = mReadBuffer.remaining();
                            len = remain < data.length ? remain : data.length;
                            mReadBuffer.put(data, 0, len);
                            mRxReady = true;
                        }
                    }
                    else {
                        getResponse_data = data;
                        mSerialReceiver.onNewData(data);
                    }
                    Log.d(TAG, "Mode? " + (isPollMode()? "Poll": "Callback"));
                    if(isPollMode())
                    {
                        Log.d(TAG, "Ready?" + (mRxReady? "Yes": "No"));
                        Log.d(TAG, "len=" + len);
                    }
                }
            };
    public void startReceiver(SerialReceiver serialReceiver, int _index) {
        if(DEBUG) Log.d(TAG, "startReceiver");
        if(!isOpen()) {
            if(DEBUG) Log.d(TAG, "startReceiver - Device has not open!");
            return;
        }
        if(isRunning()) {
            if(DEBUG) Log.d(TAG, "startReceiver - Receiver has start!");
            return;
        }
        UsbSerialDriver driver = mDeviceEntry.get(_index).driver;

        mSerialReceiver = serialReceiver;
        mSerialIoManager = new SerialInputOutputManager(driver, mListener);
        if (DEBUG) Log.d(TAG, "Starting io manager ..");
        ReceiverPollMode = false;
        mExecutor.submit(mSerialIoManager);

    }

    public void stopReceiver() {
        if (DEBUG) Log.d(TAG, "stopReceiver");
        if (isRunning()) {
            if (DEBUG) Log.d(TAG, "Stopping io manager ..");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }
    public interface SerialReceiver {
        void onNewData(final byte[] data);
    }
    public synchronized SerialReceiver getSerialReceiver() {
        return mSerialReceiver;
    }
    private void startIO(int maxRxByte, int _index) {
        if(DEBUG) Log.d(TAG, "startIO");
        if(!isOpen()) {
            if(DEBUG) Log.d(TAG, "startIO - Device has not open!");
            return;
        }
        if(isRunning()) {
            if(DEBUG) Log.d(TAG, "startIO - Receiver has start!");
            return;
        }
        UsbSerialDriver driver = mDeviceEntry.get(_index).driver;

        mReadBuffer = ByteBuffer.allocate(maxRxByte);
        mSerialIoManager = new SerialInputOutputManager(driver, mListener);
        if (DEBUG) Log.d(TAG, "Starting io manager ..");
        ReceiverPollMode = true;
        mExecutor.submit(mSerialIoManager);
    }

    private void stopIO() {
        if (DEBUG) Log.d(TAG, "stopIOmSerialIOManager is null? "+((mSerialIoManager==null)?"yes":"no"));
        if (isRunning()) {
            if (DEBUG) Log.d(TAG, "Stopping io manager ..");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
        if(mReadBuffer != null) {
            mReadBuffer.clear();
            mReadBuffer = null;
        }
        mRxReady = false;

        if (DEBUG) Log.d(TAG, "leave stopIO...");
    }
    public String getDevicesname(int _index){
        return mDeviceEntry.get(_index).device.getDeviceName();
    }

    public boolean getCTS(int _index){
        UsbSerialDriver driver = mDeviceEntry.get(_index).driver;
        try {
            return driver.getCTS();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean getRI(int _index){
        UsbSerialDriver driver = mDeviceEntry.get(_index).driver;
        try {
            return driver.getRI();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setDTR(int _index , boolean sw){
        UsbSerialDriver driver = mDeviceEntry.get(_index).driver;
        try {
            driver.setDTR(sw);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void setRTS(int _index , boolean sw){
        UsbSerialDriver driver = mDeviceEntry.get(_index).driver;
        try {
            driver.setRTS(sw);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setGPIO2(int _index , boolean swGPIO){
        UsbSerialDriver driver = mDeviceEntry.get(_index).driver;

        if(swGPIO==false) {
            try {
                driver.setGPIO2(0);
            }
            catch (Exception e) {e.printStackTrace();}
        }
        else if(swGPIO==true) {
            try {
                driver.setGPIO2(1);
            }
            catch (Exception e) {e.printStackTrace();}
        }

    }

    public void setGPIO3(int _index , boolean swGPIO) {
        UsbSerialDriver driver = mDeviceEntry.get(_index).driver;

        if (swGPIO == false) {
            try {
                driver.setGPIO3(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (swGPIO== true) {
            try {
                driver.setGPIO3(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public byte[] package_STX(String m_commandin){
        m_commandin= m_commandin.replaceAll("<02>", "\u0002");
        m_commandin= m_commandin.replaceAll("<03>", "\u0003");
        m_commandin= m_commandin.replaceAll("<0f>", "\u000f");
        m_commandin= m_commandin.replaceAll("<0e>", "\u000e");
        m_commandin= m_commandin.replaceAll("<1A>", "\u001a");
        m_commandin= m_commandin.replaceAll("<1E>", "\u001e");
        m_commandin= m_commandin.replaceAll("<1D>", "\u001d");
        m_commandin= m_commandin.replaceAll("<1C>", "\u001c");
        m_commandin= m_commandin.replaceAll("<06>", "\u0006");
        m_commandin= m_commandin.replaceAll("<04>", "\u0004");
        char[] command_chararray = m_commandin.toCharArray();
        byte[] command_hex = new byte[command_chararray.length];

        int pos=0;
        for(char command_chartohex: command_chararray){
            command_hex[pos]=(byte)command_chartohex;
            pos++;
        }
        byte[] command_arraywrite = new byte[command_hex.length+3];

        command_arraywrite[0]=ctrlSTX;
        System.arraycopy(command_hex,0,command_arraywrite,1,command_hex.length);
        command_arraywrite[command_hex.length+1]=ctrlETX;
        command_arraywrite[command_hex.length+2]=Calculate_LRC(command_arraywrite);

        return command_arraywrite;
    }
    public void ClearReadBuffer(){
        SerialInputOutputManager.mReadBuffer.clear();
    }
    public void ClearWriteBuffer(){
        SerialInputOutputManager.mWriteBuffer.clear();
    }
    public byte[] package_SI(String m_commandin){
        m_commandin= m_commandin.replaceAll("<02>", "\u0002");
        m_commandin= m_commandin.replaceAll("<03>", "\u0003");
        m_commandin= m_commandin.replaceAll("<0f>", "\u000f");
        m_commandin= m_commandin.replaceAll("<0e>", "\u000e");
        m_commandin= m_commandin.replaceAll("<1A>", "\u001a");
        m_commandin= m_commandin.replaceAll("<1E>", "\u001e");
        m_commandin= m_commandin.replaceAll("<1D>", "\u001d");
        m_commandin= m_commandin.replaceAll("<1C>", "\u001c");
        m_commandin= m_commandin.replaceAll("<06>", "\u0006");
        m_commandin= m_commandin.replaceAll("<04>", "\u0004");
        char[] command_chararray = m_commandin.toCharArray();
        byte[] command_hex = new byte[command_chararray.length];

        int pos=0;
        for(char command_chartohex: command_chararray){
            command_hex[pos]=(byte)command_chartohex;
            pos++;
        }
        byte[] command_arraywrite = new byte[command_hex.length+3];

        command_arraywrite[0]=ctrlSI;
        System.arraycopy(command_hex,0,command_arraywrite,1,command_hex.length);
        command_arraywrite[command_hex.length+1]=ctrlSO;
        command_arraywrite[command_hex.length+2]=Calculate_LRC(command_arraywrite);

        return command_arraywrite;
    }
    // XOR of all bytes after the leading start byte
    private byte Calculate_LRC(byte[] bytes){
        byte LRC_Result = 0;
        for(int i=1;i<bytes.length;i++){
            LRC_Result = (byte) (bytes[i] ^ LRC_Result);

        }
        return LRC_Result;
    }
    private void Swap(int[] array, int indexA, int indexB) {
        int tmp = array[indexA];
        array[indexA] = array[indexB];
        array[indexB] = tmp;
    }
    private byte[] read() {
        if(!isRunning())
        {
            if(DEBUG) Log.d(TAG, "read - Receiver does not running!");
            return null;
        }

        byte[] data;
        if(!mRxReady || mReadBuffer==null)
        {
            data = new byte[0];
            return data;
        }
        int len = mReadBuffer.position();
        data = new byte[len];
        mReadBuffer.rewind();
        mReadBuffer.get(data, 0, len);
        mReadBuffer.clear();
        mRxReady = false;

        return data;
    }
    public int write(byte[] data, boolean sync) {

        if(DEBUG) Log.d(TAG, "write");
        if(!isRunning()) {
            if(DEBUG) Log.d(TAG, "write - Transmitter does not running!");
            return -1;
        }
        if(data.length==0) {
            return 0;
        }
        if(sync==true) {
            return mSerialIoManager.writeSync(data);
        }
        else {
            mSerialIoManager.writeAsync(data);
            return 0;
        }
    }

}
