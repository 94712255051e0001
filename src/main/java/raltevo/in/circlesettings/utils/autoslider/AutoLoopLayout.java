package raltevo.in.circlesettings.utils.autoslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

/**
 * Banner slider: holds one item view per data entry, made and bound through its ILoopAdapter, and
 * shows one at a time, moving to the next by itself every few seconds and back to the first after
 * the last.
 */
public class AutoLoopLayout extends FrameLayout {

    private static final long LOOP_INTERVAL = 3000;

    private ILoopAdapter adapter;
    private int bannerType;
    /**
     * Index of the item view on show.
     */
    private int current = 0;

    private final Runnable showNext = new Runnable() {
        @Override
        public void run() {
            getChildAt(current).setVisibility(INVISIBLE);
            current = (current + 1) % getChildCount();
            getChildAt(current).setVisibility(VISIBLE);
            postDelayed(this, LOOP_INTERVAL);
        }
    };

    public AutoLoopLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Kept for the caller's record only; the item layout itself is chosen by the adapter.
     */
    public void setBannerType(int bannerType) {
        this.bannerType = bannerType;
    }

    public void setILoopAdapter(ILoopAdapter<?> adapter) {
        this.adapter = adapter;
    }

    /**
     * Replaces the item views with one per entry, shows the first, and loops only when there are
     * two or more. The adapter must be set before this.
     */
    @SuppressWarnings("unchecked")
    public void updateData(List<?> data) {
        removeCallbacks(showNext);
        removeAllViews();
        current = 0;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < data.size(); i++) {
            View itemView = adapter.createView(this, inflater, getContext());
            adapter.bindItem(itemView, i, data.get(i));
            itemView.setVisibility(i == 0 ? VISIBLE : INVISIBLE);
            addView(itemView);
        }
        if (data.size() > 1) {
            postDelayed(showNext, LOOP_INTERVAL);
        }
    }
}
