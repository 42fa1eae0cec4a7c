package com.ralrolin.schoolyardmatching.activities;

import static com.ralrolin.schoolyardmatching.activities.BoardJobsTest.cardViews;
import static com.ralrolin.schoolyardmatching.activities.BoardJobsTest.idle;
import static com.ralrolin.schoolyardmatching.activities.BoardJobsTest.waitLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.RadioButton;

import com.ralrolin.schoolyardmatching.R;
import com.ralrolin.schoolyardmatching.Utils;
import com.ralrolin.schoolyardmatching.fragments.GameSizeFragment;
import com.ralrolin.schoolyardmatching.services.BackgroundMusicService;
import com.ralrolin.schoolyardmatching.services.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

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
        int[][] sizes = {{R.id.gameSizeSmall, 6}, {R.id.gameSizeMedium, 10}, {R.id.gameSizeLarge, 18}};
        for (int[] size : sizes) {
            MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
            menu.findViewById(R.id.button_play).performClick();
            idle(100);
            GameSizeFragment dialog = (GameSizeFragment) menu.getSupportFragmentManager().findFragmentByTag("dialog");
            assertTrue(dialog.getDialog().isShowing());
            ((RadioButton) dialog.getView().findViewById(size[0])).performClick();
            idle(100);
            assertNull(menu.getSupportFragmentManager().findFragmentByTag("dialog"));
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(BoardActivity.class.getName(), next.getComponent().getClassName());
            BoardActivity board = waitLoaded(Robolectric.buildActivity(BoardActivity.class, next).setup().get());
            assertEquals(size[1], cardViews(board).size());
        }
    }
}
