/*
 * Opens the serial port named by the first argument, writes the second argument's bytes, reads
 * back up to as many bytes into a same-sized buffer, then closes, printing each call's result.
 */
import rego.printlib.printdeviceorganizer.interacion.SerialPort;

/** Sends a text to the serial printer at the URL given and reads as many bytes back. */
public class SerialPrint {
    public static void main(String[] args) {
        SerialPort port = new SerialPort();
        int opened = port.openPort(args[0]);
        System.out.println("openPort: " + opened);
        // openPort returns 0 on failure, so the program stops before any write or read.
        if (opened == 0) {
            return;
        }
        byte[] data = args[1].getBytes();
        System.out.println("write2: " + port.write2(data, 0, data.length));
        byte[] reply = new byte[data.length];
        System.out.println("read: " + port.read(reply, reply.length) + " " + new String(reply));
        System.out.println("closePort: " + port.closePort());
    }
}
