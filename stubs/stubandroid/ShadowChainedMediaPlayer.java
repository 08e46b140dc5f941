// Stand-in for the platform's hand-off between chained players, which Robolectric (the app's host
// here) leaves out: on Android a player set with MediaPlayer.setNextMediaPlayer starts by itself the
// moment the current one completes, and only then does the current one's completion listener run.
// Registered for every run of the app under Robolectric in src/test/resources/robolectric.properties.
package stubandroid;

import android.media.MediaPlayer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class ShadowChainedMediaPlayer extends ShadowMediaPlayer {
    private MediaPlayer next;

    @Implementation
    protected void setNextMediaPlayer(MediaPlayer next) {
        this.next = next;
    }

    @Override
    public void invokeCompletionListener() {
        MediaPlayer n = next;
        next = null;
        if (n != null) n.start();
        super.invokeCompletionListener();
    }
}
