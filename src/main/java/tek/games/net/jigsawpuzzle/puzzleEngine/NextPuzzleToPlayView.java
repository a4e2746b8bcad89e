/*
 * Slide-up bar offering a horizontal list of puzzles to play next, which launches the chosen one.
 * showNextPuzzles stores rotation and animation settings, builds the list adapter and the
 * NextPuzzleDialog, then reveals the bar now or after a delay through the shared Handler. Tapping
 * a ready puzzle opens the dialog. The dialog's play callback builds an intent for
 * TransientPuzzlePlayActivity and, 300 ms later, starts it from the hosting PuzzlePlayActivity or
 * PuzzleCategoryActivity, finishing that host. cancelPending drops every queued Handler callback
 * and clears Glide's memory cache.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.progress.Puzzle;
import app.progress.PuzzleSection;
import app.sound.SoundManager;
import app.storage.AppUtils;

import java.util.List;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleCategoryActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.activities.TransientPuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.NextPuzzleDialog;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleListListener;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleSectionAdapter;

public class NextPuzzleToPlayView extends LinearLayout implements PuzzleListListener {
	/**
	 * One Handler serves both the delayed reveal and the delayed launch, so
	 * removeCallbacksAndMessages(null) cancels both.
	 */
	private final Handler handler = new Handler();
	private CompositeButton closeButton;
	private RecyclerView puzzleList;
	private PuzzleSectionAdapter adapter;
	private LinearLayoutManager layoutManager;
	private NextPuzzleDialog dialog;
	private boolean rotationEnabled = false;
	/**
	 * Zero or less keeps the duration defined in the animation resource.
	 */
	private long animationDuration = -1;

	public NextPuzzleToPlayView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NextPuzzleToPlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initViews(context);

	}

	public void cancelPending() {
		if (this.handler != null) {
			// A null token removes every pending runnable and message on this Handler.
			this.handler.removeCallbacksAndMessages(null);
		}
		Glide.get(this.getContext()).clearMemory();
	}

	public void hide(boolean animate) {
		try {
			// Does nothing unless the bar is visible, so repeated hide calls don't replay the
			// close sound.
			if (getVisibility() == VISIBLE) {
				if (animate) {
					// Plays the "dialog_close" sound with a 25 ms vibration.
					playSound(25, "dialog_close");
					Animation mAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
					mAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The view becomes GONE only after the slide-down finishes, so it
							// stays drawn while animating.
							setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
					if (this.animationDuration > 0) {
						mAnimation.setDuration(this.animationDuration);
					}
					startAnimation(mAnimation);
				} else {
					setVisibility(GONE);
				}
			}
		} catch (Exception exp) {
			AppUtils.logException(exp);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Raises the parent container above its siblings whenever a touch passes through;
		// returning false lets child views still receive the event.
		if (this.getParent() instanceof ViewGroup) {
			((ViewGroup) this.getParent()).bringToFront();
			// before KitKat, bringToFront needs an explicit layout/invalidate
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				((ViewGroup) this.getParent()).requestLayout();
				((ViewGroup) this.getParent()).invalidate();
			}
		}

		return false;
	}

	protected void initViews(Context context) {
		// Inflates the layout into this LinearLayout itself, after which the close button and list
		// are looked up by id.
		inflate(context, R.layout.next_puzzle_to_play_view, this);
		this.closeButton = findViewById(R.id.btnClose);
		this.puzzleList = findViewById(R.id.puzzlesToPlayList);

		this.closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				logEvent("common_menu", "close_next_game_bar");
				hide(true);
			}
		});
	}

	private void logEvent(String category, String name) {
		Bundle params = new Bundle();
		params.putString("action", name);
		AppUtils.logAnalyticsEvent(getContext(), category, params);
	}

	private void initDialog() {
		// Rebuilt on each showNextPuzzles call so it takes the current rotationEnabled value.
		this.dialog = new NextPuzzleDialog(this.getContext(), new NextPuzzleDialog.DialogListener() {
			@Override
			public void onDismiss() {

			}

			@Override
			public void onPlay(Puzzle puzzle, boolean fromHistory, boolean rotationEnabled, String metaDataPath, String sharedFilePath, String puzzleUUID, int coinAward, int starAward) {
				try {
					final Intent intent = new Intent(NextPuzzleToPlayView.this.getContext(), TransientPuzzlePlayActivity.class);
					intent.putExtra("puzzleItem", puzzle.serialize());
					intent.putExtra("fromHistory", fromHistory);
					intent.putExtra("rotationEnabled", rotationEnabled);
					intent.putExtra("puzzleUUID", puzzleUUID);
					intent.putExtra("metaDataPath", metaDataPath);
					intent.putExtra("puzzleImagePath", sharedFilePath);
					intent.putExtra("puzzleCoinAward", coinAward);
					intent.putExtra("puzzleStarAward", starAward);

					// The launch waits 300 ms on the shared handler, so a cancelPending call
					// before then drops it.
					handler.postDelayed(new Runnable() {
						public void run() {
							try {
								// Only these two host activities are handled; in any other context
								// the runnable does nothing and the dialog stays open.
								if (NextPuzzleToPlayView.this.getContext() instanceof PuzzlePlayActivity) {
									logEvent("common_menu", "used_next_game_bar");
									// Removes any other pending callback, such as a delayed
									// reveal, before leaving the screen.
									cancelPending();

									final PuzzlePlayActivity activity = (PuzzlePlayActivity) NextPuzzleToPlayView.this.getContext();
									activity.startActivity(intent);
									activity.overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
									// finishAffinity closes the host and the activities below it
									// in its task that share its affinity.
									androidx.core.app.ActivityCompat.finishAffinity(activity);
									dialog.dismissNow(false);
								} else if (NextPuzzleToPlayView.this.getContext() instanceof PuzzleCategoryActivity) {
									logEvent("common_menu", "used_other_game_bar");
									cancelPending();

									final PuzzleCategoryActivity activity = (PuzzleCategoryActivity) NextPuzzleToPlayView.this.getContext();
									activity.startActivity(intent);
									activity.overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
									androidx.core.app.ActivityCompat.finishAffinity(activity);
									dialog.dismissNow(false);
								}

							} catch (Exception exp2) {
								AppUtils.logException(exp2);
							}
						}
					}, 300);
				} catch (Exception exp) {
					AppUtils.logException(exp);
				}
			}
		}, this.rotationEnabled);
	}

	private void setupPuzzleList(List<Puzzle> items) {
		try {
			this.layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
			// Tells RecyclerView that adapter changes don't alter the list's own size, so it can
			// skip relayout of the list itself.
			this.puzzleList.setHasFixedSize(true);
			this.puzzleList.setLayoutManager(this.layoutManager);
			// Retrieve the value from its dimension resource.
			float aspectRatio = getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
			int height = (int) getResources().getDimension(R.dimen.puzzle_next_to_play_height_dp);
			// Width is height divided by the aspect ratio, rounded; e.g. a height of 120 with a
			// ratio of 1.5 gives 80.
			int width = Math.round(height / aspectRatio);

			this.adapter = new PuzzleSectionAdapter(items, width, height, getContext(), this);
			this.puzzleList.setAdapter(this.adapter);
		} catch (Exception exp) {
			AppUtils.logException(exp);
		}
	}

	private void showBar() {
		try {
			// Only a GONE bar is revealed, so a delayed reveal that fires after the bar is already
			// visible does nothing.
			if (getVisibility() == GONE) {
				logEvent("common_menu", "show_next_game_bar");

				setVisibility(VISIBLE);

				Animation mAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
				mAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The open sound plays when the slide-up ends, whereas hide plays its
						// sound as the slide-down starts.
						playSound(25, "dialog_open");
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				if (this.animationDuration > 0) {
					mAnimation.setDuration(this.animationDuration);
				}
				startAnimation(mAnimation);
			}
		} catch (Exception exp) {
			AppUtils.logException(exp);
		}
	}

	private void playSound(long vibrationMillis, String soundKey) {
		SoundManager.getInstance(this.getContext()).playSound(soundKey, vibrationMillis);
	}

	public void showNextPuzzles(long delay, List<Puzzle> items, boolean rotationEnabled, long animationDuration) {
		// A null or empty list leaves the bar and every stored setting unchanged.
		if (items != null && items.size() > 0) {
			this.rotationEnabled = rotationEnabled;
			this.animationDuration = animationDuration;

			setupPuzzleList(items);
			initDialog();

			// A delay of 0 reveals the bar immediately; any other value goes through postDelayed.
			if (delay == 0) {
				showBar();
			} else {
				this.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showBar();
					}
				}, delay);
			}
		}
	}

	@Override
	public void onSectionSelected(PuzzleSection section) {

	}

	@Override
	public void onPuzzleSelected(Puzzle puzzle) {

	}

	@Override
	public void onPuzzleRequested(Puzzle puzzle) {
		// The dialog opens only when the puzzle has no pending downloads and is unlocked,
		// purchased or free; other taps are ignored.
		if (puzzle.getPendingDownloads().size() == 0 && (puzzle.isUnlocked() || puzzle.isPurchased(true) || puzzle.getPrice() == 0)) {
			showPuzzleDialog(puzzle);
		}
	}

	@Override
	public void onListChanged() {

	}

	private void showPuzzleDialog(Puzzle puzzle) {
		// The dialog exists here because showNextPuzzles calls initDialog right after installing
		// the adapter that triggers this path.
		this.dialog.setPuzzle(puzzle);
		this.dialog.show();
	}
}
