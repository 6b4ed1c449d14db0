/*
 * Stand-in for Nokia's device API class com.nokia.mid.sound.Sound, which no registry serves.
 * There is no sound device here: a tone "plays" at once and the sound is stopped (state 1) again.
 */
package com.nokia.mid.sound;

public class Sound {

    // 3 not initialised, 1 stopped
    private int state = 3;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
        state = 1;
    }

    /**
     * Gain is ignored here, whereas Nokia's Sound sets the volume from it.
     */
    public void setGain(int gain) {
    }

    public void play(int loop) {
        state = 1;
    }

    public int getState() {
        return state;
    }
}
