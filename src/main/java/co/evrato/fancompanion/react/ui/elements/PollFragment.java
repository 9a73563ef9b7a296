/*
 * Bridges a RegularPoll element to the "Poll" React component: launch options carry the question,
 * options, custom fields and reveal mode, and poll callbacks are forwarded through send as
 * "voted", "results", "stopped" and per-second "duration" events. Nothing is hooked up until
 * onJsRendered, which registers this fragment as the poll callback, starts the countdown while the
 * poll is open and replays any vote, results or stop already known. getSpecificLaunchOptions has
 * to run first, since it is where mRegularPoll is set; onDestroyView stops the timer and
 * unregisters the callback.
 */
package co.evrato.fancompanion.react.ui.elements;

import android.os.CountDownTimer;

import co.evrato.fancompanion.react.ui.BaseReactFragment;
import co.evrato.mercury.MLog;

import com.google.gson.JsonObject;

import java.util.Arrays;

import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.elements.RegularPoll;

public class PollFragment extends BaseReactFragment implements RegularPoll.Callback {

  public static final String TAG = PollFragment.class.getSimpleName();

  public RegularPoll mRegularPoll;

  public CountDownTimer countdownTimer;
  public int remainingSeconds = 0;

  public interface ExternalObserver {
    void onElementStopped();
  }
  public ExternalObserver externalObserver;

  public final void startCountdownTimer() {
    MLog.d(TAG, "startCountdownTimer");

    long serverTime = LViS.getInstance().getServerTime();
    // Offset of the server clock from the device clock, used to move the server-side end time onto
    // the local clock.
    long timeDiff = serverTime - System.currentTimeMillis();
    long stopDurationInMilliseconds = (mRegularPoll.getPublishedAt() + mRegularPoll.getDuration()) * 1000L;
    // Example: publishedAt plus duration of 1000 s gives 1,000,000 ms; with the server 2,000 ms
    // ahead the local expiry is 998,000, and at local time 990,500 the remaining 7,500 ms becomes
    // 7 whole seconds after the long division.
    long expiry = stopDurationInMilliseconds - timeDiff;
    long remainingTime = expiry - System.currentTimeMillis();
    remainingTime = Math.round(remainingTime / 1000L);

    countdownTimer = new CountDownTimer(remainingTime * 1000L, 1000L) {
      @Override
      public void onTick(long millisUntilFinished) {
        int seconds = (int) (millisUntilFinished / 1000L);

        // Ticks can land more than once within the same second, so only a changed whole-second
        // value is sent to JS.
        if (seconds == remainingSeconds) return;

        remainingSeconds = seconds;

        send(TAG, "duration", String.valueOf(remainingSeconds));
      }

      @Override
      public void onFinish() {
        send(TAG, "duration", String.valueOf(0));
        countdownTimer = null;
      }
    }.start();
  }

  public final void stopCountdownTimer() {
    MLog.d(TAG, "stopCountdownTimer");
    if (countdownTimer != null) {
      // cancel prevents a second finish from the timer. Calling onFinish directly then sends the
      // final "duration" 0 even on an early stop, once, and clears the timer.
      countdownTimer.cancel();
      countdownTimer.onFinish();
    }
  }

  /**
   * Replays the user's vote, the results and the stopped state if they are already known.
   */
  public final void initVoteState() {
    MLog.d(TAG, "initVoteState");
    if (mRegularPoll.hasUserVoted()) {
      onVote();
    }

    if (mRegularPoll.hasResults()) {
      onResults();
    }

    if (mRegularPoll.isStopped()) {
      onStateChanged(RegularPoll.State.Stopped);
    }
  }

  /**
   * Get specified element properties used by current React fragment.
   * @return properties to create React component
   */
  @Override
  public JsonObject getSpecificLaunchOptions() {
    // The cast is unchecked, so the element set through setData must be a RegularPoll; the later
    // callbacks rely on this assignment having happened when launch options were built.
    mRegularPoll = (RegularPoll) getElement();

    JsonObject payload = new JsonObject();
    payload.add("question", mRegularPoll.getQuestion());
    payload.add("options", mRegularPoll.getOptions());
    payload.add("fields", mRegularPoll.getCustomFields());
    payload.addProperty("reveal_results_mode", mRegularPoll.getRevealResultsMode());

    return payload;
  }

  @Override
  public String getMainComponentName() {
    return "Poll";
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    stopCountdownTimer();

    // mRegularPoll stays null if launch options were never built, for example when view creation
    // failed.
    if (mRegularPoll != null) {
      mRegularPoll.registerCallback(null);
    }
  }

  @Override
  public void onJsRendered() {
    super.onJsRendered();

    MLog.e(TAG, "onJsRendered");
    mRegularPoll.registerCallback(this);
    if (!mRegularPoll.isStopped()) {
      startCountdownTimer();
    }

    initVoteState();
  }

  @Override
  public void onVote() {
    // Arrays.toString gives bracketed, comma-separated text, which send parses back into JSON
    // before emitting.
    send(TAG, "voted", Arrays.toString(mRegularPoll.getUserVote()));
  }

  @Override
  public void onResults() {
    send(TAG, "results", mRegularPoll.getResults().toString());
  }

  @Override
  public void onStateChanged(RegularPoll.State state) {
    // Any state change ends the countdown, but only the Stopped state notifies JS and the external
    // observer.
    stopCountdownTimer();

    if (state == RegularPoll.State.Stopped) {
      send(TAG, "stopped", null);
      if (externalObserver != null) externalObserver.onElementStopped();
    }
  }

  public void sendData(String event, String data) {
    send(TAG, event, data);
  }
}
