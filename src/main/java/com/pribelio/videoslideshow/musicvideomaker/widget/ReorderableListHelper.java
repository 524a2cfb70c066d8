/*
 * Lets a RecyclerView's rows be reordered by dragging and removed by swiping, applying each
 * gesture directly to the list returned by the subclass's getItems() and then notifying the
 * adapter. The constructor builds the callback through the overridable createCallback and wraps it
 * in an ItemTouchHelper, which the caller still has to attach to its RecyclerView. Positions at or
 * past the end of getItems() are treated as fixed rows that take part in neither gesture.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.Context;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import java.util.Collections;
import java.util.List;

public abstract class ReorderableListHelper {
    protected static final String[] STATE_NAMES = new String[]{"IDLE", "SWIPE", "DRAG"};

    public ItemTouchHelper.SimpleCallback callback;
    public ItemTouchHelper itemTouchHelper;
    public RecyclerView.Adapter adapter;

    public ReorderableListHelper(RecyclerView.Adapter adapter, int swipeDirs) {
        this.adapter = adapter;

        // createCallback is called from the constructor, so an override runs before any subclass
        // field initializers and must not depend on subclass state.
        callback = createCallback(swipeDirs);
        itemTouchHelper = new ItemTouchHelper(callback);
    }

    public ItemTouchHelper.SimpleCallback createCallback(int swipeDirs) {
        // The drag flags are fixed at 12; only the swipe directions come from the caller.
        return new DragCallback(12, swipeDirs);
    }

    /**
     * Must return the adapter's backing list itself, because moves and removals change it in place
     * before the adapter is notified.
     */
    public abstract List getItems();

    public class DragCallback extends ItemTouchHelper.SimpleCallback {
        public DragCallback(int dragDirs, int swipeDirs) {
            super(dragDirs, swipeDirs);
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int movementFlags = 0;
            final int position = viewHolder.getAdapterPosition();
            // Rows beyond the item list get no flags, so they can be neither dragged nor swiped.
            if (position >= getItems().size()) {
                return movementFlags;
            }
            movementFlags = super.getMovementFlags(recyclerView, viewHolder);
            return movementFlags;
        }

        public final int superMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return super.getMovementFlags(recyclerView, viewHolder);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder sourceViewHolder, RecyclerView.ViewHolder targetViewHolder) {
            final int fromPosition = sourceViewHolder.getAdapterPosition();
            final int toPosition = targetViewHolder.getAdapterPosition();
            final int size = getItems().size();

            if (fromPosition >= size || toPosition >= size) {
                return false;
            }

            // Swapping neighbours one step at a time shifts every item in between by one place:
            // moving 1 to 4 swaps (1,2), (2,3), (3,4), leaving the dragged item at 4 and items 2
            // to 4 moved up one.
            final int steps = fromPosition < toPosition ? 1 : -1;
            for (int i = fromPosition; i != toPosition; i += steps) {
                Collections.swap(getItems(), i, i + steps);
            }
            adapter.notifyItemMoved(fromPosition, toPosition);

            return true;
        }

        @Override
        public final void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {
            int position = viewHolder.getAdapterPosition();
            // getAdapterPosition is negative when the row is no longer bound to a position, so
            // such a swipe removes nothing.
            if (position < 0) {
                return;
            }

            getItems().remove(position);
            adapter.notifyItemRemoved(position);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            switch (actionState) {
                // Action state 2 is the one STATE_NAMES labels DRAG; the lifted row is dimmed and
                // the device vibrates for 50 ms.
                case 2:
                    viewHolder.itemView.setAlpha(0.6f);
                    ((Vibrator) viewHolder.itemView.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
                    break;
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Undoes the drag alpha, since the view holder is later reused for other rows.
            viewHolder.itemView.setAlpha(1.0f);
        }
    }

    public interface TouchHelperProvider {
        ItemTouchHelper getTouchHelper();
    }
}
