/*
 * A banner that shows one image scaled to its width and swaps in a new one with an instant fade, a
 * timed fade, or a slide left or right. showImage adds the incoming image to an inner
 * RelativeLayout, and relayout sizes both images and sets their start positions. View property
 * animations then move them. When the outgoing image's animation ends it is removed. When the
 * incoming image's animation ends it becomes currentImage, animating is cleared, and a request
 * queued meanwhile is replayed. Size changes of this view rerun relayout through the layout change
 * listener.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torletro.util.Size;

public class BannerLayout extends LinearLayout implements android.view.View.OnLayoutChangeListener
{
    private static final String TAG = BannerLayout.class.getSimpleName();
    /**
     * Sole child of this layout. It stacks the outgoing and incoming images on top of each other.
     */
    private final RelativeLayout container;
    /**
     * Width of the default display in pixels, or 1080 in the layout editor. Images are sized to it
     * before this view has a width of its own.
     */
    private final int screenWidth;
    /**
     * Length in milliseconds of each transition. It is 1000 unless the XML attribute or the setter
     * gives another value.
     */
    private long transitionDuration;
    private ImageView currentImage;
    private ImageView pendingImage;
    /**
     * 0 fades instantly and 1 fades over transitionDuration. 2 slides the old image out to the
     * left while the new one enters from the right, and 3 slides the other way.
     */
    private int transitionMode;
    /**
     * True from the start of a transition until the incoming image's animation ends. While it is
     * set, showImage only queues its request.
     */
    private boolean animating;
    /**
     * Latest image requested during a transition. A second request before the end replaces the
     * first instead of queuing both.
     */
    private Drawable pendingDrawable;
    private int pendingMode;

    public BannerLayout(Context context, AttributeSet attrset, int i)
    {
        super(context, attrset, i);
        animating = false;
        pendingDrawable = null;
        pendingMode = 0;
        container = new RelativeLayout(context, attrset, i);
        addView(container);
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrset, com.pribelio
                .videoslideshow.musicvideomaker.R.styleable.BannerLayout, i, 0);
        // Styleable indexes 0, 1 and 2 hold the initial drawable, the duration and the mode.
        transitionDuration = ta.getInteger(1, 1000);
        int mode = ta.getInteger(2, 0);
        int transition = 0;
        // Any mode outside 0 to 3 falls back to 0.
        switch(mode)
        {
            default:
                transition = 0;
                break;

            case 0:
                transition = 0;
                break;

            case 1:
                transition = 1;
                break;

            case 2:
                transition = 2;
                break;

            case 3:
                transition = 3;
                break;
        }
        transitionMode = transition;
        Drawable drawable = ta.getDrawable(0);
        // The first image is built with the same attributes as this layout and becomes the current
        // image.
        currentImage = new ImageView(context, attrset, i);
        currentImage.setImageDrawable(drawable);
        container.addView(currentImage);
        ta.recycle();
        // In the layout editor there is no listener and no display lookup, and the width is taken
        // as 1080.
        if(!isInEditMode())
        {
            addOnLayoutChangeListener(this);
            Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics displaymetrics = new DisplayMetrics();
            display.getMetrics(displaymetrics);
            screenWidth = displaymetrics.widthPixels;
        } else
        {
            screenWidth = 1080;
        }

    }

    public BannerLayout(Context context)
    {
        this(context, null);
    }

    public BannerLayout(Context context, AttributeSet attrset)
    {
        this(context, attrset, 0);
    }

    public void onLayoutChange(View view, int i, int j, int k, int l, int i1, int j1, int k1, int l1)
    {
        // The new bounds come first, then the old bounds. Only a change in width or height reruns
        // relayout; a pure move does not.
        Size size = new Size(k - i, l - j);
        Size size1 = new Size(k1 - i1, l1 - j1);
        if(!size.equals(size1))
        {
            relayout();
        }
    }

    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if(!isInEditMode())
        {
            // Removing the listener before adding it prevents a double registration, since the
            // constructor already added it.
            removeOnLayoutChangeListener(this);
            addOnLayoutChangeListener(this);
        }
    }

    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // The listener is added outside edit mode and again on each attach; a queued image is
        // dropped so no transition replays after detaching.
        removeOnLayoutChangeListener(this);
        pendingDrawable = null;
    }

    public void setTransitionDuration(long duration)
    {
        transitionDuration = duration;
    }

    /**
     * Setting the same mode does nothing. A new mode repositions the images at once only when no
     * transition is running; otherwise the value is just stored and the running animations are
     * left alone.
     */
    public void setTransitionMode(int mode)
    {
        if(transitionMode == mode)
        {
            return;
        }
        transitionMode = mode;
        if(!animating)
        {
            relayout();
        }
    }

    /**
     * The mode argument replaces transitionMode for this transition and later ones. The new image
     * must be added and positioned by relayout before animating is set and the animations start.
     */
    public final void showImage(Drawable drawable, int i)
    {
        if(animating)
        {
            pendingDrawable = drawable;
            pendingMode = i;
            return;
        }
        transitionMode = i;
        setupPendingImage(drawable);
        relayout();
        animating = true;
        // Each branch animates both images. The old image gets the remove listener and the new
        // image gets the swap listener.
        switch(transitionMode)
        {
            case 1: // '\001'
                fadeTransition(transitionDuration);
                return;

            case 0: // '\0'
                fadeTransition(0L);
                return;

            case 3: // '\003'
            {
                currentImage.clearAnimation();
                // Mode 3 pushes the old image right by the full view width. The new image, which
                // relayout placed at minus its own width, slides to 0.
                currentImage.animate().x((float)getWidth()).setDuration(transitionDuration).setListener(createRemoveListener(currentImage)).start();
                pendingImage.clearAnimation();
                pendingImage.animate().x(0.0f).setDuration(transitionDuration).setListener(createSwapListener(pendingImage)).start();
            }
            return;

            case 2: // '\002'
            {
                currentImage.clearAnimation();
                // Mode 2 mirrors mode 3: the old image leaves to the left and the new one arrives
                // from the right.
                currentImage.animate().x((float)(-getWidth())).setDuration(transitionDuration).setListener(createRemoveListener(currentImage)).start();
                pendingImage.clearAnimation();
                pendingImage.animate().x(0.0f).setDuration(transitionDuration).setListener(createSwapListener(pendingImage)).start();
            }
            return;
        }
    }

    private void setupPendingImage(Drawable drawable)
    {
        // Created without attributes and added after the current image, so it is drawn above it.
        pendingImage = new ImageView(getContext());
        pendingImage.setImageDrawable(drawable);
        container.addView(pendingImage);
    }

    private void relayout()
    {
        // Both images are first sized to the view width. The container then grows to the largest
        // width and height among itself and the images; this method never shrinks it.
        sizeToImage(currentImage);
        sizeToImage(pendingImage);
        int i = container.getLayoutParams().width;
        int j = container.getLayoutParams().height;
        if(currentImage != null)
        {
            i = Math.max(i, currentImage.getLayoutParams().width);
            j = Math.max(j, currentImage.getLayoutParams().height);
        }
        if(pendingImage != null)
        {
            i = Math.max(i, pendingImage.getLayoutParams().width);
            j = Math.max(j, pendingImage.getLayoutParams().height);
        }
        // Layout is requested only when the container's size actually changed.
        if(container.getLayoutParams().width != i || container.getLayoutParams().height != j)
        {
            container.getLayoutParams().width = i;
            container.getLayoutParams().height = j;
            container.requestLayout();
        }
        switch(transitionMode)
        {
            // For fades (modes 0 and 1, and any unknown value), both images sit at x 0, with the
            // old image fully opaque and the new one transparent.
            default:
            {
                ImageView imageview = currentImage;
                ImageView imageview1 = pendingImage;
                if(imageview != null)
                {
                    imageview.setX(0.0f);
                    imageview.setAlpha(1.0f);
                }
                if(imageview1 != null)
                {
                    imageview1.setX(0.0f);
                    imageview1.setAlpha(0.0f);
                }
                break;
            }

            case 2: // '\002'
            {
                ImageView ImageView1 = currentImage;
                ImageView ImageView2 = pendingImage;
                if(ImageView1 != null)
                {
                    ImageView1.setX(0.0f);
                    ImageView1.setAlpha(1.0f);
                }
                if(ImageView2 != null)
                {
                    // Mode 2 parks the new image one image width to the right, just outside the
                    // visible area.
                    ImageView2.setX(pendingImage.getLayoutParams().width);
                    ImageView2.setAlpha(1.0f);
                }
                break;
            }

            case 3: // '\003'
            {
                ImageView ImageView1 = currentImage;
                ImageView ImageView2 = pendingImage;
                if(ImageView1 != null)
                {
                    ImageView1.setX(0.0f);
                    ImageView1.setAlpha(1.0f);
                }
                if(ImageView2 != null)
                {
                    // Mode 3 parks the new image one image width to the left.
                    ImageView2.setX(-ImageView2.getLayoutParams().width);
                    ImageView2.setAlpha(1.0f);
                }
                break;
            }

        }
        requestLayout();
    }

    /**
     * The width is this view's width, or screenWidth before the first layout. The height keeps the
     * drawable's aspect ratio: a 400 by 200 drawable at width 1080 gets height 540. With no
     * drawable, or an intrinsic width of -1, the view's own height is used.
     */
    private void sizeToImage(ImageView imageview)
    {
        if(imageview != null)
        {
            int i;
            int j;
            if(getWidth() == 0)
            {
                i = screenWidth;
            } else
            {
                i = getWidth();
            }
            Drawable drawable = imageview.getDrawable();
            if(drawable != null && drawable.getIntrinsicWidth() != -1)
            {
                j = (drawable.getIntrinsicHeight() * i) / drawable.getIntrinsicWidth();
            } else
            {
                j = getHeight();
            }
            // The layout params change, and layout is requested, only when the size differs.
            if(imageview.getLayoutParams().width != i || imageview.getLayoutParams().height != j)
            {
                imageview.getLayoutParams().width = i;
                imageview.getLayoutParams().height = j;
                imageview.requestLayout();
            }
        }
    }

    /**
     * When the outgoing image's animation ends, that image is removed from the container and
     * pendingImage is set to null.
     */
    private android.animation.Animator.AnimatorListener createRemoveListener(final ImageView image)
    {
        return new AnimatorListenerAdapter() {
            public final void onAnimationEnd(Animator animator)
            {
                container.removeView(image);
                pendingImage = null;
            }
        };
    }

    /**
     * When the incoming image's animation ends, it becomes current, animating drops, and any
     * queued request starts at once. The queue is reset only after that showImage call returns.
     */
    private android.animation.Animator.AnimatorListener createSwapListener(final ImageView image)
    {
        return new AnimatorListenerAdapter() {
            public final void onAnimationEnd(Animator animator)
            {
                currentImage = image;
                animating = false;
                if(pendingDrawable != null)
                {
                    showImage(pendingDrawable, pendingMode);
                    pendingDrawable = null;
                    pendingMode = 0;
                }
            }
        };
    }

    /**
     * The old image fades out over the given duration, which is 0 for mode 0. The new image always
     * fades in over transitionDuration.
     */
    private void fadeTransition(long duration)
    {
        currentImage.clearAnimation();
        currentImage.animate().alpha(0.0f).setDuration(duration).setListener(createRemoveListener(currentImage)).start();
        pendingImage.clearAnimation();
        pendingImage.animate().alpha(1.0f).setDuration(transitionDuration).setListener(createSwapListener(pendingImage)).start();
    }

}
