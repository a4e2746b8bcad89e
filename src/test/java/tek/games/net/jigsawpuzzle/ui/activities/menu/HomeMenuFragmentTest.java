/*
 * Opens PuzzlePlayActivity with a blank 200x150 PNG and a 4-piece puzzle, then checks its home
 * menu. One test confirms the go-home question and expects the puzzle list to open while the play
 * screen finishes. The other opens the menu's settings row, switches the background track, and
 * then turns music off. A ShadowMediaPlayer create listener collects every player the app builds,
 * so the test can tell which one is started. The After method restores the music settings and
 * turns wanted music off, so later tests begin from the default track.
 */
package tek.games.net.jigsawpuzzle.ui.activities.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.progress.GameState;
import app.sound.SoundManager;
import app.storage.ConfigStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeMenuFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private PuzzlePlayActivity openPlayScreen() throws Exception {
        // Loads the game state first, since the play screen is built right after.
        GameState.load(context, null);
        File image = new File(context.getFilesDir(), "home_menu.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Unlike PuzzlePlayActivityTest, this intent sets no rotation or award extras.
        Intent play = new Intent(context, PuzzlePlayActivity.class)
                .putExtra("puzzleItem", "{\"id\":\"home_menu\",\"uuid\":\"home_menu-uuid\",\"name\":\"Test\",\"bundled\":true,"
                        + "\"levels\":[{\"pieceCount\":4,\"coinAward\":15,\"starAward\":2}]}")
                .putExtra("puzzleUUID", "home_menu-uuid")
                .putExtra("metaDataPath", "home_menu/4")
                .putExtra("puzzleImagePath", image.getPath());
        PuzzlePlayActivity screen = Robolectric.buildActivity(PuzzlePlayActivity.class, play).setup().get();
        // Lets work posted during setup, such as starting the music, run before the test looks at
        // the screen.
        idle(300);
        return screen;
    }

    @Test
    public void homeAsksAndGoesToThePuzzleList() throws Exception {
        PuzzlePlayActivity screen = openPlayScreen();
        screen.findViewById(R.id.btnHomeMenu).performClick();
        idle(300);
        // Searches inside the home menu holder, so the list found is the home menu's own.
        RecyclerView rows = screen.findViewById(R.id.homeMenuHolder).findViewById(R.id.menuItemsList);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(300);

        Dialog ask = ShadowDialog.getLatestDialog();
        TextView question = ask.findViewById(R.id.txtDialogQuestion);
        assertEquals(screen.getString(R.string.agree_to_go_to_home_screen), question.getText().toString());
        // On this dialog the neutral button confirms going home.
        ask.findViewById(R.id.btnNeutralResponse).performClick();
        assertEquals(PuzzleListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** The track of the music player that plays now, or 0 when none plays. */
    private int playingTrack() {
        // If several players are started, the last one in creation order wins; 0 means none is
        // playing.
        int track = 0;
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) track = player.getSourceResId();
        }
        return track;
    }

    @Test
    public void musicPlaysTheChosenTrackWhileOnAndStopsWhenOff() throws Exception {
        // Gives every source a 60000 ms length and no preparation delay, so players built from any
        // source can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Must be registered before the screen opens, or the players made at startup would not be
        // collected.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        PuzzlePlayActivity screen = openPlayScreen();
        // Opening the play screen starts the default piano loop.
        assertEquals(R.raw.background_my_love_piano_loop, playingTrack());

        screen.findViewById(R.id.btnHomeMenu).performClick();
        idle(300);
        RecyclerView rows = screen.findViewById(R.id.homeMenuHolder).findViewById(R.id.menuItemsList);
        // Row 4 of the home menu opens the music settings dialog.
        rows.findViewHolderForAdapterPosition(4).itemView.performClick();
        idle(300);
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.btnMusicItem3).performClick();
        // Choosing the third item swaps the playing track at once, with no extra idle needed.
        assertEquals(R.raw.background_music_box_loop, playingTrack());
        settings.findViewById(R.id.btnMusicOff).performClick();
        assertEquals(0, playingTrack());
    }

    @After
    public void restoreMusic() {
        ConfigStore.getInstance(context).putString("isInGameBackgroundMusicOn", "true");
        ConfigStore.getInstance(context).putString("board_background_music_path", "music_game_background_1");
        // Clears wanted music, so players collected in this test don't carry over into later
        // tests.
        SoundManager.getInstance(context).setMusicWanted(false);
    }
}
