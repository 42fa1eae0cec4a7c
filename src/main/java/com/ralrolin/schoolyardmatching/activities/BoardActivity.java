/*
 * Runs one memory-matching game screen. It reads the board size from the launching intent, sizes
 * the cards to fit the screen and builds a Board model, then loads every card face on a background
 * task; the image callback fills a TableLayout with FlipImageViews. A tap flips the Card model,
 * and the model reports each change through boardChange into a queue. runAnimations handles one
 * queued event per step, and onFlipEnd or the match branch schedules the next step, so animations
 * play one after another. The activity is bound to the background music service between onStart
 * and onStop, and shared preferences turn music, voices and sound effects on or off.
 */
package com.ralrolin.schoolyardmatching.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralrolin.schoolyardmatching.AsyncAssetImageLoaderTask;
import com.ralrolin.schoolyardmatching.AsyncAssetImageLoaderTaskParams;
import com.ralrolin.schoolyardmatching.IAsyncAssetImageLoaderTaskCallback;
import com.ralrolin.schoolyardmatching.ITrackerProvider;
import com.ralrolin.schoolyardmatching.R;
import com.ralrolin.schoolyardmatching.Utils;
import com.ralrolin.schoolyardmatching.fragments.GameSizeFragment;
import com.ralrolin.schoolyardmatching.models.Board;
import com.ralrolin.schoolyardmatching.models.BoardChangeEvent;
import com.ralrolin.schoolyardmatching.models.BoardChangeListener;
import com.ralrolin.schoolyardmatching.models.Card;
import com.ralrolin.schoolyardmatching.models.Theme;
import com.ralrolin.schoolyardmatching.services.BackgroundMusicService;

import fr.castorflex.android.flipimageview.library.FlipImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class BoardActivity extends FragmentActivity implements FlipImageView.OnFlipListener, BoardChangeListener, GameSizeFragment.EditDialogListener, ITrackerProvider {
	private final static String TAG = "BoardActivity";
	/**
	 * Intent extra holding the ordinal of a GameSizeFragment.BoardSize; when it is absent,
	 * onCreate falls back to SMALL.
	 */
	public final static String ARG_BOARD_SIZE = "boardSize";
	private Board mBoard;
	/**
	 * Card size in pixels, set in loadCards; the same values go to the image loader params and to
	 * each FlipImageView's layout params.
	 */
	private int mCardWidth;
	private int mCardHeight;

	
	/**
	 * Grid dimensions chosen in loadCards; the board holds mRows * mColumns cards, for example 3 *
	 * 6 = 18 for LARGE.
	 */
	private int mRows;
	private int mColumns;

	private Handler mHandler;
	/**
	 * Delay in milliseconds between the end of a flip animation and the handling of the next
	 * queued board event.
	 */
	private int mInterval = 500; // half a second by default, can be changed later
	private boolean mLoadingComplete = false;
	AdView adView;
    private InterstitialAd interstitial;
	private ProgressDialog progress; 

	/**
	 * Card spacing in pixels, converted from 5dp in loadCards; mAdviewSize is 50dp, the height
	 * kept free for the banner.
	 */
	int mLeftMargin;
	int mTopMargin;
	int mBottomMargin;
	int mRightMargin;
	int mAdviewSize;
	private AsyncAssetImageLoaderTask mAsyncImageLoader;
	
	private SharedPreferences SP;
	
	private boolean enableBgMusic;
	private boolean enableVoices;
	private boolean enableSFX;

	/**
	 * Receives face images in the same row-major order that loadCards built its params, so counter
	 * can index the list directly while the grid is walked by y and then x.
	 */
	IAsyncAssetImageLoaderTaskCallback mImageCallback = new IAsyncAssetImageLoaderTaskCallback() {

		@Override
		public void onPostExecute(List<BitmapDrawable> bitmaps) {
			Log.d(TAG, "Got " + bitmaps.size() + " images from callback");
			final TableLayout table = (TableLayout) findViewById(R.id.board_tableLayout);
			if (table != null) {
				table.setWeightSum(mRows);

				// First decode reads only the bounds of card_large, which calculateInSampleSize
				// needs; the second decode loads a downsampled bitmap that every card shares as
				// its back.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeResource(getResources(), R.drawable.card_large, options);
				
				options.inSampleSize = calculateInSampleSize(options, mCardWidth, mCardHeight);
				options.inJustDecodeBounds = false;
				options.inDither = false;
				Drawable cardBack = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.card_large, options));
				int counter = 0;
				for (int y = 0; y < mRows; y++) {
					TableRow tr = new TableRow(BoardActivity.this);

					for (int x = 0; x < mColumns; x++) {
						Card card = mBoard.getCard(x, y);

						TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
								TableLayout.LayoutParams.WRAP_CONTENT);

						tableRowParams.setMargins(0, mTopMargin, 0, mBottomMargin);
						tr.setLayoutParams(tableRowParams);

						FlipImageView fiv = new FlipImageView(BoardActivity.this);
						fiv.setDrawable(cardBack);
						
						// The face image is shown once the view is flipped.
						fiv.setFlippedDrawable(bitmaps.get(counter));

						fiv.setOnFlipListener(BoardActivity.this);
						// The Card tag lets onClick reach the model; the FlipImageView tag on the
						// wrapper lets runAnimations reach the flippable view from card.getView().
						fiv.setTag(card);

						LinearLayout layout = new LinearLayout(BoardActivity.this);
						fiv.setLayoutParams(new LinearLayout.LayoutParams(mCardWidth, mCardHeight));

						layout.setPadding(mLeftMargin, 0, mRightMargin, 0);

						layout.setTag(fiv);
						layout.addView(fiv);

						// add group as the visual object
						card.setView(layout);

						tr.addView(layout);
						counter++;
					}
					table.addView(tr);
					mLoadingComplete = true;
					progress.dismiss();
					// Calls runAnimations at once, so the head of the queue, if any event is
					// waiting, is handled now that the views exist.
					startRepeatingAnimationTask();
				}
			}
		}

	};
	BackgroundMusicService mMusicService;
	boolean mBound = false;
	/**
	 * Bound in onStart and unbound in onStop; on connection the music continues, with any pending
	 * delayed pause cancelled first.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to BackgroundMusicService, cast the IBinder and get
			// the service instance
			BackgroundMusicService.LocalBinder binder = (BackgroundMusicService.LocalBinder) service;
			mMusicService = binder.getServerInstance();
			mBound = true;
			mMusicService.cancelPauseMusic();
			mMusicService.startMusic(false);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};

	/**
	 * Static, so getTracker and the GAME_OVER event share the tracker created in the latest
	 * onCreate.
	 */
	public static GoogleAnalytics analytics;
	public static Tracker tracker;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		analytics = GoogleAnalytics.getInstance(this);
		tracker = analytics.newTracker(getString(R.string.ga_trackingId));
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);

		setContentView(R.layout.board_activity);
		
		// Spinner stays on screen until the image callback builds the board.
		progress = new ProgressDialog(this, R.style.CustomProgressDialog);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progress.setMessage("Loading...");
		progress.show();
		mHandler = new Handler();
		// A separate handler for the end-of-game buttons, so onDestroy can remove
		// showCongratsButtons on its own.
		endHandler = new Handler();
		
		SP = PreferenceManager.getDefaultSharedPreferences (getBaseContext());
		// Each setting defaults to true when it has never been saved.
		enableBgMusic = SP.getBoolean("enableBgMusic", true);
		enableVoices = SP.getBoolean("enableVoices", true);
		enableSFX = SP.getBoolean("enableSFX", true);
		

		// Get the Intent that started this activity and extract the board size
		Intent boardIntent = getIntent();
		// The extra is used as an index into values(); updateResult writes it as
		// boardSize.ordinal().
		final GameSizeFragment.BoardSize boardSize = GameSizeFragment.BoardSize.values()[boardIntent.getIntExtra(ARG_BOARD_SIZE, GameSizeFragment.BoardSize.SMALL.ordinal())];

		Theme theme = new Theme(getAssets(), getResources().getString(R.string.theme_name));
		loadCards(boardSize, theme);

		adView =  Utils.setUpAdmob(this);
		
	    // Interstitials are only prepared outside pro mode, so interstitial stays null there and
	    // displayInterstitial does nothing.
	    if (!Utils.PRO_MODE_ENABLED) {
		    // Create an interstitial.
	        interstitial = new InterstitialAd(this);
	        interstitial.setAdUnitId(getResources().getString(R.string.admob_interstitial_add_unit_id));
	     
	        // Create ad request.
	    	AdRequest adRequest = new AdRequest.Builder()
		    	.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		    	.addTestDevice("542E698CD285A77B6693B24A25BA7D52")
		    	.addTestDevice("71007FBAE30D5BB004A0B61F857BA31A")
		    	.addTestDevice("DD38A249F8E4F41AAC06D14BC49078AA")
		    	.addTestDevice("EE293210C5A51A293FCDACAA9DE294AD")
		    	.build();

	        // Begin loading your interstitial.
	        interstitial.loadAd(adRequest);
		}
	}

    /**
     * Shows at most one interstitial per hour, across launches, by keeping the last show time in
     * LAST_AD_TIME. 1000*3600 is 3,600,000 ms; with no saved time the value is 0, so the first
     * loaded ad is always shown.
     */
    public void displayInterstitial() {
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());		
    	Long lastAdTime = sharedPreferences.getLong("LAST_AD_TIME", 0);
    	Long currentTime = System.currentTimeMillis();
    	
        // If Ads are loaded and none was shown in the last hour, show Interstitial else show nothing.
        if (interstitial != null && interstitial.isLoaded()) {
        	if(lastAdTime + 1000*3600 < currentTime)
        	{
        		SharedPreferences.Editor editor = sharedPreferences.edit();
        		editor.putLong("LAST_AD_TIME", currentTime);
        		// The time is saved with commit before the ad shows, so the stored value is
        		// written synchronously.
        		editor.commit();
                interstitial.show();
        	}
        }
    }	
		
	/**
	 * Picks the grid for the board size, fits the cards to the screen while keeping the aspect
	 * ratio of card_large, then starts the image loading that mImageCallback finishes.
	 */
	private void loadCards(final GameSizeFragment.BoardSize boardSize, Theme theme) {
		
		final float scale = getResources().getDisplayMetrics().density;
		// Converts dp to px with rounding: at density 2.0, 5 * 2 + 0.5 = 10.5, which truncates to
		// 10.
		mTopMargin = (int) (5 * scale + 0.5f);
		mLeftMargin = (int) (5 * scale + 0.5f);
		mRightMargin = (int) (5 * scale + 0.5f);
		mBottomMargin = (int) (5 * scale + 0.5f);
		mAdviewSize = (int) (50 * scale + 0.5f);
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);

		int pxScreenHeight = outMetrics.heightPixels; 
		int pxScreenWidth = outMetrics.widthPixels; 
		Drawable cardBack =  getResources().getDrawable(R.drawable.card_large);
		float cardBackHeight = cardBack.getIntrinsicHeight();
		float cardBackWidth = cardBack.getIntrinsicWidth();
		// Width over height of the card back; every card face is sized with this ratio.
		float cardBackSizeRatio = cardBackWidth/cardBackHeight;
		

		// LARGE is 3x6, MEDIUM is 2x5 and any other size is 2x3. The log text names the card size,
		// which shrinks as the board grows.
		if (boardSize == GameSizeFragment.BoardSize.LARGE) {
			mRows = 3;
			mColumns = 6;
			Log.d(TAG, "Card size: small");
		}
		else
		{
			if (boardSize == GameSizeFragment.BoardSize.MEDIUM) {
				mRows = 2;
				mColumns = 5;
				Log.d(TAG, "Card size: medium");
			}
			else
			{
				mRows = 2;
				mColumns = 3;
				Log.d(TAG, "Card size: large");
			}
		}
		
    	// Pro mode has no banner, so the board body loses the margins that the layout reserves.
    	if(Utils.PRO_MODE_ENABLED)
		{
    		RelativeLayout boardBody = (RelativeLayout)findViewById(R.id.board_body);
			RelativeLayout.LayoutParams boardParams = (RelativeLayout.LayoutParams)boardBody.getLayoutParams();
			boardParams.setMargins(0, 0, 0, 0);
			
		}
		// Fits by height first: screen height minus six top margins and the ad height, shared
		// across rows. At 1920 px and density 3 (margin 15, ad 150) a 2-row board gives (1920 - 90
		// - 150) / 2 = 840.
		mCardHeight =  (pxScreenHeight - (6*mTopMargin) - mAdviewSize) / mRows;
		float cardWidth = mCardHeight * cardBackSizeRatio;
		// When the cards plus two margins per column are wider than the screen, the height is
		// taken from the width instead. With 1080 px, 3 columns and ratio 0.7: 840 * 0.7 * 3 + 90
		// > 1080, so (1080 - 90) / 3 = 330 (integer), / 0.7 gives a height of 471 and a width of
		// 329.
		if((cardWidth * mColumns + mLeftMargin*2*mColumns) > pxScreenWidth){
			float tempCardHeight = (pxScreenWidth - mLeftMargin*2*mColumns) / mColumns / cardBackSizeRatio;
			mCardHeight = (int)tempCardHeight;
		}
		mCardWidth = (int) (mCardHeight * cardBackSizeRatio);

		try {
			mBoard = new Board(mColumns, mRows, theme);
			// Registers for the model's change events before any card can be flipped.
			mBoard.register(this);
			
			List<AsyncAssetImageLoaderTaskParams> params = new ArrayList<AsyncAssetImageLoaderTaskParams>();

			// One param per card in row-major order; mImageCallback relies on this order.
			for (int y = 0; y < mRows; y++) {
				for (int x = 0; x < mColumns; x++) {
					Card card = mBoard.getCard(x, y);
					AsyncAssetImageLoaderTaskParams param = new AsyncAssetImageLoaderTaskParams();
					param.assetName = card.ImageFilename();
					param.cardHeight = mCardHeight;
					param.cardWidth = mCardWidth;
					param.context = this;
					param.onPostExecuteCallback = mImageCallback;
					params.add(param);
				}
			}
			Log.d(TAG, "Executing image loading task");
			mAsyncImageLoader = new AsyncAssetImageLoaderTask();
			mAsyncImageLoader.execute(params.toArray(new AsyncAssetImageLoaderTaskParams[params.size()]));

		} catch (Exception e) {
			// Any failure while building the board or starting the loader is only logged.
			Log.e(TAG, "exception", e);
		}

	}
	
	// on start - bind to service
	@Override
	protected void onStart() {
		super.onStart();
		// Bind to BackgroundMusicService
		Intent intent = new Intent(this, BackgroundMusicService.class);
		// mBound takes the result of bindService, so onStop unbinds only after a bind request that
		// succeeded.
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
		Log.d(TAG, "onStop");
		
	}

	public boolean getLoadingComplete() {
		return mLoadingComplete;
	}

	public Board getBoardModel() {
		return mBoard;
	}
	
	/**
	 * Takes effect the next time onFlipEnd schedules an event.
	 */
	public void setAnimationInterval(int interval) {
		mInterval = interval;
	}
	
	public int getAnimationInterval() {
		return mInterval;
	}
	
	/**
	 * Returns the largest power of two that still keeps both halved dimensions above the request.
	 * Example: a 1000x1400 source for 329x471 gives halves 500x700; 500 > 329 and 700 > 471 give
	 * 2, then 250 is not > 329, so the result is 2. It returns 1 when the image already fits.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        // Calculate ratios of height and width to requested height and width
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}

	//needed for animations
	private Queue<BoardChangeEvent> changeEvents = new LinkedList<BoardChangeEvent>();

	/**
	 * Takes one event and plays its effect. The next event is triggered later, by onFlipEnd after
	 * a flip or straight away in the match branch.
	 */
	private void runAnimations() {
		BoardChangeEvent event = changeEvents.poll();
		if (event != null)
		{
			switch (event.eventType )
			{
			case CARD_FLIP:
				{
					Log.d(TAG, "runAnimations CARD_FLIP");
					final FlipImageView fiv = (FlipImageView) ((View) event.card0.getView()).getTag();
					fiv.toggleFlip();
					
					// Remembered so that onFlipEnd can say this card's voice once its flip
					// animation ends.
					nextCardSound = event.card0.SoundFilename();

					if (enableSFX)
            	    {                    	    	
            	    	playAssetSound("flip.mp3");
            	    }
					break;
				}
			// Both matched cards shrink and are then hidden. No flip follows, so onFlipEnd will
			// not move the queue on, and the next event is posted here instead.
			case CARD_MATCH:
			{
				Log.d(TAG, "runAnimations CARD_MATCH");
				Animation shrink = AnimationUtils.loadAnimation(this, R.anim.shrink);

				if (shrink != null) {
					// start the animation on the first card
					final View cardView0 = (View) event.card0.getView();

					cardView0.startAnimation(shrink);

					// start the same animation on the second card
					final View cardView1 = (View) event.card1.getView();

					cardView1.startAnimation(shrink);
				}
				
				if (enableSFX)
        	    {                    	    	
        	    	playAssetSound("Ta-Da.mp3");
        	    }
				
				((View) event.card0.getView()).setVisibility(View.INVISIBLE);
				((View) event.card1.getView()).setVisibility(View.INVISIBLE);
				
				// TODO find a better way to handle skipping animation incase of fast clicking
				if(!changeEvents.isEmpty()) {
					mHandler.postDelayed(mStatusChecker, 1);
				}
				
				break;
			}
			// Flipping both cards back fires onFlipEnd, which keeps the queue moving.
			case CARD_NO_MATCH:
			{
				Log.d(TAG, "runAnimations CARD_NO_MATCH");
				((FlipImageView)((View) event.card0.getView()).getTag()).toggleFlip();
				((FlipImageView)((View) event.card1.getView()).getTag()).toggleFlip();
				break;
			}
			case GAME_OVER:
			{
				Log.d(TAG, "runAnimations GAME_OVER");
				
				tracker.send(new HitBuilders.EventBuilder()
		        .setCategory("ui_action")
		        .setAction("game_finished")
		        .build());
				
				RelativeLayout boardRelativeLayout = (RelativeLayout) findViewById(R.id.end_match);

				
				Animation mAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

		   
				boardRelativeLayout.setVisibility(View.VISIBLE);
				boardRelativeLayout.startAnimation(mAnim);
				
				LinearLayout endButtonWrapper = (LinearLayout)findViewById(R.id.endButtonWrapper);
				endButtonWrapper.setVisibility(View.VISIBLE);
				
            	if (enableSFX)
        	    {                    	    	
        	    	playAssetSound("cheering.mp3");
        	    }
            				
				 // The overlay and the buttons appear 2.2 seconds after the end screen.
				 endHandler.postDelayed(showCongratsButtons, 2200);
				 
				 ImageButton returnToMenu = (ImageButton)findViewById(R.id.returnToMenu);
			
				 returnToMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent menuIntent = new Intent(BoardActivity.this, MenuActivity.class);
						menuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(menuIntent);
					}
				});
				
				 ImageButton restartGame = (ImageButton)findViewById(R.id.restartGame);
			
				 // The size dialog returns the choice through updateResult.
				 restartGame.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GameSizeFragment newFragment = GameSizeFragment.newInstance();
						newFragment.show(getSupportFragmentManager(), "dialog");
					}
				});
				
				break;
			}
			}
		}

	}

	/**
	 * Restarts the game by finishing this activity and launching a new one with the chosen size as
	 * ARG_BOARD_SIZE.
	 */
	@Override
	public void updateResult(GameSizeFragment.BoardSize boardSize) {
	    String text = "Board size: ";
		switch (boardSize) {
			case LARGE:
				text += "Large";
				break;
			case MEDIUM:
				text += "Medium";
				break;
			case SMALL:
				text += "Small";
				break;
		}
		Log.d(TAG, text);		
		
		 Intent boardIntent = new Intent ( this, BoardActivity.class);
		 boardIntent.putExtra(ARG_BOARD_SIZE, boardSize.ordinal());
		 boardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 finish();
		 startActivity(boardIntent);
	}
	
	/**
	 * Wraps runAnimations so the handler can post it and stopRepeatingAnimationTask can remove it.
	 */
	Runnable mStatusChecker = new Runnable() {
		@Override
		public void run() {
			runAnimations();
		}
	};
	
	void startRepeatingAnimationTask() {
		mStatusChecker.run(); 
	}

	void stopRepeatingAnimationTask() {
		mHandler.removeCallbacks(mStatusChecker);
	}

	
	String nextCardSound = null;
	// flip functionality

	@Override
	public void onClick(FlipImageView view) {
		// only allow one click per animation
		if (changeEvents.isEmpty()) {
			Card card = (Card) view.getTag();
			if (card.IsFaceDown()) {
				Log.d(TAG, "Empty, flipping (" + changeEvents.peek() + ")");
				card.flip();
			}
		}
		else
		{
			Log.d(TAG, "Not empty, skipping (" + changeEvents.peek() + ")");
		}
	}

	@Override
	public void onFlipStart(FlipImageView view) {
	}

	/**
	 * Schedules the next queued event mInterval ms after this animation ends. The voice plays only
	 * when the card that finished is the one whose sound was remembered and voices are on;
	 * otherwise nextCardSound is kept.
	 */
	@Override
	public void onFlipEnd(FlipImageView view) {
		if(!changeEvents.isEmpty()) {
			mHandler.postDelayed(mStatusChecker, mInterval);
		}
		Card card = (Card) view.getTag();
		   
        if (nextCardSound != null && card.SoundFilename() != null && card.SoundFilename().equals(nextCardSound) )  {
        	if (enableVoices){
        		playAssetSound(nextCardSound);
        		nextCardSound = null;
        	}
        }

	}
	
	/**
	 * Plays an asset file on a new MediaPlayer that is released when playback completes; a null
	 * name is ignored and IO errors are only logged.
	 */
	private void playAssetSound(String soundFilename) {
		if(soundFilename!=null)
		{
			try {
				AssetFileDescriptor afd = getAssets().openFd(soundFilename);
				final MediaPlayer mp = new MediaPlayer();
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				
				mp.prepare();
				mp.start();
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				
			} catch (IOException e) {
				Log.e(TAG, "exception", e);
			}
		}
		
	}

	/**
	 * Starts processing only when the queue was empty; otherwise the chain already running,
	 * through onFlipEnd or the match branch, reaches the new event.
	 */
	@Override
	public void boardChange(BoardChangeEvent event) {
		boolean isEmpty = changeEvents.isEmpty();
		changeEvents.add(event);

		// Only start the animation if there are no animations in progress
		if (isEmpty) {
			mHandler.postDelayed(mStatusChecker, 1);
		}
	}


	private Handler endHandler;

	@Override
	public void onPause()
	{
		if (mMusicService != null) {
			// The pause is delayed, and onServiceConnected or onResume can cancel or restart it.
			mMusicService.pauseMusicDelayed();
		}
		if (adView != null) {
			adView.pause();
		}
		super.onPause();

	}
	@Override
	public void onResume() {
		if (mMusicService != null) {
			mMusicService.startMusic(false);
		}
		super.onResume();
		if (adView != null) {
			adView.resume();
		}

	}

	@Override 
	public void onDestroy()
	{
		Log.d(TAG, "BoardActivity.onDestroy()");
		// Removes pending callbacks on both handlers before the views are torn down.
		stopRepeatingAnimationTask();
		endHandler.removeCallbacks(showCongratsButtons);
		// Stops image loading only when the activity goes, so a board left while loading is
		// still built when the user returns.
		mAsyncImageLoader.cancel(true);
		if (adView != null) {
			adView.destroy();
		}
		// Releases the drawables of the whole view tree so the card bitmaps can be freed.
		unbindDrawables(findViewById(R.id.board_layout));
		super.onDestroy();
		
		// Request garbage collection to free the released bitmaps.
		System.gc();

		
	}
	
	/**
	 * Walks the tree depth-first, clearing image drawables and background callbacks, then removes
	 * the children of each group.
	 */
	private void unbindDrawables(View view) {
		if (view instanceof FlipImageView)
		{
			((FlipImageView) view).setFlippedDrawable(null);
			((FlipImageView) view).setDrawable(null);
		}
		else if (view instanceof ImageView)
	    {
			((ImageView) view).setImageDrawable(null);
	    }
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	        // setBackground only exists from API 16.
	        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
	        ((ViewGroup) view).setBackground(null);
	        }
	    }
	}
	
	/**
	 * Shows the end overlay and both buttons with a fade-in, then offers the interstitial, which
	 * is limited to one per hour.
	 */
	private Runnable showCongratsButtons = new Runnable() { 
		@Override
		public void run()
		{ 
			Animation mAnim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
			
			RelativeLayout overlay = (RelativeLayout) findViewById(R.id.end_match_overlay);
			overlay.setVisibility(View.VISIBLE);
			overlay.startAnimation(mAnim);
			
			ImageButton returnToMenu = (ImageButton)findViewById(R.id.returnToMenu);
				
			returnToMenu.setVisibility(View.VISIBLE);
			returnToMenu.startAnimation(mAnim);
		
			
			ImageButton restartGame = (ImageButton)findViewById(R.id.restartGame);
			
			restartGame.setVisibility(View.VISIBLE);
			restartGame.startAnimation(mAnim);
			
			displayInterstitial();
		}
	};

	/**
	 * Returns the static tracker created in onCreate.
	 */
	@Override
	public Tracker getTracker() {
		return tracker;
	}

}
