/*
 * Click listener whose only action is starting QuickPanel's animated hide, shared through one
 * static instance.
 */
package app.assist.overlay;

import android.view.View;

public final class ControlClickListener implements View.OnClickListener {
    public static final ControlClickListener instance = new ControlClickListener();

    @Override
    public final void onClick(View it) {
        QuickPanel.INSTANCE.hidePanelAnimated();
    }
}
