package option.threed.render;

import java.io.Serializable;

/**
 * Nodeの基礎クラス<br>
 * 座標と法線情報を保持する。
 */
public class J3DNode implements Serializable {
  // position(on 3D space).
  public float x, y, z;

  // normal.
  public float nx = 1.0f, ny, nz;

  // is edge.
  public boolean edge = true;

  public J3DNode() { // default value is x,y,z (0.0, 0.0, 0.0).
    this(0.0f, 0.0f, 0.0f);
  }

  /**
   * Only the position is set here. The normal stays (1, 0, 0) and edge stays true.
   */
  public J3DNode(float x, float y, float z) {
    // initialize position.
    this.x = x;
    this.y = y;
    this.z = z;
  }
}
