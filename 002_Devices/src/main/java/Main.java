/*
 * Drives a chain of Grove RGB LEDs: main builds a pi4j context, wraps address 5 in a
 * GroveChainableRGB with device id 1, and hands it to chainableRGBTransition, which recolours
 * every LED in an endless timed loop. The other three pattern methods share its shape: a counter
 * that wraps at a fixed step count, colours derived from it, a write per LED, then a sleep. main
 * calls none of them.
 */
import com.pi4j.Pi4J;
import com.pi4j.context.Context;
import com.pi4j.plugin.gpiod.provider.gpio.digital.GpioDDigitalInputProvider;
import com.pi4j.plugin.gpiod.provider.gpio.digital.GpioDDigitalOutputProvider;
import com.pi4j.plugin.linuxfs.provider.i2c.LinuxFsI2CProvider;
import com.pi4j.plugin.raspberrypi.platform.RaspberryPiPlatform;
import com.pi4j.plugin.raspberrypi.provider.spi.RpiSpiProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.iot.device.Pi4JContexts;
import pt.unl.fct.di.novasys.iot.device.digital.GroveChainableRGB;

public class Main {
    private static final Logger logger;

    static {
        // The configuration file property is set before getLogger runs because log4j reads it when
        // it first initializes; assigning the logger earlier would leave log4j on its default
        // configuration.
        System.setProperty("log4j.configurationFile", "log4j2.xml");
        System.setProperty("java.net.preferIPv4Stack", "true");
        logger = LogManager.getLogger(Main.class);
    }


    private static final String DEFAULT_CONF = "tardis.conf";

    public static void main(String[] args) throws Exception {
        // With auto-detection off and the platform's default provider list emptied, only the four
        // providers added below are registered.
        // Off a Raspberry Pi the JVM's shared context with pi4j's mock providers is used instead.
        Context pi4j = !Pi4JContexts.isRaspberryPi() ? Pi4JContexts.get() : Pi4J.newContextBuilder()
                .noAutoDetect()
                .add(new RaspberryPiPlatform() {
                    @Override
                    protected String[] getProviders() {
                        return new String[]{}; // Use an empty array to ignore the default providers
                    }
                })
                .add(GpioDDigitalInputProvider.newInstance(),
                        GpioDDigitalOutputProvider.newInstance(),
                        LinuxFsI2CProvider.newInstance(),
                        RpiSpiProvider.newInstance()).build();
   
        
        String name = "dev";
        // The literal 01 is octal but still equals 1.
        int ID = 01;
        int line = 5;
        GroveChainableRGB rgb = new GroveChainableRGB(pi4j, name, line, ID, 2);

        chainableRGBTransition(rgb);

        pi4j.shutdown();
    }


    /**
     * Steps i through 0, 1, 2 and puts 0xff in exactly one of r, b and g. Each LED gets the same
     * three values rotated, so at i = 0 LED 0 receives (0xff, 0, 0), LED 1 (0, 0xff, 0) and LED 2
     * (0, 0, 0xff) as its three colour arguments.
     */
    private static void chainableRGBSimpleFlow(GroveChainableRGB rgb) throws Exception {
        int i = 0;
        while (true) {
            if (i == 3) {
                i = 0;
            }

            byte
                    r = i == 0 ? (byte) 0xff : (byte) 0x00,
                    b = i == 1 ? (byte) 0xff : (byte) 0x00,
                    g = i == 2 ? (byte) 0xff : (byte) 0x00;
            rgb.setColorRGB((byte) 0, r, g, b);
            rgb.setColorRGB((byte) 1, b, r, g);
            rgb.setColorRGB((byte) 2, g, b, r);
            Thread.sleep(500);
            i++;
        }
    }
    /**
     * Same body as chainableRGBSimpleFlow: the colours jump between the three rotations every 500
     * ms with no intermediate steps.
     */
    private static void chainableRGBSimpleTransition(GroveChainableRGB rgb) throws Exception {
        int i = 0;
        while (true) {
            if (i == 3) {
                i = 0;
            }

            byte
                    r = i == 0 ? (byte) 0xff : (byte) 0x00,
                    b = i == 1 ? (byte) 0xff : (byte) 0x00,
                    g = i == 2 ? (byte) 0xff : (byte) 0x00;
            rgb.setColorRGB((byte) 0, r, g, b);
            rgb.setColorRGB((byte) 1, b, r, g);
            rgb.setColorRGB((byte) 2, g, b, r);
            Thread.sleep(500);
            i++;
        }
    }

    private static void chainableRGBTransition(GroveChainableRGB rgb) throws Exception {
        int i = 0;
        final int steps = 100;
        final int numLeds = rgb.getNumLeds();
        while (true) {
            if (i == steps) {
                i = 0;
            }

            // i never reaches steps here, so percent runs from 0.00 to 0.99 in hundredths, and a
            // full colour cycle takes 100 × 50 ms = 5 s plus write time.
            float percent = (float) (i % steps) / steps;
            double theta = 2 * Math.PI * percent;
            // Each channel is a sine shifted by a third of a turn and spans 1 to 255. The cast
            // keeps the low eight bits, so 255 becomes byte -1 with bit pattern 0xff. At i = 25,
            // theta = π/2 gives r = 255 and g = b = (byte) 64.5 = 64.
            byte r = (byte) ((Math.sin(theta) * 127) + 128);
            byte g = (byte) ((Math.sin(theta + 2 * Math.PI / 3) * 127) + 128);
            byte b = (byte) ((Math.sin(theta + 4 * Math.PI / 3) * 127) + 128);
            for (byte led = 0; led < numLeds; led ++) {
                rgb.setColorRGB(led, r, g, b);
            }
            Thread.sleep(50);
            i++;
        }
    }

    private static void chainableHSBTransition(GroveChainableRGB rgb) throws Exception {
        int i = 0;
        final int steps = 100;
        // Fixed at 2 rather than read from rgb, so only LEDs 0 and 1 are set.
        final int numLeds = 2;
        while (true) {
            if (i == steps) {
                i = 0;
            }

            float percent = (float) (i % steps) / steps;
            float h = percent;
            // Hue ramps from 0 to 0.99, saturation swings between 0.4 and 1.0 once per cycle, and
            // brightness swings over the same range twice. At i = 25, s = 1.0 and b = 0.7 because
            // sin(π) is 0.
            float s = 0.7f + 0.3f * (float) Math.sin(2 * Math.PI * percent);
            float b = 0.7f + 0.3f * (float) Math.sin(2 * Math.PI * percent * 2);
            for (byte led = 0; led < numLeds; led ++) {
                rgb.setColorHSB(led, h, s, b);
            }
            Thread.sleep(200);
            i++;
        }
    }
}
