package com.valvotia.btsfullalbum;

/**
 * Forwards track results for the item it was created with; errors only record the failed url.
 */
final class Audio466794_StreamInfoCallback implements TaskCallbackListener
{
    private final Audio466794 audio;

    final AudioItem item;

    Audio466794_StreamInfoCallback(Audio466794 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * A null result is a failed lookup (code -1).
     */
    @Override
    public final void onTaskComplete(Object result)
    {
        if (result == null)
        {
            onTrackError(item.uri, -1);
        }
        audio.showTrackInfo(item, (TrackMetadata) result);
    }

    public final void onTrackError(String url, int code)
    {
        // Only error codes -3 and -1 keep the url
        if (code != -3 && code != -1)
        {
            // Other codes leave the previous lastFailedUrl unchanged.
            return;
        }
        audio.lastFailedUrl = url;
    }
}
