// Stand-in for the BottomBar library (com.roughike:bottom-bar, not served): tab selection callback.
package com.roughike.bottombar;

public interface OnTabSelectListener {

    void onTabSelected(int tabId);
}
