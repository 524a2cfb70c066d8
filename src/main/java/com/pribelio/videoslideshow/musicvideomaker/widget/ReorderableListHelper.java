package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.Context;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

/**
 * Keeps the list from getItems() in step with drag and swipe gestures. Subclasses supply that
 * list.
 */
public abstract class ReorderableListHelper {
    protected static final String[] STATE_NAMES = new String[]{"IDLE", "SWIPE", "DRAG"};

    public android.support.v7.widget.a.a_2.d_2 callback;
    public android.support.v7.widget.a.a_2 helper;
    public RecyclerView.a_2 adapter;

    public ReorderableListHelper(RecyclerView.a_2 adapter, int swipeDirs) {
        this.adapter = adapter;

        // createCallback can be overridden and runs inside this constructor, so an override sees
        // subclass fields that are not yet assigned.
        callback = createCallback(swipeDirs);
        helper = new android.support.v7.widget.a.a_2(callback);
    }

    public android.support.v7.widget.a.a_2.d_2 createCallback(int swipeDirs) {
        return new DragCallback(12, swipeDirs);
    }

    /**
     * Must return the same mutable list on every call. Moves and removals are written into it, and
     * it is fetched again for each swap.
     */
    public abstract List getItems();

    public class DragCallback extends android.support.v7.widget.a.a_2.d_2 {
        public DragCallback(int dragDirs, int swipeDirs) {
            super(dragDirs, swipeDirs);
        }

        /**
         * Rows at or beyond getItems().size() get no movement flags, so they can never be dragged
         * or swiped.
         */
        @Override
        public int a(RecyclerView recyclerView, RecyclerView.v viewHolder) {
            int movementFlags = 0;
            final int position = viewHolder.d();
            if (position >= getItems().size()) {
                return movementFlags;
            }
            movementFlags = super.a(recyclerView, viewHolder);
            return movementFlags;
        }

        /**
         * Returns the flags without the size check above.
         */
        public final int superMovementFlags(RecyclerView recyclerView, RecyclerView.v viewHolder) {
            return super.a(recyclerView, viewHolder);
        }

        @Override
        public boolean a(RecyclerView.v sourceViewHolder, RecyclerView.v targetViewHolder) {
            final int fromPosition = sourceViewHolder.d();
            final int toPosition = targetViewHolder.d();
            final int size = getItems().size();

            // Rejects a move when either row lies past the end of the list.
            if (fromPosition >= size || toPosition >= size) {
                return false;
            }

            // Stepping one swap at a time shifts the rows in between rather than trading two rows.
            // Moving 1 to 4 swaps (1,2), (2,3) and (3,4), so old rows 2..4 end at 1..3.
            final int steps = fromPosition < toPosition ? 1 : -1;
            for (int i = fromPosition; i != toPosition; i += steps) {
                Collections.swap(getItems(), i, i + steps);
            }
            adapter.b(fromPosition, toPosition);

            return true;
        }

        @Override
        public final void a(final RecyclerView.v viewHolder) {
            int position = viewHolder.d();
            if (position < 0) {
                return;
            }

            getItems().remove(position);
            adapter.e(position);
        }

        @Override
        public void a(RecyclerView.v viewHolder, int actionState) {
            super.a(viewHolder, actionState);
            switch (actionState) {
                // 2 is the index of "DRAG" in STATE_NAMES. The held row fades to 0.6 and a 50 ms
                // vibration plays, which needs the VIBRATE permission.
                case 2:
                    viewHolder.a.setAlpha(0.6f);
                    ((Vibrator) viewHolder.a.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
                    break;
            }
        }

        @Override
        public void c(RecyclerView recyclerView, RecyclerView.v viewHolder) {
            super.c(recyclerView, viewHolder);
            // Restores the full alpha set when the drag began.
            viewHolder.a.setAlpha(1.0f);
        }
    }

    public interface TouchHelperProvider {
        android.support.v7.widget.a.a_2 getTouchHelper();
    }
}
