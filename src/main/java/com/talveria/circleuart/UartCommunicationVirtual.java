/*
 * Emulates a serial device in memory: a polling thread watches the command buffer shared through
 * guart and, once a command length appears, writes a reply into guart.brbuf as if a device had
 * sent it. The run loop latches the pending length with uart_write, waits briefly, then uart_read
 * picks a handler from the first three command bytes. Parser handlers copy settings from the
 * command text into the guart_virtual data blocks, and response handlers format those blocks back
 * as comma separated ASCII. Each reply is finished by setting guart.irlen to its length.
 */
package com.talveria.circleuart;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Building the object only prepares the shared buffers; replies are produced only after start()
 * runs the polling loop, which ends through UartCommunication_stop.
 */
public class UartCommunicationVirtual extends Thread {

    private String TAG = "Tom===UartVirtual";
    /**
     * Read once from guart.DEBUG when the object is built, so later changes to guart.DEBUG do not
     * affect this instance's logging.
     */
    private boolean DEBUG = guart.DEBUG;

    private Context mContext = null;

    /**
     * Volatile so a stop request made on another thread is seen by the loop condition in run.
     */
    private volatile boolean isrun = true;
    /**
     * Sleep in milliseconds for an idle pass, when no command is pending.
     */
    private int loopMilli = 10;
    /**
     * Pause in milliseconds between latching a command and building its reply.
     */
    private int ReadDelayMilli = 15;
    /**
     * Set by uart_write and cleared at the end of uart_read; tells run that a latched command
     * still needs an answer.
     */
    private boolean bRead=false;
    private int numBytesRead=0;
    private int iread_count =0;

    private byte[] rbuf = new byte[512];

    public UartCommunicationVirtual(Context context) throws IOException {
        if(DEBUG)Log.e(TAG, "----------Create");
        // Called before uart_open, so the length reset in uart_open comes after whatever
        // create_uart_command sets up.
        guart.create_uart_command();
        mContext = context;
        uart_open();
    }

    /**
     * Clears both shared lengths so no stale command or reply is seen at start; with a null
     * context it logs and returns, leaving the lengths untouched.
     */
    private void uart_open(){
        if(mContext == null)
        {
            Log.e(TAG, "----------mContext is null!");
            return;
        }
        guart.iwlen=0;
        guart.irlen=0;
    }

    /**
     * Sends nothing: it moves the pending command length into iwlen_last, which every handler
     * reads, and marks a reply as due.
     */
    private void uart_write() throws IOException {
        bRead=true;
        // The reply length is cleared first, so anything reading guart sees no reply until
        // uart_read writes a new one.
        guart.irlen=0;
        guart.iwlen_last=guart.iwlen;
        // Zeroing iwlen stops the run loop from latching the same command again on its next pass.
        guart.iwlen=0;

        iread_count=0;

    }

    /**
     * Writes a one byte reply. Mode 0 prefixes 'R' and echoes command bytes 1 and 2, so command
     * "F05…" with payload b gives "R05" b "\r\n" and irlen 6; any other mode gives b "\r\n" and
     * irlen 3.
     */
    private void set_uart_readbuf(int imode, byte bval){
        int resplen=0;
        if(imode == 0) {
            guart.brbuf[resplen] = 'R';
            resplen++;
            guart.brbuf[resplen] = guart.bwbuf[resplen];
            resplen++;
            guart.brbuf[resplen] = guart.bwbuf[resplen];
            resplen++;
        }
        guart.brbuf[resplen] = bval;
        resplen++;
        guart.brbuf[resplen] = '\r';
        resplen++;
        guart.brbuf[resplen] = '\n';
        resplen++;
        guart.irlen=resplen;

    }

    /**
     * Same layout as the byte version, but the payload is the string's bytes in the platform
     * default charset, always followed by CR LF.
     */
    private void set_uart_readbuf(int imode, String sval){
        int resplen=0;
        if(imode == 0) {
            guart.brbuf[resplen] = 'R';
            resplen++;
            guart.brbuf[resplen] = guart.bwbuf[resplen];
            resplen++;
            guart.brbuf[resplen] = guart.bwbuf[resplen];
            resplen++;
        }

        byte[] respbuf = sval.getBytes();
        int iLoop =0;
        for (iLoop = 0; iLoop < respbuf.length; iLoop++) {
            guart.brbuf[resplen + iLoop] = respbuf[iLoop];
        }
        resplen=resplen+iLoop;
        guart.brbuf[resplen] = '\r';
        resplen++;
        guart.brbuf[resplen] = '\n';
        resplen++;
        guart.irlen=resplen;

    }

    /**
     * Copies a byte payload after the optional "R" prefix; the terminator is the first two bytes
     * of bend, and a null bend leaves the reply without one.
     */
    private void set_uart_readbuf(int imode, byte[] bval, byte[] bend){
        int resplen=0;
        if(imode == 0) {
            guart.brbuf[resplen] = 'R';
            resplen++;
            guart.brbuf[resplen] = guart.bwbuf[resplen];
            resplen++;
            guart.brbuf[resplen] = guart.bwbuf[resplen];
            resplen++;
        }

        int iLoop =0;
        for (iLoop = 0; iLoop < bval.length; iLoop++) {
            guart.brbuf[resplen + iLoop] = bval[iLoop];
        }
        resplen=resplen+iLoop;
        if(bend != null) {
            guart.brbuf[resplen] = bend[0];
            resplen++;
            guart.brbuf[resplen] = bend[1];
            resplen++;
        }
        guart.irlen=resplen;

    }

    /**
     * Scales s by funit and formats it; a format that does not fit a float gives "0" instead of
     * throwing.
     */
    private String trans_float_String(float funit, String sformat, float s){
        float fdata=s;
        fdata=fdata*funit;
        String sdata="";
        try {
            sdata = String.format(sformat, fdata);
        }catch(Exception e){
            sdata ="0";
        }

        return sdata;

    }

    /**
     * Both s and funit are truncated to int before multiplying, so fractions are lost; with funit
     * 1, format "%02x" and s 10 the result is "0a".
     */
    private String trans_int_StringHex(float funit, String sformat, float s){
        int idata=(int)s;
        idata=idata*(int)funit;
        String sdata="";
        try {
            sdata = String.format(sformat, idata);
        }catch(Exception e){
            sdata ="0";
        }

        return sdata;

    }

    /**
     * Returns -1 for null or unparsable text, so a bad field reads the same as the text "-1".
     */
    private static float String_to_float(String s){
        float fdata=-1;
        if(s==null)return fdata;
        try {
            fdata=Float.parseFloat(s);
        }
        catch (Exception e){

        }
        return fdata;
    }

    /**
     * Parses, scales and rounds: "125" with funit 1 and ipoint 1 gives 125.0, and "4.5" with
     * ipoint 0 gives 5.0.
     */
    private static float trans_String_float(float funit, int ipoint, String s){

        float fdata=String_to_float(s);
        fdata=fdata*funit;
        // Float.toString gives the short decimal form of the float, so rounding works on the
        // digits shown rather than on the float's exact binary value.
        BigDecimal bd = new BigDecimal(Float.toString(fdata));
        //保留ipoint位小数，舍入模式采用：四舍五入ROUND_HALF_UP
        bd = bd.setScale(ipoint, BigDecimal.ROUND_HALF_UP);
        fdata = bd.floatValue();

        return fdata;

    }

    /**
     * Formats fval and appends bsplit as a separator; bsplit 0 means no separator. With ',' and
     * "%.00f", 125.0 becomes the bytes "125,".
     */
    private byte[] ba_trans_float_String(byte bsplit, String sformat, float fval){
        byte[] respbuf=null;
        String sdata = trans_float_String(1, sformat, fval);
        if(bsplit==0) {
            respbuf = sdata.getBytes();
        }
        else {
            byte[] respbuf_add = sdata.getBytes();
            if (respbuf_add != null) {
                respbuf = new byte[respbuf_add.length + 1];
                for (int iLoop = 0; iLoop < respbuf_add.length; iLoop++) {
                    respbuf[iLoop] = respbuf_add[iLoop];
                }
                respbuf[respbuf_add.length] = bsplit;
            }
        }
        return respbuf;
    }

    /**
     * Integer counterpart of ba_trans_float_String, used for hex fields such as the error code.
     */
    private byte[] ba_trans_int_StringHex(byte bsplit, String sformat, int ival){
        byte[] respbuf=null;
        String sdata = trans_int_StringHex(1, sformat, ival);
        if(bsplit==0) {
            respbuf = sdata.getBytes();
        }
        else {
            byte[] respbuf_add = sdata.getBytes();
            if (respbuf_add != null) {
                respbuf = new byte[respbuf_add.length + 1];
                for (int iLoop = 0; iLoop < respbuf_add.length; iLoop++) {
                    respbuf[iLoop] = respbuf_add[iLoop];
                }
                respbuf[respbuf_add.length] = bsplit;
            }
        }
        return respbuf;
    }

    /**
     * A null part counts as length 0, so the response builders can size their buffer without null
     * checks.
     */
    private int i_calculate_length(byte[] barray){
        int iret=0;
        if(barray != null){
            iret = barray.length;
        }
        return iret;
    }

    /**
     * Copies badd into barray starting at ilen and returns the next free index; if either array is
     * null nothing is copied and ilen comes back unchanged.
     */
    private int i_buffer_add(int ilen, byte[] barray, byte[] badd){
        int iret=ilen;
        if(barray != null && badd != null){
            for(int iLoop=0; iLoop<badd.length; iLoop++ ){
                barray[ilen+iLoop]=badd[iLoop];
                iret++;
            }
        }
        return iret;
    }

    /**
     * Reads the unit flag from the fourth command byte: '0' or '1' set iunit, any other byte
     * leaves it unchanged.
     */
    private void F05_command_parser(){
        if(DEBUG)Log.e(TAG,"----------F05_command_parser="+guart.iwlen_last);
        // Commands shorter than six bytes change nothing here, yet uart_read still answers them
        // with OK.
        if(guart.iwlen_last >= 6){
            for(int i=0; i<guart.iwlen_last; i++) {
                if(DEBUG)Log.e(TAG, "bwbuf=" + guart.bwbuf[i]);
            }
            if(guart.bwbuf[3] == '0') {
                guart_virtual.F05_data.iunit= 0;
            }
            else
            if(guart.bwbuf[3] == '1') {
                guart_virtual.F05_data.iunit= 1;
            }

        }
        if(DEBUG)Log.e(TAG,"----------guart_virtual.F05_data.iunit="+guart_virtual.F05_data.iunit);
    }

    /**
     * Sets the speed from the text after the three-byte code, given in tenths: "125" becomes 12.5.
     */
    private void F13_command_parser(){
        String sWcmd_data="";
        if(DEBUG)Log.e(TAG,"----------F13_command_parser="+guart.iwlen_last);
        if(guart.iwlen_last >= 6){
            for(int i=0; i<guart.iwlen_last; i++) {
                if(DEBUG)Log.e(TAG, "bwbuf=" + guart.bwbuf[i]);
            }
            // Takes every byte after the code up to iwlen_last, including any trailing bytes the
            // command carries.
            sWcmd_data=new String(guart.bwbuf, 3, guart.iwlen_last-3);
            if(sWcmd_data != null) {
                guart_virtual.F15_data.fspeed=trans_String_float(1,1,sWcmd_data)/10;
            }
        }
        if(DEBUG)Log.e(TAG,"----------guart_virtual.F15_data.fspeed="+guart_virtual.F15_data.fspeed);
    }

    /**
     * Same as F13_command_parser, but the value in tenths goes to the incline.
     */
    private void F14_command_parser(){
        String sWcmd_data="";
        if(DEBUG)Log.e(TAG,"----------F14_command_parser="+guart.iwlen_last);
        if(guart.iwlen_last >= 6){
            for(int i=0; i<guart.iwlen_last; i++) {
                if(DEBUG)Log.e(TAG, "bwbuf=" + guart.bwbuf[i]);
            }
            sWcmd_data=new String(guart.bwbuf, 3, guart.iwlen_last-3);
            if(sWcmd_data != null) {
                guart_virtual.F15_data.fincline=trans_String_float(1,1,sWcmd_data)/10;
            }
        }
        if(DEBUG)Log.e(TAG,"----------guart_virtual.F15_data.fincline="+guart_virtual.F15_data.fincline);
    }

    /**
     * Builds the status line: speed, incline, heart rate, error code in hex, emergency, fan duty
     * and key, comma separated with no comma after the last field.
     */
    private byte[] F15_command_response(){
        int ilength=0;
        float fval;
        byte[] bspeed=null;
        byte[] bincline=null;
        byte[] bheartrate=null;
        byte[] berrocoe=null;
        byte[] bemergency=null;
        byte[] bfanduty=null;
        byte[] bkeyevent=null;


        // The clamped value is written back into F15_data, so the stored speed stays within the
        // limits set by F65.
        if(guart_virtual.F15_data.fspeed < guart_virtual.F15_speed_min){
            guart_virtual.F15_data.fspeed=guart_virtual.F15_speed_min;
        }
        if(guart_virtual.F15_data.fspeed > guart_virtual.F15_speed_max){
            guart_virtual.F15_data.fspeed=guart_virtual.F15_speed_max;
        }
        // Sent in tenths with no decimals: 12.5 becomes "125".
        fval=guart_virtual.F15_data.fspeed*10;
        bspeed=ba_trans_float_String((byte)',',"%.00f",fval);

        if(guart_virtual.F15_data.fincline < guart_virtual.F15_incline_min){
            guart_virtual.F15_data.fincline=guart_virtual.F15_incline_min;
        }
        if(guart_virtual.F15_data.fincline > guart_virtual.F15_incline_max){
            guart_virtual.F15_data.fincline=guart_virtual.F15_incline_max;
        }
        fval=guart_virtual.F15_data.fincline*10;
        bincline=ba_trans_float_String((byte)',',"%.00f",fval);

        bheartrate=ba_trans_float_String((byte)',',"%.00f",guart_virtual.F15_data.fheartrate);
        // Error code as two hex digits: 10 becomes "0a,".
        berrocoe=ba_trans_int_StringHex((byte)',',"%02x",guart_virtual.F15_data.ierrocode);
        bemergency=ba_trans_float_String((byte)',',"%.00f",guart_virtual.F15_data.iemergency);
        bfanduty=ba_trans_float_String((byte)',',"%.00f",guart_virtual.F15_data.ifanduty);
        bkeyevent=ba_trans_float_String((byte)0x0,"%.00f",guart_virtual.F15_data.ikey);

        // Cleared after formatting so each error, emergency and key value is reported in one reply
        // only.
        guart_virtual.F15_data.ierrocode=0;
        guart_virtual.F15_data.iemergency=0;
        guart_virtual.F15_data.ikey=0;

        // Two passes: first the exact total length, then each part copied in order into a buffer
        // of that size.
        ilength=ilength+i_calculate_length(bspeed);
        ilength=ilength+i_calculate_length(bincline);
        ilength=ilength+i_calculate_length(bheartrate);
        ilength=ilength+i_calculate_length(berrocoe);
        ilength=ilength+i_calculate_length(bemergency);
        ilength=ilength+i_calculate_length(bfanduty);
        ilength=ilength+i_calculate_length(bkeyevent);


        byte[] respbuf=new byte[ilength];

        ilength=0;
        ilength=i_buffer_add(ilength,respbuf,bspeed);
        ilength=i_buffer_add(ilength,respbuf,bincline);
        ilength=i_buffer_add(ilength,respbuf,bheartrate);
        ilength=i_buffer_add(ilength,respbuf,berrocoe);
        ilength=i_buffer_add(ilength,respbuf,bemergency);
        ilength=i_buffer_add(ilength,respbuf,bfanduty);
        ilength=i_buffer_add(ilength,respbuf,bkeyevent);

        return respbuf;
    }

    /**
     * Builds rpm, level, heart rate and key as comma separated whole numbers, the key last with no
     * separator.
     */
    private byte[] F16_command_response(){
        int ilength=0;
        byte[] brpm=null;
        byte[] blevel=null;
        byte[] bheartrate=null;
        byte[] bkeyevent=null;


        brpm=ba_trans_float_String((byte)',',"%.00f",guart_virtual.F16_data.frpm);

        if(guart_virtual.F16_data.flevel < guart_virtual.F16_level_min){
            guart_virtual.F16_data.flevel=guart_virtual.F16_level_min;
        }
        if(guart_virtual.F16_data.flevel > guart_virtual.F16_level_max){
            guart_virtual.F16_data.flevel=guart_virtual.F16_level_max;
        }
        // The level is clamped to the F16 limits and sent unscaled, unlike the tenths used for
        // speed and incline.
        blevel=ba_trans_float_String((byte)',',"%.00f",guart_virtual.F16_data.flevel);

        bheartrate=ba_trans_float_String((byte)',',"%.00f",guart_virtual.F16_data.fheartrate);

        bkeyevent=ba_trans_float_String((byte)0x0,"%.00f",guart_virtual.F16_data.ikey);

        // Clearing the key reports each key event once.
        guart_virtual.F16_data.ikey=0;

        ilength=ilength+i_calculate_length(brpm);
        ilength=ilength+i_calculate_length(blevel);
        ilength=ilength+i_calculate_length(bheartrate);
        ilength=ilength+i_calculate_length(bkeyevent);


        byte[] respbuf=new byte[ilength];

        ilength=0;
        ilength=i_buffer_add(ilength,respbuf,brpm);
        ilength=i_buffer_add(ilength,respbuf,blevel);
        ilength=i_buffer_add(ilength,respbuf,bheartrate);
        ilength=i_buffer_add(ilength,respbuf,bkeyevent);

        return respbuf;
    }

    /**
     * Expects exactly two comma separated fields; the first becomes the level rounded to a whole
     * number ("4.5,30" gives 5.0), and the second is only logged.
     */
    private void F17_command_parser(){
        String sWcmd_data="";
        if(DEBUG)Log.e(TAG,"----------F17_command_parser="+guart.iwlen_last);
        if(guart.iwlen_last >= 6){
            for(int i=0; i<guart.iwlen_last; i++) {
                if(DEBUG)Log.e(TAG, "bwbuf=" + guart.bwbuf[i]);
            }
            sWcmd_data=new String(guart.bwbuf, 3, guart.iwlen_last-3);
            if(sWcmd_data != null) {
                String[] array = sWcmd_data.split(",");
                if(array!=null && array.length == 2) {

                    guart_virtual.F16_data.flevel=trans_String_float(1,0,array[0]);

                    if (DEBUG)
                        Log.e(TAG, "----------guart_virtual.F16_data.flevel=" + guart_virtual.F16_data.flevel+"  resistance="+array[1]);
                }
            }
        }
    }

    /**
     * Same single-byte flag parsing as F05_command_parser, applied to ikey_en.
     */
    private void F64_command_parser(){
        if(DEBUG)Log.e(TAG,"----------F64_command_parser="+guart.iwlen_last);
        if(guart.iwlen_last >= 6){
            for(int i=0; i<guart.iwlen_last; i++) {
                if(DEBUG)Log.e(TAG, "bwbuf=" + guart.bwbuf[i]);
            }
            if(guart.bwbuf[3] == '0') {
                guart_virtual.F64_data.ikey_en= 0;
            }
            else
            if(guart.bwbuf[3] == '1') {
                guart_virtual.F64_data.ikey_en= 1;
            }

        }
        if(DEBUG)Log.e(TAG,"----------guart_virtual.F64_data.ikey_en="+guart_virtual.F64_data.ikey_en);
    }

    /**
     * Sets the machine limits; it needs more than six bytes, unlike the other parsers. Two fields
     * set the level range to 1 through field two; five fields set speed and incline ranges in
     * tenths, so "1,8,200,0,150" gives speed 0.8 to 20.0 and incline 0.0 to 15.0. Other field
     * counts change nothing.
     */
    private void F65_command_parser(){
        String sWcmd_data="";
        int imachine_type=0;

        if(DEBUG)Log.e(TAG,"----------F65_command_parser="+guart.iwlen_last);
        if(guart.iwlen_last > 6){
            sWcmd_data=new String(guart.bwbuf, 3, guart.iwlen_last-3);
            if(sWcmd_data != null) {
                String[] array = sWcmd_data.split(",");
                if(array!=null) {
                    if(array.length == 2){
                        imachine_type=(int)trans_String_float(1,0,array[0]);
                        guart_virtual.F16_level_min=1;
                        guart_virtual.F16_level_max=trans_String_float(1,1,array[1]);
                        if (DEBUG)
                                Log.e(TAG, "----------F16_level_max=" + guart_virtual.F16_level_max);
                    }
                    else
                    if(array.length == 5){
                        imachine_type=(int)trans_String_float(1,0,array[0]);

                        guart_virtual.F15_speed_min = trans_String_float(1, 1, array[1]) / 10;
                        guart_virtual.F15_speed_max = trans_String_float(1, 1, array[2]) / 10;
                        guart_virtual.F15_incline_min = trans_String_float(1, 1, array[3]) / 10;
                        guart_virtual.F15_incline_max = trans_String_float(1, 1, array[4]) / 10;
                        if (DEBUG)
                            Log.e(TAG, "----------F15_speed_min=" + guart_virtual.F15_speed_min + "   F15_speed_max=" + guart_virtual.F15_speed_max);

                        if (DEBUG)
                            Log.e(TAG, "----------F15_incline_min=" + guart_virtual.F15_incline_min + "   F15_incline_max=" + guart_virtual.F15_incline_max);
                    }
                }
            }
        }
    }

    /**
     * Dumps FALL_data_len values into a fixed 512-byte work buffer, then returns a copy trimmed to
     * the bytes written.
     */
    private byte[] FALL_command_response(){
        byte[] respbuf1=new byte[512];
        byte[] respbuf;
        int ilength=0;
        byte[] bval=null;

        for(int iLoop=0; iLoop<guart_virtual.FALL_data_len; iLoop++) {

            // One decimal per value followed by a comma: 12.34 becomes "12.3,".
            bval = ba_trans_float_String((byte) ',', "%.01f", guart_virtual.FALL_data[iLoop]);

            for(int iLoop1=0; iLoop1<bval.length; iLoop1++) {
                respbuf1[ilength] = bval[iLoop1];
                ilength++;
            }
            // CR LF after the 8th, 16th and 25th values splits the dump into rows.
            if(iLoop == 7 || iLoop== 15 || iLoop== 24) {
                respbuf1[ilength ] = '\r';
                ilength++;
                respbuf1[ilength ] = '\n';
                ilength++;
            }
        }
        // An extra comma follows the last value's own separator.
        respbuf1[ilength]=',';
        ilength++;
        respbuf=new byte[ilength];
        for(int iLoop=0; iLoop<ilength; iLoop++) {
            respbuf[iLoop]=respbuf1[iLoop];
        }
        return respbuf;
    }

    /**
     * Picks the reply from the three-character command code, running a parser first for setting
     * commands so the OK reply follows the state change.
     */
    private void uart_read(){
        int resplen=0;
        byte[] bval=null;
        String sWcmd="";
        // A command of three bytes or fewer leaves sWcmd empty, so it matches no code and falls
        // through to the OK reply.
        if(guart.iwlen_last > 3){
            sWcmd=new String(guart.bwbuf, 0, 3);
        }
        if(sWcmd.compareTo("F01")==0) {
            bval = guart_virtual.F01_data.sserial.getBytes();
            set_uart_readbuf(0, bval, guart_virtual.bend);
        }
        else if(sWcmd.compareTo("F05")==0){
            F05_command_parser();
            set_uart_readbuf(0,guart_virtual.F_Result_data.bOK);

        }
        else if(sWcmd.compareTo("F09")==0){
            set_uart_readbuf(0,guart_virtual.F09_data.bStatus);
        }
        else if(sWcmd.compareTo("F11")==0){
            set_uart_readbuf(0,guart_virtual.F11_data.bMaching_type);
        }
        else if(sWcmd.compareTo("F12")==0){
            set_uart_readbuf(0,guart_virtual.F12_data.bStatus);
        }
        else if(sWcmd.compareTo("F13")==0){
            F13_command_parser();
            set_uart_readbuf(0,guart_virtual.F_Result_data.bOK);
        }
        else if(sWcmd.compareTo("F14")==0){
            F14_command_parser();
            set_uart_readbuf(0,guart_virtual.F_Result_data.bOK);
        }
        else if(sWcmd.compareTo("F15")==0){
            // F15 and F16 replies use mode 1: no "R" prefix, and the data is ended by bend.
            bval=F15_command_response();
            set_uart_readbuf(1, bval, guart_virtual.bend);
        }
        else if(sWcmd.compareTo("F16")==0){
            bval=F16_command_response();
            set_uart_readbuf(1, bval, guart_virtual.bend);
        }
        else if(sWcmd.compareTo("F17")==0){
            F17_command_parser();
            set_uart_readbuf(0,guart_virtual.F_Result_data.bOK);
        }
        else if(sWcmd.compareTo("F64")==0){
            F64_command_parser();
            set_uart_readbuf(0,guart_virtual.F_Result_data.bOK);
        }
        else if(sWcmd.compareTo("F65")==0){
            F65_command_parser();
            set_uart_readbuf(0,guart_virtual.F_Result_data.bOK);
        }
        else if(sWcmd.compareTo("FAL")==0){
            // The FAL dump gets no terminator beyond the CR LF pairs already inside it.
            bval=FALL_command_response();
            set_uart_readbuf(1, bval, null);
        }
        else if(sWcmd.compareTo("FMC")==0){
            // Version strings are sent without prefix and end in CR LF.
            set_uart_readbuf(1, guart_virtual.FMcuver_data.smcuver);
        }
        else if(sWcmd.compareTo("FAN")==0){
            set_uart_readbuf(1, guart_virtual.FANTver_data.santver);
        }
        else {
            // Unknown codes are answered with the same OK as setting commands.
            set_uart_readbuf(0, guart_virtual.F_Result_data.bOK);
        }

        // Cleared so run does not rebuild the reply until uart_write latches another command.
        bRead=false;

    }

    /**
     * Takes effect at the next loop check; the pass in progress still finishes its sleep and may
     * answer a command already latched.
     */
    public void UartCommunication_stop(){
        isrun = false;
    }

    @Override
    public void run() {
        while(isrun) {
            try {
                // A positive iwlen means a command is waiting in guart.bwbuf; it is latched and
                // the longer reply delay is used.
                if (guart.iwlen > 0) {
                    uart_write();
                    Thread.sleep(ReadDelayMilli);
                } else {
                    Thread.sleep(loopMilli);
                }

                // Checked on every pass, so a reply is built right after the sleep that follows
                // latching.
                if(bRead){
                    uart_read();
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
