package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiUnavailableException;

/**
 * Makes players. Only MIDI streams are played; without a synthesizer to open, none can be made.
 */
public final class Manager {
   public static Player createPlayer(InputStream in, String type) throws IOException, InvalidMidiDataException, MidiUnavailableException {
      return new Player(in);
   }
}
