// Stand-in for the BottomBar library (com.roughike:bottom-bar, not served): a tab that shows its badge count after its title.
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class BottomBarTab extends TextView {

    private CharSequence title;
    private int badgeCount = 0;

    public BottomBarTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        title = getText();
    }

    public void setBadgeCount(int count) {
        badgeCount = count;
        setText(count > 0 ? title + " (" + count + ")" : title);
    }

    public void removeBadge() {
        setBadgeCount(0);
    }

    public int getBadgeCount() {
        return badgeCount;
    }
}
