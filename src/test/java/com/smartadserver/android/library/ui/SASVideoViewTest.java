/*
 * Checks, on a SASVideoView built from the application context, that muteAudio reports volume 0
 * and unMuteAudio reports the music stream's earlier volume again. STREAM_MUSIC is set to 7 before
 * the view exists, so 7 after unmuting must come from what mute kept, not from a default.
 */
package com.smartadserver.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SASVideoViewTest {

    @Test
    public void unmuteRestoresTheVolumeKeptByMute() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        SASVideoView videoView = new SASVideoView(context);

        videoView.muteAudio();
        assertTrue(videoView.isMuted());
        assertEquals(0, videoView.getCurrentVolume());
        videoView.unMuteAudio();
        assertFalse(videoView.isMuted());
        assertEquals(7, videoView.getCurrentVolume());
    }
}
