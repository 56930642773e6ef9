package option.threed.render;

/**
 * J3Dで使用する各種オブジェクトを生成するクラス。<br>
 * 生成方法を差し替える場合は、このクラスを継承してJ3DFactoryに設定してください。
 */

public class J3DCreator {
  // create 4x4 converter matrix.
  public J3DMatrix createJ3DMatrix() {
    // Each method returns a new instance per call. To change what gets built, override any of them
    // in a subclass and pass that subclass to J3DFactory.setCreator.
    return new J3DMatrix();
  }
  
  // create object class.
  public J3DObject createJ3DObject() {
    return new J3DObject();
  }

  // create mesh object.
  public J3DMesh createJ3DMesh() {
    return new J3DMesh();
  }

  // create node.
  public J3DNode createJ3DNode() {
    return new J3DNode();
  }

  // create vertex.
  public J3DVertex createJ3DVertex() {
    return new J3DVertex();
  }

  // create transformed vertex.
  public J3DTLVertex createJ3DTLVertex() {
    return new J3DTLVertex();
  }

  // create Tessellation.
  public J3DTessellation createJ3DTessellation() {
    return new J3DTessellation();
  }

  // create vector node in 3d space.
  public J3DVector createJ3DVector() {
    return new J3DVector();
  }

  // create vector node in 3d space.
  public J3DVector createJ3DVector(double x, double y, double z) {
    // These overloads pass their arguments straight to the matching J3DVector constructor.
    return new J3DVector(x, y, z);
  }

  // create vector node in 3d space.
  public J3DVector createJ3DVector(J3DNode node) {
    return new J3DVector(node);
  }

  // create vector node in 3d space.
  public J3DVector createJ3DVector(J3DVector vec) {
    return new J3DVector(vec);
  }

  // create Tex object.
  public J3DTexture createJ3DTexture() {
    return new J3DTexture();
  }

  // create Color object.
  public J3DColor createJ3DColor() {
    return new J3DColor();
  }

  public J3DLocalAxis createJ3DLocalAxis() {
    return new J3DLocalAxis();
  }

  public J3DPrimitive createJ3DPrimitive(){
    return new J3DPrimitive();
  }
}
