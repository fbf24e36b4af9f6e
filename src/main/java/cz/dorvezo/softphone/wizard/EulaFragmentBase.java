/*
 * Base for the EULA page. Subclasses supply the view. The page is shown while eulaAgreed is false.
 * Agreeing stores the flag, calls eulaProcessed, and lets the wizard advance at once.
 */
package cz.dorvezo.softphone.wizard;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.dorvezo.content.GuiContext;

public abstract class EulaFragmentBase extends WizardFragment {

    public EulaFragmentBase() {
    }

    /**
     * Returns view representing EULA.
     */
    protected abstract View getEulaView();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The common layout is inflated but not used. The subclass's EULA view is returned in its
        // place.
        super.onCreateView(inflater, container, savedInstanceState);
        return getEulaView();
    }

    @Override
    public boolean shouldBeShown() {
        return !GuiContext.instance().eulaAgreed.get();
    }

    @Override
    protected boolean onAgree() {
        // The flag is set before eulaProcessed runs, so that call already sees the agreement.
        GuiContext.instance().eulaAgreed.set(true);
        GuiContext.instance().eulaProcessed();
        return true;
    }
}
