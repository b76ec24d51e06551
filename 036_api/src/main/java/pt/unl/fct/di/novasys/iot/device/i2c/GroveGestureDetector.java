package pt.unl.fct.di.novasys.iot.device.i2c;

import com.pi4j.context.Context;
import com.pi4j.io.i2c.I2C;

/**
 * Grove gesture sensor (PAJ7620, I2C address 0x73). Register bank 0 holds the gesture flags: register
 * 0x43 bit 0 right, 1 left, 2 up, 3 down, 4 forward (push), 5 backward (pull), 6 clockwise,
 * 7 anticlockwise; register 0x44 bit 0 wave.
 */
public class GroveGestureDetector {

    public static final int ADDRESS = 0x73;
    public static final String I2C_ID = "grove-gesture";

    private static final int REG_BANK_SELECT = 0xEF;
    private static final int REG_INT_FLAG_1 = 0x43;
    private static final int REG_INT_FLAG_2 = 0x44;

    /**
     * Bank 0 and bank 1 settings that turn on gesture mode (register, value).
     */
    private static final int[][] INIT = {
            {0xEF, 0x00}, {0x41, 0xFF}, {0x42, 0x01}, {0x46, 0x2D}, {0x47, 0x0F}, {0x48, 0x3C}, {0x49, 0x00},
            {0x4A, 0x1E}, {0x4C, 0x20}, {0x51, 0x10}, {0x5E, 0x10}, {0x60, 0x27}, {0x80, 0x42}, {0x81, 0x44},
            {0x82, 0x04}, {0x8B, 0x01}, {0x90, 0x06}, {0x95, 0x0A}, {0x96, 0x0C}, {0x97, 0x05}, {0x9A, 0x14},
            {0x9C, 0x3F}, {0xA5, 0x19}, {0xCC, 0x19}, {0xCD, 0x0B}, {0xCE, 0x13}, {0xCF, 0x64}, {0xD0, 0x21},
            {0xEF, 0x01}, {0x02, 0x0F}, {0x03, 0x10}, {0x04, 0x02}, {0x25, 0x01}, {0x27, 0x39}, {0x28, 0x7F},
            {0x29, 0x08}, {0x3E, 0xFF}, {0x5E, 0x3D}, {0x65, 0x96}, {0x67, 0x97}, {0x69, 0xCD}, {0x6A, 0x01},
            {0x6D, 0x2C}, {0x6E, 0x01}, {0x72, 0x01}, {0x73, 0x35}, {0x77, 0x01}, {0xEF, 0x00}
    };

    public enum PAJ7620GestureType {
        RIGHT, LEFT, UP, DOWN, PUSH, PULL, CLOCKWISE, ANTI_CLOCKWISE, WAVE
    }

    private final I2C i2c;

    public GroveGestureDetector(Context pi4j) {
        this.i2c = pi4j.create(I2C.newConfigBuilder(pi4j).id(I2C_ID).name("Grove gesture sensor").bus(1)
                .device(ADDRESS).build());
        for (int[] reg : INIT)
            i2c.writeRegister(reg[0], (byte) reg[1]);
    }

    /**
     * The gesture the sensor flagged since the last read, or null when there is none (a register
     * with nothing to read counts as no gesture).
     */
    public PAJ7620GestureType getGesture() {
        int flags = readFlags(REG_INT_FLAG_1);
        for (int bit = 0; bit < 8; bit++)
            if ((flags & (1 << bit)) != 0)
                return PAJ7620GestureType.values()[bit];
        if ((readFlags(REG_INT_FLAG_2) & 0x01) != 0)
            return PAJ7620GestureType.WAVE;
        return null;
    }

    private int readFlags(int register) {
        try {
            return i2c.readRegister(register) & 0xff;
        } catch (RuntimeException noData) {
            return 0;
        }
    }
}
