/*
 * Drives MenuActivity and the screens it opens: its buttons, ad strip and music, and the size
 * dialog that leads to boards of 6, 10 and 18 cards. It also covers the settings that silence
 * music, voices and effects, and the upgrade flow, whose billing listeners it calls directly. Host
 * binds the music service and records sounds. Board helpers come from BoardActivityTest.
 */
package com.ralrolin.schoolyardmatching.activities;

import static com.ralrolin.schoolyardmatching.activities.BoardActivityTest.cardViews;
import static com.ralrolin.schoolyardmatching.activities.BoardActivityTest.waitLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.ralrolin.schoolyardmatching.R;
import com.ralrolin.schoolyardmatching.Utils;
import com.ralrolin.schoolyardmatching.billing.IabResult;
import com.ralrolin.schoolyardmatching.billing.Inventory;
import com.ralrolin.schoolyardmatching.fragments.GameSizeFragment;
import com.ralrolin.schoolyardmatching.services.BackgroundMusicService;
import com.ralrolin.schoolyardmatching.services.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    @Before
    public void setUp() {
        Utils.PRO_MODE_ENABLED = false;
        Host.start();
    }

    @Test
    public void menuOpensWithButtonsAdStripAndMusic() {
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.button_play).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.button_settings).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.upgrade_to_pro).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.adView).getVisibility());
        // The menu starts BackgroundMusicService; through the instance Host bound, its player must
        // be playing and looping.
        Intent started = shadowOf(menu).getNextStartedService();
        assertEquals(BackgroundMusicService.class.getName(), started.getComponent().getClassName());
        assertTrue(Host.musicPlayer().isPlaying());
        assertTrue(Host.musicPlayer().isLooping());

        assertNull(menu.findViewById(R.id.upgrade_to_pro).getAnimation());
        // the wobble is the first thing the menu schedules, 10 seconds on
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(SystemClock.uptimeMillis() >= 10000);
        assertNotNull(menu.findViewById(R.id.upgrade_to_pro).getAnimation());
    }

    @Test
    public void eachSizePickStartsItsBoard() throws Exception {
        // Each entry pairs a size's radio-button id with the card count its board should deal.
        int[][] sizes = {{R.id.gameSizeSmall, 6}, {R.id.gameSizeMedium, 10}, {R.id.gameSizeLarge, 18}};
        for (int[] size : sizes) {
            MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
            BoardActivityTest.pickSize(menu, R.id.button_play, size[0]);
            // After the pick the dialog fragment must be gone.
            assertNull(menu.getSupportFragmentManager().findFragmentByTag("dialog"));
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(BoardActivity.class.getName(), next.getComponent().getClassName());
            BoardActivity board = waitLoaded(Robolectric.buildActivity(BoardActivity.class, next).setup().get());
            assertEquals(size[1], cardViews(board).size());
        }
    }

    @Test
    public void settingsSwitchOffMusicVoicesAndEffects() throws Exception {
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        menu.findViewById(R.id.button_settings).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        // A click on each of the three preference rows turns it from its default on to off.
        for (int i = 0; i < 3; i++) {
            shadowOf(settings.getListView()).performItemClick(i);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertFalse(prefs.getBoolean("enableBgMusic", true));
        assertFalse(prefs.getBoolean("enableVoices", true));
        assertFalse(prefs.getBoolean("enableSFX", true));

        // Host.start clears the sound record. A new menu then leaves the music off, and a finished
        // small game plays none of the flip, match, cheering or voice sounds.
        Host.start();
        Robolectric.setupActivity(MenuActivity.class);
        assertFalse(Host.musicPlayer().isPlaying());
        BoardActivity board = BoardActivityTest.openBoard(GameSizeFragment.BoardSize.SMALL);
        BoardActivityTest.finishGame(board);
        for (String sound : new String[] {"flip.mp3", "Ta-Da.mp3", "cheering.mp3",
                BoardActivityTest.card(cardViews(board).get(0)).SoundFilename()}) {
            assertFalse(sound, Host.played.contains(Host.asset(sound)));
        }
    }

    @Test
    public void musicPausesWhenLeavingUnlessTheNextScreenBinds() throws Exception {
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        // Pausing the menu and opening a board keeps the same player going. Pausing the board
        // alone stops it, and resuming plays it again unless enableBgMusic is now off. Each check
        // waits one second of real time first.
        MediaPlayer music = Host.musicPlayer();
        assertTrue(music.isPlaying());
        menu.pause().stop();
        ActivityController<BoardActivity> board = Robolectric.buildActivity(BoardActivity.class).setup();
        Thread.sleep(1000);
        assertTrue(music.isPlaying());

        board.pause();
        Thread.sleep(1000);
        assertFalse(music.isPlaying());
        board.resume();
        assertTrue(music.isPlaying());

        PreferenceManager.getDefaultSharedPreferences(board.get()).edit().putBoolean("enableBgMusic", false).commit();
        board.pause();
        Thread.sleep(1000);
        board.resume();
        assertFalse(music.isPlaying());
    }

    @Test
    public void upgradeIsAnsweredUnpaid() {
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        SharedPreferences stored = menu.getSharedPreferences(Utils.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The getBoolean default of true means a false here was actually stored.
        assertFalse(stored.getBoolean(Utils.PRO_MODE_ENABLED_NAME, true));
        // A click with billing on ends in the payment error toast and leaves pro mode off. With
        // BILLING_ENABLED false, the click gives the unsupported-device toast instead.
        menu.findViewById(R.id.upgrade_to_pro).performClick();
        assertEquals("An error occurred while processing your payment.", ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.PRO_MODE_ENABLED);
        assertFalse(stored.getBoolean(Utils.PRO_MODE_ENABLED_NAME, true));

        Utils.BILLING_ENABLED = false;
        menu.findViewById(R.id.upgrade_to_pro).performClick();
        assertEquals("We're sorry, in app billing is not supported on your device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inventoryWithoutTheUpgradeTurnsProModeOff() {
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        Utils.PRO_MODE_ENABLED = true;
        menu.mUpgradeToPro.setVisibility(View.GONE);
        // The listener gets response 0 with an empty Inventory. It must turn pro mode off, store
        // false and show the upgrade button again.
        menu.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "OK"), new Inventory());
        assertFalse(Utils.PRO_MODE_ENABLED);
        assertFalse(menu.getSharedPreferences(Utils.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean(Utils.PRO_MODE_ENABLED_NAME, true));
        assertEquals(View.VISIBLE, menu.mUpgradeToPro.getVisibility());
    }

    @Test
    public void onlyPurchaseFailuresAboveThreeAreShown() {
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        Utils.PRO_MODE_ENABLED = true;
        // Response 3 gives no toast and leaves pro mode on; response 6 shows the error toast and
        // turns pro mode off.
        menu.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(3, "Billing unavailable"), null);
        assertNull(ShadowToast.getLatestToast());
        assertTrue(Utils.PRO_MODE_ENABLED);
        menu.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(6, "Error"), null);
        assertEquals("An error occurred while processing your payment.", ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.PRO_MODE_ENABLED);
    }
}
