package co.evrato.fancompanion;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.evrato.fancompanion.ui.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Before
    public void setUp()
    {
        TestApp.setUp();
    }

    @After
    public void tearDown() throws Exception
    {
        TestApp.tearDown();
    }

    @Test
    public void startSetsUpTheReactHost()
    {
        RMApplication app = (RMApplication) RuntimeEnvironment.getApplication();
        assertNotNull(RMApplication.reactBridge);
        assertTrue(app.reactNativeHost.hasInstance());
    }

    @Test
    public void splashGoesHome()
    {
        HomeActivity home = TestApp.startHome().get();
        assertFalse(home.isFinishing());
    }
}
