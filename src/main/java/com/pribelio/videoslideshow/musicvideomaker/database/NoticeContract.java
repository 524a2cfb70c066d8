/*
 * Names the two columns read back from the notice table, Nindex and JsonString, building the
 * projection array on the first call and returning that same array afterwards.
 */
package com.pribelio.videoslideshow.musicvideomaker.database;

import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public final class NoticeContract {

    public static final class NoticeColumns implements BaseColumns {
        private static String[] columnNames = null;

        public static String[] getProjection() {
            if (columnNames != null) {
                return columnNames;
            }
            List<String> list = new ArrayList<>();
            list.add("Nindex");
            list.add("JsonString");
            // Every caller shares this one array, so changing an element changes later
            // projections.
            columnNames = (String[]) list.toArray(new String[list.size()]);
            return columnNames;
        }
    }
}
