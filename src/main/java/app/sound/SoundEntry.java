/*
 * Holds one sound's raw resource ID, its volume as a percentage, whether it loops, and the
 * SoundPool ID that SoundManager stores after loading.
 */
package app.sound;

public class SoundEntry {

    private int resId = 0;
    private int volume = 0;
    /**
     * Stays 0 unless setSoundId is called; SoundManager sets it only for non-looping entries.
     */
    private int soundId = 0;
    private boolean looping;

    public SoundEntry(String identifier, int resId, int volume, boolean looping) {
        this.resId = resId;
        this.volume = volume;
        this.looping = looping;
    }

    public int getResId() {
        return resId;
    }

    public int getSoundId() {
        return soundId;
    }

    public int getVolume() {
        return volume;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setSoundId(int soundId) {
        this.soundId = soundId;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
