/*
 * Keeps a player's currency, ad-free flag, play statistics and completed-puzzle log in an
 * encrypted JSON file, and reconciles them with a server when the session has a logged-in user.
 * The constructor loads the file, rebuilds stats from the puzzle log on a device with no recorded
 * first-install date, trims the recent ad counters and logs startup analytics. Each public mutator
 * follows the same order: change the fields, queue a transaction if logged in, save the file,
 * start a server sync, then log an analytics event. Ad counters and the first-install date live in
 * ConfigStore rather than the file, and the value figures sent to analytics and the server are
 * derived from them.
 */
package app.progress;

import android.content.Context;
import android.os.Bundle;

import app.api.PuzzleApi;
import app.storage.AppUtils;
import app.storage.ConfigStore;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the constructor reads the file; every later change overwrites it whole through save().
 */
public class UserPuzzleProgress {

	private Context context;
	private String encryptionKey;
	/**
	 * Built from the app's files directory plus the encryption key, so each key gets its own file.
	 */
	private String dataFilePath;
	private GameState session;
	private boolean adFreePurchased = false;
	/**
	 * Starting balance used when no file exists or the file has no coin key, because loadProgress
	 * passes the current field value as the fallback for every key.
	 */
	private int coinCount = 3000;
	private int starCount = 0;
	private long lastAchievementTime = 0;
	private int gameCount = 0;
	private int ownPuzzleCount = 0;
	private int purchasedPuzzleCount = 0;
	private int downloadedPuzzleCount = 0;
	private int favoritePuzzleCount = 0;
	private int purchasedCoinCount = 0;
	private int purchasedStarCount = 0;
	private int pieceCount = 0;
	private long secondsPlayed = 0;
	private long lastGamePlayDate = 0;
	/**
	 * Incremented once per queued transaction and written to the file, so ids keep rising across
	 * restarts; only reset() sets it back to zero.
	 */
	private long transactionSequenceId = 0;
	/**
	 * A fresh random id per instance, replaced by the stored one in loadProgress when the file has
	 * it.
	 */
	private String transactionSourceId = UUID.randomUUID().toString();
	/**
	 * Transactions not yet accepted by the server; a successful sync replaces it with an empty
	 * array.
	 */
	private JSONArray pendingTransactions = new JSONArray();
	private TransactionLog transactionLog = new TransactionLog();

	/**
	 * The order matters: loadProgress must fill transactionLog before initFromTransactions reads
	 * it, and resetRecentStats runs before the start event so that event's bundle uses the trimmed
	 * recent counters.
	 */
	public UserPuzzleProgress(Context context, String encryptionKey, GameState session){
		this.encryptionKey = encryptionKey;
		this.context = context;
		this.dataFilePath = context.getFilesDir() + "/" + encryptionKey +".data";
		this.session = session;
		this.loadProgress();
		this.initFromTransactions();
		this.resetRecentStats();
		this.logEvent("USR_PROG_START");
		this.logUsageMilestone();
	}

	/**
	 * Returns -1 when no first-install date is stored or reading it fails; days are truncated, so
	 * 36 hours after install gives 1.
	 */
	private long getDaysSinceFirstInstall() {
		long days = -1;
		try{
			long firstInstallDate = ConfigStore.getInstance(context).getLong("firstInstallDate", 0);

			// days since first install
			if(firstInstallDate > 0){
				Date currentDate = new Date();
				long diffInMillies = currentDate.getTime() - firstInstallDate;
				days = TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS);
			}
		}
		catch(Exception ex){
			AppUtils.logException(ex);
		}
		return days;
	}

	/**
	 * Recomputes the recent value only after more than 5 recent plays and caches it as
	 * recentNominalValue; with fewer plays it returns the cached figure, or the total value when
	 * none is cached. Returns -1 when no games are recorded.
	 */
	private double getRecentValue() {
		// value of the ads we give to the user vs game history
		// values are ::
		// video:1, banner:0.04, interstitial: 0.3333
		double value = -1;
		try{
			if (gameCount > 0) {
				int recentVideos, recentBanners, recentInterstitials;
				int recentPlays = ConfigStore.getInstance(context).getInt("recentPuzzlesPlayed", 0);
				if(recentPlays > 5) {
					recentVideos = ConfigStore.getInstance(context).getInt("recentNumberOfVideos", 0);
					recentBanners = ConfigStore.getInstance(context).getInt("recentNumberOfBanners", 0);
					recentInterstitials = ConfigStore.getInstance(context).getInt("recentNumberOfInterstitials", 0);
					// Example: 10 recent plays with 2 videos, 50 banners and 3 interstitials give
					// 100 * (2 + 2 + 1) / 10 = 50.0.
					value = 100.0 * (recentVideos + (recentBanners / 25.0) + (recentInterstitials / 3.0)) / recentPlays;
					// Multiplying by 100, casting to int and dividing by 100 truncates to two
					// decimals, so 33.3333 becomes 33.33 rather than being rounded.
					value = (int)(value * 100);
					value = value / 100;

					ConfigStore.getInstance(context).putString("recentNominalValue", String.valueOf(value));
				}
				else{
					// The cached figure keeps the recent value available after resetRecentStats
					// has zeroed the recent play counter.
					double recentVal = ConfigStore.getInstance(context).getDouble("recentNominalValue", -1);
					if(recentVal > -1){
						value = recentVal;
					}
					else{
						value = getTotalValue();
					}
				}
			}
		}
		catch(Exception ex){
			AppUtils.logException(ex);
		}
		return value;
	}

	/**
	 * Same weighting as the recent value but over lifetime ad counts divided by gameCount; -1 when
	 * gameCount is zero, so there is no division by zero.
	 */
	private double getTotalValue() {
		// value of the ads we give to the user vs game history
		// values are ::
		// video:1, banner:0.04, interstitial: 0.3333
		double value = -1;
		try{
			if (gameCount > 0){
				int totalVideos = ConfigStore.getInstance(context).getInt("totalNumberOfVideos", 0);
				int totalBanners = ConfigStore.getInstance(context).getInt("totalNumberOfBanners", 0);
				int totalInterstitials = ConfigStore.getInstance(context).getInt("totalNumberOfInterstitials", 0);
				value = 100.0 * ( totalVideos + (totalBanners / 25.0) +  (totalInterstitials / 3.0)) / gameCount;
				value = (int)(value * 100);
				value = value / 100;
			}
		}
		catch(Exception ex){
			AppUtils.logException(ex);
		}

		return value;
	}

	/**
	 * A missing or empty file leaves every field at its default; any exception is logged as a
	 * warning and the object keeps whatever values were set before it.
	 */
	private void loadProgress(){
		try{
			if(AppUtils.fileExists(context, this.dataFilePath)){
				String encryptedText = AppUtils.readFile(this.dataFilePath);
				if(encryptedText != null && encryptedText.length() > 0){
					String jsonStr = AppUtils.decrypt(this.encryptionKey, encryptedText);
					// A file that decrypts to nothing is deleted, so the next save() starts a
					// fresh one.
					if(jsonStr != null && jsonStr.length() > 0){
						// json data can be decrypted
						JSONObject json = new JSONObject(jsonStr);
						this.adFreePurchased = json.optBoolean("isAdFreePurchased", this.adFreePurchased);
						this.coinCount = json.optInt("availableCoinCount", this.coinCount);
						this.starCount = json.optInt("availableStarCount", this.starCount);
						this.lastAchievementTime = json.optLong("lastAchievementDateTime", this.lastAchievementTime);
						this.gameCount = json.optInt("totalGamesPlayed", this.gameCount);
						this.ownPuzzleCount = json.optInt("totalPuzzlesMade", this.ownPuzzleCount);
						this.purchasedPuzzleCount = json.optInt("totalPuzzlesPurchased", this.purchasedPuzzleCount);
						this.downloadedPuzzleCount = json.optInt("totalPuzzlesDownloaded", this.downloadedPuzzleCount);
						this.favoritePuzzleCount = json.optInt("totalPuzzlesFavListed", this.favoritePuzzleCount);
						this.purchasedCoinCount = json.optInt("totalCoinsPurchased", this.purchasedCoinCount);
						this.purchasedStarCount = json.optInt("totalStarsPurchased", this.purchasedStarCount);
						this.pieceCount = json.optInt("totalPieceCount", this.pieceCount);
						this.secondsPlayed = json.optLong("totalSecondsPlayed", this.secondsPlayed);
						this.lastGamePlayDate = json.optLong("lastGamePlayDate", this.lastGamePlayDate);
						this.transactionSequenceId = json.optLong("transactionSequenceId", this.transactionSequenceId);
						this.transactionSourceId = json.optString("transactionSourceId", this.transactionSourceId);
						// optJSONArray returns null when the key is absent, hence the empty array
						// fallback below.
						this.pendingTransactions = json.optJSONArray("progressTransactions");
						this.transactionLog = new TransactionLog(json);
						if(this.pendingTransactions == null){
							this.pendingTransactions = new JSONArray();
						}
					}
					else{
						// remove invalid data file
						AppUtils.deleteFile(this.dataFilePath);
					}
				}
			}
		}
		catch(Exception ex){
			AppUtils.logWarning("UserPuzzleProgress", ex.getMessage());
		}
	}

	/**
	 * Once more than 25 recent plays have accumulated, all four recent counters are zeroed
	 * together so the next recent value is measured over a fresh window.
	 */
	private void resetRecentStats(){
		try{
			// if we are over the limit, reset the counter and values
			int recentPlays = ConfigStore.getInstance(context).getInt("recentPuzzlesPlayed", 0);
			if(recentPlays > 25){
				ConfigStore.getInstance(context).putString("recentPuzzlesPlayed", "0");
				ConfigStore.getInstance(context).putString("recentNumberOfVideos", "0");
				ConfigStore.getInstance(context).putString("recentNumberOfBanners", "0");
				ConfigStore.getInstance(context).putString("recentNumberOfInterstitials", "0");
			}
		}
		catch(Exception ex){
			AppUtils.logException(ex);
		}
	}

	/**
	 * Runs only while no first-install date is stored. With puzzles in the log it rebuilds
	 * gameCount, pieceCount and secondsPlayed from them and takes the earliest completion as the
	 * install date; with an empty log it stores the current time. The rebuilt fields are not saved
	 * here, only at the next save().
	 */
	private void initFromTransactions(){
		try{
			// first install stuff inits from transaction log
			long firstInstallDate = ConfigStore.getInstance(context).getLong("firstInstallDate", 0);
			if(firstInstallDate == 0){
				if(transactionLog != null){
					if(this.getTransactionCount() > 0){
						List<CompletedPuzzle> puzzles = this.getCompletedPuzzles();
						// we need to recalculate some stuff now
						if(puzzles != null){
							pieceCount = 0;
							secondsPlayed = 0;
							// The totals are replaced rather than added to, so values loaded from
							// the file are overwritten by the log's figures.
							gameCount = puzzles.size();

							long firstPlayedTime = Long.MAX_VALUE;
							long lastPlayedTime = Long.MIN_VALUE;

							for (CompletedPuzzle puzzle: puzzles) {
								pieceCount += puzzle.getPieceCount();
								secondsPlayed += puzzle.getSecondsPlayed();
								long time = puzzle.getCompletedTime(false);
								firstPlayedTime = Math.min(firstPlayedTime, time);
								lastPlayedTime = Math.max(lastPlayedTime, time);
							}

							// first install date from earliest record
							if(firstPlayedTime != Long.MAX_VALUE){
								// An empty puzzle list leaves firstPlayedTime at Long.MAX_VALUE,
								// so no date is written and this block runs again on the next
								// start.
								ConfigStore.getInstance(context).putString("firstInstallDate", String.valueOf(firstPlayedTime));
							}

							// last play date from latest record
							if(lastPlayedTime != Long.MIN_VALUE){
								lastGamePlayDate = lastPlayedTime;
							}
						}
					}
					else {
						// No transactions yet, so the current time is taken as the install date.
						ConfigStore.getInstance(context).putString("firstInstallDate", String.valueOf(new Date().getTime()));
					}
				}
				else{
					ConfigStore.getInstance(context).putString("firstInstallDate", String.valueOf(new Date().getTime()));
				}
			}
		}
		catch(Exception ex){
			AppUtils.logException(ex);
		}
	}

	/**
	 * Every event carries the full analytics bundle, including the value figures and day count
	 * derived from ConfigStore.
	 */
	private void logEvent(String eventName){
		try{
			Bundle bundle = this.getAnalyticsBundle();
			AppUtils.logAnalyticsEvent(this.context, eventName, bundle);
		}
		catch(Exception ex){
			AppUtils.logException(ex);
		}
	}

	/**
	 * Usage counter is read from ConfigStore and only logged when it hits one of the sample
	 * counts.
	 */
	private void logUsageMilestone(){
		int[] samples = new int[]{1, 5, 10, 15, 20, 30, 50, 100, 200, 500};
		int count = ConfigStore.getInstance(context).getInt("appUsageCounter", 0);
		this.logMilestone(count, samples, "USR_PROG_USAGE_");
	}

	private void logGameMilestone(){
		int[] samples = new int[]{1, 5, 10, 15, 20, 30, 50, 100, 200, 500};
		this.logMilestone(this.gameCount, samples, "USR_PROG_GAME_");
	}

	/**
	 * Logs only on an exact match: a count of 10 logs prefix + "10", while 11 logs nothing.
	 */
	private void logMilestone(int count, int[] samples, String prefix){
		try{
			for (int sample : samples) {
				if (count == sample) {
					this.logEvent(prefix + String.valueOf(count));
					break;
				}
			}
		}
		catch(Exception ex){
			AppUtils.logException(ex);
		}
	}

	private void logVideoMilestone(){
		int[] samples = new int[]{1, 5, 10, 15, 20, 30, 50, 100, 200, 500};
		int count = ConfigStore.getInstance(context).getInt("totalNumberOfVideos", 0);
		this.logMilestone(count, samples, "USR_PROG_VIDEO_");
	}

	/**
	 * The absolute value keeps the reported amount positive for both earn and spend events.
	 */
	private void logCurrencyEvent(String eventName, String currencyName, int value){
		Bundle bundle = new Bundle();
		bundle.putInt("value", Math.abs(value));
		bundle.putString("virtual_currency_name", currencyName);
		AppUtils.logAnalyticsEvent(this.context, eventName, bundle);
	}

	private void logAchievementEvent(String eventName, String achievementName, long value){
		Bundle bundle = new Bundle();
		bundle.putLong("value", value);
		bundle.putString("source", achievementName);
		AppUtils.logAnalyticsEvent(this.context, eventName, bundle);
	}

	/**
	 * Nothing is queued when no user is logged in, so offline changes reach the server only
	 * through the balances sent at the next sync. Each entry holds one named value plus its own
	 * seqId, so queuing two values uses two consecutive ids.
	 */
	private void addTransaction(String name, Object value){
		try{
			if(this.session.isUserLoggedIn()){
				this.transactionSequenceId += 1;
				JSONObject transaction = new JSONObject();
				transaction.put(name, value);
				transaction.put("seqId", this.transactionSequenceId);
				this.pendingTransactions.put(transaction);
			}
		}
		catch(Exception ex){
			AppUtils.logException(ex);
		}
	}

	/**
	 * Keys here must match those read in loadProgress; the completed-puzzle log is written under
	 * completedPuzzles and read back through the TransactionLog constructor.
	 */
	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("isAdFreePurchased", this.adFreePurchased);
		json.put("availableCoinCount", this.coinCount);
		json.put("availableStarCount", this.starCount);
		json.put("lastAchievementDateTime", this.lastAchievementTime);
		json.put("totalGamesPlayed", this.gameCount);
		json.put("totalPuzzlesMade", this.ownPuzzleCount);
		json.put("totalPuzzlesPurchased", this.purchasedPuzzleCount);
		json.put("totalPuzzlesDownloaded", this.downloadedPuzzleCount);
		json.put("totalPuzzlesFavListed", this.favoritePuzzleCount);
		json.put("totalCoinsPurchased", this.purchasedCoinCount);
		json.put("totalStarsPurchased", this.purchasedStarCount);
		json.put("totalPieceCount", this.pieceCount);
		json.put("totalSecondsPlayed", this.secondsPlayed);
		json.put("lastGamePlayDate", this.lastGamePlayDate);
		json.put("transactionSequenceId", this.transactionSequenceId);
		json.put("transactionSourceId", this.transactionSourceId);
		json.put("progressTransactions", this.pendingTransactions);
		json.put("completedPuzzles", this.transactionLog.toStorageJson());
		return json;
	}

	/**
	 * If an exception occurs, the bundle is returned with only the keys put before it.
	 */
	public Bundle getAnalyticsBundle(){
		Bundle bundle = new Bundle();
		try{
			boolean loggedIn = this.session.isUserLoggedIn();
			int appUsage = ConfigStore.getInstance(this.context).getInt("appUsageCounter", 0);
			int videoCount = ConfigStore.getInstance(this.context).getInt("totalNumberOfVideos", 0);
			int bannerCount = ConfigStore.getInstance(this.context).getInt("totalNumberOfBanners", 0);
			int interstitialCount = ConfigStore.getInstance(this.context).getInt("totalNumberOfInterstitials", 0);
			int personalizedAdState = ConfigStore.getInstance(this.context).getInt("personalizedAdsState", 3);

			double avgPieceCount = 0.00;
			double avgTimePlayed = 0.00;

			// Averages are truncated to two decimals, for example 1234 pieces over 7 games gives
			// 176.2857 and then 176.28; with no games or pieces they stay 0.
			if(this.gameCount > 0 && this.pieceCount > 0) {
				avgPieceCount = (int)(((double) this.pieceCount / this.gameCount) * 100);
				avgPieceCount = avgPieceCount / 100;
			}

			if(this.gameCount > 0 && this.secondsPlayed > 0){
				avgTimePlayed = (int)(((double) this.secondsPlayed / this.gameCount) * 100);
				avgTimePlayed = avgTimePlayed / 100;
			}

			bundle.putInt("appUsage", appUsage);
			bundle.putBoolean("loggedIn", loggedIn);
			bundle.putBoolean("adFree", this.adFreePurchased);
			bundle.putInt("consent", personalizedAdState);
			bundle.putInt("coins", this.coinCount);
			bundle.putInt("stars", this.starCount);
			bundle.putInt("gameCount", this.gameCount);
			bundle.putInt("ownGames", this.ownPuzzleCount);
			bundle.putInt("purchasedPacks", this.purchasedPuzzleCount);
			bundle.putInt("downloadPacks", this.downloadedPuzzleCount);
			bundle.putInt("favPacks", this.favoritePuzzleCount);
			bundle.putInt("purchasedCoins", this.purchasedCoinCount);
			bundle.putInt("pieceCount", this.pieceCount);
			bundle.putLong("secondsPlayed", this.secondsPlayed);
			bundle.putLong("daysSinceFirst", this.getDaysSinceFirstInstall());
			bundle.putDouble("valueTN", this.getTotalValue());
			bundle.putDouble("valueRN", this.getRecentValue());
			bundle.putInt("videos", videoCount);
			bundle.putInt("banners", bannerCount);
			bundle.putInt("interstitials", interstitialCount);
			bundle.putDouble("avgPieceCount", avgPieceCount);
			bundle.putDouble("avgSecondsPlayed", avgTimePlayed);
		}
		catch(Exception ex){
			AppUtils.logException(ex);
		}
		return bundle;
	}

	//region getters
	public long getLastAchievementTime() { return lastAchievementTime; }

	/**
	 * Returns 0 when there is no transaction log.
	 */
	public int getTransactionCount() {
		int count = 0;
		if(this.transactionLog != null) {
			count = this.transactionLog.getCount();
		}
		return count;
	}

	/**
	 * Returns null when there is no log; a missing id is handled by the log itself.
	 */
	public PuzzleRecord getPuzzle(String puzzleId){
		PuzzleRecord record = null;
		if(this.transactionLog != null) {
			record = transactionLog.getRecord(puzzleId);
		}
		return record;
	}

	public List<PuzzleRecord> getPuzzles(List<String> puzzleIds){
		List<PuzzleRecord> list = null;
		if(this.transactionLog != null) {
			list = transactionLog.getRecords(puzzleIds);
		}
		return list;
	}

	/**
	 * Compact single-line dump of the same figures used in analytics, each tagged with a short
	 * prefix.
	 */
	public String toDebugString(){
		int videoCount = ConfigStore.getInstance(this.context).getInt("totalNumberOfVideos", 0);
		int bannerCount = ConfigStore.getInstance(this.context).getInt("totalNumberOfBanners", 0);
		int interstitialCount = ConfigStore.getInstance(this.context).getInt("totalNumberOfInterstitials", 0);
		int personalizedAdState = ConfigStore.getInstance(this.context).getInt("personalizedAdsState", 3);
		String str = "";

		str += this.adFreePurchased;
		str += ", " + this.coinCount;
		str += ", " + this.starCount;
		str += ", gp" + this.gameCount;
		str += ", op" + this.ownPuzzleCount;
		str += ", pp" + this.purchasedPuzzleCount;
		str += ", dp" + this.downloadedPuzzleCount;
		str += ", fp" + this.favoritePuzzleCount;
		str += ", cp" + this.purchasedCoinCount;
		str += ", tp" + this.pieceCount;
		str += ", tt" + this.secondsPlayed;
		str += ", at" + this.lastAchievementTime;
		str += ", d" + this.getDaysSinceFirstInstall();
		str += ", tv" + this.getTotalValue();
		str += ", rv" + this.getRecentValue();
		str += ", co" + personalizedAdState;
		str += ", vi" + videoCount;
		str += ", bi" + bannerCount;
		str += ", ii" + interstitialCount;

		return str;
	}

	public boolean isAdFreePurchased() {
		return adFreePurchased;
	}

	//endregion

	//region puzzle adds
	public void onPuzzleDownloaded() {
		// These counters are saved at once but queue no transaction; they reach the server only in
		// the sync extras.
		downloadedPuzzleCount++;
		this.save();
	}

	public void onPuzzleFavorited() {
		favoritePuzzleCount++;
		this.save();
	}

	public void onPuzzleMade() {
		ownPuzzleCount++;
		this.save();
	}

	public void onPuzzlePurchased() {
		purchasedPuzzleCount++;
		this.save();
	}

	//endregion


	public boolean save() {
		boolean saved = false;
		try {
			JSONObject json = this.toJson();
			if (json != null) {
				String encryptedText = AppUtils.encrypt(this.encryptionKey, json.toString());
				AppUtils.writeFile(this.dataFilePath, encryptedText);
				saved = true;
			}
		} catch (Exception ex) {
			AppUtils.logWarning("UserPuzzleProgress", ex.getMessage());
		}
		return saved;
	}

	/**
	 * Accepts only a positive value with a time strictly after the last recorded achievement, so
	 * replaying the same unlock time is refused: with lastAchievementTime 1000, a time of 1000 is
	 * rejected and 1001 is accepted.
	 */
	public boolean onAchievementUnlocked(int value, String achievementName, long timeUnlocked){
		// only achievements newer than the last recorded one are accepted
		boolean added = false;
		if(value > 0 && timeUnlocked > this.lastAchievementTime){
			this.lastAchievementTime = timeUnlocked;
			this.coinCount += value;
			this.addTransaction("coinCount", value);
			this.addTransaction("lastAchievement", timeUnlocked);
			added = true;

			// Saving before the sync keeps the reward on disk even when the sync fails or the user
			// is offline.
			this.save();
			this.syncWithServer(null);

			this.logCurrencyEvent("earn_virtual_currency", "coin", value);
			this.logAchievementEvent("unlock_achievement", achievementName, timeUnlocked);
		}
		return added;
	}

	/**
	 * Clears currency, achievement and transaction state and starts a new source id, but leaves
	 * play counters such as gameCount and pieceCount untouched.
	 */
	public void reset() {
		this.adFreePurchased = false;
		this.coinCount = 0;
		this.starCount = 0;
		this.lastAchievementTime = 0;
		this.transactionSequenceId = 0;
		this.transactionSourceId = UUID.randomUUID().toString();
		this.pendingTransactions = new JSONArray();
		this.transactionLog.clear();
		this.save();
	}

	/**
	 * Ignored unless both coins and secondsPlayed are positive, so a finished game without a coin
	 * reward changes nothing, stars included.
	 */
	public void onGameCompleted(int coins, int stars, int pieceCount, long secondsPlayed){
		if(coins > 0 && secondsPlayed > 0){
			this.coinCount += coins;
			this.starCount += stars;
			this.gameCount += 1;
			this.pieceCount += pieceCount;
			this.secondsPlayed += secondsPlayed;
			this.lastGamePlayDate = new Date().getTime();
			// Recent plays are counted in ConfigStore so getRecentValue and resetRecentStats see
			// them.
			int recentPlays = ConfigStore.getInstance(this.context).getInt("recentPuzzlesPlayed", 0) + 1;
			ConfigStore.getInstance(this.context).putString("recentPuzzlesPlayed", String.valueOf(recentPlays));

			if(coins > 0) this.addTransaction("coinCount", coins);
			if(stars > 0) this.addTransaction("starCount", stars);

			this.save();
			this.syncWithServer(null);

			if(stars > 0){
				this.logCurrencyEvent("earn_virtual_currency", "star", stars);
			}
			if(coins > 0){
				this.logCurrencyEvent("earn_virtual_currency", "coin", coins);
			}
			// Runs after gameCount is incremented, so the first completed game logs the milestone
			// for 1.
			this.logGameMilestone();
		}
	}

	/**
	 * Sends balances, pending transactions, the sync form of the puzzle log and extra stats. A
	 * reply holding adFree, coinCount and starCount overwrites the local balances with the
	 * server's, clears the pending queue, merges the server's puzzle log and saves. The callback
	 * may be null; it gets true on that path and false on a partial reply, an API error, no
	 * logged-in user or an exception.
	 */
	public void syncWithServer(final ValueCallback callback) {
		try{
			if(this.session.isUserLoggedIn()) {
				int videoCount = ConfigStore.getInstance(this.context).getInt("totalNumberOfVideos", 0);
				int bannerCount = ConfigStore.getInstance(this.context).getInt("totalNumberOfBanners", 0);
				int interstitialCount = ConfigStore.getInstance(this.context).getInt("totalNumberOfInterstitials", 0);
				int personalizedAdState = ConfigStore.getInstance(this.context).getInt("personalizedAdsState", 3);

				JSONObject args = new JSONObject();
				args.put("adFree", this.adFreePurchased);
				args.put("coinCount", this.coinCount);
				args.put("starCount", this.starCount);
				args.put("lastAchievement", this.lastAchievementTime);
				args.put("trSourceId", this.transactionSourceId);
				args.put("transactions", this.pendingTransactions);
				args.put("completedPuzzles", this.transactionLog.toSyncJson());
				args.put("lastServerTime", this.transactionLog.getLastServerTime());

				JSONObject extras = new JSONObject();
				extras.put("ttlPlyCnt", this.gameCount);
				extras.put("ownPuzzles", this.ownPuzzleCount);
				extras.put("purchaseCnt", this.purchasedPuzzleCount);
				extras.put("downloadCnt", this.downloadedPuzzleCount);
				extras.put("favCnt", this.favoritePuzzleCount);
				extras.put("ttlCoinPu", this.purchasedCoinCount);
				extras.put("ttlStarPu", this.purchasedStarCount);
				extras.put("playTime", this.secondsPlayed);
				extras.put("pieceCount", this.pieceCount);
				extras.put("lastPlDate", this.lastGamePlayDate);
				extras.put("age", this.getDaysSinceFirstInstall());
				extras.put("TNVal", this.getTotalValue());
				extras.put("RNVal", this.getRecentValue());
				extras.put("consent", personalizedAdState);
				extras.put("video", videoCount);
				extras.put("banner", bannerCount);
				extras.put("inters", interstitialCount);

				args.put("extras", extras);

				PuzzleApi.syncUserProgressData(this.session.getUserAccount().getUniqueUserId(), args.toString(), new PuzzleApi.JsonObjectCallback() {
					@Override
					public void onResult(JSONObject json) {
						try{
							// A reply missing any of the three balance keys is treated as a
							// failure and leaves local state unchanged.
							if(json != null && json.has("adFree") && json.has("coinCount") && json.has("starCount")) {
								// update local values from server values
								UserPuzzleProgress.this.adFreePurchased = json.optBoolean("adFree", UserPuzzleProgress.this.adFreePurchased);
								UserPuzzleProgress.this.coinCount = json.optInt("coinCount", UserPuzzleProgress.this.coinCount);
								UserPuzzleProgress.this.starCount = json.optInt("starCount", UserPuzzleProgress.this.starCount);
								UserPuzzleProgress.this.lastAchievementTime = json.optLong("lastAchievement", UserPuzzleProgress.this.lastAchievementTime);
								// we gave everything we have to server
								UserPuzzleProgress.this.pendingTransactions = new JSONArray();
								// server gave back everything it has
								UserPuzzleProgress.this.transactionLog.mergeFromServer(json);
								// Saved after the merge so the cleared queue and server balances
								// survive a restart.
								UserPuzzleProgress.this.save();

								if (callback != null) callback.onResult(true);
							}
							else{
								if (callback != null) callback.onResult(false);
							}
						}
						catch (Exception ex){
							if (callback != null) callback.onResult(false);
							AppUtils.logWarning("UserPuzzleProgress", ex.getMessage());
						}
					}
					@Override
					public void onError(Exception error) {
						if (callback != null) callback.onResult(false);
					}
				});
			}
			else {
				if (callback != null) callback.onResult(false);
			}
		}
		catch(Exception ex){
			if (callback != null) callback.onResult(false);
			AppUtils.logWarning("UserPuzzleProgress", ex.getMessage());
		}
	}

	/**
	 * Ignores zero or negative amounts; the coins are queued as a positive coinCount transaction.
	 */
	public void addCoins(int coins){
		if(coins > 0){
			this.coinCount += coins;
			this.addTransaction("coinCount", coins);
			this.save();
			this.syncWithServer(null);
			this.logCurrencyEvent("earn_virtual_currency", "coin", coins);
		}
	}

	/**
	 * Nothing happens unless coins is positive, so the ad-free flag cannot be changed without a
	 * coin grant. Passing false clears the flag and logs it as a spend event.
	 */
	public void grantAdFree(int coins, boolean adFree){
		if(coins > 0){
			this.coinCount += coins;
			this.adFreePurchased = adFree;
			this.addTransaction("coinCount", coins);
			this.addTransaction("adFree", adFree);
			this.save();
			this.syncWithServer(null);
			this.logCurrencyEvent("earn_virtual_currency", "coin", coins);
			if(adFree) {
				this.logCurrencyEvent("earn_virtual_currency", "adFree", 1);
			}
			else{
				this.logCurrencyEvent("spend_virtual_currency", "adFree", 1);
			}
		}
	}

	/**
	 * Ignored unless coins and timeStamp are positive and puzzleId is non-empty. Nothing is
	 * written to disk here; the record is persisted by the next save().
	 */
	public void addPuzzleRecord(String puzzleId, int coins, int stars, String name, int pieceCount, boolean isOwn, long timeStamp, long secondsPlayed, boolean rotating) {
		// The record is kept only in the log; coin and star balances are not changed here.
		if(this.transactionLog != null){
			if(coins > 0 && timeStamp > 0 && puzzleId != null && puzzleId.length() > 0){
				this.transactionLog.add(puzzleId, coins, stars, name, pieceCount, isOwn, timeStamp, secondsPlayed, rotating);
			}
		}
	}

	/**
	 * Each ad counter keeps a lifetime total and a recent count; the recent one is zeroed by
	 * resetRecentStats.
	 */
	public void onBannerShown() {
		int bannerCount = ConfigStore.getInstance(this.context).getInt("totalNumberOfBanners", 0);
		int recentCount = ConfigStore.getInstance(this.context).getInt("recentNumberOfBanners", 0);
		ConfigStore.getInstance(this.context).putString("totalNumberOfBanners", String.valueOf(bannerCount + 1));
		ConfigStore.getInstance(this.context).putString("recentNumberOfBanners", String.valueOf(recentCount + 1));
	}

	public void onInterstitialShown() {
		int interstitialCount = ConfigStore.getInstance(this.context).getInt("totalNumberOfInterstitials", 0);
		int recentCount = ConfigStore.getInstance(this.context).getInt("recentNumberOfInterstitials", 0);
		ConfigStore.getInstance(this.context).putString("totalNumberOfInterstitials", String.valueOf(interstitialCount + 1));
		ConfigStore.getInstance(this.context).putString("recentNumberOfInterstitials", String.valueOf(recentCount + 1));
	}

	public void onVideoWatched() {
		int videoCount = ConfigStore.getInstance(this.context).getInt("totalNumberOfVideos", 0);
		int recentCount = ConfigStore.getInstance(this.context).getInt("recentNumberOfVideos", 0);
		ConfigStore.getInstance(this.context).putString("totalNumberOfVideos", String.valueOf(videoCount + 1));
		ConfigStore.getInstance(this.context).putString("recentNumberOfVideos", String.valueOf(recentCount + 1));
		// Checked after the increment, so the first video logs the milestone for 1.
		this.logVideoMilestone();
	}

	/**
	 * Only tracks the lifetime purchased total; the spendable balance and the transaction queue
	 * are not touched.
	 */
	public void addPurchasedCoins(int coins){
		if(coins > 0){
			this.purchasedCoinCount += coins;
			this.save();
		}
	}

	/**
	 * Ignores zero or negative amounts.
	 */
	public void spendCoins(int coins){
		if(coins > 0){
			this.coinCount -= coins;
			// The balance never goes below zero: with 50 coins, spending 80 leaves 0.
			if(this.coinCount < 0){
				this.coinCount = 0;
			}
			// The queued transaction carries the full requested amount, -80 in the example above,
			// not the amount actually removed.
			this.addTransaction("coinCount", coins * -1);
			this.save();
			this.syncWithServer(null);
			this.logCurrencyEvent("spend_virtual_currency", "coin", coins);
		}
	}

	/**
	 * Returns null when there is no log, unlike getPuzzlesSince, which returns an empty list.
	 */
	public List<CompletedPuzzle> getCompletedPuzzles(){
		List<CompletedPuzzle> records = null;
		if(this.transactionLog != null){
			records = this.transactionLog.getCompletedPuzzles();
		}
		return records;
	}

	public int getCoinCount() {
		return coinCount;
	}

	public int getStarCount() {
		return starCount;
	}

	/**
	 * Falls back to an empty list when there is no log; the time filter itself is applied by the
	 * log.
	 */
	public List<CompletedPuzzle> getPuzzlesSince(long timeStamp){
		List<CompletedPuzzle> recentScores = new ArrayList<>();
		if(this.transactionLog != null) {
			recentScores = this.transactionLog.getCompletedPuzzlesSince(timeStamp);
		}
		return recentScores;
	}

}
