/*
 * MediaPlayer subclass that remembers the URI given to its last setDataSource call. getTitle uses
 * that URI to read the sound's title from the media metadata. createPlayer builds an instance set
 * for non-looping playback on the notification stream.
 */
package info.selmevia.appsound2;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class SoundPlayer extends MediaPlayer{
    public Uri dataUri = null;
    public static SoundPlayer createPlayer() {
        SoundPlayer p = new SoundPlayer();
        // Notification stream at 0.8 volume on both channels, with looping off.
        p.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
        p.setLooping(false);
        p.setVolume(0.8f, 0.8f);
        p.dataUri = null;
        return p;
    }

    /**
     * Returns "" when no URI has been set or when any exception occurs. It can also return null if
     * the media has no title tag, which is why callers check with TextUtils.isEmpty.
     */
    public String getTitle(Context context){
        try
        {
            if (this.dataUri != null) {
                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                metadataRetriever.setDataSource(context, this.dataUri);
                String title = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                metadataRetriever.release();
                return title;
            }
            else return "";
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        }
        catch (SecurityException e) {
            e.printStackTrace();
            return "";
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException,
            IllegalArgumentException, IllegalStateException, SecurityException{

        super.setDataSource(context, uri);

        // Recorded only after super succeeds, so a failed call leaves the previous URI in place.
        dataUri = uri;
    }

}
