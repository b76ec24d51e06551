/*
 * Stand-in for com.github.yafna.raspberry.grovepi.pi4j.GroveLcdPi4J (Grove LCD RGB backlight driver of the
 * yafna GrovePi library, not served by any registry). In memory: it keeps the text shown, split into the
 * LCD's two 16-character lines, and logs it; it touches no I2C bus.
 */
package com.github.yafna.raspberry.grovepi.pi4j;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.pi4j.context.Context;

public class GroveLcdPi4J {

    private static final Logger logger = LogManager.getLogger(GroveLcdPi4J.class);

    public static final int COLUMNS = 16;

    private String text = "";

    public GroveLcdPi4J(Context pi4j) throws IOException {
        if (pi4j == null)
            throw new IOException("No pi4j context");
    }

    /** Shows the text: a newline or the 17th character starts the second line; what does not fit is cut. */
    public synchronized void setText(String text) {
        StringBuilder[] lines = {new StringBuilder(), new StringBuilder()};
        int line = 0;
        for (char c : (text == null ? "" : text).toCharArray()) {
            if (c == '\n' || lines[line].length() == COLUMNS) {
                if (++line == lines.length)
                    break;
                if (c == '\n')
                    continue;
            }
            lines[line].append(c);
        }
        this.text = lines[1].isEmpty() ? lines[0].toString() : lines[0] + "\n" + lines[1];
        logger.info("LCD shows: {}", this.text.replace("\n", " | "));
    }

    /** The text on the display, lines separated by a newline. */
    public synchronized String getText() {
        return text;
    }
}
