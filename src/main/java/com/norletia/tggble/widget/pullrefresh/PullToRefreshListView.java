package com.norletia.tggble.widget.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Pull-to-refresh around a ListView. The list gets an empty, unselectable header row, so the
 * adapter's items start at position 1.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView lv = new ListView(context, attrs);
        // The XML id stays on this view only.
        lv.setId(android.R.id.list);
        // This header row is passed with null data and is not selectable.
        lv.addHeaderView(new FrameLayout(context), null, false);
        lv.setHeaderDividersEnabled(false);
        return lv;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView lv = getRefreshableView();
        View first = lv.getChildAt(0);
        // Ready only when the first row is at the top and its top edge is not scrolled off. With
        // no children laid out, the list counts as ready.
        return lv.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= 0);
    }

}
