package pt.unl.fct.di.novasys.iot.device.i2c.utils;

/**
 * Ready-made 8x8 frames for GroveLedMatrix (64 colour codes, row by row).
 */
public final class LedMatrixUtils {

    public static final byte OFF = (byte) 0xff;
    public static final byte ARROW_COLOUR = (byte) 0x52;

    public enum Arrow {
        ARROW_UP, ARROW_DOWN, ARROW_LEFT, ARROW_RIGTH
    }

    private static final String[] UP = {
            "...XX...",
            "..XXXX..",
            ".XXXXXX.",
            "XXXXXXXX",
            "...XX...",
            "...XX...",
            "...XX...",
            "...XX..."};

    private LedMatrixUtils() {
    }

    public static byte[] encodeArrow(Arrow arrow) {
        byte[] frame = new byte[64];
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                // rotate the upward arrow: (r, c) of the result reads UP at the rotated position
                int r, c;
                switch (arrow) {
                    case ARROW_DOWN -> { r = 7 - row; c = col; }
                    case ARROW_LEFT -> { r = col; c = row; }
                    case ARROW_RIGTH -> { r = 7 - col; c = row; }
                    default -> { r = row; c = col; }
                }
                frame[row * 8 + col] = UP[r].charAt(c) == 'X' ? ARROW_COLOUR : OFF;
            }
        }
        return frame;
    }
}
