/*
 * Abstract base for editor panel fragments that ties each panel to its host activity through
 * PanelHost. onAttach(Activity) casts the activity to the subclass's listener class. onCreateView
 * reports the panel id to an activity that is a PanelIdListener and inflates the subclass layout.
 * onResume registers the subclass's progress, panel and refresh listeners with the host, and
 * onPause replaces them with null. Layout changes push the view's size to the host as the canvas
 * size. The host field is set only between onAttach and onDetach, so the host calls here expect
 * the fragment to be attached.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.util.CommonUtils;
import com.torletro.util.Size;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.EditorHost;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.ZoomTouchListener;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;

import java.util.Locale;

public abstract class BaseEditorFragment extends Fragment implements View.OnLayoutChangeListener {

    public static interface TouchRegistry {
        void addTouchListener(View.OnTouchListener listener);

        void removeTouchListener(View.OnTouchListener listener);
    }

    public static interface ProgressCallback {
        void onProgress(long position, long duration);
        void onComplete();
    }

    public static interface SelectionListener {
        void setZoomCallback(ZoomTouchListener.ZoomCallback callback);
    }

    public static interface ViewProvider {
        View getView();
    }

    public static final class ListenerSet {

        public interface TouchViewProvider {
            View getTouchView();
        }

        public interface PanelIdListener {
            void onPanelIdChanged(int panelId);
        }

    }

    /**
     * Everything a panel's host activity must offer: the listener registration it inherits from
     * EditorPlayer, clip and canvas control, and the setPanel hook that attachPanel uses.
     */
    public static interface PanelHost extends EditorHost, TouchRegistry, ListenerSet.TouchViewProvider, ViewProvider, EditorPlayer {
        void setClip(VideoClip clip);
        void setHelpScreen(HelpScreen screen);
        void setCanvasSize(Size size);
        VideoClip getClip();
        ProjectEditor getMediaSource();
        void seekClip(VideoClip clip, long time);
        void show();
        void prepare();
        void onSelected(EditorRefreshListener listener);
        void onDismiss();
        void setPanel(BaseEditorFragment panel);
    }

    /**
     * Host activity, set in onAttach(Activity) and nulled in onDetach; the lifecycle callbacks
     * below dereference it directly, so they expect the fragment to be attached.
     */
    public PanelHost listener;

    public BaseEditorFragment() {}

    /**
     * Takes microseconds, like the players; integer division truncates, so 1,999,999 us formats
     * as 1 second.
     */
    public static String formatSeconds(final long ms) {
        return CommonUtils.formatDuration(ms / 1000);
    }

    // Formats a time given in microseconds as mm:ss.SSS; negative values get a leading minus.
    public final String formatTimestamp(final long ms) {
        if (ms < 0) {
            return "-" + this.formatTimestamp(-ms);
        } else {
            final long seconds = ms / 1000;
            final long minutes = seconds / 1000;
            final long hours = minutes / 60;
            return String.format(Locale.US, "%02d:%02d.%03d", hours, minutes % 60, seconds % 1000);
        }
    }

    protected abstract int getLayoutRes();
    /**
     * Type the host activity must implement; if it does not, onAttach fails with a
     * RuntimeException naming this type.
     */
    protected abstract Class<? extends PanelHost> getListenerClass();
    protected abstract int getPanelTitleRes();

    /**
     * Reported to a PanelIdListener activity on each onCreateView; panels that don't override it
     * report -1.
     */
    protected int getPanelId() {
        return -1;
    }

    protected boolean isEnabled() {
        return true;
    }


    /**
     * The platform Fragment.onAttach(Context) delegates to onAttach(Activity) when hosted by an
     * activity, so the listener cast below still runs on API 23 and up.
     */
    @TargetApi(23)
    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        final Class<? extends PanelHost> listenerClass = getListenerClass();
        try {
            listener = listenerClass.cast(activity);
        } catch (final ClassCastException error) {
            throw new RuntimeException(activity.toString() + " must implement listener: "
                    + listenerClass.getSimpleName());
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Runs on every view creation, so the activity is told the panel id again whenever the
        // view is recreated.
        if (getActivity() instanceof ListenerSet.PanelIdListener) {
            ((ListenerSet.PanelIdListener) getActivity()).onPanelIdChanged(getPanelId());
        }
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(getLayoutRes(), container, false);
    }

    /**
     * Subclass hooks; when a panel has nothing to register, onResume passes these null defaults to
     * the host.
     */
    protected PanelListener getPanelListener() { return null; }
    protected ProgressListener getProgressListener() { return null; }
    protected EditorRefreshListener getRefreshListener() { return null; }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Makes onLayoutChange below fire for this panel's root view.
        view.addOnLayoutChangeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and replaced with null in onPause, so a paused panel hands its
        // callbacks back.
        this.listener.setProgressListener(getProgressListener());
        this.listener.addPanelListener(getPanelListener());
        this.listener.onSelected(getRefreshListener());
    }

    protected int getMenuRes() {
        // A subclass can return 0 to skip menu inflation, because onCreateOptionsMenu inflates
        // only positive ids.
        return R.menu.editor_base_panel;
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        final int menuRes = getMenuRes();
        if (menuRes > 0) {
            inflater.inflate(menuRes, menu);
        }
    }

    @Override
    public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
        // Bounds 0..1080 by 0..720 give 1080x720; the host is told only when this is not equal
        // (Size.equals) to the previous bounds' size.
        final Size currentSize = new Size(right - left, bottom - top);
        final Size oldSize = new Size(oldRight - oldLeft, oldBottom - oldTop);
        if (!currentSize.equals(oldSize)) {
            this.listener.setCanvasSize(currentSize);
        }
    }

    protected void onPanelShown() { }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume with nulls, the state EditorPlayer documents for when no panel is
        // resumed.
        this.listener.setProgressListener(null);
        this.listener.addPanelListener(null);
        this.listener.onSelected(null);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment stops referencing the activity once detached.
        this.listener = null;
    }

    @Override
    public final Context getContext() {
        // Returns the application context, not the activity; getActivity() is null outside attach,
        // so calling this then throws NullPointerException.
        return getActivity().getApplicationContext();
    }

    public final void attachPanel(final BaseEditorFragment panel) {
        // Lets a panel hand a panel to the host; listener is null after onDetach, so this needs
        // the fragment attached.
        this.listener.setPanel(panel);
    }

    public boolean active = false;
}
