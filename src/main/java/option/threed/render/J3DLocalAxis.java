package option.threed.render;

/**
 * All fields default to 0, so a new axis sits at the origin with no rotation.
 */
public class J3DLocalAxis {
  // position of origin.
  public float ox, oy, oz;

  // rotation of axis.
  public float rx, ry, rz;
}
