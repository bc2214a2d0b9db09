/*
 * Offers Java Sound one MIDI device: a single shared port that takes receivers and discards every
 * message sent to it. getDevice hands back that port whatever info it is given.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Stands in for a sound card in the tests: a MIDI port that takes what a sequencer plays and drops
 * it, so that the game's players open and play on a machine without one.
 */
public final class MidiSink extends MidiDeviceProvider {
   private static final Port port = new Port();

   public MidiDevice.Info[] getDeviceInfo() {
      return new MidiDevice.Info[]{port.info};
   }

   public MidiDevice getDevice(MidiDevice.Info info) {
      return port;
   }

   private static final class Port implements MidiDevice, Receiver {
      /**
       * The empty anonymous subclass is needed because the MidiDevice.Info constructor is
       * protected.
       */
      private final MidiDevice.Info info = new MidiDevice.Info("Sink", "tests", "drops what it is sent", "1") {
      };
      private boolean open;

      public MidiDevice.Info getDeviceInfo() {
         return this.info;
      }

      public void open() {
         this.open = true;
      }

      public void close() {
         this.open = false;
      }

      public boolean isOpen() {
         return this.open;
      }

      public long getMicrosecondPosition() {
         // In the MidiDevice contract, -1 means the device keeps no timestamps.
         return -1L;
      }

      public int getMaxReceivers() {
         // -1 means no limit on receivers; getReceiver returns the port itself each time.
         return -1;
      }

      public int getMaxTransmitters() {
         // With no transmitters allowed, getTransmitter always throws.
         return 0;
      }

      public Receiver getReceiver() {
         return this;
      }

      public List<Receiver> getReceivers() {
         return Collections.emptyList();
      }

      public Transmitter getTransmitter() throws MidiUnavailableException {
         throw new MidiUnavailableException("a sink sends nothing");
      }

      public List<Transmitter> getTransmitters() {
         return Collections.emptyList();
      }

      /**
       * Every message is dropped, whether the port is open or not.
       */
      public void send(MidiMessage message, long timeStamp) {
      }
   }
}
