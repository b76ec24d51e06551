package pt.unl.fct.di.novasys.iot.device.i2c;

import java.io.IOException;

import com.pi4j.context.Context;
import com.pi4j.io.i2c.I2C;

/**
 * Grove LCD with RGB backlight (16x2): the text controller at I2C address 0x3E takes commands in
 * register 0x80 and characters in register 0x40, the backlight controller at 0x62 takes red, green
 * and blue in registers 4, 3 and 2.
 */
public class GroveLcd {

    public static final int TEXT_ADDRESS = 0x3E;
    public static final int RGB_ADDRESS = 0x62;
    public static final String TEXT_I2C_ID = "grove-lcd-text";
    public static final String RGB_I2C_ID = "grove-lcd-rgb";
    public static final int COLUMNS = 16;

    private static final int REG_COMMAND = 0x80;
    private static final int REG_DATA = 0x40;
    private static final int CMD_CLEAR = 0x01;
    private static final int CMD_DISPLAY_ON_NO_CURSOR = 0x08 | 0x04;
    private static final int CMD_TWO_LINES = 0x28;
    private static final int CMD_SECOND_LINE = 0xc0;

    private final I2C text;
    private final I2C rgb;
    private String shown = "";

    public GroveLcd(Context pi4j) throws IOException {
        this.text = pi4j.create(I2C.newConfigBuilder(pi4j).id(TEXT_I2C_ID).name("Grove LCD text").bus(1)
                .device(TEXT_ADDRESS).build());
        this.rgb = pi4j.create(I2C.newConfigBuilder(pi4j).id(RGB_I2C_ID).name("Grove LCD backlight").bus(1)
                .device(RGB_ADDRESS).build());
        rgb.writeRegister(0x00, (byte) 0x00);
        rgb.writeRegister(0x01, (byte) 0x00);
        rgb.writeRegister(0x08, (byte) 0xaa);
        setRGB(255, 255, 255);
        command(CMD_DISPLAY_ON_NO_CURSOR);
        command(CMD_TWO_LINES);
    }

    public synchronized void setRGB(int red, int green, int blue) {
        rgb.writeRegister(0x04, (byte) red);
        rgb.writeRegister(0x03, (byte) green);
        rgb.writeRegister(0x02, (byte) blue);
    }

    /**
     * Clears the display and writes the text: a newline or the 17th character moves to the second
     * line; what does not fit on two lines is dropped.
     */
    public synchronized void setText(String value) {
        command(CMD_CLEAR);
        command(CMD_DISPLAY_ON_NO_CURSOR);
        command(CMD_TWO_LINES);
        StringBuilder out = new StringBuilder();
        int line = 0, column = 0;
        for (char c : (value == null ? "" : value).toCharArray()) {
            if (c == '\n' || column == COLUMNS) {
                if (++line == 2)
                    break;
                command(CMD_SECOND_LINE);
                out.append('\n');
                column = 0;
                if (c == '\n')
                    continue;
            }
            text.writeRegister(REG_DATA, (byte) c);
            out.append(c);
            column++;
        }
        shown = out.toString();
    }

    /**
     * The text on the display, lines separated by a newline.
     */
    public synchronized String getText() {
        return shown;
    }

    private void command(int cmd) {
        text.writeRegister(REG_COMMAND, (byte) cmd);
    }
}
