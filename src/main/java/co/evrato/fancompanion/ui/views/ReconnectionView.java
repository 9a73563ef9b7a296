/*
 * Shows an overlay label that counts down to a reconnection attempt, one second per tick, and then
 * switches to a retrying message. show starts or restarts the countdown and fades the label in;
 * close cancels any pending tick and fades the label out after a short delay. All work runs
 * through one Handler, so clearing its queue in show or close stops whatever the other one
 * scheduled.
 */
package co.evrato.fancompanion.ui.views;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.evrato.fancompanion.R;
import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.AnimationTools;
import co.evrato.mercury.tools.FontTools;

public class ReconnectionView extends FrameLayout
{
    public static final String                 TAG = ReconnectionView.class.getSimpleName();

    public TextView countdownLeftView;
    public TextView countdownRightView;
    /**
     * A Handler built with no looper binds to the looper of the thread that constructs this view,
     * so ticks run on that thread.
     */
    public Handler handler = new Handler();
    public Runnable tickRunnable;
    /**
     * Seconds left to display. It is decremented after every tick, so it drops below zero once the
     * countdown ends.
     */
    public long countdownSeconds = 0;
    public View labelView;

    public String firstPartTemplate;
    public String secondPartTemplate;
    public String secondPartTemplateAlt;


    public ReconnectionView(Context context)
    {
        super(context);
        initViews();
    }

    public ReconnectionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public ReconnectionView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void initViews()
    {
        // Inflated without a parent and then added as a child, so the findViewById calls below
        // search the label's views.
        labelView = inflate(getContext(), R.layout.view_reconnection_label, null);
        addView(labelView);
        countdownLeftView = findViewById(R.id.reconnection_countdown_left);
        countdownRightView = findViewById(R.id.reconnection_countdown_right);

        FontTools.setFont(getContext(), countdownLeftView, getContext().getString(R.string.fontReconnectionText));
        FontTools.setFont(getContext(), countdownRightView, getContext().getString(R.string.fontReconnectionText));

        firstPartTemplate = getResources().getString(R.string.reconnection_template_first_part);
        secondPartTemplate = getResources().getString(R.string.reconnection_template_second_part);
        secondPartTemplateAlt = getResources().getString(R.string.reconnection_template_second_part2);

        // Each run shows the current count and reschedules itself one second later while the count
        // is zero or more. Once the count is negative it shows the retrying text and stops. For
        // example, show(3000) displays 3, 2, 1, 0 and then retrying.
        tickRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (countdownSeconds >= 0)
                {
                    countdownLeftView.setText(firstPartTemplate);
                    countdownRightView.setText(Html.fromHtml(
                            String.format(countdownSeconds == 1 ? secondPartTemplateAlt : secondPartTemplate, countdownSeconds)));
                    handler.postDelayed(tickRunnable, 1000);
                }
                else
                {
                    countdownLeftView.setText(R.string.retrying);
                    countdownRightView.setText(null);
                }

                countdownSeconds--;
            }
        };
    }

    public void show(long countdownMillis)
    {
        MLog.d(TAG, "show countdownMillis="+countdownMillis);

        // Integer division drops the remainder, so 2999 ms gives 2 seconds.
        countdownSeconds = countdownMillis/1000;

        // Drops a running countdown and any pending close, so calling show again restarts from the
        // new value.
        handler.removeCallbacksAndMessages(null);

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                MLog.d(TAG, "show post");
                AnimationTools.changeVisibilityWithAlpha(labelView, true);
                handler.post(tickRunnable);
            }
        });
    }

    public void close()
    {
        MLog.d(TAG, "close");

        // Stops the countdown. The fade-out waits 100 ms, and a show within that window removes
        // it.
        handler.removeCallbacksAndMessages(null);

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                MLog.d(TAG, "hideReconnectionLabel post");
                AnimationTools.changeVisibilityWithAlpha(labelView, false);
            }
        }, 100);
    }
}
