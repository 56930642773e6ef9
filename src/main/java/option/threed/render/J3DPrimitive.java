package option.threed.render;

import java.io.Serializable;

/**
 * This class creates Primitive 3D graphics.<br>
 */
public class J3DPrimitive implements Serializable {

    /**
     * Vertices of primitive.<br>
     */
    public J3DVertex[] vtx;

    J3DTLVertex[] tvtx;

    /**
     * The texture of polygon.
     */
    J3DTexture tex;

    /**
     * Color of primitive.
     */
    int color;

    /**
     * J3DObject creates every primitive with -1 here.
     */
    int light;

    /**
     * Transparency of primitive.
     */
    public short alpha;

    /**
     * Attribute of primitive.
     */
    public short att;

    /**
     * Z of primitive.
     */
    int z;

    /**
     * Normal vector of primitive.
     */
    protected J3DVector normal;

    J3DPrimitive next;

	/**
	 * Line Flag.
	 */
	public boolean sl_out;

	/**
	 * Min X.
	 */
	public float minx;

	/**
	 * Min Y.
	 */
	public float miny;

	/**
	 * Max X.
	 */
	public float maxx;

	/**
	 * Max Y.
	 */
	public float maxy;

	/**
	 * P1.
	 */
	public J3DTLVertex sl_L;

	/**
	 * P2.
	 */
	public J3DTLVertex sl_R;

	/**
	 * Constructor.
	 */
	public J3DPrimitive() {
		// Both endpoints are allocated here, so sl_L and sl_R are never null after construction.
		// sl_out starts false.
		sl_out = false;
		sl_L = new J3DTLVertex();
		sl_R = new J3DTLVertex();
	}

    public void setLine(float width) {

    }
}
