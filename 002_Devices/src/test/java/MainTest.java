import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.pi4j.context.Context;
import com.pi4j.io.gpio.digital.DigitalOutput;
import com.pi4j.io.gpio.digital.DigitalState;

import pt.unl.fct.di.novasys.iot.device.Pi4JContexts;

/**
 * 002 Main's colour cycle on pi4j's mock GPIO: the P9813 frames on lines 5 (clock) and 6 (data)
 * bring both LEDs to the same wheel colour, and the colour changes from step to step.
 */
class MainTest {

    @Test
    @Timeout(20)
    void colourCycleReachesTheMockGpio() throws Exception {
        Thread demo = new Thread(() -> {
            try {
                Main.main(new String[0]);
            } catch (Exception stopped) {
            }
        });
        demo.setDaemon(true);
        demo.start();

        Context pi4j = Pi4JContexts.get();
        while (!pi4j.registry().exists("dev-clk"))
            Thread.sleep(5);
        DigitalOutput clock = pi4j.registry().get("dev-clk");
        DigitalOutput data = pi4j.registry().get("dev-data");
        assertEquals(5, clock.address());
        assertEquals(6, data.address());
        List<Integer> bits = new ArrayList<>();
        clock.addListener(e -> {
            if (e.state() == DigitalState.HIGH)
                synchronized (bits) {
                    bits.add(data.isHigh() ? 1 : 0);
                }
        });
        Thread.sleep(1000);
        demo.interrupt();
        demo.join(2000);

        List<int[]> colours = new ArrayList<>();
        synchronized (bits) {
            int zeros = 0;
            for (int i = 0; i < bits.size(); i++) {
                if (bits.get(i) == 0) {
                    zeros++;
                    continue;
                }
                // 64 zeros (end word of a frame, start word of the next) precede the first LED word
                if (zeros >= 64 && i + 2 * 32 <= bits.size()) {
                    int[] led0 = word(bits, i), led1 = word(bits, i + 32);
                    // LED 0 is set first, so every other frame still shows LED 1 in the previous colour
                    if (java.util.Arrays.equals(led0, led1))
                        colours.add(led0);
                }
                zeros = 0;
            }
        }
        assertTrue(colours.size() >= 5, "only " + colours.size() + " frames in a second");
        int[] first = colours.get(0), later = colours.get(colours.size() - 1);
        assertNotEquals(first[0] * 65536 + first[1] * 256 + first[2], later[0] * 65536 + later[1] * 256 + later[2]);
        // the three channels of the wheel always sum to about 3 * 128
        int sum = first[0] + first[1] + first[2];
        assertTrue(Math.abs(sum - 384) <= 3, "channels sum to " + sum);
    }

    /** {r, g, b} of the P9813 LED word at bit offset at, checking its flag byte. */
    private static int[] word(List<Integer> bits, int at) {
        int[] bytes = new int[4];
        for (int i = 0; i < 32; i++)
            bytes[i / 8] = bytes[i / 8] << 1 | bits.get(at + i);
        int b = bytes[1], g = bytes[2], r = bytes[3];
        int flag = 0xC0 | ((~b >> 6 & 3) << 4) | ((~g >> 6 & 3) << 2) | (~r >> 6 & 3);
        assertEquals(flag, bytes[0]);
        return new int[]{r, g, b};
    }
}
