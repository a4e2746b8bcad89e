package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import app.ads.ConsentManager;
import app.progress.GameState;
import app.sound.SoundManager;
import app.storage.AppStartupHelper;
import app.storage.AppUtils;
import app.storage.ConfigStore;
import app.storage.LanguageHelper;
import app.storage.NotificationScheduler;
import app.storage.StorageUsage;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.AllScreenActivityBase;
import tek.games.net.jigsawpuzzle.ui.components.IndexCallback;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.AdHocRewardedVideoDialog;

/**
 * Intro Loading Screen
 *
 * Shows the loading progress on a shimmering "please wait" label while the
 * startup tasks run, then launches PuzzleListActivity.
 */
public class IntroLoadingActivity extends AllScreenActivityBase
{
	// ─────────────────────────────────────────────────────────────────────────
	// FIELDS
	// ─────────────────────────────────────────────────────────────────────────

	private final Handler handler   = new Handler();
	private Trace         loadingTrace;
	private boolean       launched  = false;

	// Views
	private ImageView  backgroundView;
	private ImageView  puzzlePieceView;
	private LabelView  pleaseWaitLabel;
	private ValueCallback loadingCallback;

	// ─────────────────────────────────────────────────────────────────────────
	// HELPERS
	// ─────────────────────────────────────────────────────────────────────────

	private void logAnalyticsEvent( final String eventName, final String action, String dataValue )
	{
		// Values longer than 80 characters are logged as their first 80. A 120-character referrer
		// keeps only its first 80 characters.
		if( dataValue.length() > 80 )
			dataValue = dataValue.substring( 0, 80 );

		final Bundle params = new Bundle();
		params.putString( "actionValue", dataValue );
		params.putString( "action", action );

		AppUtils.logAnalyticsEvent( getApplicationContext(), eventName, params );
	}

	// ─────────────────────────────────────────────────────────────────────────
	// STARTUP TASKS
	// ─────────────────────────────────────────────────────────────────────────

	/**
	 * Runs all startup work on a background thread:
	 * 1. Config + LanguageHelper + GameState.load wired to progress (0 → 50%)
	 * 2. Remaining setup and install source handling (55 → 70%)
	 * 3. GameState.refresh for returning users (75 → 99%), then launch
	 */
	private void runStartupTasks()
	{
		// Shows 100% and launches the puzzle list once loading has completed.
		loadingCallback = new ValueCallback()
		{
			@Override
			public void onResult( final Object loaded )
			{
				showProgress( 100 );
				// The launch is posted after the 100% update from the same thread. It therefore
				// runs on the handler's thread, after the label shows 100.
				handler.post( new Runnable()
				{
					@Override
					public void run()
					{
						startPuzzleListActivity();
					}
				} );
			}
		};

		// 0% starts the shimmer in showProgress.
		showProgress( 0 );

		// ── Phase 1: config, language, and game state (0 → 50%) ──────────────

		ConfigStore.getInstance( IntroLoadingActivity.this );
		showProgress( 5 );

		LanguageHelper.wrapContext( IntroLoadingActivity.this );
		showProgress( 10 );

		// Each reported index adds 5% on top of 10%, capped at 50%.
		final GameState gameState = GameState.load( IntroLoadingActivity.this,
			new IndexCallback()
			{
				@Override
				public void onIndexChanged( final int index )
				{
					// Example: index 3 gives 25%. Index 8 reaches the 50% cap, and any higher
					// index stays at 50.
					int p = 10 + index * 5;
					if( p > 50 )
						p = 50;

					showProgress( p );
				}
			} );

		// Set to 50 after load returns, whatever the last reported index was.
		showProgress( 50 );

		// ── Phase 2: sound manager and remaining work (55 → 65%) ─────────────

		SoundManager.getInstance( IntroLoadingActivity.this );
		showProgress( 55 );

		// Consent request runs on the UI thread
		handler.post( new Runnable() { @Override public void run() { ConsentManager.requestConsent( IntroLoadingActivity.this ); } } );

		AdHocRewardedVideoDialog.resetWatchedIfExhausted( IntroLoadingActivity.this );

		NotificationScheduler.onAppStart( IntroLoadingActivity.this );

		showProgress( 60 );

		AppStartupHelper.prepare( IntroLoadingActivity.this );

		showProgress( 65 );

		// ── Phase 3: install source, usage tracking, async callbacks ─────────

		handleInstallSource( getIntent() );

		showProgress( 70 );

		// The same counter also decides attribution inside handleInstallSource.
		final int usageCount = ConfigStore.getInstance( IntroLoadingActivity.this ).getInt( "appUsageCounter", 0 );
		logAnalyticsEvent( "app_usage", AppUtils.usageLabel( usageCount ), String.valueOf( usageCount ) );

		// Usage counts 0 and 1 launch at once. Higher counts wait for gameState.refresh to invoke
		// loadingCallback, or for the 7-second timeout.
		if( usageCount > 1 )
		{
			// Returning user — refresh the game state; loadingCallback launches when done.
			if( usageCount > 2 )
				updateStorageUsage();

			showProgress( 75 );

			// Each reported index adds 10% on top of 75%, capped at 99%.
			gameState.refresh( loadingCallback, new IndexCallback()
				{
					@Override
					public void onIndexChanged( final int idx )
					{
						// Example: idx 2 gives 95%. From idx 3 on the value is held at 99, so only
						// loadingCallback ever shows 100.
						int p = 75 + idx * 10;
						if( p > 99 )
							p = 99;

						showProgress( p );
					}
				} );
		}
		else
		{
			// First use — loadingCallback fires immediately.
			if( loadingCallback != null )
				loadingCallback.onResult( Boolean.TRUE );
		}
	}

	// ─────────────────────────────────────────────────────────────────────────
	// VIEW BINDING AND RELEASE
	// ─────────────────────────────────────────────────────────────────────────

	/**
	 * Binds all view references by findViewById.
	 */
	private void bindViews()
	{
		backgroundView = findViewById( R.id.imgBackground );
		puzzlePieceView = findViewById( R.id.imgPuzzlePiece );
		pleaseWaitLabel = findViewById( R.id.lblPleaseWait );
	}

	/**
	 * Cancels pending callbacks, stops the shimmer, and clears the images
	 * and animations of the views.
	 */
	private void releaseViews()
	{
		// Drops the pending 750 ms start, the 7-second timeout and any queued progress or launch
		// posts, so none of them touch the activity after it is destroyed.
		if( handler != null )
			handler.removeCallbacksAndMessages( null );

		// Once cleared, the first-use branch of runStartupTasks skips the callback because of its
		// null check.
		if( loadingCallback != null )
			loadingCallback = null;

		if( pleaseWaitLabel != null )
			pleaseWaitLabel.stopShimmer();

		if( puzzlePieceView != null )
		{
			puzzlePieceView.clearAnimation();
			puzzlePieceView.setImageBitmap( null );
			puzzlePieceView.setBackgroundResource( 0 );
		}

		if( backgroundView != null )
		{
			backgroundView.clearAnimation();
			backgroundView.setImageBitmap( null );
			backgroundView.setBackgroundResource( 0 );
		}
	}

	// ─────────────────────────────────────────────────────────────────────────
	// LIFECYCLE AND ACTIVITY TRANSITION
	// ─────────────────────────────────────────────────────────────────────────

	/**
	 * Copies the extras of the source intent to the destination intent when it
	 * comes from a notification, otherwise falls back to pending notification extras.
	 *
	 * @param sourceIntent the intent this activity was launched with
	 * @param destIntent   the intent being built for the next activity
	 */
	private void copyIntentExtras( final Intent sourceIntent, final Intent destIntent )
	{
		try
		{
			if( sourceIntent != null )
			{
				final Bundle extras = sourceIntent.getExtras();
				if( extras != null )
				{
					// The launch extras are forwarded only when the intent came from a
					// notification. Otherwise, and when there are no extras or no intent, pending
					// notification extras are attached instead.
					if( extras.get( "notificationSource" ) != null )
					{
						// The tapped notification's reward is the pending one, so the pending copy
						// is used up here rather than granted again on a later start.
						NotificationScheduler.attachPendingExtras( destIntent );
						destIntent.putExtras( sourceIntent );
					}
					else
					{
						NotificationScheduler.attachPendingExtras( destIntent );
					}
				}
				else
				{
					NotificationScheduler.attachPendingExtras( destIntent );
				}
			}
			else
			{
				NotificationScheduler.attachPendingExtras( destIntent );
			}
		}
		catch( Exception ex )
		{
			AppUtils.logException( ex );
		}
	}

	/**
	 * Assigns install source for early users:
	 * runs the install referrer check, then the invitation check, then
	 * derives the source from the referrer found and logs it to Analytics.
	 * Skips entirely if the app usage counter is 3 or more
	 * or if installSource is already stored.
	 *
	 * @param incomingIntent the intent that launched this activity
	 */
	private void handleInstallSource( final Intent incomingIntent )
	{
		try
		{
			final int usageCount = ConfigStore.getInstance( IntroLoadingActivity.this ).getInt( "appUsageCounter", 0 );
			final String installSource = ConfigStore.getInstance( IntroLoadingActivity.this ).getString( "appInstallSource", "" );

			// Only the first launches attempt attribution. With appUsageCounter 0 to 2 and no
			// stored appInstallSource, the referrer lookups run; otherwise nothing happens.
			if( usageCount >= 3 || installSource.length() != 0 )
			return;

			fetchInstallReferrer( new ValueCallback()
				{
					@Override
					public void onResult( final Object referrerValue )
					{
						try
						{
							fetchInvitations( new ValueCallback()
								{
									@Override
									public void onResult( final Object invitationValue )
									{
										try
										{
											// The referrer is read back from the store rather than
											// taken from either callback's value, since
											// fetchInstallReferrer and fetchInvitations both write
											// "install_referrer". Whichever wrote last is the one
											// used here.
											String referrer = ConfigStore.getInstance( IntroLoadingActivity.this ).getString( "install_referrer", "" );
											if( referrer.length() > 0 )
											{
												logAnalyticsEvent( "app_referrer", "install_referrer", referrer );
												// The stored referrer is cleared once logged.
												// Because appInstallSource is stored further down,
												// later launches stop at the guard at the top.
												ConfigStore.getInstance( IntroLoadingActivity.this ).putString( "install_referrer", "" );
											}
											else
												referrer = "";

											if( incomingIntent != null )
											{
												final Bundle extras = incomingIntent.getExtras();
												if( extras != null )
												{
													final String marketReferrer = extras.getString( "market_referrer" );
													if( marketReferrer != null && marketReferrer.length() > 0 )
													{
														// A decodable market_referrer extra replaces the
														// stored referrer. It is logged separately as
														// market_referrer.
														final String decoded = AppUtils.decrypt( "share", marketReferrer );
														if( decoded != null && decoded.length() > 0 )
														{
															// Only the first '|'-separated field of the decoded
															// value is kept as the referrer.
															final String[] parts = decoded.split( "\\|" );
															referrer = parts[ 0 ];
															logAnalyticsEvent( "app_referrer", "market_referrer", referrer );
														}
													}
												}

												final Uri openUri = incomingIntent.getData();
												// The link's "referrer" query parameter is consulted
												// only when neither the store nor market_referrer
												// gave a value.
												if( openUri != null && referrer.length() == 0 )
												{
													final String queryValue = openUri.getQueryParameter( "referrer" );
													if( queryValue != null && queryValue.length() > 0 )
													{
														final String decoded = AppUtils.decrypt( "share", queryValue );
														if( decoded != null && decoded.length() > 0 )
														{
															final String[] parts = decoded.split( "\\|" );
															referrer = parts[ 0 ];
															logAnalyticsEvent( "app_referrer", "open_channel", referrer );
														}
													}
												}
											}

											if( referrer.length() > 0 )
											{
												// Stays "unknown" when no keyword matches. A
												// referrer containing both "organic" and
												// "inviteShare" ends as inviteShare.
												String installSource = "unknown";

												// Later matches take precedence over earlier ones.
												if( referrer.indexOf( "organic" ) > -1 )
													installSource = "playStoreOrganic";

												if( referrer.indexOf( "campaign" ) > -1 )
													installSource = "googleAds";

												if( referrer.indexOf( "orgShare" ) > -1 )
													installSource = "organicShare";

												if( referrer.indexOf( "scoreShare" ) > -1 )
													installSource = "scoreShare";

												if( referrer.indexOf( "inviteShare" ) > -1 )
													installSource = "inviteShare";

												AppUtils.setUserProperty( IntroLoadingActivity.this, "app_install_source", installSource );
												ConfigStore.getInstance( IntroLoadingActivity.this ).putString( "appInstallSource", installSource );
											}
										}
										catch( Exception ex )
										{
											AppUtils.logException( ex );
										}
									}
								} );
						}
						catch( Exception ex )
						{
							AppUtils.logException( ex );
						}
					}
				} );
		}
		catch( Exception ex )
		{
			AppUtils.logException( ex );
		}
	}

	/**
	 * Runs the storage usage scan, cleanup and report.
	 */
	private void updateStorageUsage()
	{
		try
		{
			// update storage usage
			StorageUsage storageUsage = new StorageUsage();
			storageUsage.scanStorage( IntroLoadingActivity.this );
			storageUsage.clearOldDirs();
			storageUsage.reportUsage();
		}
		catch( Exception ex )
		{
			AppUtils.logException( ex );
		}
	}

	/**
	 * Starts the performance trace and runs startup tasks on a background thread.
	 * A 7-second timeout calls startPuzzleListActivity() again, which launches
	 * only if GameState has been loaded.
	 */
	private void startLoading()
	{
		// Start a performance trace
		try
		{
			loadingTrace = FirebasePerformance.getInstance().newTrace( "introLoadingTrace" );
			loadingTrace.start();
		}
		catch( Exception ex )
		{
			AppUtils.logException( ex );
		}

		// Hard cap on the time spent waiting on the loading screen
		handler.postDelayed( new Runnable()
			{
				@Override
				public void run()
				{
					AppUtils.logDebug( "IntroLoadingActivity", "MAX_WAIT_ALLOWED timed out" );
					startPuzzleListActivity();
				}
			}, 7000 );

		// The token is logged only when debug logging is enabled.
		if( AppUtils.isDebugBuild() )
			AppUtils.logDebug( "IntroLoadingActivity", "FirebaseToken: " + FirebaseInstanceId.getInstance().getToken() );

		// Run startup tasks on a background thread to keep the UI thread free
		final Thread loadThread = new Thread( new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						runStartupTasks();
					}
					catch( Exception ex )
					{
						AppUtils.logException( ex );
					}
				}
			} );
		loadThread.start();
	}

	// ─────────────────────────────────────────────────────────────────────────
	// INVITATIONS, REFERRER, AND PROGRESS
	// ─────────────────────────────────────────────────────────────────────────

	/**
	 * Requests Firebase dynamic link data from the inbound intent.
	 *
	 * If the link carries a decodable "q" parameter, its first part is stored as
	 * install_referrer and passed to the callback.
	 *
	 * With no data, on failure or on exception the callback receives an empty string.
	 *
	 * @param callback receives the referrer string or an empty string
	 */
	private void fetchInvitations( final ValueCallback callback )
	{
		try
		{
			com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance()
				.getDynamicLink( IntroLoadingActivity.this.getIntent() )
				.addOnSuccessListener( IntroLoadingActivity.this, new OnSuccessListener<com.google.firebase.dynamiclinks.PendingDynamicLinkData>()
					{
						@Override
						public void onSuccess( final com.google.firebase.dynamiclinks.PendingDynamicLinkData pendingData )
						{
							if( pendingData == null )
							{
								AppUtils.logDebug( "IntroLoadingActivity", "receiveFireBaseInvitations -> no data" );
								if( callback != null )
									callback.onResult( "" );

								return;
							}

							final Uri deepLink = pendingData.getLink();
							if( deepLink != null )
							{
								final String queryValue = deepLink.getQueryParameter( "q" );
								if( queryValue != null && queryValue.length() > 0 )
								{
									final String decoded = AppUtils.decrypt( "share", queryValue );
									if( decoded != null && decoded.length() > 0 )
									{
										final String[] parts = decoded.split( "\\|" );
										final String referrer = parts[ 0 ];
										ConfigStore.getInstance( IntroLoadingActivity.this ).putString( "install_referrer", referrer );
										if( callback != null )
											callback.onResult( referrer );
										return;
									}
								}
							}
							// A link without a decodable "q" still ends the chain.
							if( callback != null )
								callback.onResult( "" );
						}
					} )
				.addOnFailureListener( IntroLoadingActivity.this, new OnFailureListener()
					{
						@Override
						public void onFailure( final Exception ex )
						{
							if( callback != null )
								callback.onResult( "" );

							AppUtils.logDebug( "IntroLoadingActivity", "receiveFireBaseInvitations -> onFailure" );
						}
					} );
		}
		catch( Exception ex )
		{
			if( callback != null )
				callback.onResult( "" );

			AppUtils.logException( ex );
		}
	}

	/**
	 * Requests the Play Store install referrer.
	 * Returns a cached value immediately if already stored in ConfigStore.
	 *
	 * On success the referrer is stored and passed to the callback.
	 * On unavailable service, unsupported feature, disconnection or exception
	 * the callback receives an empty string.
	 *
	 * @param callback receives the raw referrer string or an empty string
	 */
	private void fetchInstallReferrer( final ValueCallback callback )
	{
		try
		{
			String storedReferrer = ConfigStore.getInstance( IntroLoadingActivity.this ).getString( "install_referrer", "" );
			// A referrer stored on an earlier run is returned without contacting the referrer
			// service. fetchInvitations also stores into this key.
			if( storedReferrer.length() > 0 )
			{
				if( callback != null )
					callback.onResult( storedReferrer );

				return;
			}

			final com.android.installreferrer.api.InstallReferrerClient referrerClient;
			referrerClient = com.android.installreferrer.api.InstallReferrerClient.newBuilder( IntroLoadingActivity.this ).build();
			referrerClient.startConnection( new com.android.installreferrer.api.InstallReferrerStateListener()
				{
					@Override
					public void onInstallReferrerSetupFinished( final int responseCode )
					{
						switch( responseCode )
						{
							case com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
								AppUtils.logDebug( "IntroLoadingActivity", "onInstallReferrerSetupFinished: FEATURE_NOT_SUPPORTED" );
								if( callback != null )
									callback.onResult( "" );

								break;

							case com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
								AppUtils.logDebug( "IntroLoadingActivity", "onInstallReferrerSetupFinished: SERVICE_UNAVAILABLE" );
								if( callback != null )
									callback.onResult( "" );

								break;

							case com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse.OK:
								try
								{
									final String referrerValue = referrerClient.getInstallReferrer().getInstallReferrer();

									ConfigStore.getInstance( IntroLoadingActivity.this ).putString( "install_referrer", referrerValue );

									referrerClient.endConnection();
									AppUtils.logDebug( "IntroLoadingActivity", "onInstallReferrerSetupFinished OK -> " + referrerValue );
									if( callback != null )
										callback.onResult( referrerValue );
								}
								catch( Exception ex )
								{
									AppUtils.logException( ex );
									referrerClient.endConnection();
									if( callback != null )
										callback.onResult( "" );
								}

								break;

							default:
								if( callback != null )
									callback.onResult( "" );

								break;
						}
					}

					@Override
					public void onInstallReferrerServiceDisconnected()
					{
						AppUtils.logDebug( "IntroLoadingActivity", "onInstallReferrerServiceDisconnected" );
						if( callback != null )
							callback.onResult( "" );
					}
				} );
		}
		catch( Exception ex )
		{
			if( callback != null )
				callback.onResult( "" );

			AppUtils.logException( ex );
		}
	}

	/**
	 * Updates the percentage label and controls the shimmer effect.
	 *
	 * At 0%  - starts the shimmer sweep.
	 * At 100% - stops the shimmer.
	 *
	 * @param percent progress value from 0 to 100
	 */
	private void showProgress( final int percent )
	{
		try
		{
			handler.post( new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							final String raw = getResources().getString( R.string.loading_dot_dot_dot );
							// Example: a resource text of "Loading..." at 45 gives "Loading 45%".
							String label = raw.replace( "...", "" ) + " " + String.valueOf( percent ) + "%";

							// Make the percentage text smaller
							final Spannable sb = new SpannableString( label );
							final RelativeSizeSpan sizeSpan = new RelativeSizeSpan( 0.80f );
							// The span starts at the last space, so " 45%" is drawn at 80% size
							// while the rest keeps full size.
							final int startIndex = label.lastIndexOf( " " );
							sb.setSpan( sizeSpan, startIndex, label.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE );
							pleaseWaitLabel.setText( sb );

							// Control shimmer based on progress
							if( percent == 0 )
							{
								pleaseWaitLabel.startShimmer( 50, 1500, 0, ContextCompat.getColor( IntroLoadingActivity.this, R.color.colorShimmer ) );
							}
							else if( percent == 100 )
							{
								pleaseWaitLabel.stopShimmer();
							}
						}
						catch( Exception ex2 )
						{
							AppUtils.logException( ex2 );
						}
					}
				} );
		}
		catch( Exception ex )
		{
			AppUtils.logException( ex );
		}
	}

	/**
	 * Launches PuzzleListActivity if GameState is loaded and we have
	 * not already launched. Called when loading completes and by
	 * the 7-second timeout.
	 */
	private void startPuzzleListActivity()
	{
		try
		{
			// Only launch when GameState is confirmed loaded.
			if( !GameState.isLoaded() || launched )
				return;

			// Set before launching so that the second of the two callers, loadingCallback or the
			// timeout, returns at the check above. Both run on the handler's thread, so they never
			// race on this flag.
			launched = true;

			// The trace is null when creating it failed in startLoading. In that case the launch
			// goes ahead without stopping a trace.
			if( loadingTrace != null )
			{
				AppUtils.logDebug( "IntroLoadingActivity", "startPuzzleListActivity" );
				loadingTrace.stop();
			}

			final Intent listIntent = new Intent( this, PuzzleListActivity.class );
			copyIntentExtras( getIntent(), listIntent );
			startActivity( listIntent );
			overridePendingTransition( R.anim.activity_slide_to_left, R.anim.activity_leave_to_left );
			androidx.core.app.ActivityCompat.finishAffinity( IntroLoadingActivity.this );
		}
		catch( Exception ex )
		{
			AppUtils.logDebug( "IntroLoadingActivity", "startPuzzleListActivity ERR" );
		}
	}

	// ─────────────────────────────────────────────────────────────────────────
	// LIFECYCLE
	// ─────────────────────────────────────────────────────────────────────────

	@Override
	protected void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_intro_loading );

		bindViews();

		// Delay startup 750ms.
		handler.postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				startLoading();
			}
		}, 750 );
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			// Any failure while releasing views is ignored so that super.onDestroy is always
			// reached.
			releaseViews();
		}
		catch( Exception ignored )
		{
		}
		super.onDestroy();
	}
}
