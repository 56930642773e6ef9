/*
 * Mutable double-precision 3D vector whose methods change this object in place rather than
 * returning new ones, so callers can reuse scratch vectors. w is written only by quaternion.
 */
package option.threed.render;

import java.io.Serializable;

public class J3DVector implements Serializable {
   public double x;
   public double y;
   public double z;
   public double w;

   public J3DVector() {
   }

   public J3DVector(double dx, double dy, double dz) {
      this.x = dx;
      this.y = dy;
      this.z = dz;
   }

   public J3DVector(J3DVector node) {
      this.x = node.x;
      this.y = node.y;
      this.z = node.z;
   }

   public J3DVector(J3DNode n) {
      this.x = n.x;
      this.y = n.y;
      this.z = n.z;
   }

   public void set(double x, double y, double z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public void initialize(J3DVector v) {
      this.x = v.x;
      this.y = v.y;
      this.z = v.z;
   }

   public double length() {
      return Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
   }

   /**
    * A zero vector makes len infinite and every component NaN.
    */
   public void normalize() {
      double len = 1.0D / Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
      this.x *= len;
      this.y *= len;
      this.z *= len;
   }

   public double dotProduct(J3DVector v) {
      return this.x * v.x + this.y * v.y + this.z * v.z;
   }

   /**
    * The components go to locals first, so this may be the same object as w or v.
    */
   public void crossProduct(J3DVector w, J3DVector v) {
      double x = w.y * v.z - w.z * v.y;
      double y = w.z * v.x - w.x * v.z;
      double z = w.x * v.y - w.y * v.x;
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public void invert() {
      this.x = -this.x;
      this.y = -this.y;
      this.z = -this.z;
   }

   /**
    * Normalises the caller's axis v in place, then stores the half-angle rotation quaternion: w =
    * cos(θ/2) and xyz = axis · sin(θ/2). θ = π about z gives w ≈ 0 and z = 1.
    */
   public void quaternion(J3DVector v, double theta) {
      v.normalize();
      theta /= 2.0D;
      this.w = Math.cos(theta);
      this.x = v.x * Math.sin(theta);
      this.y = v.y * Math.sin(theta);
      this.z = v.z * Math.sin(theta);
   }

   /**
    * Unsigned angle in 0 to π; a zero-length operand gives NaN.
    */
   public double angle(J3DVector dw) {
      return Math.acos(this.dotProduct(dw) / this.length() / dw.length());
   }

   /**
    * Exact floating-point equality of x, y and z; w is ignored.
    */
   public boolean compare(J3DVector v) {
      return this.x == v.x && this.y == v.y && this.z == v.z;
   }

   /**
    * Index of the largest absolute component (0 for x, 1 for y, 2 for z), with ties going to the
    * lower index: (0.1, −0.9, 0.3) gives 1.
    */
   public int axis() {
      double x = Math.abs(this.x);
      return x < Math.abs(this.y) ? (Math.abs(this.y) < Math.abs(this.z) ? 2 : 1) : (x < Math.abs(this.z) ? 2 : 0);
   }
}
