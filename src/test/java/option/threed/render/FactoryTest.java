/*
 * Checks that J3DFactory builds objects through whichever J3DCreator is installed, and that
 * putting the previous creator back returns plain J3DObject instances. The creator is static state
 * shared by every test, so the finally block must restore the old one or later tests would receive
 * Marked objects.
 */
package option.threed.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FactoryTest {

  static class Marked extends J3DObject {
  }

  @Test
  public void replacedCreatorMakesLaterObjects() {
    J3DCreator old = J3DFactory.getCreator();
    J3DCreator mine = new J3DCreator() {
      public J3DObject createJ3DObject() {
        return new Marked();
      }
    };
    try {
      J3DFactory.setCreator(mine);
      assertSame(mine, J3DFactory.getCreator());
      assertTrue(J3DFactory.getJ3DObject() instanceof Marked);
      // What the subclass does not override still comes from J3DCreator.
      J3DVector v = J3DFactory.getJ3DVector(1, 2, 3);
      assertEquals(3.0, v.z, 0.0);
    } finally {
      J3DFactory.setCreator(old);
    }
    assertTrue(!(J3DFactory.getJ3DObject() instanceof Marked));
  }
}
