package option.threed.example;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import option.threed.render.ImageUpdater;
import option.threed.render.J3DFactory;
import option.threed.render.J3DMesh;
import option.threed.render.J3DNode;
import option.threed.render.J3DObject;
import option.threed.render.RenderSL;

/**
 * Renders a small scene (a cube with one textured face, a floor with a hole and a translucent
 * pane) and writes it as a PNG. Arguments: output path (default scene.png), width and height
 * (default 320 240).
 */
public class RenderExample {

  public static void main(String[] args) throws IOException {
    String path = args.length > 0 ? args[0] : "scene.png";
    int w = args.length > 2 ? Integer.parseInt(args[1]) : 320;
    int h = args.length > 2 ? Integer.parseInt(args[2]) : 240;

    // A cube of six faces, each wound so that it faces outwards.
    float s = 100;
    J3DObject cube = J3DFactory.getJ3DObject();
    float[][][] faces = {
      {{-s, -s, s}, {s, -s, s}, {s, s, s}, {-s, s, s}},
      {{-s, s, -s}, {s, s, -s}, {s, -s, -s}, {-s, -s, -s}},
      {{-s, -s, -s}, {s, -s, -s}, {s, -s, s}, {-s, -s, s}},
      {{s, s, -s}, {-s, s, -s}, {-s, s, s}, {s, s, s}},
      {{s, -s, -s}, {s, s, -s}, {s, s, s}, {s, -s, s}},
      {{-s, s, -s}, {-s, -s, -s}, {-s, -s, s}, {-s, s, s}},
    };
    for (int i = 0; i < faces.length; i++) {
      J3DMesh mesh = mesh(faces[i], null, 60 + 30 * i, 120, 200 - 20 * i, 255);
      if (i == 2) {
        // The face towards the camera carries a texture, fitted once with ATT_AUTOSIZING.
        mesh.mTexImage = checker(16);
        mesh.mAttribute = J3DMesh.ATT_AUTOSIZING;
      }
      cube.addMesh(mesh);
    }

    // A floor below the cube with a square hole, wound the same way as the outline.
    float f = 400, z = -s - 1, o = 260, i = 140;
    J3DObject floor = J3DFactory.getJ3DObject();
    floor.addMesh(mesh(new float[][] {{-f, -f, z}, {f, -f, z}, {f, f, z}, {-f, f, z}},
        new float[][] {{i, -o, z}, {o, -o, z}, {o, -i, z}, {i, -i, z}}, 170, 170, 150, 255));

    // A translucent pane in front of the cube.
    J3DObject pane = J3DFactory.getJ3DObject();
    pane.mAttribute = J3DObject.ATT_DYNAMIC;
    pane.addMesh(mesh(new float[][] {{-320, -200, z}, {-120, -200, z}, {-120, -200, 150},
        {-320, -200, 150}}, null, 40, 90, 255, 120));

    RenderSL renderer = new RenderSL(w, h);
    // Set all three: the default up is parallel to the default view.
    renderer.setCameraPosition(400, -600, 300);
    renderer.setCameraTarget(0, 0, 0);
    renderer.setCameraUp(0, 0, 1);
    renderer.setLight(0.3f, -0.8f, 0.5f, 0xFFFFFF, 0x404040);
    renderer.addObject(floor);
    renderer.addObject(cube);
    renderer.addObject(pane);

    int[] argb = new int[w * h];
    final int[] pass = {0};
    renderer.ss_draw(w, h, argb, 0, new ImageUpdater() {
      public void updateImage() {
        System.out.println("pass " + (++pass[0]) + " done");
      }
    });

    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    image.setRGB(0, 0, w, h, argb, 0, w);
    ImageIO.write(image, "png", new File(path));
    System.out.println("wrote " + path);
  }

  /** A mesh whose outline is the first nodes and whose hole, if any, the rest. */
  private static J3DMesh mesh(float[][] outline, float[][] hole, int r, int g, int b, int alpha) {
    int n = outline.length + (hole != null ? hole.length : 0);
    J3DMesh mesh = J3DFactory.getJ3DMesh();
    mesh.mNodes = new J3DNode[n];
    mesh.mPolyNodes = new short[outline.length];
    for (int k = 0; k < n; k++) {
      float[] p = k < outline.length ? outline[k] : hole[k - outline.length];
      mesh.mNodes[k] = new J3DNode(p[0], p[1], p[2]);
      if (k < outline.length) {
        mesh.mPolyNodes[k] = (short) k;
      }
    }
    if (hole != null) {
      mesh.mHoleNodes = new short[1][hole.length];
      for (int k = 0; k < hole.length; k++) {
        mesh.mHoleNodes[0][k] = (short) (outline.length + k);
      }
    }
    mesh.mR = r;
    mesh.mG = g;
    mesh.mB = b;
    mesh.mAlpha = alpha;
    return mesh;
  }

  /** A power-of-two checker texture drawn here. */
  private static BufferedImage checker(int size) {
    BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.YELLOW);
    g.fillRect(0, 0, size, size);
    g.setColor(Color.RED);
    g.fillRect(0, 0, size / 2, size / 2);
    g.fillRect(size / 2, size / 2, size / 2, size / 2);
    g.dispose();
    return img;
  }
}
