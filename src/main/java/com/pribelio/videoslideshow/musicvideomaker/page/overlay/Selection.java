package com.pribelio.videoslideshow.musicvideomaker.page.overlay;

import android.view.View;

/**
 * Single selection over list rows: selecting one row clears the one selected before.
 */
public final class Selection<VH extends Selectable> {
    public VH selected;

    /**
     * A null row is ignored; clearing a row that is not the selected one changes nothing.
     */
    public void setSelected(VH row, boolean select) {
        if (row == null) {
            return;
        }
        if (select) {
            if (selected != null && selected != row) {
                applySelection(selected, false);
            }
            selected = row;
            applySelection(row, true);
        } else if (selected == row) {
            selected = null;
            applySelection(row, false);
        }
    }

    public boolean isSelected(VH row) {
        return row != null && row == selected;
    }

    public static void applySelection(Selectable row, boolean selected) {
        row.getSelectableView().setVisibility(selected ? View.VISIBLE : View.GONE);
    }
}
