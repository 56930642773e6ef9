/*
 * Breaks a polygon, given as indices into a vertex array, into pieces with no interior corner
 * above π, and appends each piece to mIndex as a vertex count followed by its indices.
 * tessellation writes triangles out directly. For larger polygons it takes a normal (from
 * createFaceNorm when none is passed), lets checkComplex classify every corner through getAngl,
 * drops straight corners, and then either writes the polygon or hands it to division. division
 * cuts along a diagonal from the first reflex corner and calls tessellation on both halves,
 * recursing until a piece has no reflex corner or no diagonal is found. The vertices' flag fields
 * are shared scratch state: checkComplex rewrites them and division reads and adds to them, so
 * they only hold meaning right after checkComplex on the same polygon.
 */
package option.threed.render;

public class J3DTessellation {
   public static final int FLAG_COMPLEX = 1;
   public static final int FLAG_DISABLE = 2;
   public static final int FLAG_EXCEPTION = 4;
   /**
    * mIndex holds MAX_TRIANGLE * 4 shorts, which is room for 2560 triangles at one count plus
    * three indices each (10240 entries).
    */
   private static final int MAX_TRIANGLE = 2560;
   /**
    * Polygons of up to this many vertices skip the edge-crossing tests in division.
    */
   private static final int MAX_INTERSECTIONTEST = 5;
   public short[] mIndex = new short[MAX_TRIANGLE * 4];
   /**
    * Next free slot in mIndex; every write advances it and nothing in this class resets it, so
    * output from successive calls accumulates.
    */
   public int mIndexPt = 0;

   /**
    * Takes consecutive triples of the polygon's vertices, through idx, until a cross product
    * reaches length 0.01, then orients the normal by summing the corner angles.
    */
   private J3DVector createFaceNorm(J3DVertex[] v, short[] idx, int size) {
      double min = 0.0;
      double max = 0.0;
      J3DVector onorm = J3DFactory.getJ3DVector();
      J3DVector nv2 = J3DFactory.getJ3DVector();
      J3DVector nv3 = J3DFactory.getJ3DVector();
      int offset = 0;

      // Each pass takes the corner at idx[1 + offset] and crosses (next − corner) with (previous −
      // corner), sliding one vertex on while the result is shorter than 0.01; this skips nearly
      // collinear triples, and the vector is left unnormalised.
      while (onorm.length() < 0.01D) {
         J3DVertex tmp1 = v[idx[0 + offset]];
         J3DVertex tmp2 = v[idx[1 + offset]];
         J3DVertex tmp3 = v[idx[2 + offset]];
         nv3.x = tmp3.x - tmp2.x;
         nv3.y = tmp3.y - tmp2.y;
         nv3.z = tmp3.z - tmp2.z;
         nv2.x = tmp1.x - tmp2.x;
         nv2.y = tmp1.y - tmp2.y;
         nv2.z = tmp1.z - tmp2.z;
         onorm.crossProduct(nv3, nv2);
         ++offset;
         // Stops once offset reaches size − 2, so the last triple starts at size − 3 and no index
         // passes size − 1; for a quadrilateral only triples 0-1-2 and 1-2-3 are tried, and a
         // short vector may still be returned.
         if (size <= 2 + offset) {
            break;
         }
      }

      for(int i = 0; i < size; ++i) {
         J3DVertex S1 = v[idx[i]];
         double angl = getAngl(onorm, S1, v[idx[i - 1 < 0 ? size - 1 : i - 1]], S1, v[idx[i + 1 >= size ? 0 : i + 1]]);
         min += angl;
         // min sums the corner angles measured against onorm and max sums their complements; for a
         // correctly oriented simple n-gon the interior sum (n − 2)π is the smaller. Square: min =
         // 4·π/2 = 2π and max = 6π, so there is no flip; with onorm reversed each corner reads
         // 3π/2, min = 6π > max = 2π, and onorm is negated.
         max += Math.PI * 2 - angl;
      }

      if (min > max) {
         onorm.x = -onorm.x;
         onorm.y = -onorm.y;
         onorm.z = -onorm.z;
      }

      return onorm;
   }

   /**
    * True when (v3 − v2) × (v1 − v2) points along norm, the same product createFaceNorm takes with
    * v2 as the corner.
    */
   private boolean checkRotation(J3DVertex v1, J3DVertex v2, J3DVertex v3, J3DVector norm) {
      J3DVector nv1 = J3DFactory.getJ3DVector();
      J3DVector nv2 = J3DFactory.getJ3DVector();
      J3DVector nv3 = J3DFactory.getJ3DVector();
      nv2.x = v3.x - v2.x;
      nv2.y = v3.y - v2.y;
      nv2.z = v3.z - v2.z;
      nv3.x = v1.x - v2.x;
      nv3.y = v1.y - v2.y;
      nv3.z = v1.z - v2.z;
      nv1.crossProduct(nv2, nv3);
      return nv1.dotProduct(norm) > 0.0D;
   }

   /**
    * The caller's idx array is compacted in place when straight corners are dropped. A norm
    * computed here because it was null is passed unchanged to every recursive piece.
    */
   public void tessellation(J3DVertex[] v, short[] idx, int size, J3DVector norm) {
      // Fewer than three vertices write nothing.
      if (size >= 3) {
         // A triangle is written as is, with no normal or corner test.
         if (size == 3) {
            this.mIndex[this.mIndexPt++] = (short)size;

            for(int i = 0; i < size; ++i) {
               this.mIndex[this.mIndexPt++] = idx[i];
            }

         } else {
            if (norm == null) {
               norm = this.createFaceNorm(v, idx, size);
            }

            boolean complex = this.checkComplex(v, idx, size, norm);

            // Must follow checkComplex, which sets FLAG_EXCEPTION. Each removal shifts later entries
            // left, so i is tried again.
            for(int i = 0; i < size; ++i) {
               if ((v[idx[i]].flag & FLAG_EXCEPTION) != 0) {
                  for(int j = i; j < size - 1; ++j) {
                     idx[j] = idx[j + 1];
                  }

                  --size;
                  --i;
               }
            }

            // With no reflex corner the whole remaining polygon becomes one entry; for example, a
            // convex pentagon writes 5 and then its five indices.
            if (!complex) {
               this.mIndex[this.mIndexPt++] = (short)size;

               for(int i = 0; i < size; ++i) {
                  this.mIndex[this.mIndexPt++] = idx[i];
               }

            } else {
               this.division(v, idx, size, norm);
            }
         }
      }
   }

   /**
    * Writes idx unchanged in the same count-then-indices format, with no corner tests,
    * straight-corner removal or splitting.
    */
   public void notessellation(J3DVertex[] v, short[] idx, int size, J3DVector norms) {
      if (size >= 3) {
         this.mIndex[this.mIndexPt++] = (short)size;

         for(int i = 0; i < size; ++i) {
            this.mIndex[this.mIndexPt++] = idx[i];
         }

      }
   }

   /**
    * Assigns every flag outright: FLAG_EXCEPTION within 0.001 of π, FLAG_COMPLEX above π, else 0.
    * This also clears FLAG_DISABLE left by an enclosing division. Returns true if any vertex got
    * FLAG_COMPLEX.
    */
   private boolean checkComplex(J3DVertex[] v, short[] idx, int size, J3DVector norm) {
      int count = 0;

      for(int i = 0; i < size; ++i) {
         J3DVertex S1 = v[idx[i]];
         // The neighbours wrap, so corner 0 is measured between idx[size − 1] and idx[1].
         double angl = getAngl(norm, S1, v[idx[i - 1 < 0 ? size - 1 : i - 1]], S1, v[idx[i + 1 >= size ? 0 : i + 1]]);
         if (Math.abs(Math.PI - angl) < 0.001) {
            S1.flag = FLAG_EXCEPTION;
         } else if (angl > Math.PI) {
            S1.flag = FLAG_COMPLEX;
            ++count;
         } else {
            S1.flag = 0;
         }
      }

      return count != 0;
   }

   /**
    * Widens the 0 to π angle of the four-vertex overload to 0 to 2π. If (v4 − v3) × (v2 − v1)
    * points against norm, the reflex value is used, so π/2 becomes 3π/2.
    */
   public static double getAngl(J3DVector norm, J3DVertex v1, J3DVertex v2, J3DVertex v3, J3DVertex v4) {
      double angl = getAngl(v1, v2, v3, v4);
      J3DVector nv1 = J3DFactory.getJ3DVector();
      J3DVector nv2 = J3DFactory.getJ3DVector();
      nv1.x = v2.x - v1.x;
      nv1.y = v2.y - v1.y;
      nv1.z = v2.z - v1.z;
      nv2.x = v4.x - v3.x;
      nv2.y = v4.y - v3.y;
      nv2.z = v4.z - v3.z;
      J3DVector nv3 = J3DFactory.getJ3DVector();
      nv3.crossProduct(nv2, nv1);
      // Parallel edges give a zero cross product. Normalising it yields NaN components, the dot
      // product is NaN, the comparison is false, and the unsigned angle is kept.
      nv3.normalize();
      if (norm.dotProduct(nv3) < 0.0D) {
         angl = Math.PI * 2 - angl;
      }

      return angl;
   }

   /**
    * Angle between v2 − v1 and v4 − v3, taken from acos of their normalised dot product, so it
    * always lies in 0 to π; a zero-length vector gives 0/0 and so NaN.
    */
   public static double getAngl(J3DVertex v1, J3DVertex v2, J3DVertex v3, J3DVertex v4) {
      double x1 = v2.x - v1.x;
      double y1 = v2.y - v1.y;
      double z1 = v2.z - v1.z;
      double x2 = v4.x - v3.x;
      double y2 = v4.y - v3.y;
      double z2 = v4.z - v3.z;
      return Math.acos((x1 * x2 + y1 * y2 + z1 * z2) / Math.sqrt((x1 * x1 + y1 * y1 + z1 * z1) * (x2 * x2 + y2 * y2 + z2 * z2)));
   }

   /**
    * Tests whether segments v1–v2 and v3–v4 cross in the plane left after dropping coordinate axis
    * (0 keeps y and z, 1 keeps x and z, 2 keeps x and y). Each segment's endpoints must lie
    * strictly on opposite sides of the other's line. Touching, collinear or shared endpoints give
    * a zero product and return false.
    */
   private static boolean intersection(int axis, J3DVertex v1, J3DVertex v2, J3DVertex v3, J3DVertex v4) {
      switch(axis) {
      case 0:
         if (((v1.z - v2.z) * (v3.y - v1.y) + (v1.y - v2.y) * (v1.z - v3.z)) * ((v1.z - v2.z) * (v4.y - v1.y) + (v1.y - v2.y) * (v1.z - v4.z)) < 0.0F && ((v3.z - v4.z) * (v1.y - v3.y) + (v3.y - v4.y) * (v3.z - v1.z)) * ((v3.z - v4.z) * (v2.y - v3.y) + (v3.y - v4.y) * (v3.z - v2.z)) < 0.0F) {
            return true;
         }
         return false;
      case 1:
         if (((v1.z - v2.z) * (v3.x - v1.x) + (v1.x - v2.x) * (v1.z - v3.z)) * ((v1.z - v2.z) * (v4.x - v1.x) + (v1.x - v2.x) * (v1.z - v4.z)) < 0.0F && ((v3.z - v4.z) * (v1.x - v3.x) + (v3.x - v4.x) * (v3.z - v1.z)) * ((v3.z - v4.z) * (v2.x - v3.x) + (v3.x - v4.x) * (v3.z - v2.z)) < 0.0F) {
            return true;
         }
         return false;
      case 2:
         if (((v1.x - v2.x) * (v3.y - v1.y) + (v1.y - v2.y) * (v1.x - v3.x)) * ((v1.x - v2.x) * (v4.y - v1.y) + (v1.y - v2.y) * (v1.x - v4.x)) < 0.0F && ((v3.x - v4.x) * (v1.y - v3.y) + (v3.y - v4.y) * (v3.x - v1.x)) * ((v3.x - v4.x) * (v2.y - v3.y) + (v3.y - v4.y) * (v3.x - v2.x)) < 0.0F) {
            return true;
         }
      default:
         return false;
      }
   }

   // Splits the polygon along the diagonal from the first reflex vertex to the nearest usable vertex.
   private void division(J3DVertex[] v, short[] idx, int size, J3DVector norm) {
      // Only reached when checkComplex found a FLAG_COMPLEX vertex, so the scan stops before size.
      int count = 0;
      while (count < size && (v[idx[count]].flag & FLAG_COMPLEX) <= 0) {
         ++count;
      }

      // S1 is the reflex corner, S2 its predecessor and S3 its successor, wrapping at the ends of
      // idx.
      J3DVertex S1 = v[idx[count]];
      J3DVertex S2 = v[idx[count - 1 < 0 ? size - 1 : count - 1]];
      J3DVertex S3 = v[idx[count + 1 >= size ? 0 : count + 1]];
      // FLAG_DISABLE bars a vertex from ending the diagonal. A diagonal to S2 or S3 would be an
      // existing edge.
      S1.flag |= FLAG_DISABLE;
      S2.flag |= FLAG_DISABLE;
      S3.flag |= FLAG_DISABLE;
      // faceNorm is the unit normal of the corner triangle alone, (S2 − S1) × (S3 − S1). nv2n12
      // and nv2n23 are perpendiculars to edges S1→S2 and S3→S1 that lie in that triangle's plane.
      J3DVector faceNorm = calcNormal(S1, S2, S3);
      J3DVector nv12 = J3DFactory.getJ3DVector(S2.x - S1.x, S2.y - S1.y, S2.z - S1.z);
      J3DVector nv23 = J3DFactory.getJ3DVector(S1.x - S3.x, S1.y - S3.y, S1.z - S3.z);
      J3DVector nv2n12 = J3DFactory.getJ3DVector();
      J3DVector nv2n23 = J3DFactory.getJ3DVector();
      nv2n12.crossProduct(nv12, faceNorm);
      nv2n23.crossProduct(nv23, faceNorm);
      nv2n12.normalize();
      nv2n23.normalize();

      // From here on nv12 is reused as scratch, which works because both perpendiculars are
      // already computed. A candidate whose direction from S1 has a non-positive dot product with
      // both perpendiculars lies on or behind both edge lines and is barred.
      for(int k = 0; k < size; ++k) {
         J3DVertex S = v[idx[k]];
         if ((S.flag & FLAG_DISABLE) == 0) {
            nv12.x = S.x - S1.x;
            nv12.y = S.y - S1.y;
            nv12.z = S.z - S1.z;
            nv12.normalize();
            if (nv12.dotProduct(nv2n12) <= 0.0D && nv12.dotProduct(nv2n23) <= 0.0D) {
               S.flag |= FLAG_DISABLE;
            }
         }
      }

      // Crossing tests run only above MAX_INTERSECTIONTEST vertices, projected by dropping
      // faceNorm's largest component.
      if (size > MAX_INTERSECTIONTEST) {
         // Each remaining candidate S is tested against every edge idx[i]→idx[(i+1) mod size].
         // Edges touching S1 or S share an endpoint and never count as crossing, and the first
         // crossing bars S and moves on to the next candidate.
         int axis = faceNorm.axis();

         nextVertex:
         for(int k = 0; k < size; ++k) {
            J3DVertex S = v[idx[k]];
            if ((S.flag & FLAG_DISABLE) == 0) {
               for(int i = 0; i < size; ++i) {
                  if (intersection(axis, S1, S, v[idx[i]], v[idx[(i + 1) % size]])) {
                     S.flag |= FLAG_DISABLE;
                     continue nextVertex;
                  }
               }
            }
         }
      }

      for(int k = 0; k < size; ++k) {
         J3DVertex S = v[idx[k]];
         if ((S.flag & FLAG_DISABLE) == 0 && (S.flag & FLAG_EXCEPTION) == 0) {
            for(int i = 0; i < size && (S.flag & FLAG_DISABLE) == 0; ++i) {
               // Keeps S only when S2, S1, S turn the same way as norm, that is when (S − S1) ×
               // (S2 − S1) points along it.
               if (!this.checkRotation(S2, S1, S, norm)) {
                  S.flag |= FLAG_DISABLE;
               }
            }
         }
      }

      double min = Double.MAX_VALUE;
      int nearest = -1;

      for(int k = 0; k < size; ++k) {
         J3DVertex S = v[idx[k]];
         if ((S.flag & FLAG_DISABLE) == 0) {
            // Offsets are float differences. Ties keep the earliest k.
            double x = S.x - S1.x;
            double y = S.y - S1.y;
            double z = S.z - S1.z;
            double d = Math.sqrt(x * x + y * y + z * z);
            if (min > d) {
               min = d;
               nearest = k;
            }
         }
      }

      // With every candidate barred, nothing is written for this polygon.
      if (nearest < 0) {
         return;
      } else {
         // The first half walks idx forward from the reflex corner to nearest inclusive, wrapping
         // past the end. For example, size 6, count 4 and nearest 1 give idx[4], idx[5], idx[0],
         // idx[1], with cnt 4. S1, S2 and S3 are barred, so nearest is never count or a neighbour;
         // both halves therefore have at least three and fewer than size vertices, and the
         // recursion ends.
         short[] tmp = new short[size];
         int pos = count;
         int cnt = 0;

         for(int i = 0; i < size; ++i) {
            tmp[i] = idx[pos];
            ++cnt;
            if (pos == nearest) {
               break;
            }

            ++pos;
            if (pos >= size) {
               pos = 0;
            }
         }

         // tessellation may compact tmp in place, which has no effect on the next step because tmp
         // is refilled before its next use.
         this.tessellation(v, tmp, cnt, norm);
         cnt = 0;

         // pos still sits at nearest, so the second half walks from nearest round to count: in the
         // example, idx[1], idx[2], idx[3], idx[4]. Both halves share the diagonal's two ends.
         for(int i = 0; i < size; ++i) {
            tmp[i] = idx[pos];
            ++cnt;
            if (pos == count) {
               break;
            }

            ++pos;
            if (pos >= size) {
               pos = 0;
            }
         }

         this.tessellation(v, tmp, cnt, norm);
      }
   }

   /**
    * Unit normal of (v2 − v1) × (v3 − v1); collinear points give NaN components after normalize.
    */
   private static J3DVector calcNormal(J3DVertex v1, J3DVertex v2, J3DVertex v3) {
      J3DVector w = J3DFactory.getJ3DVector(v2.x - v1.x, v2.y - v1.y, v2.z - v1.z);
      J3DVector v = J3DFactory.getJ3DVector(v3.x - v1.x, v3.y - v1.y, v3.z - v1.z);
      J3DVector n = J3DFactory.getJ3DVector();
      n.crossProduct(w, v);
      n.normalize();
      return n;
   }
}
