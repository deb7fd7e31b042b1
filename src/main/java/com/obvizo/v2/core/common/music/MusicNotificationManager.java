/*
 * Builds the media notification for MusicService, keeps it current, and turns its button taps back
 * into transport-control calls on the service's session. A MediaControllerCompat bound to the
 * service's session token delivers metadata and playback-state callbacks. Each callback stores the
 * new value, rebuilds the notification through createNotification and reposts it under one fixed
 * id; a stopped or empty state hands off to stopForegroundForMusicService instead. The same object
 * is the BroadcastReceiver for the package-scoped actions fired by the notification buttons.
 * startNotification and stopNotification flip mNotificationDisplayed, which decides whether the
 * controller callback and the receiver are registered.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.rtplive.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Handles the music notifications
 */
public class MusicNotificationManager extends BroadcastReceiver {
    /**
     * One id serves notify, startForeground and cancel, so each repost replaces the notification
     * already shown rather than adding another.
     */
    private static final int NOTIFICATION_ID = 103;

    private MusicService mMusicService;


    /**
     * Last playback state and metadata seen, either read in startNotification or pushed by mCb;
     * createNotification returns null while either is null.
     */
    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;

    private final int mNotificationColor;

    private NotificationManagerCompat mNotificationManager;

    /**
     * Each button intent carries a distinct action and is limited to this package with setPackage,
     * so it reaches onReceive below once this receiver is registered for that action.
     */
    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;


    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    /**
     * On STOPPED or NONE only stopForegroundForMusicService(false) is called and nothing is
     * reposted; every other state rebuilds the notification. A metadata change rebuilds regardless
     * of state.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mPlaybackState = state;
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                state.getState() == PlaybackStateCompat.STATE_NONE) {
                mMusicService.stopForegroundForMusicService(false);
            } else {
                Notification notification = createNotification();
                if (notification != null) {
                    mNotificationManager.notify(
                        NOTIFICATION_ID,
                        notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(
                    NOTIFICATION_ID,
                    notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            // Re-reads the token when the session goes away; a RemoteException is dropped so the
            // callback returns normally.
            try {
                updateSessionToken();
            } catch (RemoteException ignored) {
            }
        }
    };

    /**
     * Compared with the service's current token in updateSessionToken to detect a replaced
     * session.
     */
    private MediaSessionCompat.Token mSessionToken;
    private boolean mNotificationDisplayed;
    /**
     * Section id, playlist id and live flag are rewritten from the metadata on every
     * createNotification call; onReceive and startNotification read these cached values.
     */
    private String mSectionId;
    private String mPlaylistId;
    private boolean mIsLiveStream;

    /**
     * updateSessionToken runs first so a controller exists whenever the service already has a
     * token; mNotificationDisplayed is still false, so no callback is registered yet.
     */
    public MusicNotificationManager(MusicService service)
        throws RemoteException {
        mMusicService = service;
        updateSessionToken();
        mNotificationColor = Color.DKGRAY;
        mNotificationManager = NotificationManagerCompat.from(mMusicService);
        final String pkg = mMusicService.getPackageName();
        // All five share request code 100, yet they stay distinct PendingIntents because their
        // actions differ; FLAG_CANCEL_CURRENT discards any earlier one with the same action.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
            new Intent("com.obvizo.rtplive.pause").setPackage(pkg),
            PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
            new Intent("com.obvizo.rtplive.play").setPackage(pkg),
            PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
            new Intent("com.obvizo.rtplive.stop").setPackage(pkg),
            PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
            new Intent("com.obvizo.rtplive.prev").setPackage(pkg),
            PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
            new Intent("com.obvizo.rtplive.next").setPackage(pkg),
            PendingIntent.FLAG_CANCEL_CURRENT);

        // Clears any notification of this app still posted, so a fresh manager starts with none
        // shown.
        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification and starts tracking the session to keep it updated.
     */
    public void startNotification(String sectionId, String playlistId) {
        // A section with the notification player disabled gets nothing: no notification, no
        // callback, no receiver, and the displayed flag is left as it was.
        if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId)) {
            return;
        }

        // Read directly because mCb is not registered yet when nothing is displayed, so these
        // fields may be stale.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        String shownPlaylistId = mPlaylistId;
        Notification notification = createNotification();
        // createNotification above refreshed the live-stream flag that the filter below reads, and
        // the playlist id, so the one shown before is compared. playlistId must be non-null
        // whenever a notification is already displayed.
        if (!mNotificationDisplayed || !playlistId.equals(shownPlaylistId)) {
            // Registration only happens once a notification could be built, i.e. metadata and
            // state are both present.
            if (notification != null) {
                mController.registerCallback(mCb);

                IntentFilter filter = new IntentFilter();
                filter.addAction("com.obvizo.rtplive.next");
                // Live streams listen for the stop action and others for pause, matching the
                // intent addPlayPauseAction attaches to the middle button.
                filter.addAction(mIsLiveStream
                    ? "com.obvizo.rtplive.stop"
                    : "com.obvizo.rtplive.pause");
                filter.addAction("com.obvizo.rtplive.play");
                filter.addAction("com.obvizo.rtplive.prev");

                // The filter of the notification shown before is replaced, not added to.
                if (mNotificationDisplayed) {
                    mMusicService.unregisterReceiver(this);
                }
                mMusicService.registerReceiver(this, filter);
            }
        }

        // The flag is set only after a notification exists, and it moves the service to the
        // foreground under the same id used by notify.
        if (notification != null) {
            mNotificationDisplayed = true;
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }


    /**
     * Channels with low importance are created on each rebuild; creating a channel whose id
     * already exists does not change its importance.
     */
    private String createNotificationChannel(String id, String name) {
        NotificationChannel channel =
            new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager)GBApplication.getAppContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(channel);
        return id;
    }

    /**
     * Removes the notification and stops tracking the session.
     */
    public void stopNotification() {
        // Guarded by the flag, so a second call does nothing.
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;

            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);
            // cancel runs before unregisterReceiver, so the notification is removed even if
            // unregistering throws.
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
        }
    }

    /**
     * Only sets the flag, registering nothing; it still changes whether updateSessionToken
     * attaches mCb, whether startNotification first unregisters the receiver, and whether
     * setNotificationPlaybackState keeps its settings.
     */
    public void setStarted(boolean started) {
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Broadcasts without an action are ignored.
        if (action == null) return;

        switch (action) {
            case "com.obvizo.rtplive.play": {
                // Play restarts the item from the last metadata by its media id, with no extras.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;
            }
            case "com.obvizo.rtplive.pause": {
                mTransportControls.pause();
                break;
            }
            case "com.obvizo.rtplive.stop": {
                // A per-section setting picks between the custom action "ACTION_RESET" with no
                // extras and a plain stop; the section is the one cached by the last
                // createNotification.
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
                    mTransportControls.sendCustomAction(
                        "ACTION_RESET",
                        null);
                } else {
                    mTransportControls.stop();
                }
                break;
            }
            case "com.obvizo.rtplive.next": {
                mTransportControls.skipToNext();
                break;
            }
            case "com.obvizo.rtplive.prev": {
                mTransportControls.skipToPrevious();
                break;
            }
            default: {
                // ignore
            }
        }
    }

    /**
     * Update the state based on a change on the session token. Called either when
     * we are running for the first time or when the media session owner has destroyed the session
     * (see {@link android.support.v4.media.session.MediaControllerCompat.Callback#onSessionDestroyed()})
     */
    private void updateSessionToken() throws RemoteException {
        // The token counts as changed when it goes from null to a value or differs from the stored
        // one, including becoming null. In that last case the token field is cleared while
        // mController and mTransportControls keep the old objects.
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        if (mSessionToken == null && freshToken != null ||
            mSessionToken != null && !mSessionToken.equals(freshToken)) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(
                    mMusicService,
                    mSessionToken);
                mTransportControls = mController.getTransportControls();
                // The callback is reattached only while a notification is showing; otherwise
                // startNotification attaches it later.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    /**
     * Tapping the notification opens SplashscreenActivity single-top, with the deep link from
     * createInternalLink as its data.
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        return PendingIntent.getActivity(
            mMusicService,
            100,
            openUI,
            PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Example: media id "abc" and unformatted id "42" give DEEP_LINKING_CUSTOM_SCHEME followed by
     * "#!section=abc&item=42"; the media id fills the section slot. If either value is null or
     * empty the result is an empty string.
     */
    private String createInternalLink(MediaDescriptionCompat description) {
        String uuid = description.getMediaId();
        String unformattedId = mMetadata.getString("__UNFORMATTED_ID__");
        return !TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(unformattedId)
            ? String.format(
            CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", uuid,
            unformattedId)
            : "";
    }

    /**
     * Besides building, this refreshes mSectionId, mPlaylistId and mIsLiveStream. A missing
     * section id is looked up as the text "null" through String.valueOf.
     */
    private Notification createNotification() {
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        mIsLiveStream = Settings.getGbsettingsSectionsType(
            String.valueOf(mSectionId)) ==
            SettingsConstants.ModuleType.LIVE;

        // Channels exist only from API 26; the builder is given the channel id on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("media_channel", "gb_media_channel");
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
            mMusicService,
            "media_channel");

        MediaDescriptionCompat description = mMetadata.getDescription();

        Bitmap art;
        // With a thumbnail URL the cached big image is used, falling back to the audiotrack
        // drawable when the cache returns null; without a URL the app icon is used.
        String artUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        if (artUrl != null && !artUrl.isEmpty()) {
            art = AlbumArtCache.getInstance().getBigImage(artUrl);
            if (art == null) {
                art = BitmapFactory.decodeResource(
                    mMusicService.getResources(),
                    R.drawable.ic_audiotrack_white_24dp);
            }
        } else {
            art = BitmapFactory.decodeResource(
                mMusicService.getResources(),
                R.drawable.icon);
        }

        // Index of the play/pause action, the only one shown in the compact view
        int playPauseIndex = 0;
        // Example: actions with both previous and next give [previous, play/pause, next] and
        // compact index 1; without previous they give [play/pause, next] and index 0.
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            builder.addAction(
                R.drawable.ic_skip_previous_white_24dp,
                mMusicService.getString(R.string.label_previous),
                mPreviousIntent);
            playPauseIndex = 1;
        }

        addPlayPauseAction(builder);

        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(R.drawable.ic_skip_next_white_24dp, mMusicService.getString(R.string.label_next), mNextIntent);
        }

        builder.setColorized(true);

        // Passing the session token links the notification to the media session; the cancel button
        // sends the media-button broadcast from createActionIntent.
        MediaStyle mediaStyle = new MediaStyle();
        mediaStyle.setShowActionsInCompactView(playPauseIndex);
        mediaStyle.setMediaSession(mSessionToken);
        mediaStyle.setShowCancelButton(true);
        mediaStyle.setCancelButtonIntent(createActionIntent());

        builder
            .setStyle(mediaStyle)
            .setColor(mNotificationColor)
            .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(createContentIntent(description))
            .setContentTitle(description.getTitle())
            .setContentText(description.getSubtitle())
            .setLargeIcon(art);
        // Non-live items start with a chronometer; setNotificationPlaybackState may switch it off
        // again.
        if (!mIsLiveStream) {
            builder.setUsesChronometer(true);
        }

        // Runs last because it overrides the when time, chronometer and ongoing settings made
        // above.
        setNotificationPlaybackState(builder);

        return builder.build();
    }

    /**
     * Broadcasts a media-button intent to this package carrying an ACTION_DOWN key event with
     * KEYCODE_UNKNOWN, using request code 0 and no flags.
     */
    private PendingIntent createActionIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        intent.putExtra(
            Intent.EXTRA_KEY_EVENT,
            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
    }

    /**
     * While playing, the button shows the pause label but a stop icon and stop intent for live
     * streams, a pause icon and intent otherwise; any other state shows play.
     */
    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream
                ? R.drawable.ic_stop_white_24dp
                : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream
                ? mStopIntent
                : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    /**
     * Update the state based on a change on the {@link android.support.v4.media.session.PlaybackStateCompat}.
     */
    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // On the first build inside startNotification the flag is still false, so this branch runs
        // and returns before startForegroundForMusicService, leaving the builder's chronometer as
        // createNotification set it.
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        // Example: position 90000 ms gives when = now − 90000, so the chronometer shows 1:30
        // elapsed. A negative position, as with an unknown position, takes the else branch and
        // hides the time.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
            && mPlaybackState.getPosition() >= 0) {
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition());
            builder.setShowWhen(true);
            if (!mIsLiveStream) {
                builder.setUsesChronometer(true);
            }
        } else {
            builder.setWhen(0);
            builder.setShowWhen(false);
            builder.setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }
}
