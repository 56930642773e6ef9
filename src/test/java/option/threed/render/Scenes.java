package option.threed.render;

/**
 * Builds the small scenes the tests draw. The camera looks down the z axis from (0, 0, 500) with
 * y up, so a rectangle wound counter-clockwise in the xy plane faces it.
 */
final class Scenes {
  static final int W = 80, H = 60;
  static final int BG = RenderSL.BGCOLOR;

  static int red(int c) {
    return c >> 16 & 0xFF;
  }

  static int green(int c) {
    return c >> 8 & 0xFF;
  }

  static int blue(int c) {
    return c & 0xFF;
  }

  /** True if the channel at shift (16 red, 8 green, 0 blue) stands out above the other two. */
  static boolean mostly(int c, int shift) {
    int v = c >> shift & 0xFF;
    return v > (c >> (shift + 8) % 24 & 0xFF) + 100 && v > (c >> (shift + 16) % 24 & 0xFF) + 100;
  }

  /** Pixel column and row of a world point in the plane z = 0 for the default test camera. */
  static int px(float x) {
    return (int) (W / 2 + x * 0.1449);
  }

  static int py(float y) {
    return (int) (H / 2 - y * 0.1449);
  }

  /** The pixel showing world point (x, y, 0) through the default test camera. */
  static int seen(int[] argb, float x, float y) {
    return argb[py(y) * W + px(x)];
  }

  private Scenes() {
  }

  /** A mesh of colour rgb whose outline runs through the given nodes. */
  static J3DMesh mesh(int rgb, float[][] outline, float[][] hole) {
    int n = outline.length + (hole != null ? hole.length : 0);
    J3DMesh m = new J3DMesh();
    m.mNodes = new J3DNode[n];
    m.mPolyNodes = new short[outline.length];
    for (int i = 0; i < n; i++) {
      float[] p = i < outline.length ? outline[i] : hole[i - outline.length];
      m.mNodes[i] = new J3DNode(p[0], p[1], p[2]);
      if (i < outline.length) m.mPolyNodes[i] = (short) i;
    }
    if (hole != null) {
      m.mHoleNodes = new short[1][hole.length];
      for (int i = 0; i < hole.length; i++) m.mHoleNodes[0][i] = (short) (outline.length + i);
    }
    m.mR = rgb >> 16 & 0xFF;
    m.mG = rgb >> 8 & 0xFF;
    m.mB = rgb & 0xFF;
    return m;
  }

  /** The corners of a counter-clockwise rectangle in the plane z. */
  static float[][] rect(float x0, float y0, float x1, float y1, float z) {
    return new float[][] {{x0, y0, z}, {x1, y0, z}, {x1, y1, z}, {x0, y1, z}};
  }

  static J3DMesh quad(int rgb, float x0, float y0, float x1, float y1, float z) {
    return mesh(rgb, rect(x0, y0, x1, y1, z), null);
  }

  static J3DObject object(int attribute, J3DMesh... meshes) {
    J3DObject o = new J3DObject();
    o.mAttribute = attribute;
    for (J3DMesh m : meshes) o.addMesh(m);
    return o;
  }

  /** The six faces of a cube of half size s, wound outwards, its nodes moved by dx along x. */
  static J3DObject cube(float s, float dx) {
    J3DObject o = new J3DObject();
    float[][][] faces = {
      {{-s, -s, s}, {s, -s, s}, {s, s, s}, {-s, s, s}},
      {{-s, s, -s}, {s, s, -s}, {s, -s, -s}, {-s, -s, -s}},
      {{-s, -s, -s}, {s, -s, -s}, {s, -s, s}, {-s, -s, s}},
      {{s, s, -s}, {-s, s, -s}, {-s, s, s}, {s, s, s}},
      {{s, -s, -s}, {s, s, -s}, {s, s, s}, {s, -s, s}},
      {{-s, s, -s}, {-s, -s, -s}, {-s, -s, s}, {-s, s, s}},
    };
    for (int i = 0; i < faces.length; i++) {
      for (float[] p : faces[i]) p[0] += dx;
      o.addMesh(mesh(0x30A0F0 - i * 0x200010, faces[i], null));
    }
    return o;
  }

  static RenderSL renderer() {
    return aim(new RenderSL(W, H));
  }

  /** Points r at the origin from (0, 0, 500) with y up. */
  static RenderSL aim(RenderSL r) {
    r.setCameraPosition(0, 0, 500);
    r.setCameraTarget(0, 0, 0);
    r.setCameraUp(0, 1, 0);
    return r;
  }

  /** A renderer looking at the origin from the front right, above. */
  static RenderSL oblique() {
    RenderSL r = new RenderSL(W * 2, H * 2);
    r.setCameraUp(0, 0, 1);
    r.setCameraPosition(400, -600, 300);
    r.setCameraTarget(0, 0, 0);
    return r;
  }

  static int[] draw(RenderSL r, int w, int h) {
    int[] argb = new int[w * h];
    r.ss_draw(w, h, argb, 0, null);
    return argb;
  }

  static int[] draw(RenderSL r) {
    return draw(r, W, H);
  }

  static int at(int[] argb, int w, int x, int y) {
    return argb[y * w + x];
  }

  static int count(int[] argb, int colour) {
    int n = 0;
    for (int c : argb) if (c == colour) n++;
    return n;
  }
}
