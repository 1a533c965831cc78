/*
 * Stand-in for the phone's com.nokia.mid.sound.Sound, which no package registry serves: a tone of
 * a frequency and a duration, handed on to MIDP 2.0 Manager.playTone.
 */
package com.nokia.mid.sound;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public class Sound {
    private int note;
    private int duration;
    private int volume = 100;

    public Sound(int freq, long duration) {
        init(freq, duration);
    }

    public void init(int freq, long duration) {
        if (freq <= 0 || duration <= 0) {
            throw new IllegalArgumentException();
        }
        // MIDI note 69 is 440 Hz, and each semitone is a factor of 2^(1/12).
        note = Math.max(0, Math.min(127, (int) Math.round(69 + 12 * Math.log(freq / 440.0) / Math.log(2))));
        this.duration = (int) duration;
    }

    public void setGain(int gain) {
        volume = Math.max(0, Math.min(255, gain)) * 100 / 255;
    }

    /**
     * Loop is ignored and one tone plays, unlike Nokia's Sound, which repeats it.
     */
    public void play(int loop) {
        try {
            Manager.playTone(note, duration, volume);
        } catch (MediaException e) {
        }
    }
}
