/*
 * Runs a background thread that sends queued command bytes over a USB serial port and collects the
 * reply, exchanging everything through static fields of guart. Another thread puts bytes in
 * guart.bwbuf and sets guart.iwlen. The loop then writes them and sets a reading flag. Later
 * passes append incoming bytes to guart.brbuf until a CR LF ending or a one-second timeout. A
 * complete reply is marked by setting guart.irlen to its length, and the port is opened again
 * whenever guart.port is null.
 */
package com.talveria.circleuart;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.List;

public class UartCommunication extends Thread {

    private String TAG = "Kai===UartCommunication";
    private boolean DEBUG = guart.DEBUG;

    private Context mContext = null;

    /**
     * Volatile because UartCommunication_stop is called from another thread while run polls this
     * flag.
     */
    private volatile boolean isrun = true;
    private int loopMilli = 10;
    /**
     * Pause after a write before the first read, giving the device time to answer.
     */
    private int ReadDelayMilli = 15;
    private boolean bRead = false;
    /**
     * Reply window in milliseconds, measured from lstart, which is set at each write.
     */
    private long ltimeout = 1000;
    private long lstart = 0;
    private long lend = 0;
    private int numBytesRead = 0;
    /**
     * Reply bytes gathered so far in guart.brbuf across several reads; each successful write
     * resets it to zero.
     */
    private int iread_count  = 0;
    private byte[] rbuf = new byte[512];

    public UartCommunication( Context context ) throws IOException {

        if(DEBUG) Log.e(TAG,"----------Create");

        guart.create_uart_command();
        mContext = context;
        // If opening fails here, guart.port stays null and the loop retries the open at the next
        // pending write.
        uart_open();

    }

    private void uart_open() {

        if(mContext == null) {
            Log.e(TAG,"----------mContext is null!");
            return;
        }

        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);

        if(DEBUG ) {
            for ( UsbDevice _device : manager.getDeviceList().values() ) {
                // Debug only: appends vendor:product pairs with no separator between devices.
                guart.suart_debug += _device.getVendorId()+":"+_device.getProductId();
            }
        }

        if (availableDrivers.isEmpty()) {
            return;
        }

        // Open a connection to the first available driver.
        UsbSerialDriver driver = availableDrivers.get(0);
        UsbDeviceConnection connection = manager.openDevice(driver.getDevice());
        if (connection == null) {
            return;
        }
        // Only port 0 of the first probed driver is used; any other devices or ports are ignored.
        guart.port = driver.getPorts().get(0); // Most devices have just one port (port 0)

        if(DEBUG) Log.e(TAG,"----------guart.port="+guart.port);

        try {

            guart.port.open(connection);
            // 9600 baud, 8 data bits, 1 stop bit, parity 0.
            guart.port.setParameters(9600, 8, 1, 0);

        } catch (IOException e) {

            // The port that failed to open is dropped, so the next write or read opens it again.
            connection.close();
            guart.port = null;
            return;

        } finally {

            // Runs on success and on failure, so any write queued before the open is discarded.
            guart.iwlen  = 0;
            guart.irlen = 0;

        }

    }

    private void uart_write() throws IOException  {

        if(guart.port == null) {
            if(DEBUG) Log.e(TAG,"----------uart_write=guart.port="+guart.port);
            // Returns without writing, but guart.iwlen stays set, so the next loop pass writes the
            // queued bytes once the port is open.
            uart_open();
            return;
        }

        lstart = System.currentTimeMillis();
        bRead = true;
        // Clears the previous reply length so a reader does not take old data for the new reply.
        guart.irlen = 0;

        int numBytesWrite;

        try {

            // Copies exactly iwlen bytes, because write sends the whole array it is given.
            byte[] wbuf = new byte[guart.iwlen];

            for(int i=0;i<guart.iwlen;i++) {
                wbuf[i] = guart.bwbuf[i];
                if(DEBUG) Log.e(TAG,"bwbuf="+guart.bwbuf[i]);
            }

            numBytesWrite = guart.port.write(wbuf, 100);
            guart.iwlen_last = guart.iwlen;
            guart.iwlen = 0;
            iread_count = 0;

            if(DEBUG) Log.e(TAG,"Write "+ numBytesWrite + " bytes.");

        }catch (IOException e) {
            // On failure guart.iwlen is left as it was, so the loop tries the write again on its
            // next pass.
            if(DEBUG) Log.e(TAG,"uart_write IOException="+e);
        }

    }

    private void uart_read() throws IOException {

        if(guart.port == null) {
            if(DEBUG) Log.e(TAG,"----------uart_read=guart.port="+guart.port);
            uart_open();
            return;
        }

        try {

            numBytesRead = guart.port.read(rbuf, 200);
            // Bytes beyond the free space in guart.brbuf are dropped. For example, with 10 bytes
            // free and 30 read, only 10 are copied.
            int room = guart.brbuf.length - iread_count;
            if (numBytesRead > room) {
                numBytesRead = Math.max(room, 0);
            }
            for(int i=0;i<numBytesRead;i++) {
                guart.brbuf[i+iread_count] = rbuf[i];
                if(DEBUG) Log.e(TAG,"brbuf="+guart.brbuf[i]);
            }

            if(numBytesRead > 0)
                iread_count +=numBytesRead;

            // A reply counts as finished once it is at least 6 bytes long and ends with CR (13)
            // then LF (10).
            if(iread_count>=6)
                if((guart.brbuf[iread_count-1] == 10) && (guart.brbuf[iread_count-2] == 13)) {
                    // A "FALL" command reply is complete only after more than 170 bytes.
                    if ((guart.bwbuf[0] == 0x46) && (guart.bwbuf[1] == 0x41) && (guart.bwbuf[2] == 0x4C) && (guart.bwbuf[3] == 0x4C)) {

                        // A shorter CR LF ending here leaves bRead set, so reading goes on.
                        if(iread_count>170) {
                            guart.irlen = iread_count;
                            bRead = false;
                            if(DEBUG) Log.e(TAG,"guart.irlen "+guart.irlen+" bytes.");
                        }

                    }else {
                        guart.irlen = iread_count;
                        bRead = false;
                        if(DEBUG) Log.e(TAG,"guart.irlen "+guart.irlen+" bytes.");
                    }
                }

            if(DEBUG) Log.e(TAG,"Read "+ numBytesRead + " bytes.");

        }catch (IOException e) {
            if(DEBUG) Log.e(TAG,"uart_read IOException="+e);
        }

        // Checked even after a read error, so bRead is cleared about 1000 ms after the write, and
        // guart.irlen stays 0 if no complete reply arrived.
        lend = System.currentTimeMillis();

        long ldiff = lend-lstart;

        if(ldiff >= ltimeout) {
            bRead = false;
        }

    }

    public void UartCommunication_stop () {
        // The loop ends only after its current sleep, write or read finishes, and then closes the
        // port.
        isrun = false;
    }

    @Override
    public void run() {

        while(isrun) {

            try {

                // A pass with a pending write sleeps 15 ms, otherwise 10 ms. Then it reads once if
                // a reply is awaited.
                if(guart.iwlen>0) {
                    uart_write();
                    Thread.sleep(ReadDelayMilli);
                }else
                    Thread.sleep(loopMilli);

                if(bRead) {
                    uart_read();
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // Releases the port when the loop ends and nulls it.
        if(guart.port != null) {
            try {
                guart.port.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            guart.port = null;
        }

    }


}
