package cz.dorvezo.softphone.app;

import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.broswer.BrowserFragment;
import cz.dorvezo.softphone.contact.ContactsFragment;
import cz.dorvezo.softphone.history.HistoryFragment;
import cz.dorvezo.softphone.quickdial.QuickDialFragment;
import cz.dorvezo.softphone.wifimap.WifiMapFragment;

/**
 * The home screen's tabs, in the order shown; the position of a tab is its ordinal.
 */
public enum Tab {
    HISTORY(HistoryFragment.class, R.string.tab_history),
    QUICK_DIAL(QuickDialFragment.class, R.string.quick_dial),
    CONTACTS(ContactsFragment.class, R.string.tab_contacts),
    BROWSER(BrowserFragment.class, R.string.tab_browser),
    WIFI_MAP(WifiMapFragment.class, R.string.tab_wifi_map);

    public final Class<? extends HomeFragment> fragmentClass;
    @StringRes
    public final int title;

    Tab(Class<? extends HomeFragment> fragmentClass, @StringRes int title) {
        this.fragmentClass = fragmentClass;
        this.title = title;
    }

    @Nullable
    public static Tab forPosition(int position) {
        Tab[] tabs = values();
        return position >= 0 && position < tabs.length ? tabs[position] : null;
    }
}
