/*
 * Builds the main settings screen: a three-row list holding the assistive-touch switch, the video
 * resolution spinner and the record-with-audio switch, plus a banner ad and a drawer button.
 * onCreateView inflates the layout, wires the adapter and requests the device permission while it
 * is missing. onActivityCreated asks for the popup permission when the user had turned the overlay
 * on earlier. Row binding reads shared preferences and the static RecManager and FloatWindow
 * state, and SwitchCheckListener, AudioSwitchListener and SpinnerItemListener carry user changes
 * back. Each onResume posts a rebind of all rows two seconds later.
 */
package com.yy.adam.assist;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import app.base.core.lib.device.DeviceStateChecker;
import app.assist.overlay.FloatWindow;
import app.permission.AppContext;
import app.permission.PermissionChecker;
import app.permission.PermissionClickListener;
import app.recorder.RecManager;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class MainFragment extends Fragment {
    public AdView adView;
    public SettingsAdapter adapter;
    public ImageView drawerButton;
    public Handler handler;
    public RecyclerView recyclerView;

    /**
     * Static helper that opens the drawer from the start edge only when the fragment is attached
     * to a MainActivity whose drawer was found; in every other case it does nothing.
     */
    public static final void openDrawer(MainFragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        if (activity != null && activity instanceof MainActivity) {
            DrawerLayout drawerLayout = ((MainActivity) activity).drawerLayout;
            if (drawerLayout != null) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        }
    }

    /**
     * Holds the icon, title and switch views of a switch row; a field is null when the inflated
     * layout lacks that id, which is why every use checks for null.
     */
    public static final class SwitchViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public SwitchCompat switchView;
        public TextView titleView;

        public SwitchViewHolder(View view) {
            super(view);
            this.iconView = (ImageView) view.findViewById(R.id.id_icon);
            this.titleView = (TextView) view.findViewById(R.id.id_title);
            this.switchView = (SwitchCompat) view.findViewById(R.id.id_switch);
        }
    }

    /**
     * Inner, non-static class, so binding can reach the hosting fragment for its context and
     * activity, and getFragment can hand the fragment to SwitchCheckListener.
     */
    public final class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Fixed at three rows: 0 is assistive touch, 1 is resolution, 2 is record with audio;
         * these positions are hard-wired in onBindViewHolder and getItemViewType.
         */
        public final int itemCount = 3;
        public final int spinnerViewType = 2;
        public final int switchViewType = 1;

        public SettingsAdapter() {
        }

        @Override
        public int getItemCount() {
            return this.itemCount;
        }

        /**
         * Binds by view type and then by position: out-of-range positions return early, and a
         * holder whose class does not match its type is left untouched.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // A null holder throws a NullPointerException and never gets further.
            Intrinsics.checkNotNullParameter(viewHolder, "holder");
            if (i < 0 || i >= this.itemCount) {
                return;
            }
            int itemViewType = viewHolder.getItemViewType();
            // Rows 0 and 2 share a view type, so a holder can move between them. The old row's
            // listener is dropped first; each switch branch then resets the title, the checked
            // state and the listener.
            if (itemViewType == this.switchViewType) {
                if (viewHolder instanceof SwitchViewHolder) {
                    if (((SwitchViewHolder) viewHolder).switchView != null) {
                        ((SwitchViewHolder) viewHolder).switchView.setOnCheckedChangeListener(null);
                    }
                    if (i == 0) {
                        SwitchViewHolder switchViewHolder = (SwitchViewHolder) viewHolder;
                        TextView textView = switchViewHolder.titleView;
                        if (textView != null) {
                            textView.setText(R.string.assistive_touch);
                        }
                        // While AppContext.restorePending is set, the first bind of row 0 clears
                        // it and decides the switch from the saved choice and the permission;
                        // every later bind just mirrors FloatWindow.isShowing.
                        if (AppContext.restorePending) {
                            AppContext.restorePending = false;
                            // The switch is restored on only when the permission is granted and
                            // sp_key_user_choice is true, which defaults to false when never
                            // saved; otherwise it is unchecked but the saved choice is left as it
                            // is.
                            if (DeviceStateChecker.getInstance().isGranted(MainFragment.this.getContext())
                                    && PreferenceManager.getDefaultSharedPreferences(AppContext.context).getBoolean("sp_key_user_choice", false)) {
                                SwitchCompat switchCompat = switchViewHolder.switchView;
                                if (switchCompat != null) {
                                    switchCompat.setChecked(true);
                                }
                                // The overlay is shown directly here because the switch listener
                                // is not attached yet, so checking the box above does not trigger
                                // it.
                                FloatWindow.INSTANCE.show();
                            } else {
                                SwitchCompat switchCompat2 = switchViewHolder.switchView;
                                if (switchCompat2 != null) {
                                    switchCompat2.setChecked(false);
                                }
                            }
                        } else {
                            SwitchCompat switchCompat3 = switchViewHolder.switchView;
                            if (switchCompat3 != null) {
                                switchCompat3.setChecked(FloatWindow.INSTANCE.isShowing());
                            }
                        }
                        // The listener is attached only after setChecked, so restoring or
                        // mirroring the state does not run SwitchCheckListener and its permission
                        // request or preference writes.
                        SwitchCompat switchCompat4 = switchViewHolder.switchView;
                        if (switchCompat4 != null) {
                            // A new listener is made on each bind and captures this holder, so it
                            // can uncheck this same switch when the permission is missing.
                            switchCompat4.setOnCheckedChangeListener(new SwitchCheckListener(this, viewHolder));
                        }
                    } else {
                        SwitchViewHolder switchViewHolder2 = (SwitchViewHolder) viewHolder;
                        TextView textView2 = switchViewHolder2.titleView;
                        if (textView2 != null) {
                            textView2.setText(R.string.record_with_audio);
                        }
                        SwitchCompat switchCompat5 = switchViewHolder2.switchView;
                        if (switchCompat5 != null) {
                            // Defaults to true, so audio is on until the user turns it off;
                            // AudioSwitchListener writes the same key.
                            switchCompat5.setChecked(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getBoolean("sp_key_with_audio", true));
                        }
                        SwitchCompat switchCompat6 = switchViewHolder2.switchView;
                        if (switchCompat6 != null) {
                            // Attached after setChecked, so loading the stored value does not
                            // write it back.
                            switchCompat6.setOnCheckedChangeListener(AudioSwitchListener.INSTANCE);
                        }
                    }
                } else {
                    return;
                }
            } else if (itemViewType != this.spinnerViewType || !(viewHolder instanceof SpinnerViewHolder)) {
                return;
            } else {
                SpinnerViewHolder spinnerViewHolder = (SpinnerViewHolder) viewHolder;
                TextView textView3 = spinnerViewHolder.titleView;
                if (textView3 != null) {
                    textView3.setText(R.string.video_record_resolution);
                }
                // Labels come from Size.toString, so a 1280 by 720 size becomes "1280x720";
                // SpinnerItemListener later matches these same strings back to sizes.
                List<Size> supportedSizes = RecManager.supportedSizes;
                ArrayList<String> arrayList = new ArrayList<>();
                // An empty list gives an empty spinner; a null list would throw here.
                for (Size size : supportedSizes) {
                    arrayList.add(size.toString());
                }
                // With no attached activity, no adapter is built and the spinner keeps whatever it
                // showed before.
                FragmentActivity activity = MainFragment.this.getActivity();
                if (activity != null) {
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, arrayList);
                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    Spinner spinner = spinnerViewHolder.spinnerView;
                    if (spinner != null) {
                        spinner.setAdapter(arrayAdapter);
                    }
                    Spinner spinner2 = spinnerViewHolder.spinnerView;
                    if (spinner2 != null) {
                        // Attached before the selection below, so that programmatic selection can
                        // also reach the listener.
                        spinner2.setOnItemSelectedListener(new SpinnerItemListener(arrayList, viewHolder, supportedSizes));
                    }
                    // Preselects the stored size by string match: if selectedSize prints as
                    // "1920x1080" and that is the third label, index 2 is selected. With no stored
                    // size, the spinner stays on its default item.
                    Size selectedSize = RecManager.selectedSize;
                    if (selectedSize != null) {
                        i = arrayList.indexOf(selectedSize.toString());
                        Spinner spinner3 = spinnerViewHolder.spinnerView;
                        if (spinner3 != null) {
                            spinner3.setSelection(i);
                        }
                    }
                }
            }
        }

        /**
         * Creates a holder by view type: type 2 inflates the spinner row, while type 1 and any
         * unknown type inflate the switch row. Passing attachToRoot as false leaves attaching the
         * row to the RecyclerView.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            Intrinsics.checkNotNullParameter(viewGroup, "parent");
            View inflate;
            if (i == this.switchViewType) {
                inflate = LayoutInflater.from(MainFragment.this.getActivity()).inflate(R.layout.setting_item_switch, viewGroup, false);
                Intrinsics.checkNotNullExpressionValue(inflate, "view");
                return new SwitchViewHolder(inflate);
            } else if (i == this.spinnerViewType) {
                inflate = LayoutInflater.from(MainFragment.this.getActivity()).inflate(R.layout.setting_item_spinner, viewGroup, false);
                Intrinsics.checkNotNullExpressionValue(inflate, "view");
                return new SpinnerViewHolder(inflate);
            } else {
                View inflate2 = LayoutInflater.from(MainFragment.this.getActivity()).inflate(R.layout.setting_item_switch, viewGroup, false);
                Intrinsics.checkNotNullExpressionValue(inflate2, "view");
                return new SwitchViewHolder(inflate2);
            }
        }

        // Row 1 is the resolution spinner, every other row is a switch.
        @Override
        public int getItemViewType(int i) {
            // Position 0 gives type 1, position 1 gives type 2 and position 2 gives type 1.
            return (i == 0 || i != 1) ? this.switchViewType : this.spinnerViewType;
        }

        // Gives the switch listener access to the hosting fragment.
        MainFragment getFragment() {
            return MainFragment.this;
        }
    }

    /**
     * Holds the icon, title and spinner views of a spinner row; a field is null when the layout
     * lacks that id.
     */
    public static final class SpinnerViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public Spinner spinnerView;
        public TextView titleView;

        public SpinnerViewHolder(View view) {
            super(view);
            this.iconView = (ImageView) view.findViewById(R.id.id_icon);
            this.titleView = (TextView) view.findViewById(R.id.id_title);
            this.spinnerView = (Spinner) view.findViewById(R.id.id_spinner);
        }
    }

    /**
     * Runs once the activity exists. If the device permission is granted and the user had turned
     * the overlay on, but the popup permission is missing, a dialog offers to grant it; Deny only
     * dismisses the dialog.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        if (DeviceStateChecker.getInstance().isGranted(getContext())
                && PreferenceManager.getDefaultSharedPreferences(AppContext.context).getBoolean("sp_key_user_choice", false)) {
            FragmentActivity activity = getActivity();
            if (activity != null && !PermissionChecker.isPopupPermissionGranted(activity)) {
                Dialog dialog = new AlertDialog.Builder(activity).setMessage(R.string.grant_the_bg_pop_permission)
                        .setPositiveButton(R.string.grant, new PermissionClickListener(activity))
                        .setNegativeButton(R.string.deny, null).create();
                Intrinsics.checkNotNullExpressionValue(dialog, "AlertDialog.Builder(it)\n\u2026                .create()");
                dialog.show();
            }
        }
    }

    /**
     * Inflates fragment_main without attaching it, since the fragment manager adds the returned
     * view itself.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        View inflate = layoutInflater.inflate(R.layout.fragment_main, viewGroup, false);
        this.drawerButton = (ImageView) inflate.findViewById(R.id.id_drawer_btn);
        ImageView imageView = this.drawerButton;
        if (imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    MainFragment.openDrawer(MainFragment.this);
                }
            });
        }
        // The adapter is recreated with each new view, so the onResume refresh always reaches the
        // current list.
        this.recyclerView = (RecyclerView) inflate.findViewById(R.id.id_main_recycler);
        this.adapter = new SettingsAdapter();
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView != null) {
            recyclerView.setAdapter(this.adapter);
        }
        recyclerView = this.recyclerView;
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        // The ad loads once per view creation and is released again in onDestroyView.
        this.adView = (AdView) inflate.findViewById(R.id.adView);
        AdRequest build = new AdRequest.Builder().build();
        AdView adView = this.adView;
        if (adView != null) {
            adView.loadAd(build);
        }
        // The request is repeated on each view creation for as long as the permission stays
        // missing.
        if (!DeviceStateChecker.getInstance().isGranted(getContext())) {
            DeviceStateChecker.getInstance().request(getContext());
        }
        return inflate;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The handler binds to the looper of the thread calling onCreate, which is the main
        // thread, so the posted refresh runs there.
        this.handler = new Handler();
    }

    @Override
    public void onDestroyView() {
        if (this.handler != null) {
            // Dropping every pending callback keeps the delayed refresh from onResume from running
            // after the view is torn down.
            this.handler.removeCallbacksAndMessages(null);
        }
        if (this.adView != null) {
            // The ad view belongs to the view hierarchy, so it is destroyed along with it.
            this.adView.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Handler handler = this.handler;
        if (handler != null) {
            // Each resume posts one refresh 2000 ms later that rebinds all three rows, so the
            // switches re-read FloatWindow and preferences. Pending posts are only cancelled in
            // onDestroyView.
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    RecyclerView.Adapter settingsAdapter = MainFragment.this.adapter;
                    if (settingsAdapter != null) {
                        settingsAdapter.notifyDataSetChanged();
                    }
                }
            }, 2000L);
        }
    }
}
