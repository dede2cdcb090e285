/*
 * Generates sine-wave samples, turns them into 16-bit PCM and streams them to an AudioTrack. Call
 * createPlayer first: writeSound and destroyAudioTrack use the track it creates, and without it
 * they throw a NullPointerException.
 */
package selbetec.metroflamenco;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioGenerator {
	private final int sampleRate;
	private AudioTrack audioTrack;

	public AudioGenerator(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	// A frequency of 0 gives silence.
	public double[] getSineWave(int samples, int sampleRate, double frequencyOfTone) {
		double[] sample = new double[samples];
		for (int i = 0; i < samples; i++) {
			sample[i] = Math.sin(2 * Math.PI * frequencyOfTone * i / sampleRate);
		}
		return sample;
	}

	public void createPlayer() {
		// The buffer size argument is in bytes. Passing sampleRate, e.g. 8000, gives room for 4000
		// mono 16-bit samples.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, sampleRate, AudioTrack.MODE_STREAM);
		audioTrack.play();
	}

	// Writes the samples as 16-bit little-endian PCM.
	public void writeSound(double[] samples) {
		byte[] pcm = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			// Scales by 32767, so input is expected in -1..1. An input of 1.0 gives 32767.
			short value = (short) (samples[i] * Short.MAX_VALUE);
			// For example, value 0x1234 is stored as 0x34 and then 0x12.
			pcm[2 * i] = (byte) value;
			pcm[2 * i + 1] = (byte) (value >> 8);
		}
		audioTrack.write(pcm, 0, pcm.length);
	}

	public void destroyAudioTrack() {
		// Stops playback before releasing the track's resources.
		audioTrack.stop();
		audioTrack.release();
	}
}
