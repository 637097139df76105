/*
 * Exercises soundObj directly on the emulator's media playback. The tests cover a counted track
 * that counts down with each play and stops at 0, a looping effect that plays until stopped,
 * tracks that fail to load, and the volume range. waitForEnd polls IsMusicStop every 5 ms and
 * fails after atMost ms. The timings assume ghost.mid lasts about a second.
 */
package sound_util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** soundObj as the game uses it, on the phone's media playback. */
public class SoundObjTest {

    static void waitForEnd(soundObj track, long atMost) throws InterruptedException {
        long end = System.currentTimeMillis() + atMost;
        while (!track.IsMusicStop()) {
            assertTrue("the track did not end in " + atMost + " ms", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    @Test
    public void countedTrackPlaysEndsAndCountsDown() throws Exception {
        soundObj track = new soundObj("/sound/ghost.mid", soundObj.MIDI);
        // A count of 2 allows two plays. Each playSound takes one off, so the first leaves 1 and
        // the second leaves 0.
        track.set_PlayCount(2);
        assertTrue(track.playSound());
        assertEquals(1, track.get_PlayCount());
        Thread.sleep(500);
        assertFalse("the one-second track is still playing", track.IsMusicStop());
        waitForEnd(track, 1000);
        track.playSound();
        assertEquals(0, track.get_PlayCount());
        // Seeking far past the end makes this play finish within 300 ms instead of another second.
        track.setMediaTime(900000);
        waitForEnd(track, 300);
        // At 0, playSound still starts the track, but the count does not go below 0.
        track.playSound();
        assertEquals("the count stays at 0", 0, track.get_PlayCount());
        assertFalse(track.IsMusicStop());
        assertTrue(track.close());
        // IsMusicStop reads false after close as well as while playing, so a closed track is not
        // reported as ended.
        assertFalse("a closed track is not one that has stopped", track.IsMusicStop());
    }

    @Test
    public void loopingTrackPlaysUntilStopped() throws Exception {
        soundObj effect = new soundObj("/sound/door.wav", soundObj.WAV);
        // A count of -1 loops the effect, so it is still playing after 800 ms and ends only
        // through stop.
        effect.set_PlayCount(-1);
        effect.playSound();
        Thread.sleep(800);
        assertFalse(effect.IsMusicStop());
        assertTrue(effect.stop());
        assertTrue(effect.IsMusicStop());
    }

    @Test
    public void trackThatCannotLoadStaysSilent() {
        // A missing file and a MIDI file opened as MP3 both give a track that reports play and
        // close as done, but refuses a volume and reads it back as 0.
        soundObj[] tracks = {new soundObj("/sound/none.mid", soundObj.MIDI), new soundObj("/sound/ghost.mid", soundObj.MP3)};
        for (soundObj track : tracks) {
            assertTrue(track.playSound());
            assertFalse(track.setVolume(50));
            assertEquals(0, track.getVolume());
            assertTrue(track.close());
        }
    }

    @Test
    public void volumeFrom0To100() {
        soundObj track = new soundObj("/sound/ghost.mid", soundObj.MIDI);
        assertTrue(track.setVolume(0));
        assertEquals(0, track.getVolume());
        assertTrue(track.setVolume(100));
        // Volumes outside 0 to 100 are refused and leave the last accepted value, 100, in place.
        assertFalse(track.setVolume(101));
        assertFalse(track.setVolume(-1));
        assertEquals(100, track.getVolume());
    }
}
