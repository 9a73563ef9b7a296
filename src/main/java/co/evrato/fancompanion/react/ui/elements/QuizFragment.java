package co.evrato.fancompanion.react.ui.elements;

/**
 * A RegularPoll of content type quiz: the poll's launch options and callbacks under its own
 * component.
 */
public class QuizFragment extends PollFragment {

  @Override
  public String getMainComponentName() {
    return "Quiz";
  }
}
