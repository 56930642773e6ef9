package option.threed.render;

import java.awt.Image;

/**
 * Fields are package-private, so only this package reads them.
 */
public class J3DTexture {
   Image image;
   int[] buf;
   int w;
   int h;
   int shift;
}
