/*
 * Keeps one shared instance that holds the application context and the current rewarded ad, and
 * records the user's personalized-ads choice in ConfigStore. Startup calls requestConsent, which
 * starts loading the first video through reloadVideo. showRewardedVideo plays a video only once
 * isVideoReady sees a loaded ad, and passes the SDK's callbacks on to the caller's listener. Each
 * getInstance call with a non-null activity refreshes the stored context, which reloadVideo and
 * setPersonalizedAdsConsent fall back on.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import app.storage.AppUtils;
import app.storage.ConfigStore;

/**
 * The app's front to the ad SDK: the user's choice on personalized ads and the rewarded video
 * that pays bonus coins. One instance serves the whole app.
 */
public class ConsentManager {
    /** Values of the ConfigStore entry "personalizedAdsState"; it is absent until the user chose. */
    public static final int NON_PERSONALIZED = 1;
    public static final int PERSONALIZED = 2;

    private static final String TAG = "ConsentManager";
    private static final String REWARDED_AD_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID";
    /**
     * Created lazily by getInstance. Until some call passes a non-null activity, context stays
     * null and reloadVideo does nothing.
     */
    private static ConsentManager instance = null;

    private Context context = null;
    /**
     * Replaced by each reloadVideo call. It is null until the first load starts, which
     * isVideoReady treats as not ready.
     */
    private RewardedAd rewardedAd = null;

    public interface RewardedVideoListener {
        void onWatched();

        void onClosed();

        void onError(Exception e);
    }

    /**
     * The activity may be null (a dialog without an owner activity); the instance then keeps the
     * context it got before.
     */
    public static ConsentManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new ConsentManager();
        }
        if (activity != null) {
            // The application context is kept rather than the activity, so the long-lived
            // singleton does not hold on to a screen after it closes.
            instance.context = activity.getApplicationContext();
        }
        return instance;
    }

    /**
     * Runs at startup. The user's choice is asked for by UserConsentDialog; ads can load from here
     * on, so the first rewarded video starts loading.
     */
    public static void requestConsent(Activity activity) {
        getInstance(activity).reloadVideo();
    }

    /**
     * No consent service is linked here, so the user's region is unknown and consent counts as
     * required.
     */
    public boolean isConsentRequired(Context context) {
        return true;
    }

    public void setPersonalizedAdsConsent(Activity activity, boolean personalized) {
        // Prefers the caller's activity and falls back on the stored application context. Both are
        // null only when getInstance has never been given an activity.
        Context c = (activity != null) ? activity : context;
        // Stored as a string: true gives "2" (PERSONALIZED) and false gives "1"
        // (NON_PERSONALIZED).
        ConfigStore.getInstance(c).putString("personalizedAdsState", String.valueOf(personalized ? PERSONALIZED : NON_PERSONALIZED));
    }

    public boolean isVideoReady() {
        return rewardedAd != null && rewardedAd.isLoaded();
    }

    /**
     * Starts loading the next rewarded video, replacing one shown or still loading.
     */
    public void reloadVideo() {
        // No ad can be built without a context, which is the case when getInstance has only ever
        // received null.
        if (context == null) {
            return;
        }
        // A new RewardedAd object is made on each call, and the previous one is dropped whether it
        // was shown or still loading.
        rewardedAd = new RewardedAd(context, REWARDED_AD_UNIT_ID);
        rewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                AppUtils.logDebug(TAG, "rewarded video failed to load: " + errorCode);
            }
        });
    }

    /**
     * The listener hears onWatched once the reward is earned, onClosed when the video closes and
     * onError when no video could be shown.
     */
    public void showRewardedVideo(Activity activity, int coins, final RewardedVideoListener listener) {
        // coins is only logged here; paying the reward is left to the listener's onWatched.
        AppUtils.logDebug(TAG, "showRewardedVideo for " + coins + " coins");
        // Reports an error at once instead of waiting for a load, so the caller decides whether to
        // call reloadVideo and retry.
        if (!isVideoReady()) {
            listener.onError(new Exception("No rewarded video loaded"));
            return;
        }
        // A video closed before the reward is earned gives onClosed without onWatched. Nothing
        // here reloads after a show, so a caller who wants another video calls reloadVideo.
        rewardedAd.show(activity, new RewardedAdCallback() {
            @Override
            public void onUserEarnedReward(RewardItem reward) {
                listener.onWatched();
            }

            @Override
            public void onRewardedAdClosed() {
                listener.onClosed();
            }

            @Override
            public void onRewardedAdFailedToShow(int errorCode) {
                listener.onError(new Exception("Rewarded video failed to show: " + errorCode));
            }
        });
    }
}
