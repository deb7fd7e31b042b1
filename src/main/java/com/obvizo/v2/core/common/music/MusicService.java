/*
 * Plays a queue that controllers fill and drive through the session: onCreate builds the session
 * with a SessionCallback, publishes its token and creates the notification manager. Queue commands
 * append to mQueue, and play commands choose an index that play() turns into session metadata, a
 * playing state and a started notification. setState derives the allowed actions from
 * mCurrentIndex and the queue size. positionReached extrapolates from the last state built, so
 * both depend on the index and the state staying in step.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the media session: plays the queue that a UI hands over through the session's controller
 * and shows the media notification through {@link MusicNotificationManager}.
 */
public class MusicService extends MediaBrowserServiceCompat {
    /**
     * The keys of a queue item's extras that its metadata carries on to the notification.
     */
    private static final String[] ITEM_KEYS = {
        "__SECTION_ID__", "__PLAYLIST_ID__", "__UNFORMATTED_ID__", "__LARGE_THUMBNAIL__"};

    /**
     * Items in the order they were added; each item's queue id is the queue size before it was
     * added, so ids equal indexes because nothing is removed.
     */
    private final List<MediaSessionCompat.QueueItem> mQueue = new ArrayList<>();
    /**
     * -1 before the first play, then an index into mQueue that only play() changes.
     */
    private int mCurrentIndex = -1;
    private MediaSessionCompat mSession;
    /**
     * The last state built by setState, kept for positionReached; null until the first setState.
     */
    private PlaybackStateCompat mPlaybackState;
    MusicNotificationManager mNotificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        // MediaControllerCompat refuses queue commands such as addQueueItem for a session without
        // this flag, so without it the queue could never be filled.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        mSession.setCallback(new SessionCallback());
        setSessionToken(mSession.getSessionToken());
        try {
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            // The manager's constructor can throw RemoteException; rethrowing it unchecked makes
            // the service fail to create rather than run without a manager.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onDestroy() {
        mNotificationManager.stopNotification();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root and onLoadChildren returns no children, so browsing
        // lists nothing and items arrive only through the queue.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<>());
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    /**
     * Paused or stopped states return the stored position. While playing, the time since the state
     * was built is added, because the three-argument Builder.setState stamps the current
     * elapsedRealtime. Example: playing at 5000 ms, built at 100000, read at 103000, gives 8000.
     */
    private long positionReached() {
        if (mPlaybackState == null) {
            return 0;
        }
        long position = mPlaybackState.getPosition();
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            position += SystemClock.elapsedRealtime() - mPlaybackState.getLastPositionUpdateTime();
        }
        return position;
    }

    private void setState(int state, long position) {
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
            | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;
        // Previous is offered from the second item on, and Next up to the second-to-last. In a
        // queue of three, index 0 gets only Next and index 2 only Previous; a single item gets
        // neither.
        if (mCurrentIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mCurrentIndex >= 0 && mCurrentIndex < mQueue.size() - 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        mPlaybackState = new PlaybackStateCompat.Builder()
            .setActions(actions)
            .setState(state, position, state == PlaybackStateCompat.STATE_PLAYING ? 1f : 0f)
            .build();
        mSession.setPlaybackState(mPlaybackState);
    }

    /**
     * Makes the queue item at index current and plays it, from the position it reached when it
     * is current already.
     */
    private void play(final int index) {
        // Playing the current index again, as after a pause, resumes where it got to; any other
        // index starts at 0. After ACTION_RESET the state is NONE at 0, so the same item also
        // starts over.
        long position = index == mCurrentIndex ? positionReached() : 0;
        mCurrentIndex = index;
        // Callers pass only valid indexes: a found one, or a bounds-checked neighbour.
        MediaDescriptionCompat item = mQueue.get(index).getDescription();
        // Bundle.EMPTY lets an item without extras give null for every key below instead of
        // failing.
        Bundle extras = item.getExtras() != null ? item.getExtras() : Bundle.EMPTY;
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.getMediaId())
            .putText(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTitle())
            .putText(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getSubtitle());
        for (String key : ITEM_KEYS) {
            builder.putString(key, extras.getString(key));
        }
        final MediaMetadataCompat metadata = builder.build();
        mSession.setMetadata(metadata);
        setState(PlaybackStateCompat.STATE_PLAYING, position);
        mSession.setActive(true);
        // Started on every play, with null ids when the item's extras lack them.
        mNotificationManager.startNotification(
            extras.getString("__SECTION_ID__"), extras.getString("__PLAYLIST_ID__"));

        // Art that is not cached yet reaches the notification through the same metadata, set again.
        String artUrl = extras.getString("__LARGE_THUMBNAIL__");
        // Only a non-empty URL that is not cached yet starts a fetch. Nothing tracks a fetch
        // already running, so replaying the track before it loads starts another.
        if (artUrl != null && !artUrl.isEmpty() && AlbumArtCache.getInstance().getBigImage(artUrl) == null) {
            AlbumArtCache.getInstance().fetch(artUrl, () -> {
                // Keeps a load that finishes after a skip from putting an earlier track's metadata
                // back over the current one.
                if (mCurrentIndex == index) {
                    mSession.setMetadata(metadata);
                }
            });
        }
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            // Duplicate media ids are accepted; onPlayFromMediaId then always picks the first.
            mQueue.add(new MediaSessionCompat.QueueItem(description, mQueue.size()));
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // An id that matches no item is ignored, and playback stays as it was.
            for (int i = 0; i < mQueue.size(); i++) {
                if (mediaId.equals(mQueue.get(i).getDescription().getMediaId())) {
                    play(i);
                    return;
                }
            }
        }

        @Override
        public void onPause() {
            // Freezes the position reached so far; positionReached then returns it unchanged.
            setState(PlaybackStateCompat.STATE_PAUSED, positionReached());
        }

        @Override
        public void onStop() {
            setState(PlaybackStateCompat.STATE_STOPPED, positionReached());
        }

        @Override
        public void onSkipToNext() {
            // This also covers the state before any play: at -1 with a non-empty queue it plays
            // item 0. An empty queue or the last item does nothing.
            if (mCurrentIndex < mQueue.size() - 1) {
                play(mCurrentIndex + 1);
            }
        }

        @Override
        public void onSkipToPrevious() {
            // Does nothing on the first item or before any play.
            if (mCurrentIndex > 0) {
                play(mCurrentIndex - 1);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // A live stream that keeps no buffer when stopped starts over.
            if ("ACTION_RESET".equals(action)) {
                // With STATE_NONE at 0, positionReached later returns 0; any other action name is
                // ignored.
                setState(PlaybackStateCompat.STATE_NONE, 0);
            }
        }
    }
}
