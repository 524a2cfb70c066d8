/*
 * Supplies the launcher banner pages for a ViewPager: each page is inflated from one layout and
 * bound to a BannerItem, whose action button opens the item's link. With more than one banner, the
 * page count gains a copy of the last banner before the first and a copy of the first after the
 * last. LauncherPageChangeListener uses these copies to wrap around.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;

import java.util.ArrayList;

public class LauncherPagerAdapter extends PagerAdapter {
    static final String TAG = LauncherPagerAdapter.class.getSimpleName();
    /**
     * Holds the real banners; instantiateItem maps pages onto this list with a one-page offset.
     */
    public final ArrayList<BannerItem> bannerItems = new ArrayList<>();
    private final Context context;

    public LauncherPagerAdapter(Context context) {
        this.context = context;
        bannerItems.add(new BannerItem(R.string.launcher_item_4_title, true, R.string.launcher_item_4_description,
                        R.string.launcher_item_4_action, "https://youtu.be/fL5pcfx9F8o?list=PLXdDbjk-FLyu2dZ7dToB5bh3m0AvXm8nT",
                        R.drawable.launcher_bg_04));
        // A description of 0 means none, so this page hides its description view.
        bannerItems.add(
                new BannerItem(R.string.launcher_item_5_title, false, 0,
                        R.string.launcher_item_5_action, "https://www.youtube.com/playlist?list=PLXdDbjk-FLysJa22yHWtK-fzTkmEFcSog",
                        R.drawable.launcher_bg_05));
    }

    @Override
    public final int getCount() {
        // With the two banners here this gives 4 pages, while a single banner gives 1 page with no
        // copies.
        return bannerItems.size() != 1 ?  bannerItems.size() + 2 : 1; // Extra pages at both ends for circular scrolling
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        View view;
        view = LayoutInflater.from(context).inflate(R.layout.viewpager_launcher_banner_item, container, false);
        container.addView(view);

        // Example with two banners: position 0 gives index -1, which wraps to 1; position 3 gives
        // index 2, which wraps to 0; positions 1 and 2 map to 0 and 1.
        int index = position - 1;
        if (index < 0) {
            index = bannerItems.size() - 1;
        } else if (index >= bannerItems.size()) {
            index = 0;
        }
        final BannerItem _banner = bannerItems.get(index);

        // Bind title
        TextView title = (TextView) view.findViewById(R.id.launcher_banner_item_title);
        // The size is set in pixels from the dimension resource that largeTitle picks.
        title.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimensionPixelSize(_banner.largeTitle ? R.dimen.launcher_banner_title_text_large_size : R.dimen.launcher_banner_title_text_size)
        );
        title.setText(_banner.titleRes);

        // Bind description
        TextView description = (TextView) view.findViewById(R.id.launcher_banner_item_description);
        if (_banner.descriptionRes > 0) {
            description.setText(_banner.descriptionRes);
        } else {
            description.setVisibility(View.GONE);
        }

        // Bind action
        TextView action = (TextView) view.findViewById(R.id.launcher_banner_item_action);
        action.setText(_banner.actionRes);

        // Set banner action onClick
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure to start the viewer, such as no app handling the link, shows a
                // message with the link instead of crashing.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, _banner.link));
                } catch (Exception e) {
                    App.showMessage(R.string.cannot_open_link_check_browser, _banner.link);
                }
            }
        });

        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // The page view itself is the key object returned by instantiateItem, so it is removed
        // directly here and compared by identity below.
        container.removeView((View) object);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    // Inner Class
    public static final class BannerItem {
        public final int titleRes;
        final boolean largeTitle;
        final int descriptionRes;
        final int actionRes;
        public final Uri link;
        public final int imageRes;

        /**
         * The url is parsed once into a Uri here and reused by every click.
         */
        BannerItem(int title, boolean largeTitle, int description, int action, String url, int image) {
            titleRes = title;
            this.largeTitle = largeTitle;
            descriptionRes = description;
            actionRes = action;
            link = Uri.parse(url);
            imageRes = image;
        }
    }
}
