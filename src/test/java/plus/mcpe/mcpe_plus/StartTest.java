/*
 * Robolectric tests of the app's start screen, each driven through Host and then checked against
 * the fragment manager, the tab bar and the preferences named "options". The tests expect the home
 * fragment with four tabs and a not-logged-in user label on a fresh start. They also expect an
 * out-of-range saved screen index to open the last class of MainActivity.MainActivities, and a
 * drawer switch to resources to write isHome as false.
 */
package plus.mcpe.mcpe_plus;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import plus.mcpe.mcpe_plus.fragment.HomeFragment;
import plus.mcpe.mcpe_plus.fragment.ResourceFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startShowsHomeWithItsTabs() {
        MainActivity main = (MainActivity) Host.launch();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("home") instanceof HomeFragment);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabLayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("精品推荐", tabs.getTabAt(0).getText());
        assertEquals("未登录", main.user_name.getText().toString());
    }

    @Test
    public void startReopensTheSavedMainScreenCappedAtTheLast() {
        // commit writes synchronously, so the value is stored before launch reads it; 99 is beyond
        // any index of MainActivities, and the assert expects it to be capped to the last entry.
        prefs().edit().putInt("MainActivity", 99).commit();
        Activity screen = Host.launch();
        assertEquals(MainActivity.MainActivities[MainActivity.MainActivities.length - 1], screen.getClass());
    }

    @Test
    public void drawerSwitchesToResources() {
        MainActivity main = Host.openResources(Host.launch());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("resource") instanceof ResourceFragment);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabLayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("地图", tabs.getTabAt(0).getText());
        // The default is true, so this only passes if the switch actually wrote isHome as false.
        assertEquals(false, prefs().getBoolean("isHome", true));
    }

    /**
     * Reads the same preferences file the tests seed and check, in private mode.
     */
    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("options", Context.MODE_PRIVATE);
    }
}
