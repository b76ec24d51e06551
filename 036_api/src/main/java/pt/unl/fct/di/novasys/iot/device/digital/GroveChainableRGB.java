package pt.unl.fct.di.novasys.iot.device.digital;

import java.awt.Color;

import com.pi4j.context.Context;
import com.pi4j.io.gpio.digital.DigitalOutput;
import com.pi4j.io.gpio.digital.DigitalState;

/**
 * Grove chainable RGB LEDs (P9813 drivers) on a two-wire port: clock on the given line, data on the
 * next one. Every change sends the colour of each LED of the chain: a 32-bit zero start frame, per LED
 * a flag byte (two ones and the inverted top bits of blue, green and red) followed by blue, green and
 * red, and a 32-bit zero end frame; bits are sent most significant first, each latched on a rising
 * clock edge.
 */
public class GroveChainableRGB extends DigitalOutputDevice {

    private static final int CLK_PULSE_DELAY = 20;

    private final DigitalOutput clockOut;
    private final int numLeds;
    private final byte[][] colors;

    public GroveChainableRGB(Context pi4j, String name, int line, int ID, int numLeds) {
        super(pi4j,
                DigitalOutput.newConfigBuilder(pi4j)
                        .id(name + "-data")
                        .name(name + " data \u2014\u00A0" + ID)
                        .address(line + 1)
                        .initial(DigitalState.LOW)
                        .build(),
                ID);
        this.clockOut = pi4j.create(DigitalOutput.newConfigBuilder(pi4j)
                .id(name + "-clk")
                .name(name + " clock \u2014\u00A0" + ID)
                .address(line)
                .initial(DigitalState.LOW)
                .build());
        this.numLeds = numLeds;
        this.colors = new byte[numLeds][3];
    }

    public int getNumLeds() {
        return numLeds;
    }

    public synchronized void setColorRGB(byte led, byte red, byte green, byte blue) {
        if (led < 0 || led >= numLeds)
            throw new IllegalArgumentException("LED " + led + " is not in a chain of " + numLeds);
        colors[led][0] = red;
        colors[led][1] = green;
        colors[led][2] = blue;
        send32(0);
        for (byte[] c : colors)
            sendColor(c[0], c[1], c[2]);
        send32(0);
    }

    /**
     * Hue, saturation and brightness each in 0..1.
     */
    public void setColorHSB(byte led, float hue, float saturation, float brightness) {
        int rgb = Color.HSBtoRGB(hue, saturation, brightness);
        setColorRGB(led, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb);
    }

    private void sendColor(byte red, byte green, byte blue) {
        int prefix = 0xC0;
        if ((blue & 0x80) == 0) prefix |= 0x20;
        if ((blue & 0x40) == 0) prefix |= 0x10;
        if ((green & 0x80) == 0) prefix |= 0x08;
        if ((green & 0x40) == 0) prefix |= 0x04;
        if ((red & 0x80) == 0) prefix |= 0x02;
        if ((red & 0x40) == 0) prefix |= 0x01;
        sendByte(prefix);
        sendByte(blue);
        sendByte(green);
        sendByte(red);
    }

    private void send32(int word) {
        for (int i = 3; i >= 0; i--)
            sendByte(word >> (8 * i));
    }

    private void sendByte(int b) {
        for (int i = 7; i >= 0; i--) {
            dataOut.state((b & (1 << i)) != 0 ? DigitalState.HIGH : DigitalState.LOW);
            clockOut.state(DigitalState.LOW);
            delayMicroseconds(CLK_PULSE_DELAY);
            clockOut.state(DigitalState.HIGH);
            delayMicroseconds(CLK_PULSE_DELAY);
        }
    }
}
