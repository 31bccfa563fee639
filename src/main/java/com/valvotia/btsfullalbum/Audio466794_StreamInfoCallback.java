package com.valvotia.btsfullalbum;

/**
 * Forwards track results for the item it was created with; errors only record a message.
 */
final class Audio466794_StreamInfoCallback implements TaskCallbackListener
{
    private final Audio466794 audio;

    final AudioItem item;

    Audio466794_StreamInfoCallback(Audio466794 audioactivity, AudioItem audioitem)
    {
        audio = audioactivity;
        item = audioitem;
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

    public final void onTrackError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message
        if (i != -3 && i != -1)
        {
            // Other codes leave the previous trackErrorMessage unchanged.
            return;
        }
        audio.trackErrorMessage = s;
    }
}
