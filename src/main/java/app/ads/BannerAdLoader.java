/*
 * Shows a banner ad in a caller's ViewGroup by trying a fixed list of ad unit ids in order.
 * start() stores the container and listener and requests the first id. A no-fill failure moves on
 * to the next id. A shown banner, any other error or a fully tried list instead schedules a
 * restart from the first id on a Timer, whose callbacks post back through the Handler. The loading
 * flag keeps a second request from starting while one is pending, and pause(), resume() and
 * destroy() stop, restart and tear down this cycle.
 */
package app.ads;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.storage.AppUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BannerAdLoader {
    /**
     * Created with no Looper, so it posts to the thread that builds the loader, and every AdView
     * is created and loaded through it. destroy() nulls it, and the guards check for that.
     */
    private Handler handler = new Handler();
    private AdView adView;
    private AdRequest adRequest;
    private AdListener listener;
    private Activity activity;
    /**
     * Attached to every AdView made here; it turns SDK results into waterfall steps before
     * forwarding them to listener.
     */
    private AdListener internalListener;
    private ViewGroup container;

    /**
     * started runs from start() to destroy() and paused from pause() to resume(). loading is set
     * when a request begins and cleared by its callback or a failure path; while it is true,
     * loadAdUnit does nothing.
     */
    private boolean started = false;
    private boolean paused = false;
    private boolean loading = false;

    private ArrayList<String> adUnitIds;
    /**
     * Set to 0 when a waterfall starts and raised by one after each no-fill.
     */
    private int adUnitIndex;

    /**
     * Delays in milliseconds: 2.5 s after resume, 15 s after the list runs out, 30 s after other
     * errors, 60 s between a shown banner and the next waterfall.
     */
    private long resumeDelay = 2500;
    private long noFillRetryDelay = 15000;
    private long errorRetryDelay = 30000;
    private long refreshDelay = 60000;

    private Timer refreshTimer;
    private TimerTask refreshTask;

    /**
     * Nothing loads until start() is called; with debug set, the request also names a test device.
     */
    public BannerAdLoader(Activity activity, boolean debug) {
        initAdUnitIds();
        if (debug) {
            this.adRequest = new AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID")
                    .build();
        } else {
            this.adRequest = new AdRequest.Builder().build();
        }
        this.internalListener = createAdListener();
        this.activity = activity;
    }

    /**
     * Any pending refresh is cancelled first, so at most one is ever queued. None is queued while
     * paused (resume() queues one) or after destroy. Integer division in the log shows 2500 ms as
     * 2 seconds.
     */
    private void scheduleRefresh(long delay){
        cancelRefresh();
        if(!started || paused){
            return;
        }

        // cancelRefresh always nulls refreshTimer, so each schedule gets a new Timer, since a
        // cancelled one rejects tasks.
        if(refreshTimer==null){
            refreshTimer = new Timer();
        }

        refreshTimer.schedule(getRefreshTimerTask(), delay);
        AppUtils.logDebug("BannerAdWaterfall", "Scheduling ad refresh in "+(delay/1000)+" seconds");
    }

    private void cancelRefresh(){
        try{
            if(refreshTimer!=null){
                // refreshTask is cleared too, because a TimerTask that was scheduled once cannot
                // be scheduled again.
                refreshTimer.cancel();
                refreshTimer = null;
                refreshTask = null;
                AppUtils.logDebug("BannerAdWaterfall", "Scheduling ad stopped!");
            }
        }catch (Exception e){
            refreshTimer = null;
            refreshTask = null;
            AppUtils.logException(e);
        }
    }

    private void destroyAdView(){
        try{
            if(adView!=null){
                // Removing the listener first keeps a late callback from this discarded view from
                // moving the waterfall.
                adView.setAdListener(null);
                adView.destroy();
                adView = null;
            }
        }catch (Exception e){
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

            // loading is cleared first so the loadAdUnit(false) below is not blocked. Example: id
            // 0 gives no fill, so id 1 is requested; after id 3 gives no fill, index 4 is out of
            // range, so loadAdUnit reports no fill and retries in 15 s.
            public void onAdFailedToLoad(int errorCode) {
                try {
                    loading = false;
                    AppUtils.logDebug("BannerAdWaterfall", "onAdFailedToLoad -> adUnitIndex:" + adUnitIndex + " errorCode:" + errorCode);
                    if(errorCode==AdRequest.ERROR_CODE_NO_FILL){
                        //no ads for the adUnit
                        loadAdUnit(false);
                    }else{
                        // Any other error ends this waterfall; a new one starts from the first id
                        // after 30 s if still active.
                        scheduleRefresh(errorRetryDelay);
                        if(listener!=null){
                            listener.onAdFailedToLoad(errorCode);
                        }
                    }
                }catch (Exception e){
                    AppUtils.logException(e);
                    if(listener!=null){
                        listener.onAdFailedToLoad(errorCode);
                    }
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
                    AppUtils.logDebug("BannerAdWaterfall", "onAdLoaded -> adUnitIndex:" + adUnitIndex);
                    // A banner that arrives while paused, after destroy or without a container is
                    // not shown. The caller gets -1 and no refresh is queued, so nothing loads
                    // until resume() or start().
                    if(container!=null && adView!=null && started && !paused) {
                        // loadAdUnit leaves an attached AdView alone, so the old banner is
                        // destroyed here when it is replaced.
                        if(container.getChildAt(0) instanceof AdView && container.getChildAt(0)!=adView){
                            ((AdView) container.getChildAt(0)).destroy();
                        }
                        container.removeAllViews();
                        container.addView(adView);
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
     * The pending task is reused until cancelRefresh clears it. run() executes on the Timer thread
     * and posts to the handler a restart of the waterfall at the first id.
     */
    private TimerTask getRefreshTimerTask(){
        if(refreshTask==null){
            refreshTask = new TimerTask() {
                public void run() {
                    // The field is read once, so the reference that was checked is the one posted
                    // to even if destroy() nulls the field meanwhile.
                    Handler h = handler;
                    if(activity!=null && h!=null && started) {
                        AppUtils.logDebug("BannerAdWaterfall", "getRefreshTimerTask -> run");
                        h.post(new Runnable(){
                            public void run() {
                                loadAdUnit(true);
                            }
                        });
                    }
                }
            };
        }
        return refreshTask;
    }

    private void initAdUnitIds(){
        adUnitIds = new ArrayList<>();
        adUnitIds.add("YOUR_BANNER_AD_UNIT_ID_1");
        adUnitIds.add("YOUR_BANNER_AD_UNIT_ID_2");
        adUnitIds.add("YOUR_BANNER_AD_UNIT_ID_3");
        adUnitIds.add("YOUR_BANNER_AD_UNIT_ID_4");
    }

    /**
     * reset true starts a waterfall at index 0, and false moves to the next id. State is checked
     * here and again inside the posted Runnable, because pause() or destroy() may run before it
     * executes.
     */
    private void loadAdUnit(boolean reset){
        try {
            if (!loading) {
                loading = true;
                if (reset) {
                    adUnitIndex = 0;
                } else {
                    adUnitIndex++;
                }
                AppUtils.logDebug("BannerAdWaterfall", "loadAdUnit -> adUnitIndex:" + adUnitIndex);
                if (activity != null && handler != null && adRequest != null && internalListener != null && container!=null && started && !paused) {
                    if (adUnitIndex > -1 && adUnitIndex < adUnitIds.size()) {
                        handler.post(new Runnable(){
                            public void run() {
                                if (activity != null && handler != null && adRequest != null && internalListener != null && container!=null && started && !paused
                                        && adUnitIndex > -1 && adUnitIndex < adUnitIds.size()) {
                                    AppUtils.logDebug("BannerAdWaterfall", "loadAdUnit -> request: " + adUnitIndex);
                                    // An AdView with no parent was never shown, so it is
                                    // destroyed; one in the container stays visible until
                                    // onAdLoaded replaces it.
                                    if(adView!=null && adView.getParent()==null){
                                        destroyAdView();
                                    }
                                    adView = new AdView(activity);
                                    adView.setAdSize(AdSize.BANNER);
                                    adView.setAdUnitId(adUnitIds.get(adUnitIndex));
                                    adView.setAdListener(internalListener);
                                    adView.loadAd(adRequest);
                                }else {
                                    loading = false;
                                    scheduleRefresh(noFillRetryDelay);
                                    if(listener!=null){
                                        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                                    }
                                }
                            }
                        });
                    } else {
                        // every ad unit of the waterfall has been tried
                        loading = false;
                        scheduleRefresh(noFillRetryDelay);
                        if(listener!=null){
                            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                        }
                    }
                } else {
                    // When the loader is not started, is paused, is destroyed or has no container,
                    // it reports -1 and queues nothing. After destroy() the nulled fields always
                    // lead here, so start() on a destroyed loader only reports failure.
                    AppUtils.logDebug("BannerAdWaterfall", "loadAdUnit -> onAdFailedToLoad:" + adUnitIndex);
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
     * Does nothing unless started; the shown banner stays and a new waterfall begins 2.5 s later.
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
     * If a request is already pending, loadAdUnit returns without making a new one.
     */
    public void start(ViewGroup container, AdListener listener){
        try {
            this.started = true;
            this.listener = listener;
            this.container = container;
            loadAdUnit(true);
        }catch (Exception e){
            AppUtils.logException(e);
        }
    }

    /**
     * Acts only while started, so a second call does nothing. Nulling handler, activity and
     * adRequest makes pending Runnables, timer runs and late callbacks fail their checks.
     */
    public void destroy(){
        try {
            if (started) {
                loading = false;
                started = false;
                paused = false;
                cancelRefresh();
                destroyAdView();
                if(container!=null){
                    container.removeAllViews();
                }
                if(adUnitIds!=null) {
                    adUnitIds.clear();
                    adUnitIds = null;
                }
                internalListener = null;
                adUnitIds = null;
                adRequest = null;
                handler = null;
                activity = null;
            }
        }catch (Exception e){
            AppUtils.logException(e);
        }
    }

    /**
     * Only stops the refresh timer. The shown banner stays, and a request already in flight that
     * loads now is reported as -1.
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
