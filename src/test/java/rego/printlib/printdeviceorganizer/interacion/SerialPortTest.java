/*
 * Runs SerialPort against a Python stub printer started before each test, whose first output line
 * gives the device path. Tests open with "path:baud:flag" URLs, and teardown closes the port and
 * kills the stub.
 */
package rego.printlib.printdeviceorganizer.interacion;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SerialPortTest {

    private final SerialPort port = new SerialPort();
    private Process printer;
    private String device;

    @Before
    public void startPrinter() throws Exception {
        printer = new ProcessBuilder("python3", "stubs/printer.py").start();
        // Blocks until the stub prints its device path.
        device = new BufferedReader(new InputStreamReader(printer.getInputStream())).readLine();
    }

    @After
    public void stopPrinter() {
        // Runs after every test, including ones whose open failed.
        port.closePort();
        printer.destroy();
    }

    @Test
    public void opensAtBaudRateAndCloses() throws Exception {
        assertEquals(1, port.openPort(device + ":9600:1"));
        assertTrue(port.isOpen());
        // stty reports the device's live settings, confirming the baud rate was applied.
        Process stty = new ProcessBuilder("stty", "-F", device).start();
        assertTrue(new BufferedReader(new InputStreamReader(stty.getInputStream())).readLine().contains("speed 9600 baud"));
        assertEquals(1, port.closePort());
        assertFalse(port.isOpen());
        try {
            // The raw stream must throw once closed, proving the device itself was released.
            port.outputStream.write(1);
            fail("the C layer left the device open");
        } catch (IOException expected) {
        }
    }

    @Test
    public void writesAndReadsTheReply() {
        byte[] data = {0x1b, '@', 'h', 'i'};
        byte[] reply = new byte[data.length];
        port.openPort(device + ":9600:1");
        assertEquals(data.length, port.write2(data, 0, data.length));
        assertEquals(data.length, port.read(reply, reply.length));
        assertArrayEquals(data, reply);
    }

    @Test
    public void failsOnTheCodesErrorPaths() {
        // With flag 0 a missing device gives 0, but with flag 1 the same device must raise a
        // SecurityException.
        assertEquals(0, port.openPort("/dev/no-such-port:9600:0"));
        assertFalse(port.isOpen());
        try {
            port.openPort("/dev/no-such-port:9600:1");
            fail("no su here");
        } catch (SecurityException expected) {
        }
        // An unsupported rate such as 12345 fails, leaving the port closed, so write2 then returns
        // 0.
        assertEquals(0, port.openPort(device + ":12345:1"));
        assertEquals(0, port.write2(new byte[1], 0, 1));
        port.openPort(device + ":9600:1");
        assertEquals(0, port.read(new byte[1], 1));
    }

    @Test
    public void logsOpens() throws Exception {
        File log = new File(System.getProperty("java.io.tmpdir"), "printlog.txt");
        // Deleting first means the checks below only match entries from this test.
        log.delete();
        port.openPort(device + ":9600:1");
        port.openPort("/dev/no-such-port:9600:0");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("open-------' " + device + ":9600:1 '-------ok"));
        assertTrue(text.contains("open-------' /dev/no-such-port:9600:0 '-------fail"));
    }
}
