/*
 * An EditText that reports its text-selection action mode to a listener and lets the listener
 * handle the back key first. The selection callback records in actionModeActive whether that mode
 * is up. onKeyPreIme asks the listener about back only while no selection mode is showing. During
 * a selection, back goes to the default handling.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

public class AdvEditText extends EditText
{

    /**
     * True from the selection action mode's prepare step until its destroy step.
     */
    private boolean actionModeActive;
    private ActionListener actionListener;

    public AdvEditText(Context context)
    {
        super(context);
        actionModeActive = false;
        initActionMode();
    }

    public AdvEditText(Context context, AttributeSet attrset)
    {
        super(context, attrset);
        actionModeActive = false;
        initActionMode();
    }

    public AdvEditText(Context context, AttributeSet attrset, int i)
    {
        super(context, attrset, i);
        actionModeActive = false;
        initActionMode();
    }

    private void initActionMode()
    {
        // The menu is always created. onActionItemClicked returns false, so the stock selection
        // actions still handle their items.
        setCustomSelectionActionModeCallback(new android.view.ActionMode.Callback() {
            public final boolean onCreateActionMode(ActionMode actionmode, Menu menu)
            {
                return true;
            }

            public final boolean onPrepareActionMode(ActionMode actionmode, Menu menu)
            {
                // Set on every prepare call, not only the first, and cleared only when the mode is
                // destroyed.
                actionModeActive = true;
                boolean needShow = true;
                if(actionListener != null)
                {
                   // The listener's answer becomes the prepare result. With no listener the result
                   // is true.
                   needShow = actionListener.onActionModePrepare();
                }
                return needShow;
            }

            public final boolean onActionItemClicked(ActionMode actionmode, MenuItem menuitem)
            {
                return false;
            }

            public final void onDestroyActionMode(ActionMode actionmode)
            {
                if(actionListener != null)
                {
                    actionListener.onActionModeDestroy();
                }
                actionModeActive = false;
            }
        });
    }

    public void setOnActionListener(ActionListener actionlistener)
    {
        actionListener = actionlistener;
    }

    public boolean onKeyPreIme(int keyCode, KeyEvent keyevent)
    {
        // Key code 4 is the back key. The listener sees both the press and the release event, and
        // returning true consumes each one before the input method gets it.
        if(keyCode == 4 && !actionModeActive)
        {
            if(actionListener != null && actionListener.onBackPressed())
            {
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, keyevent);
    }

    public static interface ActionListener
    {

        public abstract boolean onBackPressed();
        public abstract boolean onActionModePrepare();
        public abstract void onActionModeDestroy();
    }

}
