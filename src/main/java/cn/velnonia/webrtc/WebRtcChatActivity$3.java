package cn.velnonia.webrtc;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager over activity.pages, where each page's key object is its View; isViewFromObject therefore
 * compares by identity.
 */
final class WebRtcChatActivity$3 extends PagerAdapter
{
    final WebRtcChatActivity activity;

    WebRtcChatActivity$3(WebRtcChatActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void destroyItem(ViewGroup paramViewGroup, int paramInt, Object paramObject)
    {
        ((ViewPager)paramViewGroup).removeView((View)activity.pages.get(paramInt));
    }

    @Override
    public final int getCount()
    {
        return activity.pages.size();
    }

    @Override
    public final Object instantiateItem(ViewGroup paramViewGroup, int paramInt)
    {
        ((ViewPager)paramViewGroup).addView((View)activity.pages.get(paramInt));
        return activity.pages.get(paramInt);
    }

    @Override
    public final boolean isViewFromObject(View paramView, Object paramObject)
    {
        return paramView == paramObject;
    }
}
