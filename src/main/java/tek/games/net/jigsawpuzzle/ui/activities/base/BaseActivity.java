/*
 * Wraps every puzzle screen in a shared themed frame: a title bar with coin and star counters,
 * optional reward, booster and sale buttons, an in-layout toast, a please-wait overlay, a
 * speech-bubble hint, a settings menu fragment and particle effects. onCreate inflates the themed
 * layout through the parent's setContentView, then initViews binds the views and wires their
 * clicks. The overridden setContentView then places each subclass layout inside the body
 * container. Public show, hide and refresh methods may be called from any thread and move their
 * work onto the UI thread. Seasonal effects are collected in a list that onPause cancels and
 * empties.
 */
package tek.games.net.jigsawpuzzle.ui.activities.base;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.plattysoft.leonids.ParticleSystem;

import com.wang.avi.AVLoadingIndicatorView;

import app.sound.SoundManager;
import app.progress.GameState;
import app.storage.AppUtils;
import app.storage.ConfigStore;

import java.util.ArrayList;
import java.util.Date;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.AchievementsAndRewardsActivity;
import tek.games.net.jigsawpuzzle.ui.activities.InAppPurchaseActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.activities.menu.CommonSettingsMenuFragment;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.RequestConfirmationDialog;

public class BaseActivity extends FullScreenActivityBase {

    /**
     * Root of the themed layout; the class only touches it to drop its background in onDestroy.
     */
    private FrameLayout mainContainer;
    private RelativeLayout titleContainer;
    private LinearLayout backButtonHolder;
    private LinearLayout titleTextHolder;
    private LinearLayout topRightHolder;
    private LinearLayout topLeftHolder;
    private LinearLayout topMiddleHolder;
    private LinearLayout scoreCoinsHolder;
    private LinearLayout scoreStarsHolder;
    /**
     * Coin and star counters whose text updateScoreLabels compares with GameState; starsLabel also
     * anchors the challenge hint.
     */
    private LabelView coinsLabel;
    private LabelView starsLabel;
    private ImageView titleIcon;
    private LabelView titleText;
    private RelativeLayout bodyContainer;
    private AVLoadingIndicatorView bodyLoadingIndicator;
    /**
     * One bubble shared by the login, challenge and welcome hints; each hint method returns false
     * while it is already showing.
     */
    private SpeechBubbleView speechBubble;
    private CompositeButton appMenuButton;
    private CompositeButton backStackButton;
    private CompositeButton scoreBoosterButton;
    private CompositeButton returningRewardButton;
    private CompositeButton coinSaleButton;
    /**
     * Custom toast drawn inside the themed layout and driven by displayToast's two chained alpha
     * animations rather than by the system toast.
     */
    private FrameLayout toastHolder;
    private LabelView toastMessage;
    private FrameLayout pleaseWaitHolder;
    private LabelView pleaseWaitText;
    private AVLoadingIndicatorView pleaseWaitIndicator;
    /**
     * Created and committed in initViews, so it stays null on an instance whose onCreate returned
     * early.
     */
    public CommonSettingsMenuFragment settingsFragment;

    /**
     * Holds the last dialog built by displayConfirmationDialog; its listener reads this field, so
     * a newer dialog replaces the one the listener sees.
     */
    RequestConfirmationDialog dialog;

    /**
     * Set by initViews and toggled by showTitleBar and hideTitleBar, so each of those two only
     * changes the container's visibility when the flag says it is needed.
     */
    private boolean titleShown = false;
    /**
     * Every seasonal particle system started by showSeasonalAnimation, kept so onPause can cancel
     * them all.
     */
    private ArrayList<ParticleSystem> seasonalEffects = new ArrayList<>();

    /**
     * Resets the button icon and lets the settings fragment animate its menu in, anchored to that
     * button.
     */
    private void showAppMenu(){
        appMenuButton.setImageDrawableResource(R.drawable.ic_settings_white_48dp);
        settingsFragment.animateMenuIn(appMenuButton);
    }
    /**
     * Builds three particle effects from the same view, duration and emission settings and returns
     * them started in the list. The caller must keep the list in seasonalEffects so onPause can
     * reach the effects. The create*Particles methods below follow the same pattern with different
     * drawables, counts and scales.
     */
    private ArrayList<ParticleSystem> createSummerParticles(View view, int rCount, int rDuration, int minAngle, int maxAngle, int emitRate){
        // Each system here gets a fixed pool of particles (4, 6 and 3), emits one per second for
        // rDuration ms, and every particle lives rDuration ms.
        ParticleSystem Bee = new ParticleSystem(this, 4, R.drawable.ic_summer_1_48dp, rDuration);
        Bee.setScaleRange(0.8f, 0.9f);
        Bee.setSpeedModuleAndAngleRange(0.035f,0.06f,minAngle, maxAngle);
        // A very small acceleration at 10 degrees gives a slight drift without visibly speeding
        // particles up.
        Bee.setAcceleration((float) 1e-6, 10);
        // The fade-out lasts the whole lifetime, so each particle dims steadily from the moment it
        // is emitted.
        Bee.setFadeOut(rDuration, new AccelerateInterpolator());
        Bee.emit(view,1, rDuration);

        ParticleSystem Bomb = new ParticleSystem(this, 6, R.drawable.ic_summer_9_48dp, rDuration);
        Bomb.setScaleRange(1f, 1.4f);
        Bomb.setSpeedModuleAndAngleRange(0.025f,0.05f,minAngle, maxAngle);
        Bomb.setAcceleration((float) 1e-6, 10);
        Bomb.setFadeOut(rDuration, new AccelerateInterpolator());
        Bomb.emit(view,1, rDuration);

        ParticleSystem Strawberry = new ParticleSystem(this, 3, R.drawable.ic_summer_6_48dp, rDuration);
        Strawberry.setScaleRange(0.75f, 0.85f);
        Strawberry.setSpeedModuleAndAngleRange(0.035f,0.06f,minAngle, maxAngle);
        Strawberry.setAcceleration((float) 1e-6, 10);
        // Of the three summer systems, only the strawberry spins.
        Strawberry.setRotationSpeedRange(30f, 85f);
        Strawberry.setFadeOut(rDuration, new AccelerateInterpolator());
        Strawberry.emit(view,1, rDuration);

        ArrayList<ParticleSystem> effects = new ArrayList<>();
        effects.add(Bee);
        effects.add(Bomb);
        effects.add(Strawberry);
        return effects;
    }
    private ArrayList<ParticleSystem> createSpringParticles(View view, int rCount, int rDuration, int minAngle, int maxAngle, int emitRate){
        // The pool size is rCount for all three spring systems, and the first one emits at twice
        // emitRate; for the top-right call (rCount 15, emitRate 1) that means 2 per second with at
        // most 15 alive.
        ParticleSystem Rainbow = new ParticleSystem(this, rCount, R.drawable.ic_flower_4_48dp, rDuration);
        Rainbow.setScaleRange(1f, 1.3f);
        Rainbow.setSpeedModuleAndAngleRange(0.04f,0.06f,minAngle, maxAngle);
        Rainbow.setAcceleration((float) 1e-6, 10);
        Rainbow.setFadeOut(rDuration, new AccelerateInterpolator());
        Rainbow.emit(view,emitRate*2, rDuration);

        ParticleSystem BellFlower = new ParticleSystem(this, rCount, R.drawable.ic_flower_2_48dp, rDuration);
        BellFlower.setScaleRange(0.6f, 0.8f);
        BellFlower.setSpeedModuleAndAngleRange(0.05f,0.085f,minAngle, maxAngle);
        BellFlower.setRotationSpeedRange(30f, 85f);
        BellFlower.setAcceleration((float) 1e-6, 10);
        BellFlower.setFadeOut(rDuration, new AccelerateInterpolator());
        BellFlower.emit(view,emitRate, rDuration);

        ParticleSystem PurpleFlower = new ParticleSystem(this, rCount, R.drawable.ic_flower_1_48dp, rDuration);
        PurpleFlower.setScaleRange(0.5f, 0.7f);
        PurpleFlower.setSpeedModuleAndAngleRange(0.045f,0.075f,minAngle, maxAngle);
        PurpleFlower.setRotationSpeedRange(30f, 85f);
        PurpleFlower.setAcceleration((float) 1e-6, 10);
        PurpleFlower.setFadeOut(rDuration, new AccelerateInterpolator());
        PurpleFlower.emit(view,1, rDuration);

        ArrayList<ParticleSystem> effects = new ArrayList<>();
        effects.add(Rainbow);
        effects.add(BellFlower);
        effects.add(PurpleFlower);
        return effects;
    }
    private ArrayList<ParticleSystem> createValentineParticles(View view, int rCount, int rDuration, int minAngle, int maxAngle, int emitRate){
        // The first system uses a fixed pool of 4 at one per second, while the other two follow
        // rCount and emitRate.
        ParticleSystem Crystal = new ParticleSystem(this, 4, R.drawable.ic_love_2_48dp, rDuration);
        Crystal.setScaleRange(0.9f, 1.2f);
        Crystal.setSpeedModuleAndAngleRange(0.035f,0.055f,minAngle, maxAngle);
        Crystal.setAcceleration((float) 1e-6, 10);
        Crystal.setFadeOut(rDuration, new AccelerateInterpolator());
        Crystal.emit(view,1, rDuration);

        ParticleSystem Rose = new ParticleSystem(this, rCount, R.drawable.ic_rose_2_48dp, rDuration);
        Rose.setScaleRange(0.7f, 0.9f);
        Rose.setSpeedModuleAndAngleRange(0.045f,0.085f,minAngle, maxAngle);
        Rose.setRotationSpeedRange(30f, 85f);
        Rose.setAcceleration((float) 1e-6, 10);
        Rose.setFadeOut(rDuration, new AccelerateInterpolator());
        Rose.emit(view,emitRate, rDuration);

        ParticleSystem BuckeyeLeaf = new ParticleSystem(this, rCount, R.drawable.ic_rose_1_48dp, rDuration);
        BuckeyeLeaf.setScaleRange(0.5f, 0.7f);
        BuckeyeLeaf.setSpeedModuleAndAngleRange(0.045f,0.075f,minAngle, maxAngle);
        BuckeyeLeaf.setRotationSpeedRange(30f, 85f);
        BuckeyeLeaf.setAcceleration((float) 1e-6, 10);
        BuckeyeLeaf.setFadeOut(rDuration, new AccelerateInterpolator());
        BuckeyeLeaf.emit(view,emitRate, rDuration);

        ArrayList<ParticleSystem> effects = new ArrayList<>();
        effects.add(Crystal);
        effects.add(Rose);
        effects.add(BuckeyeLeaf);
        return effects;
    }
    private ArrayList<ParticleSystem> createSnowParticles(View view, int rCount, int rDuration, int minAngle, int maxAngle, int emitRate){
        // All three snow systems use the same 0.2–0.3 scale and rotation; with the top-middle call
        // (rCount 30, rate 3, 8000 ms) each system would reach 24 live particles, under its 30
        // cap.
        ParticleSystem SnowBall = new ParticleSystem(this, rCount, R.drawable.ic_snow_flake_3_48dp, rDuration);
        SnowBall.setScaleRange(0.2f, 0.3f);
        SnowBall.setSpeedModuleAndAngleRange(0.03f,0.05f,minAngle, maxAngle);
        SnowBall.setRotationSpeedRange(30f, 85f);
        SnowBall.setAcceleration((float) 1e-6, 10);
        SnowBall.setFadeOut(rDuration, new AccelerateInterpolator());
        SnowBall.emit(view,emitRate, rDuration);

        ParticleSystem SnowFlower = new ParticleSystem(this, rCount, R.drawable.ic_snow_flake_4_48dp, rDuration);
        SnowFlower.setScaleRange(0.2f, 0.3f);
        SnowFlower.setSpeedModuleAndAngleRange(0.03f,0.06f,minAngle, maxAngle);
        SnowFlower.setRotationSpeedRange(30f, 85f);
        SnowFlower.setAcceleration((float) 1e-6, 10);
        SnowFlower.setFadeOut(rDuration, new AccelerateInterpolator());
        SnowFlower.emit(view,emitRate, rDuration);

        ParticleSystem SnowFlake = new ParticleSystem(this, rCount, R.drawable.ic_snow_flake_1_48dp, rDuration);
        SnowFlake.setScaleRange(0.2f, 0.3f);
        SnowFlake.setSpeedModuleAndAngleRange(0.03f,0.05f,minAngle, maxAngle);
        SnowFlake.setRotationSpeedRange(30f, 85f);
        SnowFlake.setAcceleration((float) 1e-6, 10);
        SnowFlake.setFadeOut(rDuration, new AccelerateInterpolator());
        SnowFlake.emit(view,emitRate, rDuration);

        ArrayList<ParticleSystem> effects = new ArrayList<>();
        effects.add(SnowBall);
        effects.add(SnowFlower);
        effects.add(SnowFlake);
        return effects;
    }
    private ArrayList<ParticleSystem> createThanksgivingParticles(View view, int rCount, int rDuration, int minAngle, int maxAngle, int emitRate){
        // The leaf system emits at twice emitRate, the turkey has a fixed pool of 2 and emits one
        // per second, and the third system emits one per second from an rCount pool.
        ParticleSystem BuckeyeLeaf = new ParticleSystem(this, rCount, R.drawable.ic_leaf_6_48dp, rDuration);
        BuckeyeLeaf.setScaleRange(0.65f, 0.7f);
        BuckeyeLeaf.setSpeedModuleAndAngleRange(0.03f,0.07f,minAngle, maxAngle);
        BuckeyeLeaf.setRotationSpeedRange(30f, 85f);
        BuckeyeLeaf.setAcceleration((float) 1e-6, 10);
        BuckeyeLeaf.setFadeOut(rDuration, new AccelerateInterpolator());
        BuckeyeLeaf.emit(view,emitRate*2, rDuration);

        ParticleSystem Turkey = new ParticleSystem(this, 2, R.drawable.ic_turkey_3_48dp, rDuration);
        Turkey.setScaleRange(1.05f, 1.45f);
        Turkey.setSpeedModuleAndAngleRange(0.04f,0.075f,minAngle, maxAngle);
        Turkey.setAcceleration((float) 1e-6, 10);
        Turkey.setFadeOut(rDuration, new AccelerateInterpolator());
        Turkey.emit(view,1, rDuration);

        ParticleSystem Pomegranate = new ParticleSystem(this, rCount, R.drawable.ic_pumpkin_3_48dp, rDuration);
        Pomegranate.setScaleRange(0.5f, 0.6f);
        Pomegranate.setSpeedModuleAndAngleRange(0.04f,0.07f,minAngle, maxAngle);
        Pomegranate.setRotationSpeedRange(30f, 85f);
        Pomegranate.setAcceleration((float) 1e-6, 10);
        Pomegranate.setFadeOut(rDuration, new AccelerateInterpolator());
        Pomegranate.emit(view,1, rDuration);

        ArrayList<ParticleSystem> effects = new ArrayList<>();
        effects.add(BuckeyeLeaf);
        effects.add(Turkey);
        effects.add(Pomegranate);
        return effects;
    }
    private ArrayList<ParticleSystem> createXmasParticles(View view, int rCount, int rDuration, int minAngle, int maxAngle, int emitRate){
        // The two snowflake systems emit at twice emitRate, and the gift system emits one per
        // second.
        ParticleSystem SnowBall = new ParticleSystem(this, rCount, R.drawable.ic_snow_flake_3_48dp, rDuration);
        SnowBall.setScaleRange(0.2f, 0.4f);
        SnowBall.setSpeedModuleAndAngleRange(0.03f,0.05f,minAngle, maxAngle);
        SnowBall.setRotationSpeedRange(30f, 85f);
        SnowBall.setAcceleration((float) 1e-6, 10);
        SnowBall.setFadeOut(rDuration, new AccelerateInterpolator());
        SnowBall.emit(view,emitRate*2, rDuration);

        ParticleSystem SnowFlower = new ParticleSystem(this, rCount, R.drawable.ic_snow_flake_4_48dp, rDuration);
        SnowFlower.setScaleRange(0.2f, 0.4f);
        SnowFlower.setSpeedModuleAndAngleRange(0.03f,0.06f,minAngle, maxAngle);
        SnowFlower.setRotationSpeedRange(30f, 85f);
        SnowFlower.setAcceleration((float) 1e-6, 10);
        SnowFlower.setFadeOut(rDuration, new AccelerateInterpolator());
        SnowFlower.emit(view,emitRate*2, rDuration);

        ParticleSystem Gift1 = new ParticleSystem(this, rCount, R.drawable.ic_xmas_7_48dp, rDuration);
        Gift1.setScaleRange(0.75f, 0.85f);
        Gift1.setSpeedModuleAndAngleRange(0.03f,0.06f,minAngle, maxAngle);
        Gift1.setRotationSpeedRange(30f, 85f);
        Gift1.setAcceleration((float) 1e-6, 10);
        Gift1.setFadeOut(rDuration, new AccelerateInterpolator());
        Gift1.emit(view,1, rDuration);

        ArrayList<ParticleSystem> effects = new ArrayList<>();
        effects.add(SnowBall);
        effects.add(SnowFlower);
        effects.add(Gift1);
        return effects;
    }
    private ArrayList<ParticleSystem> createHalloweenParticles(View view, int rCount, int rDuration, int minAngle, int maxAngle, int emitRate){
        // The witch and pumpkin systems have fixed pools (2 and 6) at one per second, and the leaf
        // system takes rCount at twice emitRate.
        ParticleSystem Witch = new ParticleSystem(this, 2, R.drawable.ic_witch_2_48dp, rDuration);
        Witch.setScaleRange(1.25f, 1.6f);
        Witch.setSpeedModuleAndAngleRange(0.03f,0.06f,minAngle, maxAngle);
        Witch.setAcceleration((float) 1e-6, 10);
        Witch.setFadeOut(rDuration, new AccelerateInterpolator());
        Witch.emit(view,1, rDuration);

        ParticleSystem Pumpkin = new ParticleSystem(this, 6, R.drawable.ic_pumpkin_1_48dp, rDuration);
        Pumpkin.setScaleRange(0.5f, 0.65f);
        Pumpkin.setSpeedModuleAndAngleRange(0.03f,0.06f,minAngle, maxAngle);
        Pumpkin.setAcceleration((float) 1e-6, 10);
        Pumpkin.setFadeOut(rDuration, new AccelerateInterpolator());
        Pumpkin.emit(view,1, rDuration);

        ParticleSystem Evil = new ParticleSystem(this, rCount, R.drawable.ic_leaf_6_48dp, rDuration);
        Evil.setScaleRange(0.5f, 0.65f);
        Evil.setSpeedModuleAndAngleRange(0.03f,0.07f,minAngle, maxAngle);
        Evil.setRotationSpeedRange(30f, 85f);
        Evil.setAcceleration((float) 1e-6, 10);
        Evil.setFadeOut(rDuration, new AccelerateInterpolator());
        Evil.emit(view,emitRate*2, rDuration);

        ArrayList<ParticleSystem> effects = new ArrayList<>();
        effects.add(Witch);
        effects.add(Pumpkin);
        effects.add(Evil);
        return effects;
    }
    private ArrayList<ParticleSystem> createLeafParticles(View view, int rCount, int rDuration, int minAngle, int maxAngle, int emitRate){
        // The three leaf systems share every setting and differ only in drawable, so each emits at
        // emitRate from its own rCount pool.
        ParticleSystem MapleLeaf = new ParticleSystem(this, rCount, R.drawable.ic_leaf_7_48dp, rDuration);
        MapleLeaf.setScaleRange(0.55f, 0.65f);
        MapleLeaf.setSpeedModuleAndAngleRange(0.03f,0.07f,minAngle, maxAngle);
        MapleLeaf.setRotationSpeedRange(30f, 85f);
        MapleLeaf.setAcceleration((float) 1e-6, 10);
        MapleLeaf.setFadeOut(rDuration, new AccelerateInterpolator());
        MapleLeaf.emit(view,emitRate, rDuration);

        ParticleSystem BuckeyeLeaf = new ParticleSystem(this, rCount, R.drawable.ic_leaf_6_48dp, rDuration);
        BuckeyeLeaf.setScaleRange(0.55f, 0.65f);
        BuckeyeLeaf.setSpeedModuleAndAngleRange(0.03f,0.07f,minAngle, maxAngle);
        BuckeyeLeaf.setRotationSpeedRange(30f, 85f);
        BuckeyeLeaf.setAcceleration((float) 1e-6, 10);
        BuckeyeLeaf.setFadeOut(rDuration, new AccelerateInterpolator());
        BuckeyeLeaf.emit(view,emitRate, rDuration);

        ParticleSystem ElmTree = new ParticleSystem(this, rCount, R.drawable.ic_leaf_4_48dp, rDuration);
        ElmTree.setScaleRange(0.55f, 0.65f);
        ElmTree.setSpeedModuleAndAngleRange(0.03f,0.07f,minAngle, maxAngle);
        ElmTree.setRotationSpeedRange(30f, 85f);
        ElmTree.setAcceleration((float) 1e-6, 10);
        ElmTree.setFadeOut(rDuration, new AccelerateInterpolator());
        ElmTree.emit(view,emitRate, rDuration);

        ArrayList<ParticleSystem> effects = new ArrayList<>();
        effects.add(MapleLeaf);
        effects.add(BuckeyeLeaf);
        effects.add(ElmTree);
        return effects;
    }
    private ArrayList<ParticleSystem> createNewYearParticles(View view, int rCount, int rDuration, int minAngle, int maxAngle, int emitRate){
        // The balloon system has a fixed pool of 4 at one per second, and both flare systems emit
        // at twice emitRate with rotation.
        ParticleSystem Balloon = new ParticleSystem(this, 4, R.drawable.ic_balloon_1_48dp, rDuration);
        Balloon.setScaleRange(1.2f, 1.6f);
        Balloon.setSpeedModuleAndAngleRange(0.03f,0.055f,minAngle, maxAngle);
        Balloon.setAcceleration((float) 1e-6, 10);
        Balloon.setFadeOut(rDuration, new AccelerateInterpolator());
        Balloon.emit(view,1, rDuration);

        ParticleSystem FireWorks = new ParticleSystem(this, rCount, R.drawable.ic_one_flare_gold_48dp, rDuration);
        FireWorks.setScaleRange(0.5f, 0.85f);
        FireWorks.setSpeedModuleAndAngleRange(0.05f,0.085f,minAngle, maxAngle);
        FireWorks.setRotationSpeedRange(40f, 80f);
        FireWorks.setAcceleration((float) 1e-6, 10);
        FireWorks.setFadeOut(rDuration, new AccelerateInterpolator());
        FireWorks.emit(view,emitRate*2, rDuration);

        ParticleSystem FireWorks2 = new ParticleSystem(this, rCount, R.drawable.ic_one_flare_white_48dp, rDuration);
        FireWorks2.setScaleRange(0.5f, 0.85f);
        FireWorks2.setSpeedModuleAndAngleRange(0.05f,0.085f,minAngle, maxAngle);
        FireWorks2.setRotationSpeedRange(40f, 80f);
        FireWorks2.setAcceleration((float) 1e-6, 10);
        FireWorks2.setFadeOut(rDuration, new AccelerateInterpolator());
        FireWorks2.emit(view,emitRate*2, rDuration);

        ArrayList<ParticleSystem> effects = new ArrayList<>();
        effects.add(Balloon);
        effects.add(FireWorks);
        effects.add(FireWorks2);
        return effects;
    }
    /**
     * Must run after the themed layout is set, because every lookup here reads views from that
     * layout. The same click pattern follows for each counter or button: a click sound, a short
     * fade-in from 0.2 alpha, then the action.
     */
    private void initViews() {
        mainContainer = findViewById(R.id.pnlMainContainer);
        titleContainer = findViewById(R.id.titleContainer);
        bodyContainer = findViewById(R.id.bodyContainer);
        appMenuButton = findViewById(R.id.btnAppMenu);
        backStackButton = findViewById(R.id.btnBackStack);
        scoreBoosterButton = findViewById(R.id.btnScoreBooster);
        returningRewardButton = findViewById(R.id.btnReturningReward);
        coinSaleButton = findViewById(R.id.btnCoinSale);
        toastHolder = findViewById(R.id.pnlCustomToastHolder);
        toastMessage = findViewById(R.id.lblToastMessage);
        titleTextHolder = findViewById(R.id.pnlTitleTextHolder);
        topRightHolder = findViewById(R.id.pnlTopRightHolder);
        topLeftHolder = findViewById(R.id.pnlTopLeftHolder);
        topMiddleHolder = findViewById(R.id.pnlTopMiddleHolder);
        scoreCoinsHolder = findViewById(R.id.pnlScoreCoinsHolder);
        scoreStarsHolder = findViewById(R.id.pnlScoreStarsHolder);
        coinsLabel = findViewById(R.id.lblGameCoins);
        starsLabel = findViewById(R.id.lblGameStars);
        backButtonHolder = findViewById(R.id.pnlBtnBackHolder);
        titleIcon = findViewById(R.id.imgTitleIcon);
        titleText = findViewById(R.id.txtTitleText);
        bodyLoadingIndicator = findViewById(R.id.loadingIndicator);
        speechBubble = findViewById(R.id.speechBubbleView);
        pleaseWaitHolder = findViewById(R.id.pnlParentPleaseWaitHolder);
        pleaseWaitText = findViewById(R.id.txtPleaseWaitParent);
        pleaseWaitIndicator = findViewById(R.id.pleaseWaitIndicatorParent);
        // The settings menu fragment receives the full-screen flag from the parent class and is
        // placed in its holder within the themed layout.
        settingsFragment = CommonSettingsMenuFragment.newInstance(super.isFullScreen());
        // The fragment is placed with replace, so a repeated initViews would swap out the previous
        // fragment instead of adding another one.
        FragmentTransaction  transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.settingsMenuFragmentHolder, settingsFragment);
        transaction.commit();

        appMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showAppMenu();
            }
        });

        // Resets the arrow icon and then goes through this class's onBackPressed, which skips the
        // call while the activity is finishing.
        backStackButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                playSound(50, "button_click");
                backStackButton.setImageDrawableResource(R.drawable.ic_keyboard_arrow_left_white_48dp);
                onBackPressed();
            }
        });

        // The coins counter opens the purchase screen without the discount extra; the sale button
        // below opens it with the extra.
        scoreCoinsHolder.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                playSound(50, "button_click");
                AlphaAnimation mAnim = new AlphaAnimation(0.2F, 1F);
                mAnim.setDuration(300);
                scoreCoinsHolder.startAnimation(mAnim);
                openInAppPurchase(false);
            }
        });

        scoreStarsHolder.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                playSound(50, "button_click");
                AlphaAnimation mAnim = new AlphaAnimation(0.2F, 1F);
                mAnim.setDuration(300);
                scoreStarsHolder.startAnimation(mAnim);
                openAchievements();
            }
        });

        // The booster button only shows an informational toast; whether it is visible at all is
        // decided by updateBoosterButton.
        scoreBoosterButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                playSound(50, "button_click");
                AlphaAnimation mAnim = new AlphaAnimation(0.2F, 1F);
                mAnim.setDuration(300);
                scoreBoosterButton.startAnimation(mAnim);
                showToastRes(R.string.booster_notification_toast);
            }
        });

        coinSaleButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                playSound(50, "button_click");
                AlphaAnimation mAnim = new AlphaAnimation(0.2F, 1F);
                mAnim.setDuration(300);
                coinSaleButton.startAnimation(mAnim);
                openInAppPurchase(true);
            }
        });

        // The optional buttons and the title parts start hidden; setTitleIcon, setTitleText,
        // updateSaleButton and the refresh methods reveal them later.
        scoreBoosterButton.setVisibility(View.GONE);
        returningRewardButton.setVisibility(View.GONE);
        coinSaleButton.setVisibility(View.GONE);
        titleTextHolder.setVisibility(View.GONE);
        titleIcon.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        // Marked shown here, so showTitleBar does nothing until hideTitleBar has cleared the flag.
        titleShown = true;
        // initViews runs on the UI thread from onCreate, so this call updates the booster button
        // immediately and without animation.
        refreshBoosterButton(false);
        // Posted so it runs after the current onCreate work, by which time subclass code may
        // already have made the title visible.
        titleTextHolder.post(new Runnable() {
            @Override public void run() {
                alignTitleText();
            }
        });
    }

    /**
     * Pads the title so its content is centred across the whole title container rather than in the
     * space left after the back button; it does nothing while the holder is hidden.
     */
    private void alignTitleText(){
        if(titleTextHolder.getVisibility() == View.VISIBLE){
            int backHolderW = backButtonHolder.getWidth();
            int titleContW = titleContainer.getWidth();
            int contentAllW = titleIcon.getWidth() + titleText.getWidth();
            int contentOfsW = AppUtils.dpToPx(this, 3);
            int offSet = contentOfsW * 2;
            // Example: a container of 400 px and content of 100 px give 150; with a 60 px back
            // holder the left padding becomes 90. With a 200 px back holder, 150 is not larger, so
            // the padding falls back to twice the 3 dp margin.
            if (backHolderW > 0 && titleContW > 0 && contentAllW > 0){
                int expectedWidth = (titleContW - contentAllW) / 2;
                if (expectedWidth > backHolderW){
                    expectedWidth = (expectedWidth - backHolderW);
                }
                else{
                    expectedWidth = offSet;
                }
                titleTextHolder.setPadding(expectedWidth, 0, contentOfsW, 0);
            }
            else{
                // If any width is still zero, the views have not been measured yet, so the code
                // falls back to plain centring instead of padding.
                titleTextHolder.setGravity(Gravity.CENTER);
            }
        }
    }
    /**
     * Fades the label to 0.1 alpha over 300 ms. The new text is applied only when that fade ends,
     * then the label fades back in and shimmers once, so the number changes while it is nearly
     * invisible.
     */
    private void animateLabelText(final LabelView labelToAnimate, final String newText){
        if(labelToAnimate != null){
            AlphaAnimation mAnimArea = new AlphaAnimation(1F, 0.1F);
            mAnimArea.setDuration(300);
            labelToAnimate.startAnimation(mAnimArea);
            mAnimArea.setAnimationListener(new Animation.AnimationListener(){
                @Override public void onAnimationStart(Animation anim) {}
                @Override public void onAnimationEnd(Animation anim) {
                    labelToAnimate.setText(newText);
                    AlphaAnimation mNewArea = new AlphaAnimation(0.1F, 1F);
                    mNewArea.setDuration(300);
                    labelToAnimate.startAnimation(mNewArea);
                    labelToAnimate.startShimmer(1, 750,50, ContextCompat.getColor(BaseActivity.this, R.color.colorShimmer));
                }
                @Override public void onAnimationRepeat(Animation anim) {}
            });
        }
    }
    /**
     * Does nothing until GameState has loaded, and also when onCreate skipped inflating the views,
     * because coinsLabel is then null.
     */
    private void updateScoreLabels(boolean animate){
        if (coinsLabel != null && GameState.isLoaded()){
            String newLblCoin = String.valueOf(GameState.getInstance(this).getCoins()), newLblStars = String.valueOf(GameState.getInstance(this).getStars());
            String currentText = coinsLabel.getText().toString(), currentStars = starsLabel.getText().toString();
            // Comparing the current text first avoids re-animating unchanged values. For example,
            // coins going from "120" to "150" with stars unchanged animates only the coins label.
            if (!currentText.equalsIgnoreCase(newLblCoin) || !currentStars.equalsIgnoreCase(newLblStars)){
                if(animate){
                    if (!currentText.equalsIgnoreCase(newLblCoin)){
                        animateLabelText(coinsLabel, newLblCoin);
                    }
                    if(!currentStars.equalsIgnoreCase(newLblStars)){
                        animateLabelText(starsLabel, newLblStars);
                    }
                }
                else{
                    coinsLabel.setText(newLblCoin);
                    starsLabel.setText(newLblStars);
                }
            }
        }
    }

    /**
     * Only PuzzleListActivity shows the booster button, and the stored "hasActiveRewardBooster"
     * flag decides whether it is visible; on other screens it stays as initViews left it.
     */
    private void updateBoosterButton(boolean animate){
        if (scoreBoosterButton != null){
            if(this instanceof PuzzleListActivity){
                ConfigStore store = ConfigStore.getInstance(this);
                if(store.getBoolean("hasActiveRewardBooster", false)){
                    // The fade-in only runs when the button is not already visible, so repeated
                    // refreshes with animate set do not flicker; the frame animation is started in
                    // both paths.
                    if(animate && scoreBoosterButton.getVisibility() != View.VISIBLE){
                        AlphaAnimation mAnim = new AlphaAnimation(0F, 1F);
                        mAnim.setDuration(300);
                        scoreBoosterButton.startAnimation(mAnim);
                        scoreBoosterButton.setVisibility(View.VISIBLE);
                        scoreBoosterButton.startFrameAnimation();
                    }
                    else{
                        scoreBoosterButton.setVisibility(View.VISIBLE);
                        scoreBoosterButton.startFrameAnimation();
                    }
                }
                else{
                    // When hiding with animation, the button is set to GONE and its frame
                    // animation stopped only when the 300 ms fade ends.
                    if(animate && scoreBoosterButton.getVisibility() != View.GONE){
                        AlphaAnimation mAnim = new AlphaAnimation(1F, 0.1F);
                        mAnim.setDuration(300);
                        scoreBoosterButton.startAnimation(mAnim);
                        mAnim.setAnimationListener(new Animation.AnimationListener(){
                            @Override public void onAnimationStart(Animation anim) {}
                            @Override public void onAnimationRepeat(Animation anim) {}
                            @Override public void onAnimationEnd(Animation anim) {
                                scoreBoosterButton.setVisibility(View.GONE);
                                scoreBoosterButton.stopFrameAnimation();
                            }
                        });
                    }
                    else{
                        scoreBoosterButton.setVisibility(View.GONE);
                        scoreBoosterButton.stopFrameAnimation();
                    }
                }
            }
        }
    }

    /**
     * Like the booster button, this acts only on PuzzleListActivity. VISIBLE installs a click
     * wrapper around the caller's listener and reveals the button; any other value removes the
     * click handler and hides it.
     */
    private void updateReturningReward(final int visibility, final View.OnClickListener listener, boolean animate, boolean force){
        if (returningRewardButton != null){
            if(this instanceof PuzzleListActivity){
                if(visibility == View.VISIBLE){
                    // The wrapper adds the click sound and flash; a null listener still gives that
                    // feedback but triggers no action.
                    returningRewardButton.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            playSound(50, "button_click");
                            AlphaAnimation mAnim = new AlphaAnimation(0.2F, 1F);
                            mAnim.setDuration(300);
                            returningRewardButton.startAnimation(mAnim);
                            if(listener != null) listener.onClick(v);
                        }
                    });

                    if(animate && returningRewardButton.getVisibility() != View.VISIBLE){
                        AlphaAnimation mAnim = new AlphaAnimation(0F, 1F);
                        mAnim.setDuration(300);
                        mAnim.setAnimationListener(new Animation.AnimationListener(){
                            @Override public void onAnimationStart(Animation anim) {}
                            @Override public void onAnimationRepeat(Animation anim) {}
                            @Override public void onAnimationEnd(Animation anim) {
                                // The visibility is checked again when the fade-in ends because a
                                // hide may have happened during the 300 ms. The reward sound and a
                                // 4-particle, 950 ms reward burst then play only if the button is
                                // still shown.
                                if (returningRewardButton.getVisibility() == View.VISIBLE){
                                    playSound(50, "daily_reward_offered");
                                    playDailyRewardEffect(returningRewardButton, 4, 950);
                                }
                            }
                        });
                        returningRewardButton.startAnimation(mAnim);
                        returningRewardButton.setVisibility(View.VISIBLE);
                        returningRewardButton.startFrameAnimation();
                    }
                    else{
                        returningRewardButton.setVisibility(View.VISIBLE);
                        returningRewardButton.startFrameAnimation();
                    }
                }
                else{
                    // The click handler is removed before any fade-out, so the button cannot be
                    // clicked while it disappears.
                    returningRewardButton.setOnClickListener(null);
                    if(animate && returningRewardButton.getVisibility() != View.GONE){
                        AlphaAnimation mAnim = new AlphaAnimation(1F, 0.1F);
                        mAnim.setDuration(300);
                        returningRewardButton.startAnimation(mAnim);
                        mAnim.setAnimationListener(new Animation.AnimationListener(){
                            @Override public void onAnimationStart(Animation anim) {}
                            @Override public void onAnimationRepeat(Animation anim) {}
                            @Override public void onAnimationEnd(Animation anim) {
                                returningRewardButton.setVisibility(View.GONE);
                                returningRewardButton.stopFrameAnimation();
                            }
                        });
                    }
                    else{
                        returningRewardButton.setVisibility(View.GONE);
                        returningRewardButton.stopFrameAnimation();
                    }
                }
            }
        }
    }
    /**
     * Builds a one-button confirmation dialog showing the message. The callback only ever receives
     * Boolean.TRUE.
     */
    private void displayConfirmationDialog(String message, final ValueCallback callBack) {
        dialog = new RequestConfirmationDialog(this, true, new RequestConfirmationDialog.ConfirmationListener() {
            @Override public void onDismissed() {
                if (callBack != null) callBack.onResult(Boolean.TRUE);
            }
            @Override public void onResponse(String value) {
                // A response dismisses the stored dialog; the callback is reported from
                // onDismissed, and from here only when no dialog is stored.
                if (dialog != null) {
                    dialog.dismiss();
                } else if (callBack != null) {
                    callBack.onResult(Boolean.TRUE);
                }
            }
        });
        dialog.setContent(-1, -1, -1, R.string.ok_with_space, R.drawable.ic_check_gold_48dp, -1, -1, -1, -1);
        dialog.setQuestionText(message);
        dialog.show();
    }
    /**
     * Shows the message by fading the holder in over 500 ms. When that ends, a second alpha
     * animation runs for duration ms, and the holder is set to GONE when it finishes. A new call
     * restarts both animations on the same holder.
     */
    private void displayToast(String message, final long duration){
        toastMessage.setText(message);
        AlphaAnimation mAnim = new AlphaAnimation(0F, 1F);
        mAnim.setDuration(500);
        toastHolder.startAnimation(mAnim);
        toastHolder.setVisibility(View.VISIBLE);
        mAnim.setAnimationListener(new Animation.AnimationListener(){
            @Override public void onAnimationStart(Animation anim) {}
            @Override public void onAnimationRepeat(Animation anim) {}
            @Override public void onAnimationEnd(Animation anim) {
                AlphaAnimation mAnim2 = new AlphaAnimation(2.5F, 0F);
                mAnim2.setDuration(duration);
                toastHolder.startAnimation(mAnim2);
                mAnim2.setAnimationListener(new Animation.AnimationListener(){
                    @Override public void onAnimationStart(Animation anim) {}
                    @Override public void onAnimationRepeat(Animation anim) {}
                    @Override public void onAnimationEnd(Animation anim) {
                        toastHolder.setVisibility(View.GONE);
                    }
                });
            }
        });
    }
    /**
     * True when the calling thread's looper is the main looper; the public show, hide and refresh
     * methods use this to decide whether to run directly or post through runOnUiThread.
     */
    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Plays the sound keyed by soundKey, with a vibration of vibrationMillis.
     */
    public void playSound(long vibrationMillis, String soundKey){
        SoundManager.getInstance(this).playSound(soundKey, vibrationMillis);
    }

    /**
     * May be called from any thread; off the main thread the update is posted, so the labels
     * change later rather than before this returns.
     */
    public void refreshScoreLabels(final boolean animate){
        if(isMainThread())
            updateScoreLabels(animate);
        else{
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    updateScoreLabels(animate);
                }
            });
        }
    }

    public void refreshBoosterButton(final boolean animate){
        if(isMainThread())
            updateBoosterButton(animate);
        else{
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    updateBoosterButton(animate);
                }
            });
        }
    }

    /**
     * Applies the visibility directly without a thread check, so it must be called on the UI
     * thread.
     */
    public void setBackStackVisibility(int visibility) {
        backStackButton.setVisibility(visibility);
    }

    /**
     * Thread-safe entry point for updateReturningReward; all four arguments are captured as finals
     * so the posted runnable sees the same values.
     */
    public void refreshReturningReward(final int visibility, final View.OnClickListener listener, final boolean animate, final boolean force){
        if(isMainThread())
            updateReturningReward(visibility, listener, animate, force);
        else{
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    updateReturningReward(visibility, listener, animate, force);
                }
            });
        }
    }

    /**
     * A value of -1 hides only the icon. The holder is made visible when an icon is set, but it is
     * never hidden here, so the title text can remain.
     */
    public void setTitleIcon(int drawableRes){
        if(drawableRes != -1){
            titleIcon.setImageResource(drawableRes);
            titleIcon.setVisibility(View.VISIBLE);
            titleTextHolder.setVisibility(View.VISIBLE);
        }
        else{
            titleIcon.setVisibility(View.GONE);
        }
    }

    public void setTitleTextRes(int textRes){
        if(textRes != -1){
            titleText.setText(textRes);
            titleText.setVisibility(View.VISIBLE);
            titleTextHolder.setVisibility(View.VISIBLE);
        }
        else{
            titleText.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty message hides the text view, in the same way -1 does in setTitleTextRes.
     */
    public void setTitleText(String message){
        if(message != null && message.length() > 0){
            titleText.setText(message);
            titleText.setVisibility(View.VISIBLE);
            titleTextHolder.setVisibility(View.VISIBLE);
        }
        else{
            titleText.setVisibility(View.GONE);
        }
    }

    /**
     * Three one-shot bursts of count particles each from the view's position. For duration 1000,
     * the gold and white flares live 950 ms and the booster icons live the full 1000 ms.
     */
    public void playFlareEffect(View view, int count, long duration){
        long totalDuration = duration - 50;

        ParticleSystem Flare1 = new ParticleSystem(this, count, R.drawable.ic_four_flare_gold_48dp, totalDuration);
        Flare1.setScaleRange(0.6f, 1.2f);
        Flare1.setSpeedRange(0.1f, 0.25f);
        Flare1.setRotationSpeedRange(90f, 180f);
        Flare1.setFadeOut(175, new AccelerateInterpolator());
        Flare1.oneShot(view, count);

        ParticleSystem Flare2 = new ParticleSystem(this, count, R.drawable.ic_reward_booster_alt_on_96dp, duration);
        Flare2.setScaleRange(0.2f, 0.5f);
        Flare2.setSpeedRange(0.1f, 0.25f);
        Flare2.setRotationSpeedRange(45f, 135f);
        Flare2.setFadeOut(200, new AccelerateInterpolator());
        Flare2.oneShot(view, count);

        ParticleSystem Flare3 = new ParticleSystem(this, count, R.drawable.ic_one_flare_white_48dp, totalDuration);
        Flare3.setScaleRange(0.5f, 1f);
        Flare3.setSpeedRange(0.1f, 0.25f);
        Flare3.setRotationSpeedRange(90f, 180f);
        Flare3.setFadeOut(175, new AccelerateInterpolator());
        Flare3.oneShot(view, count);
    }

    /**
     * Integer division sets the smaller bursts. For example, count 12 gives 4 coins and 3 white
     * flares; a count below 3 gives no coins, and below 4 no white flares. Coins live duration
     * minus 100 ms and white flares duration minus 50 ms.
     */
    public void playCoinFlareEffect(View view, int count, long duration, boolean addCollect){
        int cCount = count / 3;
        int fCount = count / 4;

        ParticleSystem exp1 = new ParticleSystem(this, count, R.drawable.ic_four_flare_gold_48dp, duration);
        exp1.setScaleRange(0.6f, 1.2f);
        exp1.setSpeedRange(0.1f, 0.25f);
        exp1.setRotationSpeedRange(90f, 180f);
        exp1.setFadeOut(175, new AccelerateInterpolator());
        exp1.oneShot(view, count);

        ParticleSystem exp2 = new ParticleSystem(this, cCount, R.drawable.ic_puzzle_gold_coin_alt_48dp, duration - 100);
        exp2.setScaleRange(0.2f, 0.5f);
        exp2.setSpeedRange(0.1f, 0.25f);
        exp2.setRotationSpeedRange(45f, 135f);
        exp2.setFadeOut(200, new AccelerateInterpolator());
        exp2.oneShot(view, cCount);

        ParticleSystem exp3 = new ParticleSystem(this, fCount, R.drawable.ic_one_flare_white_48dp, duration - 50);
        exp3.setScaleRange(0.5f, 1f);
        exp3.setSpeedRange(0.1f, 0.25f);
        exp3.setRotationSpeedRange(90f, 180f);
        exp3.setFadeOut(175, new AccelerateInterpolator());
        exp3.oneShot(view, fCount);

        // The same three bursts are repeated on the coin counter only when that counter and the
        // title bar are both visible, so collected coins appear to land there.
        if (addCollect && scoreCoinsHolder.getVisibility() == View.VISIBLE && titleContainer.getVisibility() == View.VISIBLE){
            ParticleSystem exp4 = new ParticleSystem(this, count, R.drawable.ic_four_flare_gold_48dp, duration);
            exp4.setScaleRange(0.6f, 1.2f);
            exp4.setSpeedRange(0.1f, 0.25f);
            exp4.setRotationSpeedRange(90f, 180f);
            exp4.setFadeOut(175, new AccelerateInterpolator());
            exp4.oneShot(scoreCoinsHolder, count);

            ParticleSystem exp5 = new ParticleSystem(this, cCount, R.drawable.ic_puzzle_gold_coin_alt_48dp, duration - 100);
            exp5.setScaleRange(0.2f, 0.5f);
            exp5.setSpeedRange(0.1f, 0.25f);
            exp5.setRotationSpeedRange(45f, 135f);
            exp5.setFadeOut(200, new AccelerateInterpolator());
            exp5.oneShot(scoreCoinsHolder, cCount);

            ParticleSystem exp6 = new ParticleSystem(this, fCount, R.drawable.ic_one_flare_white_48dp, duration - 50);
            exp6.setScaleRange(0.5f, 1f);
            exp6.setSpeedRange(0.1f, 0.25f);
            exp6.setRotationSpeedRange(90f, 180f);
            exp6.setFadeOut(175, new AccelerateInterpolator());
            exp6.oneShot(scoreCoinsHolder, fCount);
        }
    }

    /**
     * Triples count for the flare bursts. For count 4 and duration 950, as in
     * updateReturningReward, that gives 12 gold and 12 white flares living 900 ms and 4 reward
     * icons living 950 ms.
     */
    public void playDailyRewardEffect(View view, int count, long duration){
        int fCount = count * 3;
        long totalDur = duration - 50;

        ParticleSystem exp1 = new ParticleSystem(this, fCount, R.drawable.ic_four_flare_gold_48dp, totalDur);
        exp1.setScaleRange(0.6f, 1.2f);
        exp1.setSpeedRange(0.1f, 0.25f);
        exp1.setRotationSpeedRange(90f, 180f);
        exp1.setFadeOut(175, new AccelerateInterpolator());
        exp1.oneShot(view, fCount);

        ParticleSystem exp2 = new ParticleSystem(this, count, R.drawable.ic_daily_reward_1_48dp, duration);
        exp2.setScaleRange(0.2f, 0.9f);
        exp2.setSpeedRange(0.1f, 0.25f);
        exp2.setRotationSpeedRange(45f, 135f);
        exp2.setFadeOut(200, new AccelerateInterpolator());
        exp2.oneShot(view, count);

        ParticleSystem exp3 = new ParticleSystem(this, fCount, R.drawable.ic_one_flare_white_48dp, totalDur);
        exp3.setScaleRange(0.5f, 1f);
        exp3.setSpeedRange(0.1f, 0.25f);
        exp3.setRotationSpeedRange(90f, 180f);
        exp3.setFadeOut(175, new AccelerateInterpolator());
        exp3.oneShot(view, fCount);
    }

    /**
     * The flare argument is the drawable resource used for every particle in this single burst.
     */
    public void playSingleFlare(View view, int count, int flare, long duration){
        ParticleSystem exp1 = new ParticleSystem(this, count, flare, duration);
        exp1.setScaleRange(0.3f, 0.7f);
        exp1.setSpeedRange(0.1f, 0.25f);
        exp1.setRotationSpeedRange(45f, 135f);
        exp1.setFadeOut(200, new AccelerateInterpolator());
        exp1.oneShot(view, count);
    }

    /**
     * Sets the body container to the given visibility and shows the loading indicator;
     * stopBodyLoading is its counterpart.
     */
    public void startBodyLoading(final int visibility) {
        if (isMainThread()) {
            bodyContainer.setVisibility(visibility);
            bodyLoadingIndicator.show();
        } else {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    bodyContainer.setVisibility(visibility);
                    bodyLoadingIndicator.show();
                }
            });
        }
    }

    /**
     * Returns true only when the bubble was idle and the title bar is visible. The bubble receives
     * delay and delay plus timeVisible; for example, delay 1000 and timeVisible 3000 pass 1000 and
     * 4000. Exceptions are logged and reported as false.
     */
    public boolean showLoginHint(long timeVisible, long delay){
        try{
            if(speechBubble != null && !speechBubble.isShowing()) {
                if(titleContainer != null && titleContainer.getVisibility() == View.VISIBLE) {
                    speechBubble.showAnchored(R.string.login_to_protect_coins, 130, 90, appMenuButton, 5, -4, delay, delay + timeVisible, true, true, R.drawable.speech_bubble_up_right);
                    return true;
                }
            }
        }catch(Exception ex){AppUtils.logException(ex);}
        return false;
    }

    /**
     * Shows the overlay, starts its indicator and starts the shimmer on its text; hidePleaseWait
     * undoes all three.
     */
    public void showPleaseWait() {
        if (isMainThread()) {
            pleaseWaitHolder.setVisibility(View.VISIBLE);
            pleaseWaitIndicator.show();
            pleaseWaitText.startShimmer(50, 1500,0, ContextCompat.getColor(this, R.color.colorShimmer));
        } else {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    pleaseWaitHolder.setVisibility(View.VISIBLE);
                    pleaseWaitIndicator.show();
                    pleaseWaitText.startShimmer(50, 1500,0, ContextCompat.getColor(BaseActivity.this, R.color.colorShimmer));
                }
            });
        }
    }

    /**
     * Thread-safe wrapper: the dialog is always built and shown on the UI thread.
     */
    public void showConfirmationDialog(final String message, final ValueCallback callBack) {
        if (isMainThread()) {
            displayConfirmationDialog(message, callBack);
        } else {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    displayConfirmationDialog(message, callBack);
                }
            });
        }
    }

    /**
     * Same checks and return rule as showLoginHint, but anchored to the stars counter.
     */
    public boolean showChallengeHint(long timeVisible, long delay){
        try{
            if(speechBubble != null && !speechBubble.isShowing()) {
                if(titleContainer != null && titleContainer.getVisibility() == View.VISIBLE) {
                    speechBubble.showAnchored(R.string.ready_for_challenge, 130, 90, starsLabel, 5, 4, delay, delay + timeVisible, true, true, R.drawable.speech_bubble_up_right);
                    return true;
                }
            }
        }catch(Exception ex){AppUtils.logException(ex);}
        return false;
    }

    /**
     * Only ever makes the sale button visible; it is never hidden here, so once shown it stays
     * until the activity is recreated.
     */
    public void updateSaleButton(){
        try{
            ConfigStore store = ConfigStore.getInstance(this);
            boolean saleOn = store.getBoolean("isSaleTime", false);
            if (saleOn){
                int timesUsed = store.getInt("appUsageCounter", 0);
                // Example: with the sale flag on, 4000 coins and a usage counter of 5 show the
                // button, while 5000 coins do not unless this is a debug build.
                if((GameState.getInstance(this).getCoins() < 4500 && timesUsed > 3) || AppUtils.isDebugBuild()){
                    // player is entitled for the coin sale
                    coinSaleButton.setVisibility(View.VISIBLE);
                    coinSaleButton.startFrameAnimation();
                }
            }
        }catch(Exception ex){AppUtils.logException(ex);}
    }

    /**
     * Plays at most one seasonal animation per call, chosen by the stored
     * "currentSeasonalAnimation" key, and only after more than two recorded app uses. Any failure
     * is logged and nothing plays.
     */
    public void showSeasonalAnimation(){
        try{
            int timeUsed =  ConfigStore.getInstance(this).getInt("appUsageCounter", 0);
            long lastRun = ConfigStore.getInstance(this).getLong("lastSeasonalAnimationViewTime", 0L);
            // shown at most once every two hours
            if(timeUsed > 2 && (new Date()).getTime() - lastRun > 7200000L){
                // An empty or unknown key matches no branch, so nothing plays and the last-run
                // time is left unchanged.
                String season =  ConfigStore.getInstance(this).getString("currentSeasonalAnimation", "");
                // Each branch stores the current time and clears the season key before starting
                // effects, so that season does not replay until the key is set again. It then
                // starts three emitters: top right with angles 90–175, top left with 5–90, and top
                // middle with -170–10, the middle one having a larger pool and rate.
                if(season.equalsIgnoreCase("snowFall")){
                    ConfigStore.getInstance(this).putString("lastSeasonalAnimationViewTime", String.valueOf((new Date()).getTime()));
                    ConfigStore.getInstance(this).putString("currentSeasonalAnimation", "");
                    seasonalEffects.addAll(createSnowParticles(topRightHolder, 15, 8000, 90,175, 2));
                    seasonalEffects.addAll(createSnowParticles(topLeftHolder, 15, 8000, 5,90, 2));
                    seasonalEffects.addAll(createSnowParticles(topMiddleHolder, 30, 8000, -170,10, 3));
                }
                else if(season.equalsIgnoreCase("leafFall")){
                    ConfigStore.getInstance(this).putString("lastSeasonalAnimationViewTime", String.valueOf((new Date()).getTime()));
                    ConfigStore.getInstance(this).putString("currentSeasonalAnimation", "");
                    seasonalEffects.addAll(createLeafParticles(topRightHolder, 15, 6000, 90,175, 1));
                    seasonalEffects.addAll(createLeafParticles(topLeftHolder, 15, 6000, 5,90, 1));
                    seasonalEffects.addAll(createLeafParticles(topMiddleHolder, 20, 6000, -170,10, 2));
                    ConfigStore.getInstance(this).putString("currentSeasonalAnimation", "");
                }
                else if(season.equalsIgnoreCase("thanksGiving")){
                    ConfigStore.getInstance(this).putString("lastSeasonalAnimationViewTime", String.valueOf((new Date()).getTime()));
                    ConfigStore.getInstance(this).putString("currentSeasonalAnimation", "");
                    seasonalEffects.addAll(createThanksgivingParticles(topRightHolder, 15, 5000, 90,175, 1));
                    seasonalEffects.addAll(createThanksgivingParticles(topLeftHolder, 15, 5000, 5,90, 1));
                    seasonalEffects.addAll(createThanksgivingParticles(topMiddleHolder, 25, 5000, -170,10, 2));
                }
                else if(season.equalsIgnoreCase("xmass")){
                    ConfigStore.getInstance(this).putString("lastSeasonalAnimationViewTime", String.valueOf((new Date()).getTime()));
                    ConfigStore.getInstance(this).putString("currentSeasonalAnimation", "");
                    seasonalEffects.addAll(createXmasParticles(topRightHolder, 20, 8000, 90,175, 1));
                    seasonalEffects.addAll(createXmasParticles(topLeftHolder, 20, 8000, 5,90, 1));
                    seasonalEffects.addAll(createXmasParticles(topMiddleHolder, 35, 8000, -170,10, 2));
                }
                else if(season.equalsIgnoreCase("halloween")){
                    ConfigStore.getInstance(this).putString("lastSeasonalAnimationViewTime", String.valueOf((new Date()).getTime()));
                    ConfigStore.getInstance(this).putString("currentSeasonalAnimation", "");
                    // The Halloween branch also replaces the title icon for the rest of this
                    // activity's life.
                    titleIcon.setImageResource(R.drawable.ic_ghost_1_48dp);
                    seasonalEffects.addAll(createHalloweenParticles(topRightHolder, 10, 5000, 90,175, 1));
                    seasonalEffects.addAll(createHalloweenParticles(topLeftHolder, 10, 5000, 5,90, 1));
                    seasonalEffects.addAll(createHalloweenParticles(topMiddleHolder, 20, 5000, -170,10, 2));
                }
                else if(season.equalsIgnoreCase("newYear")){
                    ConfigStore.getInstance(this).putString("lastSeasonalAnimationViewTime", String.valueOf((new Date()).getTime()));
                    ConfigStore.getInstance(this).putString("currentSeasonalAnimation", "");
                    seasonalEffects.addAll(createNewYearParticles(topRightHolder, 15, 5000, 90,175, 1));
                    seasonalEffects.addAll(createNewYearParticles(topLeftHolder, 15, 5000, 5,90, 1));
                    seasonalEffects.addAll(createNewYearParticles(topMiddleHolder, 30, 5000, -170,10, 2));
                }
                else if(season.equalsIgnoreCase("valentine")){
                    ConfigStore.getInstance(this).putString("lastSeasonalAnimationViewTime", String.valueOf((new Date()).getTime()));
                    ConfigStore.getInstance(this).putString("currentSeasonalAnimation", "");
                    seasonalEffects.addAll(createValentineParticles(topRightHolder, 15, 5000, 90,175, 1));
                    seasonalEffects.addAll(createValentineParticles(topLeftHolder, 15, 5000, 5,90, 1));
                    seasonalEffects.addAll(createValentineParticles(topMiddleHolder, 30, 5000, -170,10, 2));
                }
                else if(season.equalsIgnoreCase("springTime")){
                    ConfigStore.getInstance(this).putString("lastSeasonalAnimationViewTime", String.valueOf((new Date()).getTime()));
                    ConfigStore.getInstance(this).putString("currentSeasonalAnimation", "");
                    seasonalEffects.addAll(createSpringParticles(topRightHolder, 15, 5000, 90,175, 1));
                    seasonalEffects.addAll(createSpringParticles(topLeftHolder, 15, 5000, 5,90, 1));
                    seasonalEffects.addAll(createSpringParticles(topMiddleHolder, 25, 5000, -170,10, 2));
                }
                else if(season.equalsIgnoreCase("summerTime")){
                    ConfigStore.getInstance(this).putString("lastSeasonalAnimationViewTime", String.valueOf((new Date()).getTime()));
                    ConfigStore.getInstance(this).putString("currentSeasonalAnimation", "");
                    seasonalEffects.addAll(createSummerParticles(topRightHolder, 10, 5000, 90,175, 1));
                    seasonalEffects.addAll(createSummerParticles(topLeftHolder, 10, 5000, 5,90, 1));
                    seasonalEffects.addAll(createSummerParticles(topMiddleHolder, 15, 5000, -170,10, 2));
                }
            }
        }
        catch(Exception ex){AppUtils.logException(ex);}
    }

    /**
     * Same checks and return rule as the other hints, but anchored to a view the caller supplies.
     */
    public boolean showWelcomeHint(View view, long timeVisible, long delay){
        try {
            if (speechBubble != null && !speechBubble.isShowing()) {
                if (titleContainer != null && titleContainer.getVisibility() == View.VISIBLE) {
                    speechBubble.showAnchored(R.string.start_playing_welcome_hint, 148, 95, view, 8, 4, delay, delay + timeVisible, true, true, R.drawable.speech_bubble_right);
                    return true;
                }
            }
        }catch(Exception ex){AppUtils.logException(ex);}
        return false;
    }

    /**
     * Only changes the container when hideTitleBar has cleared the flag.
     */
    public void showTitleBar(){
        if (!titleShown){
            titleContainer.setVisibility(View.VISIBLE);
            titleShown = true;
        }
    }

    /**
     * Resolves the string and shows it for the default 4500 ms through showToast.
     */
    public void showToastRes(final int textRes) {
        showToast(getResources().getString(textRes));
    }

    public void showToastResDuration(final int textRes, final long duration) {
        showToastOnUiThread(getResources().getString(textRes), duration);
    }

    public void showToast(final String message) {
        showToastOnUiThread(message, 4500);
    }

    /**
     * All toast entry points end here, so a toast can be requested from any thread.
     */
    public void showToastOnUiThread(final String message, final long duration) {
        if (isMainThread()) {
            displayToast(message, duration);
        } else {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    displayToast(message, duration);
                }
            });
        }
    }

    /**
     * Skipped when this screen already is the achievements activity, so clicking the stars there
     * does not stack a second copy.
     */
    public void openAchievements(){
        if (!(this instanceof AchievementsAndRewardsActivity)){
            Intent intent = new Intent(BaseActivity.this, AchievementsAndRewardsActivity.class);
            BaseActivity.this.startActivity(intent);
            overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
        }
    }

    /**
     * The "saleIsOn" extra is only added when true, so a normal open carries no extra at all.
     */
    public void openInAppPurchase(boolean showDiscount){
        if (!(this instanceof InAppPurchaseActivity)){
            Intent intent = new Intent(this, InAppPurchaseActivity.class);
            if(showDiscount) intent.putExtra("saleIsOn", showDiscount);
            BaseActivity.this.startActivity(intent);
            overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
        }
    }

    /**
     * Starts the heart-beat animation only while the reward button is visible; it replaces any
     * animation already running on the button.
     */
    public void pulseReturningReward(){
        try{
            if(returningRewardButton.getVisibility() == View.VISIBLE){
                Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.infinite_heart_beat_anim);
                returningRewardButton.startAnimation(myAnim);
            }
        }catch(Exception ex){AppUtils.logException(ex);}
    }

    /**
     * Skips the back action while the activity is finishing and logs any exception instead of
     * letting it propagate.
     */
    @Override public void onBackPressed() {
        try{
            if(!super.isFinishing()){
                super.onBackPressed();
            }
        }
        catch(Exception ex){AppUtils.logException(ex);}
    }
    /**
     * Returns before inflating the themed layout when getSplashAllowed() is false, leaving
     * every view field null. Only updateScoreLabels and the hint, pause and destroy paths check
     * for null, so other public methods must not be called on such an instance.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!getSplashAllowed()) return;
        super.setContentView(R.layout.custom_app_themed_layout);
        initViews();
    }

    /**
     * Drops the root background so the drawable is no longer held by the view; from JELLY_BEAN on
     * it uses setBackground, and otherwise the older setBackgroundDrawable.
     */
    @Override protected void onDestroy(){
        super.onDestroy();
        if (mainContainer != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                mainContainer.setBackground(null);
            else
                mainContainer.setBackgroundDrawable(null);
        }
    }

    /**
     * Cancels each stored seasonal effect and then empties the list, so the list is empty
     * again when a later showSeasonalAnimation call fills it. Exceptions are logged so a failure
     * here does not break pausing.
     */
    @Override public void onPause(){
        super.onPause();
        try{
            if(seasonalEffects != null){
                for (ParticleSystem effect : seasonalEffects){
                    effect.cancel();
                }
                seasonalEffects.clear();
            }
        }
        catch(Exception ex){AppUtils.logException(ex);}
    }

    /**
     * onStart, onRestart and onResume each refresh the counters without animation, so values
     * changed on another screen appear on return.
     */
    @Override protected void onRestart() {
        super.onRestart();
        refreshScoreLabels(false);
    }

    @Override protected void onResume() {
        super.onResume();
        refreshScoreLabels(false);
    }

    @Override protected void onStart() {
        super.onStart();
        refreshScoreLabels(false);
    }

    // Child layouts are inflated into the body container of the themed layout.
    @Override public void setContentView(int layoutResID) {
        // Inflating into bodyContainer attaches the subclass layout inside the themed frame, so
        // subclasses must call this after super.onCreate has run initViews.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutResID, bodyContainer);
    }

    /**
     * Counterpart of startBodyLoading: sets the body's visibility and hides the loading indicator,
     * on the UI thread.
     */
    public void stopBodyLoading(final int visibility) {
        if (isMainThread()) {
            bodyContainer.setVisibility(visibility);
            bodyLoadingIndicator.hide();
        } else {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    bodyContainer.setVisibility(visibility);
                    bodyLoadingIndicator.hide();
                }
            });
        }
    }
    /**
     * Hides the overlay, its indicator and its text shimmer, on the UI thread.
     */
    public void hidePleaseWait() {
        if (isMainThread()) {
            pleaseWaitHolder.setVisibility(View.GONE);
            pleaseWaitIndicator.hide();
            pleaseWaitText.stopShimmer();
        } else {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    pleaseWaitHolder.setVisibility(View.GONE);
                    pleaseWaitIndicator.hide();
                    pleaseWaitText.stopShimmer();
                }
            });
        }
    }

    /**
     * Also hides the speech bubble, since the hint methods only show it while the title bar is
     * visible.
     */
    public void hideTitleBar(){
        if (titleShown){
            titleContainer.setVisibility(View.GONE);
            titleShown = false;
            if(speechBubble != null){
                speechBubble.hideBubble(false, false);
            }
        }
    }
}
