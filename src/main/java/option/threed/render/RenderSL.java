/*
 * Renders the polygons of J3DObject instances into an ARGB pixel array in software, using a depth
 * buffer. Objects are filed into three lists by attribute. Each pass rebuilds the view-projection
 * matrix, then transforms and clips every primitive. An opaque polygon is filled at once through
 * scanEdge and the per-row span tables mMin/mMax; a translucent one is queued for
 * drawAlphaPrimitives, which draws the queue back to front after edges are drawn. For
 * anti-aliasing the scene is rendered once per sub-sample of an ss_samplegrid by ss_samplegrid
 * grid; ss_drawingstate picks which supersampled rows and columns land in the output buffers, and
 * ss_add averages the passes into the caller's array. A reduced mode instead renders only odd rows
 * in one pass and interpolates the even ones, and every polygon routine shares the span tables,
 * which must be back at their empty sentinels before the next polygon is scanned.
 */
package option.threed.render;

import java.awt.Color;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RenderSL {

  /**
   * Bit flags that are ORed into mRenderState, and per primitive into J3DPrimitive.att. The
   * polygon routines keep only the low byte of the combined value, so STATE_CASH never reaches
   * their switch and matters only to ss_draw().
   */
  public static final int STATE_TEXTURE = 1;
  public static final int STATE_LIGHTING = 2;
  /**
   * With STATE_LINE set, drawPrimitive skips filling and draws a light grey outline instead.
   */
  public static final int STATE_LINE = 8;
  public static final int STATE_STENCIL = 16;
  public static final int STATE_CASH = 256;
  /**
   * Clear colour for every pass, and the colour written for covered pixels when shading is off;
   * checkZ treats pixels still equal to it as background.
   */
  public static int BGCOLOR = 0xffffffff;
  /**
   * Never written directly: drawLine and checkZ blend it half-and-half into the existing pixel.
   */
  public static int LINE_COLOR = 0xff606060;
  private Log mLog = LogFactory.getLog(RenderSL.class);

  /**
   * TL vertex x and y are 16.16 fixed point: XPBASE is 65536, so a screen x of 12.5 is stored as
   * 819200, and shifting by XPSHIFT gives back the whole pixel 12.
   */
  private static final int XPSHIFT = 16;

  private static final int XPBASE = 1 << XPSHIFT;
  /**
   * Marks a primitive for the deferred translucent queue. At 0x800 it lies outside the low byte,
   * so it never changes the mode that the polygon routines switch on.
   */
  public static final int ATT_ALPHABLEND = 0x800;

  /**
   * Both lie inside the low byte, so they survive the 0xFF mask and select the additive highlight
   * case and the blend-toward-colour shadow case of drawAlphaPolygon.
   */
  private static final int STATE_HILIGHT     = 0x40;
  private static final int STATE_SHADOW      = 0x80;
  
  private static final int MAX_TRIANGLE = 256;
  /**
   * Size of the vertex scratch for one primitive. drawPrimitive takes one entry per input vertex
   * plus one per vertex that a clipping stage creates, and that total must stay below this size.
   */
  private static final int MAX_VERTEX = 256;
   
  /**
   * Objects by attribute: dynamic here, static in mSObjects, and both shadow and highlight in
   * mXObjects. Passes draw them in the order static, dynamic, shadow/highlight.
   */
  private Vector mDObjects = new Vector();
  private Vector mSObjects = new Vector();
  private Vector mXObjects = new Vector();
  
  private static int DEFAULT_MAX_ALPHA_PMV_SIZE = 1024;
  /**
   * Translucent primitives queued during one pass in drawing order, with their transformed
   * vertices in tvtx. It holds at most mMaxAlphaPmvSize entries; further ones are logged and
   * dropped, and drawAlphaPrimitives empties it.
   */
  private J3DPrimitive[] mAlphaPmv = null;
  private int mMaxAlphaPmvSize = DEFAULT_MAX_ALPHA_PMV_SIZE;
  private int mAlphaPmvCount = 0;  
  private int mRenderState = 0;
  /**
   * When true, a pass renders only odd output rows at sub-sample offset zero, and ss_interpolate
   * then fills the even rows.
   */
  private boolean ss_reductmode = false;
  /**
   * Together with ss_reductmode, makes drawPrimitive draw outlines instead of filled polygons.
   */
  private boolean ss_reductline = true;
  /**
   * Index of the current sub-sample pass, from 0 to ss_samplegrid squared minus 1. Dividing it by
   * ss_samplegrid gives the supersampled row offset, and the remainder gives the column offset.
   */
  private int ss_drawingstate = 0;
  /**
   * Supersampling factor per axis. The projection viewport is this many times the buffer size, and
   * ss_drawFull makes its square number of passes.
   */
  private int ss_samplegrid = 3;
  private boolean ss_drawedge = true;
  /**
   * When false, every covered pixel takes BGCOLOR and translucent polygons are skipped, so only
   * edges stay visible.
   */
  private boolean ss_shadecolor = true;
  /**
   * View times projection; drawObjects and drawWireFrame rebuild it at the start of each call.
   */
  private J3DMatrix mMaster = new J3DMatrix();
  private J3DVector mCameraPos = new J3DVector();
  private J3DVector mCameraTarget = new J3DVector();
  private J3DVector mCameraUp = new J3DVector();
  /**
   * Camera position and target as of the last pass that took the second branch of ss_draw().
   */
  private J3DVector mBCameraPos = new J3DVector();
  private J3DVector mBCameraTarget = new J3DVector();
  /**
   * Normalized light direction, read by lighting and translateLighting.
   */
  private J3DVector mLight = new J3DVector();
  private int mAmbColor = 0;
  private int mDifColor = 0;
  /**
   * Chain heads collected and sorted by drawAlphaPrimitives; it has the same capacity as
   * mAlphaPmv.
   */
  private J3DPrimitive[] mPmvBuffer = null;
  
  public boolean ANTI_ALIAS = false;
  /**
   * Scratch vector that every translateLighting call overwrites.
   */
  private J3DVector nn = new J3DVector();
 
  /**
   * True while drawWireFrame runs; it makes drawPrimitive draw the edges of opaque polygons
   * instead of filling them. drawObjects resets it.
   */
  private boolean mLineMode = false;
  /**
   * The caller's output array, set only for the duration of ss_draw(int, int, int[], int,
   * ImageUpdater).
   */
  private int[] ss_rgb;
  /**
   * Colour of the current sub-sample pass, one entry per output pixel, stored row by row BUFFERW
   * wide.
   */
  private int[] ss_current;
  /**
   * Depth per output pixel, where smaller is nearer and Integer.MAX_VALUE means empty. A set top
   * bit is a stencil mark that makes the next depth test at that pixel fail once.
   */
  private int[] ss_zbuffer;
  private boolean ss_draw = false;
  
  public RenderSL(int xsize, int ysize){
      init(xsize, ysize, DEFAULT_MAX_ALPHA_PMV_SIZE);
  }
  public RenderSL(int xsize, int ysize, int max_alpha_size){
      init(xsize, ysize, max_alpha_size);
  }

  protected void init(int xsize, int ysize, int max_alpha_size){
    mMaxAlphaPmvSize = max_alpha_size;
    mAlphaPmv = new J3DPrimitive[max_alpha_size];
    mPmvBuffer = new J3DPrimitive[max_alpha_size];
	// Set before resize, which calls setPers, so the viewport is built for a 2 by 2 sample grid.
	ss_samplegrid = 2;
    ANTI_ALIAS = true;  // antialias on.
    resize(xsize, ysize);

    mTLVertex = new J3DTLVertex[MAX_VERTEX];
    mVertexBuf = new J3DVertex[MAX_VERTEX];
    // The two clip ring arrays only ever hold references into mVertexBuf, so only mVertexBuf and
    // mTLVertex get element objects.
    mVertexBuf1 = new J3DVertex[MAX_VERTEX];
    mVertexBuf2 = new J3DVertex[MAX_VERTEX];
    for (int i = 0; i < MAX_VERTEX; i++) {
      mTLVertex[i] = new J3DTLVertex();
      mVertexBuf[i] = new J3DVertex();
    }
    // Default mode is lit, textured fill, with STATE_CASH turning on the camera check in
    // ss_draw().
    setState(STATE_CASH | STATE_TEXTURE | STATE_LIGHTING);

    // camera
    setCameraUp(0, 0, 1);
    // Each camera setter rebuilds mView from all three vectors. After these calls the view uses up
    // (0,0,1), position (0,0,500) and the origin as target.
    setCameraPosition(0, 0, 500);
    setCameraTarget(0, 0, 0);
    // resize above ran setPers while mPers was still 0, so this call sets the actual field of
    // view.
    setPers((45 * (float) Math.PI / 180.0f)); // 45 度をラジアンに

    // 光線
    setLight(0.2f, 0.6f, 0.4f, 0x00FFFFFF, 0x404040);
  }

  /**
   * Files the object by attribute and prepares each of its primitives: pmv.light gets the flat
   * colour for the current light, and translucency flags are set. An attribute outside the four
   * cases puts the object in no list, although its primitives are still prepared. Flags are only
   * ever ORed in, so adding the same object again keeps the earlier ones.
   */
  public void addObject(J3DObject o) {
    switch (o.mAttribute) {
      case J3DObject.ATT_STATIC:
        mSObjects.addElement(o);
        break;
      case J3DObject.ATT_DYNAMIC:
        mDObjects.addElement(o);
        break;
      case J3DObject.ATT_SHADOW:
      case J3DObject.ATT_HILIGHT:
        mXObjects.addElement(o);
        break;
    }
    Vector v = o.getPrimitives();
    for (int i = 0; i < v.size(); i++) {
      J3DPrimitive pmv = (J3DPrimitive)v.elementAt(i);
      // Computed from the light at add time, so a later setLight does not change it for objects
      // already added.
      pmv.light = lighting(pmv.normal);

      // 光源色は（光源ベクトル<−＞法線ベクトル>＊(光源色−環境光源)＋環境光源）
      switch (o.mAttribute) {
        case J3DObject.ATT_STATIC:
          // Static primitives are forced opaque, whatever alpha they carried.
          pmv.alpha = 255;
          break;
        case J3DObject.ATT_DYNAMIC:
          // A dynamic primitive is deferred only if its alpha is below full.
          if (pmv.alpha != 255) {
            pmv.att |= ATT_ALPHABLEND;
          }
          break;
        case J3DObject.ATT_SHADOW:
          // Shadow and highlight primitives are always deferred, with the flag that picks their
          // blend case.
          pmv.att |= (ATT_ALPHABLEND | STATE_SHADOW);
          break;
        case J3DObject.ATT_HILIGHT:
          pmv.att |= (ATT_ALPHABLEND | STATE_HILIGHT);
          break;
      } // switch
    } // for
  }

  /**
   * Appends one new double[3] per vertex of every primitive, in list order dynamic, static,
   * shadow/highlight. Coordinates are the primitive's own, without the object position added, and
   * a vertex shared by several primitives appears once for each.
   */
  public void getDoublePoints(Vector v) {
    getDoublePoints(v, mDObjects);
    getDoublePoints(v, mSObjects);
    getDoublePoints(v, mXObjects);
  }

  private void getDoublePoints(Vector v, Vector vec) {
    for (int i = 0; i < vec.size(); i++) {
      Vector p = ((J3DObject)vec.elementAt(i)).getPrimitives();
      for (int j = 0; j < p.size(); j++) {
        J3DPrimitive pmv = (J3DPrimitive)p.elementAt(j);
        for (int k = 0; k < pmv.vtx.length; k++) {
          double[] temp = new double[3];
          temp[0] = pmv.vtx[k].x;
          temp[1] = pmv.vtx[k].y;
          temp[2] = pmv.vtx[k].z;
          v.addElement(temp);
        }
      }
    }
  }

  /**
   * An attribute that matches none of the cases removes nothing.
   */
  public void removeAllObject(int attribute) {
    switch (attribute) {
      case J3DObject.ATT_STATIC:
        mSObjects.removeAllElements();
        break;
      case J3DObject.ATT_DYNAMIC:
        mDObjects.removeAllElements();
        break;
      case J3DObject.ATT_SHADOW:
      case J3DObject.ATT_HILIGHT:
        mXObjects.removeAllElements();
        break;
    }
  }

  /**
   * ATT_SHADOW also clears ATT_HILIGHT objects, since they share mXObjects.
   */
  public void removeAllObject() {
    removeAllObject(J3DObject.ATT_STATIC);
    removeAllObject(J3DObject.ATT_DYNAMIC);
    removeAllObject(J3DObject.ATT_SHADOW);
  }

  /**
   * Removes every object whose mId equals id from all three lists; v is one scratch list shared by
   * the three calls.
   */
  public void removeObject(int id) {
    Vector v = new Vector();
    removeObject(id, mSObjects, v);
    removeObject(id, mDObjects, v);
    removeObject(id, mXObjects, v);
  }

  /**
   * Matches are collected first and removed afterwards, because removing inside the index loop
   * would shift the next element into the current index and skip it. Emptying v at the end keeps
   * one list's matches from being removed again from the next list.
   */
  private void removeObject(int id, Vector targ, Vector v) {
    for (int i = 0; i < targ.size(); i++) {
      J3DObject obj = (J3DObject)targ.elementAt(i);
      if (obj.mId == id) {
        v.addElement(obj);
      }
    }
    for (int i = 0; i < v.size(); i++) {
      targ.remove(v.elementAt(i));
    }
    v.removeAllElements();
  }

  private int BUFFERW = 0;
  private int BUFFERH = 0;

  /**
   * Reallocates the colour and depth buffers and the span tables only when the size changes.
   * Buffers stay at output resolution, because sub-samples are handled by separate passes rather
   * than by larger buffers. setPers runs last because the aspect ratio and viewport depend on the
   * size.
   */
  public void resize(int xsize, int ysize) {
    if ((BUFFERW == xsize) && (BUFFERH == ysize)) {
      return;  // 同一サイズなら無用
    }
    if (xsize <= 0) xsize = 10;
    if (ysize <= 0) ysize = 10;
    BUFFERW = xsize;
    BUFFERH = ysize;

    ss_zbuffer = new int[BUFFERW * BUFFERH];
    ss_current = new int[BUFFERW * BUFFERH];
    // One span entry per output row, starting at the sentinels that mark a row empty; every
    // polygon routine restores them after using a row.
    mMin = new J3DTLVertex[BUFFERH];
    mMax = new J3DTLVertex[BUFFERH];
    for (int i = 0; i < BUFFERH; i++) {
      mMin[i] = new J3DTLVertex();
      mMax[i] = new J3DTLVertex();
      mMin[i].x = Integer.MAX_VALUE;
      mMax[i].x = -Integer.MAX_VALUE;
    }
    setPers(mPers);

  }

  /**
   * Averages two colours channel by channel and forces full alpha. For 0xFFFFFFFF and 0xFF606060
   * each channel is (255 + 96) / 2 = 175, which gives 0xFFAFAFAF.
   */
  private int getBlend(int r, int l) {
    return 0xFF000000 | (((((r >> 16) & 0x000000FF) + ((l >> 16) & 0x000000FF)) / 2) << 16) |
      (((((r >> 8) & 0x000000FF) + ((l >> 8) & 0x000000FF)) / 2) << 8) |      (((r & 0x000000FF) + (l & 0x000000FF)) / 2);
  }

  /**
   * Rebuilds mView immediately from the stored position, target and up.
   */
  public void setCameraPosition(float x, float y, float z) {
    mCameraPos.x = x;
    mCameraPos.y = y;
    mCameraPos.z = z;
    mView.view(mCameraPos, mCameraTarget, mCameraUp);
  }

  public void setCameraTarget(float x, float y, float z) {
    mCameraTarget.x = x;
    mCameraTarget.y = y;
    mCameraTarget.z = z;
    mView.view(mCameraPos, mCameraTarget, mCameraUp);
  }

  public void setCameraUp(float x, float y, float z) {
    mCameraUp.x = x;
    mCameraUp.y = y;
    mCameraUp.z = z;
    mView.view(mCameraPos, mCameraTarget, mCameraUp);
  }

  private float mPers = 0;
  /**
   * Composes the projection for the given field of view and height-to-width aspect, the fixed clip
   * volume, and a viewport of BUFFERW * ss_samplegrid by BUFFERH * ss_samplegrid, so transformed
   * coordinates come out in supersampled pixels. It must run again whenever the size or grid
   * changes, which resize and setSample do.
   */
  public void setPers(float pers) {
    mPers = pers;
    J3DMatrix p = new J3DMatrix();
    mProj.initialize();
    p.projection(mPers, (float)BUFFERH / BUFFERW);
    mProj.mult(p);
    p.clip( -1, 1, 2, 2, 100, 4000);
    mProj.mult(p);
    p.viewPort(0, 0, BUFFERW*ss_samplegrid, BUFFERH*ss_samplegrid);
    mProj.mult(p);
  }

  private J3DMatrix mProj = new J3DMatrix();
  private J3DMatrix mView = new J3DMatrix();

  public void setState(int state) {
    mRenderState = state;
  }
  /**
   * Takes effect on the next ss_draw call, which uses it to choose between ss_drawReduct and
   * ss_drawFull.
   */
  public void setReductMode(boolean aFlag){
	ss_reductmode = aFlag;
  }
  
  /**
   * Clamps to 1..5, so setSample(8) gives 5 and setSample(0) gives 1, then rebuilds the projection
   * for the new viewport; the buffers keep their size.
   */
  public void setSample(int gsize){
	  if(gsize<1) gsize = 1;
	  if(5<gsize) gsize = 5;
	  ss_samplegrid = gsize;
	  setPers(mPers);
  }
  public int getSample(){ return ss_samplegrid; }
  public int getState() {
    return mRenderState;
  }

  /**
   * The direction is normalized here, so lighting and translateLighting use it as stored.
   */
  public void setLight(float dx, float dy, float dz, int diffuse, int ambient) {
    mLight.x = dx;
    mLight.y = dy;
    mLight.z = dz;
    mLight.normalize();
    mDifColor = diffuse;
    mAmbColor = ambient;
  }

  /**
   * Returns a flat colour for a normal. The dot with the light is remapped to dot * 0.9 + 0.1; if
   * that factor is positive, each channel is diffuse times the factor plus ambient, capped at 255,
   * and otherwise the colour is the ambient one. With dot 0.5 the factor is 0.55, so a diffuse red
   * of 255 and ambient 0x40 give 140 + 64 = 204, always with full alpha.
   */
  private int lighting(J3DVector normal) {
    float ambient = 0.1f;
    float nl = 1 - ambient;
    float dot = (float)normal.dotProduct(mLight) * nl + ambient;
    int col;
    if (dot > 0) {
      int r = (int) ( ( (mDifColor >> 16) & 0xFF) * dot) + ( (mAmbColor >> 16) & 0xFF);
      int g = (int) ( ( (mDifColor >> 8) & 0xFF) * dot) + ( (mAmbColor >> 8) & 0xFF);
      int b = (int) ( (mDifColor & 0xFF) * dot) + (mAmbColor & 0xFF);
      if (r > 255) {
        r = 255;
      }
      if (g > 255) {
        g = 255;
      }
      if (b > 255) {
        b = 255;
      }
      col = (r << 16) | (g << 8) | b;
    } else {
      col = mAmbColor;
    }
    return col | 0xFF000000;
  }

  /**
   * mMaster is rebuilt from view and projection on every call, and each primitive is drawn offset
   * by its object's position.
   */
  private void drawObjects(Vector targ) {
    mLineMode = false;
    mMaster.initialize();
    mMaster.mult(mView);
    mMaster.mult(mProj);
    for (int i = 0; i < targ.size(); i++) {
      J3DObject jobj = (J3DObject)targ.elementAt(i);
      Vector pmtv = jobj.getPrimitives();      
      for (int j = 0; j < pmtv.size(); j++) {
        J3DPrimitive jpmv = (J3DPrimitive)pmtv.elementAt(j);
        drawPrimitive(jpmv, jobj.mPosX, jobj.mPosY, jobj.mPosZ);
      }
    }
  }
 
  /**
   * Groups the queue into chains, sorts the chains from far to near and draws them. A primitive
   * carrying STATE_STENCIL links to the next queued one, so a run of stencil primitives plus the
   * first non-stencil one after them form a chain drawn in queue order. The chain's sort key is
   * the largest vertex depth of its first member.
   */
  private void drawAlphaPrimitives() {
    int nmax = 0;
    J3DPrimitive[] buff = mPmvBuffer;
    J3DPrimitive head = mAlphaPmv[0];

    for (int i = 0; i < mAlphaPmvCount; i++) {
      // Guards the read of mAlphaPmv[i + 1] below.
      if(i+1 >= mMaxAlphaPmvSize){ mLog.info("The 'alpha array' isn't enough."); break; }
      if ( (mAlphaPmv[i].att & STATE_STENCIL) == 0) {
        mAlphaPmv[i].next = null;
        buff[nmax++] = head;
        head.z = 0;
        for (int j = 0; j < head.tvtx.length; j++) {
          if (head.z < head.tvtx[j].z) {
            head.z = head.tvtx[j].z;
          }
        }
        head = mAlphaPmv[i+1];
      } else {
        mAlphaPmv[i].next = mAlphaPmv[i+1];
      }
    }

    // ソート
    int g = 1;
    // Shell sort, descending by z, with gaps from 1, 4, 13, 40 starting at the first one not below
    // nmax / 9. For 100 chains nmax / 9 is 11, so the gaps are 13, 4, 1. The final gap-1 pass is a
    // full insertion sort, so the result is ordered by z, and because larger z is farther, drawing
    // runs back to front.
    while (g < nmax/9) {
      g = 3*g+1;        // 間隔列 g=3*g+1
    }
    while (g > 0) {
      for (int i = g; i < nmax; i += g) { // 間隔ｇで操作
		if(i>=mMaxAlphaPmvSize){ mLog.info("The 'alpha array' isn't enough."); break; }
        for (int j = i; j >= g; j -= g) { // 挿入ソート
          if (buff[j - g].z < buff[j].z) {
            J3DPrimitive t = buff[j];
            buff[j] = buff[j - g];
            buff[j - g] = t;
          } else {
            break;
          }
        }
      }
      g /= 3;
    }

    // Each chain is followed through next until null, so its members are drawn one after another.
    for (int i = 0; i < nmax; i++) {
      J3DPrimitive jpmv = buff[i];
      do {
        drawAlphaPolygon(jpmv, jpmv.tvtx, jpmv.tvtx.length);
        jpmv = jpmv.next;
      }	while(jpmv!=null);
    }
    // Emptying the queue here keeps this pass's primitives out of the next pass.
    mAlphaPmvCount = 0;
  }

  /**
   * Adds the object position to each vertex, transforms it by mMaster, and clips the polygon
   * against the near plane z = 1 and the four edges of the supersampled screen. Opaque back faces
   * are then culled, and the polygon is filled, queued or outlined. A clip stage runs only for
   * sides flagged in att; each turns the ring in vtx1 into a new ring in vtx2, taking new vertices
   * from buf.
   */
  private void drawPrimitive(J3DPrimitive pmv, float x, float y, float z) {
    J3DMatrix ms = mMaster;  // ローカルを使う
    J3DVertex[] vtx1 = mVertexBuf1;
    J3DVertex[] vtx2 = mVertexBuf2;
    J3DVertex[] buf = mVertexBuf;
    int vtxcount = 0;
    int bufcount = 0;

    float minx = 0;
    float maxx = BUFFERW*ss_samplegrid;
    float miny = 0;
    float maxy = BUFFERH*ss_samplegrid;
    // Texture coordinates are scaled into texel units by the texture size; untextured primitives
    // get 0.
    float w = pmv.tex != null ? pmv.tex.w : 0;
    float h = pmv.tex != null ? pmv.tex.h : 0;

    // 頂点変換とクリップ判定
    int att = 0;
    for (int i = 0; i < pmv.vtx.length; i++) {
      J3DVertex vv = buf[bufcount++];
      J3DVertex vo = pmv.vtx[i];
      float vx = vo.x + x;
      float vy = vo.y + y;
      float vz = vo.z + z;
      // vv.z is the transformed depth. x and y are divided by it for perspective, with y negated.
      // u and v are also multiplied by 1/z so they interpolate linearly on screen and can be
      // divided back per pixel.
      vv.z = (float)(ms.m03 * vx + ms.m13 * vy + ms.m23 * vz + ms.m33);
      vv.w = 1 / (vv.z);
      vv.x = (float)( (ms.m00 * vx + ms.m10 * vy + ms.m20 * vz + ms.m30) * vv.w);
      vv.y = (float)( (ms.m01 * vx + ms.m11 * vy + ms.m21 * vz + ms.m31) * -vv.w);
      vv.u = vo.u*w * vv.w;
      vv.v = vo.v*h * vv.w;
      vv.edge = vo.edge;
      // att collects outcodes: 1 left of 0, 2 right of maxx, 4 above 0, 8 below maxy, 16 in front
      // of the near plane.
      if (vv.x < minx) att |= 1;
      else if(vv.x > maxx) att |= 2;
      if (vv.y < miny) att |= 4;
      else if(vv.y > maxy) att |= 8;
      if (vv.z < 1) att |= 16;
      vtx2[vtxcount++] = vv;
    }

    // z<1（画面｛奥行き｝クリップ）されるポリゴン用の頂点追加
    // 手前側の頂点から線分は伸びることはないだろうから　ここで
    // z<1での線分を作り　それをクリッピングする。
    if ( (att & 16) != 0) {
      // Near clipping must come first, because it reads pmv.vtx at the same index as vtx1, which
      // only matches while vtx1 is still the untouched input ring.
      J3DVertex[] temp = vtx1;
      vtx1 = vtx2;
      vtx2 = temp;
      int n = vtxcount;
      vtxcount = 0;
      for (int i = 0; i < n; i++) {
        J3DVertex a = vtx1[i];
        J3DVertex b = vtx1[ (i + 1) % n];
        if (a.z >= 1) { // z=1 の平面より手前の頂点のみを残存させる
          vtx2[vtxcount++] = a;
        }
        if ( ( (a.z >= 1) && (b.z < 1)) || ( (a.z < 1) && (b.z >= 1))) {
          // 「残存」ー「消滅」でエッジがクリップされる場合
          // z=1 <=> v.z=a.z+(b.z-a.z)*t
          // 上記のような平面と直線の交点を算出する。
          J3DVertex a1 = pmv.vtx[i];
          J3DVertex b1 = pmv.vtx[ (i + 1) % pmv.vtx.length];
          // t is where depth reaches 1 along the edge: with a.z = 5 and b.z = -3, t = 4 / 8 = 0.5.
          // The point is rebuilt in model space and transformed again.
          float t = (a.z-1) / (a.z-b.z);
          float _x = a1.x + x + t * (b1.x - a1.x);
          float _y = a1.y + y + t * (b1.y - a1.y);
          float _z = a1.z + z + t * (b1.z - a1.z);
          float _u = a1.u + t * (b1.u - a1.u); // テクスチャ座標はＺ通りでないのでそのまま
          float _v = a1.v + t * (b1.v - a1.v);

		  J3DVertex c = buf[bufcount++];
		  // テクスチャ座標はそのまんまＵＶ
		  c.x = (float)(ms.m00 * _x + ms.m10 * _y + ms.m20 * _z + ms.m30);
          c.y = (float) -(ms.m01 * _x + ms.m11 * _y + ms.m21 * _z + ms.m31);
          // At the plane the depth is 1, so 1/z is 1 and x and y need no division.
          c.z = 1;
		  c.w = 1;
		  c.u = _u*w;
		  c.v = _v*h;

          // The new vertex may lie off screen, so its outcodes are added to trigger the later
          // stages.
          if(c.x < minx) att |= 1;
          else if(c.x > maxx) att |= 2;
          if(c.y < miny) att |= 4;
          else if(c.y > maxy) att |= 8;
          vtx2[vtxcount++] = c;
        }
      }
      // Fewer than 3 vertices left means no part of the polygon is in front of the plane.
      if (vtxcount < 3) {
        return;
      }
    }

    if ( (att & 1) != 0) { // ｘ＜０（画面クリップ）されるポリゴン用の頂点追加
      // Left edge: vertices at or right of minx survive, and each crossing edge adds a vertex on x
      // = minx. Depth, 1/z and the already divided u and v are interpolated linearly.
      J3DVertex[] temp = vtx1;
      vtx1 = vtx2;
      vtx2 = temp;
      int n = vtxcount;
      vtxcount = 0;
      for (int i = 0; i < n; i++) {
        J3DVertex a = vtx1[i];
        J3DVertex b = vtx1[ (i + 1) % n];
        if (a.x >= minx) {
          vtx2[vtxcount++] = a;
        }
        if ( ( (a.x >= minx) && (b.x < minx)) || ( (a.x < minx) && (b.x >= minx))) {
          float t = (a.x-minx) / (a.x-b.x);
          J3DVertex c = buf[bufcount++];
          c.x = minx;
          c.y = a.y + t * (b.y - a.y);
          c.z = a.z + t * (b.z - a.z);
          c.w = a.w + t * (b.w - a.w);
          c.u = a.u + t * (b.u - a.u);
          c.v = a.v + t * (b.v - a.v);
          if(c.x > maxx) att |= 2;
          if(c.y < miny) att |= 4;
          else if(c.y > maxy) att |= 8;
          vtx2[vtxcount++] = c;
        }
      }
      if (vtxcount < 3) {
        return;
      }
    }

    if ( (att & 2) != 0) { // ｘ＞maxx（画面クリップ）されるポリゴン用の頂点追加
      J3DVertex[] temp = vtx1;
      vtx1 = vtx2;
      vtx2 = temp;
      int n = vtxcount;
      vtxcount = 0;
      for (int i = 0; i < n; i++) {
        J3DVertex a = vtx1[i];
        J3DVertex b = vtx1[ (i + 1) % n];
        if (a.x < maxx) {
          vtx2[vtxcount++] = a;
        }
        if ( ( (a.x < maxx) && (b.x >= maxx)) || ( (a.x >= maxx) && (b.x < maxx))) {
          float t = (a.x-maxx) / (a.x-b.x);
          J3DVertex c = buf[bufcount++];
          // The new vertex sits one unit inside the right edge, so after division by the grid its
          // column stays below BUFFERW.
          c.x = maxx - 1;
          c.y = a.y + t * (b.y - a.y);
          c.z = a.z + t * (b.z - a.z);
          c.w = a.w + t * (b.w - a.w);
          c.u = a.u + t * (b.u - a.u);
          c.v = a.v + t * (b.v - a.v);
          if(c.y < miny) att |= 4;
          else if(c.y > maxy) att |= 8;
          vtx2[vtxcount++] = c;
        }
      }
      if (vtxcount < 3) {
        return;
      }
    }

    if ( (att & 4) != 0) { // ｙ＜０（画面クリップ）されるポリゴン用の頂点追加
      // The top and bottom stages repeat the scheme on y; the bottom one places new vertices one
      // unit inside maxy.
      J3DVertex[] temp = vtx1;
      vtx1 = vtx2;
      vtx2 = temp;
      int n = vtxcount;
      vtxcount = 0;
      for (int i = 0; i < n; i++) {
        J3DVertex a = vtx1[i];
        J3DVertex b = vtx1[ (i + 1) % n];
        if (a.y >= miny) {
          vtx2[vtxcount++] = a;
        }
        if ( ( (a.y >= miny) && (b.y < miny)) || ( (a.y < miny) && (b.y >= miny))) {
          float t = (a.y-miny) / (a.y-b.y);
          J3DVertex c = buf[bufcount++];
          c.x = a.x + t * (b.x - a.x);
          c.y = miny;
          c.z = a.z + t * (b.z - a.z);
          c.w = a.w + t * (b.w - a.w);
          c.u = a.u + t * (b.u - a.u);
          c.v = a.v + t * (b.v - a.v);
          if(c.y > maxy) att |= 8;
          vtx2[vtxcount++] = c;
        }
      }
      if (vtxcount < 3) {
        return;
      }
    }

    if  ( (att & 8) != 0) { // ｙ＞maxy（画面クリップ）されるポリゴン用の頂点追加
      J3DVertex[] temp = vtx1;
      vtx1 = vtx2;
      vtx2 = temp;
      int n = vtxcount;
      vtxcount = 0;
      for (int i = 0; i < n; i++) {
        J3DVertex a = vtx1[i];
        J3DVertex b = vtx1[ (i + 1) % n];
        if (a.y < maxy) {
          vtx2[vtxcount++] = a;
        }
        if ( ( (a.y < maxy) && (b.y >= maxy)) || ( (a.y >= maxy) && (b.y < maxy))) {
          float t = (a.y-maxy) / (a.y-b.y);
          J3DVertex c = buf[bufcount++];
          c.x = a.x + t * (b.x - a.x);
          c.y = maxy - 1;
          c.z = a.z + t * (b.z - a.z);
          c.w = a.w + t * (b.w - a.w);
          c.u = a.u + t * (b.u - a.u);
          c.v = a.v + t * (b.v - a.v);
          vtx2[vtxcount++] = c;
        }
      }
    } // if ( (att & 8) != 0)

    // The bottom stage has no early exit of its own, so this check covers it as well as polygons
    // that needed no clipping.
    if (vtxcount < 3) {
      return;
    }

        // 背面カウリング処理
    // ２Ｄだから面積の正負でもできる
    if ( ( (pmv.att & ATT_ALPHABLEND) == 0) && (culling(vtx2, vtxcount))) {
      // Translucent primitives skip the back-face test, so both of their sides are drawn.
      return;
    }
        // Fills unless STATE_LINE is set or both reduced mode and ss_reductline are on; those
        // cases take the outline branch at the end.
        if((mRenderState &STATE_LINE) == 0 && (ss_reductline == false || ss_reductmode==false)){
        if ( (pmv.att & ATT_ALPHABLEND) != 0) {
          // Translucent primitives get their own vertex array because drawAlphaPrimitives draws
          // them later, after other polygons have reused mTLVertex. A new array is allocated on
          // every pass.
          pmv.tvtx = new J3DTLVertex[vtxcount];
          for (int i = 0; i < vtxcount; i++) {
            J3DTLVertex t = new J3DTLVertex();
            J3DVertex vtx2i = vtx2[i];
            // x = 12.5 becomes 819200 in 16.16 fixed point.
            t.x = (int) (vtx2i.x * XPBASE);
            t.y = (int) (vtx2i.y * XPBASE);
            // w = 0.5 gives 0x08000000, and the XOR yields 0x07FFFFFF; w = 0.25 yields 0x0BFFFFFF.
            // A farther vertex therefore gets the larger value, which matches the depth test that
            // keeps the smaller.
            t.z = ( (int) (vtx2i.w * 0x10000000)) ^ 0xfffffff; // 1/w から奥行き値を作る
            t.w = vtx2i.w;
            t.u = vtx2i.u;
            t.v = vtx2i.v;
            t.edge = vtx2i.edge;

            pmv.tvtx[i] = t;
            translateLighting(pmv, vtx2i, t);
          }
          // When the queue is full the primitive is dropped for this pass and logged.
          if(mAlphaPmvCount < mMaxAlphaPmvSize) mAlphaPmv[mAlphaPmvCount++] = pmv;
		  else mLog.info("The 'alpha array' isn't enough.");
        } else { // 不透過属性
          for (int i = 0; i < vtxcount; i++) {
            // Opaque polygons are drawn at once, so the shared mTLVertex scratch is enough.
            J3DTLVertex t = mTLVertex[i];
            J3DVertex vtx2i = vtx2[i];
            t.x = (int) (vtx2i.x * XPBASE);
            t.y = (int) (vtx2i.y * XPBASE);
            t.z = ( (int) (vtx2i.w * 0x10000000)) ^ 0xfffffff; // 1/w から奥行き値を作る
            t.w = vtx2i.w;
            t.u = vtx2i.u;
            t.v = vtx2i.v;
            t.edge = vtx2i.edge;
            translateLighting(pmv, vtx2i, t);
          }
          // In wire passes only edges are drawn, over the colours already filled.
          if (mLineMode) { // 線描なら線のみ描く
            drawWire(pmv, mTLVertex, vtxcount);
          } else {
            drawPolygon(pmv, mTLVertex, vtxcount);
          }
        } // if ((pmv.att & ATT_ALPHABLEND) != 0) {
        }else{
          // Outline branch: supersampled coordinates are divided down to output pixels and drawn
          // in light grey with no depth test.
          int[] xxx = new int[vtxcount];
          int[] yyy = new int[vtxcount];
          for(int i=0; i<vtxcount; i++){
			  xxx[i] = (int)(vtx2[i].x/ss_samplegrid);
			  yyy[i] = (int)(vtx2[i].y/ss_samplegrid);
		  }
	      ss_drawPolygon(xxx, yyy, Color.LIGHT_GRAY, vtxcount);
		}
  }

  // 光源　→　頂点カラー
  private void translateLighting(J3DPrimitive pmv, J3DVertex v1, J3DTLVertex v2) {
    // 頂点法線ベクトルは未使用

    // カメラ向きベクトル
    double x = mCameraPos.x - mCameraTarget.x;
    double y = mCameraPos.y - mCameraTarget.y;
    double z = mCameraPos.z - mCameraTarget.z;
    nn.set(x, y, z);
    nn.normalize();
    x = nn.x;
    y = nn.y;
    z = nn.z;

    // diffuse
    double d = mLight.dotProduct(pmv.normal);
    int r = (int) ( ( (mDifColor >> 16) & 0xFF) * d) +
      ( (mAmbColor >> 16) & 0xFF);
    int g = (int) ( ( (mDifColor >> 8) & 0xFF) * d) + ( (mAmbColor >> 8) & 0xFF);
    int b = (int) ( (mDifColor & 0xFF) * d) + (mAmbColor & 0xFF);
    if (r < 0) {
      r = 0;
    }
    if (g < 0) {
      g = 0;
    }
    if (b < 0) {
      b = 0;
    }
    if (r > 255) {
      r = 255;
    }
    if (g > 255) {
      g = 255;
    }
    if (b > 255) {
      b = 255;
    }

    // specular
    // The reflection below uses this fixed direction. The camera direction, taken from the
    // current camera, enters only through ll.
    J3DVector nl = new J3DVector(0, 0, 1);

    nn.set(pmv.normal.x, pmv.normal.y, pmv.normal.z);
    nn.normalize();
    // nn becomes the normalized 2 d n - (0, 0, 1), where d is the light dot product above.
    nn.x = 2 * (nn.x * d) - nl.x;
    nn.y = 2 * (nn.y * d) - nl.y;
    nn.z = 2 * (nn.z * d) - nl.z;
    nn.normalize();

    // カメラ反射（視線）ベクトル
    J3DVector ll = new J3DVector(x, y, z);
    ll.normalize();
    d = nn.dotProduct(ll);
    int sr;
    int sg;
    int sb;
    // The specular term is the fourth power of the dot with the camera direction, scaled to 16.16
    // fixed point. A dot of 1 gives 0.2 * 255 * 65535 = 3342285, which the span loops shift down
    // by 16 to 50.
    if (d > 0) {
      // 指数関数で　分離感を出す
      d *= d;
      d *= d;
      sr = (int) (d * 0.20 * 255 * 65535);
      sg = (int) (d * 0.20 * 255 * 65535);
      sb = (int) (d * 0.20 * 255 * 65535);
    } else {
      sr = 0;
      sg = 0;
      sb = 0;
    }

    v2.r = r;
    v2.g = g;
    v2.b = b;
    v2.sr = sr;
    v2.sg = sg;
    v2.sb = sb;
  }

  /**
   * Reports a back face only when every fan triangle from vertex 0 has a positive cross product; a
   * zero or negative one, including a degenerate triangle, keeps the polygon. For (0,0), (10,0),
   * (0,10) the product is 10 * 10 - 0 * 0 = 100, so that triangle is culled.
   */
  private boolean culling(J3DVertex[] vtx, int n) {
    for (int i = 2; i < n; i++) {
      // (B-A)×(C-A) が全て正なら裏面
      float sin = (vtx[i - 1].x - vtx[0].x) * (vtx[i].y - vtx[0].y) -
        (vtx[i - 1].y - vtx[0].y) * (vtx[i].x - vtx[0].x);
      if (sin <= 0) {
        return false;
      }

    }
    return true;
  }

  private J3DVertex[] mVertexBuf;
  private J3DVertex[] mVertexBuf1;
  private J3DVertex[] mVertexBuf2;
  private J3DTLVertex[] mTLVertex;
  /**
   * Scans each edge of the closed polygon into mMin and mMax for the output rows of the current
   * sub-sample, then fills each non-empty row span by the mode's rule. Each case then restores the
   * row's sentinels. mode is the render state ORed with the primitive's flags and cut to the low
   * byte, and a missing texture clears the texture bit.
   */
  private void drawPolygon(J3DPrimitive pmv, J3DTLVertex[] vtx, int n) {
    int mode = (mRenderState | pmv.att) & 0xFF;
    if (pmv.tex == null) {
      mode &= ~STATE_TEXTURE;
    }
    for (int i = 0; i < n - 1; i++) {
      scanEdge(vtx[i], vtx[i + 1], mode);
    }
    scanEdge(vtx[n - 1], vtx[0], mode);

    int ll = 0;
    int[] zb = ss_zbuffer;
    int[] gb = ss_current;

    switch (mode) {

      case 0:
      case STATE_LIGHTING : {
        for (int i = 0; i < this.BUFFERH; i++, ll += BUFFERW) {
          // Reduced mode fills only odd rows, and scanEdge never writes even rows in that mode, so
          // skipping them leaves their sentinels in place.
          if (ss_reductmode && (i % 2) == 0){ continue; }        
          if (mMin[i].x == Integer.MAX_VALUE) {
            continue;  // 処理無し
          }

          J3DTLVertex vmin = mMin[i];
          J3DTLVertex vmax = mMax[i];
          // Row width; a zero-width row draws nothing but is still reset below.
          int l = vmax.x - vmin.x;
          if (l > 0) {
            // 拡散
            int pr = (vmax.r - vmin.r) / l;
            int pg = (vmax.g - vmin.g) / l;
            int pb = (vmax.b - vmin.b) / l;
            // 鏡面反射
            int psr = (vmax.sr - vmin.sr) / l;
            int psg = (vmax.sg - vmin.sg) / l;
            int psb = (vmax.sb - vmin.sb) / l;
            
            int r = vmin.r;
            int g = vmin.g;
            int b = vmin.b;
            int sr = vmin.sr;
            int sg = vmin.sg;
            int sb = vmin.sb;
            int i0 = 0;
            // Adding the row start turns span x values into buffer indices.
            vmin.x += ll;
            vmax.x += ll;
            for (int x = vmin.x; x < vmax.x; x++, i0++, r += pr, g += pg,
                 b += pb, sr += psr, sg += psg, sb += psb) {
              // Depth is recomputed from the pixel index at each step instead of accumulated, so
              // an integer step truncated once does not drift across the span.
              int z = vmin.z + i0 * (vmax.z - vmin.z) / l;
              // Smaller depth wins. A stencil-marked entry is negative, so the test fails and the
              // else branch clears the mark; the first later polygon reaching that pixel is
              // rejected.
              if (zb[x] > z) {
                // 属性をチェック
                int col;
                if(ss_shadecolor == true){
                  // テクスチャ×ライト
                  int tc = pmv.color;
                  // Lit colour times primitive colour, per channel: r 200 with colour 128 gives
                  // 200 * 128 >> 8 = 100. A specular 16.16 value of 3342285 then adds 50, for 150.
                  int trr = ( (r & 0xFF) * ( (tc >> 16) & 0xFF)) >> 8;
                  int trg = ( (g & 0xFF) * ( (tc >> 8) & 0xFF)) >> 8;
                  int trb = ( (b & 0xFF) * (tc & 0xFF)) >> 8;

                  // 光沢
                  trr += (sr >> 16);
                  trg += (sg >> 16);
                  trb += (sb >> 16);
                  if (trr > 255) {
                    trr = 255;
                  }
                  if (trg > 255) {
                    trg = 255;
                  }
                  if (trb > 255) {
                    trb = 255;
                  }
                  col = (trr << 16) | (trg << 8) | trb | 0xFF000000;
                }else{
                  col = BGCOLOR;
                }
                gb[x] = col;
                zb[x] = z;
              } else {
                zb[x] &= 0x7FFFFFFF;
              } // if(zb[x]>z)
            } // for(int x=vmin.x;
          } // if(l>0){
          // Sentinels are restored so the next polygon starts with an empty row.
          vmin.x = Integer.MAX_VALUE; // 0x7FFFFFFF
          vmax.x = -Integer.MAX_VALUE; // 0x80000000 (-0x80000000)はオーバーフロー
        } // for(int i=0;
        break;
      } // case STATE_LIGHTING :
      case STATE_LIGHTING | STATE_TEXTURE: {
        // Texture lookups wrap by masking, which repeats correctly only when width and height are
        // powers of two and shift is the base-2 log of the width.
        int[] tex = pmv.tex.buf;
        int texWM = pmv.tex.w - 1;
        int texHM = pmv.tex.h - 1;
        int texS = pmv.tex.shift;
        for (int i = 0; i < this.BUFFERH; i++, ll += BUFFERW) {
          if (ss_reductmode && (i % 2) == 0){ continue; }         
          if (mMin[i].x == Integer.MAX_VALUE) {
            continue;  // 処理無し
          }
          J3DTLVertex vmin = mMin[i];
          J3DTLVertex vmax = mMax[i];
          int l = vmax.x - vmin.x;
          if (l > 0) {
            // 拡散
            int pr = (vmax.r - vmin.r) / l;
            int pg = (vmax.g - vmin.g) / l;
            int pb = (vmax.b - vmin.b) / l;
			int r = vmin.r;
			int g = vmin.g;
			int b = vmin.b;
            // 鏡面反射
            int psr = (vmax.sr - vmin.sr) / l;
            int psg = (vmax.sg - vmin.sg) / l;
            int psb = (vmax.sb - vmin.sb) / l;
			int sr = vmin.sr;
			int sg = vmin.sg;
			int sb = vmin.sb;
            //
            float pu = (vmax.u - vmin.u) / l;
            float pv = (vmax.v - vmin.v) / l;
            float pw = (vmax.w - vmin.w) / l;
            float u = vmin.u;
            float v = vmin.v;
            float w = vmin.w;
            vmin.x += ll;
            vmax.x += ll;
            int i0 = 0;
            for (int x = vmin.x; x < vmax.x; x++, u += pu, v += pv, w += pw, i0++) {
              int z = vmin.z + i0 * (vmax.z - vmin.z) / l;
              if (zb[x] > z) {
                // u, v and w were interpolated after division by depth; dividing by the
                // interpolated w restores perspective-correct texel coordinates.
                double w1 = 1.0f/w;
                int tu = (int) (u * w1);
                int tv = (int) (v * w1);
                int col;
                if(ss_shadecolor == true){
                  int tc = tex [ (tu & texWM) | ( (tv & texHM) << texS)];
                  int trr = (r & 0xff) * ((tc>>16)&0xff) >> 8;
                  int trg = (g & 0xff) * ((tc>>8)&0xff) >> 8;
                  int trb = (b & 0xff) * (tc&0xff) >> 8;
                  trr += (sr>>16);
                  trg += (sg>>16);
                  trb += (sb>>16);
                  if(trr>255) trr = 255;
                  if(trg>255) trg = 255;
                  if(trb>255) trb = 255;
                  col = trr<<16|trg<<8|trb|0xFF000000;
                }else{
                  col = BGCOLOR;
                }
                gb[x] = col;
                zb[x] = z;
              } else {
                zb[x] &= 0x7FFFFFFF;
              }
              // Colour steps advance at the end of the body, on both branches of the depth test.
              r += pr;
              g += pg;
              b += pb;
              sr += psr;
              sg += psg;
              sb += psb;
            } // for(int x=vmin.x;
          }
          vmin.x = Integer.MAX_VALUE; // 0x7FFFFFFF
          vmax.x = -Integer.MAX_VALUE; // 0x80000000 (-0x80000000)はオーバーフロー
        } // for(int i=0;
        break;
      } // case STATE_LIGHTING | STATE_TEXTURE :
      case STATE_TEXTURE : {
        int[] tex = pmv.tex.buf;
        int texWM = pmv.tex.w - 1;
        int texHM = pmv.tex.h - 1;
        int texS = pmv.tex.shift;
        for (int i = 0; i < this.BUFFERH; i++, ll += BUFFERW) {
          if (ss_reductmode && (i % 2) == 0){ continue; }        
          if (mMin[i].x == Integer.MAX_VALUE) {
            continue;  // 処理無し
          }
          J3DTLVertex vmin = mMin[i];
          J3DTLVertex vmax = mMax[i];
          int l = vmax.x - vmin.x;
          if (l > 0) {
            float pu = (vmax.u - vmin.u) / l;
            float pv = (vmax.v - vmin.v) / l;
            float pw = (vmax.w - vmin.w) / l;
            float u = vmin.u;
            float v = vmin.v;
            float w = vmin.w;
            vmin.x += ll;
            vmax.x += ll;
            int i0 = 0;
            for (int x = vmin.x; x < vmax.x; x++, i0++) {
              int z = vmin.z + i0 * (vmax.z - vmin.z) / l;
              if (zb[x] > z) {
                double w1 = 1.0f/w;
                int tu = (int) (u * w1);
                int tv = (int) (v * w1);
                int col;
                if(ss_shadecolor == true){
                  // Unlit texture: the texel is written as is, including its alpha byte.
                  col = tex [ (tu & texWM) | ( (tv & texHM) << texS)];
                }else{
                  col = BGCOLOR;
                }
                gb[x] = col;
                zb[x] = z;
              } else {
                zb[x] &= 0x7FFFFFFF;
              }
              u += pu;
              v += pv;
              w += pw;
            } // for(int x=vmin.x;
          }
          vmin.x = Integer.MAX_VALUE; // 0x7FFFFFFF
          vmax.x = -Integer.MAX_VALUE; // 0x80000000 (-0x80000000)はオーバーフロー
        } // for(int i=0;
        break;
      } // case STATE_TEXTURE :
      case STATE_STENCIL:
      case STATE_STENCIL | STATE_LIGHTING:
      case STATE_STENCIL | STATE_TEXTURE:
      case STATE_STENCIL | STATE_TEXTURE | STATE_LIGHTING:
	  {
        // Stencil polygons only mark the depth entries of their span, with no depth test and no
        // colour.
        for (int i = 0; i < this.BUFFERH; i++, ll += BUFFERW) {
          if(ss_reductmode && (i%2)==0){ continue; }    
          if (mMin[i].x == Integer.MAX_VALUE) {
            continue;  // 処理無し
          }
          J3DTLVertex vmin = mMin[i];
          J3DTLVertex vmax = mMax[i];
          int l = vmax.x - vmin.x;
          if (l > 0) {
            vmin.x += ll;
            vmax.x += ll;
            int i0 = 0;
            for (int x = vmin.x; x < vmax.x; x++, i0++) {
			  zb[x] |= 0x80000000;
            } // for(int x=vmin.x;
          }
          vmin.x = Integer.MAX_VALUE; // 0x7FFFFFFF
          vmax.x = -Integer.MAX_VALUE; // 0x80000000 (-0x80000000)はオーバーフロー
        } // for(int i=0;
        break;
      } // case STATE_STENCIL :
    } // switch (mode)
  }

  private void drawWirePolygon(J3DPrimitive pmv, J3DTLVertex[] vtx, int n) {
  }

  /**
   * Blends a queued translucent polygon into the colour buffer with the same scan-and-span scheme
   * as drawPolygon, and draws nothing when shading is off. Its mode may also carry the shadow or
   * highlight bit, each of which selects its own case.
   */
  private void drawAlphaPolygon(J3DPrimitive pmv, J3DTLVertex[] vtx, int n) {
	if(ss_shadecolor == false) return;
    int mode = (mRenderState | pmv.att) & 0xFF;
    if (pmv.tex == null) {
      mode &= ~STATE_TEXTURE;
    }

    for (int i = 0; i < n - 1; i++) {
      scanEdge(vtx[i], vtx[i + 1], mode);
    }
    scanEdge(vtx[n - 1], vtx[0], mode);

    int ll = 0;
    int[] zb = ss_zbuffer;
    int[] gb = ss_current;

    switch (mode) {
      case 0:
      case STATE_LIGHTING : {
        // テクスチャなし
        int c = pmv.color;
        int col0 = c;
        if ( (mode & STATE_LIGHTING) != 0) {
          col0 = ( (c >> 16) & 0xff) * ( (pmv.light >> 16) & 0xff) >> 8 << 16 |
            ( (c >> 8) & 0xff) * ( (pmv.light >> 8) & 0xff) >> 8 << 8 |
            ( (c) & 0xff) * ( (pmv.light) & 0xff) >> 8 | 0xFF000000;
        }
        // pa is half the alpha, used as a weight out of 128. Alpha 128 gives 64, so a source of
        // 200 over a destination of 100 becomes ((200 - 100) * 64 >> 7) + 100 = 150.
        int pa = pmv.alpha / 2;

        for (int i = 0; i < this.BUFFERH; i++, ll += BUFFERW) {
          if (ss_reductmode && (i % 2) == 0){ continue; }        
          if (mMin[i].x == Integer.MAX_VALUE) {
            continue;  // 処理無し
          }

          J3DTLVertex vmin = mMin[i];
          J3DTLVertex vmax = mMax[i];
          int l = vmax.x - vmin.x;
          if (l > 0) {
            // 拡散
            int pz = (vmax.z - vmin.z) / l;
            int z = vmin.z;
            int pr = (vmax.r - vmin.r) / l;
            int pg = (vmax.g - vmin.g) / l;
            int pb = (vmax.b - vmin.b) / l;
            int r = vmin.r;
            int g = vmin.g;
            int b = vmin.b;
            // 鏡面反射
            int psr = (vmax.sr - vmin.sr) / l;
            int psg = (vmax.sg - vmin.sg) / l;
            int psb = (vmax.sb - vmin.sb) / l;
            int sr = vmin.sr;
            int sg = vmin.sg;
            int sb = vmin.sb;

            vmin.x += ll;
            vmax.x += ll;
            int i0 = 0;
            for (int x = vmin.x; x < vmax.x;
                 x++, z += pz, r += pr, g += pg, b += pb,
                 sr += psr, sg += psg, sb += psb, i0++) {
              // Depth is tested but not written in this case.
              if (zb[x] > z) {
                int col1 = gb[x];
                int col;
                if(ss_shadecolor == true){
                  // テクスチャ×ライト
                  int cr1 = (col1 >> 16) & 0xFF;
                  int cg1 = (col1 >> 8) & 0xFF;
                  int cb1 = (col1) & 0xFF;

                  int tc = pmv.color;
                  int trr = (( (r & 0xFF) * ( (tc >> 16) & 0xFF)) >> 8) + (sr >> 16);
                  int trg = (( (g & 0xFF) * ( (tc >> 8) & 0xFF)) >> 8) + (sg >> 16);
                  int trb = (( (b & 0xFF) * (tc & 0xFF)) >> 8) + (sb >> 16);
                  trr = ( ( (trr - cr1) * pa) >> 7) + cr1;
                  trg = ( ( (trg - cg1) * pa) >> 7) + cg1;
                  trb = ( ( (trb - cb1) * pa) >> 7) + cb1;
                  // 光沢
                  trr += (sr >> 16);
                  trg += (sg >> 16);
                  trb += (sb >> 16);
                  if (trr > 255) {
                    trr = 255;
                  }
                  if (trg > 255) {
                    trg = 255;
                  }
                  if (trb > 255) {
                    trb = 255;
                  }

                  col = (trr << 16) | (trg << 8) | trb | 0xFF000000;
                }else{
                  col = BGCOLOR;
                }
                gb[x] = col;
              } else {
                zb[x] &= 0x7FFFFFFF;
              } // if(zb[x]>z)
            } // for(int x=vmin.x;
          } // if(l>0){
          vmin.x = Integer.MAX_VALUE; // 0x7FFFFFFF
          vmax.x = -Integer.MAX_VALUE; // 0x80000000 (-0x80000000)はオーバーフロー
        } // for(int i=0;

        break;
      } // case STATE_LIGHTING :
      case STATE_TEXTURE : {
        // テクスチャあり
        int[] tex = pmv.tex.buf;
        int texWM = pmv.tex.w - 1;
        int texHM = pmv.tex.h - 1;
        int texS = pmv.tex.shift;
        // Unlit texture blend: the texel goes over the destination with weight pa, again without
        // writing depth.
        int pa = pmv.alpha / 2;

        int trr;
        int trg;
        int trb;
        for (int i = 0; i < this.BUFFERH; i++, ll += BUFFERW) {
          if (ss_reductmode && (i % 2) == 0){ continue; }        
          if (mMin[i].x == Integer.MAX_VALUE) {
            continue;  // 処理無し
          }
          J3DTLVertex vmin = mMin[i];
          J3DTLVertex vmax = mMax[i];
          int l = vmax.x - vmin.x;
          if (l > 0) {
            int pz = (vmax.z - vmin.z) / l;
            float pu = (vmax.u - vmin.u) / l;
            float pv = (vmax.v - vmin.v) / l;
            float pw = (vmax.w - vmin.w) / l;
            int z = vmin.z;
            float u = vmin.u;
            float v = vmin.v;
            float w = vmin.w;
            vmin.x += ll;
            vmax.x += ll;
            for (int x = vmin.x; x < vmax.x; x++, z += pz, u += pu, v += pv, w += pw) {
              if (zb[x] > z) {
                double w1 = 1.0f/w;
                int tu = (int) (u * w1);
                int tv = (int) (v * w1);
                int col;
                if(ss_shadecolor == true){
                  int tc = tex [ (tu & texWM) | ( (tv & texHM) << texS)];
                  int col1 = gb[x];
                  int cr1 = (col1 >> 16) & 0xFF;
                  int cg1 = (col1 >> 8) & 0xFF;
                  int cb1 = (col1) & 0xFF;
                  trr = ( ( ( (tc >> 16) & 0xFF) - cr1) * pa >> 7) + cr1;
                  trg = ( ( ( (tc >> 8) & 0xFF) - cg1) * pa >> 7) + cg1;
                  trb = ( ( (tc & 0xFF) - cb1) * pa >> 7) + cb1;
                  col = (trr << 16) | (trg << 8) | trb | 0xFF000000;
                }else{
                  col = BGCOLOR;
                }
                gb[x] = col;
              } else {
                zb[x] &= 0x7FFFFFFF;
              } // if(zb[x]>z){
            } // for(int x=vmin.x;
          }
          vmin.x = Integer.MAX_VALUE; // 0x7FFFFFFF
          vmax.x = -Integer.MAX_VALUE; // 0x80000000 (-0x80000000)はオーバーフロー
        } // for(int i=0;
        break;
      } // case STATE_TEXTURE :
      case STATE_LIGHTING | STATE_TEXTURE: {
        int[] tex = pmv.tex.buf;
        int texWM = pmv.tex.w - 1;
        int texHM = pmv.tex.h - 1;
        int texS = pmv.tex.shift;
        int pa = pmv.alpha / 2;
        for (int i = 0; i < this.BUFFERH; i++, ll += BUFFERW) {
          if (ss_reductmode && (i % 2) == 0){ continue; }        
          if (mMin[i].x == Integer.MAX_VALUE) {
            continue;  // 処理無し
          }
          J3DTLVertex vmin = mMin[i];
          J3DTLVertex vmax = mMax[i];
          int l = vmax.x - vmin.x;
          if (l > 0) {
            // 拡散
            int pr = (vmax.r - vmin.r) / l;
            int pg = (vmax.g - vmin.g) / l;
            int pb = (vmax.b - vmin.b) / l;
			int r = vmin.r;
			int g = vmin.g;
			int b = vmin.b;
            // 鏡面反射
            int psr = (vmax.sr - vmin.sr) / l;
            int psg = (vmax.sg - vmin.sg) / l;
            int psb = (vmax.sb - vmin.sb) / l;
			int sr = vmin.sr;
			int sg = vmin.sg;
			int sb = vmin.sb;
            //
            float pu = (vmax.u - vmin.u) / l;
            float pv = (vmax.v - vmin.v) / l;
            float pw = (vmax.w - vmin.w) / l;
            float u = vmin.u;
            float v = vmin.v;
            float w = vmin.w;
            vmin.x += ll;
            vmax.x += ll;
            int i0 = 0;
            for (int x = vmin.x; x < vmax.x; x++, u += pu, v += pv, w += pw, i0++) {
              int z = vmin.z + i0 * (vmax.z - vmin.z) / l;
              if (zb[x] > z) {
                int col1 = gb[x];
                int col;
                if(ss_shadecolor == true){
                  double w1 = 1.0f/w;
                  int tu = (int) (u * w1);
                  int tv = (int) (v * w1);
                  int tc = tex [ (tu & texWM) | ( (tv & texHM) << texS)];
                  // 半透明テクセルは弱く合成
                  int ta = (tc >> 24) & 0xff;
                  // Opaque texels use weight 128 and fully replace the destination; any other
                  // texel uses a quarter of the alpha, so alpha 128 gives 32 out of 128.
                  int pa1 = (ta != 255) ? pa / 2 : 128;
                  int trr = ((r & 0xff) * ( (tc >> 16) & 0xff) >> 8) + (sr >> 16);
                  int trg = ((g & 0xff) * ( (tc >> 8) & 0xff) >> 8) + (sg >> 16);
                  int trb = ((b & 0xff) * (tc & 0xff) >> 8) + (sb >> 16);
                  int cr1 = (col1 >> 16) & 0xFF;
                  int cg1 = (col1 >> 8) & 0xFF;
                  int cb1 = (col1) & 0xFF;
                  trr = ( ( (trr - cr1) * pa1) >> 7) + cr1 + (sr >> 16);
                  trg = ( ( (trg - cg1) * pa1) >> 7) + cg1 + (sg >> 16);
                  trb = ( ( (trb - cb1) * pa1) >> 7) + cb1 + (sb >> 16);
                  if (trr > 255) {
                    trr = 255;
                  }
                  if (trg > 255) {
                    trg = 255;
                  }
                  if (trb > 255) {
                    trb = 255;
                  }
                  col = trr << 16 | trg << 8 | trb | 0xFF000000;
                }else{
                  col = BGCOLOR;
                }
                gb[x] = col;
                // Unlike the other blend cases, this one writes depth.
                zb[x] = z;
              } else {
                zb[x] &= 0x7FFFFFFF;
              }
              r += pr;
              g += pg;
              b += pb;
              sr += psr;
              sg += psg;
              sb += psb;
            } // for(int x=vmin.x;
          }
          vmin.x = Integer.MAX_VALUE; // 0x7FFFFFFF
          vmax.x = -Integer.MAX_VALUE; // 0x80000000 (-0x80000000)はオーバーフロー
        } // for(int i=0;
        break;
      } // case STATE_LIGHTING | STATE_TEXTURE :
      case STATE_STENCIL : {
        for (int i = 0; i < this.BUFFERH; i++, ll += BUFFERW) {
          if (ss_reductmode && (i % 2) == 0){ continue; }        
          if (mMin[i].x == Integer.MAX_VALUE) {
            continue;  // 処理無し
          }
          J3DTLVertex vmin = mMin[i];
          J3DTLVertex vmax = mMax[i];
          int l = vmax.x - vmin.x;
          if (l > 0) {
            vmin.x += ll;
            vmax.x += ll;
            int i0 = 0;
            for (int x = vmin.x; x < vmax.x; x++, i0++) {
              zb[x] |= 0x80000000;
            } // for(int x=vmin.x;
          }
          vmin.x = Integer.MAX_VALUE; // 0x7FFFFFFF
          vmax.x = -Integer.MAX_VALUE; // 0x80000000 (-0x80000000)はオーバーフロー
        } // for(int i=0;
        break;
      } // case STATE_STENCIL :
      case STATE_STENCIL | STATE_LIGHTING :
      case STATE_STENCIL | STATE_TEXTURE :
      case STATE_STENCIL | STATE_TEXTURE | STATE_LIGHTING :
	  {
        for (int i = 0; i < this.BUFFERH; i++, ll += BUFFERW) {
          if (ss_reductmode && (i % 2) == 0){ continue; }        
          if (mMin[i].x == Integer.MAX_VALUE) {
            continue;  // 処理無し
          }
          J3DTLVertex vmin = mMin[i];
          J3DTLVertex vmax = mMax[i];
          int l = vmax.x - vmin.x;
          if (l > 0) {
            vmin.x += ll;
            vmax.x += ll;
            int i0 = 0;
            for (int x = vmin.x; x < vmax.x; x++, i0++) {
              zb[x] |= 0x80000000;
            } // for(int x=vmin.x;
          }
          vmin.x = Integer.MAX_VALUE; // 0x7FFFFFFF
          vmax.x = -Integer.MAX_VALUE; // 0x80000000 (-0x80000000)はオーバーフロー
        } // for(int i=0;
        break;
      } // case STATE_STENCIL | ... :
      case STATE_HILIGHT :
      case STATE_HILIGHT | STATE_TEXTURE :
      case STATE_HILIGHT | STATE_LIGHTING :
      case STATE_HILIGHT | STATE_LIGHTING | STATE_TEXTURE :
      {
        // 単色の加算合成
        int c = pmv.color;

        for (int i = 0; i < this.BUFFERH; i++, ll += BUFFERW) {
          if (ss_reductmode && (i % 2) == 0){ continue; }        
          if (mMin[i].x == Integer.MAX_VALUE) {
            continue;  // 処理無し
          }
          J3DTLVertex vmin = mMin[i];
          J3DTLVertex vmax = mMax[i];
          int l = vmax.x - vmin.x;
          if (l > 0) {
            int pz = (vmax.z - vmin.z) / l;
            int z = vmin.z;
            // The depth test is loosened by twice the per-pixel depth step plus 500, so a
            // highlight still draws up to that margin behind the stored surface. Depth is not
            // written.
            int z2 = Math.abs(pz * 2) + 500;
            vmin.x += ll;
            vmax.x += ll;
            for (int x = vmin.x; x < vmax.x; x++, z += pz) {
              if (zb[x] > z - z2) {
                int col;
                if(ss_shadecolor == true){
                  // 各成分を飽和加算
                  int sum = (c & 0xFEFEFE) + (gb[x] & 0xFEFEFE);
                  int carry = sum & 0x1010100;
                  col = carry - (carry >> 8) | sum | 0xFF000000;
                }else{
                  col = BGCOLOR;
                }
                gb[x] = col;
              } else {
                zb[x] &= 0x7FFFFFFF;
              }
            } // for(int x=vmin.x;
          }
          vmin.x = Integer.MAX_VALUE; // 0x7FFFFFFF
          vmax.x = -Integer.MAX_VALUE; // 0x80000000 (-0x80000000)はオーバーフロー
        } // for(int i=0;
        break;
      } // case STATE_HILIGHT :
      case STATE_SHADOW :
      case STATE_SHADOW | STATE_TEXTURE :
      case STATE_SHADOW | STATE_LIGHTING :
      case STATE_SHADOW | STATE_LIGHTING | STATE_TEXTURE :
      {
        // 単色
        int c = pmv.color;
        int cr = (c >> 16) & 0xFF;
        int cg = (c >> 8) & 0xFF;
        int cb = (c) & 0xFF;
        // pa is the full alpha, used as a weight over 128. Alpha 64 moves a destination channel of
        // 200 toward a colour channel of 0 by (0 - 200) * 64 >> 7 = -100, giving 100. The depth
        // test is loosened as for highlights, with no depth write and no clearing of stencil
        // marks.
        int pa = pmv.alpha;

        for (int i = 0; i < this.BUFFERH; i++, ll += BUFFERW) {
          if (ss_reductmode && (i % 2) == 0){ continue; }        
          if (mMin[i].x == Integer.MAX_VALUE) {
            continue;  // 処理無し
          }
          J3DTLVertex vmin = mMin[i];
          J3DTLVertex vmax = mMax[i];
          int l = vmax.x - vmin.x;
          if (l > 0) {
            int z;
            int pz = (vmax.z - vmin.z) / l;
            z = vmin.z;
            int z2 = (pz * 2);
            if (z2 < 0) {
              z2 = -z2;
            }
            z2 += 500;
            vmin.x += ll;
            vmax.x += ll;
            for (int x = vmin.x; x < vmax.x; x++, z += pz) {
              if (zb[x] > z - z2) {
                int col;
                if(ss_shadecolor == true){
                  int cr1 = (gb[x] >> 16) & 0xFF;
                  int cg1 = (gb[x] >> 8) & 0xFF;
                  int cb1 = gb[x] & 0xFF;
                  int trr = ( (cr - cr1) * pa >> 7) + cr1;
                  int trg = ( (cg - cg1) * pa >> 7) + cg1;
                  int trb = ( (cb - cb1) * pa >> 7) + cb1;
                  col = trr << 16 | trg << 8 | trb | 0xFF000000;
                }else{
                  col = BGCOLOR;
                }
                gb[x] = col;
              }
            } // for(int x=vmin.x;
          }
          vmin.x = Integer.MAX_VALUE; // 0x7FFFFFFF
          vmax.x = -Integer.MAX_VALUE; // 0x80000000 (-0x80000000)はオーバーフロー
        } // for(int i=0;
        break;
      } // case STATE_SHADOW :
    } // switch(mode){
  }

  private int getColor(int i, float m) {
    int r = (i >> 16) & 0xFF;
    int g = (i >> 8) & 0xFF;
    int b = (i) & 0xFF;

    float f = 0.8f + 0.3f * m;
    return ((int) ((0.8 * r + 0.2 * m * 254) / f) << 16) | ((int) ((0.8 * g + 0.2 * m * 254) / f) << 8)
      | (int) ((0.8 * b + 0.2 * m * 245) / f) | 0xFF000000;
  }

  private J3DTLVertex[] mMin;
  private J3DTLVertex[] mMax;
  /**
   * Walks an edge one supersampled row at a time, stepping x, depth and every interpolated
   * attribute. At each step it widens the span of the output row it lands on: mMin keeps the
   * leftmost point seen so far and mMax the rightmost, each with its attributes. Only rows of the
   * current sub-sample are used. With grid 2 and state 3 both offsets are 1, so supersampled row 7
   * passes (7 % 2 = 1) and becomes output row 3, and x = 9 becomes column (9 - 1) / 2 = 4.
   */
  private void scanEdge(J3DTLVertex v1, J3DTLVertex v2, int mode) {
    int h = Math.abs( (v2.y >> XPSHIFT) - (v1.y >> XPSHIFT));
    // A horizontal edge adds nothing; the neighbouring edges reach its endpoints.
    if (h == 0) {
      return;
    }
    int i = 0;
    // Only the texture branch carries u, v and 1/z into the spans.
    if ( (mode & STATE_TEXTURE) != 0) {
      int pw = (v2.x - v1.x) / h;
      int pv = (v2.y - v1.y) / h;
      float pu = (v2.u - v1.u) / h;
      float pq = (v2.v - v1.v) / h;
      float pr = (v2.w - v1.w) / h;
      int cr = (v2.r - v1.r) / h;
      int cg = (v2.g - v1.g) / h;
      int cb = (v2.b - v1.b) / h;
      int s_cr = (v2.sr - v1.sr) / h;
      int s_cg = (v2.sg - v1.sg) / h;
      int s_cb = (v2.sb - v1.sb) / h;

      int w = v1.x;
      int v = v1.y;
      int z = v1.z;
      int r = v1.r;
      int g = v1.g;
      int b = v1.b;
      int sr = v1.sr;
      int sg = v1.sg;
      int sb = v1.sb;
      float u = v1.u;
      float q = v1.v;
      float rr = v1.w;
      // i runs up to h inclusive, so both end rows are visited.
      for (i = 0; i <= h;
           i++,
           w += pw,
           v += pv,
           u += pu,
           q += pq,
           rr += pr,
           sr += s_cr,
           sg += s_cg,
           sb += s_cb,
           r += cr, g += cg, b += cb) {
        int y = v >> XPSHIFT;
        int x = w >> XPSHIFT;
        // Reduced mode keeps the supersampled rows with y % (2 * grid) == grid, which are exactly
        // the odd output rows, at column offset 0.
        if(ss_reductmode){
          if((y % (ss_samplegrid*2)) != ss_samplegrid) continue;
          x = x / ss_samplegrid;
        }else{
          if (y % ss_samplegrid != ss_drawingstate / ss_samplegrid) continue;
          x = (x - (ss_drawingstate % ss_samplegrid))/ss_samplegrid;
        }
        y = y / ss_samplegrid;

        J3DTLVertex min = mMin[y];
        J3DTLVertex max = mMax[y];

        // min
        if (min.x > x) {
          min.x = x;
          // Depth is rebuilt from i rather than stepped, since z itself never changes in the loop.
          min.z = z + (v2.z - v1.z) * i / h;
          min.u = u;
          min.v = q;
          min.w = rr;
          min.r = r;
          min.g = g;
          min.b = b;
          min.sr = sr;
          min.sg = sg;
          min.sb = sb;
          min.edge = v1.edge;
        }
        if (max.x < x) {
          max.x = x;
          max.z = z + (v2.z - v1.z) * i / h;
          max.u = u;
          max.v = q;
          max.w = rr;
          max.r = r;
          max.g = g;
          max.b = b;
          max.sr = sr;
          max.sg = sg;
          max.sb = sb;
          max.edge = v1.edge;
        }

      } // for
    } else {
	  int pw = (v2.x - v1.x) / h;
      int pv = (v2.y - v1.y) / h;
	  int w = v1.x;
      int v = v1.y;
      int z = v1.z;

      int cr = (v2.r - v1.r) / h;
      int cg = (v2.g - v1.g) / h;
      int cb = (v2.b - v1.b) / h;

      int s_cr = (v2.sr - v1.sr) / h;
      int s_cg = (v2.sg - v1.sg) / h;
      int s_cb = (v2.sb - v1.sb) / h;
      int r = v1.r;
      int g = v1.g;
      int b = v1.b;
      int sr = v1.sr;
      int sg = v1.sg;
      int sb = v1.sb;

      for (i = 0; i <= h;
           i++,
           w += pw,
           v += pv,
           sr += s_cr,
           sg += s_cg,
           sb += s_cb,
           r += cr, g += cg, b += cb) {
        int y = (v>>XPSHIFT);
        int x = (w>>XPSHIFT);
        if(ss_reductmode){
          if((y % (ss_samplegrid*2)) != ss_samplegrid) continue;
          x = x / ss_samplegrid;
        }else{
		  if((y % ss_samplegrid) != ss_drawingstate / ss_samplegrid) continue;
          x = (x - (ss_drawingstate % ss_samplegrid))/ss_samplegrid;
        }
        y = y / ss_samplegrid;
		if(mMin.length <= y) System.out.println(mMin.length+" < " +y);
        J3DTLVertex min = mMin[y];
        J3DTLVertex max = mMax[y];

        if (min.x > x) {
          min.x = x;
          min.z = z + (v2.z - v1.z) * i / h;
          min.r = r;
          min.g = g;
          min.b = b;
          min.sr = sr;
          min.sg = sg;
          min.sb = sb;
          min.edge = v1.edge;
        }
        if (max.x < x) {
          max.x = x;
          max.z = z + (v2.z - v1.z) * i / h;
          max.r = r;
          max.g = g;
          max.b = b;
          max.sr = sr;
          max.sg = sg;
          max.sb = sb;
          max.edge = v1.edge;
        }
      } // for
    } // if(mode&STATE_TEXTURE){
  }
  
  public void setDrawLine(boolean state){ ss_reductline = state; }
  public boolean isDrawLine(){ return ss_reductline; }
  
  /**
   * Draws each edge whose starting vertex has its edge flag set, closing the ring from the last
   * vertex back to the first.
   */
  private void drawWire(J3DPrimitive pmv, J3DTLVertex[] vtx, int n) {
    for (int i = 0; i < n; i++) {
      J3DTLVertex v1 = vtx[i];
      J3DTLVertex v2 = vtx[i == n - 1 ? 0 : i + 1];
      if (v1.edge) {
        drawLine(v1, v2, LINE_COLOR);
      }
    }
  }

  /**
   * Steps a line through supersampled space one row at a time if it is steeper than it is wide,
   * and one column at a time otherwise. Only samples on the current sub-sample row are kept and
   * mapped to output pixels. A sample is blended half with col where its depth is at most the
   * stored depth plus 10, so a line on the polygon it outlines still shows.
   */
  private void drawLine(J3DTLVertex v1, J3DTLVertex v2, int col) {
    int [] zb = ss_zbuffer;
    int [] cb = ss_current;

    int mode = STATE_CASH;
    int w2;
    int h2;
    int w1 = Math.abs( (v2.x >> XPSHIFT) - (v1.x >> XPSHIFT));
    int h1 = Math.abs( (v2.y >> XPSHIFT) - (v1.y >> XPSHIFT));
    if (w1 < h1) {
      // Here the texture bit only marks a steep line.
      mode |= STATE_TEXTURE;
      // A zero-length line still gets a step count of 1, which avoids dividing by zero.
      w2 = h2 = (h1 == 0 ? 1 : h1);
    } else {
      w2 = h2 = (w1 == 0 ? 1 : w1);
    }
    if ( (mode & STATE_TEXTURE) != 0) {
      // 縦長の線はｙを１ピクセルずつ進める
      int pw = (v2.x - v1.x) / h2;
      int ph = (v2.z - v1.z);
      int pv = (v2.y >= v1.y ? 1 : -1);
      int w = v1.x;
      int v = v1.y >> XPSHIFT;
      for (int i = 0; i < h2; i++, w += pw, v += pv) {
        int y = v;
        int x = w >> XPSHIFT;

		int y2 = y/ss_samplegrid;
        int x2 = y%ss_samplegrid;
        if(ss_drawingstate/ss_samplegrid != x2) continue;
        int x3 = (x-(ss_drawingstate%ss_samplegrid))/ss_samplegrid;

        int l = y2*BUFFERW+x3;
        int z = (int) (v1.z + (float) ( ph * i) / w2);
        if (z <= zb[l]+10) // 重なり無しの場合のみ書き込む
          cb[l] = getBlend(ss_current[l], col);
      }
    } else {
      // 横長の線はｘを１ピクセルずつ進める
      int ph = (v2.y - v1.y) / w2;
      int pw = (v2.x >= v1.x ? 1 : -1);
      int w = v1.x >> XPSHIFT;
      int v = v1.y;
      for (int i = 0; i < w2; i++, v += ph, w += pw) {
        int y2 = (v>>XPSHIFT)/ss_samplegrid;
        int x2 = (v>>XPSHIFT)%ss_samplegrid;
        if(ss_drawingstate/ss_samplegrid != x2) continue;
        int x3 = (w-(ss_drawingstate%ss_samplegrid))/ss_samplegrid;
        int l = y2*BUFFERW+x3;
        int z = (int) (v1.z + (float) ( (v2.z - v1.z) * i) / w2);

        if (z <= zb[l]+10){
          cb[l] = getBlend(ss_current[l], col);
        }
      }
    }
  }


  /**
   * Draws the edges of opaque primitives over the filled pass, then outlines depth jumps with
   * checkZ. mLineMode stays set until the next drawObjects.
   */
  private void drawWireFrame(Vector targ) {
	mLineMode = true;
    mMaster.initialize();
    mMaster.mult(mView);
    mMaster.mult(mProj);
    for (int i = 0; i < targ.size(); i++) {
      J3DObject jobj = (J3DObject)targ.elementAt(i);
      Vector pmtv = jobj.getPrimitives();
      for (int j = 0; j < pmtv.size(); j++) {
        J3DPrimitive jpmv = (J3DPrimitive)pmtv.elementAt(j);
        drawPrimitive(jpmv, jobj.mPosX, jobj.mPosY, jobj.mPosZ);
      }
    }
	checkZ(ss_current);
  }

  /**
   * Marks pixels that are still background next to a sharp change in depth. Depths are scaled by
   * their range over the non-empty entries, and a pixel is marked when its left and right slopes,
   * or failing that its up and down slopes, differ by more than 0.02. Empty entries hold
   * Integer.MAX_VALUE, so a background pixel beside a drawn one sees a difference far above that;
   * the outer rows and columns are not examined.
   */
  private void checkZ(int [] gb) {

    // ｚの範囲を求める
    int zmax = Integer.MIN_VALUE;
    int zmin = Integer.MAX_VALUE;
    int [] zb = ss_zbuffer;
    for (int i = 0; i < zb.length; i++) {
      int z = zb[i];
      if (z == Integer.MAX_VALUE) continue;
      if (z < zmin) zmin = z;
      if (zmax < z) zmax = z;
    }

    double offz = zmax-zmin;

    // ｚの勾配が急に変わる背景色の画素に線を引く
    for(int i=1;i<this.BUFFERH-1;i++){
      for(int j=1;j<this.BUFFERW-1;j++){
        int l = i*BUFFERW+j;
        int z = zb[l];
        double zl = (z - zb[l-1])/offz;
        double zr = (zb[l+1] - z)/offz;
        double zu = (z - zb[l-BUFFERW])/offz;
        double zd = (zb[l+BUFFERW] - z)/offz;
        double th = 0.02;
        if (Math.abs(zl - zr)>th) {
          if (gb[l] == BGCOLOR) {
            gb[l] = getBlend(gb[l],LINE_COLOR);
          }
        } else if(Math.abs(zu - zd)>th) {
          if (gb[l] == BGCOLOR) {
            gb[l] = getBlend(gb[l],LINE_COLOR);
          }
        }
      }
    }
  }

  public void setDrawEdge(boolean state){ ss_drawedge = state; }
  public boolean isDrawEdge(){ return ss_drawedge; }
  /**
   * Turning shading off also turns edge drawing on, since all filled pixels then show BGCOLOR.
   */
  public void setShadeColor(boolean state){ ss_shadecolor = state; 
    if(ss_shadecolor == false){ ss_drawedge = true; }
  }
  public boolean isShadeColor(){ return ss_shadecolor; }

  /**
   * Empties all three lists and re-adds every object after changing its colour. addObject thus
   * re-files each object by its current attribute and recomputes its primitives' light and flags,
   * in the order static, dynamic, then shadow/highlight.
   */
  public void updateObjects(int colorID, int color, boolean visible){
    Vector vec = new Vector();
    for(int i=0; i< mSObjects.size(); i++){
      vec.addElement(mSObjects.elementAt(i));
    }
    for(int i=0; i< mDObjects.size(); i++){
      vec.addElement(mDObjects.elementAt(i));
    }
    for(int i=0; i< mXObjects.size(); i++){
      vec.addElement(mXObjects.elementAt(i));
    }
    mXObjects.removeAllElements();
    mSObjects.removeAllElements();
    mDObjects.removeAllElements();
    
    for(int i=0; i<vec.size(); i++){
      J3DObject jo = (J3DObject)vec.elementAt(i);
      jo.changeColor(colorID, color, visible);
      addObject(jo);
    }
  }   
     
  /**
   * Renders one frame into aRGB: the buffers are resized to the given size, then the reduced or
   * the full path copies or averages into aRGB. aRGB must be no longer than aXSize * aYSize,
   * because ss_add reads ss_current at each of its indices. The reference to aRGB is dropped
   * afterwards.
   */
  public void ss_draw(int aXSize, int aYSize, int[] aRGB, int quality, ImageUpdater anUpdater){
    ss_draw = true;  
	resize(aXSize,aYSize);
    ss_rgb = aRGB;

    if(ss_reductmode){ ss_drawReduct(anUpdater); }
    else{ ss_drawFull(anUpdater); }
    ss_rgb = null;
    
    ss_draw = false;  
  }
  
  /**
   * One pass at sub-sample 0 fills the odd rows, then ss_interpolate rebuilds the even rows and
   * ss_add copies the result out.
   */
  public void ss_drawReduct(ImageUpdater anUpdater){
    ss_drawingstate = 0;
    ss_draw();
    ss_interpolate();
    ss_add(0,0);
  }
  
  /**
   * Every even row from 2 on that has a row on each side becomes the average of its neighbours;
   * row 0 is not interpolated.
   */
  public void ss_interpolate(){
    for(int i=2; i<(BUFFERH-1); i+=2){
      for(int j=0; j<BUFFERW; j++){
        ss_current[i*BUFFERW+j] = 
          getBlend(ss_current[(i-1)*BUFFERW+j], ss_current[(i+1)*BUFFERW+j]);
      }
    }
  }
  
  /**
   * Makes one pass per sub-sample and folds each into the output with ss_add. The updater is
   * called between passes, not after the last one.
   */
  public void ss_drawFull(ImageUpdater anUpdater){
      int tsamples = ss_samplegrid * ss_samplegrid;
      for(int i=0; i<tsamples; i++){
		ss_drawEach(i);
		ss_add(i,tsamples);
		
		if(anUpdater != null){
		  if(i!=tsamples-1){ anUpdater.updateImage(); }
		}
      }
  }
  
  public void ss_drawEach(int aState){
      ss_drawingstate = aState;
      ss_draw();
  }
  
  public void ss_draw(){
	// Clears both buffers and draws static, dynamic and shadow/highlight objects, then edges if
	// enabled, then the translucent queue last so its blends see the final opaque colours. Both
	// branches draw alike, but only the second records the camera; the first is taken when
	// STATE_CASH is set and the camera has not moved since that record.
	if((mRenderState &STATE_CASH) > 0 && mCameraPos.compare(mBCameraPos) &&
       mCameraTarget.compare(mBCameraTarget)){
      // キャッシュ有りでカメラの位置、向きに更新が無ければ、描画のみ
      for(int i=0; i<BUFFERW*BUFFERH; i++){
        ss_current[i] = BGCOLOR;
        ss_zbuffer[i] = Integer.MAX_VALUE;
      }
      drawObjects(mSObjects);
      drawObjects(mDObjects);
      drawObjects(mXObjects);
      if(ss_drawedge){
        drawWireFrame(mSObjects);
        drawWireFrame(mDObjects);
        drawWireFrame(mXObjects);
      }
      drawAlphaPrimitives();
      return;
	}
	
	// カメラ更新時の処理
	for(int i=0; i<BUFFERW*BUFFERH; i++){
	  ss_current[i] = BGCOLOR;
	  ss_zbuffer[i] = Integer.MAX_VALUE;
	}
	drawObjects(mSObjects);
    drawObjects(mDObjects);
    drawObjects(mXObjects);
    if(ss_drawedge){
      drawWireFrame(mSObjects);
      drawWireFrame(mDObjects);
      drawWireFrame(mXObjects);
    } 
    drawAlphaPrimitives();
	
	// 再設定
	mBCameraPos.initialize(mCameraPos);
	mBCameraTarget.initialize(mCameraTarget);
  }
  
  /**
   * Folds the current pass into the output as a running mean. State 0 copies, and state k gives (k
   * * old + new) / (k + 1), so after passes a, b and c the output is (a + b + c) / 3. The weight
   * comes from ss_drawingstate, which ss_drawEach has just set to the same value as aState.
   */
  public void ss_add(int aState, int aMax){ 
    if(aState==0){
      for(int i=0; i<ss_rgb.length; i++){ ss_rgb[i] = ss_current[i]; }
      return;
    }
    for(int i=0; i<ss_rgb.length; i++)
    {
	  int cr1 = (ss_current[i]>>16)&0xFF;
	  int cg1 = (ss_current[i]>>8)&0xFF;
	  int cb1 = (ss_current[i])&0xFF;
	  int r1 = (ss_rgb[i]>>16)&0xFF;
	  int g1 = (ss_rgb[i]>>8)&0xFF;
	  int b1 = (ss_rgb[i])&0xFF;
	  r1 = (ss_drawingstate*r1 + cr1)/(ss_drawingstate+1);
	  g1 = (ss_drawingstate*g1 + cg1)/(ss_drawingstate+1);
	  b1 = (ss_drawingstate*b1 + cb1)/(ss_drawingstate+1);
	  if(255<r1) r1 = 255;
	  if(255<g1) g1 = 255;
	  if(255<b1) b1 = 255;
	  ss_rgb[i] = 0xFF000000|(r1<<16)|(g1<<8)|b1;
	}
  }
  /**
   * Draws the closed outline through the points in output pixels; points outside the buffer are
   * skipped.
   */
  private void ss_drawPolygon(int[] xx, int[] yy, Color color, int anumber){
    int col = color.getRGB();
    for(int i=0; i<anumber; i++){
      int j = (i+1) % anumber;
      int dx = xx[j]-xx[i];
      int dy = yy[j]-yy[i];
      // Uses at least one step, so a zero-length edge still plots its point. An edge from (0,0) to
      // (6,3) takes 6 steps, moving y by 0.5 per step before rounding.
      int steps = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)));
      for(int k=0; k<=steps; k++){
        int x = xx[i] + Math.round((float)dx*k/steps);
        int y = yy[i] + Math.round((float)dy*k/steps);
        if(x>=0 && x<BUFFERW && y>=0 && y<BUFFERH){ ss_current[y*BUFFERW+x] = col; }
      }
    }
  }
}
