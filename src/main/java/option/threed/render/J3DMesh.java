/*
 * Serializable data holder for one mesh: its nodes, short arrays describing the polygon and each
 * hole, colour and alpha, a texture image with X and Y scale, and attribute flags.
 */
package option.threed.render;

import java.awt.Image;
import java.io.Serializable;

/**
 * オブジェクトのMesh情報を保持する。<br>
 * テセレーション情報は、このクラスに保持される。<br>
 */
public class J3DMesh implements Serializable {

  /**
   * オートでリサイズするフラグです。
   */
  public static final int ATT_AUTOSIZING = 0x200;

  /**
   * 両面フラグ
   */
  public static final int ATT_DOUBLESIDE = 0x400;

  // テセレーション情報
  // つまり全頂点
  public J3DNode[] mNodes = null;
  // 多角形の位置情報配列[ポリゴンの頂点情報]
  public short[] mPolyNodes = null;
  // 頂点情報二次元配列[穴ポリゴンの頂点情報]
  public short[][] mHoleNodes = null;

  // 色とテクスチャのスケール
  public int mR = 0, mG = 0, mB = 0;
  public int mAlpha = 128;
  /**
   * A scale of 1 on both axes is the starting value.
   */
  public float mTexScaleX = 1f;
  public float mTexScaleY = 1f;

  //画像要素
  public Image mTexImage = null;
  
  /**
   * ATT_AUTOSIZING and ATT_DOUBLESIDE are separate bits, so both can be set at once with |.
   */
  public int mAttribute = 0;

  //画像をキャッシュしてよい場合はtrue
  public boolean isImageCacheable = true;
}
