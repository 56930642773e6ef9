/*
 * Holds a 4×4 double matrix and builds 3D transforms with it, treating points as row vectors
 * multiplied on the left, so row 3 (m30–m32) is the translation. transrate, scale and rotateZ
 * build a temporary matrix and pass it to mult, so they compose with what is stored and act after
 * it. rotation, invert, view, projection, clip, viewPort and qrotation instead overwrite most or
 * all entries. The two working transform overloads apply the stored matrix to one point and return
 * a new object.
 */
package option.threed.render;

/**
 * Matrixクラス<br>
 * このクラスで、Matrixの設定、投影、回転、スケーリング、Viewの設定等が出来ます。
 */
public class J3DMatrix {
  /**
   * Entries are named m<row><column>; column 3 (m03–m33) would give a fourth output component,
   * which neither working transform overload computes.
   */
  public double m00;
  public double m01;
  public double m02;
  public double m03;
  public double m10;
  public double m11;
  public double m12;
  public double m13;
  public double m20;
  public double m21;
  public double m22;
  public double m23;
  public double m30;
  public double m31;
  public double m32;
  public double m33;

  /**
   * Matrixを単位行列に初期化します。
   */
  public void initialize() {
    // projection, clip and viewPort call this first, so each entry they leave unset keeps its
    // identity value.
    m00 = 1;
    m01 = 0;
    m02 = 0;
    m03 = 0;
    m10 = 0;
    m11 = 1;
    m12 = 0;
    m13 = 0;
    m20 = 0;
    m21 = 0;
    m22 = 1;
    m23 = 0;
    m30 = 0;
    m31 = 0;
    m32 = 0;
    m33 = 1;
  }

  /**
   * このMatrixの右から指定された行列を乗じます。(this = this * mat)
   * 
   * @param mat 乗算する値
   */
  public void mult(J3DMatrix mat)
  {
    // All sixteen results go to temporaries before any field is written, because each one reads a
    // whole row of this; this also keeps m.mult(m) correct. With row vectors, this * mat means
    // points pass through the old matrix first, then mat.
    double t00, t01, t02, t03;
    double t10, t11, t12, t13;
    double t20, t21, t22, t23;
    double t30, t31, t32, t33;

    t00 = m00 * mat.m00 + m01 * mat.m10 + m02 * mat.m20 + m03 * mat.m30;
    t01 = m00 * mat.m01 + m01 * mat.m11 + m02 * mat.m21 + m03 * mat.m31;
    t02 = m00 * mat.m02 + m01 * mat.m12 + m02 * mat.m22 + m03 * mat.m32;
    t03 = m00 * mat.m03 + m01 * mat.m13 + m02 * mat.m23 + m03 * mat.m33;

    t10 = m10 * mat.m00 + m11 * mat.m10 + m12 * mat.m20 + m13 * mat.m30;
    t11 = m10 * mat.m01 + m11 * mat.m11 + m12 * mat.m21 + m13 * mat.m31;
    t12 = m10 * mat.m02 + m11 * mat.m12 + m12 * mat.m22 + m13 * mat.m32;
    t13 = m10 * mat.m03 + m11 * mat.m13 + m12 * mat.m23 + m13 * mat.m33;

    t20 = m20 * mat.m00 + m21 * mat.m10 + m22 * mat.m20 + m23 * mat.m30;
    t21 = m20 * mat.m01 + m21 * mat.m11 + m22 * mat.m21 + m23 * mat.m31;
    t22 = m20 * mat.m02 + m21 * mat.m12 + m22 * mat.m22 + m23 * mat.m32;
    t23 = m20 * mat.m03 + m21 * mat.m13 + m22 * mat.m23 + m23 * mat.m33;

    t30 = m30 * mat.m00 + m31 * mat.m10 + m32 * mat.m20 + m33 * mat.m30;
    t31 = m30 * mat.m01 + m31 * mat.m11 + m32 * mat.m21 + m33 * mat.m31;
    t32 = m30 * mat.m02 + m31 * mat.m12 + m32 * mat.m22 + m33 * mat.m32;
    t33 = m30 * mat.m03 + m31 * mat.m13 + m32 * mat.m23 + m33 * mat.m33;

    m00 = t00;
    m01 = t01;
    m02 = t02;
    m03 = t03;

    m10 = t10;
    m11 = t11;
    m12 = t12;
    m13 = t13;

    m20 = t20;
    m21 = t21;
    m22 = t22;
    m23 = t23;

    m30 = t30;
    m31 = t31;
    m32 = t32;
    m33 = t33;
  }

  /**
   * このMatrixの左から指定された行列を乗じます。(this = mat * this)
   * 
   * @param mat 乗算する値
   */
  public void mult2(J3DMatrix mat) {
    // The factors are swapped, so mat acts on points before the stored matrix; mat may be this for
    // the same reason as in mult.
    double t00, t01, t02, t03;
    double t10, t11, t12, t13;
    double t20, t21, t22, t23;
    double t30, t31, t32, t33;

    t00 = mat.m00 * m00 + mat.m01 * m10 + mat.m02 * m20 + mat.m03 * m30;
    t01 = mat.m00 * m01 + mat.m01 * m11 + mat.m02 * m21 + mat.m03 * m31;
    t02 = mat.m00 * m02 + mat.m01 * m12 + mat.m02 * m22 + mat.m03 * m32;
    t03 = mat.m00 * m03 + mat.m01 * m13 + mat.m02 * m23 + mat.m03 * m33;

    t10 = mat.m10 * m00 + mat.m11 * m10 + mat.m12 * m20 + mat.m13 * m30;
    t11 = mat.m10 * m01 + mat.m11 * m11 + mat.m12 * m21 + mat.m13 * m31;
    t12 = mat.m10 * m02 + mat.m11 * m12 + mat.m12 * m22 + mat.m13 * m32;
    t13 = mat.m10 * m03 + mat.m11 * m13 + mat.m12 * m23 + mat.m13 * m33;

    t20 = mat.m20 * m00 + mat.m21 * m10 + mat.m22 * m20 + mat.m23 * m30;
    t21 = mat.m20 * m01 + mat.m21 * m11 + mat.m22 * m21 + mat.m23 * m31;
    t22 = mat.m20 * m02 + mat.m21 * m12 + mat.m22 * m22 + mat.m23 * m32;
    t23 = mat.m20 * m03 + mat.m21 * m13 + mat.m22 * m23 + mat.m23 * m33;

    t30 = mat.m30 * m00 + mat.m31 * m10 + mat.m32 * m20 + mat.m33 * m30;
    t31 = mat.m30 * m01 + mat.m31 * m11 + mat.m32 * m21 + mat.m33 * m31;
    t32 = mat.m30 * m02 + mat.m31 * m12 + mat.m32 * m22 + mat.m33 * m32;
    t33 = mat.m30 * m03 + mat.m31 * m13 + mat.m32 * m23 + mat.m33 * m33;

    m00 = t00;
    m01 = t01;
    m02 = t02;
    m03 = t03;

    m10 = t10;
    m11 = t11;
    m12 = t12;
    m13 = t13;

    m20 = t20;
    m21 = t21;
    m22 = t22;
    m23 = t23;

    m30 = t30;
    m31 = t31;
    m32 = t32;
    m33 = t33;
  }

  /**
   * 指定された数値をX,Y,Zに適用する移動行列を、この行列に乗算します。<br>
   * 
   * @param x
   * @param y
   * @param z
   */
  public void transrate(float x, float y, float z) {
    // Example: from identity, transrate(1,0,0) then rotateZ(π/2) sends (0,0,0) to (1,0,0) and then
    // to (0,1,0).
    J3DMatrix trans = new J3DMatrix();
    trans.m00 = 1;
    trans.m01 = 0;
    trans.m02 = 0;
    trans.m03 = 0;
    trans.m10 = 0;
    trans.m11 = 1;
    trans.m12 = 0;
    trans.m13 = 0;
    trans.m20 = 0;
    trans.m21 = 0;
    trans.m22 = 1;
    trans.m23 = 0;
    trans.m30 = x;
    trans.m31 = y;
    trans.m32 = z;
    trans.m33 = 1;

    this.mult(trans);
  }

  /**
   * 指定された数値をX,Y,Zに適用するスケーリング行列を、この行列に乗算します。<br>
   * 
   * @param x
   * @param y
   * @param z
   */
  public void scale(float x, float y, float z) {
    // Example: from identity, scale(2,2,2) then transrate(1,0,0) sends (1,0,0) to (2,0,0), then
    // (3,0,0); a factor of 0 flattens that axis.
    J3DMatrix trafo = new J3DMatrix();
    trafo.m00 = x;
    trafo.m01 = 0;
    trafo.m02 = 0;
    trafo.m03 = 0;
    trafo.m10 = 0;
    trafo.m11 = y;
    trafo.m12 = 0;
    trafo.m13 = 0;
    trafo.m20 = 0;
    trafo.m21 = 0;
    trafo.m22 = z;
    trafo.m23 = 0;
    trafo.m30 = 0;
    trafo.m31 = 0;
    trafo.m32 = 0;
    trafo.m33 = 1;

    this.mult(trafo);
  }

  /**
   * 指定された数値を適用するZ軸の回転行列を、この行列に乗算します。<br>
   * 
   * @param angle
   */
  public void rotateZ(float angle) {
    // angle is in radians; through transform this gives x' = c·x − s·y and y' = s·x + c·y, so π/2
    // turns (1,0,0) into (0,1,0).
    float s = (float) Math.sin(angle);
    float c = (float) Math.cos(angle);

    J3DMatrix trafo = new J3DMatrix();
    trafo.m00 = c;
    trafo.m01 = +s;
    trafo.m02 = 0;
    trafo.m03 = 0;
    trafo.m10 = -s;
    trafo.m11 = c;
    trafo.m12 = 0;
    trafo.m13 = 0;
    trafo.m20 = 0;
    trafo.m21 = 0;
    trafo.m22 = 1;
    trafo.m23 = 0;
    trafo.m30 = 0;
    trafo.m31 = 0;
    trafo.m32 = 0;
    trafo.m33 = 1;

    this.mult(trafo);
  }

  /**
   * 指定された数値を適用する回転行列を、この行列に設定します。<br>
   * m03, m13, m23は変更しません。
   * 
   * @param rotx
   * @param roty
   * @param rotz
   */
  public void rotation(double rotx, double roty, double rotz) {
    // Angles are in radians, and any earlier transform in the overwritten entries is discarded,
    // including the translation row. All zero angles give the identity; rotx = π/2 alone gives m01
    // = −1 and m10 = 1, so transform maps (1,0,0) to (0,−1,0).
    double dCosX = Math.cos(rotx);
    double dSinX = Math.sin(rotx);
    double dCosY = Math.cos(roty);
    double dSinY = Math.sin(roty);
    double dCosZ = Math.cos(rotz);
    double dSinZ = Math.sin(rotz);

    m00 = dCosY * dCosX;
    m01 = -dCosY * dSinX;
    m02 = dSinY;

    m10 = dCosZ * dSinX + dSinY * dSinZ * dCosX;
    m11 = dCosZ * dCosX + -dSinZ * dSinY * dSinX;
    m12 = -dSinZ * dCosY;

    m20 = dSinZ * dSinX + -dCosZ * dSinY * dCosX;
    m21 = dCosZ * dSinY * dSinX + dSinZ * dCosX;
    m22 = dCosZ * dCosY;

    m30 = 0;
    m31 = 0;
    m32 = 0;
    m33 = 1;
  }

  /**
   * 指定された行列の回転成分を転置して設定します。<br>
   * 回転のみの行列であれば、逆行列になります。
   * 
   * @param mat 元の値
   */
  public void invert(J3DMatrix mat) {
    // Only mat's upper 3×3 is read and its translation row is ignored, so a translation in mat is
    // not undone. mat must be a different object from this, since entries are written here while
    // mat's are still being read.
    m00 = mat.m00;
    m01 = mat.m10;
    m02 = mat.m20;
    m03 = 0;

    m10 = mat.m01;
    m11 = mat.m11;
    m12 = mat.m21;
    m13 = 0;

    m20 = mat.m02;
    m21 = mat.m12;
    m22 = mat.m22;
    m23 = 0;

    m30 = 0;
    m31 = 0;
    m32 = 0;
    m33 = 1;
  }

  /**
   * Matrixをカメラの視点変換行列に設定します。<br>
   * ここでいうEyeが、カメラの視点、Atはカメラの対象物、Upはカメラ上方向を表しています。
   * 
   * @param eye 視点
   * @param at 対象物
   * @param up 上方向
   */
  public void view(J3DVector eye, J3DVector at, J3DVector up) {
    // If at equals eye, zaxis is all zeros when normalize is called.
    J3DVector zaxis = new J3DVector();
    zaxis.x = at.x - eye.x;
    zaxis.y = at.y - eye.y;
    zaxis.z = at.z - eye.z;
    zaxis.normalize();

    // Taking away up's part along the unit zaxis leaves a yaxis at right angles to the line of
    // sight even when up is tilted; if up points along that line, yaxis is all zeros before
    // normalize.
    double proj = up.dotProduct(zaxis);
    J3DVector yaxis = new J3DVector();
    yaxis.x = up.x - proj * zaxis.x;
    yaxis.y = up.y - proj * zaxis.y;
    yaxis.z = up.z - proj * zaxis.z;
    yaxis.normalize();

    J3DVector xaxis = new J3DVector();
    xaxis.crossProduct(yaxis, zaxis);
    xaxis.invert();

    // The axes fill columns 0–2, so transform returns a point's dot products with xaxis, yaxis and
    // zaxis.
    m00 = xaxis.x;
    m01 = yaxis.x;
    m02 = zaxis.x;
    m03 = 0;

    m10 = xaxis.y;
    m11 = yaxis.y;
    m12 = zaxis.y;
    m13 = 0;

    m20 = xaxis.z;
    m21 = yaxis.z;
    m22 = zaxis.z;
    m23 = 0;

    // Row 3 takes away eye's dot product with each axis, so transform maps eye to (0,0,0) and at
    // onto the positive zaxis.
    m30 = -eye.dotProduct(xaxis);
    m31 = -eye.dotProduct(yaxis);
    m32 = -eye.dotProduct(zaxis);
    m33 = 1;
  }

  /**
   * Matrixを透視投影に設定します。<br>
   * 
   * @param fovy
   * @param aspect
   */
  public void projection(double fovy, double aspect) {
    // fovy is halved and used in radians, and cos/sin is the cotangent: fovy = π/2 gives sy = 1
    // and sx = aspect. A fovy of 0 makes the sine 0, giving Infinity or NaN, not an exception.
    double sx = aspect * Math.cos(0.5 * fovy) / Math.sin(0.5 * fovy);
    double sy = 1 * Math.cos(0.5 * fovy) / Math.sin(0.5 * fovy);

    // 単位行列にしてから必要な要素を設定
    initialize();

    m00 = sx;
    m11 = sy;
    // m22 = 1 keeps z; transform in this class never divides by the fourth output set below.
    m22 = 1.0;
    // zをwに写す
    m23 = 1.0;
    m33 = 0.0;
  }

  /**
   * クリップ空間への変換行列を設定します。<br>
   * X,Yは_left,_bottomを原点として_right,_topで割り、Zは zNear から zFar を0.0から1.0に写します。
   * 
   * @param _left
   * @param _bottom
   * @param _right
   * @param _top
   * @param zNear
   * @param zFar
   */
  public void clip(double _left, double _bottom,
      double _right, double _top,
      double zNear, double zFar) {
    // 単位行列にしてから必要な要素を設定
    initialize();

    // x' = (x − _left)/_right: with _left = −1 and _right = 2, x = −1 maps to 0 and x = 1 to 1. A
    // zero _right, _top or zFar − zNear divides by zero.
    double mx = 1.0 / _right;
    double my = 1.0 / _top;

    m00 = mx;
    m11 = my;

    // Example: zNear = 1 and zFar = 11 give m22 = 0.1 and m32 = −0.1, so z = 1 maps to 0 and z =
    // 11 to 1.
    m22 = 1.0 / (zFar - zNear);

    m30 = -_left / _right;
    m31 = -_bottom / _top;
    m32 = -zNear / (zFar - zNear);
  }

  /**
   * ビューポートを表す行列を設定します。<br>
   * Y方向は反転させます。
   * 
   * @param offsetX
   * @param offsetY
   * @param width
   * @param height
   */
  public void viewPort(double offsetX, double offsetY,
      double width, double height) {
    // 単位行列にしてから必要な要素を設定
    initialize();

    // x' = x·width + offsetX and y' = y·height − offsetY; for example width 640 maps x = 0.5 to
    // 320, and height 480 with offsetY 10 maps y = 1 to 470.
    this.m00 = width;
    this.m11 = height;
    this.m30 = offsetX;
    this.m31 = -offsetY;
  }

  /**
   * クォータニオンから回転行列を設定します。<br>
   * m03, m13, m23は変更しません。
   * 
   * @param q クォータニオン
   */
  public void qrotation(J3DVector q) {
    // q is used as given, without normalizing, so only a unit-length q gives a pure rotation;
    // (0,0,0,1) gives the identity.
    m00 = 1.0 - 2.0 * (q.y * q.y + q.z * q.z);
    m01 = 2.0 * (q.x * q.y - q.w * q.z);
    m02 = 2.0 * (q.x * q.z + q.w * q.y);

    m10 = 2.0 * (q.x * q.y + q.w * q.z);
    m11 = 1.0 - 2.0 * (q.x * q.x + q.z * q.z);
    m12 = 2.0 * (q.y * q.z - q.w * q.x);

    m20 = 2.0 * (q.x * q.z - q.w * q.y);
    m21 = 2.0 * (q.y * q.z + q.w * q.x);
    m22 = 1.0 - 2.0 * (q.x * q.x + q.y * q.y);

    m30 = 0.0;
    m31 = 0.0;
    m32 = 0.0;
    m33 = 1.0;
  }

  /**
   * 指定されたVertexを変換します。<br>
   * 
   * @param vtx 変換前Vertex
   * @return 変換後のVertex
   */
  public J3DVertex transform(J3DVertex vtx) {
    // vtx is taken as a point with fourth component 1, and the fourth output is dropped, so no
    // perspective division happens; each sum is rounded to float.
    J3DVertex res = new J3DVertex();

    res.x = (float) (m00 * vtx.x + m10 * vtx.y + m20 * vtx.z + m30 * 1);
    res.y = (float) (m01 * vtx.x + m11 * vtx.y + m21 * vtx.z + m31 * 1);
    res.z = (float) (m02 * vtx.x + m12 * vtx.y + m22 * vtx.z + m32 * 1);

    return res;
  }
  /**
   * 指定されたVectorを変換します。<br>
   * 
   * @param vec 変換前Vector
   * @return 変換後のVector
   */
  public J3DVector transform(J3DVector vec) {
    // As in the J3DVertex overload, the translation row is added, so a direction is shifted as
    // well as turned.
    J3DVector res = new J3DVector();

    res.x = (float) (m00 * vec.x + m10 * vec.y + m20 * vec.z + m30 * 1);
    res.y = (float) (m01 * vec.x + m11 * vec.y + m21 * vec.z + m31 * 1);
    res.z = (float) (m02 * vec.x + m12 * vec.y + m22 * vec.z + m32 * 1);

    return res;
  }
  
  public void transform( float x, float y, float z ){
    
  }
}
