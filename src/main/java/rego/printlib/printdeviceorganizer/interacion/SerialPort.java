/*
 * Opens a serial device described by a colon-separated URL, then moves bytes through it and closes
 * it. openPort parses the path, baud rate and optional fields. When the device node is not
 * readable and writable, it may first run a chmod through su. It then asks the native library for
 * a FileDescriptor and wraps it in the shared input and output streams. write2 and read use those
 * streams, and write2 refuses to run unless the opened flag is set. closePort calls the native
 * close and clears the flag.
 */
package rego.printlib.printdeviceorganizer.interacion;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import rego.printlib.log.PrintLog;

/**
 * 串口打印机类
 *
 */
public class SerialPort extends AbstractPrinterPort {

    /**
     * 获取底层串口可用状态
     * @return
     */
    @Override
    public final boolean isOpen() {
        return this.opened;
    }

    /**
     * 打开打底层印串口
     * @param purl，设备url格式如 /dev/ttyS0:9600:1。
     * @return
     */
    @Override
    public final int openPort(String purl) {
        String[] param = null;

        // The flag is cleared first, so a failed or throwing open leaves the port reported as
        // closed.
        this.opened = false;//修改状态

        param = purl.split(":");//分割port信息

        if (param == null) return 0;

        File device = new File(param[0]);//串口设备路径
        // A URL with no colon throws ArrayIndexOutOfBoundsException here, and a non-numeric baud
        // rate throws NumberFormatException.
        int baudrate = Integer.parseInt(param[1].trim());//波特率
        // The third field only decides whether the su chmod step runs and defaults to 1; the
        // native open is passed 0. For "/dev/ttyS0:9600:1", baudrate is 9600, useSu 1 and parity
        // 0.
        int useSu = param.length >= 3 ? Integer.parseInt(param[2].trim()) : 1;
        // Parity is read only when there are exactly four fields, so five or more fields leave it
        // at 0.
        int parity = param.length == 4 ? Integer.parseInt(param[3].trim()) : 0;

        if (useSu == 1) {
            // The su step is skipped when this process can already read and write the node.
            if(!device.canRead() || !device.canWrite()) {
                try {
                    Process su = Runtime.getRuntime().exec("/system/bin/su");
                    // Quoting keeps the path a single shell word even if it holds spaces or
                    // quotes.
                    String cmd = "chmod 777 " + shellQuote(device.getAbsolutePath()) + "\n" + "exit\n";
                    su.getOutputStream().write(cmd.getBytes());
                    // Closing su's stdin sends the buffered commands, so su can run them and exit.
                    su.getOutputStream().close();
                    //没拿到su权限，则记录日志，然后抛出异常
                    if((su.waitFor() != 0) || !device.canRead() || !device.canWrite()) {
                        PrintLog.write("open", "open-------' su '-------SecurityException\r\n");
                        throw new SecurityException();
                    }
                } catch(Exception e) {
                    // The SecurityException thrown just above also lands here, so that path logs
                    // twice before a fresh SecurityException leaves openPort.
                    e.printStackTrace();
                    //记录日志，然后抛出异常
                    PrintLog.write("open", "open-------' su '-------SecurityException\r\n");
                    throw new SecurityException();
                }
            }
        }

        // The flags argument is always 0, and a null result means the native open failed.
        FileDescriptor fd =  open(device.getAbsolutePath(), baudrate, 0, parity);
        if (fd == null) {
            PrintLog.write("open", "open-------' " + purl + " '-------fail\r\n");
            //打开不成功，返回错误信息
            return 0;
        } else {
            // Both streams wrap the same descriptor, so reads and writes go to one device.
            this.inputStream = new FileInputStream(fd);//输入流对象

            this.outputStream = new FileOutputStream(fd);//输出流对象

            opened = true;
            PrintLog.write("open", "open-------' " + purl + " '-------ok\r\n");
            //返回打开成功
            return 1;
        }

    }

    /**
     * 关闭底层串口
     * @return
     */
    @Override
    public final int closePort() {
        // The native close takes no path or descriptor, and the Java streams are not closed here.
        close();
        this.opened = false;
        PrintLog.write("close", "close-------' " + " '-------ok\r\n\r\n");
        return 1;
    }

    /**
     * 串口写数据
     * @param data
     * @param begin
     * @param end
     * @return
     */
    @Override
    public final int write2(byte[] data, int begin, int end)
    {
        if (!this.opened) {
            return 0;
        }
        try {
            // The third argument of OutputStream.write is a length, so begin 2 and end 5 send five
            // bytes starting at index 2.
            this.outputStream.write(data, begin, end);
            PrintLog.write("write", "length------' " + end + " '-------ok\r\n");
            return end;
        } catch (IOException e) {
            PrintLog.write("write", "exception-------' " + e.getMessage() + " '-------fail\r\n");
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 串口读数据
     * @param buffer
     * @param length
     * @return
     */
    @Override
    public final int read(byte[] buffer, int length) {
        int maxPolls = 50;//轮询间隔在50x100毫秒=5秒内。
        int halfRead = 0;
        int count = 0;
        int counter = 0;

        try {
            while(true)
            {
                // count is never reset, so the 50-poll budget covers the whole call: three empty
                // polls leave only 47 for later gaps.
                if(this.inputStream.available()==0 && count<maxPolls)
                {
                    //若没有串口数据且当前轮询时间小于50，则继续轮询
                    count++;
                    Thread.sleep(100);
                    continue;
                }

                // After the budget runs out this returns 0, even if some bytes were already stored
                // in buffer.
                if(count>=maxPolls)//若到轮询间隔了表示串口没数据返回状态码
                    return 0;

                // A read may return fewer bytes than asked for, so counter doubles as the next
                // write offset.
                halfRead = this.inputStream.read(buffer,counter,length-counter);
                counter += halfRead;
                // Success is reported only when exactly length bytes have been gathered.
                if(counter == length)
                {
                    PrintLog.write("read", "read-------' " + counter + " '-------ok\r\n");
                    return counter;
                }
            }
        } catch (IOException e) {
            PrintLog.write("read", "exception-------' " + e.getMessage() + " '-------fail\r\n");
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return 0;

    }

    @Override
    public final int flushOutput(byte[] data) {
        // Flushing is not done for serial ports and always reports 0.
        return 0;
    }

    /**
     * 将参数包装为 shell 单引号字符串
     * @param s
     * @return
     */
    private static String shellQuote(String s) {
        // For example, a'b becomes 'a'\''b'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    static {
        // The library loads when the class initialises, before any native method can be called.
        System.loadLibrary("serialportprinter");
    }
    private native static FileDescriptor open(String path, int baudrate, int flags, int parity);//打开串口的C层

    private native static void close();//关闭串口

}
