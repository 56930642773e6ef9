/*
 * Unit tests that check J3DVector arithmetic against hand-computed values, and check that a
 * quaternion from J3DVector.quaternion, passed through J3DMatrix.qrotation, moves a point where
 * the test expects.
 */
package option.threed.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VectorTest {

  @Test
  public void vectorMath() {
    J3DVector v = new J3DVector(3, 4, 0);
    // A 3-4-5 triangle gives length 5, so normalizing yields 3/5 and 4/5.
    assertEquals(5.0, v.length(), 1e-9);
    v.normalize();
    assertEquals(0.6, v.x, 1e-9);
    assertEquals(0.8, v.y, 1e-9);
    // 1*4 + 2*5 + 3*6 = 32.
    assertEquals(32.0, new J3DVector(1, 2, 3).dotProduct(new J3DVector(4, 5, 6)), 1e-9);

    J3DVector x = new J3DVector(1, 0, 0);
    J3DVector y = new J3DVector(0, 1, 0);
    J3DVector c = new J3DVector();
    c.crossProduct(x, y);
    assertTrue(c.compare(new J3DVector(0, 0, 1)));
    assertFalse(c.compare(x));
    c.invert();
    assertEquals(-1.0, c.z, 0.0);
    assertEquals(Math.PI / 2, x.angle(y), 1e-9);

    // The expected result is the index of the largest-magnitude component; the 0.5/-0.5 tie is
    // expected to give 0.
    assertEquals(0, new J3DVector(0.5, -0.5, 0.2).axis());
    assertEquals(1, new J3DVector(1, -3, 2).axis());
    assertEquals(2, new J3DVector(0, 0, -2).axis());

    J3DVector s = new J3DVector();
    s.set(7, 8, 9);
    s.w = 4;
    J3DVector t = new J3DVector();
    t.initialize(s);
    assertTrue(t.compare(s));
    // initialize is expected to copy x, y and z but leave w at 0 rather than 4.
    assertEquals(0.0, t.w, 0.0);
  }

  @Test
  public void quaternionRotatesThroughQrotation() {
    J3DVector q = new J3DVector();
    // The axis has length 2, yet the expected values are cos and sin of the half angle, so the
    // axis must be normalized.
    q.quaternion(new J3DVector(0, 0, 2), Math.PI / 2);
    assertEquals(Math.cos(Math.PI / 4), q.w, 1e-9);
    assertEquals(Math.sin(Math.PI / 4), q.z, 1e-9);

    J3DMatrix m = new J3DMatrix();
    m.qrotation(q);
    J3DVector p = m.transform(new J3DVector(1, 0, 0));
    assertEquals(0.0, p.x, 1e-6);
    // Under this matrix convention, a quarter turn about z is expected to send +x to -y.
    assertEquals(-1.0, p.y, 1e-6);
    assertEquals(0.0, p.z, 1e-6);
  }
}
