/*
 * Builds a settings dialog with four groups of choices: background track, music on/off, sound
 * effects on/off and vibration on/off. Each group is a list of SelectionOption pairs, each holding
 * a view and a string value. bindOptions highlights the stored value in gold and wires clicks so
 * that one option per group is selected. A user choice writes the new value to ConfigStore,
 * refreshes music where that applies, plays a click sound and, for music, notifies the
 * MusicSoundListener. Turning music off dims and disables the track choices, and closing by cancel
 * or dismiss reports onMusicSelected(null).
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.sound.SoundManager;
import app.storage.ConfigStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class MusicAndSoundDialog extends SlideDownDialog
{
    //region "Fields"
    private CompositeButton closeButton;
    /**
     * Holds the track choices; it is dimmed when music is off and hidden when showMusicSelection
     * is false.
     */
    private LinearLayout backgroundMusicHolder;
    private LabelView musicItem1Label, musicItem2Label, musicItem3Label, musicItem4Label,
            musicOnLabel, musicOffLabel, soundOnLabel, soundOffLabel, vibrationOnLabel, vibrationOffLabel;

    /**
     * Used when no track is stored. It equals the first option's value, so a fresh install
     * highlights item 1.
     */
    private String defaultMusicPath = "music_game_background_1";

    /**
     * Read once in the constructor from ConfigStore; later choices go straight to ConfigStore and
     * never update this field.
     */
    private String selectedMusicPath;

    private MusicSoundListener listener;
    //endregion

    private List<SelectionOption> musicOptions, musicOnOffOptions, soundOptions, vibrationOptions;
    /**
     * Needs backgroundMusicHolder and musicOptions, so it can only run after initViews has built
     * them. Alpha 0.7 dims the whole holder, while the enabled state is set on each track view.
     */
    private void setMusicOptionsEnabled(boolean enabled)
    {
        if(enabled) {
            backgroundMusicHolder.setAlpha(1f);
        } else {
            backgroundMusicHolder.setAlpha(0.7f);
        }

        for (SelectionOption o : musicOptions) {
            o.getView().setEnabled(enabled);
        }
    }

    //region "Constructor"
    public MusicAndSoundDialog(Context context,
                               MusicSoundListener listener) {
        // Passes false where the other constructor passes fullScreen, and always keeps the music
        // selection visible.
        super(context, R.layout.dialog_music_and_sound_selection, 250, false, true);

        this.selectedMusicPath = ConfigStore.getInstance(context)
                .getString("board_background_music_path", defaultMusicPath);

        this.listener = listener;
        initViews();
    }

    public MusicAndSoundDialog(Context context,
                               boolean fullScreen,
                               boolean showMusicSelection,
                               MusicSoundListener listener) {
        super(context, R.layout.dialog_music_and_sound_selection, 250, fullScreen, true);

        this.selectedMusicPath = ConfigStore.getInstance(context)
                .getString("board_background_music_path", defaultMusicPath);

        this.listener = listener;
        initViews();

        // Hidden only after initViews, so the track options are still bound and their enabled
        // state still follows the music flag.
        if(!showMusicSelection) {
            backgroundMusicHolder.setVisibility(View.GONE);
        }
    }
    //endregion

    //region "Form Management"
    private void initViews()
    {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = (int) getContext().getResources().getDimension(R.dimen.music_sound_dialog_width_dp);
        getWindow().setAttributes(params);

        closeButton = findViewById(R.id.btnClose);

        backgroundMusicHolder = findViewById(R.id.backgroundMusicSelectionHolder);

        LinearLayout onOffHolder = findViewById(R.id.backgroundMusicOnOffHolder);

        musicItem1Label = findViewById(R.id.btnMusicItem1);
        musicItem2Label = findViewById(R.id.btnMusicItem2);
        musicItem3Label = findViewById(R.id.btnMusicItem3);
        musicItem4Label = findViewById(R.id.btnMusicItem4);

        musicOnLabel = findViewById(R.id.btnMusicOn);
        musicOffLabel = findViewById(R.id.btnMusicOff);

        soundOnLabel = findViewById(R.id.btnSoundEffectsOn);
        soundOffLabel = findViewById(R.id.btnSoundEffectsOff);

        vibrationOnLabel = findViewById(R.id.btnVibrationOn);
        vibrationOffLabel = findViewById(R.id.btnVibrationOff);

        musicOptions = new ArrayList<>();
        musicOnOffOptions = new ArrayList<>();
        soundOptions = new ArrayList<>();
        vibrationOptions = new ArrayList<>();

        // Each value is a stored music path; bindOptions matches these against
        // board_background_music_path, ignoring case.
        musicOptions.add(new SelectionOption(musicItem1Label, "music_game_background_1"));
        musicOptions.add(new SelectionOption(musicItem2Label, "music_game_background_2"));
        musicOptions.add(new SelectionOption(musicItem3Label, "music_game_background_3"));
        musicOptions.add(new SelectionOption(musicItem4Label, "music_game_background_4"));

        // The on/off values are the strings "true" and "false", so String.valueOf of a stored
        // boolean selects the matching option.
        musicOnOffOptions.add(new SelectionOption(musicOnLabel, String.valueOf(true)));
        musicOnOffOptions.add(new SelectionOption(musicOffLabel, String.valueOf(false)));

        soundOptions.add(new SelectionOption(soundOnLabel, String.valueOf(true)));
        soundOptions.add(new SelectionOption(soundOffLabel, String.valueOf(false)));

        vibrationOptions.add(new SelectionOption(vibrationOnLabel, String.valueOf(true)));
        vibrationOptions.add(new SelectionOption(vibrationOffLabel, String.valueOf(false)));

        // All option lists are filled before any setup runs, because setupMusicOnOff calls
        // setMusicOptionsEnabled over musicOptions.
        setupBackgroundMusic();
        setupMusicOnOff();
        setupSoundEffects();
        setupVibration();

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // cancel closes the dialog and reports onMusicSelected(null).
                cancel();
            }
        });
    }

    private void bindOptions(final List<SelectionOption> options,
                             final SelectionListener listener,
                             final String selectedValue)
    {
        // A null or empty group is left unbound.
        if(options == null || options.size() <= 0) return;

        // Falls back to the first option when no value matches; if several values match, the last
        // one wins.
        int selectedIndex = 0;

        for (int i = 0; i < options.size(); i++) {
            // Every option is first reset to unselected white text, so after binding exactly one
            // option in the group is highlighted.
            options.get(i).getView().setSelected(false);

            if(options.get(i).getValue().equalsIgnoreCase(selectedValue)) {
                selectedIndex = i;
            }

            if(options.get(i).getView() instanceof LabelView) {
                ((LabelView) options.get(i).getView())
                        .setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            }

            if(options.get(i).getView() instanceof CompositeButton) {
                ((CompositeButton) options.get(i).getView())
                        .setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            }

            bindOptionClick(options.get(i), options, listener);
        }

        options.get(selectedIndex).getView().setSelected(true);

        if(options.get(selectedIndex).getView() instanceof LabelView) {
            ((LabelView) options.get(selectedIndex).getView())
                    .setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
        }

        if(options.get(selectedIndex).getView() instanceof CompositeButton) {
            ((CompositeButton) options.get(selectedIndex).getView())
                    .setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
        }

        // Reports the starting selection with userAction false. Every setup listener here ignores
        // that case, so binding writes nothing to ConfigStore.
        if(listener != null) {
            listener.onOptionSelected(options.get(selectedIndex), false);
        }
    }

    private void bindOptionClick(final SelectionOption option,
                                 final List<SelectionOption> options,
                                 final SelectionListener listener)
    {
        View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                for (int i = 0; i < options.size(); i++) {

                    // Compared by identity, so the clicked SelectionOption becomes the only
                    // selected, gold one and the rest turn white.
                    if (options.get(i) == option) {

                        options.get(i).getView().setSelected(true);

                        if (options.get(i).getView() instanceof LabelView) {
                            ((LabelView) options.get(i).getView())
                                    .setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
                        }

                        if (options.get(i).getView() instanceof CompositeButton) {
                            ((CompositeButton) options.get(i).getView())
                                    .setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
                        }

                    } else {

                        options.get(i).getView().setSelected(false);

                        if (options.get(i).getView() instanceof LabelView) {
                            ((LabelView) options.get(i).getView())
                                    .setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                        }

                        if (options.get(i).getView() instanceof CompositeButton) {
                            ((CompositeButton) options.get(i).getView())
                                    .setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                        }
                    }
                }

                if(listener != null) {
                    // userAction true is what lets the group listener save the change.
                    listener.onOptionSelected(option, true);
                }
            }
        };

        // Wrap-content buttons also take clicks on their surrounding layout.
        if(option.getView() instanceof CompositeButton
                && option.getView().getLayoutParams().width == LinearLayout.LayoutParams.WRAP_CONTENT
                && option.getView().getParent() != null
                && option.getView().getParent() instanceof LinearLayout) {

            ((LinearLayout) option.getView().getParent()).setOnClickListener(clickListener);
        }

        // The view itself always gets the same listener, whether or not its parent does.
        option.getView().setOnClickListener(clickListener);
    }

    private void setupMusicOnOff()
    {
        SelectionListener optionListener = new SelectionListener()
        {
            @Override
            public void onOptionSelected(SelectionOption option, boolean userAction) {

                // Without a MusicSoundListener nothing is saved or toggled; the tap only moves the
                // highlight.
                if(userAction && listener != null) {

                    boolean wasPlaying = ConfigStore.getInstance(getContext()).getBoolean("isInGameBackgroundMusicOn", true);
                    // Acts only when the tapped value differs from the stored flag. For example,
                    // with true stored, tapping Off ("false") stores "false" and disables the
                    // track options; tapping the option already stored does nothing.
                    if(!option.value.equalsIgnoreCase(String.valueOf(wasPlaying))) {

                        ConfigStore.getInstance(getContext()).putString("isInGameBackgroundMusicOn", String.valueOf(!wasPlaying));
                        // The new flag is written before refreshMusic is called.
                        SoundManager.getInstance(getContext()).refreshMusic();
                        playSound(25L, "button_click");
                        // Reported through onMusicToggled after the new flag is stored.
                        listener.onMusicToggled();

                        setMusicOptionsEnabled(!wasPlaying);
                    }
                }
            }
        };

        // Defaults to on when no flag is stored. The same value sets both the highlight and the
        // enabled state of the track options.
        boolean on = ConfigStore.getInstance(getContext()).getBoolean("isInGameBackgroundMusicOn", true);
        bindOptions(musicOnOffOptions, optionListener, String.valueOf(on));
        setMusicOptionsEnabled(on);
    }

    private void setupBackgroundMusic()
    {
        SelectionListener optionListener = new SelectionListener()
        {
            @Override
            public void onOptionSelected(SelectionOption option, boolean userAction) {

                if(userAction && listener != null) {
                    // Stores the chosen path before calling refreshMusic and before passing the
                    // new path to the listener.
                    ConfigStore.getInstance(getContext()).putString("board_background_music_path", option.value);
                    SoundManager.getInstance(getContext()).refreshMusic();
                    playSound(25L, "button_click");
                    listener.onMusicSelected(option.value);
                }
            }
        };

        bindOptions(musicOptions, optionListener, selectedMusicPath);
    }

    private void setupSoundEffects()
    {
        SelectionListener optionListener = new SelectionListener()
        {
            @Override
            public void onOptionSelected(SelectionOption option, boolean userAction) {

                if(userAction && listener != null) {
                    // Same toggle rule as music: a change is stored only when the tapped value
                    // differs from the stored flag, and no MusicSoundListener method is called.
                    boolean wasPlaying = ConfigStore.getInstance(getContext()).getBoolean("isInGameSoundEffectsOn", true);

                    if(!option.value.equalsIgnoreCase(String.valueOf(wasPlaying))) {
                        ConfigStore.getInstance(getContext()).putString("isInGameSoundEffectsOn", String.valueOf(!wasPlaying));
                        playSound(25L, "button_click");
                    }
                }
            }
        };

        boolean on = ConfigStore.getInstance(getContext()).getBoolean("isInGameSoundEffectsOn", true);
        bindOptions(soundOptions, optionListener, String.valueOf(on));
    }

    private void setupVibration()
    {
        SelectionListener optionListener = new SelectionListener()
        {
            @Override
            public void onOptionSelected(SelectionOption option, boolean userAction) {

                if(userAction && listener != null) {
                    // Vibration follows the same rule, defaulting to on when nothing is stored.
                    boolean wasOn = ConfigStore.getInstance(getContext()).getBoolean("isInGameVibrationEffectsOn", true);

                    if(!option.value.equalsIgnoreCase(String.valueOf(wasOn))) {
                        ConfigStore.getInstance(getContext()).putString("isInGameVibrationEffectsOn", String.valueOf(!wasOn));
                        playSound(25L, "button_click");
                    }
                }
            }
        };

        boolean on = ConfigStore.getInstance(getContext()).getBoolean("isInGameVibrationEffectsOn", true);
        bindOptions(vibrationOptions, optionListener, String.valueOf(on));
    }

    @Override
    public void cancel() {
        super.dismiss();
        // Calls super.dismiss directly, so the overridden dismiss does not run and this method
        // reports null once.
        if(listener != null) listener.onMusicSelected(null);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Null tells the listener that the dialog closed without a new track. It is sent on every
        // close, after any earlier onMusicSelected call with a path.
        if(listener != null) listener.onMusicSelected(null);
    }

    public void release() {}
    //endregion

    //region "Interface"
    public interface SelectionListener
    {
        void onOptionSelected(SelectionOption option, boolean userAction);
    }

    /**
     * Inner class tied to the dialog instance; the group listeners read value directly, and clicks
     * compare instances by identity.
     */
    public class SelectionOption
    {
        private String value;
        private View view;
        SelectionOption(View view, String value) {
            this.view = view;
            this.value = value;
        }

        String getValue() { return value; }
        View getView() { return view; }
    }

    public interface MusicSoundListener
    {
        /**
         * Receives a path when the user picks a track, and null whenever the dialog closes.
         */
        void onMusicSelected(String value);
        /**
         * Called only after a music on/off change has been stored.
         */
        void onMusicToggled();
    }
    //endregion
}
