/*
 * A centred dialog that shows a puzzle's name and preview and builds one button per level when
 * setPuzzle is called. The rotation box is read only when a level is tapped, so the player may
 * change it until then. Every close, by the close button or any other dismiss() call, goes through
 * the overridden dismiss, which reports onDismiss after the dialog is gone.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import app.progress.Puzzle;
import tek.games.net.jigsawpuzzle.R;

/**
 * Shows a puzzle from the next-puzzles bar with one button per level and the rotation choice. A
 * level button reports onPlay with that level's awards; the host starts the game.
 */
public class NextPuzzleDialog extends SlideDownDialog {

    public interface DialogListener {
        void onDismiss();
        void onPlay(Puzzle puzzle, boolean fromHistory, boolean rotationEnabled, String metaDataPath, String sharedFilePath, String puzzleUUID, int coinAward, int starAward);
    }

    private DialogListener listener;
    private TextView titleLabel;
    private ImageView previewImage;
    private LinearLayout levelsHolder;
    private CheckBox rotationCheck;

    public NextPuzzleDialog(Context context, DialogListener listener, boolean rotationEnabled) {
        super(context, R.layout.dialog_next_puzzle, 250, false, true);
        this.listener = listener;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        // The window is centred and given a fixed width from a dimension resource.
        params.width = (int) context.getResources().getDimension(R.dimen.puzzle_config_dialog_width_dp);
        getWindow().setAttributes(params);

        titleLabel = findViewById(R.id.txtDialogTitle);
        previewImage = findViewById(R.id.imgPuzzlePreview);
        levelsHolder = findViewById(R.id.pnlLevelButtons);
        rotationCheck = findViewById(R.id.chkRotationEnabled);
        // The constructor flag only sets the box's starting state.
        rotationCheck.setChecked(rotationEnabled);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setPuzzle(final Puzzle puzzle) {
        titleLabel.setText(puzzle.getName());
        Glide.with(getContext()).load(puzzle.getImagePath(getContext(), true)).into(previewImage);
        // Old buttons are removed first, so calling setPuzzle again replaces the levels rather
        // than adding to them.
        levelsHolder.removeAllViews();
        for (final Puzzle.Level level : puzzle.getLevels()) {
            Button levelButton = new Button(getContext());
            // The XX in xx_pieces is replaced by the level's piece count.
            levelButton.setText(getContext().getString(R.string.xx_pieces).replace("XX", String.valueOf(level.getPieceCount())));
            levelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playSound(50, "button_click");
                    // fromHistory is always passed as false from here. The preview calls
                    // getImagePath with true, and the path for the game calls it with false.
                    if (listener != null) {
                        // The level's saves are kept apart under "<puzzle id>/<piece count>".
                        listener.onPlay(puzzle, false, rotationCheck.isChecked(), puzzle.getId() + "/" + level.getPieceCount(),
                                puzzle.getImagePath(getContext(), false), puzzle.getUuid(), level.getCoinAward(), level.getStarAward());
                    }
                }
            });
            levelsHolder.addView(levelButton);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // onDismiss comes after super.dismiss, so the listener sees the dialog already closed. A
        // null listener is allowed here and in onPlay.
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
