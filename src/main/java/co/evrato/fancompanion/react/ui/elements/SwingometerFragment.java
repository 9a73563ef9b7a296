package co.evrato.fancompanion.react.ui.elements;

/**
 * A RegularPoll of content type swingometer: the poll's launch options and callbacks under its own
 * component.
 */
public class SwingometerFragment extends PollFragment {

  @Override
  public String getMainComponentName() {
    return "Swingometer";
  }
}
