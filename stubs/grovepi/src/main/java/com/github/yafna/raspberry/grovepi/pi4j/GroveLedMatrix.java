/*
 * Stand-in for com.github.yafna.raspberry.grovepi.pi4j.GroveLedMatrix (Grove RGB LED matrix driver of the
 * yafna GrovePi library, not served by any registry). In memory: an 8x8 frame of one-byte colour codes
 * (0xff = off, 0xfe = white, others a hue) that every call updates and logs; it touches no I2C bus.
 */
package com.github.yafna.raspberry.grovepi.pi4j;

import java.io.IOException;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.pi4j.context.Context;

public class GroveLedMatrix {

    private static final Logger logger = LogManager.getLogger(GroveLedMatrix.class);

    public static final int SIZE = 8;
    public static final byte OFF = (byte) 0xff;

    public enum Emoji {
        SMILE, LAUGH, SAD, MAD, ANGRY, CRY, GREEDY, COOL, SHY, AWKWARD, HEART, SMALL_HEART, BROKEN_HEART, WATERDROP,
        FLAME, CREEPER, MAD_CREEPER, SWORD, WOODEN_SWORD, CRYSTAL_SWORD, HOUSE, TREE, FLOWER, UMBRELLA, RAIN, MONSTER,
        CRAB, DUCK, RABBIT, CAT, UP, DOWN, LEFT, RIGHT, SMILE_FACE_3
    }

    public enum Animation {
        BIG_CLOCKWISE, SMALL_CLOCKWISE, RAINBOW_CYCLE, FIRE, WALKING_CHILD, BROKEN_HEART
    }

    private final byte[] frame = new byte[SIZE * SIZE];

    public GroveLedMatrix(Context pi4j) throws IOException {
        if (pi4j == null)
            throw new IOException("No pi4j context");
        Arrays.fill(frame, OFF);
    }

    public synchronized void clearDisplay() {
        Arrays.fill(frame, OFF);
        logger.info("Matrix cleared");
    }

    /** A copy of the 64 colour codes on the matrix, row by row. */
    public synchronized byte[] getSnapshot() {
        return frame.clone();
    }

    public synchronized void loadSnapshot(byte[] snapshot) {
        System.arraycopy(snapshot, 0, frame, 0, Math.min(snapshot.length, frame.length));
        logger.info("Matrix shows frame {}", Arrays.toString(frame));
    }

    public synchronized void setAllColor(byte r, byte g, byte b) {
        Arrays.fill(frame, colourCode(r & 0xff, g & 0xff, b & 0xff));
        logger.info("Matrix filled with rgb({},{},{})", r & 0xff, g & 0xff, b & 0xff);
    }

    public synchronized void setPixelColor(int x, int y, byte colour) {
        if (x < 0 || x >= SIZE || y < 0 || y >= SIZE)
            throw new IndexOutOfBoundsException("Pixel (" + x + "," + y + ") is outside the 8x8 matrix");
        frame[x * SIZE + y] = colour;
        logger.info("Matrix pixel ({},{}) set to 0x{}", x, y, Integer.toHexString(colour & 0xff));
    }

    public synchronized void displayEmoji(Emoji emoji) {
        logger.info("Matrix shows emoji {}", emoji);
    }

    public synchronized void displayColorAnimation(Animation animation) {
        logger.info("Matrix plays animation {}", animation);
    }

    /** The one-byte colour code of an RGB colour: 0xff black, 0xfe white/grey, else the hue scaled to 0..0xfd. */
    static byte colourCode(int r, int g, int b) {
        if (r == 0 && g == 0 && b == 0)
            return OFF;
        if (r == g && g == b)
            return (byte) 0xfe;
        float[] hsb = java.awt.Color.RGBtoHSB(r, g, b, null);
        return (byte) Math.round(hsb[0] * 0xfd);
    }
}
