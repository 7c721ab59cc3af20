// Stands in for ExoPlayer's cast extension (com.google.android.exoplayer2.ext.cast 2.19.1, not
// served here): converts between ExoPlayer's MediaItem and the Cast queue item of a receiver.
package com.google.android.exoplayer2.ext.cast;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.gms.cast.MediaQueueItem;

public interface MediaItemConverter {
    MediaQueueItem toMediaQueueItem(MediaItem mediaItem);

    MediaItem toMediaItem(MediaQueueItem mediaQueueItem);
}
