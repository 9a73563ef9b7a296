package co.evrato.fancompanion.react.ui.elements;

import co.evrato.fancompanion.react.ui.BaseReactFragment;

import com.google.gson.JsonObject;

import uk.co.evrato.lvis.model.elements.Data;

public class ArticleFragment extends BaseReactFragment {

  /**
   * The element must be a Data element; its custom fields carry the content.
   */
  @Override
  public JsonObject getSpecificLaunchOptions() {
    JsonObject payload = new JsonObject();
    payload.add("fields", ((Data) getElement()).getCustomFields());
    return payload;
  }

  @Override
  public String getMainComponentName() {
    return "Article";
  }
}
