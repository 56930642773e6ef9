/*
 * Turns J3DMesh outlines and holes into J3DPrimitive polygons stored in mPrimitives, giving each
 * vertex texture coordinates and a face normal. Each addMesh overload copies the mesh nodes into
 * fresh vertices and calls addPrimitive once per hole list and then once for the outline.
 * addPrimitive runs tessellation, which splits concave outlines recursively through checkComplex,
 * intersection and division and writes a flat index stream into mIndex. It then projects the
 * vertices onto a 2D plane, derives u and v, and builds one primitive per emitted polygon. The
 * index buffer, its pointer, the tiling size and the texture cache are static, so every J3DObject
 * converts meshes through the same buffers.
 */
package option.threed.render;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.Serializable;
import java.util.Vector;

public class J3DObject implements Serializable {


    // Attribute
    public static final int ATT_STATIC = 0;

    // Dynamic Primitive
    public static final int ATT_DYNAMIC = 1;

    // Shadow Primitive
    public static final int ATT_SHADOW = 2;

	// Edge Primitive
	public static final int ATT_HILIGHT = 3;

    // Position X
    public float mPosX;

    // Position Y
    public float mPosY;

    // Position Z
    public float mPosZ;

    // Object ID
    public int mId;
    /**
     * Color group checked by changeColor; the constructor sets -1, which makes changeColor return
     * without touching any primitive.
     */
    public int mColorGroup;
    public int group;

    // Attribute
    public int mAttribute;

    /**
     * Constructor.
     */
    public J3DObject() {
        mId = 0;
    	mColorGroup = -1;
    	group = -1;
    }

    /*
        複雑形状フラグ
     */
    private static final int FLAG_COMPLEX = 1;

    /*
        分割不能フラグ
     */
    private static final int FLAG_DISABLE = 2;
    /*
        簡略フラグ
     */
    private static final int FLAG_EXCEPTION = 4;

    /*
            三角形限界数
         */
    private static final int MAX_TRIANGLE = 256;

    /*
            交差検出限界数
         */
    private static final int MAX_INTERSECTIONTEST = 5;

    /**
     * ポリゴンの配列.<br>
     */
    public Vector mPrimitives = new Vector();

    /**
     * テクスチャ配列.<br>
     */
    private static Vector mTextures;

    /*
      頂点インデックス
   */
    private static short[] mIndex = new short[MAX_TRIANGLE * 4];

    /*
                頂点インデックスポインタ
             */
    private static int mIndexPt = 0;

    /*
                テクスチャのタイリングサイズ
             */
    private static float mTexLen = 1.0f;

    static {
        // The texture cache is created once for the class and shared by all objects; clearTexture
        // empties it.
        mTextures = new Vector();
    }

    /**
     * Adds a mesh.
     */
    public void addMesh(J3DMesh mesh) {
        // Null origin and axis make addPrimitive fall back to the first two mesh vertices for the
        // texture frame.
        toPrimitive(mesh, null, null);
    }

    /**
     * Adds a mesh with the given texture origin and axis.
     */
    public void addMesh(J3DMesh mesh, J3DNode origin, J3DNode axis) {
        // Only x, y and z of each node are copied into new vectors; a null node stays null and
        // takes the same fallback.
        toPrimitive(mesh,
                origin != null ? new J3DVector(origin.x, origin.y, origin.z) : null,
                axis != null ? new J3DVector(axis.x, axis.y, axis.z) : null);
    }

    /**
     * Adds a mesh with the given texture origin and axis.
     */
    public void addMesh(J3DMesh mesh, J3DVector origin, J3DVector axis) {
        toPrimitive(mesh, origin, axis);

    }

    /**
     * Removes all primitives.
     */
    public void removeAllMesh() {
        // The shared texture cache is left as it is; clearTexture empties it.
        mPrimitives.removeAllElements();
    }

    /**
     * Sets the texture tiling size; zero is ignored.
     */
    public void setModule(float length) {
        // A zero length would make the tu and tv divisions in addPrimitive divide by zero, so it
        // is skipped; negative values are accepted.
        if (length == 0.0f)
            return;

        // mTexLen is static, so the new size applies to every object, but only to meshes converted
        // afterwards; existing primitives keep their UVs.
        mTexLen = length;
    }

    /**
     * Returns the primitives.
     */
    public Vector getPrimitives() {
        // Returns the live vector rather than a copy, so changes made by the caller alter this
        // object's primitives.
        return mPrimitives;
    }

    /**
     * Converts a mesh to primitives.
     */
    private void toPrimitive(J3DMesh mesh, J3DVector origin, J3DVector axis) {
        // New vertices are made for each conversion, so the flags, UVs and normals written during
        // tessellation land on these copies and the mesh nodes keep their values.
        J3DVertex[] vertex = new J3DVertex[mesh.mNodes.length];
        for (int l = 0; l < vertex.length; l++) {
            vertex[l] = new J3DVertex();
            vertex[l].x = mesh.mNodes[l].x;
            vertex[l].y = mesh.mNodes[l].y;
            vertex[l].z = mesh.mNodes[l].z;
            vertex[l].edge = mesh.mNodes[l].edge;
        }

        // Holes
        if (mesh.mHoleNodes != null) {
            // Hole lists and the outline share one vertex array, and each addPrimitive call that
            // emits polygons writes u and v into every vertex, so vertices used by several lists
            // keep the UVs of the last such call.
            for (int l = 0; l < mesh.mHoleNodes.length; l++) {
                // Each hole becomes its own primitives, with STATE_STENCIL added to the attribute.
                addPrimitive(mesh, vertex, mesh.mHoleNodes[l],
                        mesh.mAttribute | RenderSL.STATE_STENCIL, origin, axis);
            }
        }

        // Poly Nodes
        if (mesh.mPolyNodes != null) {
            addPrimitive(mesh, vertex, mesh.mPolyNodes, mesh.mAttribute, origin, axis);
        }
    }

    /**
     * Tessellates a polygon and adds its primitives.
     */
    private void addPrimitive(J3DMesh mesh, J3DVertex[] vertex, short[] nodes, int attribute, J3DVector origin, J3DVector axis) {
        // Texture
        J3DTexture texture = addTexture(mesh.mTexImage, mesh.isImageCacheable);

        // mIndexPt is static and reset here; tessellation and its recursive calls append records
        // from zero, each a vertex count followed by that many node indices.
        mIndexPt = 0;
        tessellation(vertex, (short[]) nodes.clone(), nodes.length);
        // Fewer than four entries means no polygon was emitted, since a triangle needs its count
        // plus three indices, so nothing is added and no UVs are written.
        if (mIndexPt < 4)
            return;

        // Calculate Normal Vector
        J3DVector vs = new J3DVector(0.0, 0.0, 1.0);
        // The face normal comes from the first three vertices of the first emitted polygon,
        // mIndex[0] being its count; every primitive from this call shares it.
        J3DVector normal = calcNormal(vertex[mIndex[1]], vertex[mIndex[2]], vertex[mIndex[3]]);
        // plane holds a 2D position for every vertex in the mesh array, not only those listed in
        // nodes.
        J3DVertex[] plane = new J3DVertex[vertex.length];

        // Inner Product
        double dot = vs.dotProduct(normal);
        // The absolute value lets faces pointing toward +z or -z both take the flat branch.
        dot = Math.abs(dot);

        // Without an explicit texture frame, vertex 0 becomes the UV origin and the direction to
        // vertex 1 the u axis.
        if (origin == null) {
            origin = new J3DVector(vertex[0].x, vertex[0].y, vertex[0].z);
        }
        if (axis == null) {
            axis = new J3DVector(vertex[1].x, vertex[1].y, vertex[1].z);
        }

        // Normals within about 0.01 of the z axis use a 2D change of basis in x and y; all others
        // use the polar projection below.
        if (dot > 0.99f && dot < 1.01f) {
            J3DVector vr = new J3DVector(axis.x - origin.x, axis.y - origin.y, axis.z - origin.z);

            // Vector UV
            J3DVector vu = new J3DVector(vr.y, -vr.x, vr.z);
            // vu has the xy part of vr turned a quarter turn, so the xy parts of the two vectors
            // are perpendicular.
            vr.normalize();
            vu.normalize();

            // Scale
            double su = mesh.mTexScaleX;
            double sv = mesh.mTexScaleY;
            // A zero scale in the mesh is treated as 1 so plane coordinates are not collapsed to
            // zero.
            if (su == 0.0) su = 1.0;
            if (sv == 0.0) sv = 1.0;

            // Matrix
            J3DMatrix matrix = new J3DMatrix();
            matrix.initialize();

            // Matrix Setting
            matrix.m00 = vu.y;
            matrix.m01 = -vu.x;
            matrix.m10 = -vr.y;
            matrix.m11 = vr.x;

            J3DVertex src = new J3DVertex();
            // Determinant
            double det = vr.x * vu.y - vr.y * vu.x;

            // Example: vr = (1,0,0) gives vu = (0,-1,0) and det = 1*(-1) - 0*0 = -1.
            for (int l = 0; l < plane.length; l++) {
                src.x = (float) (vertex[l].x - origin.x);
                src.y = (float) (vertex[l].y - origin.y);
                plane[l] = matrix.transform(src);
                plane[l].x /= det;
                plane[l].y /= det;
                plane[l].x *= su;
                plane[l].y *= sv;
            }
        } else {
            // Vector RU
            J3DVector vr = new J3DVector(axis.x - origin.x, axis.y - origin.y, axis.z - origin.z);
            J3DVector vu = new J3DVector();
            vu.crossProduct(vr, normal);
            vr.normalize();
            vu.normalize();

            // Scale
            double su = mesh.mTexScaleX;
            double sv = mesh.mTexScaleY;
            if (su == 0.0) su = 1.0;
            if (sv == 0.0) sv = 1.0;

            // Vector R
            J3DVector s = new J3DVector();

            // Each vertex is placed by its distance from origin and its angle to the u axis vr, so
            // plane coordinates keep the vertex's distance from origin even when the face is
            // tilted.
            for (int l = 0; l < plane.length; l++) {
                s.x = (float) (vertex[l].x - origin.x);
                s.y = (float) (vertex[l].y - origin.y);
                s.z = (float) (vertex[l].z - origin.z);
                plane[l] = new J3DVertex();
                double length = s.length();

                // Origin
                if (length == 0.0) {
                    // A vertex at the origin has no direction to measure an angle from, so it maps
                    // to (0,0).
                    plane[l].x = 0.0f;
                    plane[l].y = 0.0f;
                    continue;
                }

                // Angle
                double angle = vr.angle(s);
                // Example: a vertex 2 units from origin at 60 degrees from vr maps to (1, about
                // 1.732) before scaling.
                plane[l].x = (float) (length * Math.cos(angle));
                plane[l].y = (float) (length * Math.sin(angle));
                plane[l].x *= su;
                plane[l].y *= sv;
            }
        }

        // With ATT_AUTOSIZING, tu and tv are the UV ranges across the face: mesh scale divided by
        // the shared mTexLen.
        double tu = mesh.mTexScaleX / mTexLen;
        double tv = mesh.mTexScaleY / mTexLen;

        // Scale
        double su = 0.0;
        double sv = 0.0;

        // Tiling
        if ((mesh.mAttribute & J3DMesh.ATT_AUTOSIZING) != 0) {
            // XY Edge
            double xMin, xMax, yMin, yMax;
            // The bounding box spans every vertex in the array, including those of other node
            // lists.
            xMin = yMin = Double.MAX_VALUE;
            xMax = yMax = -Double.MAX_VALUE;

            for (int l = 0; l < plane.length; l++) {
                if (xMin > plane[l].x) xMin = plane[l].x;
                if (yMin > plane[l].y) yMin = plane[l].y;
                if (xMax < plane[l].x) xMax = plane[l].x;
                if (yMax < plane[l].y) yMax = plane[l].y;
            }

            // UV
            double u = tu / (xMax - xMin);
            // Example: scale 2, mTexLen 1 and x from 5 to 15 give u = 2/10 per unit, so x = 10
            // maps to u = 1 and the whole range to 0..2.
            double v = tv / (yMax - yMin);
            for (int l = 0; l < plane.length; l++) {
                vertex[l].u = (float) ((plane[l].x - xMin) * u);
                vertex[l].v = (float) ((plane[l].y - yMin) * v);
            }

        } else {
            // UV
            for (int l = 0; l < plane.length; l++) {
                // Without ATT_AUTOSIZING, plane coordinates become UVs directly, with u from x and v
                // from y.
                vertex[l].v = plane[l].y;
                vertex[l].u = plane[l].x;
            }
        }

        // Primitive
        J3DPrimitive primitive;
        // Walks the index stream record by record; l advances inside the loop past the count and
        // each index.
        for (int l = 0; l < mIndexPt; ) {
            // Vertex Count
            int vc = mIndex[l++];

            // Set Data
            primitive = new J3DPrimitive();
            primitive.vtx = new J3DVertex[vc];
            for (int i = 0; i < vc; i++) {
                // Primitives reference the vertex objects themselves, so vertices shared by
                // several primitives share UVs and normals.
                primitive.vtx[i] = vertex[mIndex[l++]];
            }

            for (int i = 0; i < vc; i++) {
                primitive.vtx[i].normal = normal;
            }

            primitive.tex = texture;
            primitive.alpha = (short) mesh.mAlpha;
            // Packed as ARGB with alpha forced to 0xff; R=255, G=128, B=0 gives 0xFFFF8000. Each
            // channel must lie in 0..255 to stay within its byte.
            primitive.color = mesh.mR << 16 | mesh.mG << 8 | mesh.mB | 0xff000000;
            primitive.normal = normal;
            primitive.light = -1;
            primitive.att = (short) attribute;

            // Add to Vector
            mPrimitives.addElement(primitive);
        }
    }

    /**
     * Calculate Normal Vector.
     */
    private J3DVector calcNormal(J3DVertex first, J3DVertex second, J3DVertex third) {
        J3DVector u = new J3DVector(second.x - first.x, second.y - first.y, second.z - first.z);
        J3DVector v = new J3DVector(third.x - first.x, third.y - first.y, third.z - first.z);
        J3DVector normal = new J3DVector();
        normal.crossProduct(u, v);
        normal.normalize();

        return normal;
    }

    /*
          ポリゴン分割を行う.
       */
    private void tessellation(J3DVertex[] vertex, short[] node, int count) {
        // Flag
        boolean flag = true;

        // Fewer than three nodes emit nothing; exactly three are emitted as a triangle record
        // without the concavity check.
        if (count < 3)
        // Not Poly.
            return;

        else if (count == 3) {
            // Triangle
            mIndex[mIndexPt++] = (short) count;
            // Each record takes count + 1 entries of mIndex, which has room for 1024, that is 256
            // triangle records.
            for (int l = 0; l < count; l++) {
                mIndex[mIndexPt++] = node[l];
            }

            return;
        }

        // Non Concave
        flag = checkComplex(vertex, node, count);

        // Remove Exception Vertices
        for (int l = 0; l < count; l++) {
            // Near-straight vertices flagged by checkComplex are removed by shifting node in
            // place. On the first call node is a copy, so the mesh keeps its own node list.
            // l-- rechecks the slot that shifted down.
            if ((vertex[node[l]].flag & FLAG_EXCEPTION) != 0) {
                for (int i = l; i < count - 1; i++) {
                    node[i] = node[i + 1];
                }
                count--;
                l--;
            }
        }

        // Non Concave
        if (!flag) {
            // With no concave vertex the remaining nodes are emitted as one polygon record, not
            // split into triangles.
            mIndex[mIndexPt++] = (short) count;
            for (int l = 0; l < count; l++) {
                mIndex[mIndexPt++] = node[l];
            }

            return;
        }

        // Concave outlines are cut in two along a diagonal and each half is tessellated again.
        division(vertex, node, count);
    }

    /*
                複雑形状の検出を行う．
             */
    private boolean checkComplex(J3DVertex[] vertex, short[] node, int count) {
        int l;

        // Vector
        J3DVector v1 = new J3DVector();
        J3DVector v2 = new J3DVector();
        J3DVector external = new J3DVector();
        J3DVector in_product = null;

        // Total Angle
        double angle1 = 0.0;
        double angle2 = 0.0;

        // Vertex
        J3DVertex now, prev, next;

        // Concave
        int concave = 0;

        // Clockwise and Re-entrant Joint
        for (l = 0; l < count; l++) {
            // Neighbors wrap around, so node 0's previous is node count-1 and the last node's next
            // is node 0.
            now = vertex[node[l]];
            prev = vertex[node[(l - 1) < 0 ? (count - 1) : (l - 1)]];
            next = vertex[node[(l + 1) >= count ? (0) : (l + 1)]];

            // Net Vector in one joint
            v1.x = prev.x - now.x;
            v1.y = prev.y - now.y;
            v1.z = prev.z - now.z;

            v2.x = next.x - now.x;
            v2.y = next.y - now.y;
            v2.z = next.z - now.z;

            v2.normalize();
            v1.normalize();

            // Outer Product
            external.crossProduct(v1, v2);

            // Angle
            double dot = v1.dotProduct(v2);
            // |dot| above 0.999 means the two edges are nearly parallel, straight through or
            // folded back; the vertex gets FLAG_EXCEPTION, adds no angle, and tessellation removes
            // it.
            if (Math.abs(dot) > 0.999) {
                // Shrink
                now.flag = FLAG_EXCEPTION;
                continue;
            }
            double angle;
            // asin of the cross length gives at most 90 degrees; a negative dot means the edges
            // meet at an obtuse angle, so pi minus it is used, covering 0..pi.
            if (dot <= 0.0)
                angle = Math.PI - Math.asin(external.length());
            else
                angle = Math.asin(external.length());

            // Normalize
            external.normalize();
            // The first counted vertex fixes the reference turn direction that later cross
            // products are compared with.
            if (in_product == null) {
                // Initial Value
                in_product = new J3DVector(external);
                angle1 += angle;
                angle2 += Math.PI * 2 - angle;
                // These assignments overwrite earlier flags, including FLAG_DISABLE left on these
                // vertices by a previous division.
                now.flag = 0;
                continue;
            }

            // Inner Product
            if (in_product.dotProduct(external) >= 0.0) {
                // Normal
                angle1 += angle;
                angle2 += Math.PI * 2 - angle;
                now.flag = 0;

            } else {
                // Concave
                angle1 += Math.PI * 2 - angle;
                angle2 += angle;
                now.flag = FLAG_COMPLEX;
                concave++;
            }
        }

        // angle1 sums interior angles assuming the reference vertex is convex, angle2 assuming it
        // is reflex; a simple polygon's interior angles sum to (n-2)pi, so the smaller sum is
        // right. Example: a square gives angle1 = 4*(pi/2) = 2pi and angle2 = 4*(3pi/2) = 6pi, so
        // no flip and no concave vertex.
        if (angle1 > angle2) {
            // Reverse Flag
            for (l = 0; l < count; l++) {
                // XOR swaps which vertices carry FLAG_COMPLEX, and the concave count is taken from
                // the other side.
                vertex[node[l]].flag ^= FLAG_COMPLEX;
            }

            concave = count - concave;
        }

        if (concave != 0)
        // Complex Shape
            return true;

        // Non Complex
        return false;
    }

    /*
                交差検出を行う．
             */
    private boolean intersection(int i, J3DVertex s, J3DVertex e,
                                 J3DVertex t1, J3DVertex t2) {
        // Projects onto a coordinate plane chosen by i (0 drops x, 1 drops y, 2 drops z) and
        // reports whether segment s-e strictly crosses segment t1-t2: each product tests that the
        // ends of one segment lie on opposite sides of the other's line. Touching or collinear
        // cases give zero and return false, as does any other i.
        switch (i) {
            case 0:
                if (((s.z - e.z) * (t1.y - s.y) + (s.y - e.y) * (s.z - t1.z)) *
                        ((s.z - e.z) * (t2.y - s.y) + (s.y - e.y) * (s.z - t2.z)) < 0 &&
                        ((t1.z - t2.z) * (s.y - t1.y) + (t1.y - t2.y) * (t1.z - s.z)) *
                                ((t1.z - t2.z) * (e.y - t1.y) + (t1.y - t2.y) * (t1.z - e.z)) < 0) {
                    return true;
                }
                return false;
            case 1:
                if (((s.z - e.z) * (t1.x - s.x) + (s.x - e.x) * (s.z - t1.z)) *
                        ((s.z - e.z) * (t2.x - s.x) + (s.x - e.x) * (s.z - t2.z)) < 0 &&
                        ((t1.z - t2.z) * (s.x - t1.x) + (t1.x - t2.x) * (t1.z - s.z)) *
                                ((t1.z - t2.z) * (e.x - t1.x) + (t1.x - t2.x) * (t1.z - e.z)) < 0) {
                    return true;
                }
                return false;
            case 2:
                if (((s.x - e.x) * (t1.y - s.y) + (s.y - e.y) * (s.x - t1.x)) *
                        ((s.x - e.x) * (t2.y - s.y) + (s.y - e.y) * (s.x - t2.x)) < 0 &&
                        ((t1.x - t2.x) * (s.y - t1.y) + (t1.y - t2.y) * (t1.x - s.x)) *
                                ((t1.x - t2.x) * (e.y - t1.y) + (t1.y - t2.y) * (t1.x - e.x)) < 0) {
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /*
        ポリゴンの交差分割を行う.
     */
    private void division(J3DVertex[] vertex, short[] node, int count) {
        // The first vertex flagged FLAG_COMPLEX becomes one end of the cutting diagonal.
        int l = 0;

        // Concave
        while (l < count && ((vertex[node[l]].flag & FLAG_COMPLEX) <= 0)) {
            l++;
        }

        // Intercept Point
        int intercept = l;
        J3DVertex now = vertex[node[intercept]];
        J3DVertex prev = vertex[node[(l - 1) < 0 ? (count - 1) : (l - 1)]];
        J3DVertex next = vertex[node[(l + 1) >= count ? (0) : (l + 1)]];
        J3DVertex inspect;

        // All Flag enable
        now.flag |= FLAG_DISABLE;
        // The corner and its two neighbors can never be the other end of the diagonal.
        prev.flag |= FLAG_DISABLE;
        next.flag |= FLAG_DISABLE;

        J3DVector normal = calcNormal(now, prev, next);

        // Inside Direction Joining Straight Line
        J3DVector vp = new J3DVector(prev.x - now.x, prev.y - now.y, prev.z - now.z);
        J3DVector vn = new J3DVector(now.x - next.x, now.y - next.y, now.z - next.z);
        J3DVector won = new J3DVector();
        J3DVector won2 = new J3DVector();
        // won and won2 are perpendicular to the two edges at the corner and lie in the corner's
        // plane.
        won.crossProduct(vp, normal);
        won2.crossProduct(vn, normal);
        won.normalize();
        won2.normalize();

        for (l = 0; l < count; l++) {
            inspect = vertex[node[l]];
            if ((inspect.flag & FLAG_DISABLE) != 0)
                continue;

            vp.x = inspect.x - now.x;
            vp.y = inspect.y - now.y;
            vp.z = inspect.z - now.z;
            vp.normalize();

            if (vp.dotProduct(won) < 0.0 && vp.dotProduct(won2) < 0.0) {
                //Non cuttable
                inspect.flag |= FLAG_DISABLE;
            }

        }

        // Check Intersection
        if (count > MAX_INTERSECTIONTEST) {
            // Only above MAX_INTERSECTIONTEST (5) vertices is each candidate diagonal tested
            // against every edge, including the closing edge back to node 0; a strict crossing
            // disables the candidate. Edges sharing an endpoint with the diagonal give a zero
            // product and do not reject it.
            int axis = normal.axis();

            for (l = 0; l < count; l++) {

                inspect = vertex[node[l]];
                if ((inspect.flag & FLAG_DISABLE) != 0)
                    continue;

                // Inspection
                for (int i = 0; i < count; i++) {
                    //Check
                    if (intersection(axis, now, inspect, vertex[node[i]], vertex[node[(i + 1) % count]])) {
                        inspect.flag |= FLAG_DISABLE;
                        break;
                    }
                }
            }
        }

        // Detect Connection point
        double distance = Double.MAX_VALUE;
        double length = 0.0;
        // join stays -1 when every vertex is disabled; the polygon then returns without emitting
        // any record.
        int join = -1;
        // The nearest enabled candidate by straight-line distance becomes the join vertex.
        for (l = 0; l < count; l++) {
            inspect = vertex[node[l]];
            if ((inspect.flag & FLAG_DISABLE) != 0)
                continue;

            double x = inspect.x - now.x;
            double y = inspect.y - now.y;
            double z = inspect.z - now.z;
            length = Math.sqrt(x * x + y * y + z * z);
            if (distance > length) {
                distance = length;
                join = l;
            }
        }

        // Error
        if (join < 0)
            return;

        // Divide
        short[] child = new short[count];
        int l2 = 0;

        // The first child walks forward from intercept to join inclusive, wrapping past the end;
        // the second continues from join round to intercept, so both contain the diagonal's ends.
        // Example: count 6, intercept 1, join 4 gives 1,2,3,4 and 4,5,0,1.
        int n = intercept;
        l = 0;

        for (int i = 0; i < count; i++) {
            child[l++] = node[n];
            l2++;

            if (n == join)
                break;

            if (++n >= count)
                n = 0;
        }

        // child is refilled only after this recursive call returns, so reusing the array for the
        // second half does not disturb it.
        tessellation(vertex, child, l2);

        l = 0;
        l2 = 0;

        // n is left at join by the first walk, so the second half starts there.
        for (int i = 0; i < count; i++) {
            child[l++] = node[n];
            l2++;

            if (n == intercept)
                break;

            if (++n >= count)
                n = 0;
        }

        tessellation(vertex, child, l2);
    }

    /**
     * Returns the texture of an image, caching it if allowed.
     */
    private J3DTexture addTexture(Image image, boolean isImageCacheable) {
        // A null image gives primitives with no texture.
        if (image == null)
            return null;

        // Search Texture
        for (int l = 0; l < mTextures.size(); l++) {
            J3DTexture texture = (J3DTexture) mTextures.elementAt(l);
            // Matches by object identity, so an equal image held in a different object is loaded
            // again.
            if (texture.image == image)
                return texture;
        }

        // New Texture
        J3DTexture texture = new J3DTexture();
        texture.image = image;
        texture.w = image.getWidth(null);
        texture.h = image.getHeight(null);
        texture.shift = 0;
        // shift counts the set bits of w-1, which equals log2 of w for power-of-two widths: w =
        // 256 gives 255, eight set bits, shift 8.
        for (int i = 0; i < 32; i++) {
            if (((texture.w - 1) >> i & 1) > 0)
                texture.shift++;
        }
        texture.buf = new int[texture.w * texture.h];
        // PixelGrabber fills buf row by row with scansize w, as default-model ARGB ints.
        PixelGrabber pixelgrabber = new PixelGrabber(image, 0, 0, texture.w, texture.h,
                texture.buf, 0, texture.w);

        try {
            pixelgrabber.grabPixels();
        } catch (InterruptedException interruptedexception) {
            // An interrupted grab yields no texture and nothing is cached.
            return null;
        }

        // Uncached textures are rebuilt on every call, since the lookup searches only the cache.
        if (isImageCacheable)
            mTextures.addElement(texture);

        return texture;
    }

    /**
     * Clears the texture cache.
     */
    public static void clearTexture() {
        // Static, so it clears the cache for every object; primitives already built keep their
        // texture references.
        mTextures.removeAllElements();
    }

    /**
     * Changes the color of all primitives if the color group matches.
     */
    public void changeColor(int colorID, int color, boolean visible) {
        // Objects left at the constructor's -1 group never respond.
        if (mColorGroup == -1)
            return;
        if (colorID != mColorGroup)
            return;

        // mAttribute records the object's visibility as ATT_DYNAMIC or ATT_STATIC.
        if (visible)
            mAttribute = ATT_DYNAMIC;
        else
            mAttribute = ATT_STATIC;

        for (int i = 0; i < mPrimitives.size(); i++) {
            J3DPrimitive prim = (J3DPrimitive) mPrimitives.elementAt(i);
            // The color is stored as given, unlike addPrimitive, which forces the alpha byte to
            // 0xff.
            prim.color = color;
            prim.alpha = 0;

            // Keeps only ATT_DOUBLESIDE, clearing all others including STATE_STENCIL. Visible
            // primitives then get ATT_ALPHABLEND and alpha 100.
            prim.att &= J3DMesh.ATT_DOUBLESIDE;
            if (visible) {
                prim.att |= RenderSL.ATT_ALPHABLEND;
                prim.alpha = 100;
            } else {
                prim.alpha = 0;
            }
        }
    }
}
