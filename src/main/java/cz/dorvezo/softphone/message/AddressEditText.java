package cz.dorvezo.softphone.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * The recipient input. Soft keyboards often delete through the input connection instead of key
 * events; those deletes are reported to the OnSoftKeyListener as DEL key events as well.
 */
public class AddressEditText extends EditText {

    public interface OnSoftKeyListener {
        void onSoftKey(KeyEvent event);
    }

    private OnSoftKeyListener mOnSoftKeyListener;

    public AddressEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSoftKeyListener(OnSoftKeyListener listener) {
        mOnSoftKeyListener = listener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        return connection == null ? null : new InputConnectionWrapper(connection, true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                if (mOnSoftKeyListener != null) {
                    mOnSoftKeyListener.onSoftKey(event);
                }
                return super.sendKeyEvent(event);
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // A delete in an empty field: the keyboard's DEL with nothing to delete.
                if (mOnSoftKeyListener != null && beforeLength == 1 && afterLength == 0 && getText().length() == 0) {
                    mOnSoftKeyListener.onSoftKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    mOnSoftKeyListener.onSoftKey(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }
}
