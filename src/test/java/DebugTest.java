import org.junit.Test;
public class DebugTest {
   @Test
   public void debug() throws Exception {
      Phone.start();
      Phone.untilState(2, 300);
      Phone.key(Phone.LEFT_SOFT);
      Phone.untilState(1, 100);
      Phone.key(Phone.FIRE);
      Phone.untilState(7, 10);
      Phone.key(Phone.FIRE);
      Phone.untilState(50, 5);
      Phone.key(Phone.FIRE);
      PlayTest.spendPointsAndGo();
      for (int f = 0; f < 900; ++f) {
         Phone.frame();
         if (f % 10 == 0) {
            StringBuilder sb = new StringBuilder("f" + f + " st" + Phone.state() + " cam" + Phone.num("GameCanvas", "cameraY") + " hp" + PlayTest.playerInt("health") + " k" + Phone.num("Actor", "killCount") + ":");
            Object[] actors = (Object[]) Phone.get("GameCanvas", "actors");
            short[] next = (short[]) Phone.get("GameCanvas", "nextActor");
            for (int i = Phone.num("GameCanvas", "activeHead"); i >= 0; i = next[i]) {
               int t = ((Number) Phone.field(actors[i], "type")).intValue();
               if (t == 25 || t == 26) continue;
               sb.append(" ").append(t).append("/").append(Phone.field(actors[i], "state")).append("@").append(((Number) Phone.field(actors[i], "posX")).intValue() >> 8).append(",").append((((Number) Phone.field(actors[i], "posY")).intValue() >> 8) - Phone.num("GameCanvas", "cameraY"));
            }
            System.err.println(sb);
         }
      }
   }
}
