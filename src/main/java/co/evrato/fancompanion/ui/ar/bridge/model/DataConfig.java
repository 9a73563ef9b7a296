/*
 * Plain holder for a configuration payload: a list of packs plus four integer settings for video
 * capture and sticker downloads. Fields use snake_case while accessors use camelCase. Gson reads
 * and writes the fields, so JSON keys match the field names, not the getter names.
 */
package co.evrato.fancompanion.ui.ar.bridge.model;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.List;

public class DataConfig {

  public DataConfig() {

  }

  /**
   * Each pack is kept as an untyped JsonObject, so its keys are not checked here.
   */
  public List<JsonObject> packs;

  /**
   * BigInteger holds integers of any size without overflow; a missing value stays null rather than
   * zero.
   */
  public BigInteger video_capturing_quality;

  public BigInteger video_capturing_duration;

  public BigInteger video_capturing_fps;

  public BigInteger stickers_download_threshold;

  /**
   * Takes values in field declaration order; nothing is validated, and the list is stored by
   * reference.
   */
  public DataConfig(List<JsonObject> packs, BigInteger video_capturing_quality, BigInteger video_capturing_duration, BigInteger video_capturing_fps, BigInteger stickers_download_threshold) {
    this.packs = packs;
    this.video_capturing_quality = video_capturing_quality;
    this.video_capturing_duration = video_capturing_duration;
    this.video_capturing_fps = video_capturing_fps;
    this.stickers_download_threshold = stickers_download_threshold;
  }

  public List<JsonObject> getPacks() {
    return packs;
  }

  public BigInteger getStickersDownloadThreshold() {
    return stickers_download_threshold;
  }

  public BigInteger getVideoCapturingDuration() {
    return video_capturing_duration;
  }

  public BigInteger getVideoCapturingFPS() {
    return video_capturing_fps;
  }

  public BigInteger getVideoCapturingQuality() {
    return video_capturing_quality;
  }

  public void setPacks(List<JsonObject> packs) {
    this.packs = packs;
  }

  public void setStickersDownloadThreshold(BigInteger stickers_download_threshold) {
    this.stickers_download_threshold = stickers_download_threshold;
  }

  public void setVideoCapturingDuration(BigInteger video_capturing_duration) {
    this.video_capturing_duration = video_capturing_duration;
  }

  public void setVideoCapturingFPS(BigInteger video_capturing_fps) {
    this.video_capturing_fps = video_capturing_fps;
  }

  public void setVideoCapturingQuality(BigInteger video_capturing_quality) {
    this.video_capturing_quality = video_capturing_quality;
  }
}
