/*
 * Pages over a list of prebuilt views, where each page object is the view itself. A view is
 * inserted into the container when its page is instantiated and removed when it is destroyed, and
 * the count follows the list's current size.
 */
package sia.netttsengine.ttslexx;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

class VoicePagerAdapter extends androidx.viewpager.widget.PagerAdapter {
    private final List<View> views;

    VoicePagerAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((View) object); }

    @Override
    public int getCount() { return views.size(); }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view, 0);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) { return view.equals(object); }

}
