/*
 * Picasso transformation that passes each loaded bitmap through GridHelper.putBitmapOnBitmap and
 * returns the result.
 */
package co.evrato.fancompanion.ui.ar.grid;

import android.graphics.Bitmap;

import co.evrato.fancompanion.ui.ar.helper.GridHelper;

import com.squareup.picasso.Transformation;

public class HeightSizeTransformation implements Transformation {

  @Override
  public Bitmap transform(Bitmap source) {
    Bitmap result = GridHelper.putBitmapOnBitmap(source);
    if (result != source) {
      // recycle the source only when a new bitmap was created
      source.recycle();
    }
    return result;
  }

  @Override
  public String key() {
    // Picasso uses this key for caching; because it is constant, every instance shares one cache
    // entry per image.
    return "HeightSizeTransformation called";
  }
}
