package cz.dorvezo.content;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.app.AlertDialog;
import android.view.View;

import cz.dorvezo.gui.R;

/**
 * Dialog showing the EULA view of a subclass with an agree button. It can't be dismissed without
 * agreeing; agreeing calls onAgreed.
 */
public abstract class EulaDialogBase extends DialogFragment {

    /**
     * Returns view representing EULA.
     */
    protected abstract View getEulaView();

    /**
     * String resource of the title, 0 for none.
     */
    protected int getTitle() {
        return 0;
    }

    protected void onAgreed() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(getEulaView())
                .setPositiveButton(R.string.wizard_agree, (dialog, which) -> {
                    onAgreed();
                    GuiContext.instance().eulaProcessed();
                });
        if (getTitle() != 0) {
            builder.setTitle(getTitle());
        }
        return builder.create();
    }
}
