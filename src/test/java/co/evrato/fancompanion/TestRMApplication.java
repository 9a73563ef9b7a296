package co.evrato.fancompanion;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * Robolectric runs this in place of RMApplication (its "Test" name): statics outlive the per-test
 * application, so Picasso's singleton, which the app may set only once, is cleared before the app's
 * own onCreate sets it again.
 */
public class TestRMApplication extends RMApplication
{
    @Override
    public void onCreate()
    {
        try
        {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
