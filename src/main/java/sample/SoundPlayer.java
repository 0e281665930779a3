/*
 * Loads eleven tone-format sounds from resources once, when createInstance builds the single
 * instance, and plays them one at a time through playSound. The sounds array is static but filled
 * by the private constructor, so until createInstance has run playSound and stopSound return at
 * once. currentIndex remembers the last sound started; playSound compares against it and stopSound
 * halts it before another starts.
 */
package sample;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

public class SoundPlayer {

	private static Sound[] sounds;

	private int currentIndex = 0;

	// volume of sounds (0 - 255)
	public static int volume = 240;

	public static SoundPlayer instance;

	static void createInstance() {
		instance = new SoundPlayer();
	}

	private SoundPlayer() {
		byte buffer[] = new byte[256];
		sounds = new Sound[11];

		sounds[0] = loadSound("/block1_1.ott", buffer);
		sounds[1] = loadSound("/combo1_1.ott", buffer);
		sounds[2] = loadSound("/fall1_1.ott", buffer);
		sounds[3] = loadSound("/hit1_1.ott", buffer);
		sounds[4] = loadSound("/hit2_1.ott", buffer);
		sounds[5] = loadSound("/hit3_1.ott", buffer);
		sounds[6] = loadSound("/swing1_1.ott", buffer);
		sounds[7] = loadSound("/tranjack1_1.ott", buffer);
		sounds[8] = loadSound("/trantyler1_1.ott", buffer);
		sounds[9] = loadSound("/lose1_1.ott", buffer);
		sounds[10] = loadSound("/win1_1.ott", buffer);
		buffer = null;
	}

	/**
	 * Returns null when the resource cannot be read, including an empty file, where read returns
	 * -1 and the negative array size throws; such a null slot is then skipped by playSound.
	 */
	private final Sound loadSound(String file, byte buffer[]) {
		Sound s = null;
		DataInputStream in;
		try {

			in = new DataInputStream(this.getClass().getResourceAsStream(file));
			if (in != null) {
				int len = in.read(buffer);
				byte soundBuffer[] = new byte[len];
				System.arraycopy(buffer, 0, soundBuffer, 0, soundBuffer.length);
				s = new Sound(soundBuffer, Sound.FORMAT_TONE);
				in.close();
				in = null;
				soundBuffer = null;
			}
		} catch (Exception e) {
			System.out.println("wrong sound:" + file);
			e.printStackTrace();
		}
		return s;
	}

	public void playSound(int soundIndex) {
		if (sounds == null || soundIndex < 0 || soundIndex >= sounds.length
				|| sounds[soundIndex] == null) {
			return;
		}
		try {
			// A request for the sound that is already playing does nothing, so repeated calls do
			// not restart it; any other request stops the current sound first.
			if (soundIndex != currentIndex
					|| Sound.SOUND_PLAYING != sounds[soundIndex]
							.getState()) {
				stopSound();
				currentIndex = soundIndex;
				// volume is read at each start, so a changed value applies from the next sound
				// played.
				sounds[soundIndex].setGain(volume);
				if (Sound.SOUND_PLAYING != sounds[soundIndex]
						.getState()) {
					sounds[soundIndex].play(1 /* playOnce */);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopSound() {
		if (sounds == null || currentIndex < 0
				|| sounds[currentIndex] == null) {
			return;
		}
		try {
			sounds[currentIndex].stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
