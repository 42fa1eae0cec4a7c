package com.ralrolin.schoolyardmatching.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.media.MediaPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part that Robolectric leaves out: creates BackgroundMusicService and hands its
 * binder to bindService, and lets MediaPlayer play, noting every sound it is given.
 */
public class Host {
    public static final List<DataSource> played = new ArrayList<>();
    public static BackgroundMusicService music;

    public static void start() {
        played.clear();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        Application app = RuntimeEnvironment.getApplication();
        music = Robolectric.setupService(BackgroundMusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundMusicService.class), music.onBind(null));
    }

    /** The data source that playing the named asset hands to MediaPlayer. */
    public static DataSource asset(String name) throws IOException {
        return DataSource.toDataSource("asset@"
                + RuntimeEnvironment.getApplication().getAssets().openFd(name).getStartOffset());
    }

    public static MediaPlayer musicPlayer() {
        return music.mMediaPlayer;
    }
}
