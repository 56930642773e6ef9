package option.threed.render;

/**
 * J3Dで使用する各種オブジェクトは、このクラスを経由して生成される。<br>
 * 実際の生成は、setCreatorで設定されたJ3DCreatorに委譲されます。
 */
public class J3DFactory {
  /**
   * One creator is shared by all callers. Replacing it affects only objects created afterwards.
   */
  private static J3DCreator mFactory = new J3DCreator();

  private J3DFactory() { // static access only.
  }

  /**
   * There is no null check, so passing null makes every later get* call throw
   * NullPointerException. The field is a plain static, so set it before other threads start
   * creating objects.
   */
  public static void setCreator(J3DCreator factory){
    mFactory = factory;
  }
  
  public static J3DCreator getCreator(){
    return mFactory;
  }
  
  // create 4x4 converter matrix.
  public static J3DMatrix getJ3DMatrix() {
    // Each get* method delegates to whichever creator is current at the time of the call.
    return mFactory.createJ3DMatrix();
  }
  // create object class.
  public static J3DObject getJ3DObject() {
    return mFactory.createJ3DObject();
  }

  // create mesh object.
  public static J3DMesh getJ3DMesh() {
    return mFactory.createJ3DMesh();
  }

  // create node.
  public static J3DNode getJ3DNode() {
    return mFactory.createJ3DNode();
  }

  // create vertex.
  public static J3DVertex getJ3DVertex() {
    return mFactory.createJ3DVertex();
  }

  // create transformed vertex.
  public static J3DTLVertex getJ3DTLVertex() {
    return mFactory.createJ3DTLVertex();
  }

  // create Tessellation.
  public static J3DTessellation getJ3DTessellation() {
    return mFactory.createJ3DTessellation();
  }

  // create vector node in 3d space.
  public static J3DVector getJ3DVector() {
    return mFactory.createJ3DVector();
  }

  // create vector node in 3d space.
  public static J3DVector getJ3DVector(double x, double y, double z) {
    return mFactory.createJ3DVector(x, y, z);
  }

  // create vector node in 3d space.
  public static J3DVector getJ3DVector(J3DNode node) {
    return mFactory.createJ3DVector(node);
  }

  // create vector node in 3d space.
  public static J3DVector getJ3DVector(J3DVector vec) {
    return mFactory.createJ3DVector(vec);
  }

  // create Tex object.
  public static J3DTexture getJ3DTexture() {
    return mFactory.createJ3DTexture();
  }

  // create Color object.
  public static J3DColor getJ3DColor() {
    return mFactory.createJ3DColor();
  }

  public static J3DLocalAxis getJ3DLocalAxis() {
    return mFactory.createJ3DLocalAxis();
  }

  public static J3DPrimitive getJ3DPrimitive() {
    return mFactory.createJ3DPrimitive();
  }

}
