// Small replacement of ExoPlayer 2.9's API (not served), playback handed to android.media.MediaPlayer:
// the subtitle output (no cues are produced).
package com.google.android.exoplayer2.text;

import java.util.List;

public final class TextRenderer
{
    public interface Output
    {
        void onCues(List<Cue> cues);
    }
}
