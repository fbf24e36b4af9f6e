package cz.dorvezo.softphone.app;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.RemoteUser;

import java.util.Collection;

/**
 * A tab whose rows can be selected and deleted. Selecting the first row starts the edit mode, an
 * action mode with a Delete item; it ends when the selection is empty, on Delete, on Back and when
 * the tab is left, dropping the selection.
 */
public abstract class EditModeFragment extends HomeFragment implements ActionMode.Callback {
    private static final Log LOG = new Log(EditModeFragment.class);

    public static final int MENU_DELETE = Menu.FIRST;

    private ActionMode mActionMode;

    /**
     * The adapter of the rows; it keeps the selected positions.
     */
    public interface EditModeAdapter {
        Collection<Integer> getEventsToDelete();

        void notifyDataSetChanged();
    }

    /**
     * Told by the adapter after each change of its selection.
     */
    public interface OnCheckedChangedListener {
        void onCheckedChanged(int checkedCount);
    }

    protected abstract EditModeAdapter getAdapter();

    /**
     * @return the party of the row at that position, whose name titles a single selection
     */
    protected abstract RemoteUser getRemoteUserAt(Integer position);

    /**
     * @return what the rows are (3: call history)
     */
    protected abstract int getEditModeType();

    public abstract void deleteSelectedItems();

    public boolean isEditMode() {
        return mActionMode != null;
    }

    protected OnCheckedChangedListener getOnCheckedChangedListener() {
        return checkedCount -> {
            LOG.debug("Edit mode %d: %d selected", getEditModeType(), checkedCount);
            if (checkedCount == 0) {
                exitEditMode();
                return;
            }
            if (mActionMode == null) {
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
            }
            if (mActionMode != null) {
                mActionMode.setTitle(checkedCount == 1
                        ? getRemoteUserAt(getAdapter().getEventsToDelete().iterator().next()).getDisplayName()
                        : String.valueOf(checkedCount));
            }
        };
    }

    public void exitEditMode() {
        ActionMode mode = mActionMode;
        mActionMode = null;
        getAdapter().getEventsToDelete().clear();
        getAdapter().notifyDataSetChanged();
        if (mode != null) {
            mode.finish();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() != MENU_DELETE) {
            return false;
        }
        deleteSelectedItems();
        exitEditMode();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Closed from outside (its done button or Back).
        if (mActionMode != null) {
            exitEditMode();
        }
    }

    @Override
    protected void onDeselected() {
        super.onDeselected();
        if (isEditMode()) {
            exitEditMode();
        }
    }

    @Override
    public boolean onBackPressed() {
        if (isEditMode()) {
            exitEditMode();
            return true;
        }
        return super.onBackPressed();
    }
}
