// Stand-in for the SlideMenu library's com.coboltforge.slidemenu.SlideMenuInterface (not served by any
// registry): holds the callback that SlideMenu calls with the id of the tapped entry.
package com.coboltforge.slidemenu;

public interface SlideMenuInterface {
    interface OnSlideMenuItemClickListener {
        void onSlideMenuItemClick(int itemId);
    }
}
