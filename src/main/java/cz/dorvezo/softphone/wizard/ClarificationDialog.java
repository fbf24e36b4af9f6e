/*
 * Shows a full-screen dialog after a permission request was refused, and reports the user's choice
 * to the hosting activity. newInstance stores a prohibited flag and a request code in the fragment
 * arguments. onCreateView reads them, names the permission from the request code and wires two
 * buttons. The left button means continue. The right one means retry, or open settings when the
 * permission is prohibited. Each button calls the listener first and then dismisses the dialog.
 */
package cz.dorvezo.softphone.wizard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.GsmCallUtil;

public class ClarificationDialog extends DialogFragment {

    /**
     * Callbacks the host activity must implement. Exactly one of them fires per button press.
     */
    public interface Listener {
        public void onClarificationContinue();
        public void onClarificationRetry();
        public void onClarificationSettings();
    }

    protected static final String KEY_PROHIBITED = "isProhibited";
    protected static final String KEY_REQUEST_CODE = "requestCode";

    /**
     * Set in onAttach. The click handlers use it, so they depend on the fragment being attached
     * first.
     */
    Listener mListener;

    public static ClarificationDialog newInstance(boolean permissionProhibited, int requestCode) {
        ClarificationDialog fragment = new ClarificationDialog();

        Bundle args = new Bundle();
        args.putBoolean(KEY_PROHIBITED, permissionProhibited);
        args.putInt(KEY_REQUEST_CODE, requestCode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host context does not implement Listener.
        mListener = (Listener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_clarification, container, false);
        // Defaults for missing arguments: not prohibited, and request code -1. getPermissionName
        // maps -1 to an empty name.
        boolean prohibited = false;
        int requestCode = -1;
        Bundle b = getArguments();
        if (b != null) {
            prohibited = b.getBoolean(KEY_PROHIBITED);
            requestCode = b.getInt(KEY_REQUEST_CODE);
        }
        TextView title = view.findViewById(R.id.title);
        TextView description = view.findViewById(R.id.description);
        Button left = view.findViewById(R.id.left);
        Button right = view.findViewById(R.id.right);

        title.setText(AndroidUtil.getString(R.string.wizard_clarification_title));
        String permName = getPermissionName(requestCode);
        String descrBase = AndroidUtil.getString(R.string.wizard_clarification_description, permName);
        description.setText(descrBase);
        // Left is always continue. Its handler is set once and never replaced.
        left.setOnClickListener(v -> {
            mListener.onClarificationContinue();
            dismiss();
        });
        right.setOnClickListener(v-> {
            mListener.onClarificationRetry();
            dismiss();
        });

        // When prohibited, the description gains a second paragraph and the right button is
        // relabelled. Its retry handler is replaced by the settings handler, because a button
        // keeps only the last click listener set on it.
        if (prohibited) {
            StringBuilder descr = new StringBuilder();
            descr.append(descrBase).append("\n").append(AndroidUtil.getString(R.string.wizard_clarification_description_prohibited));
            description.setText(descr);
            right.setText(R.string.settings);
            right.setOnClickListener(v-> {
                mListener.onClarificationSettings();
                dismiss();
            });
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        // getDialog is null when the fragment is not shown as a dialog, so the resize is skipped
        // then. Otherwise the window is stretched to full width and height.
        if (d != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            d.getWindow().setLayout(width, height);
        }
    }

    /**
     * Maps the three wizard request codes and GsmCallUtil's dialer-change code to localized names.
     * Any other code yields "", so the description is formatted with an empty name.
     */
    private String getPermissionName(int requestCode) {
        String permissionName;
        switch (requestCode) {
            case WelcomeWizardActivity.REQUEST_CODE_CONTACTS:
                permissionName = getString(R.string.form_permissions_contacts);
                break;
            case WelcomeWizardActivity.REQUEST_CODE_PHONE:
                permissionName = getString(R.string.form_permissions_phone);
                break;
            case WelcomeWizardActivity.REQUEST_CODE_MICROPHONE:
                permissionName = getString(R.string.form_permissions_microphone);
                break;
            case GsmCallUtil.REQUEST_CODE_CHANGE_DIALER:
                permissionName = getString(R.string.form_permissions_dialer);
                break;

            default:
                permissionName = "";
                break;
        }
        return permissionName;
    }

}
