/*
 * Main screen with a navigation drawer and a single fragment container whose fragment the drawer
 * items swap. The title shown in the toolbar also records which screen is on display: each menu
 * handler compares it with its own title and replaces the fragment only when they differ. The
 * leave, delivery and incident items are gated on the TAG_STATUS preference, so another screen
 * must first store the clock-in or clock-out code. When the stored code doesn't allow the item, a
 * message dialog from BaseActivity is shown instead.
 */
package com.cylefen.delivery;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.cylefen.fragment.ImageFragment;
import com.cylefen.fragment.InOutFragment;
import com.cylefen.fragment.SettingFragment;
import com.cylefen.fragment.SickFragment;

import static com.cylefen.delivery.Constant.TAG_ANALOG_IN;
import static com.cylefen.delivery.Constant.TAG_ANALOG_OUT;
import static com.cylefen.delivery.Constant.TAG_STATUS;
import static com.cylefen.delivery.Constant.USERNAME;

public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The initial title must match the string compared in onNavigationItemSelected; otherwise
        // selecting the clock item would reload the fragment already showing.
        setTitle("เข้างาน-เลิกงาน");
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The user name is read from preferences again each time the drawer opens, so a
                // newly saved name appears without a restart; the fallback text shows when no name
                // is stored.
                TextView txtUser = (TextView)drawerView.findViewById(R.id.txtUser);
                txtUser.setText(prefs(activity).getString(USERNAME,"ยังไม่ได้ลงทะเบียน"));
            }
        };

        drawer.addDrawerListener(toggle);
        // Matches the toolbar's drawer icon to the drawer's current open state once the toggle is
        // attached.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // existing fragment and adding another would stack two.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_main, InOutFragment.newInstance())
                    .commit();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer instead of leaving the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_clock) {
            // Comparing the title keeps a repeated tap from rebuilding the screen that is already
            // showing.
            if(!getTitle().toString().equals("เข้างาน-เลิกงาน")) {
                setTitle("เข้างาน-เลิกงาน");
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_main, InOutFragment.newInstance())
                        .commit();
            }
        } else if (id == R.id.nav_sick) {
            // Leave is allowed when the stored status is the clock-out code or has never been set.
            // For example, after clocking in the status equals TAG_ANALOG_IN, so control falls to
            // the else branch.
            if(prefs(activity).getString(TAG_STATUS,"").equals(TAG_ANALOG_OUT) ||
                    prefs(activity).getString(TAG_STATUS,"").equals(""))  {
                if(!getTitle().toString().equals("ลางาน")) {
                    item.setCheckable(true);
                    setTitle("ลางาน");
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_main, SickFragment.newInstance())
                            .commit();
                }
            }else{
                // Making the item uncheckable keeps the drawer from highlighting a screen that did
                // not open.
                item.setCheckable(false);
                showDialog(getString(R.string.app_check_out),getString(R.string.app_cancel));
            }
        } else if (id == R.id.nav_truck) {
            // Delivery work needs the clock-in code; any other value, including empty, shows the
            // clock-in message instead.
            if(prefs(activity).getString(TAG_STATUS,"").equals(TAG_ANALOG_IN)) {
                if(!getTitle().toString().equals("รับ-ส่ง สินค้า")) {
                    item.setCheckable(true);
                    setTitle("รับ-ส่ง สินค้า");
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_main, TabTrckFragment.newInstance())
                            .commit();
                }
            }else{
                item.setCheckable(false);
                showDialog(getString(R.string.app_check_in),getString(R.string.app_cancel));
            }
        } else if (id == R.id.nav_image) {
            // The same clock-in requirement as the delivery item.
            if(prefs(activity).getString(TAG_STATUS,"").equals(TAG_ANALOG_IN)) {
                if(!getTitle().toString().equals("แจ้งเหตุ")) {
                    item.setCheckable(true);
                    setTitle("แจ้งเหตุ");
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_main, ImageFragment.newInstance())
                            .commit();
                }
            }else{
                item.setCheckable(false);
                showDialog(getString(R.string.app_check_in),getString(R.string.app_cancel));
            }
        } else if (id == R.id.nav_setting) {
            // Settings, like the clock screen, opens whatever the stored status is.
            if(!getTitle().toString().equals("ตั้งค่า")) {
                item.setCheckable(true);
                setTitle("ตั้งค่า");
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_main, SettingFragment.newInstance())
                        .commit();
            }
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true tells the NavigationView to show the item as selected, as far as the
        // checkable setting made above allows.
        return true;
    }
}
