/*
 * Checks the index stream that J3DTessellation writes, copied by written up to mIndexPt: each
 * polygon is its vertex count followed by its indices. It covers a convex square kept whole, the
 * concave L split into two quads, a collinear node dropped, notessellation keeping a polygon
 * whole, index lists that do not start at zero, and the signed angle helper.
 */
package option.threed.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TessellationTest {

  static J3DVertex[] vertices(float[]... points) {
    J3DVertex[] v = new J3DVertex[points.length];
    for (int i = 0; i < points.length; i++) {
      v[i] = new J3DVertex();
      v[i].x = points[i][0];
      v[i].y = points[i][1];
      v[i].z = points[i][2];
    }
    return v;
  }

  static short[] written(J3DTessellation t) {
    short[] s = new short[t.mIndexPt];
    System.arraycopy(t.mIndex, 0, s, 0, t.mIndexPt);
    return s;
  }

  // An L in the xz plane whose fourth vertex (1, 0, 1) is reflex.
  static final float[][] L = {{0, 0, 0}, {3, 0, 0}, {3, 0, 1}, {1, 0, 1}, {1, 0, 3}, {0, 0, 3}};

  @Test
  public void convexKeptConcaveSplitStraightDropped() {
    J3DTessellation t = new J3DTessellation();
    J3DVertex[] square = vertices(new float[][] {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}});
    t.tessellation(square, new short[] {0, 1, 2, 3}, 4, null);
    assertArrayEquals(new short[] {4, 0, 1, 2, 3}, written(t));

    t = new J3DTessellation();
    t.tessellation(vertices(L), new short[] {0, 1, 2, 3, 4, 5}, 6, null);
    // The L is split at its reflex vertex 3 into the quads 3, 4, 5, 0 and 0, 1, 2, 3.
    assertArrayEquals(new short[] {4, 3, 4, 5, 0, 4, 0, 1, 2, 3}, written(t));

    t = new J3DTessellation();
    J3DVertex[] straight = vertices(new float[][] {{0, 0, 0}, {50, 0, 0}, {100, 0, 0},
        {100, 100, 0}, {0, 100, 0}});
    t.tessellation(straight, new short[] {0, 1, 2, 3, 4}, 5, null);
    // Node 1 at (50, 0, 0) lies on the straight line from node 0 to node 2 and is left out.
    assertArrayEquals(new short[] {4, 0, 2, 3, 4}, written(t));

    // notessellation keeps the concave L whole; fewer than three indices write nothing.
    t = new J3DTessellation();
    t.notessellation(vertices(L), new short[] {0, 1, 2, 3, 4, 5}, 6, null);
    // This call has only two indices, so the stream still holds just the six-vertex polygon from
    // notessellation.
    t.tessellation(square, new short[] {0, 1}, 2, null);
    assertArrayEquals(new short[] {6, 0, 1, 2, 3, 4, 5}, written(t));
  }

  @Test
  public void concaveSplitWhenIndicesDoNotStartAtZero() {
    float[][] points = new float[9][];
    points[0] = new float[] {0, 0, 0};
    points[1] = new float[] {5, 0, 0};
    points[2] = new float[] {5, 5, 0};
    for (int i = 0; i < 6; i++) points[3 + i] = L[i];
    J3DTessellation t = new J3DTessellation();
    t.tessellation(vertices(points), new short[] {3, 4, 5, 6, 7, 8}, 6, null);
    // The quads are those of the plain L with each index raised by three, now listed in the other
    // order: 6, 7, 8, 3, then 3, 4, 5, 6.
    assertArrayEquals(Arrays.toString(written(t)), new short[] {4, 6, 7, 8, 3, 4, 3, 4, 5, 6},
        written(t));
  }

  @Test
  public void anglesAreSignedByTheNormal() {
    J3DVertex[] v = vertices(new float[][] {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}});
    // Without a normal, the angle between (1, 0, 0) and (0, 1, 0) is π/2.
    assertEquals(Math.PI / 2, J3DTessellation.getAngl(v[0], v[1], v[0], v[2]), 1e-9);
    J3DVector up = new J3DVector(0, 0, 1);
    J3DVector down = new J3DVector(0, 0, -1);
    double a = J3DTessellation.getAngl(up, v[0], v[1], v[0], v[2]);
    double b = J3DTessellation.getAngl(down, v[0], v[1], v[0], v[2]);
    // Opposite normals give angles that add to 2π, here π/2 and 3π/2.
    assertEquals(2 * Math.PI, a + b, 1e-9);
    assertEquals(Math.PI / 2, Math.min(a, b), 1e-9);
  }
}
