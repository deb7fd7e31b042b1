/*
 * Robolectric tests that create MusicService, fill and drive its queue through a
 * MediaControllerCompat built from its session token, and then check the notification it posts.
 * Commands reach the session through the stub shadows, which post them on the main looper. Every
 * check therefore goes through posted(), which idles that looper before reading notification 103.
 * Several cases depend on section settings: the test expects clips to show no notification,
 * podcasts to be ordinary, and radio and tv to be live, with only radio resetting when stopped.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.rtplive.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationManagerTest {
    private ServiceController<MusicService> mServiceController;
    private MusicService mService;
    private MediaControllerCompat mController;

    @Before
    public void setUp() {
        // create() runs only onCreate, which is enough for the session, its token and the
        // notification manager to exist.
        mServiceController = Robolectric.buildService(MusicService.class).create();
        mService = mServiceController.get();
        mController = new MediaControllerCompat(mService, mService.getSessionToken());
    }

    /**
     * Derives the playlist and unformatted ids from the section and media id, so a gets item-a,
     * which the deep-link test expects; a null section gives playlist-null.
     */
    private void queue(String mediaId, String sectionId, String thumbnail) {
        Bundle extras = new Bundle();
        extras.putString("__SECTION_ID__", sectionId);
        extras.putString("__PLAYLIST_ID__", "playlist-" + sectionId);
        extras.putString("__UNFORMATTED_ID__", "item-" + mediaId);
        extras.putString("__LARGE_THUMBNAIL__", thumbnail);
        mController.addQueueItem(new MediaDescriptionCompat.Builder().setMediaId(mediaId)
            .setTitle("Title " + mediaId).setSubtitle("Artist").setExtras(extras).build());
    }

    private Notification play(String mediaId) {
        mController.getTransportControls().playFromMediaId(mediaId, null);
        return posted();
    }

    private Notification posted() {
        shadowOf(Looper.getMainLooper()).idle();
        // Null when nothing with this id is posted or it was cancelled.
        return shadowOf(mService.getSystemService(NotificationManager.class)).getNotification(103);
    }

    private static List<String> labels(Notification notification) {
        List<String> labels = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            labels.add(action.title.toString());
        }
        return labels;
    }

    /**
     * Sends the button's PendingIntent and returns what is posted once the looper is idle; an
     * unknown label fails and lists the labels present.
     */
    private Notification tap(Notification notification, String label) throws Exception {
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(label)) {
                action.actionIntent.send();
                return posted();
            }
        }
        throw new AssertionError("No " + label + " button in " + labels(notification));
    }

    private String currentMediaId() {
        return mController.getMetadata().getDescription().getMediaId();
    }

    private static boolean ongoing(Notification notification) {
        return (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0;
    }

    private static boolean chronometer(Notification notification) {
        return notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER);
    }

    @Test
    public void showsNotificationWhenTrackStarts() {
        queue("a", null, null);
        queue("b", null, null);
        queue("c", null, null);
        // b is the middle of three items, so both Previous and Next are expected.
        Notification notification = play("b");

        assertEquals("Title b", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artist", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("media_channel", notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, mService.getSystemService(NotificationManager.class)
            .getNotificationChannel("media_channel").getImportance());
        assertEquals(R.drawable.ic_audiotrack_white_24dp, notification.getSmallIcon().getResId());
        assertEquals(List.of("Previous", "Pause", "Next"), labels(notification));
        assertTrue(chronometer(notification));
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        // The posted notification is also the one the service went into the foreground with.
        assertSame(notification, shadowOf(mService).getLastForegroundNotification());
        assertFalse(shadowOf(mService).isForegroundStopped());
    }

    @Test
    public void disabledSectionShowsNoNotification() {
        queue("a", "clips", null);

        // Playback goes on with no notification and no foreground service.
        assertNull(play("a"));
        assertNull(shadowOf(mService).getLastForegroundNotification());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, mController.getPlaybackState().getState());
    }

    @Test
    public void followsPlaybackStateAndMetadata() throws Exception {
        queue("a", "podcasts", null);
        queue("b", "podcasts", null);
        Notification paused = tap(play("a"), "Pause");
        // a is the first of two, so pausing there gives Play and Next with no Previous, and the
        // notification is no longer ongoing or timed.
        assertEquals(List.of("Play", "Next"), labels(paused));
        assertFalse(ongoing(paused));
        assertFalse(chronometer(paused));

        // Play resumes a, then Next moves to b.
        Notification next = tap(tap(paused, "Play"), "Next");
        assertEquals("Title b", next.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(ongoing(next));

        // A stopped session leaves the foreground and posts nothing.
        mController.getTransportControls().stop();
        // Stopping posted no new notification.
        assertSame(next, posted());
        assertTrue(shadowOf(mService).isForegroundStopped());
    }

    @Test
    public void buttonsDrivePlayback() throws Exception {
        queue("a", "podcasts", null);
        queue("b", "podcasts", null);
        Notification notification = tap(play("a"), "Next");
        assertEquals("b", currentMediaId());
        notification = tap(notification, "Previous");
        assertEquals("a", currentMediaId());
        notification = tap(notification, "Pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, mController.getPlaybackState().getState());
        // Play keeps the current item a rather than moving on.
        tap(notification, "Play");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, mController.getPlaybackState().getState());
        assertEquals("a", currentMediaId());
    }

    @Test
    public void liveStreamStopsOrResets() throws Exception {
        queue("a", "podcasts", null);
        queue("radio-live", "radio", null);
        queue("tv-live", "tv", null);
        queue("b", "podcasts", null);
        // Another playlist replaces the buttons' filter, so each tap acts once.
        Notification notification = tap(play("a"), "Next");
        // Now on radio-live, the second slot is expected to show a stop icon while still labelled
        // Pause.
        Notification.Action stop = notification.actions[1];
        assertEquals(R.drawable.ic_stop_white_24dp, stop.getIcon().getResId());
        assertFalse(chronometer(notification));
        tap(notification, "Pause");
        // STATE_NONE is what MusicService's ACTION_RESET custom action sets.
        assertEquals(PlaybackStateCompat.STATE_NONE, mController.getPlaybackState().getState());

        // Next from radio-live reaches tv-live, where the same button stops playback instead of
        // resetting it.
        tap(tap(play("radio-live"), "Next"), "Pause");
        assertEquals("tv-live", currentMediaId());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, mController.getPlaybackState().getState());
    }

    @Test
    public void albumArtFallsBackUntilCached() throws Exception {
        File image = File.createTempFile("art", ".png");
        // A real 10-by-10 PNG whose file URL AlbumArtCache can open and decode.
        ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", image);
        String url = image.toURI().toString();
        queue("a", "podcasts", url);
        queue("b", "podcasts", null);

        // While a's art is loading, the test expects a 24-pixel-wide fallback; b, with no URL,
        // expects one 48 wide.
        assertEquals(24, play("a").getLargeIcon().getBitmap().getWidth());
        // Waits up to 500 tries of 10 ms for the fetch thread to cache the image.
        for (int i = 0; i < 500 && AlbumArtCache.getInstance().getBigImage(url) == null; i++) {
            Thread.sleep(10);
        }
        // Idling runs the fetch's main-thread callback, which sets a's metadata again, so the
        // reposted notification carries the image.
        assertEquals(10, posted().getLargeIcon().getBitmap().getWidth());
        assertEquals(48, play("b").getLargeIcon().getBitmap().getWidth());
    }

    @Test
    public void tapOpensDeepLink() {
        queue("a", "podcasts", null);
        queue("", "podcasts", null);
        Intent open = shadowOf(play("a").contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), open.getComponent().getClassName());
        // The media id is expected as section and the unformatted id as item.
        assertEquals("rtplive://#!section=a&item=item-a", open.getDataString());

        assertEquals("", shadowOf(play("").contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void stopNotificationRemovesIt() {
        queue("a", "podcasts", null);
        play("a");
        mService.mNotificationManager.stopNotification();

        // The notification is cancelled, the foreground left and no manager receiver stays
        // registered, so a later pause posts nothing.
        assertNull(posted());
        assertTrue(shadowOf(mService).isForegroundStopped());
        for (ShadowApplication.Wrapper wrapper : shadowOf(mService.getApplication()).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver() instanceof MusicNotificationManager);
        }
        mController.getTransportControls().pause();
        assertNull(posted());
    }

    @Test
    public void startedFlagGivesOngoingAndTiming() throws Exception {
        queue("a", "podcasts", null);
        queue("b", "podcasts", null);
        Notification next = tap(play("a"), "Next");
        // After Next the notification is ongoing and shows its time.
        assertTrue(ongoing(next));
        assertTrue(next.extras.getBoolean(Notification.EXTRA_SHOW_WHEN));

        // Not counted as shown: a pause keeps the chronometer and leaves the foreground.
        mService.mNotificationManager.setStarted(false);
        assertTrue(chronometer(tap(next, "Pause")));
        assertTrue(shadowOf(mService).isForegroundStopped());
    }
}
