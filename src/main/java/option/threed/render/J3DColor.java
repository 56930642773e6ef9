/*
 * Mutable holder of integer red, green and blue values, with no range check.
 */
package option.threed.render;

/**
 * 3Dモジュール内で利用するColor<br>
 * RGBの各要素を保持します。
 */
public class J3DColor {
  public int r, g, b;
}
