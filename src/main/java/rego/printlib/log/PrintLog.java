/*
 * Appends one entry per call, holding date, time, tag and text, to printlog.txt in the JVM temp
 * directory, opening and closing the file each time so no writer is held between calls.
 */
package rego.printlib.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 打印日志类，写入 java.io.tmpdir 下的 printlog.txt
 *
 */
public class PrintLog {

    /**
     * 追加一条日志：日期时间、标签、文本
     * @param tag
     * @param text
     */
    public static void write(String tag, String text) {
        File file = new File(System.getProperty("java.io.tmpdir"), "printlog.txt");
        // The true flag appends, so earlier entries stay.
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + tag + " " + text);
        } catch (IOException e) {
            // A log that can't be written never makes a port call fail.
        }
    }

}
