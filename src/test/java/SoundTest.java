/*
 * Opens the suite jar and checks that each MIDI sequence parses with a tick length above zero and
 * each WAV parses with a frame length above zero; drain8 is checked in both formats.
 */
import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/** Job 13: the nine sounds SoundManager loads are in the suite, as valid (silent) WAV and MIDI. */
public class SoundTest {
    @Test
    public void everySoundTheGameLoadsIsAValidFile() throws Exception {
        // A null parent loader keeps the lookup inside the jar, so a file elsewhere on the
        // classpath cannot pass.
        try (URLClassLoader suite = new URLClassLoader(new URL[] {new java.io.File(System.getProperty("suite.jar")).toURI().toURL()}, null)) {
            for (String name : new String[] {"pinball-tester", "getready", "gameover", "drain8"}) {
                try (InputStream in = suite.getResourceAsStream(name + ".mid")) {
                    assertTrue(name, MidiSystem.getSequence(in).getTickLength() > 0);
                }
            }
            for (String name : new String[] {"klir", "slingshot", "splat", "targethit", "drain8"}) {
                // AudioSystem needs a stream that supports mark and reset to detect the format,
                // hence the buffering.
                try (InputStream in = new BufferedInputStream(suite.getResourceAsStream(name + ".wav"))) {
                    assertTrue(name, AudioSystem.getAudioInputStream(in).getFrameLength() > 0);
                }
            }
        }
    }
}
