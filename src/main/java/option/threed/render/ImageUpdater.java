/*
 * Single callback, updateImage, taking no arguments and returning nothing.
 */
package option.threed.render;

/**
 * Image更新の為のインターフェース
 */
public interface ImageUpdater {
  public void updateImage();
}
