package co.evrato.fancompanion.ui.ar.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class GridHelper {

  /**
   * Puts a layer wider than it is tall in the vertical middle of a transparent square as wide as
   * the layer, so a centre-cropped AR moment tile has height to move it in. Any other layer is
   * returned as it is. The source is left for the caller to recycle.
   */
  public static Bitmap putBitmapOnBitmap(Bitmap source) {
    int size = source.getWidth();
    if (source.getHeight() >= size) {
      return source;
    }
    Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    new Canvas(result).drawBitmap(source, 0, (size - source.getHeight()) / 2f, null);
    return result;
  }
}
