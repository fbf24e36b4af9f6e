/*
 * Base of every wizard page. It renders a common layout from the title, text and image passed in
 * the arguments. It keeps a wasShown flag across state saves, so a page once displayed stays in
 * the wizard after its condition lapses. Subclasses decide through shouldBeShown whether the page
 * is needed, and through onAgree whether the wizard may move on.
 */
package cz.dorvezo.softphone.wizard;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

public abstract class WizardFragment extends Fragment {

    protected static final String STATE_WAS_SHOWN = "wasShown";
    protected static final String KEY_IMAGE = "image";
    protected static final String KEY_TEXT = "text";
    protected static final String KEY_TITLE = "title";

    /**
     * Set by WelcomeWizardActivity when the page becomes current. It is saved in
     * onSaveInstanceState and restored in onActivityCreated.
     */
    protected boolean mWasShown = false;

    public boolean isWasShown() {
        return mWasShown;
    }

    public void setWasShown(boolean wasShown) {
        mWasShown = wasShown;
    }

    //called when the user agrees; returns whether the wizard may move on
    protected abstract boolean onAgree();
    /**
     * True while the page still has something to ask, such as a missing permission or an
     * unaccepted EULA.
     */
    protected abstract boolean shouldBeShown();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View wizardView = inflater.inflate(R.layout.wizard_fragment, container, false);
        // Without arguments, the inflated layout keeps its default content.
        Bundle b = getArguments();
        if (b != null) {
            TextView title = wizardView.findViewById(R.id.title);
            // KEY_TITLE holds a string resource id resolved here. KEY_TEXT already holds the
            // finished string, and KEY_IMAGE a drawable id.
            title.setText(AndroidUtil.getString(b.getInt(KEY_TITLE)));

            TextView text = wizardView.findViewById(R.id.text);
            text.setText(b.getString(KEY_TEXT));


            ImageView imageView = wizardView.findViewById(R.id.image);
            imageView.setImageResource(b.getInt(KEY_IMAGE));
        }
        return wizardView;
    }

    /**
     * Evaluates whether the fragment should be shown. This is based on wasShown and shouldBeShown:
     *  once the fragment has been shown, it stays in the wizard, which keeps the order of the
     *  wizard pages stable.
     */
    public boolean showFragment() {
        return shouldBeShown() || mWasShown;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so the page stays in the wizard after the activity is recreated.
        outState.putBoolean(STATE_WAS_SHOWN, mWasShown);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a restored instance overwrites the flag. A new instance keeps false until it is
        // displayed.
        if (savedInstanceState != null){
            mWasShown = savedInstanceState.getBoolean(STATE_WAS_SHOWN);
        }
    }

}
