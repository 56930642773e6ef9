/*
 * Holds an AWT Image, left out of serialization as transient, together with an int array and three
 * ints.
 */
package option.threed.render;

import java.awt.Image;
import java.io.Serializable;

public class J3DTexture implements Serializable {
   transient Image image;
   int[] buf;
   int w;
   int h;
   int shift;
}
