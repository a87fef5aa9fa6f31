/*
 * Watches for one ultrasound USB device, identified by its vendor and product id, gets the user's
 * permission for it, and opens a connection whose file descriptor goes to a Probe.UsbListener. The
 * constructor registers the receiver. enumDev can then find a device that is already plugged in,
 * and requestPermission asks for access. The system's permission broadcast comes back to
 * onReceive, which opens the device. Attach and detach broadcasts update the static usbDevice and
 * connection, which every instance shares, and notify the listener.
 */
package com.bradatra.leltekultrasound.helper;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.widget.Toast;

import com.symetec.us.modules.ILogger;
import com.bradatra.utils.CommonUtils;
import com.bradatra.viewer.model.Probe;

import java.util.HashMap;

public class UsbHelper extends BroadcastReceiver {
    private static final String ACTION_USB_PERMISSION = "com.bradatra.leltekultrasound.USB_PERMISSION";
    private UsbManager usbManager;
    private PendingIntent permissionIntent;
    public static UsbDevice usbDevice = null;
    /**
     * Static, so the open connection outlives any one receiver. onReceive closes it on detach and
     * before replacing it with a new one.
     */
    public static UsbDeviceConnection connection = null;

    private Probe.UsbListener listener;
    private final static int ULTRASOUND_USB_VENDOR_ID = 0x2BE5;
    private final static int ULTRASOUND_USB_PRODUCT_ID = 0x0302;

    public UsbHelper(Context context, Probe.UsbListener listener){
        this.listener = listener;
        register(context);
    }

    public void register(Context context){
        //register usb attached/detached intent filter
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // Attach and detach broadcasts come from the system, so on Android 13 and later this
        // registration is exported, while the permission action below is registered as not
        // exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        else
            context.registerReceiver(this, filter);

        //register usb permission intent filter
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        filter = new IntentFilter(ACTION_USB_PERMISSION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(this, filter);

        // setPackage keeps the permission result inside this app. FLAG_MUTABLE lets UsbManager add
        // the device and permission-granted extras that onReceive reads.
        Intent permission = new Intent(ACTION_USB_PERMISSION);
        permission.setPackage(context.getPackageName());
        permissionIntent = PendingIntent.getBroadcast(context, 0, permission, PendingIntent.FLAG_MUTABLE);
    }

    /**
     * One call removes both registrations made in register, because they use the same receiver
     * object.
     */
    public void unregister(Context context){
        context.unregisterReceiver(this);
    }

    private void showMsg(String message) {
    }

    private UsbDevice deviceFromIntent(Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        return device;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            UsbDevice device = deviceFromIntent(intent);
            // Other USB devices are ignored. Attaching only records the device and tells the
            // listener; permission has to be requested separately.
            if (device != null && device.getProductId() == ULTRASOUND_USB_PRODUCT_ID && device.getVendorId() == ULTRASOUND_USB_VENDOR_ID) {
                usbDevice = device;
                CommonUtils.showToast(context, "USB device attached OK. Wi-Fi scan will be disabled !!!", Toast.LENGTH_LONG);
                listener.onUsbDeviceAttached();
            }
        } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            UsbDevice device = deviceFromIntent(intent);
            if (device != null && device.getProductId() == ULTRASOUND_USB_PRODUCT_ID && device.getVendorId() == ULTRASOUND_USB_VENDOR_ID){
                usbDevice = null;
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (Exception e) {
                    }
                    connection = null;
                }
                CommonUtils.showToast(context, "USB device detached", Toast.LENGTH_SHORT);
                listener.onUsbDeviceDetached();
            }
        } else if (action.equals(ACTION_USB_PERMISSION)) {
            UsbDevice device = deviceFromIntent(intent);
            if (device != null && device.getProductId() == ULTRASOUND_USB_PRODUCT_ID && device.getVendorId() == ULTRASOUND_USB_VENDOR_ID){
                // Both the broadcast extra and hasPermission must report a grant. A denial leads
                // to no further action.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && usbManager.hasPermission(device)) {
                    UsbDeviceConnection newConnection = usbManager.openDevice(device);
                    if(newConnection != null) {
                        // 關閉舊的連線後換成新的連線
                        if (connection != null) {
                            try {
                                connection.close();
                            } catch (Exception e) {
                            }
                        }
                        connection = newConnection;
                        // The descriptor belongs to connection, which stays open until a detach or
                        // the next grant replaces it.
                        int fileDescriptor = connection.getFileDescriptor();
                        listener.onUsbDeviceGranted(fileDescriptor);
                    }else
                        CommonUtils.showToast(context, "Failed to open USB device", Toast.LENGTH_SHORT);
                }
            }
            else
                CommonUtils.showToast(context, "USB device null ", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Returns 1 and stores the first matching device, or 0 when none is attached. It must run
     * after register, which sets usbManager.
     */
    public int enumDev() {
        ILogger.i("enum devices.");
        HashMap<String, UsbDevice> deviceList;
        deviceList = usbManager.getDeviceList();
        ILogger.i("size=" + deviceList.size());
        if(deviceList.isEmpty()) {
            return 0;
        }
        for (UsbDevice device : deviceList.values()) {
            int vend = device.getVendorId();
            int prod = device.getProductId();
            ILogger.i("vendorId=" + Integer.toHexString(vend));
            ILogger.i("productId=" + Integer.toHexString(prod));
            if( vend == ULTRASOUND_USB_VENDOR_ID && prod == ULTRASOUND_USB_PRODUCT_ID) {
                usbDevice = device;
                return 1;
            }
        }
        return 0;
    }

    /**
     * Does nothing until enumDev or an attach broadcast has recorded a device. The answer arrives
     * later as an ACTION_USB_PERMISSION broadcast.
     */
    public void requestPermission() {
        if (usbDevice != null)
            usbManager.requestPermission(usbDevice, permissionIntent);
    }
}
