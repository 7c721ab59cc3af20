// Stands in for ExoPlayer's cast extension CastPlayer (com.google.android.exoplayer2.ext.cast
// 2.19.1, not served here). It follows the CastContext's session state and reports it to its
// SessionAvailabilityListener. The Cast receiver is a device that is not rebuilt, so this player
// takes no command but release and plays nothing: it stays idle with an empty playlist.
package com.google.android.exoplayer2.ext.cast;

import android.os.Looper;
import androidx.annotation.Nullable;
import com.google.android.exoplayer2.SimpleBasePlayer;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class CastPlayer extends SimpleBasePlayer {
    private final CastContext castContext;
    private final CastStateListener castStateListener = state -> updateSessionAvailability();
    @Nullable private SessionAvailabilityListener sessionAvailabilityListener;
    private boolean sessionAvailable;

    /** The converter would build the receiver's queue; with no receiver it is not needed. */
    public CastPlayer(CastContext castContext, MediaItemConverter mediaItemConverter) {
        super(Looper.getMainLooper());
        this.castContext = castContext;
        sessionAvailable = isCastSessionAvailable();
        castContext.addCastStateListener(castStateListener);
    }

    public boolean isCastSessionAvailable() {
        return castContext.getSessionManager().getCurrentCastSession() != null;
    }

    public void setSessionAvailabilityListener(@Nullable SessionAvailabilityListener listener) {
        sessionAvailabilityListener = listener;
    }

    private void updateSessionAvailability() {
        boolean available = isCastSessionAvailable();
        if (available == sessionAvailable) return;
        sessionAvailable = available;
        if (sessionAvailabilityListener == null) return;
        if (available) {
            sessionAvailabilityListener.onCastSessionAvailable();
        } else {
            sessionAvailabilityListener.onCastSessionUnavailable();
        }
    }

    @Override
    protected State getState() {
        // STATE_IDLE with an empty playlist; release is the only command taken.
        return new State.Builder()
                .setAvailableCommands(new Commands.Builder().add(COMMAND_RELEASE).build())
                .build();
    }

    @Override
    protected ListenableFuture<?> handleRelease() {
        castContext.removeCastStateListener(castStateListener);
        return Futures.immediateVoidFuture();
    }
}
