/*
 * Opens MainActivity under Robolectric and checks its navigation drawer. It covers the header
 * text, Back closing the drawer before it finishes the activity, and which fragment each menu item
 * puts in content_main. Menu items are fired through NavigationView's menu, and TestSupport.idle
 * lets the fragment transaction run before the container is read. The clock state set by
 * TestSupport.setStatus decides whether an item opens its own screen or the clock screen with a
 * prompt.
 */
package com.cylefen.delivery;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.cylefen.fragment.ImageFragment;
import com.cylefen.fragment.InOutFragment;
import com.cylefen.fragment.SettingFragment;
import com.cylefen.fragment.SickFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends GateTest {

    @Test
    public void drawerHeaderShowsTheSavedUsernameAndBackClosesIt() {
        TestSupport.register();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opening without animation lays the header out at once.
        drawer.openDrawer(GravityCompat.START, false);
        TestSupport.idle();
        View nav = activity.findViewById(R.id.nav_view);
        assertEquals(TestSupport.USER, ((TextView) nav.findViewById(R.id.txtUser)).getText().toString());

        // The first Back only closes the drawer, so the activity must still be running afterwards.
        activity.onBackPressed();
        for (int i = 0; i < 10; i++) { // the drawer slides shut as frames are drawn
            TestSupport.idle();
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNoAccountTheHeaderSaysSo() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        TestSupport.idle();
        // Without TestSupport.register no username is stored, and the header shows its fixed text
        // for that case.
        assertEquals("ยังไม่ได้ลงทะเบียน", ((TextView) activity.findViewById(R.id.txtUser)).getText().toString());
    }

    private static Fragment open(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        TestSupport.idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    @Test
    public void itemsOpenTheirScreensAsTheClockStateAllows() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // While not clocked in, the delivery and image items fall back to InOutFragment with the
        // app_check_in prompt, while sick, settings and clock open normally.
        assertTrue(open(activity, R.id.nav_truck) instanceof InOutFragment);
        assertEquals(activity.getString(R.string.app_check_in), TestSupport.latestText());
        assertTrue(open(activity, R.id.nav_image) instanceof InOutFragment);
        assertEquals(activity.getString(R.string.app_check_in), TestSupport.latestText());
        assertTrue(open(activity, R.id.nav_sick) instanceof SickFragment);
        assertTrue(open(activity, R.id.nav_setting) instanceof SettingFragment);
        assertTrue(open(activity, R.id.nav_clock) instanceof InOutFragment);

        // Once clocked in, the sick item is the one refused, with the app_check_out prompt, and
        // delivery and image open their own screens.
        TestSupport.setStatus(Constant.TAG_ANALOG_IN);
        assertTrue(open(activity, R.id.nav_sick) instanceof InOutFragment);
        assertEquals(activity.getString(R.string.app_check_out), TestSupport.latestText());
        assertTrue(open(activity, R.id.nav_truck) instanceof TabTrckFragment);
        assertEquals("รับ-ส่ง สินค้า", activity.getTitle().toString());
        assertTrue(open(activity, R.id.nav_image) instanceof ImageFragment);
    }
}
