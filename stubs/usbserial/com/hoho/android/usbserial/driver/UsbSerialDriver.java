/*
 * Stand-in for usb-serial-for-android's UsbSerialDriver, which Maven Central does not serve.
 * One attached USB serial device with its single port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {

    private final UsbDevice mDevice;
    private final List<UsbSerialPort> mPorts;

    public UsbSerialDriver(UsbDevice device) {
        mDevice = device;
        // Always one port, whatever the device.
        mPorts = Collections.singletonList(new UsbSerialPort(device));
    }

    public UsbDevice getDevice() {
        return mDevice;
    }

    public List<UsbSerialPort> getPorts() {
        return mPorts;
    }
}
