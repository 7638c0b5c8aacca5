package app.assist.overlay;

import android.view.View;

/**
 * A click dismisses the menu overlay and restores the floating window.
 */
public final class DismissClickListener implements View.OnClickListener {
    public static final DismissClickListener instance = new DismissClickListener();

    @Override
    public final void onClick(View view) {
        FlashlightOverlay.INSTANCE.dismiss();
    }
}
