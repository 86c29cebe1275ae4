/*
 * Stand-in for usb-serial-for-android's UsbSerialPort, which Maven Central does not serve.
 * A small working replacement through Android's USB host API: the first interface with a bulk IN
 * and a bulk OUT endpoint carries the data, and the line settings go out as a CDC SET_LINE_CODING
 * control transfer.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {

    private static final int SET_LINE_CODING_REQUEST_TYPE = 0x21; // class request to an interface
    private static final int SET_LINE_CODING = 0x20;
    private static final int CONTROL_TIMEOUT_MILLIS = 5000;

    private final UsbDevice mDevice;
    private UsbDeviceConnection mConnection = null;
    private UsbInterface mInterface = null;
    private UsbEndpoint mReadEndpoint = null;
    private UsbEndpoint mWriteEndpoint = null;

    UsbSerialPort(UsbDevice device) {
        mDevice = device;
    }

    static boolean hasBulkEndpoints(UsbInterface usbInterface) {
        return findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
                && findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null;
    }

    private static UsbEndpoint findBulkEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = mDevice.getInterface(i);
            if (hasBulkEndpoints(usbInterface)) {
                if (!connection.claimInterface(usbInterface, true)) {
                    throw new IOException("Could not claim interface " + usbInterface.getId());
                }
                mInterface = usbInterface;
                mReadEndpoint = findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN);
                mWriteEndpoint = findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT);
                mConnection = connection;
                return;
            }
        }
        throw new IOException("No interface with bulk IN and OUT endpoints");
    }

    /**
     * stopBits 1 or 2; parity 0 none, 1 odd, 2 even, 3 mark, 4 space, as CDC numbers them.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        checkOpen();
        // Every stopBits other than 2 goes out as one stop bit. The library's CDC driver sends 1.5
        // for STOPBITS_1_5 and rejects unknown values.
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits };
        int result = mConnection.controlTransfer(SET_LINE_CODING_REQUEST_TYPE, SET_LINE_CODING, 0,
                mInterface.getId(), lineCoding, lineCoding.length, CONTROL_TIMEOUT_MILLIS);
        if (result < 0) {
            throw new IOException("SET_LINE_CODING failed: " + result);
        }
    }

    public int write(byte[] src, int timeoutMillis) throws IOException {
        checkOpen();
        int written = mConnection.bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis);
        if (written < 0) {
            throw new IOException("Write failed: " + written);
        }
        return written;
    }

    /**
     * Returns 0 when nothing came within the timeout; Android answers a timed-out transfer and a
     * failed one alike with a negative count, so only a failure before the timeout is an error.
     */
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        checkOpen();
        long start = System.currentTimeMillis();
        int read = mConnection.bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis);
        if (read < 0) {
            if (System.currentTimeMillis() - start < timeoutMillis) {
                throw new IOException("Read failed: " + read);
            }
            return 0;
        }
        return read;
    }

    /**
     * Closing a port that is not open does nothing.
     */
    public void close() throws IOException {
        // Unlike the library, whose close throws IOException on a port that is not open.
        if (mConnection != null) {
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mConnection = null;
        }
    }

    private void checkOpen() throws IOException {
        if (mConnection == null) {
            throw new IOException("Port not open");
        }
    }
}
