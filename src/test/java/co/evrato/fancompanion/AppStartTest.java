package co.evrato.fancompanion;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Test
    public void startSetsUpTheReactHost()
    {
        RMApplication app = (RMApplication) RuntimeEnvironment.getApplication();
        assertNotNull(RMApplication.reactBridge);
        assertTrue(app.reactNativeHost.hasInstance());
    }
}
