/*
 * Dialog holding a swipeable ViewPager of info pages, each an InfoItemFragment built from an icon,
 * title and text resource. Before handing an item to its page, the adapter stamps it with its
 * index and the total count, so the page can show where it sits. Any OnTargetedFragmentResult
 * event this fragment observes closes the whole carousel.
 */
package com.beldenix.fragments.dialog;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.beldenix.classic.R;
import com.beldenix.events.OnTargetedFragmentResult;
import com.beldenix.fragments.InfoItemFragment;
import com.beldenix.fragments.dialog.base.BeldenixDialogFragment;

import java.io.Serializable;

import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.info_carousel)
public class InfoCarouselFragment extends BeldenixDialogFragment
{

    @InjectView(R.id.carousel)
    ViewPager carousel;

    /**
     * Array order is page order; getCount and each item's total follow the array length, so
     * entries can be added or removed here alone.
     */
    InfoItem[] infoItems = new InfoItem[]{
            new InfoItem(R.drawable.info_local_number_icon, R.string.info_local_number_title, R.string.info_local_number),
            new InfoItem(R.drawable.info_caller_id_icon, R.string.info_caller_id_title, R.string.info_caller_id),
            new InfoItem(R.drawable.info_my_sim_icon, R.string.info_my_sim_title, R.string.info_my_sim),
            new InfoItem(R.drawable.info_virtual_sim_icon, R.string.info_virtual_sim_title, R.string.info_virtual_sim)
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        carousel.setAdapter(new InfoAdapter());
    }

    /**
     * Dismisses without looking at the event's contents.
     */
    void onInfoClosed(@Observes OnTargetedFragmentResult e)
    {
        dismiss();
    }

    public static class InfoItem implements Serializable
    {
        @DrawableRes
        int icon;
        @StringRes
        int title;
        @StringRes
        int content;
        /**
         * position and of are not set by the constructor; they stay 0 until the adapter fills them
         * in getItem.
         */
        int position;
        int of;

        public InfoItem(@DrawableRes int icon, @StringRes int title, @StringRes int content)
        {
            this.icon = icon;
            this.title = title;
            this.content = content;
        }

        public int getMaxPosition()
        {
            return of;
        }

        public int getPosition()
        {
            return position;
        }

        public int getTitleResId()
        {
            return title;
        }

        public int getContentResId()
        {
            return content;
        }

        public int getIconResId()
        {
            return icon;
        }
    }

    private class InfoAdapter extends FragmentPagerAdapter
    {

        public InfoAdapter()
        {
            // The child fragment manager ties the pages to this dialog's lifecycle.
            super(InfoCarouselFragment.this.getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position)
        {
            // Writes into the shared item before creating the page; for the third page this gives
            // position 2 of 4.
            InfoItem item = infoItems[position];
            item.position = position;
            item.of = infoItems.length;
            InfoItemFragment infoItemFragment = new InfoItemFragment();
            infoItemFragment.setItem(item);
            infoItemFragment.setTargetContext(InfoCarouselFragment.this.getContext());

            return infoItemFragment;
        }

        @Override
        public int getCount()
        {
            return infoItems.length;
        }
    }
}
