/**
 * Holds one record with an offset, a fixed set of line parts, a type and a byte-sized bounding
 * box, and loadFlips builds an array of these records from a numbered data file. The file is read
 * strictly in order: a record count, then for each record its offset, type, sixty parts and four
 * bound bytes.
 */
public class FlipFrame {
   public int offsetX;
   public int offsetY;
   public GameEvent[] parts;
   public int frame;
   public boolean moving;
   public int paletteIndex;
   public int type;
   public boolean horizontal;
   public int boundsLeft;
   public int boundsTop;
   public int boundsRight;
   public int boundsBottom;

   public FlipFrame(int offsetX, int offsetY, GameEvent[] parts, int frame, int movingFlag, int paletteIndex, int type) {
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.parts = parts;
      this.frame = frame;
      this.moving = movingFlag == 1;
      this.paletteIndex = paletteIndex;
      this.type = type;
      // Only types 0 and 2 count as horizontal; every other value clears the flag.
      if (this.type != 0 && this.type != 2) {
         this.horizontal = false;
      } else {
         this.horizontal = true;
      }

   }

   public FlipFrame() {
   }

   public FlipFrame[] loadFlips(int index) {
      int partCount = 60;
      GameUtil.openDataFile("flip" + index + ".bin");
      // The count is one unsigned byte, so at most 255 records; zero returns an empty array.
      int count = GameUtil.readUnsignedByte();
      FlipFrame[] flips = new FlipFrame[count];

      for(int idx = 0; idx < count; ++idx) {
         int offX = GameUtil.readInt();
         int offY = GameUtil.readInt();
         int typeVal = GameUtil.readUnsignedByte();
         GameEvent[] parts = new GameEvent[partCount];

         for(int p = 0; p < partCount; ++p) {
            // the first four values are stored as 16.16 fixed point
            parts[p] = new GameEvent();
            // A stored value of 3 becomes 3 << 16 = 196608.
            parts[p].x1 = GameUtil.readShort() << 16;
            parts[p].y1 = GameUtil.readShort() << 16;
            parts[p].x2 = GameUtil.readShort() << 16;
            parts[p].y2 = GameUtil.readShort() << 16;
            // These three values are read as full ints with no shift.
            parts[p].planeOffset = GameUtil.readInt();
            parts[p].normalX = GameUtil.readInt();
            parts[p].normalY = GameUtil.readInt();
            parts[p].type = 0;
         }

         flips[idx] = new FlipFrame(offX, offY, parts, 0, 0, 0, typeVal);
         // The bounds follow the sixty parts in the file, so they must be read after the inner
         // loop.
         flips[idx].boundsLeft = GameUtil.readUnsignedByte();
         flips[idx].boundsTop = GameUtil.readUnsignedByte();
         flips[idx].boundsRight = GameUtil.readUnsignedByte();
         flips[idx].boundsBottom = GameUtil.readUnsignedByte();
      }

      GameUtil.closeDataFile();
      return flips;
   }
}
