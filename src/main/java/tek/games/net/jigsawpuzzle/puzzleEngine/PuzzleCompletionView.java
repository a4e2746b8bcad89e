package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.ads.ConsentManager;
import app.progress.GameState;
import app.sound.SoundManager;
import app.storage.AppUtils;
import app.storage.ConfigStore;
import app.storage.PermissionHelper;
import gamecore.common.base.util.RewardCalculator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.DraggableLinearLayout;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.RequestConfirmationDialog;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuAction;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuHost;

/**
 * Draggable panel inflated from puzzle_completion_view. showCompletion does nothing unless the
 * view is GONE, and hideCompletion does nothing unless it is VISIBLE, so visibility is the guard
 * that keeps one showing from overlapping another.
 */
public class PuzzleCompletionView extends DraggableLinearLayout {
    /**
     * Anchor for the title flares; the reveal listener and the reward booster flares both emit
     * from this view.
     */
    RelativeLayout titleHolder;
    /**
     * Anchor for the coin flares spawned after a bonus video reward.
     */
    private LinearLayout rewardHolder;
    /**
     * Shown only when the completion awarded more than zero coins; it also anchors the coin
     * flares.
     */
    LinearLayout coinRewardHolder;
    /**
     * Shown only when the completion awarded more than zero stars; it anchors star flares, twice
     * as many as the star count.
     */
    LinearLayout starRewardHolder;

    private LabelView rewardLabel;
    private LabelView coinsLabel;
    private LabelView starsLabel;
    private LabelView durationLabel;
    private CompositeButton closeButton;
    private CompositeButton shareButton;
    private CompositeButton shareFacebookButton;
    private CompositeButton rateButton;
    private CompositeButton homeButton;
    private CompositeButton saveButton;
    private CompositeButton exitButton;
    /**
     * Panels for the normal and the extra-incentive bonus offers; showCompletion makes at most one
     * of them visible, chosen by extraIncentive.
     */
    private FrameLayout videoBonusHolder;
    private FrameLayout videoExtraBonusHolder;
    private FrameLayout playVideoBonusButton;
    private FrameLayout playVideoExtraBonusButton;
    /**
     * Both labels get the same "earn bonus" text, so whichever holder is visible shows the current
     * bonus amount.
     */
    private LabelView videoBonusCoinLabel;
    private LabelView videoExtraBonusCoinLabel;
    /**
     * Hint bubble that showHintBubble anchors to a button chosen at random.
     */
    private SpeechBubbleView speechBubble;
    /**
     * Booster buttons, visible and animated only on a showing where the hasActiveRewardBooster
     * setting was true.
     */
    private CompositeButton scoreBoosterLeftButton;
    private CompositeButton scoreBoosterRightButton;

    private GameState gameData;
    private MenuHost menuHost;
    /**
     * Every delayed UI step in this class posts through this handler; it is created with the
     * looper of the constructing thread, so its runnables run on that thread.
     */
    final Handler handler = new Handler();
    /**
     * Built by buildAnimations; showCompletion and hideCompletion strip old listeners before each
     * run so a listener from a previous showing never fires again.
     */
    private AnimatorSet revealAnimator;
    private AnimatorSet hideAnimator;

    /**
     * Game id used by reset to clear the finished game from GameState; nulled after clearing so a
     * second reset does nothing.
     */
    private String gameId;
    /**
     * Path of the source picture, decoded from storage when the raw photo is saved or when no
     * completion bitmap was given.
     */
    private String imagePath;
    /**
     * Rendered puzzle bitmap passed to showCompletion; the save thread reads it, and it is never
     * recycled here.
     */
    private Bitmap completionBitmap;
    /**
     * Piece count and rotation flag printed onto the stats image made for sharing.
     */
    private int pieceCount;
    private boolean rotationEnabled;

    /**
     * Ensures sendUsageStats logs at most one analytics event per showing; cleared by
     * showCompletion and reset.
     */
    private boolean usageLogged = false;

    /**
     * Uris of images already written this session; a later save or share of the same kind reuses
     * the Uri instead of writing again. reset leaves them untouched.
     */
    Uri savedPhotoUri = null;
    Uri savedPuzzleUri = null;
    Uri shareScoreUri = null;
    /**
     * True while the background save thread runs; both dialogs ignore button presses while it is
     * set.
     */
    boolean isSaving = false;
    /**
     * Dialogs are created on first use and reused, with their content refreshed each time they are
     * shown.
     */
    RequestConfirmationDialog saveDialog;
    RequestConfirmationDialog shareDialog;

    /**
     * Set when a bonus video is requested and cleared after the video closes or the reward is
     * applied; it stops a double tap from launching two videos.
     */
    private boolean bonusVideoPending = false;
    /**
     * Coin amount offered, then awarded, by the bonus video; reported by sendUsageStats.
     */
    private int videoBonusReward = 0;
    /**
     * Chosen per showing by getExtraIncentiveRewardAvailability; it selects which bonus panel,
     * anchor and reward size are used.
     */
    boolean extraIncentive = false;
    /**
     * True when a bonus video was ready at show time; sendUsageStats logs nothing unless it is
     * set.
     */
    private boolean videoBonusReady = false;
    private boolean videoBonusWatched = false;
    /**
     * Ad helper obtained from the hosting Activity; it reports whether a rewarded video is ready
     * and plays or reloads it.
     */
    ConsentManager rewardAds;

    public PuzzleCompletionView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PuzzleCompletionView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Views, listeners and animators are set up during construction, so every field is bound
        // before any show call.
        initViews(context);
    }

    /**
     * Sends an analytics event for targetId with a single "action" string in its bundle.
     */
    private void trackEvent(String targetId, String action) {
        final Bundle bundle = new Bundle();
        bundle.putString("action", action);
        AppUtils.logAnalyticsEvent(getContext(), targetId, bundle);
    }

    private void onFacebookShare() {
    }

    /**
     * Scales the source to exactly outputWidth by outputHeight, with x and y scaled separately so
     * the aspect ratio is not kept, then stamps the small badge at the lower right. If creating
     * the output bitmap throws it returns null; if a later step throws it returns the partly drawn
     * bitmap.
     */
    private Bitmap createBadgedBitmap(Bitmap originalBitmap, int outputWidth, int outputHeight) {
        Bitmap badgedBitmap = null;

        try {
            badgedBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            // Example: a 2140x1440 source drawn into 1070x720 gives scales of 0.5 and 0.5; a
            // 1000x1000 source gives 1.07 and 0.72, stretching it.
            float xScale = (float) outputWidth / originalBitmap.getWidth();
            float yScale = (float) outputHeight / originalBitmap.getHeight();

            Matrix matrix = new Matrix();
            matrix.setScale(xScale, yScale, 0, 0);

            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Canvas canvas = new Canvas(badgedBitmap);
            canvas.setMatrix(matrix);
            canvas.drawBitmap(originalBitmap, 0, 0, paint);
            // The matrix is cleared so the watermark is drawn at its own pixel size in output
            // coordinates rather than being scaled.
            canvas.setMatrix(null);

            Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_badge_smaller);
            // The badge sits on the bottom edge and is inset from the right by a quarter of its
            // width; an 80 px badge starts at outputWidth - 100.
            canvas.drawBitmap(watermark, outputWidth - (watermark.getWidth() * 5 / 4), outputHeight - watermark.getHeight(), paint);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return badgedBitmap;
    }

    /**
     * Builds the share image: the source is stretched to the output size like createBadgedBitmap,
     * a bar graphic is laid along the bottom edge, and puzzle stats are written over it at fixed
     * pixel positions suited to the 1070x720 output that saveCompletionImage requests.
     */
    private Bitmap createStatsBitmap(Bitmap originalBitmap, int outputWidth, int outputHeight, int pieceCount, boolean rotating, String duration) {
        Bitmap statBitmap = null;

        try {
            statBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            float xScale = (float) outputWidth / originalBitmap.getWidth();
            float yScale = (float) outputHeight / originalBitmap.getHeight();

            Matrix matrix = new Matrix();
            matrix.setScale(xScale, yScale, 0, 0);

            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Canvas canvas = new Canvas(statBitmap);
            canvas.setMatrix(matrix);
            canvas.drawBitmap(originalBitmap, 0, 0, paint);
            canvas.setMatrix(null);

            // The bar is drawn from x 0 and aligned to the bottom edge so the text below lands on
            // it.
            Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_bar);
            canvas.drawBitmap(watermark, 0, outputHeight - watermark.getHeight(), paint);

            // A fresh paint is used for the text; labels use the first asset font in the progress
            // bar color, values the third asset font in gold.
            paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Typeface face = Typeface.createFromAsset(getContext().getAssets(), "fonts/FontTypeFace1.ttf");
            paint.setColor(ContextCompat.getColor(getContext(), R.color.progressbar_color));
            paint.setTextSize(35);
            paint.setTypeface(face);
            // Baselines are measured up from the bottom edge: "Size" at 60 px and "Rotating" at 15
            // px in the left column, "Time" at 35 px further right.
            canvas.drawText("Size: ", 10, outputHeight - 60, paint);
            canvas.drawText("Rotating: ", 10, outputHeight - 15, paint);
            canvas.drawText("Time: ", 420, outputHeight - 35, paint);

            Typeface face2 = Typeface.createFromAsset(getContext().getAssets(), "fonts/FontTypeFace3.ttf");
            paint.setColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            paint.setTypeface(face2);
            paint.setTextSize(35);
            // Values start to the right of their labels on the same baselines, e.g. "24 Pieces" at
            // x 95 beside "Size: ".
            canvas.drawText(String.valueOf(pieceCount) + " Pieces", 95, outputHeight - 60, paint);
            canvas.drawText(rotating ? "YES" : "NO", 165, outputHeight - 15, paint);
            // duration is the text of the duration label at save time, already formatted by
            // formatDuration.
            canvas.drawText(duration, 510, outputHeight - 35, paint);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return statBitmap;
    }

    /**
     * Applies a bonus reward. Coins are added at once on the calling thread and analytics record
     * whether a video was shown; 100 ms later, through the handler, the counters and panels are
     * updated and a notice is shown. Both the watched and the error or not-ready paths of
     * playBonusVideo call it, with success telling them apart.
     */
    private void awardBonusCoins(final int bonusCoins, final boolean success) {
        try {
            AppUtils.logDebug("PuzzleCompletionView", "awardCoinsForWatchingBonusVideo");

            gameData.addCoins(bonusCoins);
            final Bundle bundle = new Bundle();
            bundle.putString("bonus_item_price", String.valueOf(bonusCoins));
            bundle.putString("action", "on_bonus_Video_watched");
            // hasError is the inverse of success, so a reward given without a video is marked as
            // an error in analytics.
            bundle.putBoolean("hasError", !success);
            AppUtils.logAnalyticsEvent(getContext(), "puzzle_completion_bonus", bundle);


            if (!success) {
                trackEvent("rewarded_video_stats", "gameEndRVideo_has_error");
            } else {
                trackEvent("rewarded_video_stats", "gameEndRVideo_watched");
            }


            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Total of bonus rewards given; getExtraIncentiveRewardAvailability divides it
                    // by the ready total to get a watch percentage.
                    int totalGameEndRVideoWatched = ConfigStore.getInstance(getContext()).getInt("totalGameEndRVideoWatched", 0);
                    totalGameEndRVideoWatched++;
                    ConfigStore.getInstance(getContext()).putString("totalGameEndRVideoWatched", String.valueOf(totalGameEndRVideoWatched));

                    int usageCounter = ConfigStore.getInstance(getContext()).getInt("appUsageCounter", 0);
                    // Records the usage count at this reward so sendUsageStats can report how many
                    // usages have passed since.
                    ConfigStore.getInstance(getContext()).putString("lastGameEndRVideoWatched", String.valueOf(usageCounter));


                    // Both offers are hidden and the pending flag cleared, so the bonus cannot be
                    // claimed twice in one showing.
                    videoBonusHolder.setVisibility(GONE);
                    videoExtraBonusHolder.setVisibility(GONE);
                    bonusVideoPending = false;
                    videoBonusWatched = true;
                    videoBonusReward = bonusCoins;

                    // XX in the string resource is replaced by the coin amount; the no-video
                    // variant is used when success is false.
                    final String offerText = getResources().getString(R.string.reward_video_coin_earned).replace("XX", String.valueOf(bonusCoins));
                    String lostOfferText = offerText;
                    if (!success) {
                        lostOfferText = getResources().getString(R.string.reward_video_coin_earned_no_video).replace("XX", String.valueOf(bonusCoins));
                    }

                    // The sound and coin flares run only when the host calls the callback;
                    // showBonusNotice does nothing without a menuHost, so then the coins are still
                    // added but no notice or flares appear.
                    showBonusNotice(lostOfferText, new ValueCallback() {
                        @Override
                        public void onResult(Object result) {
                            playSound(50, "coin_purchase");
                            // The flare count equals the bonus coins; spawnFlares caps it at 100.
                            spawnFlares(rewardHolder, bonusCoins, R.drawable.ic_puzzle_gold_coin_alt_48dp);
                        }
                    });
                }
            }, 100);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Converts a time in seconds to HH:MM:SS by subtracting whole hours from total minutes and
     * whole minutes from total seconds. Example: 3725 s gives 1 h, 62 - 60 = 2 min and 3725 - 3720
     * = 5 s, so "01:02:05"; hours do not wrap, so 90000 s gives "25:00:00".
     */
    private String formatDuration(long seconds) {
        long millis = seconds * 1000;

        return String.format("%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(millis),
            TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
            TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    /**
     * Asks whether to save the finished puzzle or the raw photo to the gallery; nothing happens
     * while a save is running. The dialog is built once, and its listener still checks the
     * saveDialog field before acting.
     */
    private void showSaveDialog() {
        if (!isSaving) {
            if (saveDialog == null) {
                saveDialog = new RequestConfirmationDialog(getContext(), false, new RequestConfirmationDialog.ConfirmationListener() {
                    @Override
                    public void onResponse(final String response) {
                        if (saveDialog != null) {
                            // "Negative" closes the dialog; "Neutral" saves the original photo;
                            // any other response saves the puzzle image.
                            if (!response.equalsIgnoreCase("Negative")) {
                                // isPhoto is also passed as fileNameOnly, which makes the save
                                // thread ignore completionBitmap and decode the picture from
                                // imagePath.
                                final boolean isPhoto = response.equalsIgnoreCase("Neutral");

                                // The file name is the current time as day_month_year
                                // hour_minute_second plus a "_Photo" or "_Puzzle" suffix, so two
                                // saves in the same second get the same name.
                                String photoName = new SimpleDateFormat("dd_MM_yy HH_mm_ss").format(new Date());
                                final String fileName = isPhoto ? photoName + "_Photo.jpg" : photoName + "_Puzzle.jpg";

                                // When the write permission is not granted yet, the dialog stays
                                // open and nothing is saved on this response.
                                if (PermissionHelper.requestWriteStoragePermission(getContext(), 12345)) {
                                    saveDialog.dismiss();

                                    // save the saved time...
                                    ConfigStore.getInstance(getContext()).putString("last_puzzle_save_time", String.valueOf(new Date().getTime()));

                                    // load in background
                                    saveCompletionImage( false, isPhoto ? savedPhotoUri : savedPuzzleUri, fileName, isPhoto, new ValueCallback() {
                                        @Override
                                        public void onResult(final Object result) {
                                            // The instanceof test already rejects null, so any
                                            // non-Uri result, including null from a failed save,
                                            // counts as failure.
                                            final boolean success =  result != null && result instanceof Uri;
                                            if (success) {
                                                if (isPhoto) {
                                                    savedPhotoUri = (Uri)result;
                                                } else {
                                                    savedPuzzleUri = (Uri)result;
                                                }
                                            }
                                            final int resourceCode = success ? R.string.successfully_saved : R.string.unable_to_save;
                                            // This runs on the save thread when a new file was
                                            // written, or directly on the caller's thread when a
                                            // cached Uri was reused.
                                            showMessageRes(resourceCode);

                                            trackEvent("common_menu", "save_score");
                                        }
                                    });
                                }
                            } else {
                                saveDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onDismissed() {
                    }
                });
            }

            saveDialog.setContent(R.string.save_to_gallery, R.drawable.ic_save_white_48dp, R.string.would_you_like_to_save_puzzle, R.string.save_puzzle, R.drawable.ic_four_puzzle_pieces_alt_white_48dp,
                    -1, -1, R.string.save_Photo, R.drawable.ic_crop_original_white_48dp);
            saveDialog.setPositiveDefault();
            saveDialog.show();
        }
    }

    /**
     * Writes a composed image to the gallery and reports the resulting Uri, or null, to callback.
     * A non-null existingUri with a callback short-circuits to that Uri. Otherwise a new thread
     * picks the source bitmap, composes either the stats image or the badged image at 1070x720,
     * and saves it; if composing fails the plain source is saved instead, and if there is no
     * source the callback gets null.
     */
    private void saveCompletionImage(final boolean renderStats, final Uri existingUri, final String fileName, final boolean fileNameOnly, final ValueCallback callback) {
        try {
            if ((existingUri != null) && (callback != null)) {
                callback.onResult(existingUri);
            } else {
                // Set before the thread starts so a second dialog tap in the meantime is ignored.
                isSaving = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Uri result = null;
                            final int width = 1070;
                            final int height = 720;
                            // For the raw photo the rendered bitmap is skipped; otherwise it is
                            // preferred, and decoding from imagePath is the fallback when it is
                            // null.
                            Bitmap bmp = fileNameOnly ? null : completionBitmap;
                            if ((bmp == null) && AppUtils.fileExists(getContext(), imagePath)) {
                                try {
                                    // The decode is sampled toward the 1070x720 target using the
                                    // first value returned; a decode failure is logged and leaves
                                    // bmp null, which yields a null result.
                                    int[] sizes = AppUtils.calculateSampleSize(getContext(), imagePath, 1070, 720);
                                    bmp = AppUtils.decodeBitmap(getContext(), imagePath, sizes[0], Bitmap.Config.ARGB_8888);
                                } catch (Exception e) {
                                    AppUtils.logException(e);
                                }
                            }
                            if ((bmp != null)) {
                                // renderStats picks the share layout with piece count, rotation
                                // and the duration label text; otherwise the plain badge layout is
                                // used.
                                Bitmap badgedBmp = renderStats ? createStatsBitmap(bmp, width, height, pieceCount, rotationEnabled, durationLabel.getText().toString()) : createBadgedBitmap(bmp, width, height);
                                if (badgedBmp != null) {
                                    result = AppUtils.saveImageToGallery(getContext(), badgedBmp, fileName);
                                    // Only the composed copy is recycled; bmp, which may be the
                                    // completionBitmap field, is left as is.
                                    badgedBmp.recycle();
                                } else {
                                    result = AppUtils.saveImageToGallery(getContext(), bmp, fileName);
                                }
                            }
                            // Reached with null when no source could be loaded.
                            callback.onResult(result);
                        } catch (Exception e) {
                            AppUtils.logException(e);
                            if (callback != null) {
                                callback.onResult(null);
                            }
                        }
                        // Cleared after the callback returns, on success and on failure, so the
                        // dialogs accept input again.
                        isSaving = false;
                    }
                }).start();
            }
        } catch (Exception e) {
            // Reached when the thread cannot be started; the callback then gets null on the
            // calling thread.
            AppUtils.logException(e);
            if (callback != null) {
                callback.onResult(null);
            }
        }
    }

    /**
     * Asks whether to share the score. Only "Positive" goes on: it saves the stats image, or
     * reuses shareScoreUri from an earlier share, and then opens the system share sheet; any other
     * response closes the dialog. Presses are ignored while a save is running.
     */
    private void showShareScoreDialog() {
        if (!isSaving) {
            if (shareDialog == null) {
                shareDialog = new RequestConfirmationDialog(getContext(), false, new RequestConfirmationDialog.ConfirmationListener() {
                    @Override
                    public void onResponse(final String response) {
                        if (shareDialog != null) {
                            final boolean share = response.equalsIgnoreCase("Positive");
                            if (share) {
                                // If the write permission is not granted yet, the dialog stays
                                // open and nothing is shared on this response.
                                if (PermissionHelper.requestWriteStoragePermission(getContext(), 12345)) {
                                    shareDialog.dismiss();

                                    String photoName = new SimpleDateFormat("dd_MM_yy HH_mm_ss").format(new Date());
                                    // Share images are named by timestamp alone, with no suffix.
                                    final String fileName = photoName + ".jpg";

                                    // save
                                    saveCompletionImage(true, shareScoreUri, fileName, false, new ValueCallback() {
                                        @Override
                                        public void onResult(final Object result) {
                                            final boolean success = result != null && result instanceof Uri;
                                            if (!success) {
                                                showMessageRes(R.string.unable_to_save_puzzle_score);
                                            } else {
                                                // The Uri is cached so later shares in this session
                                                // skip re-rendering and send the same file.
                                                shareScoreUri = (Uri) result;
                                                final String shareLink = getResources().getString(R.string.app_score_share_link);
                                                shareScore(shareScoreUri, shareLink);
                                            }
                                        }
                                    });
                                }
                            } else {
                                shareDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onDismissed() {
                    }
                });
            }

            shareDialog.setContent(R.string.share_puzzle_score, R.drawable.ic_share_white_48dp, R.string.would_you_like_to_share_puzzle_score, R.string.share, R.drawable.ic_share_gold_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
            shareDialog.show();
        }
    }

    /**
     * Shows the result panel for one finished puzzle, and only when the view is GONE. It stores
     * the puzzle data, resets per-showing flags, decides the extra incentive, records completion
     * and statistics, fills the reward labels, consumes any active reward booster, then starts the
     * reveal animation. When a rewarded video is ready it also sets up the bonus offer with timed
     * entry and reminder animations and increments the ready counter.
     */
    private void showCompletion(final boolean showHint, final String id, final String name, final String photoUri, final Bitmap bitmap, final int coins, final int stars, final long duration, final int pieces, final boolean rotating) {
        if (getVisibility() == View.GONE) {
            playSound(0,"dialog_open");

            gameId = id;
            imagePath = photoUri;
            completionBitmap = bitmap;
            pieceCount = pieces;
            rotationEnabled = rotating;

            // reset all flags
            bonusVideoPending = false;
            videoBonusReady = false;
            videoBonusWatched = false;
            usageLogged = false;

            // decide whether the extra incentive is offered this time
            extraIncentive = getExtraIncentiveRewardAvailability();

            // mark game as completed
            gameData.markCompleted(id, coins, stars, name, pieces, rotating, duration);
            gameData.updateStatistics(coins, stars, pieces, duration);

            // Zero or negative coins hide the coin row; the coin flares in the reveal listener
            // follow the same test.
            if (coins > 0) {
                coinRewardHolder.setVisibility(View.VISIBLE);
                coinsLabel.setText(String.valueOf(coins));
                coinsLabel.startShimmer(3, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));
            } else {
                coinRewardHolder.setVisibility(View.GONE);
            }

            if (stars > 0) {
                starRewardHolder.setVisibility(View.VISIBLE);
                starsLabel.setText(String.valueOf(stars));
                starsLabel.startShimmer(3, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));
            } else {
                starRewardHolder.setVisibility(View.GONE);
            }

            // The shimmer is stopped first so a shimmer still running on this label from an
            // earlier showing does not overlap the new one.
            rewardLabel.stopShimmer();
            rewardLabel.startShimmer(3, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));

            // duration is taken as seconds, matching formatDuration.
            durationLabel.setText(formatDuration(duration));

            // An active booster is shown on this showing and then set to false, so it appears on
            // one completion only.
            final boolean hasActiveRewardBooster = ConfigStore.getInstance(getContext()).getBoolean("hasActiveRewardBooster", false);
            if(hasActiveRewardBooster) {
                scoreBoosterLeftButton.setVisibility(View.VISIBLE);
                scoreBoosterLeftButton.startFrameAnimation();
                scoreBoosterRightButton.setVisibility(View.VISIBLE);
                scoreBoosterRightButton.startFrameAnimation();
                ConfigStore.getInstance(getContext()).putString("hasActiveRewardBooster", String.valueOf(false));
            } else {
                scoreBoosterLeftButton.setVisibility(View.GONE);
                scoreBoosterLeftButton.stopFrameAnimation();
                scoreBoosterRightButton.setVisibility(View.GONE);
                scoreBoosterRightButton.stopFrameAnimation();
            }
            playSound(75, "puzzle_game_completed");
            setVisibility(View.VISIBLE);
            // Drops the listener added by the previous showing; without this both the old and new
            // listeners would spawn flares when the animation ends.
            revealAnimator.removeAllListeners();
            revealAnimator.start();

            // The listener is added right after start; the set runs over later frames, so it still
            // receives the end callback.
            revealAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Effects are staggered after the reveal ends: title flares at 30 ms and coin
                    // flares at 85 ms when coins were earned, star flares at 185 ms, hint bubble
                    // at 250 ms, booster flares at 500 ms.
                    if (coins > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                spawnFlares(titleHolder, 20, R.drawable.ic_one_big_flare_gold_48dp);
                            }
                        }, 30);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                spawnFlares(coinRewardHolder, coins, R.drawable.ic_puzzle_gold_coin_alt_48dp);
                            }
                        }, 85);
                    }
                    if (stars > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Two flares per star, e.g. 3 stars give 6 flares.
                                spawnFlares(starRewardHolder, stars * 2, R.drawable.ic_puzzle_gold_star_48dp);
                            }
                        }, 185);
                    }

                    if (hasActiveRewardBooster) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playSound(50, "booster_received");
                                spawnFlares(titleHolder, 4, R.drawable.ic_reward_booster_alt_on_96dp);
                            }
                        }, 500);
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (showHint) {
                                // Video readiness is checked again when the hint appears, so the
                                // watch-video hint reflects the state 250 ms after the reveal
                                // ends.
                                showHintBubble(rewardAds.isVideoReady(), extraIncentive);
                            }
                        }
                    }, 250);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            // The bonus offer is set up only when a rewarded video is ready at show time;
            // otherwise both panels are hidden.
            if (rewardAds.isVideoReady()) {

                final Animation bonusEntryAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.game_video_bonus_anim);
                final Animation bonusAnim = AnimationUtils.loadAnimation(getContext(), R.anim.single_shake_anim);

                // The amount depends on the earned coins and on extraIncentive; both buttons
                // capture this same value.
                final int bonusCoins = RewardCalculator.calculateBonusCoins(coins, extraIncentive);
                String rewardText = getResources().getString(R.string.earn_bonus_coins);
                final String bonusRewardText = rewardText.replace("XX", String.valueOf(bonusCoins));

                videoBonusCoinLabel.setText(bonusRewardText);
                videoExtraBonusCoinLabel.setText(bonusRewardText);

                // Listeners are replaced on every showing so each button uses the current
                // bonusCoins.
                playVideoBonusButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playBonusVideo(bonusCoins);
                    }
                });

                playVideoExtraBonusButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playBonusVideo(bonusCoins);
                    }
                });

                // At 75 ms only the panel matching extraIncentive is shown with its entry
                // animation and shimmer.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (extraIncentive) {
                            videoExtraBonusHolder.setVisibility(View.VISIBLE);
                            videoExtraBonusHolder.startAnimation(bonusEntryAnimation);
                            videoExtraBonusCoinLabel.startShimmer(3, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));

                        } else {
                            videoBonusHolder.setVisibility(View.VISIBLE);
                            videoBonusHolder.startAnimation(bonusEntryAnimation);
                            videoBonusCoinLabel.startShimmer(3, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));

                        }
                    }
                }, 75);

                // At 3000 ms and again at 4500 ms the visible panel shakes and shimmers twice as a
                // reminder; the second reminder adds a gift flare and a sound for the extra
                // incentive.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (extraIncentive) {
                            videoExtraBonusHolder.startAnimation(bonusAnim);
                            videoExtraBonusCoinLabel.startShimmer(2, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));

                        } else {
                            videoBonusHolder.startAnimation(bonusAnim);
                            videoBonusCoinLabel.startShimmer(2, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));

                        }
                    }
                }, 3000);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (extraIncentive) {
                            videoExtraBonusHolder.startAnimation(bonusAnim);
                            videoExtraBonusCoinLabel.startShimmer(2, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));
                            spawnFlares(videoExtraBonusHolder, 1, R.drawable.ic_gift_box_corlor_48dp);
                            playSound(50, "arc_menu_visibility_changed");
                        } else {
                            videoBonusHolder.startAnimation(bonusAnim);
                            videoBonusCoinLabel.startShimmer(2, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));

                        }
                    }
                }, 4500);

                // enable bonus
                final Bundle bundle = new Bundle();
                bundle.putString("bonus_item_price", String.valueOf(bonusCoins));
                bundle.putString("action", "on_bonus_Video_ready");
                AppUtils.logAnalyticsEvent(getContext(), "puzzle_completion_bonus", bundle);

                trackEvent("rewarded_video_stats", "gameEndRVideo_ready");
                // Marks the video as offered so sendUsageStats will log this showing when the
                // panel is closed.
                videoBonusReady = true;
                videoBonusWatched = false;
                videoBonusReward = bonusCoins;
                // Counts each showing with a ready video; getExtraIncentiveRewardAvailability uses
                // this total both in the watch percentage and in its modulo test.
                int totalGameEndRVideoAvailability = ConfigStore.getInstance(getContext()).getInt("totalGameEndRVideoAvailability", 0);
                totalGameEndRVideoAvailability++;
                ConfigStore.getInstance(getContext()).putString("totalGameEndRVideoAvailability", String.valueOf(totalGameEndRVideoAvailability));

            } else {
                // disable bonus
                videoBonusHolder.setVisibility(View.GONE);
                videoExtraBonusHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Plays the rewarded video for bonusCoins. A repeat tap while one is pending is ignored. If a
     * video is ready and the context is an Activity, the ad callbacks decide the outcome;
     * otherwise the video is reloaded and the coins are granted anyway with success false. The
     * watch time is stored on every path past the pending check.
     */
    private void playBonusVideo(final int bonusCoins) {
        try {
            if (bonusVideoPending) {
                AppUtils.logDebug("PuzzleCompletionView", "ignoring playBonusVideo, already doing it!");
                return;
            }
            bonusVideoPending = true;
            AppUtils.logDebug("PuzzleCompletionView", "playBonusVideo");

            Activity activity = null;
            if (getContext() instanceof Activity) {
                activity = (Activity) getContext();
            }

            if (rewardAds.isVideoReady() && activity != null) {
                // onWatched grants the coins; onClosed reloads and hides the panels 100 ms later;
                // onError reloads and grants with success false.
                rewardAds.showRewardedVideo(activity, bonusCoins, new ConsentManager.RewardedVideoListener() {
                    @Override
                    public void onWatched() {
                        AppUtils.logDebug("PuzzleCompletionView", "playBonusVideo -> onWatched");
                        awardBonusCoins(bonusCoins, true);
                    }

                    @Override
                    public void onClosed() {
                        AppUtils.logDebug("PuzzleCompletionView", "playBonusVideo -> onClosed");
                        if (rewardAds != null) {
                            rewardAds.reloadVideo();
                        }
                        // The panels are hidden after a close even if no reward callback came, so
                        // the offer ends either way.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                videoBonusHolder.setVisibility(GONE);
                                videoExtraBonusHolder.setVisibility(GONE);
                                bonusVideoPending = false;
                            }
                        }, 100);
                    }

                    @Override
                    public void onError(Exception e) {
                        AppUtils.logDebug("PuzzleCompletionView", "playBonusVideo -> onError");
                        if (rewardAds != null) {
                            rewardAds.reloadVideo();
                        }
                        awardBonusCoins(bonusCoins, false);
                    }
                });
            } else {
                AppUtils.logDebug("PuzzleCompletionView", "playBonusVideo -> not ready");
                if (rewardAds != null) {
                    rewardAds.reloadVideo();
                }
                // reward the user even when no video could be shown
                awardBonusCoins(bonusCoins, false);
            }

            // A non-zero value here removes the watch-video hint in showHintBubble until its
            // re-enable rule resets it.
            ConfigStore.getInstance(getContext()).putString("last_video_watch_time", String.valueOf(new Date().getTime()));
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Decides whether this showing gets the extra incentive. It needs a ready video, the
     * allowExtraVideoIncentive setting, at least 8 app usages and at least 5 earlier ready
     * showings, and a watch rate of at most 60 percent. A lower watch rate means the offer comes
     * more often: it is offered when the ready total is a multiple of 7, 5 or 3 for rates of 50
     * percent or more, 25 percent or more, or below 25 percent. Any exception gives false.
     */
    private boolean getExtraIncentiveRewardAvailability() {
        boolean result = false;
        try {
            if ((rewardAds != null) && rewardAds.isVideoReady() && ConfigStore.getInstance(getContext()).getBoolean("allowExtraVideoIncentive", false)) {
                final int minUsageCount = 8; // don't show this till 8 usages
                final int usageCounter = ConfigStore.getInstance(getContext()).getInt("appUsageCounter", 0);
                if (usageCounter >= minUsageCount) {
                    int totalGameEndRVideoWatched = ConfigStore.getInstance(getContext()).getInt("totalGameEndRVideoWatched", 0);
                    int totalGameEndRVideoAvailability = ConfigStore.getInstance(getContext()).getInt("totalGameEndRVideoAvailability", 0);
                    final int showUpAt = 5; // don't show this till 5 Video's are available
                    if (totalGameEndRVideoAvailability >= showUpAt) {
                        // Integer percentage, truncated: 2 watched of 7 ready gives 200 / 7 = 28.
                        // Division by zero cannot occur because the ready total is at least 5
                        // here.
                        int vidWatched = (totalGameEndRVideoWatched * 100) / totalGameEndRVideoAvailability;
                        // adjust the interval based on the watch percentage
                        final int maxWatchPct = 60; // max watch percentage for a reward to show up...
                        if (vidWatched <= maxWatchPct) {
                            int showupAt;
                            if (vidWatched >= 50) { // where 50% set showup at 7
                                showupAt = 7;
                            } else {
                                if (vidWatched >= 25) { // where 25% set showup at 5
                                    showupAt = 5;
                                } else { // where less than 25% set showup at 3
                                    showupAt = 3;
                                }
                            }
                            // Example: 3 watched of 10 ready is 30 percent, so showupAt is 5 and
                            // 10 % 5 == 0 gives true; 7 watched of 10 is 70 percent and gives
                            // false before this test.
                            result = (totalGameEndRVideoAvailability % showupAt) == 0;
                        }
                    }

                    AppUtils.logInfo("PuzzleCompletionView", "ExtraIncentiveReward -> VideoWatched: " + totalGameEndRVideoWatched + " VideoReady: " + totalGameEndRVideoAvailability + " -> " + result);
                }
            }
        } catch (final Exception e) {
            AppUtils.logException(e);
        }
        return result;
    }

    /**
     * Delegates the reward notice to the host; with no host attached nothing is shown and callback
     * is never called.
     */
    private void showBonusNotice(final String textMessage, final ValueCallback callback) {
        if (menuHost != null) {
            menuHost.showRewardNotice(textMessage, callback);
        }
    }

    private void showMessageRes(int resCode) {
        showToast(getResources().getString(resCode));
    }

    /**
     * Prefers the host's message display; without a host it shows a Toast directly on the main
     * thread, and from any other thread, such as the save thread, it posts the Toast through the
     * handler after 50 ms.
     */
    private void showToast(final String message) {
        if (menuHost != null) {
            menuHost.showMessage(message, Toast.LENGTH_SHORT);
        } else {
            if (isMainThread()) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                }, 50);
            }
        }
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Picks one hint at random among those still allowed and anchors a speech bubble to the
     * matching button. A hint is allowed while its shown count is at most 2, so it appears up to
     * three times, and only while the action it promotes has no recorded time; the video hint also
     * needs ads not removed and a ready video. Showing a hint increments its count.
     */
    final void showHintBubble(boolean videoReady, boolean extraIncentiveAvailable) {
        try {
            final boolean adsRemoved = GameState.getInstance(getContext()).hasRemovedAds();
            final int usageCounter = ConfigStore.getInstance(getContext()).getInt("appUsageCounter", 0);

            final long lastRatedTime = ConfigStore.getInstance(getContext()).getLong("LastRateTime", 0);
            final long lastSharedTime = ConfigStore.getInstance(getContext()).getLong("last_score_share_time", 0);
            final long lastWatchedVideo = ConfigStore.getInstance(getContext()).getLong("last_video_watch_time", 0);
            final long lastSavedPuzzle = ConfigStore.getInstance(getContext()).getLong("last_puzzle_save_time", 0);

            int shownVideoHint = ConfigStore.getInstance(getContext()).getInt("watch_video_hint_count", 0);
            int shownScoreHint = ConfigStore.getInstance(getContext()).getInt("share_score_hint_count", 0);
            int shownRateUsHint = ConfigStore.getInstance(getContext()).getInt("rate_us_hint_count", 0);
            int shownSavePuzzleHint = ConfigStore.getInstance(getContext()).getInt("save_puzzle_hint_count", 0);

            // A time of 0 means the action was never done or was reset, e.g. no share yet and two
            // share hints shown allows a third.
            final boolean allowHintSS = (lastSharedTime <= 0) && (shownScoreHint <= 2);
            final boolean allowHintRU = (lastRatedTime <= 0) && (shownRateUsHint <= 2);
            final boolean allowHintSP = (shownSavePuzzleHint <= 2) && (lastSavedPuzzle <= 0);
            // if user has removed ads then don't show the rewards hint
            final boolean allowHintRV = !adsRemoved && videoReady && (shownVideoHint <= 2) && (lastWatchedVideo <= 0);

            // allow hints to show up again
            if (!allowHintRV && !allowHintSP && !allowHintRU && !allowHintSS && (usageCounter % 10) == 0 && (usageCounter > 0)) {
                final int minHintCount = 2;
                shownVideoHint = shownScoreHint = shownRateUsHint = shownSavePuzzleHint = minHintCount;
                ConfigStore.getInstance(getContext()).putString("watch_video_hint_count", String.valueOf(shownVideoHint));
                ConfigStore.getInstance(getContext()).putString("share_score_hint_count", String.valueOf(shownScoreHint));
                ConfigStore.getInstance(getContext()).putString("rate_us_hint_count", String.valueOf(shownRateUsHint));
                ConfigStore.getInstance(getContext()).putString("save_puzzle_hint_count", String.valueOf(shownSavePuzzleHint));
                ConfigStore.getInstance(getContext()).putString("last_score_share_time", String.valueOf(0));
                ConfigStore.getInstance(getContext()).putString("last_video_watch_time", String.valueOf(0));
            }

            final ArrayList<String> hints = new ArrayList<String>();
            if (allowHintRV) {
                hints.add("showWatchVideoHint");
            }
            if (allowHintSP) {
                hints.add("showSavePuzzleHint");
            }
            if (allowHintRU) {
                hints.add("showRateUsHint");
            }
            if (allowHintSS) {
                hints.add("showShareScoreHint");
            }

            if (hints.size() > 0) {
                Random random = new Random();
                // Every allowed hint has the same chance of being chosen.
                int index = random.nextInt(hints.size());
                if (index < hints.size()) {
                    final String hint = hints.get(index);
                    if (hint.equalsIgnoreCase("showWatchVideoHint")) {
                        ConfigStore.getInstance(getContext()).putString("watch_video_hint_count", String.valueOf(++shownVideoHint));
                        // The bubble points at whichever bonus button is on screen, matching the
                        // panel chosen in showCompletion.
                        if (extraIncentiveAvailable) {
                            speechBubble.showAnchored(R.string.watch_video_for_reward, 130, 90, playVideoExtraBonusButton, 8, -5, 1000, 5500, true, true, R.drawable.speech_bubble_left);
                        } else {
                            speechBubble.showAnchored(R.string.watch_video_for_reward, 130, 90, playVideoBonusButton, 8, -5, 1000, 5500, true, true, R.drawable.speech_bubble_left);
                        }
                    } else if (hint.equalsIgnoreCase("showSavePuzzleHint")) {
                        ConfigStore.getInstance(getContext()).putString("save_puzzle_hint_count", String.valueOf(++shownSavePuzzleHint));
                        // Each bubble has its own size, anchor offset and tail side; the save and
                        // video bubbles use the left tail, the rate and share bubbles the right.
                        speechBubble.showAnchored(R.string.save_puzzle_in_gallery, 110, 78, saveButton, 5, -3, 1000, 5500, true, true, R.drawable.speech_bubble_left);
                    } else if (hint.equalsIgnoreCase("showRateUsHint")) {
                        ConfigStore.getInstance(getContext()).putString("rate_us_hint_count", String.valueOf(++shownRateUsHint));
                        speechBubble.showAnchored(R.string.rate_us_on_store, 120, 78, rateButton, 5, 3, 1000, 5500, true, true, R.drawable.speech_bubble_right);
                    } else if (hint.equalsIgnoreCase("showShareScoreHint")) {
                        ConfigStore.getInstance(getContext()).putString("share_score_hint_count", String.valueOf(++shownScoreHint));
                        speechBubble.showAnchored(R.string.share_your_score, 100, 71, shareButton, 5, 2, 1000, 5500, true, true, R.drawable.speech_bubble_right);
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Shows the panel after forDuration milliseconds; 0 shows it at once in the same call, and any
     * other value posts showCompletion to the handler.
     */
    public void showAfterDelay(final long forDuration, final boolean showHint, final String gid, final String name, final String photoUri, final Bitmap bitmap, final int coins, final int stars, final long duration, final int pieces, final boolean rotating) {
        if (forDuration == 0) {
            showCompletion(showHint, gid, name, photoUri, bitmap, coins, stars, duration, pieces, rotating);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCompletion(showHint, gid, name, photoUri, bitmap, coins, stars, duration, pieces, rotating);
                }
            }, forDuration);
        }
    }

    /**
     * Hides the panel when it is VISIBLE. The animated path logs usage stats, plays the close
     * sound and, once the hide animation ends, sets GONE and calls reset, which clears the game
     * from GameState. The instant path only sets GONE, with no stats and no reset, so gameId and
     * flags stay until the next showCompletion replaces them.
     */
    public void hideCompletion(boolean animate) {
        if (getVisibility() == View.VISIBLE) {
            if (animate) {
                sendUsageStats("dialog_closed");

                playSound(25,"dialog_close");
                // Old listeners are removed so a listener from an earlier hide does not call reset
                // a second time.
                hideAnimator.removeAllListeners();
                hideAnimator.start();
                hideAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(GONE);
                        reset();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            } else {
                setVisibility(GONE);
            }
        }
    }

    /**
     * Opens the system share sheet with the saved image and the share link text. The share time is
     * stored first, which turns off the share hint; the read-permission flag lets the receiving
     * app open the image Uri. A failure to start the activity is logged.
     */
    private void shareScore(final Uri imageUri, final String shareLink) {
        ConfigStore.getInstance(getContext()).putString("last_score_share_time", String.valueOf(new Date().getTime()));
        ConfigStore.getInstance(getContext()).putString("LastSharedTime", String.valueOf(new Date().getTime()));

        Intent shareIntent = new Intent()
                .setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, shareLink)
                .putExtra(Intent.EXTRA_STREAM, imageUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        // Declared JPEG, matching the .jpg files written by saveCompletionImage.
        shareIntent.setType("image/jpeg");
        try {
            getContext().startActivity(shareIntent);
            trackEvent("common_menu", "share_score_open");
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Inflates the panel, binds every child view, gets the ad helper and game state, resets all
     * flags, hides the bonus panels, wires the buttons and builds the animators. The context must
     * be an Activity, because it is cast to one here and in spawnFlares.
     */
    protected void initViews(final Context context) {
        LinearLayout.inflate(context, R.layout.puzzle_completion_view, this);

        titleHolder = this.findViewById(R.id.titleHolder);
        rewardHolder = this.findViewById(R.id.pnlRewardHolder);
        coinRewardHolder = this.findViewById(R.id.pnlCoinRewardHolder);
        starRewardHolder = this.findViewById(R.id.pnlStarRewardHolder);

        rewardLabel = this.findViewById(R.id.lblGameReward);
        coinsLabel = this.findViewById(R.id.lblGameCoins);
        starsLabel = this.findViewById(R.id.lblGameStars);
        durationLabel = this.findViewById(R.id.lblGameDuration);
        closeButton = this.findViewById(R.id.btnClose);
        shareButton = this.findViewById(R.id.btnShareUs);
        shareFacebookButton = this.findViewById(R.id.btnShareOnFb);
        rateButton = this.findViewById(R.id.btnRateUs);
        homeButton = this.findViewById(R.id.btnHome);
        saveButton = this.findViewById(R.id.btnSave);
        exitButton = this.findViewById(R.id.btnExit);

        videoBonusHolder = this.findViewById(R.id.pnlVideoBonusHolder);
        videoExtraBonusHolder = this.findViewById(R.id.pnlVideoExtraBonusHolder);

        playVideoBonusButton = this.findViewById(R.id.btnPlayVideoBonus);
        playVideoExtraBonusButton = this.findViewById(R.id.btnPlayVideoExtraBonus);

        videoBonusCoinLabel = this.findViewById(R.id.lblVideoBonusCoinCount);
        videoExtraBonusCoinLabel = this.findViewById(R.id.lblVideoExtraBonusCoinCount);

        speechBubble = this.findViewById(R.id.speechBubbleView);
        scoreBoosterLeftButton = this.findViewById(R.id.btnScoreBoosterLeft);
        scoreBoosterRightButton = this.findViewById(R.id.btnScoreBoosterRight);

        rewardAds = ConsentManager.getInstance((Activity) getContext());

        gameData = GameState.getInstance(context);

        bonusVideoPending = false;
        videoBonusReady = false;
        extraIncentive = false;
        videoBonusWatched = false;
        videoBonusReward = 0;
        usageLogged = false;

        videoBonusHolder.setVisibility(GONE);
        videoExtraBonusHolder.setVisibility(GONE);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button always uses the animated hide, so closing this way logs usage
                // and resets the panel.
                hideCompletion(true);
            }
        });

        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareScoreDialog();
            }
        });


        shareFacebookButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onFacebookShare();
            }
        });

        rateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rate and exit pass true, which skips the click sound in onMenuAction; home
                // passes false and plays it.
                onMenuAction(MenuAction.RATE, true);
            }
        });

        homeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuAction(MenuAction.HOME, false);
            }
        });

        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSaveDialog();
            }
        });

        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuAction(MenuAction.EXIT, true);
            }
        });

        // The booster buttons start hidden; showCompletion shows them only when a booster is
        // active.
        scoreBoosterLeftButton.setVisibility(View.GONE);
        scoreBoosterRightButton.setVisibility(View.GONE);

        // 250 ms is the base duration; the slower parts of the animations take 1.5 times that, 375
        // ms.
        buildAnimations(this, 250);
    }

    /**
     * Returns the panel to its idle state after an animated hide. Listeners are removed before
     * each cancel because cancelling an AnimatorSet triggers onAnimationEnd, which for the hide
     * listener would call reset again. The finished game is then cleared from GameState once, and
     * gameId is nulled so a later reset skips it.
     */
    public void reset() {
        bonusVideoPending = false;
        videoBonusReady = false;
        extraIncentive = false;
        videoBonusWatched = false;
        usageLogged = false;
        videoBonusReward = 0;

        if (coinsLabel != null) {
            coinsLabel.stopShimmer();
        }
        if (starsLabel != null) {
            starsLabel.stopShimmer();
        }
        if (rewardLabel != null) {
            rewardLabel.stopShimmer();
        }
        if (revealAnimator != null) {
            revealAnimator.removeAllListeners();
            revealAnimator.cancel();
        }
        if (hideAnimator != null) {
            hideAnimator.removeAllListeners();
            hideAnimator.cancel();
        }
        if ((gameId != null) && (gameId.length() > 0)) {
            GameState.getInstance(getContext()).clearGame(gameId);
            gameId = null;
        }
    }

    /**
     * Logs one GAME_END_VIDEO_USAGE event per showing, and only when a bonus video was offered. It
     * copies GameState's usage bundle, adds the video counters, the reward, whether it was watched
     * and the event source, removes several game keys, and sets usageLogged so later calls are
     * skipped.
     */
    public void sendUsageStats(final String eventSource) {
        try {
            if (videoBonusReady && !usageLogged) {

                final Bundle extras = GameState.getInstance(getContext()).getUsageBundle();
                if (extras != null) {
                    final int totalGameEndRVideoWatched = ConfigStore.getInstance(getContext()).getInt("totalGameEndRVideoWatched", 0);
                    final int totalGameEndRVideoAvailability = ConfigStore.getInstance(getContext()).getInt("totalGameEndRVideoAvailability", 0);
                    final int usageCounter = ConfigStore.getInstance(getContext()).getInt("appUsageCounter", 0);
                    final int lastGameEndRVideoWatched = ConfigStore.getInstance(getContext()).getInt("lastGameEndRVideoWatched", 0);

                    extras.putBoolean("extraIncentive", extraIncentive);
                    extras.putInt("endRVideoWatchCnt", totalGameEndRVideoWatched);
                    extras.putInt("endRVideoReadyCnt", totalGameEndRVideoAvailability);
                    // Usages since the last rewarded watch, e.g. usage count 40 and last watch at
                    // 35 give 5; with no watch recorded the default 0 makes it equal to the usage
                    // count.
                    final long usagesSinceWatched = (usageCounter - lastGameEndRVideoWatched);
                    extras.putLong("lastEndRVideoByUsage", usagesSinceWatched);
                    extras.putInt("endRVideoReward", videoBonusReward);
                    extras.putBoolean("isEndRVideoWatched", videoBonusWatched);
                    extras.putString("eventSource", eventSource);

                    // remove unwanted data...
                    extras.remove("ownGames");
                    extras.remove("downloadPacks");
                    extras.remove("favPacks");
                    extras.remove("pieceCount");
                    extras.remove("secondsPlayed");

                    AppUtils.logAnalyticsEvent(getContext(), "GAME_END_VIDEO_USAGE", extras);
                    usageLogged = true;
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The host is taken from the context when attached and dropped on detach; menu actions,
        // notices and host messages do nothing while it is null.
        if (getContext() instanceof MenuHost) {
            menuHost = (MenuHost) getContext();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        menuHost = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Any touch on the panel raises it above its siblings; before KitKat, bringToFront needs
        // requestLayout and invalidate to take effect. Returning false lets the children still
        // handle the touch.
        bringToFront();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            requestLayout();
            invalidate();
        }
        return false;
    }

    /**
     * Fires three one-shot particle bursts from relateTo using the leonids ParticleSystem: gold
     * starter flares, flareId items and white flares. Their lifetime grows with count, and the
     * counts are capped. Example: count 80 gives 1300 ms, 80 item flares, 240 starters capped to
     * 220, and 220 / 4 = 55 white flares; count 0 emits nothing.
     */
    final void spawnFlares(final View relateTo, final int count, final int flareId) {
        final long flareDuration;
        if (count > 100) {
            flareDuration = 1450;
        } else if (count > 50) {
            flareDuration = 1300;
        } else if (count > 20) {
            flareDuration = 1150;
        } else {
            flareDuration = 950;
        }

        // allow max 100 flares
        final int flareCount = count > 100 ? 100 : count;
        // Starter flares are three per item, up to 220 in total.
        int specialCount = flareCount * 3;
        if (specialCount > 220) {
            specialCount = 220;
        }
        final int otherCount = specialCount / 4;

        com.plattysoft.leonids.ParticleSystem goldFlareStarter = new
                com.plattysoft.leonids.ParticleSystem(((Activity) this.getContext()),
                specialCount,
                R.drawable.ic_four_flare_gold_48dp, flareDuration);
        goldFlareStarter.setScaleRange(0.6f, 1.2f);
        goldFlareStarter.setSpeedRange(0.1f, 0.25f);
        goldFlareStarter.setRotationSpeedRange(90, 180);
        goldFlareStarter.setFadeOut(175L, new AccelerateInterpolator());
        goldFlareStarter.oneShot(relateTo, specialCount);

        com.plattysoft.leonids.ParticleSystem goldenOrItemFlare = new
                com.plattysoft.leonids.ParticleSystem(((Activity) this.getContext()),
                flareCount,
                flareId, (flareDuration - 100));
        goldenOrItemFlare.setScaleRange(0.3f, 0.7f);
        goldenOrItemFlare.setSpeedRange(0.1f, 0.25f);
        goldenOrItemFlare.setRotationSpeedRange(45, 135);
        goldenOrItemFlare.setFadeOut(200L, new AccelerateInterpolator());
        goldenOrItemFlare.oneShot(relateTo, flareCount);

        com.plattysoft.leonids.ParticleSystem whiteOrXPFlare = new
                com.plattysoft.leonids.ParticleSystem(((Activity) this.getContext()),
                otherCount,
                R.drawable.ic_one_flare_white_48dp, (flareDuration - 50));
        whiteOrXPFlare.setScaleRange(0.5f, 1.0f);
        whiteOrXPFlare.setSpeedRange(0.1f, 0.25f);
        whiteOrXPFlare.setRotationSpeedRange(90, 180);
        whiteOrXPFlare.setFadeOut(175L, new AccelerateInterpolator());
        whiteOrXPFlare.oneShot(relateTo, otherCount);
    }

    /**
     * Plays the sound registered for soundKey through SoundManager, passing vibrationMillis
     * through; no analytics are sent.
     */
    final void playSound(long vibrationMillis, final String soundKey) {
        SoundManager.getInstance(getContext()).playSound(soundKey, vibrationMillis);
    }

    /**
     * Forwards the action to the host, adding a click sound unless the caller says the button
     * already handled one; with no host nothing happens.
     */
    private void onMenuAction(MenuAction action, boolean performedClickAction) {
        if (menuHost != null) {

            if (!performedClickAction) {
                playSound(50, "button_click");
            }

            menuHost.onMenuAction(action);
        }
    }

    /**
     * Builds the reveal and hide sets for targetView. Reveal scales from 0.4 to full size, turns
     * from 20 degrees to 0 and drops from 300 dp above over the duration, while it sways sideways
     * between about -25 and 25 px and fades in over 1.5 times the duration. Hide rises 300 dp over
     * the duration and fades out over 1.5 times it, so its end listener fires after the longer
     * fade, 375 ms for 250.
     */
    final private void buildAnimations(View targetView, long duration) {
        revealAnimator = new AnimatorSet();
        revealAnimator.playTogether(
                ObjectAnimator.ofFloat(targetView, "scaleX", 0.4f, 0.7f, 1.0f).setDuration(duration),
                ObjectAnimator.ofFloat(targetView, "scaleY", 0.4f, 0.7f, 1.0f).setDuration(duration),
                ObjectAnimator.ofFloat(targetView, View.ROTATION, 20f, 0f).setDuration(duration),
                ObjectAnimator.ofFloat(targetView, "translationY", -1 * AppUtils.dpToPx(getContext(), 300), 0).setDuration(duration),
                ObjectAnimator.ofFloat(targetView, "translationX", 0, 0.1f, -25, 0.26f, 25, 0.42f, -25, 0.58f, 25, 0.74f, -25, 0.9f, 1, 0).setDuration(3 * duration / 2),
                ObjectAnimator.ofFloat(targetView, "alpha", 0.0f, 1.0f).setDuration(3 * duration / 2)
        );
        hideAnimator = new AnimatorSet();
        hideAnimator.playTogether(
                ObjectAnimator.ofFloat(targetView, "translationY", 0, -1 * AppUtils.dpToPx(getContext(), 300)).setDuration(duration),
                ObjectAnimator.ofFloat(targetView, "alpha", 1.0f, 0.0f).setDuration(3 * duration / 2)
        );
    }
}
