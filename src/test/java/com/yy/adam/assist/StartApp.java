/*
 * Builds MainActivity to resumed and runs the main looper for three seconds. It then prints the
 * app name and walks the window's view tree depth first. For each visible switch state, non-empty
 * text or spinner selection it prints one line, indented two spaces per level.
 */
package com.yy.adam.assist;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The app's start under Robolectric: MainApp comes from the manifest, MainActivity is started to
 * resumed, and what the screen shows is printed. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainFragment rebinds its rows 2 s after resuming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("=== " + activity.getString(R.string.app_name) + " ===");
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * Returns at once for a view that is not shown, so nothing inside a hidden subtree is printed.
     */
    private static void print(View view, String indent) {
        if (!view.isShown()) return;
        String text = null;
        // CompoundButton is tested before TextView because it extends TextView; in the other order
        // a switch would print its label instead of [on] or [off].
        if (view instanceof CompoundButton) {
            text = "[" + (((CompoundButton) view).isChecked() ? "on" : "off") + "]";
        } else if (view instanceof TextView) {
            text = ((TextView) view).getText().toString();
        } else if (view instanceof Spinner) {
            Object item = ((Spinner) view).getSelectedItem();
            // A spinner with nothing selected prints [no size] instead of a null.
            text = "[" + (item == null ? "no size" : item) + "]";
        }
        if (text != null && !text.isEmpty()) System.out.println(indent + text);
        // A spinner's children are not visited; its selection is already printed as one bracketed
        // line above.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
