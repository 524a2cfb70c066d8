/*
 * Dialog for typing a title and choosing how long it lasts, returning both through
 * TextInputListener. The caller sets initialText, positionMicros, maxDurationUs and seekMax before
 * it is shown, and onViewCreated fills the field and places the seek bar from them. The bar spans
 * 0.5 s to 0.5 s plus maxDurationUs in seekMax steps, and updateTimeLabel keeps selectedTimeUs and
 * the seconds label in step with it. The confirm and style buttons only report to the listener,
 * while back, outside touches and touches on the window root close the dialog.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;

import java.util.Locale;

public class TitleTextInputDialog extends BaseDialog {
    /**
     * Starting duration in microseconds; it seeds both the label and the seek bar position.
     */
    public double positionMicros;
    public TextInputListener listener;
    /**
     * Range covered by the seek bar above its fixed 0.5 s start; with the defaults the bar runs
     * from 0.5 s to 4.0 s in 35 steps of 0.1 s.
     */
    public long maxDurationUs = 3500000;
    public int seekMax = 35;
    public String initialText = "";
    AdvEditText inputText;
    /**
     * Last value given to updateTimeLabel, which is what both buttons report.
     */
    long selectedTimeUs;
    private View confirmButton,styleButton;
    private TextView durationText;
    private SeekBar durationSeekBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(2, R.style.Theme_TextInputDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setGravity(Gravity.FILL_HORIZONTAL);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        getDialog().setCanceledOnTouchOutside(true);
        return inflater.inflate(R.layout.fragment_title_text_input_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        inputText = (AdvEditText) view.findViewById(R.id.titleControllerInputText);
        confirmButton = view.findViewById(R.id.titleControllerTextConfirm);
        styleButton = view.findViewById(R.id.titleControllerTextStyle);

        durationText = (TextView)view.findViewById(R.id.titleControllerTextDuration);
        durationSeekBar = (SeekBar)view.findViewById(R.id.titleControllerDurationSeekBar);

        inputText.setOnActionListener(new AdvEditText.ActionListener() {
            @Override
            public final boolean onBackPressed() {
                final Dialog dialog = getDialog();
                if (dialog == null) {
                    return false;
                }
                dialog.cancel();
                return true;
            }

            @Override
            public final boolean onActionModePrepare() {
                // While the text-selection action mode is open the dialog window is forced out of
                // full screen; emulators skip this.
                if((!DeviceUtils.isEmulator()))
                    getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                return true;
            }

            @Override
            public final void onActionModeDestroy() {
                if((!DeviceUtils.isEmulator()))
                    getDialog().getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        });

        inputText.requestFocus();
        inputText.setText(initialText);
        // Puts the cursor at the start of the prefilled text.
        inputText.setSelection(0);

        durationSeekBar.setMax(seekMax);

        // Runs before the bar is positioned and before its listener is attached, so selectedTimeUs
        // starts as exactly positionMicros even when that is off the 0.1 s grid; it snaps only
        // once the user moves the bar.
        updateTimeLabel(positionMicros);
        // Inverse of the listener's mapping: with defaults, positionMicros 2,000,000 gives
        // round(35 × 1,500,000 / 3,500,000) = 15; values outside the range are clamped to 0 or
        // seekMax.
        int durationProgress = (int) Math.round(seekMax * (positionMicros - 500000.0) / maxDurationUs);
        durationSeekBar.setProgress(Math.min(Math.max(0, durationProgress), seekMax));


        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress × maxDurationUs is long arithmetic, so the division truncates: with
                // defaults progress 15 gives 15 × 3,500,000 / 35 + 500,000 = 2,000,000 µs, shown
                // as "2.0".
                double timeUs = progress * maxDurationUs / seekBar.getMax() + 500000;
                updateTimeLabel(timeUs);
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (listener != null) {
                    // The dialog stays open here; closing it is left to the listener.
                    listener.onResult(inputText.getText().toString(), selectedTimeUs, TextInputListener.InputAction.CONFIRM);
                }
            }
        });
        styleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (listener != null) {
                    listener.onResult(inputText.getText().toString(), selectedTimeUs, TextInputListener.InputAction.STYLE);
                }
            }
        });

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                View decor = window.getDecorView();
                if (decor != null) {
                    View rootView = decor.getRootView();
                    if (null != rootView) {
                        // Any touch that reaches the window's root view, not handled by a child
                        // view, closes the dialog; dismissAllowingStateLoss also works after the
                        // host's state has been saved.
                        rootView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public final boolean onTouch(View view, MotionEvent event) {
                                dismissAllowingStateLoss();
                                return true;
                            }
                        });
                    }
                }
            }
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    final void updateTimeLabel(double timeUs) {
        selectedTimeUs = (long) timeUs;
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        durationText.setText(String.format(Locale.US, "%.1f", timeUs / 1000000f));
    }

    public interface TextInputListener {
        void onResult(String text, long durationUs, int inputAction);

        final class InputAction {
            public static final int CONFIRM = 1;
            public static final int STYLE = 2;
            private static final int[] VALUES = new int[]{CONFIRM, STYLE};

            public static int[] values() {
                // Returns a copy so callers cannot alter the shared array.
                return VALUES.clone();
            }

            protected InputAction() {
            }
        }
    }
}
