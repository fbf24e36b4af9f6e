package cz.dorvezo.softphone.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import cz.dorvezo.app.Application;

/**
 * One tab of the home screen. While it lives it gets the SDK callbacks of every
 * Listeners.On* interface it implements. HomeActivity tells it when it is shown and hidden, asks it
 * first on Back and gives the window its soft-input mode.
 */
public class HomeFragment extends Fragment {

    private boolean mSelected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application.listeners.register(this);
    }

    @Override
    public void onDestroy() {
        Application.listeners.unregister(this);
        super.onDestroy();
    }

    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED;
    }

    /**
     * The tab became the visible one (also when the home screen comes back to the front).
     */
    protected void onSelected() {
        mSelected = true;
    }

    /**
     * Another tab was chosen or the home screen left the front.
     */
    protected void onDeselected() {
        mSelected = false;
    }

    /**
     * @return true if the tab used the Back press
     */
    public boolean onBackPressed() {
        return false;
    }

    public boolean isSelected() {
        return mSelected;
    }
}
