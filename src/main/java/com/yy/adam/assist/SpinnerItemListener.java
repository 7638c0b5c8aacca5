/*
 * Turns a spinner pick back into a Size. The chosen label is matched against each supported size's
 * toString, the match becomes RecManager.selectedSize, and its label is saved under
 * sp_key_selected_resolution.
 */
package com.yy.adam.assist;

import android.preference.PreferenceManager;
import android.util.Size;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import app.permission.AppContext;
import app.recorder.RecManager;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class SpinnerItemListener implements AdapterView.OnItemSelectedListener {
    public final ArrayList spinList;
    public final List supportedSizes;

    /**
     * The holder argument is not kept. The label list and the size list must line up as built in
     * the spinner binding.
     */
    public SpinnerItemListener(ArrayList arrayList, RecyclerView.ViewHolder viewHolder, List list) {
        this.spinList = arrayList;
        this.supportedSizes = list;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        // Positions outside the label list are ignored, leaving the selected size unchanged.
        if (i >= 0 && i < this.spinList.size()) {
            Object obj = this.spinList.get(i);
            Intrinsics.checkNotNullExpressionValue(obj, "spinList[position]");
            String str = (String) obj;
            Iterable<Size> iterable = this.supportedSizes;
            Size size = null;
            // The loop keeps the last size whose string equals the label, so with duplicate labels
            // the later size wins; with no match, selectedSize becomes null and nothing is saved.
            for (Size size2 : iterable) {
                if (Intrinsics.areEqual(str, size2.toString())) {
                    size = size2;
                }
            }
            RecManager.selectedSize = size;
            if (size != null) {
                String toString = size.toString();
                if (toString != null) {
                    PreferenceManager.getDefaultSharedPreferences(AppContext.context).edit().putString("sp_key_selected_resolution", toString).apply();
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
