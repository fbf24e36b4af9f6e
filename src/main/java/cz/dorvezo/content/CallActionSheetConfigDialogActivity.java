package cz.dorvezo.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.util.Utils;

/**
 * The dial action sheet: lists the actions of the config the call handler stored on the
 * Application before starting it; the picked one is done for the config's remote user. It closes
 * once one is picked or the list is dismissed.
 */
public class CallActionSheetConfigDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallActionSheetConfig config = Application.instance().getCurrentActionSheetConfig();
        if (config == null) {
            finish();
            return;
        }
        String[] labels = new String[config.mEntries.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = config.mEntries.get(i).mAction.name();
        }
        new AlertDialog.Builder(this)
                .setItems(labels, (dialog, which) -> Utils.performCallAction(config.mRemoteUser.getTransportUri(),
                        DialActionSet.dialActionSetForDialAction(config.mEntries.get(which).mAction.value), "ActionSheet", null))
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
