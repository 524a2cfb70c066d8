package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import com.pribelio.videoslideshow.musicvideomaker.timeline.TimelineEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The edits made to the project since it was last saved, each a type and a copy of the entry it
 * concerns (null for an edit of the whole project). The editor saves the project when it holds any.
 */
public final class EditHistory {
    public static final int CHANGED = 0;
    public static final int REMOVED = 1;

    public static final class Record {
        public final int type;
        public final TimelineEntry entry;

        Record(int type, TimelineEntry entry) {
            this.type = type;
            this.entry = entry;
        }
    }

    private final List<Record> records = new ArrayList<>();

    public synchronized void record(int type, TimelineEntry entry) {
        records.add(new Record(type, entry == null ? null : entry.copy()));
    }

    public synchronized boolean isEmpty() {
        return records.isEmpty();
    }

    public synchronized void clear() {
        records.clear();
    }
}
