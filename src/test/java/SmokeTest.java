import org.junit.Test;
import static org.junit.Assert.*;

public class SmokeTest {
   @Test
   public void startsToMenu() throws Exception {
      Phone.start();
      Phone.until(() -> Phone.state() == 2, 400, "sound question");
      Phone.key(Phone.RIGHT_SOFT);
      Phone.untilState(1, 200);
      Phone.key(Phone.FIRE);
      Phone.untilState(7, 50);
   }
}
