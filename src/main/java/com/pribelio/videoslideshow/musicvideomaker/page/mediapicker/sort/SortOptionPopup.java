/*
 * Builds a popup of two radio groups that lets the user pick a sort column and a direction. It
 * starts from an existing sort string and reports each change as a new one. The constructor parses
 * the incoming string into sortField and sortOrder, inflates the layout and wires both groups.
 * Each check change updates one of the two fields and passes buildSortString to the listener, so
 * the reported string always combines the latest field with the latest order. toOptionId and
 * orderToOptionId map the other way, from a field or an order to a radio button id, so callers can
 * preselect the current choice.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.mediapicker.sort;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.pribelio.videoslideshow.musicvideomaker.R;

/**
 * Popup window of the media picker sort options.
 */
public class SortOptionPopup {
    private static final String TAG = SortOptionPopup.class.getSimpleName();
    public final PopupWindow popupWindow;
    public final View view;
    private final OnSortChangedListener listener;
    /**
     * Kept as DESC when the incoming sort string has only one term.
     */
    public SortOrder sortOrder = SortOrder.DESC;
    public String sortField;

    /**
     * The on sort change listener.
     */
    public interface OnSortChangedListener {
        /**
         * Called the callback when sort change.
         *
         * @param sort The sort string.
         */
        void onSortChanged(String sort);
    }

    public SortOptionPopup(final LayoutInflater layoutInflater, String sort, int mediaType, OnSortChangedListener listener) {
        this.listener = listener;
        // Splits on runs of spaces and keeps the first term as the field and the last as the
        // order. A name sort string of column, COLLATE, NOCASE and an order gives four terms, so
        // sortField holds the bare column until a radio button replaces it. An empty string gives
        // one empty term, so sortField is empty and the log line is written. The last term must be
        // exactly ASC or DESC, or valueOf throws IllegalArgumentException.
        String[] terms = sort.trim().split(" +");
        sortField = terms[0];
        if (terms.length >= 2) {
            sortOrder = SortOrder.valueOf(terms[terms.length - 1]);
        } else
            Log.i(TAG, "Cannot get sorting order from " + sort);
        Log.v(TAG, "SortOptionPopupWindow init: " + buildSortString());
        view = layoutInflater.inflate(R.layout.view_sort_option, null);
        // The true flag makes the popup focusable, so it takes input while shown and touches
        // outside it can close it.
        popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);

        ((RadioGroup) view.findViewById(R.id.group_sort_option)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Unknown ids fall back to DATE_TAKEN, the same default toOptionId uses.
                switch (id) {
                    case R.id.by_name:
                        sortField = SortField.NAME.column;
                        break;
                    case R.id.by_date:
                        sortField = SortField.DATE_TAKEN.column;
                        break;
                    case R.id.by_duration:
                        sortField = SortField.DURATION.column;
                        break;
                    case R.id.by_file_size:
                        sortField = SortField.SIZE.column;
                        break;
                    case R.id.by_resolution:
                        sortField = SortField.RESOLUTION.column;
                        break;
                    default:
                        sortField = SortField.DATE_TAKEN.column;
                        break;
                }
                // Runs on every check change, including one made in code, so preselecting a button
                // also reports a sort string.
                SortOptionPopup.this.listener.onSortChanged(buildSortString());
            }
        });

        ((RadioGroup) view.findViewById(R.id.group_sort_order)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                switch (id) {
                    case R.id.order_asc:
                        sortOrder = SortOrder.ASC;
                        break;
                    case R.id.order_des:
                        sortOrder = SortOrder.DESC;
                        break;
                    default:
                        sortOrder = SortOrder.DESC;
                        break;
                }
                SortOptionPopup.this.listener.onSortChanged(buildSortString());
            }
        });

        // Hide the options that do not apply to the given media type
        if (mediaType == 4) {
            // With mediaType 4 the date and resolution buttons are hidden; with 2 only duration is
            // hidden; any other value leaves all five visible.
            view.findViewById(R.id.by_date).setVisibility(View.GONE);
            view.findViewById(R.id.by_resolution).setVisibility(View.GONE);
        } else if (mediaType == 2) {
            view.findViewById(R.id.by_duration).setVisibility(View.GONE);
        }
    }

    private String buildSortString() {
        return sortField + " " + sortOrder;
    }

    /**
     * Gets relative sort resource id from sort field.
     *
     * @param sortField The sort field.
     * @return The sort resource id.
     */
    public static int toOptionId(String sortField) {
        // Uses contains rather than equals, so both the full NAME column with its COLLATE NOCASE
        // suffix and the bare column from a parsed string map to by_name. Any substring also
        // matches, including an empty field, since every string contains the empty string. This
        // check runs first, so it wins over the others.
        if (SortField.NAME.column.contains(sortField)) {
            return R.id.by_name;
        } else if (SortField.DATE_TAKEN.column.equals(sortField)) {
            return R.id.by_date;
        } else if (SortField.DURATION.column.equals(sortField)) {
            return R.id.by_duration;
        } else if (SortField.SIZE.column.equals(sortField)) {
            return R.id.by_file_size;
        } else if (SortField.RESOLUTION.column.equals(sortField)) {
            return R.id.by_resolution;
        }
        // Any field not matched above selects the date button.
        return R.id.by_date;
    }

    /**
     * Converts sort order to the relative sort resource id.
     *
     * @param sortOrder The sort order.
     * @return The relative sort resource id.
     */
    public static int orderToOptionId(SortOrder sortOrder) {
        // A null sortOrder throws NullPointerException here, because a switch on an enum
        // dereferences it.
        switch (sortOrder) {
            case ASC:
                return R.id.order_asc;
            case DESC:
            default:
                return R.id.order_des;
        }
    }
}
