/*
 * Stand-in for the phone maker's Sound, the phone's speaker, written for this project because no
 * registry serves that API. It makes no sound: it keeps the tune, its gain and its state, and
 * writes one line to standard output for each tune it plays, so a run shows what the game asked
 * for. A tune counts as playing until it is stopped.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public static final int SOUND_PLAYING = 0;

    public static final int SOUND_STOPPED = 1;

    private final byte[] data;

    private int gain = 255;

    private int state = SOUND_STOPPED;

    /**
     * The type is ignored and the bytes are kept unread, whereas the phone's Sound decodes them in
     * that format.
     */
    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public int getState() {
        return state;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loops) {
        state = SOUND_PLAYING;
        StringBuffer line = new StringBuffer("sound:");
        for (int i = 0; i < data.length; i++) {
            line.append(' ').append(Integer.toHexString(data[i] & 0xff));
        }
        System.out.println(line.append(", gain ").append(gain).append(", loops ").append(loops));
    }

    public void stop() {
        state = SOUND_STOPPED;
    }
}
