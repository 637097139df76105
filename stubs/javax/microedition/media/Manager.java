/*
 * Stand-in for the phone's media manager (MMAPI), used in place of MicroEmulator's, whose players
 * need a sound device these machines lack. It sits ahead of microemu-midp on the test and start
 * classpaths and is never packed into the MIDlet suite. Its players are SilentPlayer.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class Manager {

    /**
     * Reads the whole stream and takes the media's length from it: a Standard MIDI File for
     * audio/midi, a wav file for audio/x-wav in any letter case. Other types or unreadable data
     * give a MediaException.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0;) {
            data.write(buffer, 0, n);
        }
        InputStream media = new ByteArrayInputStream(data.toByteArray());
        try {
            if ("audio/midi".equalsIgnoreCase(type)) {
                return new SilentPlayer(type, MidiSystem.getSequence(media).getMicrosecondLength());
            }
            if ("audio/x-wav".equalsIgnoreCase(type)) {
                AudioInputStream audio = AudioSystem.getAudioInputStream(media);
                return new SilentPlayer(type, (long) (audio.getFrameLength() * 1000000L / audio.getFormat().getFrameRate()));
            }
        } catch (Exception e) {
            throw new MediaException(type + ": " + e);
        }
        throw new MediaException("unsupported content type " + type);
    }
}
