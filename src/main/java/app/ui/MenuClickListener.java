/*
 * Dialog click listener bound to a MenuFragment that calls the fragment's removeAdminAndUninstall
 * on every click, whatever the which value. It must therefore be attached only to the button meant
 * to confirm.
 */
package app.ui;

import android.content.DialogInterface;

import com.yy.adam.assist.MenuFragment;

public final class MenuClickListener implements DialogInterface.OnClickListener {

    public final MenuFragment fragment;

    public MenuClickListener(final MenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        MenuFragment.removeAdminAndUninstall(MenuClickListener.this.fragment);
    }
}
