package option.threed.render;

import java.io.Serializable;

public class J3DVertex implements Serializable {
   public float x;
   public float y;
   public float z;
   public float w;
   public float u;
   public float v;
   public boolean edge = false;
   /**
    * Tessellation flags: FLAG_COMPLEX reflex, FLAG_DISABLE barred, FLAG_EXCEPTION straight.
    */
   int flag;
   protected J3DVector normal = new J3DVector();
}
