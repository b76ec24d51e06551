/*
 * Plays tones on a speaker wired to a digital output that starts LOW by toggling the pin by hand:
 * sound emits one note as a square wave, and play steps through all seven table entries with
 * half-second gaps.
 */
package Devices;

import com.pi4j.context.Context;
import com.pi4j.io.gpio.digital.DigitalOutput;
import com.pi4j.io.gpio.digital.DigitalState;

import pt.unl.fct.di.novasys.iot.device.digital.DigitalOutputDevice;

public class GroveSpeaker extends DigitalOutputDevice{

    /**
     * Each entry is the delay for one half of a wave period: the pin is held HIGH for it, then LOW
     * for it.
     */
    int[] BassTab={1911,1702,1516,1431,1275,1136,1012};    // tone: 1~7

    public GroveSpeaker(Context pi4j, String name, int line, int ID) {
        super(pi4j,
                DigitalOutput.newConfigBuilder(pi4j)
                        .id(name)
                        .name(name+ " \u2014\u00A0" + ID)
                        .address(line)
                        .initial(DigitalState.LOW)
                        .build(),
                ID);
    }

    public void play() throws InterruptedException {
        int note_index=0;
        while(note_index<7){
            sound(note_index);
            Thread.sleep(500);
            note_index++;
        }
    }

    /**
     * Runs 100 full cycles, so note 0 takes 100 × (1911 + 1911) = 382,200 µs of delay plus call
     * time; a note outside 0..6 throws ArrayIndexOutOfBoundsException.
     */
    public void sound(int note){
        int i;
        for(i=0;i<100;i++)
        {
            dataOut.state(DigitalState.HIGH);
            delayMicroseconds(BassTab[note]);
            dataOut.state(DigitalState.LOW);
            delayMicroseconds(BassTab[note]);

        }
    }
}
