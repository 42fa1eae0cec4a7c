package com.ralrolin.schoolyardmatching.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralrolin.schoolyardmatching.ITrackerProvider;
import com.ralrolin.schoolyardmatching.R;
import com.ralrolin.schoolyardmatching.Utils;
import com.ralrolin.schoolyardmatching.billing.IabHelper;
import com.ralrolin.schoolyardmatching.billing.IabResult;
import com.ralrolin.schoolyardmatching.billing.Inventory;
import com.ralrolin.schoolyardmatching.billing.Purchase;
import com.ralrolin.schoolyardmatching.fragments.GameSizeFragment;
import com.ralrolin.schoolyardmatching.services.BackgroundMusicService;

public class MenuActivity extends FragmentActivity implements
		GameSizeFragment.EditDialogListener, ITrackerProvider {

	private static final String TAG = "MenuActivity";
	public static GoogleAnalytics analytics;
	public static Tracker tracker;
	private SharedPreferences SP;
	private boolean enableBgMusic, enableVoices, enableSFX;

	private Handler upgradeHandler;

	/**
	 * In milliseconds, so 10000 gives one wobble every 10 seconds.
	 */
	final int wobbleAdButtonTimer = 10000;
	BackgroundMusicService mMusicService;
	boolean mBound = false;

	IabHelper mIabHelper;
	View mUpgradeToPro;
	AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		analytics = GoogleAnalytics.getInstance(this);
		// The tracker is static. Each onCreate replaces the one that every ITrackerProvider caller
		// receives.
		tracker = analytics.newTracker(this.getString(R.string.ga_trackingId));

		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);

		setContentView(R.layout.menu_activity);

		upgradeHandler = new Handler();

		upgradeHandler.postDelayed(wobbleAdButton, wobbleAdButtonTimer);

		SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		enableBgMusic = SP.getBoolean("enableBgMusic", true);
		enableVoices = SP.getBoolean("enableVoices", true);
		enableSFX = SP.getBoolean("enableSFX", true);

		Utils.BILLING_ENABLED = SP.getBoolean("BILLING_ENABLED", false);

		// start up the background music service, it is bound in onStart
		startService(new Intent(this, BackgroundMusicService.class));

		mUpgradeToPro = this.findViewById(R.id.upgrade_to_pro);
		// This hides the button early from the current static flag. setUpgradeToProVisibility
		// re-evaluates it at the end of onCreate.
		if (Utils.PRO_MODE_ENABLED)
			mUpgradeToPro.setVisibility(View.GONE);

		mUpgradeToPro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The helper is only created for the Google store build, so other builds always
				// take this branch. The billing flag starts from preferences and is overwritten
				// once setup finishes.
				if (!Utils.BILLING_ENABLED || mIabHelper == null) {
					final Toast toast = Toast
							.makeText(
									MenuActivity.this.getApplicationContext(),
									"We're sorry, in app billing is not supported on your device.",
									Toast.LENGTH_LONG);
					toast.show();
				} else {
					try {
						mIabHelper.launchPurchaseFlow(MenuActivity.this,
								"pro_upgrade", 1, mPurchaseFinishedListener,
								"");
					} catch (IllegalStateException e) {
						Toast.makeText(MenuActivity.this,
								"Billing busy, please retry in a few seconds.",
								Toast.LENGTH_SHORT).show();
					}

					// Analytics usage
					Log.d(TAG, "Sending upgrade click data to GA");
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory("ui_action")
							.setAction("button_press")
							.setLabel("upgrade_button").build());
				}
			}
		});

		findViewById(R.id.button_play).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d(TAG, "Play onClick");
						FragmentManager fm = getSupportFragmentManager();
						GameSizeFragment newFragment = GameSizeFragment
								.newInstance();
						newFragment.show(fm, "dialog");
					}
				});

		ImageButton settingsButton = (ImageButton) this
				.findViewById(R.id.button_settings);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(MenuActivity.this, SettingsActivity.class);
				startActivity(i);
			}
		});

		adView = Utils.setUpAdmob(this);

		// Google play base 64 public key for verifying purchase signatures
		String base64EncodedPublicKey = getResources().getString(
				R.string.iap_public_key);

		// in app billing is only set up for the Google Play build
		if (getResources().getString(R.string.app_store).equals("Google")) {
			// Create the helper, passing it our context and the public key to
			// verify signatures with
			mIabHelper = new IabHelper(this, base64EncodedPublicKey);

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			mIabHelper
					.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result) {
							if (!result.isSuccess()) {
								// Oh noes, there was a problem.
								Log.d(TAG, "Problem setting up In-app Billing: "
										+ result);
								Utils.BILLING_ENABLED = false;
							} else {

								Log.d(TAG, "IAB set up");

								// Have we been disposed of in the meantime? If
								// so, quit.
								if (mIabHelper == null)
									return;
								Utils.BILLING_ENABLED = true;

								// IAB is fully set up. Now, let's get an
								// inventory of stuff we own.
								Log.d(TAG, "IAB query inventory");
								// The inventory is queried only after setup succeeds. Its listener
								// sets pro mode and ends the async flag.
								mIabHelper.queryInventoryAsync(mGotInventoryListener);
							}

							// Every setup result ends the helper's async flag, so a later purchase
							// or query is not rejected as busy.
							if (mIabHelper != null)
								mIabHelper.flagEndAsync();
						}
					});
		}

		// set whether the upgrade to pro button should be visible
		setUpgradeToProVisibility();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Bind to the music service
		Intent intent = new Intent(this, BackgroundMusicService.class);
		mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unbind from the service
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass activity result through to IAB helper
		if (mIabHelper != null
				&& !mIabHelper.handleActivityResult(requestCode, resultCode,
						data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Do this in several different places, easy to get in one.
	private void setProModeSharedPreference() {
		// store the new mode in preferences
		SharedPreferences settings = this.getSharedPreferences(
				"ABC_MATCHING", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// This is written to the "ABC_MATCHING" file, not to the default preferences read in
		// onCreate.
		editor.putBoolean("PRO_MODE_ENABLED", Utils.PRO_MODE_ENABLED);
		editor.commit();
	}

	// Display upgrade button if we aren't in pro mode. If in pro mode, hide
	// button.
	private void setUpgradeToProVisibility() {
		if (mUpgradeToPro != null) {
			// The button and the ad are shown only for non-pro users with a billing helper. In
			// every other case both are hidden together.
			if (!Utils.PRO_MODE_ENABLED && mIabHelper != null) {
				mUpgradeToPro.setVisibility(View.VISIBLE);
				if (adView != null) {
					adView.setEnabled(true);
					adView.setVisibility(View.VISIBLE);
				}
			} else {
				mUpgradeToPro.setVisibility(View.GONE);
				// hide the ad container if we're in pro mode
				if (adView != null) {
					adView.setEnabled(false);
					adView.setVisibility(View.GONE);
				}
			}
		}
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "onQueryInventoryFinished");

			// Have we been disposed of in the meantime? If so, quit.
			if (mIabHelper == null) {
				Log.d(TAG, "IAB helper is null");
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				Log.d(TAG, "IAB query failure: " + result.getMessage());
				// On failure the flag is cleared, but the stored preference and the button are
				// left as they were.
				Utils.PRO_MODE_ENABLED = false;
			} else {
				Log.d(TAG, "IAB query succeeded");
				// Reset first, so an inventory without the upgrade clears pro mode instead of
				// keeping an earlier true value.
				Utils.PRO_MODE_ENABLED = false;
				if (inventory.hasPurchase("pro_upgrade")) {
					Log.d(TAG, "IAB has purchase");
					Purchase trySku = inventory.getPurchase("pro_upgrade");
					if (trySku != null) {
						// Only a purchase state of 0 counts as owning the upgrade.
						Utils.PRO_MODE_ENABLED = (trySku.getPurchaseState() == 0);
						Log.d(TAG,
								"IAB query purchase state: "
										+ trySku.getPurchaseState());
					}
				}

				Log.d(TAG, "Pro mode enabled: " + Utils.PRO_MODE_ENABLED);

				setProModeSharedPreference();
				setUpgradeToProVisibility();
			}
			mIabHelper.flagEndAsync();
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "mPurchaseFinishedListener");
			if (result.isFailure()) {
				// Failures with a response of 3 or less show no message and leave pro mode
				// unchanged. The preference is still written below.
				if (result.getResponse() > 3) {
					// alert the user
					Log.d(TAG, "Error purchasing: " + result);

					final Toast toast = Toast.makeText(
							getApplicationContext(),
							"An error occurred while processing your payment.",
							Toast.LENGTH_LONG);
					toast.show();

					Utils.PRO_MODE_ENABLED = false;
				}
			} else if (purchase.getSku().equals("pro_upgrade")) {
				// bought the premium upgrade
				Log.d(TAG, "Purchase completed successfully.");

				// Track a successful payment
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("purchase_action")
						.setAction("app_purchase").setLabel("purchase_complete")
						.build());

				Utils.PRO_MODE_ENABLED = true;
			}
			// store the new mode in preferences
			setProModeSharedPreference();
			setUpgradeToProVisibility();

			if (mIabHelper != null) {
				mIabHelper.flagEndAsync();
			}
		}
	};

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the music service, cast the IBinder and get
			// the service instance
			BackgroundMusicService.LocalBinder binder = (BackgroundMusicService.LocalBinder) service;
			mMusicService = binder.getServerInstance();
			mBound = true;
			// Cancels any pause scheduled by pauseMusicDelayed in onPause, so a quick pause and
			// resume keeps the music playing.
			mMusicService.cancelPauseMusic();
			mMusicService.startMusic(false);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBound = false;
		}
	};

	private Runnable wobbleAdButton = new Runnable() {

		@Override
		public void run() {
			final Animation aWobble = AnimationUtils.loadAnimation(MenuActivity.this.getApplicationContext(), R.anim.wobble);
			
			final ImageButton upgradeToPro = (ImageButton)MenuActivity.this.findViewById(R.id.upgrade_to_pro);
			upgradeToPro.startAnimation(aWobble);
			
			// Reposting itself makes the wobble repeat every wobbleAdButtonTimer milliseconds for
			// as long as the activity lives. The loop only stops when onDestroy removes this
			// runnable.
			upgradeHandler.postDelayed(this, wobbleAdButtonTimer);
		}
		
	};
	

	@Override
	public void updateResult(GameSizeFragment.BoardSize boardSize) {
		String output = "Starting board activity. Board size: ";

		// Create intent to start board activity
		Intent i = new Intent(MenuActivity.this, BoardActivity.class);

		// There is no default branch. Any other size leaves the log text unchanged but still
		// starts the board.
		switch (boardSize) {
		case SMALL:
			output += "Small";
			break;

		case MEDIUM:
			output += "Medium";
			break;

		case LARGE:
			output += "Large";
			break;
		}

		// BoardActivity receives the enum ordinal. Reordering BoardSize changes which board is
		// opened.
		i.putExtra(BoardActivity.ARG_BOARD_SIZE, boardSize.ordinal());

		Log.d(TAG, output);
		startActivity(i);

	}

	@Override
	public void onResume() {
		// The service is null until the first bind completes. In that case onServiceConnected
		// starts the music instead.
		if (mMusicService != null) {
			mMusicService.startMusic(false);
		}
		super.onResume();
		if (adView != null) {
			// Resume any paused thread(s)
			adView.resume();
		}
	}

	@Override
	public void onPause() {
		// pause activity
		if (mMusicService != null) {
			mMusicService.pauseMusicDelayed();
		}

		if (adView != null) {
			// Pause any extra threads
			adView.pause();
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// This must run before teardown, or the self-reposting wobble keeps firing against a
		// destroyed activity.
		upgradeHandler.removeCallbacks(wobbleAdButton);
		// Destroy the AdView.
		if (adView != null) {
			adView.destroy();
		}
		if (mIabHelper != null) {
			try {
				mIabHelper.dispose();
			} catch (IllegalArgumentException iae) {
				Log.e(TAG, "exception", iae);
			}
		}
		// Callbacks still pending from the helper check for null and return early, so clearing it
		// here stops them from touching released billing state.
		mIabHelper = null;
		super.onDestroy();
	}

	@Override
	public Tracker getTracker() {
		return tracker;
	}

}
