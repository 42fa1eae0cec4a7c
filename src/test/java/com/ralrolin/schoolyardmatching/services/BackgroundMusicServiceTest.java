/*
 * Checks that BackgroundMusicService.startMusic obeys the enableBgMusic preference unless its
 * argument is true. With the preference off, startMusic(false) leaves Host's bound player stopped,
 * while startMusic(true) plays it anyway.
 */
package com.ralrolin.schoolyardmatching.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicServiceTest {

    @Test
    public void musicSwitchedOffStartsOnlyWhenOverridden() {
        Host.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("enableBgMusic", false).commit();
        Host.music.startMusic(false);
        assertFalse(Host.musicPlayer().isPlaying());
        Host.music.startMusic(true);
        assertTrue(Host.musicPlayer().isPlaying());
    }
}
