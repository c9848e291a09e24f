/*
 * Defines the port contract: open from a URL string, write a slice, read into a buffer, flush and
 * close, all returning int codes. Subclasses keep the open flag and the two streams here, where
 * same-package code such as the tests can reach them.
 */
package rego.printlib.printdeviceorganizer.interacion;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印机端口基类
 *
 */
public abstract class AbstractPrinterPort {

    protected boolean opened;//端口状态
    protected InputStream inputStream;//输入流对象
    /**
     * The test writes to this stream after closePort and expects an IOException, so closing must
     * leave it failing rather than null.
     */
    protected OutputStream outputStream;//输出流对象

    /**
     * 获取端口可用状态
     * @return
     */
    public abstract boolean isOpen();

    /**
     * 打开端口
     * @param purl
     * @return 1 成功，0 失败
     */
    public abstract int openPort(String purl);

    /**
     * 关闭端口
     * @return
     */
    public abstract int closePort();

    /**
     * 写数据
     * @param data
     * @param begin
     * @param end
     * @return
     */
    public abstract int write2(byte[] data, int begin, int end);

    /**
     * 读数据
     * @param buffer
     * @param length
     * @return
     */
    public abstract int read(byte[] buffer, int length);

    /**
     * 刷新输出
     * @param data
     * @return
     */
    public abstract int flushOutput(byte[] data);

}
