/*
 * Plays a MIDI Sequence that is parsed once, in the constructor, through a Sequencer taken from
 * MidiSystem. prefetch opens a sequencer only when none is held. deallocate closes it and drops
 * it, so a later prefetch or start opens a fresh one. The loop count is stored and applied at
 * every start.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

/**
 * A MIDI player over javax.sound.midi. The sequencer is opened when the player is made and made
 * ready again after it is released.
 */
public final class Player {
   private final Sequence sequence;
   private Sequencer sequencer;
   private int loopCount;

   Player(InputStream in) throws IOException, InvalidMidiDataException, MidiUnavailableException {
      // MidiSystem.getSequence may need mark and reset to probe the format, which the buffered
      // stream supplies.
      this.sequence = MidiSystem.getSequence(new BufferedInputStream(in));
      // Opening here makes construction itself throw MidiUnavailableException when no sequencer
      // can be opened.
      this.prefetch();
   }

   // How often to play; -1 plays without end.
   public final void setLoopCount(int count) {
      // The sequencer counts repeats after the first play, so a count of 3 is stored as 2; any
      // negative count becomes LOOP_CONTINUOUSLY.
      this.loopCount = count < 0?Sequencer.LOOP_CONTINUOUSLY:count - 1;
   }

   public final void prefetch() throws InvalidMidiDataException, MidiUnavailableException {
      if(this.sequencer == null) {
         Sequencer opened = MidiSystem.getSequencer();
         opened.open();
         opened.setSequence(this.sequence);
         this.sequencer = opened;
      }
   }

   public final void start() throws InvalidMidiDataException, MidiUnavailableException {
      this.prefetch();
      // Rewinding makes every start play from the beginning rather than from where stop left off.
      this.sequencer.setTickPosition(0L);
      this.sequencer.setLoopCount(this.loopCount);
      this.sequencer.start();
   }

   // 400 while playing, 300 otherwise.
   public final int getState() {
      // After deallocate no sequencer is held, so the state reads 300.
      return this.sequencer != null && this.sequencer.isRunning()?400:300;
   }

   public final void stop() {
      if(this.sequencer != null) {
         this.sequencer.stop();
      }
   }

   public final void deallocate() {
      if(this.sequencer != null) {
         this.sequencer.close();
         // Dropping the reference lets prefetch open a new sequencer later.
         this.sequencer = null;
      }
   }

   public final void close() {
      this.deallocate();
   }
}
