/*
 * Keeps every record in a list that is read whole from the store's file on open and written whole
 * back after each add or set. EmulatorCanvas.resolveFile turns the store's name into the file. Ids
 * map to list indexes by subtracting one. Each open builds its own list, so two stores opened on
 * one name do not see each other's changes, and the last save wins.
 */
package javax.microedition.rms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import com.telbelia.j2em.EmulatorCanvas;

/**
 * A named record store, kept in the file that the emulator resolves for its name: a count, then
 * each record as a length and its bytes. Record ids start at 1.
 */
public final class RecordStore {
   private final File file;
   /**
    * Index 0 holds record id 1, so the id of the next added record is the list's new size.
    */
   private final ArrayList<byte[]> records = new ArrayList<byte[]>();

   private RecordStore(File file) {
      this.file = file;
   }

   public static RecordStore openRecordStore(String name, boolean create) throws IOException {
      RecordStore store = new RecordStore(EmulatorCanvas.getInstance().resolveFile(name));
      // An existing file is read whatever create says. A missing file with create set gives an
      // empty store, and the file appears only at the first save.
      if(store.file.exists()) {
         try (DataInputStream in = new DataInputStream(new FileInputStream(store.file))) {
            // An int count, then an int length and that many bytes per record, all read big-endian
            // by DataInputStream; a file cut short throws EOFException.
            for(int count = in.readInt(); count > 0; --count) {
               byte[] data = new byte[in.readInt()];
               in.readFully(data);
               store.records.add(data);
            }
         }
      } else if(!create) {
         throw new FileNotFoundException(store.file.getPath());
      }

      return store;
   }

   public final int getNumRecords() {
      return this.records.size();
   }

   public final byte[] getRecord(int id) {
      // Id 1 reads index 0, and an id outside 1 to size throws IndexOutOfBoundsException. The
      // clone keeps a caller's changes out of the stored copy.
      return this.records.get(id - 1).clone();
   }

   public final void addRecord(byte[] data, int offset, int length) throws IOException {
      // The copy spans data[offset] to data[offset + length - 1], so the caller may reuse its
      // array afterwards.
      this.records.add(Arrays.copyOfRange(data, offset, offset + length));
      this.save();
   }

   public final void setRecord(int id, byte[] data, int offset, int length) throws IOException {
      this.records.set(id - 1, Arrays.copyOfRange(data, offset, offset + length));
      this.save();
   }

   private void save() throws IOException {
      // FileOutputStream truncates the file, so each save rewrites the count and every record from
      // scratch.
      try (DataOutputStream out = new DataOutputStream(new FileOutputStream(this.file))) {
         out.writeInt(this.records.size());
         for(byte[] data : this.records) {
            out.writeInt(data.length);
            out.write(data);
         }
      }
   }
}
