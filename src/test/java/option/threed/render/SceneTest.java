/*
 * Checks scene-level RenderSL features: recolouring by colour group, edge lines and the grey
 * outline mode, placement by position fields, the reduced preview, line state, listing of points
 * and removal of objects. blend is the exact 50/50 channel mix that the edge and preview checks
 * expect, so those pixels can be matched exactly rather than by dominant colour.
 */
package option.threed.render;

import static option.threed.render.Scenes.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.Vector;

import org.junit.Test;

public class SceneTest {

  static final int GRAY = Color.LIGHT_GRAY.getRGB();

  /**
   * Each channel is averaged with integer division and alpha forced to 0xFF; red 0xFF and 0x00,
   * for example, give 0x7F.
   */
  static int blend(int a, int b) {
    return 0xFF000000 | (red(a) + red(b)) / 2 << 16 | (green(a) + green(b)) / 2 << 8
        | (blue(a) + blue(b)) / 2;
  }

  @Test
  public void colourGroupRecoloured() {
    RenderSL r = renderer();
    r.setDrawEdge(false);
    J3DObject a = object(0, quad(0xFF0000, -80, -40, -10, 40, 0));
    J3DObject b = object(0, quad(0xFF0000, 10, -40, 80, 40, 0));
    a.mColorGroup = 5;
    b.mColorGroup = 6;
    r.addObject(a);
    r.addObject(b);
    // Only group 5 is touched: a gets the new colour and becomes DYNAMIC, while b keeps its red
    // and stays STATIC.
    r.updateObjects(5, 0xFF00FF00, true);
    assertEquals(J3DObject.ATT_DYNAMIC, a.mAttribute);
    assertEquals(0xFF00FF00, ObjectTest.prim(a, 0).color);
    assertEquals(J3DObject.ATT_STATIC, b.mAttribute);
    assertEquals(0xFFFF0000, ObjectTest.prim(b, 0).color);
    int[] argb = draw(r);
    int c = seen(argb, -40, 0);
    assertTrue(Integer.toHexString(c), green(c) > red(c) + 20 && green(c) > blue(c) + 20);
    assertTrue(mostly(seen(argb, 40, 0), 16));

    // With false, a returns to STATIC, yet the new blue colour still shows when drawn.
    r.updateObjects(5, 0xFF0000FF, false);
    assertEquals(J3DObject.ATT_STATIC, a.mAttribute);
    assertTrue(mostly(seen(draw(r), -40, 0), 0));
  }

  @Test
  public void edgesAndOutlines() {
    RenderSL r = renderer();
    r.setSample(1);
    r.addObject(object(0, quad(0xFF0000, -50, -50, 50, 50, 0)));
    r.setDrawEdge(false);
    int[] plain = draw(r);
    r.setDrawEdge(true);
    int[] edged = draw(r);
    int lined = 0;
    for (int i = 0; i < plain.length; i++) {
      // Counts pixels that became exactly the mix of the plain pixel and LINE_COLOR.
      if (edged[i] == blend(plain[i], RenderSL.LINE_COLOR) && edged[i] != plain[i]) lined++;
    }
    assertTrue("" + lined, lined > 40);

    r.setShadeColor(false);
    int[] outlines = draw(r);
    // Without shaded colour every pixel is grey (equal channels), and the outlines are the
    // background mixed with LINE_COLOR.
    for (int c : outlines) assertTrue(Integer.toHexString(c), red(c) == green(c) && green(c) == blue(c));
    assertTrue(count(outlines, blend(BG, RenderSL.LINE_COLOR)) > 40);
  }

  /** A floor that runs behind the camera, which looks along it from just above. */
  static RenderSL nearCut(J3DObject floor) {
    RenderSL r = new RenderSL(W * 2, H * 2);
    r.setCameraUp(0, 0, 1);
    r.setCameraPosition(0, -50, 100);
    r.setCameraTarget(0, 300, 0);
    r.addObject(floor);
    return r;
  }

  static J3DObject floor(float dx, float dy) {
    return object(0, mesh(0x909090, new float[][] {{-300 + dx, -300 + dy, 0},
        {300 + dx, -300 + dy, 0}, {300 + dx, 600 + dy, 0}, {-300 + dx, 600 + dy, 0}}, null));
  }

  @Test
  public void objectsPlacedByPosition() {
    J3DObject moved = cube(100, 0);
    // An mPosX of 250 must draw exactly what nodes moved 250 along x draw.
    moved.mPosX = 250;
    RenderSL a = oblique();
    a.addObject(moved);
    RenderSL b = oblique();
    b.addObject(cube(100, 250));
    assertArrayEquals(draw(b, W * 2, H * 2), draw(a, W * 2, H * 2));

    J3DObject floor = floor(0, 0);
    floor.mPosX = 150;
    floor.mPosY = 100;
    // The same equality must hold when the floor runs behind the camera and is cut at the near
    // side.
    a = nearCut(floor);
    b = nearCut(floor(150, 100));
    a.setDrawEdge(false);
    b.setDrawEdge(false);
    assertArrayEquals(draw(b, W * 2, H * 2), draw(a, W * 2, H * 2));
  }

  @Test
  public void reducedPreview() {
    RenderSL r = oblique();
    r.addObject(cube(100, 0));
    r.setReductMode(true);
    // Reduced mode draws at least some pixels in light grey.
    assertTrue(count(draw(r, W * 2, H * 2), GRAY) > 20);

    // Runs once with an even height of 120 and once with an odd height of 119.
    for (int h = H * 2; h >= H * 2 - 1; h--) {
      r = nearCut(floor(0, 0));
      r.setReductMode(true);
      r.setDrawLine(false);
      int[] argb = draw(r, W * 2, h);
      int w = W * 2;
      // The last even-indexed row, 119 for h = 120 and 118 for h = 119, near the bottom centre,
      // must show the floor.
      assertTrue(at(argb, w, w / 2, h - 1 - h % 2) != BG);
      // Every even row from 2 onward must equal the blend of the rows above and below it.
      for (int y = 2; y + 1 < h; y += 2) {
        for (int x = 0; x < w; x++) {
          assertEquals("row " + y, blend(at(argb, w, x, y - 1), at(argb, w, x, y + 1)),
              at(argb, w, x, y));
        }
      }
    }
  }

  @Test
  public void lineStateDrawsOutlines() {
    RenderSL r = oblique();
    r.addObject(cube(100, 0));
    r.setState(r.getState() | RenderSL.STATE_LINE);
    int[] argb = draw(r, W * 2, H * 2);
    assertTrue(count(argb, GRAY) > 100);
    // With STATE_LINE every pixel is either the grey line colour or the background.
    assertEquals(argb.length, count(argb, GRAY) + count(argb, BG));
  }

  @Test
  public void removedObjectsNoLongerDraw() {
    RenderSL r = renderer();
    r.setDrawEdge(false);
    J3DObject a = object(0, quad(0xFF0000, -80, -40, -10, 40, 0));
    J3DMesh pane = quad(0x0000FF, 10, -40, 80, 40, 0);
    pane.mAlpha = 128;
    J3DObject b = object(J3DObject.ATT_DYNAMIC, pane);
    J3DObject c = object(0, quad(0x00FF00, -80, 50, 80, 80, 0));
    a.mId = 1;
    b.mId = 2;
    c.mId = 3;
    r.addObject(a);
    r.addObject(b);
    r.addObject(c);

    Vector points = new Vector();
    r.getDoublePoints(points);
    // Three quads of four corners give 12 points; the first is the pane's corner (10, -40, 0),
    // since blended objects come first.
    assertEquals(12, points.size());
    // Blended objects are listed first.
    assertArrayEquals(new double[] {10, -40, 0}, (double[]) points.elementAt(0), 0.0);

    // removeObject takes the mId, so a is the one removed.
    r.removeObject(1);
    int[] argb = draw(r);
    assertEquals(BG, seen(argb, -40, 0));
    assertTrue(seen(argb, 40, 0) != BG);
    // Only the DYNAMIC pane is removed; the green quad c remains.
    r.removeAllObject(J3DObject.ATT_DYNAMIC);
    argb = draw(r);
    assertEquals(BG, seen(argb, 40, 0));
    assertTrue(mostly(seen(argb, 0, 65), 8));
    r.removeAllObject();
    assertEquals(W * H, count(draw(r), BG));
  }
}
