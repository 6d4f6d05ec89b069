// Stand-in for the BottomBar library (com.roughike:bottom-bar, not served): a row of the BottomBarTab children declared in the layout.
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {

    private OnTabSelectListener listener;
    private int currentTabPosition = 0;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTabAtPosition(position);
                }
            });
        }
        getTabAtPosition(currentTabPosition).setSelected(true);
    }

    /**
     * Like the library, the listener is told of the current tab at once.
     */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
        listener.onTabSelected(getTabAtPosition(currentTabPosition).getId());
    }

    public void selectTabAtPosition(int position) {
        getTabAtPosition(currentTabPosition).setSelected(false);
        currentTabPosition = position;
        getTabAtPosition(position).setSelected(true);
        // Unlike the library, this calls the listener even when the tab already selected is picked
        // again; the library calls it only on a change of tab.
        if (listener != null) {
            listener.onTabSelected(getTabAtPosition(position).getId());
        }
    }

    public int getCurrentTabPosition() {
        return currentTabPosition;
    }

    public BottomBarTab getTabAtPosition(int position) {
        return (BottomBarTab) getChildAt(position);
    }
}
