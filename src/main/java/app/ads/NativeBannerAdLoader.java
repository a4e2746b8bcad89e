/*
 * Loads one native ad for a single ad unit id, inflates it into a square view of a given width and
 * slides it into the caller's container, then reloads on a Timer. start() stores the container,
 * id, width and listener and calls loadAdUnit, which posts an AdLoader request to the Handler. The
 * AdLoader's content callback builds and fills the view, while nativeListener handles success and
 * failure by scheduling the next load: 60 s after a load, 25 s after no fill and 45 s after other
 * errors. Timer runs post loadAdUnit back to the Handler, and the loading flag keeps requests from
 * overlapping. pause(), resume() and destroy() stop, restart and tear down the cycle.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import app.storage.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class NativeBannerAdLoader {
    /**
     * Tied to the constructing thread's Looper; AdLoader creation and requests are posted through
     * it. destroy() nulls it, so later timer runs skip.
     */
    private Handler handler = new Handler();
    private AdRequest adRequest;
    private AdListener listener;
    private Activity activity;
    /**
     * Passed to every AdLoader as its event listener. It schedules the next load and forwards
     * events to listener.
     */
    private AdListener nativeListener;
    private ViewGroup adContainer;

    /**
     * started runs from start() to destroy() and paused from pause() to resume(). loading is set
     * when a request begins and cleared by a callback or a failure path; while it is true,
     * loadAdUnit does nothing.
     */
    private boolean started = false;
    private boolean paused = false;
    private boolean loading = false;
    /**
     * Selects which slide animation plays on the container before a new ad is swapped in.
     */
    private boolean slideFromLeft = false;
    /**
     * Used for both sides of the ad unit and the width of its holder, as LayoutParams pixels. A
     * value of 0 makes every load fail its checks.
     */
    private int adWidth;
    private String adUnitId;

    /**
     * Delays in milliseconds: 2.5 s after resume, 25 s after no fill, 45 s after other errors or
     * missing settings, 60 s between loaded ads.
     */
    private long resumeDelay = 2500;
    private long noFillRetryDelay = 25000;
    private long errorRetryDelay = 45000;
    private long refreshDelay = 60000;

    private Timer refreshTimer;
    private TimerTask refreshTask;

    /**
     * Nothing loads until start(); the given AdRequest is used for every load.
     */
    public NativeBannerAdLoader(Activity activity, boolean slideFromLeft, AdRequest adRequest) {
        this.adRequest = adRequest;
        this.activity = activity;
        this.nativeListener = createAdListener();
        this.slideFromLeft = slideFromLeft;
    }

    /**
     * Registers the layout's asset views, fills them, hides the assets the ad lacks, sets the two
     * ViewFlippers and tints the call-to-action from the icon, then hands the ad to the view. An
     * exception is logged and ends the method, so the steps after it don't run.
     */
    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        try {
            // Set the ad assets.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_app_icon));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

            ((LabelView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

            ((LabelView) adView.getBodyView()).setText(nativeAd.getBody());
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

            // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
            // check before trying to display them.

            float rating = nativeAd.getStarRating() == null ? 0.0f : nativeAd.getStarRating().floatValue();
            String price = nativeAd.getPrice();
            String advertiser = nativeAd.getAdvertiser();

            // Without an advertiser, the store name takes that slot. Failing that, the price moves
            // into it and is cleared so it is not shown twice. Example: advertiser and store are
            // null and the price is "0.99", so advertiser becomes "0.99" and price becomes null.
            if(advertiser==null) {
                if(nativeAd.getStore()!=null) {
                    advertiser = nativeAd.getStore();
                    price = nativeAd.getPrice();
                }else if(nativeAd.getPrice()!=null){
                    advertiser = nativeAd.getPrice();
                    price = null;
                }
            }

            // Blank or whitespace-only text counts as missing, so its view is hidden below.
            advertiser = (advertiser==null || advertiser.trim().length()==0)?null:advertiser;
            price = (price==null || price.trim().length()==0)?null:price;

            if (nativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(
                        nativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            // A rating of 0 covers both a missing rating and a real zero; either one hides the
            // stars.
            if (rating == 0) {
                adView.getStarRatingView().setVisibility(View.GONE);
            } else {
                ((RatingBar) adView.getStarRatingView())
                        .setRating(rating);
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }

            if (price == null) {
                LabelView priceView = (LabelView) adView.findViewById(R.id.ad_price);
                priceView.setVisibility(View.GONE);
            } else {
                LabelView priceView = (LabelView) adView.findViewById(R.id.ad_price);
                priceView.setVisibility(View.VISIBLE);
                priceView.setText(price);
            }

            if (advertiser == null) {
                adView.getAdvertiserView().setVisibility(View.GONE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(advertiser);
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }

            // pnlTitleAndBodyViewFlipper cycles only when the ad has body text.
            if (nativeAd.getBody() != null && nativeAd.getBody().length() > 0)
                ((ViewFlipper) adView.findViewById(R.id.pnlTitleAndBodyViewFlipper)).startFlipping();

            // With an advertiser plus a rating or price, this flipper cycles. With a rating or
            // price but no advertiser, it is fixed on its second child. With none of the three, it
            // is hidden. With an advertiser alone, it is left as inflated.
            if ((rating != 0 || price != null) && advertiser != null)
                ((ViewFlipper) adView.findViewById(R.id.pnlAdvertiserAndRatingViewFlipper)).startFlipping();

            if ((rating != 0 || price != null) && advertiser == null)
                ((ViewFlipper) adView.findViewById(R.id.pnlAdvertiserAndRatingViewFlipper)).setDisplayedChild(1);

            if (rating == 0 && price == null && advertiser == null)
                ((ViewFlipper) adView.findViewById(R.id.pnlAdvertiserAndRatingViewFlipper)).setVisibility(View.GONE);

            // extractDominantColor returns -1 on failure, and opaque white is also -1 as an int,
            // so either case keeps the layout's colors.
            if (nativeAd.getIcon() != null && nativeAd.getIcon().getDrawable() != null) {
                int color = extractDominantColor(adView.getContext(), nativeAd.getIcon().getDrawable(), R.color.defaultAdButtonColor);
                if (color != -1) {
                    ((Button) adView.findViewById(R.id.ad_call_to_action)).setBackgroundColor(color);
                    ((LinearLayout) adView.findViewById(R.id.ad_call_to_action_holder)).setBackgroundColor(color);
                }
            }

            ((LabelView) adView.findViewById(R.id.ad_headline)).startShimmer(10, 2000, 500, ContextCompat.getColor(adView.getContext(), R.color.colorShimmer));

            // Called only after every asset view is registered and filled.
            adView.setNativeAd(nativeAd);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Any pending refresh is cancelled first, so at most one is queued. None is queued while paused
     * (resume() queues one) or after destroy. A cancelled Timer cannot schedule again, so a new one
     * is made.
     */
    private void scheduleRefresh(long delay){
        cancelRefresh();
        if(!started || paused){
            return;
        }

        if(refreshTimer==null){
            refreshTimer = new Timer();
        }

        refreshTimer.schedule(getRefreshTimerTask(), delay);
        AppUtils.logDebug("NativeBannerAd", "Scheduling ad refresh in "+(delay/1000)+" seconds");
    }

    private void cancelRefresh(){
        try{
            if(refreshTimer!=null){
                // Timer.cancel drops queued tasks and ends the timer thread. refreshTask is
                // cleared too, because a scheduled TimerTask cannot be scheduled again.
                refreshTimer.cancel();
                refreshTimer = null;
                refreshTask = null;
                AppUtils.logDebug("NativeBannerAd", "Scheduling ad stopped!");
            }
        }catch (Exception e){
            refreshTimer = null;
            refreshTask = null;
            AppUtils.logException(e);
        }
    }

    private AdListener createAdListener(){
        return new AdListener() {
            public void onAdClosed() {
                if(listener!=null){
                    listener.onAdClosed();
                }
            }

            // A null error counts as code -1. With one ad unit there is no next id to try, so no
            // fill waits 25 s and other errors wait 45 s; both are forwarded.
            public void onAdFailedToLoad(LoadAdError error) {
                int errorCode = -1;
                if(error!=null){
                    errorCode = error.getCode();
                }
                try {
                    loading = false;
                    AppUtils.logDebug("NativeBannerAd", "onAdFailedToLoad -> errorCode:" + errorCode);
                    if(errorCode== AdRequest.ERROR_CODE_NO_FILL){
                        //no ads for the adUnit
                        scheduleRefresh(noFillRetryDelay);
                        if(listener!=null){
                            listener.onAdFailedToLoad(error);
                        }
                    }else{
                        scheduleRefresh(errorRetryDelay);
                        if(listener!=null){
                            listener.onAdFailedToLoad(error);
                        }
                    }
                }catch (Exception e){
                    AppUtils.logException(e);
                    if(listener!=null){
                        listener.onAdFailedToLoad(error);
                    }
                }
            }

            public void onAdImpression() {
                if(listener!=null){
                    listener.onAdImpression();
                }
            }

            public void onAdLeftApplication() {
                if(listener!=null){
                    listener.onAdLeftApplication();
                }
            }

            public void onAdLoaded() {
                try{
                    loading = false;
                    AppUtils.logDebug("NativeBannerAd", "onAdLoaded");
                    // The ad is put on screen by the content callback in loadAdUnit, so this only
                    // queues the next load after 60 s. If the loader is paused, destroyed or has
                    // no container, the caller gets -1 and nothing is queued until resume() or
                    // start().
                    if(adContainer!=null && started && !paused) {
                        scheduleRefresh(refreshDelay);
                        if (listener != null) {
                            listener.onAdLoaded();
                        }
                    }else{
                        if (listener != null) {
                            listener.onAdFailedToLoad(-1);
                        }
                    }
                }catch (Exception e){
                    AppUtils.logException(e);
                    if(listener!=null){
                        listener.onAdFailedToLoad(-1);
                    }
                }
            }

            public void onAdOpened() {
                if(listener!=null){
                    listener.onAdOpened();
                }
            }
        };
    }

    /**
     * Returns the Palette dominant color of the icon's bitmap, or defaultColor when Palette finds
     * no dominant swatch. A null drawable yields -1. A drawable that is not a BitmapDrawable
     * throws on the cast, is caught and also yields -1.
     */
    private int extractDominantColor(Context context, Drawable drawable, int defaultColorResId) {

        int result = -1;
        try {
            int defaultColor = ContextCompat.getColor(context, defaultColorResId);
            if (drawable != null) {
                Bitmap icon = ((BitmapDrawable) drawable).getBitmap();
                androidx.palette.graphics.Palette palette = androidx.palette.graphics.Palette.from(icon).generate();

                if (palette != null) {
                result =palette.getDominantColor(defaultColor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The pending task is reused until cancelRefresh clears it. run() executes on the Timer
     * thread and posts loadAdUnit to the handler.
     */
    private TimerTask getRefreshTimerTask(){
        if(refreshTask==null){
            refreshTask = new TimerTask() {
                public void run() {
                    // The field is read once, so the reference that was checked is the one posted
                    // to even if destroy() nulls the field meanwhile.
                    Handler h = handler;
                    if(activity!=null && h!=null && started) {
                        AppUtils.logDebug("NativeBannerAd", "getRefreshTimerTask -> run");
                        h.post(new Runnable(){
                            public void run() {
                                loadAdUnit();
                            }
                        });
                    }
                }
            };
        }
        return refreshTask;
    }

    /**
     * Every call requests the same id; there is no list to move through. The checks are repeated
     * inside the posted Runnable because pause() or destroy() may run before it executes.
     */
    private void loadAdUnit() {
        try {
            if (!loading) {
                loading = true;
                AppUtils.logDebug("NativeBannerAd", "loadAdUnit");
                if (activity!=null && handler != null && adRequest != null && nativeListener != null && adContainer!=null && started && !paused) {
                    if (adWidth>0 && adUnitId!=null && adUnitId.length()>0) {
                        handler.post(new Runnable(){
                            public void run() {
                                try {
                                    if (activity!=null && handler != null && adRequest != null && nativeListener != null && adContainer!=null && started && !paused && adWidth>0 && adUnitId!=null && adUnitId.length()>0) {
                                        AppUtils.logDebug("NativeBannerAd", "loadAdUnit -> request: " + adUnitId);
                                        // A new AdLoader per request: the content callback builds
                                        // the view, nativeListener handles load results, and
                                        // AdChoices goes at the top right.
                                        AdLoader adLoader = new AdLoader.Builder(activity, adUnitId)
                                                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {

                                                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                                        try {
                                                            // activity is null after destroy(), so an ad that
                                                            // arrives later is dropped.
                                                            if (activity != null) {
                                                                AppUtils.logDebug("NativeBannerAd", "onUnifiedNativeAdLoaded ->  start");
                                                                // Inflated with no parent; it joins adContainer only
                                                                // when the slide animation ends.
                                                                final UnifiedNativeAdView adView = (UnifiedNativeAdView) activity.getLayoutInflater().inflate(R.layout.native_ad_layout, null);
                                                                LinearLayout adUnitContainer = (LinearLayout) adView.findViewById(R.id.native_ad_unit);
                                                                if (adUnitContainer != null) {
                                                                    ViewGroup.LayoutParams params = adUnitContainer.getLayoutParams();
                                                                    // Both sides set to adWidth make the unit square.
                                                                    // For example, adWidth 300 gives a 300 by 300 unit
                                                                    // inside a holder 300 wide.
                                                                    params.height = adWidth;
                                                                    params.width = adWidth;
                                                                    adUnitContainer.requestLayout();
                                                                }

                                                                LinearLayout holder = (LinearLayout) adView.findViewById(R.id.native_ad_holder);
                                                                if (holder != null) {
                                                                    ViewGroup.LayoutParams params = holder.getLayoutParams();
                                                                    params.width = adWidth;
                                                                    holder.requestLayout();
                                                                }

                                                                populateNativeAdView(unifiedNativeAd, adView);
                                                                // The animation runs on the container, so the old ad
                                                                // slides out first and the new view replaces it in
                                                                // onAnimationEnd.
                                                                Animation slide = AnimationUtils.loadAnimation(activity, slideFromLeft ? R.anim.slide_out_left : R.anim.slide_out_right);
                                                                slide.setAnimationListener(new Animation.AnimationListener() {
                                                                    @Override
                                                                    public void onAnimationStart(Animation animation) {

                                                                    }

                                                                    @Override
                                                                    public void onAnimationEnd(Animation animation) {
                                                                        try {
                                                                            if (adView != null) {
                                                                                // Emptying the container first leaves this ad as its
                                                                                // only child.
                                                                                adContainer.removeAllViews();
                                                                                adContainer.addView(adView);
                                                                            }
                                                                        } catch (Exception e) {
                                                                            AppUtils.logException(e);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onAnimationRepeat(Animation animation) {

                                                                    }
                                                                });
                                                                adContainer.startAnimation(slide);
                                                                AppUtils.logDebug("NativeBannerAd", "onUnifiedNativeAdLoaded -> done");
                                                            }
                                                        } catch (Exception e) {
                                                            AppUtils.logException(e);
                                                        }
                                                    }
                                                })
                                                .withAdListener(nativeListener)
                                                .withNativeAdOptions(new NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build())
                                                .build();

                                        // Asks for a single ad with the stored request.
                                        adLoader.loadAds(adRequest, 1);
                                    } else {
                                        // State changed before the Runnable ran; the 45 s retry is
                                        // queued only if the loader is still started and not
                                        // paused.
                                        loading = false;
                                        scheduleRefresh(errorRetryDelay);
                                        if (listener != null) {
                                            listener.onAdFailedToLoad(-1);
                                        }
                                    }
                                }catch (Exception e){
                                    AppUtils.logException(e);
                                }
                            }
                        });
                    } else {
                        // no ad unit or width set yet
                        loading = false;
                        // While the loader is started with a width of 0 or no id, this retries
                        // every 45 s and reports -1 each time.
                        scheduleRefresh(errorRetryDelay);
                        if(listener!=null){
                            listener.onAdFailedToLoad(-1);
                        }
                    }
                } else {
                    // When the loader is not started, is paused, is destroyed or has no container,
                    // it reports -1 and queues nothing. After destroy() the nulled fields always
                    // lead here.
                    AppUtils.logDebug("NativeBannerAd", "loadAdUnit -> onAdFailedToLoad");
                    loading = false;
                    if(listener!=null){
                        listener.onAdFailedToLoad(-1);
                    }
                }
            }
        }catch (Exception e){
            loading = false;
            AppUtils.logException(e);
        }
    }

    /**
     * Does nothing unless started; the shown ad stays and a new one is requested 2.5 s later.
     */
    public void resume(){
        try {
            if (started) {
                paused = false;
                scheduleRefresh(resumeDelay);
            }
        }catch (Exception e){
            AppUtils.logException(e);
        }
    }

    /**
     * All four values are stored before loading because loadAdUnit checks each of them. Calling
     * this again with new values affects the next load, and a pending request blocks an immediate
     * one.
     */
    public void start(ViewGroup adContainer, String adUnitId, int adWidth, AdListener listener){
        try {
            this.started = true;
            this.listener = listener;
            this.adContainer = adContainer;
            this.adUnitId = adUnitId;
            this.adWidth = adWidth;
            loadAdUnit();
        }catch (Exception e){
            AppUtils.logException(e);
        }
    }

    /**
     * Acts only while started, so a second call does nothing. Clearing adUnitId and adWidth along
     * with handler, activity and adRequest makes every later path fail its checks.
     */
    public void destroy(){
        try {
            if (started) {
                loading = false;
                started = false;
                paused = false;
                cancelRefresh();
                if(adContainer!=null){
                    adContainer.removeAllViews();
                }
                nativeListener = null;
                adRequest = null;
                handler = null;
                activity = null;
                adUnitId = null;
                adWidth = 0;
            }
        }catch (Exception e){
            AppUtils.logException(e);
        }
    }

    /**
     * Only stops the timer and the shown ad stays. An ad already requested is still put on screen
     * when it arrives, since the content callback checks only activity, while nativeListener
     * reports it to the caller as -1.
     */
    public void pause(){
        try {
            if (started) {
                paused = true;
                cancelRefresh();
            }
        }catch (Exception e){
            AppUtils.logException(e);
        }
    }
}
