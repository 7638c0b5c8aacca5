/*
 * Starts the launcher activity under Robolectric after clearing shared app state, then lets the
 * main list settle. It checks that the list has three rows, each with its title and control, and
 * that the banner received an ad request. It then taps the drawer button, drives the main looper
 * and draws the window in turns until the drawer reports open, and checks that the open drawer
 * holds the menu fragment. Finally it takes the activity down to destroyed.
 */
package com.yy.adam.assist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import app.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Job 2: the launcher's settings screen, its banner and its drawer menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    @Before
    public void setUp() {
        // Clears static app state so leftovers from another test cannot change what the screen
        // shows.
        AppState.reset();
    }

    @Test
    public void launcherShowsThreeRowsTheBannerAndTheDrawerMenu() {
        // Building from the package's launch intent starts the activity as the launcher would, not
        // only by class name.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.yy.adam.assist");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        // Three seconds of looper time covers the rows' delayed rebinding before they are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        RecyclerView list = activity.findViewById(R.id.id_main_recycler);
        assertEquals(3, list.getChildCount());
        // Row i must show controls[i] and titles[i]: a switch, then a spinner, then a switch
        // again.
        int[] controls = {R.id.id_switch, R.id.id_spinner, R.id.id_switch};
        String[] titles = {"Assistive Touch", "Video record resolution", "Record with audio"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.id_title)).getText().toString());
            assertTrue(list.getChildAt(i).findViewById(controls[i]).isShown());
        }
        // The banner view keeps the last request passed to loadAd, so a non-null value shows the
        // activity asked for an ad.
        assertNotNull(((AdView) activity.findViewById(R.id.adView)).lastRequest);

        activity.findViewById(R.id.id_drawer_btn).performClick();
        // The drawer slides on the frames that draw it: draw a few, as the display would.
        for (int i = 0; i < 20 && !activity.drawerLayout.isDrawerOpen(GravityCompat.START); i++) {
            // Each pass gives 50 ms of looper time, for at most 20 passes, so about one second
            // passes before the assertion below decides.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
        Fragment menu = activity.getSupportFragmentManager().findFragmentById(R.id.id_menu_fragment);
        // The drawer must be open on the menu fragment's own view, not only on the start edge that
        // the loop checks.
        assertTrue(menu instanceof MenuFragment && activity.drawerLayout.isDrawerOpen(menu.requireView()));
        controller.pause().stop().destroy();
    }
}
