/*
 * Checks how J3DObject turns J3DMesh data into J3DPrimitive entries: outline and hole, texture
 * coordinates, autosizing under different modules, texture caching, adding one mesh twice, and
 * Java serialization. describe flattens every primitive into one string, so two objects can be
 * compared with a single assertion. The module and the texture cache outlive any single object, so
 * restore resets both after each test.
 */
package option.threed.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class ObjectTest {

  @After
  public void restore() {
    // setModule is called on a throwaway object only to put the module back to 1, since
    // autosizingFitsTheTextureOnce changes it.
    new J3DObject().setModule(1);
    J3DObject.clearTexture();
  }

  static J3DPrimitive prim(J3DObject o, int i) {
    // getPrimitives returns a raw Vector, hence the cast.
    return (J3DPrimitive) o.getPrimitives().elementAt(i);
  }

  /** Each primitive as its vertices, then colour, alpha and attribute. */
  static String describe(J3DObject o) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < o.getPrimitives().size(); i++) {
      J3DPrimitive p = prim(o, i);
      for (J3DVertex v : p.vtx) {
        sb.append(v.x).append(',').append(v.y).append(',').append(v.z).append(' ');
        sb.append(v.u).append(',').append(v.v).append(' ');
      }
      // Normal, colour, alpha, attribute and the presence of a texture are all included, so
      // matching strings mean matching geometry and shading data.
      sb.append(p.normal.x).append(',').append(p.normal.y).append(',').append(p.normal.z);
      sb.append(' ').append(Integer.toHexString(p.color)).append(' ').append(p.alpha);
      sb.append(' ').append(p.att).append(p.tex != null ? " tex" : "").append('\n');
    }
    return sb.toString();
  }

  @Test
  public void outlineAndHolesBecomePrimitives() {
    J3DMesh m = Scenes.mesh(0xFF8000, Scenes.rect(0, 0, 100, 100, 0),
        Scenes.rect(20, 20, 40, 40, 0));
    m.mAlpha = 77;
    J3DObject o = new J3DObject();
    o.addMesh(m);
    Vector p = o.getPrimitives();
    assertEquals(2, p.size());
    // The hole comes first with bit 0x10, then the outline.
    assertEquals(0x10, prim(o, 0).att);
    assertEquals(0, prim(o, 1).att);
    assertEquals(4, prim(o, 1).vtx.length);
    // mR, mG and mB of 0xFF8000 come back with a full alpha byte added.
    assertEquals(0xFFFF8000, prim(o, 1).color);
    assertEquals(77, prim(o, 1).alpha);
    // The rectangle is counter-clockwise in the xy plane, so its normal is +z, and every vertex
    // holds that very normal object, not a copy.
    assertEquals(1.0, prim(o, 1).normal.z, 1e-9);
    for (J3DVertex v : prim(o, 1).vtx) assertSame(prim(o, 1).normal, v.normal);

    o.removeAllMesh();
    assertEquals(0, o.getPrimitives().size());
    // An outline of only two nodes adds no primitive.
    J3DMesh line = Scenes.mesh(0, new float[][] {{0, 0, 0}, {1, 0, 0}}, null);
    o.addMesh(line);
    assertEquals(0, o.getPrimitives().size());
  }

  @Test
  public void textureCoordinates() {
    // Flat: u follows x and v runs against y, times the texture scale.
    J3DMesh flat = Scenes.quad(0, 0, 0, 100, 50, 0);
    flat.mTexScaleX = 2;
    J3DObject o = new J3DObject();
    o.addMesh(flat);
    // vtx[2] is the corner (100, 50): u = 100 × 2 = 200 and v = -(50 × 1) = -50.
    J3DVertex c = prim(o, 0).vtx[2];
    assertEquals(200f, c.u, 1e-3);
    assertEquals(-50f, c.v, 1e-3);

    // In plane: distance from the origin along and across the axis.
    J3DMesh upright = Scenes.mesh(0, new float[][] {{0, 0, 0}, {100, 0, 0}, {100, 0, 40},
        {0, 0, 40}}, null);
    o = new J3DObject();
    // The axis runs from the origin up z; the corner (100, 0, 40) lies 40 along it and 100 off it,
    // which become u and v.
    o.addMesh(upright, new J3DNode(0, 0, 0), new J3DNode(0, 0, 100));
    c = prim(o, 0).vtx[2];
    assertEquals(40f, c.u, 1e-3);
    assertEquals(100f, c.v, 1e-3);
  }

  @Test
  public void autosizingFitsTheTextureOnce() {
    J3DMesh m = Scenes.quad(0, -300, 0, -200, 100, 0);
    m.mAttribute = J3DMesh.ATT_AUTOSIZING;
    // u takes the x scale, as without autosizing.
    m.mTexScaleY = 2;
    J3DObject o = new J3DObject();
    o.setModule(0);
    o.addMesh(m, new J3DVector(0, 0, 0), new J3DVector(100, 0, 0));
    // With module 0 the fitted span equals the scales, 1 in u and 2 in v; with module 2 both spans
    // are halved to 0.5 and 1.
    assertSpan(o, 1f, 2f);
    o.removeAllMesh();
    o.setModule(2);
    o.addMesh(m, new J3DVector(0, 0, 0), new J3DVector(100, 0, 0));
    assertSpan(o, 0.5f, 1f);
  }

  static void assertSpan(J3DObject o, float spanU, float spanV) {
    // Both maxima start at 0, which suits this quad because its fitted coordinates are not
    // negative.
    float maxU = 0, maxV = 0;
    for (J3DVertex v : prim(o, 0).vtx) {
      maxU = Math.max(maxU, v.u);
      maxV = Math.max(maxV, v.v);
    }
    assertEquals(spanU, maxU, 1e-4);
    assertEquals(spanV, maxV, 1e-4);
  }

  @Test
  public void texturesCachedByIdentity() {
    BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
    J3DMesh a = Scenes.quad(0, 0, 0, 10, 10, 0);
    J3DMesh b = Scenes.quad(0, 0, 0, 10, 10, 0);
    a.mTexImage = img;
    b.mTexImage = img;
    J3DObject o = new J3DObject();
    o.addMesh(a);
    o.addMesh(b);
    // Both meshes share one image instance, so they share one tex; the 4-pixel image gives shift
    // 2, since 4 = 1 << 2.
    assertSame(prim(o, 0).tex, prim(o, 1).tex);
    assertEquals(2, prim(o, 0).tex.shift);
    J3DObject.clearTexture();
    o.addMesh(a);
    // After clearTexture the same image is converted again into a new tex.
    assertNotSame(prim(o, 0).tex, prim(o, 2).tex);
    b.mTexImage = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
    // With caching off, adding the same mesh twice yields two separate tex objects.
    b.isImageCacheable = false;
    o.addMesh(b);
    o.addMesh(b);
    assertNotSame(prim(o, 3).tex, prim(o, 4).tex);
  }

  @Test
  public void sameMeshAddedTwiceGivesSamePrimitives() {
    J3DMesh m = Scenes.mesh(0x336699, new float[][] {{0, 0, 0}, {50, 0, 0}, {100, 0, 0},
        {100, 100, 0}, {0, 100, 0}}, null);
    J3DObject first = new J3DObject();
    first.addMesh(m);
    // addMesh leaves the mesh's own index list untouched, which is why a second object built from
    // it produces the same primitives; the collinear node at (50, 0) is left out of the primitive.
    assertArrayEquals(new short[] {0, 1, 2, 3, 4}, m.mPolyNodes);
    J3DObject second = new J3DObject();
    second.addMesh(m);
    assertEquals(describe(first), describe(second));
    assertEquals(4, prim(second, 0).vtx.length);
  }

  @Test
  public void savedObjectReadsBackTheSame() throws Exception {
    J3DObject o = Scenes.cube(100, 0);
    J3DMesh textured = Scenes.quad(0xFFFFFF, -50, -50, 50, 50, 120);
    textured.mTexImage = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
    o.addMesh(textured);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(o);
    out.close();
    J3DObject back = (J3DObject) new ObjectInputStream(
        new ByteArrayInputStream(bytes.toByteArray())).readObject();
    // The strings must match and still mention "tex", so the texture survived the round trip.
    assertEquals(describe(o), describe(back));
    assertTrue(describe(back).contains("tex"));

    RenderSL a = Scenes.oblique();
    a.addObject(o);
    RenderSL b = Scenes.oblique();
    b.addObject(back);
    // Both copies are drawn through identical oblique cameras at double size and must give
    // identical pixels.
    assertArrayEquals(Scenes.draw(a, Scenes.W * 2, Scenes.H * 2),
        Scenes.draw(b, Scenes.W * 2, Scenes.H * 2));
  }
}
