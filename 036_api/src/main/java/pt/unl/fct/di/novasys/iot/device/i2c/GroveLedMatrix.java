package pt.unl.fct.di.novasys.iot.device.i2c;

import java.io.IOException;
import java.util.Arrays;

import com.pi4j.context.Context;
import com.pi4j.io.i2c.I2C;

/**
 * Grove RGB LED matrix with driver (8x8, I2C address 0x65). Pixels are one-byte colour codes (0xff off,
 * 0xfe white, other values a hue: 0x00 red, 0x52 green, 0xaa blue). The device cannot be read back, so
 * the driver keeps the frame it last sent as the snapshot.
 */
public class GroveLedMatrix {

    public static final int ADDRESS = 0x65;
    public static final String I2C_ID = "grove-led-matrix";
    public static final int SIZE = 8;
    public static final byte OFF = (byte) 0xff;

    private static final byte CMD_DISP_EMOJI = 0x02;
    private static final byte CMD_DISP_CUSTOM = 0x05;
    private static final byte CMD_DISP_OFF = 0x06;
    private static final byte CMD_DISP_COLOR_ANIMATION = 0x0c;
    private static final byte CMD_DISP_COLOR_BLOCK = 0x0d;

    /**
     * In firmware order: the ordinal is the emoji index the device takes.
     */
    public enum Emoji {
        SMILE, LAUGH, SAD, MAD, ANGRY, CRY, GREEDY, COOL, SHY, AWKWARD, HEART, SMALL_HEART, BROKEN_HEART, WATERDROP,
        FLAME, CREEPER, MAD_CREEPER, SWORD, WOODEN_SWORD, CRYSTAL_SWORD, HOUSE, TREE, FLOWER, UMBRELLA, RAIN, MONSTER,
        CRAB, DUCK, RABBIT, CAT, UP, DOWN, LEFT, RIGHT, SMILE_FACE_3
    }

    /**
     * In firmware order: the ordinal is the animation index the device takes.
     */
    public enum Animation {
        BIG_CLOCKWISE, SMALL_CLOCKWISE, RAINBOW_CYCLE, FIRE, WALKING_CHILD, BROKEN_HEART
    }

    private final I2C i2c;
    private final byte[] frame = new byte[SIZE * SIZE];

    public GroveLedMatrix(Context pi4j) throws IOException {
        this.i2c = pi4j.create(I2C.newConfigBuilder(pi4j).id(I2C_ID).name("Grove LED matrix").bus(1)
                .device(ADDRESS).build());
        Arrays.fill(frame, OFF);
    }

    public synchronized void clearDisplay() {
        i2c.write(CMD_DISP_OFF);
        Arrays.fill(frame, OFF);
    }

    /**
     * A copy of the 64 colour codes shown, row by row.
     */
    public synchronized byte[] getSnapshot() {
        return frame.clone();
    }

    public synchronized void loadSnapshot(byte[] snapshot) {
        System.arraycopy(snapshot, 0, frame, 0, Math.min(snapshot.length, frame.length));
        sendFrame();
    }

    public synchronized void setAllColor(byte red, byte green, byte blue) {
        i2c.write(new byte[]{CMD_DISP_COLOR_BLOCK, red, green, blue, 0, 0, 1});
        Arrays.fill(frame, colourCode(red & 0xff, green & 0xff, blue & 0xff));
    }

    public synchronized void setPixelColor(int x, int y, byte colour) {
        if (x < 0 || x >= SIZE || y < 0 || y >= SIZE)
            throw new IndexOutOfBoundsException("Pixel (" + x + "," + y + ") is outside the 8x8 matrix");
        frame[x * SIZE + y] = colour;
        sendFrame();
    }

    public synchronized void displayEmoji(Emoji emoji) {
        i2c.write(new byte[]{CMD_DISP_EMOJI, (byte) emoji.ordinal(), 0, 0, 1});
    }

    public synchronized void displayColorAnimation(Animation animation) {
        i2c.write(new byte[]{CMD_DISP_COLOR_ANIMATION, (byte) animation.ordinal(), 0, 0, 1});
    }

    private void sendFrame() {
        byte[] data = new byte[6 + frame.length];
        // command, duration (2 bytes, 0), forever, number of frames, frame index
        data[0] = CMD_DISP_CUSTOM;
        data[3] = 1;
        data[4] = 1;
        System.arraycopy(frame, 0, data, 6, frame.length);
        i2c.write(data);
    }

    /**
     * The colour code nearest an RGB colour: off for black, white for greys, else the hue.
     */
    static byte colourCode(int r, int g, int b) {
        if (r == 0 && g == 0 && b == 0)
            return OFF;
        if (r == g && g == b)
            return (byte) 0xfe;
        float[] hsb = java.awt.Color.RGBtoHSB(r, g, b, null);
        return (byte) Math.round(hsb[0] * 0xfd);
    }
}
