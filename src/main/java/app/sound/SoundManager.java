/*
 * Plays the game's short sound effects and its looping background music. The single instance loads
 * a fixed table of named SoundEntry objects and lowers their volumes when the device's music
 * volume is high. It then loads every non-looping entry into a SoundPool. playSound fires pooled
 * effects by name, createMediaPlayer builds a new MediaPlayer per call, and refreshMusic keeps at
 * most one looping player alive according to musicWanted and the ConfigStore settings. A null
 * soundPool marks a failed start-up and disables both paths.
 */
package app.sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import app.storage.AppUtils;
import app.storage.ConfigStore;

import java.util.HashMap;
import java.util.Map;

import tek.games.net.jigsawpuzzle.R;

public class SoundManager {

    /**
     * Created once with the first caller's context, which is kept from then on; contexts passed to
     * later getInstance calls are ignored.
     */
    private static SoundManager instance;
    private Context context;
    private SoundPool soundPool;
    private Map<String, SoundEntry> sounds;
    /**
     * The looping player owned by refreshMusic and the key it was made for; refreshMusic compares
     * the key so that a track already playing is not restarted.
     */
    private MediaPlayer musicPlayer;
    private String musicKey;
    /**
     * Set only by setMusicWanted, so music stays off until a screen asks for it.
     */
    private boolean musicWanted = false;

    private SoundManager(Context context) {
        this.context = context;
        initialize();
    }

    // lowers all volumes when the system music volume is above 75%
    private void adjustVolumeForSystemLevel() {
        try {
            AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            // Integer percentage of the maximum: 12 of 15 gives 1200 / 15 = 80. A maximum of 0
            // throws ArithmeticException, which the catch logs, and the volumes stay unchanged.
            int currentVolume = 100 * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int adjustment = 0;
            // Only the part above 75 counts: 80 gives an adjustment of 5, while 75 or less gives
            // none.
            if (currentVolume <= 100 && currentVolume > 75) {
                adjustment = currentVolume - 75;
            }

            if (adjustment != 0) {
                for (SoundEntry sound : sounds.values()) {
                    // Lowers each volume by that many percent and truncates: at 80 an entry of 85
                    // becomes (int)(85 * 95 / 100) = 80. At full system volume the adjustment is
                    // 25, so 85 becomes 63.
                    sound.setVolume((int) ((sound.getVolume()) * (100.0f - adjustment) / 100.0f));
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    private void loadSoundDefinitions() {
        // Keys are the names callers pass to playSound and createMediaPlayer. Several keys share
        // one raw resource, and each non-looping key is loaded into the pool on its own. The four
        // looping entries are the background tracks, and the first is refreshMusic's default.
        this.sounds = new HashMap();
        this.sounds.put("music_game_background_1", new SoundEntry("music_game_background_1", R.raw.background_my_love_piano_loop, 85, true));
        this.sounds.put("music_game_background_2", new SoundEntry("music_game_background_2", R.raw.background_snowfall_loop, 80, true));
        this.sounds.put("music_game_background_3", new SoundEntry("music_game_background_3", R.raw.background_music_box_loop, 45, true));
        this.sounds.put("music_game_background_4", new SoundEntry("music_game_background_4", R.raw.background_inside_loop, 75, true));

        this.sounds.put("puzzle_piece_rotate", new SoundEntry("puzzle_piece_rotate", R.raw.piece_board_rotate, 50, false));
        this.sounds.put("puzzle_inventory_pick", new SoundEntry("puzzle_inventory_pick", R.raw.piece_inventory_pick, 70, false));
        this.sounds.put("puzzle_inventory_put", new SoundEntry("puzzle_inventory_put", R.raw.piece_inventory_put, 60, false));
        this.sounds.put("puzzle_piece_put", new SoundEntry("puzzle_piece_put", R.raw.piece_inventory_put, 50, false));
        this.sounds.put("button_click", new SoundEntry("button_click", R.raw.button_click, 40, false));
        this.sounds.put("puzzle_inventory_filter_box", new SoundEntry("puzzle_inventory_filter_box", R.raw.inventory_auto_filter, 45, false));
        this.sounds.put("puzzle_inventory_filter_manual", new SoundEntry("puzzle_inventory_filter_manual", R.raw.inventory_manual_filter, 60, false));
        this.sounds.put("puzzle_inventory_import", new SoundEntry("puzzle_inventory_import", R.raw.inventory_import, 50, false));
        this.sounds.put("arc_menu_visibility_changed", new SoundEntry("arc_menu_visibility_changed", R.raw.menu_visibility_changed, 70, false));
        this.sounds.put("puzzle_game_fade_in_out", new SoundEntry("puzzle_game_fade_in_out", R.raw.piece_fade_in_out, 95, false));
        this.sounds.put("puzzle_background_fade_out", new SoundEntry("puzzle_background_fade_out", R.raw.puzzle_background_fade, 90, false));
        this.sounds.put("dialog_open", new SoundEntry("dialog_open", R.raw.dialog_opened, 65, false));
        this.sounds.put("dialog_close", new SoundEntry("dialog_close", R.raw.dialog_closed, 35, false));
        this.sounds.put("puzzle_item_downloaded", new SoundEntry("puzzle_item_downloaded", R.raw.item_downloaded, 80, false));
        this.sounds.put("not_enough_coins_available", new SoundEntry("not_enough_coins_available", R.raw.error_sound, 55, false));
        this.sounds.put("puzzle_package_download_failed", new SoundEntry("puzzle_package_download_failed", R.raw.error_sound, 55, false));
        this.sounds.put("puzzle_package_downloaded", new SoundEntry("puzzle_package_downloaded", R.raw.package_downloaded, 40, false));
        this.sounds.put("puzzle_piece_connect_1", new SoundEntry("puzzle_piece_connect_1", R.raw.piece_joined, 27, false));
        this.sounds.put("own_puzzle_built", new SoundEntry("own_puzzle_built", R.raw.coin_purchase, 80, false));
        this.sounds.put("coin_purchase", new SoundEntry("coin_purchase", R.raw.coin_purchase, 80, false));
        this.sounds.put("puzzle_package_purchased", new SoundEntry("puzzle_package_purchased", R.raw.coin_purchase, 85, false));
        this.sounds.put("puzzle_game_completed", new SoundEntry("puzzle_game_completed", R.raw.game_finished, 80, false));
        this.sounds.put("reward_granted", new SoundEntry("reward_granted", R.raw.reward_granted, 40, false));
        this.sounds.put("speech_bubble_open", new SoundEntry("speech_bubble_open", R.raw.button_click, 50, false));
        this.sounds.put("speech_bubble_close", new SoundEntry("speech_bubble_close", R.raw.item_downloaded, 95, false));
        this.sounds.put("booster_received", new SoundEntry("booster_received", R.raw.inventory_import, 65, false));
        this.sounds.put("daily_reward_offered", new SoundEntry("daily_reward_offered", R.raw.reward_granted, 10, false));
    }

    public static SoundManager getInstance(Context context) {
        if (instance == null) {
            instance = new SoundManager(context);
        }
        return instance;
    }

    private void initialize() {
        try {
            // The definitions must exist first, because the volume adjustment and the pool loading
            // both iterate over them.
            loadSoundDefinitions();

            adjustVolumeForSystemLevel();

            // From Lollipop on, the pool uses game usage attributes; older versions use the legacy
            // constructor on the music stream. Either way, at most 10 streams play at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                soundPool = new SoundPool.Builder()
                        .setMaxStreams(10)
                        .setAudioAttributes(audioAttributes)
                        .build();
            } else {
                soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            }
            // looping sounds are played through MediaPlayer, not loaded into the pool
            for (Map.Entry<String, SoundEntry> sound : sounds.entrySet()) {
                // SoundPool loads asynchronously; the ID it returns is stored at once and used
                // later by playSound.
                if (!sound.getValue().isLooping())
                    sound.getValue().setSoundId(soundPool.load(context, sound.getValue().getResId(), 1));
            }
        } catch (Exception ex) {
            // Any failure, even after some sounds have loaded, nulls the pool, which switches off
            // playSound and createMediaPlayer and with them the music.
            soundPool = null;
            AppUtils.logException(ex);
        }
    }

    /**
     * Returns null for an unknown key, when initialisation failed or when the player could not be
     * set up (it is then released). A non-looping player releases itself on completion, so callers
     * must not use it afterwards.
     */
    public synchronized MediaPlayer createMediaPlayer(String soundKey, boolean looping) {
        MediaPlayer mediaplayer = null;
        try {
            if (soundPool != null && sounds != null && soundKey != null && soundKey.length() > 0 && sounds.containsKey(soundKey)) {
                SoundEntry item = sounds.get(soundKey);
                // MediaPlayer.create returns null when the resource cannot be prepared; the next
                // call then throws, and the method returns null.
                mediaplayer = MediaPlayer.create(context, item.getResId());
                mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (mediaPlayer != null) {
                            try {
                                // setLooping(true) normally stops completion from firing; if it
                                // still fires, a looping player is restarted, while a one-shot
                                // player frees itself.
                                if (looping) {
                                    AppUtils.logDebug("SoundManager", "manually restarting mediaPlayer");
                                    mediaPlayer.start();
                                } else {
                                    mediaPlayer.release();
                                }
                            } catch (Exception ex) {
                                AppUtils.logException(ex);
                            }
                        }
                    }
                });

                // logarithmic volume scale
                float volume = (float) (1 - (Math.log(100 - item.getVolume()) / Math.log(100)));
                // 85 gives 1 - ln 15 / ln 100 ≈ 0.41, and 45 gives about 0.13. A volume of 100
                // gives infinity and one above 100 gives NaN; both fail this test, so the player
                // keeps its default volume.
                if (volume >= 0 && volume <= 1)
                    mediaplayer.setVolume(volume, volume);
                mediaplayer.setLooping(looping);

                mediaplayer.start();
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
            if (mediaplayer != null) {
                mediaplayer.release();
                mediaplayer = null;
            }
        }
        return mediaplayer;
    }

    /**
     * A screen with background music passes true when it shows and false when it leaves.
     */
    public synchronized void setMusicWanted(boolean wanted) {
        musicWanted = wanted;
        refreshMusic();
    }

    /**
     * Loops the chosen track ("board_background_music_path") while a screen wants music and music
     * is on ("isInGameBackgroundMusicOn"), and stops it otherwise. Called again after the music
     * settings change; a track that already plays goes on.
     */
    public synchronized void refreshMusic() {
        ConfigStore config = ConfigStore.getInstance(context);
        // A null key means no music, either because no screen wants it or because the setting is
        // off.
        String key = null;
        if (musicWanted && config.getBoolean("isInGameBackgroundMusicOn", true)) {
            key = config.getString("board_background_music_path", "music_game_background_1");
        }
        // Same track with a live player: keep it playing rather than restart it from the
        // beginning.
        if (musicPlayer != null && key != null && key.equals(musicKey)) {
            return;
        }
        if (musicPlayer != null) {
            // Looping players never release themselves, so the previous track is freed here before
            // any switch or stop.
            try {
                musicPlayer.release();
            } catch (Exception ex) {
                AppUtils.logException(ex);
            }
            musicPlayer = null;
        }
        // The key is recorded even if creation fails; musicPlayer then stays null, so the next
        // refresh with the same key tries again.
        musicKey = key;
        if (key != null) {
            musicPlayer = createMediaPlayer(key, true);
        }
    }

    /**
     * Vibration and sound are controlled by separate settings, so a call can vibrate while sound
     * effects are off. A vibrationMillis of 0 or less never vibrates, and an unknown or empty key
     * does nothing.
     */
    public void playSound(String soundKey, long vibrationMillis) {
        try {
            if (context != null && soundPool != null && sounds != null && soundKey != null && soundKey.length() > 0 && sounds.containsKey(soundKey)) {

                if (ConfigStore.getInstance(context).getBoolean("isInGameVibrationEffectsOn", true)) {
                    if (vibrationMillis > 0)
                        AppUtils.vibrate(context, vibrationMillis);
                }
                if (ConfigStore.getInstance(context).getBoolean("isInGameSoundEffectsOn", true)) {
                    SoundEntry sound = sounds.get(soundKey);
                    // Pool volume is linear, unlike the log curve used for music: an entry of 40
                    // plays at 0.4 on both channels, with priority 0, no loop and normal rate.
                    soundPool.play(sound.getSoundId(), sound.getVolume() * 1.0f / 100, sound.getVolume() * 1.0f / 100, 0, 0, 1);
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

}
