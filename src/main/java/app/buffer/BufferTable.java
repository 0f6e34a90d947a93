/*
 * Reads fields from a FlatBuffers-style table in a ByteBuffer. init locates the table and its
 * vtable, and subclasses then use the protected helpers to follow relative int offsets to nested
 * data.
 */
package app.buffer;

import com.google.flatbuffers.Utf8;

import java.nio.ByteBuffer;

public abstract class BufferTable {
   protected int tableOffset;
   protected ByteBuffer buffer;
   private int vtableStart;
   private int vtableLength;
   Utf8 lookup = Utf8.getDefault();

   protected int resolveOffset(int offset) {
      return offset + this.buffer.getInt(offset);
   }

   // Reads the vtable entry for the field, or 0 when the vtable is too short to hold it.
   protected int getShortField(int field) {
      return field < this.vtableLength ? this.buffer.getShort(this.vtableStart + field) : 0;
   }

   protected void init(int offset, ByteBuffer buffer) {
      this.buffer = buffer;
      if (buffer != null) {
         this.tableOffset = offset;
         // The signed int at the table start is subtracted from its offset to find the vtable,
         // whose first short is its byte length; with no buffer everything is zeroed, so
         // getShortField returns 0 for any non-negative field.
         int vtableOffset = offset - buffer.getInt(offset);
         this.vtableStart = vtableOffset;
         this.vtableLength = this.buffer.getShort(vtableOffset);
      } else {
         this.tableOffset = 0;
         this.vtableStart = 0;
         this.vtableLength = 0;
      }
   }

   protected int getVectorStart(int field) {
      int offset = this.tableOffset + field;
      return offset + this.buffer.getInt(offset) + 4;
   }

   protected int getIndirectInt(int field) {
      int offset = this.tableOffset + field;
      int nestedOffset = offset + this.buffer.getInt(offset);
      return this.buffer.getInt(nestedOffset);
   }
}
