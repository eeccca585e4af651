// Stand-in for the Nokia UI API's Sound, which no registry serves, in place of the phone's sound
// device (there is no audio device here): it keeps its data and whether it is playing.
package com.nokia.mid.sound;

public class Sound {
    private final byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loops) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
