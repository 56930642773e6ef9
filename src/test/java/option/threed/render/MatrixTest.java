/*
 * Checks J3DMatrix by pushing known points through it: scale and translation composed in both
 * orders, a quarter turn about z, a rotation undone by its inverse, and the view, projection, clip
 * and viewport matrices. Each expected value is a hand-worked number compared within E.
 */
package option.threed.render;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MatrixTest {

  static final double E = 1e-4;

  static J3DMatrix identity() {
    J3DMatrix m = new J3DMatrix();
    m.initialize();
    return m;
  }

  static void assertPoint(double x, double y, double z, J3DVector p) {
    assertEquals(x, p.x, E);
    assertEquals(y, p.y, E);
    assertEquals(z, p.z, E);
  }

  @Test
  public void composedTransformsPlacePoints() {
    J3DMatrix m = identity();
    m.scale(2, 2, 2);
    // Traced: (1, 0, 0) is scaled to (2, 0, 0), then moved by (1, 2, 3) to (3, 2, 3).
    m.transrate(1, 2, 3);
    // mult applies the translation after the scale.
    assertPoint(3, 2, 3, m.transform(new J3DVector(1, 0, 0)));

    J3DMatrix t = identity();
    t.transrate(1, 2, 3);
    J3DMatrix m2 = identity();
    m2.scale(2, 2, 2);
    // mult2 applies it before.
    m2.mult2(t);
    // Here (1, 0, 0) is first moved to (2, 2, 3), then scaled to (4, 4, 6).
    assertPoint(4, 4, 6, m2.transform(new J3DVector(1, 0, 0)));

    J3DMatrix r = identity();
    r.rotateZ((float) (Math.PI / 2));
    J3DVertex v = new J3DVertex();
    v.x = 1;
    J3DVertex rv = r.transform(v);
    assertPoint(0, 1, 0, new J3DVector(rv.x, rv.y, rv.z));

    J3DMatrix rot = new J3DMatrix();
    rot.rotation(0.3, -0.7, 1.1);
    J3DMatrix inv = new J3DMatrix();
    inv.invert(rot);
    J3DVector p = new J3DVector(5, -2, 7);
    J3DVector q = rot.transform(p);
    // A rotation keeps the length of p, and the inverse must bring q back to exactly p.
    assertEquals(p.length(), q.length(), E);
    assertPoint(5, -2, 7, inv.transform(q));
  }

  @Test
  public void cameraAndProjection() {
    J3DMatrix view = new J3DMatrix();
    J3DVector eye = new J3DVector(100, 200, 300);
    view.view(eye, new J3DVector(0, 0, 0), new J3DVector(0, 0, 1));
    assertPoint(0, 0, 0, view.transform(eye));
    // The eye maps to the origin and the target onto the z axis at the eye's distance, sqrt(100² +
    // 200² + 300²) = sqrt(140000), about 374.17.
    assertPoint(0, 0, eye.length(), view.transform(new J3DVector(0, 0, 0)));
    // A point above the target lies up the screen.
    assertEquals(1.0, Math.signum(view.transform(new J3DVector(0, 0, 50)).y), 0.0);

    J3DMatrix p = new J3DMatrix();
    p.projection(Math.PI / 2, 0.75);
    assertEquals(0.75, p.m00, E);
    assertEquals(1.0, p.m11, E);
    assertEquals(1.0, p.m23, E);
    assertEquals(0.0, p.m33, E);

    J3DMatrix c = new J3DMatrix();
    c.clip(-1, 1, 2, 2, 100, 4000);
    // The box starts at (-1, 1), is 2 by 2 wide and runs in depth from 100 to 4000, so its near
    // corner maps to (0, 0, 0) and (1, 3, 4000) to (1, 1, 1).
    assertPoint(0, 0, 0, c.transform(new J3DVector(-1, 1, 100)));
    assertPoint(1, 1, 1, c.transform(new J3DVector(1, 3, 4000)));

    J3DMatrix vp = new J3DMatrix();
    vp.viewPort(10, 20, 640, 480);
    // In x, 10 + 0.5 × 640 = 330.
    assertPoint(330, 220, 0, vp.transform(new J3DVector(0.5, 0.5, 0)));
  }
}
