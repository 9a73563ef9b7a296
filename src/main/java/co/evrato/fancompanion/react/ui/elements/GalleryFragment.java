package co.evrato.fancompanion.react.ui.elements;

/**
 * A gallery is a Data element like an article; only the React component differs.
 */
public class GalleryFragment extends ArticleFragment {

  @Override
  public String getMainComponentName() {
    return "Gallery";
  }
}
