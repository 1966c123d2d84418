/**
 * One collision segment of a table or of a flipper frame: its end points, the plane offset and
 * unit normal of its line (all 16.16 fixed point), and the type the table rules react to.
 */
public class GameEvent {
   public int x1, y1, x2, y2;
   public int planeOffset;
   public int normalX, normalY;
   public int type;
}
