/*
 * Serializable holder of int x, y, z, float w, u, v, ints r to sb, and edge, initially false.
 */
package option.threed.render;

import java.io.Serializable;

public class J3DTLVertex implements Serializable {

	int x;
	
	int y;
	
	int z;
	
	float w;
	
	float u, v;
	
	int r, g, b, sr, sg, sb;
	
	public boolean edge;

	/**
	 * Constructor.
	 */
	public J3DTLVertex() {
		edge = false;
	}
}
