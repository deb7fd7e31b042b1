/*
 * Stand-in for Android's media session service, which Robolectric does not run: custom shadows,
 * listed in robolectric.properties, that join a MediaController made from a session's token to that
 * session in this process. The controller reads the session's metadata and flags, gets its
 * metadata-changed and session-destroyed callbacks, and its transport controls and commands reach
 * the session's callback on the session's handler. Nothing more of the service is stood in for.
 */
package com.obvizo.v2.stubs;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class MediaSessionServiceShadows {
    private MediaSessionServiceShadows() {
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        private static final Map<MediaSession.Token, Session> sSessions = new HashMap<>();
        @RealObject
        private MediaSession mRealSession;
        private final List<Controller> mControllers = new ArrayList<>();
        private MediaMetadata mMetadata;
        private long mFlags;
        private MediaSession.Callback mCallback;
        private Handler mHandler;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // A session is entered in the map only once a callback is set, so a controller of a
            // session without one finds null and fails, unlike Android, where controllers work
            // regardless.
            sSessions.put(mRealSession.getSessionToken(), this);
            mCallback = callback;
            mHandler = handler != null ? handler : new Handler();
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            mMetadata = metadata;
            for (Controller controller : new ArrayList<>(mControllers)) {
                controller.notifyCallbacks(callback -> callback.onMetadataChanged(metadata));
            }
        }

        @Implementation
        protected void setFlags(int flags) {
            mFlags = flags;
        }

        @Implementation
        protected void release() {
            for (Controller controller : new ArrayList<>(mControllers)) {
                controller.notifyCallbacks(MediaController.Callback::onSessionDestroyed);
            }
            mControllers.clear();
            sSessions.remove(mRealSession.getSessionToken());
            mCallback = null;
        }

        void dispatch(Consumer<MediaSession.Callback> call) {
            if (mCallback != null) {
                MediaSession.Callback callback = mCallback;
                mHandler.post(() -> call.accept(callback));
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController mRealController;
        private final Handler mHandler = new Handler();

        static Session sessionOf(MediaController controller) {
            return Session.sSessions.get(controller.getSessionToken());
        }

        private Session session() {
            return sessionOf(mRealController);
        }

        void notifyCallbacks(Consumer<MediaController.Callback> call) {
            mHandler.post(() -> new ArrayList<>(getCallbacks()).forEach(call));
        }

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            return session().mMetadata;
        }

        @Implementation
        protected long getFlags() {
            return session().mFlags;
        }

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            // Any command is dispatched, even empty, unlike Android, whose sendCommand throws
            // IllegalArgumentException for a null or empty command.
            session().dispatch(callback -> callback.onCommand(command, args, cb));
        }

        @Implementation
        @Override
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            super.registerCallback(callback, handler);
            if (!session().mControllers.contains(this)) {
                session().mControllers.add(this);
            }
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject
        private MediaController.TransportControls mRealControls;

        private void dispatch(Consumer<MediaSession.Callback> call) {
            MediaController controller = ReflectionHelpers.getField(mRealControls, "this$0");
            Controller.sessionOf(controller).dispatch(call);
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            // Any media id passes, even empty, unlike Android, whose playFromMediaId throws
            // IllegalArgumentException for an empty id.
            dispatch(callback -> callback.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void pause() {
            dispatch(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            dispatch(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void skipToNext() {
            dispatch(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            dispatch(MediaSession.Callback::onSkipToPrevious);
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            // Empty action names pass here, unlike Android, where sendCustomAction throws
            // IllegalArgumentException for them.
            dispatch(callback -> callback.onCustomAction(action, args));
        }
    }
}
