/*
 * Renders tiny scenes through RenderSL with the default test camera and reads single pixels back
 * with Scenes.seen, checking the depth test, back-face culling, lighting, the number of sampling
 * passes, blending order, shadow and highlight modes, and holes. Colours are mostly judged by
 * which channel dominates, since shading varies, and exact values are expected only for the
 * background or fixed arithmetic.
 */
package option.threed.render;

import static option.threed.render.Scenes.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class RenderTest {

  @Test
  public void litDepthBufferedAndCulled() {
    RenderSL r = renderer();
    r.setDrawEdge(false);
    // The near green quad is added first, so only the depth test keeps it in front.
    r.addObject(object(0, quad(0x00FF00, 0, 0, 60, 60, 100)));
    r.addObject(object(0, quad(0xFF0000, -80, -80, 40, 40, 0)));
    // Wound clockwise, this one shows its back to the camera.
    r.addObject(object(0, Scenes.mesh(0x0000FF, new float[][] {{-80, 50, 0}, {-80, 80, 0},
        {-20, 80, 0}, {-20, 50, 0}}, null)));
    final int[] updates = {0};
    ImageUpdater counter = new ImageUpdater() {
      public void updateImage() {
        updates[0]++;
      }
    };
    int[] argb = new int[W * H];
    r.ss_draw(W, H, argb, 0, counter);
    // The updater is called once per pass: 3 passes with the default sample, 8 after setSample(3).
    assertEquals(3, updates[0]);

    // World (20, 20) maps to pixel column 40 + 20 × 0.1449 = 42 and row 30 - 2.9 = 27, inside both
    // quads, where green must win.
    int near = seen(argb, 20, 20);
    assertTrue(Integer.toHexString(near), mostly(near, 8));
    int far = seen(argb, -50, -50);
    assertTrue(Integer.toHexString(far), mostly(far, 16));
    // The clockwise blue face is culled, so its pixels show the background.
    assertEquals(BG, seen(argb, -50, 65));

    // Lit: the light turned away from the face leaves only the ambient part.
    r.setLight(0, 0, -1, 0xFFFFFF, 0x404040);
    int[] dark = draw(r);
    // Drawn again with the light reversed, the red quad must lose more than half its red.
    assertTrue(red(seen(dark, -50, -50)) < red(far) / 2);

    updates[0] = 0;
    r.setSample(3);
    r.ss_draw(W, H, argb, 0, counter);
    assertEquals(8, updates[0]);
  }

  @Test
  public void sameSceneDrawsTheSamePixels() {
    RenderSL r = Scenes.oblique();
    r.addObject(Scenes.cube(100, 0));
    int[] first = draw(r, W * 2, H * 2);
    assertArrayEquals(first, draw(r, W * 2, H * 2));

    r.setCameraPosition(-500, -400, 350);
    int[] moved = draw(r, W * 2, H * 2);
    RenderSL fresh = Scenes.oblique();
    fresh.setCameraPosition(-500, -400, 350);
    fresh.addObject(Scenes.cube(100, 0));
    assertArrayEquals(draw(fresh, W * 2, H * 2), moved);
  }

  @Test
  public void sampleAndSizeRules() {
    RenderSL r = renderer();
    r.setSample(0);
    // setSample clamps to 1..5: 0 becomes 1 and 9 becomes 5.
    assertEquals(1, r.getSample());
    r.setSample(9);
    assertEquals(5, r.getSample());
    r.setSample(2);
    r.addObject(object(0, quad(0xFF0000, -100, -100, 100, 100, 0)));
    // A size of 0 or less becomes 10, with the scene centred in it.
    int[] small = new int[100];
    // Width 0 and height -4 both become 10, so small holds 100 pixels; small[55] is row 5, column
    // 5, near the centre and on the red quad, while the corner small[0] stays background.
    r.ss_draw(0, -4, small, 0, null);
    assertTrue(mostly(small[55], 16));
    assertEquals(BG, small[0]);
  }

  @Test
  public void texelsAppear() {
    BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 4; y++) {
      // The top two texel rows are red and the bottom two yellow.
      for (int x = 0; x < 4; x++) img.setRGB(x, y, y < 2 ? 0xFF0000 : 0xFFFF00);
    }
    J3DMesh m = quad(0xFFFFFF, -50, -50, 50, 50, 0);
    m.mTexImage = img;
    m.mAttribute = J3DMesh.ATT_AUTOSIZING;
    RenderSL r = renderer();
    r.setState(RenderSL.STATE_TEXTURE);
    r.setDrawEdge(false);
    r.addObject(object(0, m));
    int[] argb = draw(r);
    // Under STATE_TEXTURE both texel colours reach the image exactly, more than 20 pixels each.
    assertTrue(count(argb, 0xFFFF0000) > 20);
    assertTrue(count(argb, 0xFFFFFF00) > 20);

    // Blended at alpha 200, the red texel mixes over the white background.
    r = renderer();
    r.setState(RenderSL.STATE_TEXTURE);
    r.setDrawEdge(false);
    m.mAlpha = 200;
    r.addObject(object(J3DObject.ATT_DYNAMIC, m));
    int c = seen(draw(r), -20, 20);
    assertTrue(Integer.toHexString(c), red(c) > green(c) + 100 && green(c) > 20);
  }

  @Test
  public void blendedObjectsMixBackToFront() {
    RenderSL r = renderer();
    r.setDrawEdge(false);
    J3DMesh pane = quad(0x0000FF, -40, -40, 40, 40, 100);
    pane.mAlpha = 128;
    // Added before the opaque quad behind it, the pane is still blended over it.
    r.addObject(object(J3DObject.ATT_DYNAMIC, pane));
    r.addObject(object(0, quad(0xFF0000, -80, -80, 0, 0, 0)));
    int[] argb = draw(r);
    int mixed = seen(argb, -20, -20);
    // Half-transparent blue over red leaves red and blue both well above green.
    assertTrue(Integer.toHexString(mixed), red(mixed) > green(mixed) + 60);
    assertTrue(Integer.toHexString(mixed), blue(mixed) > green(mixed) + 60);
    // Outside the pane the red quad shows unmixed.
    assertTrue(mostly(seen(argb, -70, -70), 16));

    // The near red pane is queued first but drawn last, over the far blue one.
    r = renderer();
    r.setDrawEdge(false);
    J3DMesh near = quad(0xFF0000, -40, -40, 40, 40, 100);
    J3DMesh far = quad(0x0000FF, -40, -40, 40, 40, 50);
    near.mAlpha = far.mAlpha = 200;
    r.addObject(object(J3DObject.ATT_DYNAMIC, near));
    r.addObject(object(J3DObject.ATT_DYNAMIC, far));
    int c = seen(draw(r), 0, 0);
    assertTrue(Integer.toHexString(c), red(c) > blue(c) + 60);

    // A queue of two holds only one drawable primitive.
    r = aim(new RenderSL(W, H, 2));
    r.setDrawEdge(false);
    // Only the first of these two quads, the left red one, is drawn.
    r.addObject(object(J3DObject.ATT_DYNAMIC, quad(0xFF0000, -80, -40, -10, 40, 0)));
    r.addObject(object(J3DObject.ATT_DYNAMIC, quad(0x0000FF, 10, -40, 80, 40, 0)));
    argb = draw(r);
    assertTrue(seen(argb, -40, 0) != BG);
    assertEquals(BG, seen(argb, 40, 0));
  }

  @Test
  public void shadowsMixAndHighlightsAdd() {
    RenderSL r = renderer();
    r.setDrawEdge(false);
    r.addObject(object(0, quad(0x808080, -80, -80, 80, 80, 0)));
    J3DMesh shadow = quad(0x000000, -60, -60, -20, -20, 0);
    shadow.mAlpha = 64;
    r.addObject(object(J3DObject.ATT_SHADOW, shadow));
    r.addObject(object(J3DObject.ATT_HILIGHT, quad(0x000080, 20, 20, 60, 60, 0)));
    int[] argb = draw(r);
    int floor = seen(argb, 0, 0);
    int shaded = seen(argb, -40, -40);
    int lit = seen(argb, 40, 40);
    // The shadow at alpha 64 halves the floor's red; the highlight leaves red alone and adds 0x80
    // to blue after clearing its low bit, capped at 255, so a floor blue of 0x7F would become 0x7E
    // + 0x80 = 0xFE.
    assertEquals(red(floor) / 2, red(shaded), 2);
    assertEquals(red(floor), red(lit), 1);
    assertEquals(Math.min(255, (blue(floor) & 0xFE) + 0x80), blue(lit), 1);
  }

  @Test
  public void holesShowTheBackground() {
    RenderSL r = renderer();
    r.setDrawEdge(false);
    r.addObject(object(0, mesh(0xFF0000, rect(-80, -80, 0, 80, 0), rect(-60, -20, -20, 20, 0))));
    J3DMesh pane = mesh(0x0000FF, rect(10, -80, 90, 80, 0), rect(30, -20, 70, 20, 0));
    pane.mAlpha = 128;
    r.addObject(object(J3DObject.ATT_DYNAMIC, pane));
    int[] argb = draw(r);
    // The holes show the background both in the opaque red mesh and in the blended blue one, while
    // the blue ring around the second hole stays blue.
    assertEquals(BG, seen(argb, -40, 0));
    assertTrue(mostly(seen(argb, -70, 0), 16));
    assertEquals(BG, seen(argb, 50, 0));
    int c = seen(argb, 20, 0);
    assertTrue(Integer.toHexString(c), blue(c) > red(c) + 50);
  }
}
