/*
 * Hosts the main screen. It sets the layout, keeps the drawer so fragments can open it, and
 * registers itself with the recorder through a weak reference before logging a page-view event.
 */
package com.yy.adam.assist;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.flurry.android.FlurryAgent;

import app.recorder.RecManager;

import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.WeakReference;

public final class MainActivity extends AppCompatActivity {
    public DrawerLayout drawerLayout;

    @Override
    public void onCreate(Bundle bundle) {
        // Opaque black, applied only below API 23, before super.onCreate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Window window = getWindow();
            Intrinsics.checkNotNullExpressionValue(window, "window");
            window.setStatusBarColor(Color.BLACK);
        }
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        this.drawerLayout = (DrawerLayout) findViewById(R.id.id_drawer_lo);
        // A weak reference lets the static recorder field reach this activity without keeping it
        // alive after it is destroyed.
        RecManager.activityRef = new WeakReference<>(this);
        FlurryAgent.logEvent("PageView");
    }
}
