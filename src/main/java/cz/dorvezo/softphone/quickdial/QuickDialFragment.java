/*
 * Maps the quick dial items onto a flat GridView. cellOf turns an item's page, row and column into
 * a cell index, onCellClick turns a cell back into them, and CellAdapter scans the item list for
 * each cell. A tap on a filled cell dials and a tap on an empty one opens QuickDialEditActivity
 * for a new item there. Choosing move in the long-press menu arms mMoving, and the next tap places
 * the item, swapping it with any item in the way. Changes reported by QuickDialUtil redraw the
 * grid while the view exists.
 */
package cz.dorvezo.softphone.quickdial;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfigEntry;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.util.Utils;

import java.util.List;

/**
 * The quick dial tab: the items in a grid of pages of ROWS x COLUMNS cells, placed by their row,
 * column and page. A tap dials an item or adds one at an empty cell; a long press edits, moves or
 * deletes it.
 */
public class QuickDialFragment extends HomeFragment implements QuickDialUtil.QuickDialChangeListener {

	static final int COLUMNS = 3;
	static final int ROWS = 4;
	/**
	 * Cells per page, 12; the pages follow one another in the single grid.
	 */
	private static final int PAGE_CELLS = ROWS * COLUMNS;

	private final CellAdapter mAdapter = new CellAdapter();
	/**
	 * The item waiting for its new cell; it stays armed until the next cell tap.
	 */
	@Nullable
	private QuickDialUtil.QuickDialItem mMoving;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		GridView grid = (GridView) inflater.inflate(R.layout.quick_dial, container, false);
		grid.setNumColumns(COLUMNS);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener((AdapterView<?> parent, View view, int cell, long id) -> onCellClick(cell));
		// Returns false on an empty cell, leaving that long press unhandled.
		grid.setOnItemLongClickListener((AdapterView<?> parent, View view, int cell, long id) -> {
			QuickDialUtil.QuickDialItem item = mAdapter.getItem(cell);
			if (item != null)
				showItemMenu(item);
			return item != null;
		});
		// Registered here and unregistered in onDestroyView, matching the grid's lifetime.
		QuickDialUtil.registerListener(this);
		return grid;
	}

	@Override
	public void onDestroyView() {
		QuickDialUtil.unregisterListener(this);
		super.onDestroyView();
	}

	@Override
	public void onQuickDialChanged() {
		mAdapter.notifyDataSetChanged();
	}

	private static int cellOf(QuickDialUtil.QuickDialItem item) {
		// Example: page 1, row 2, column 1 is cell 12 + 6 + 1 = 19.
		return item.getPage() * PAGE_CELLS + item.getRow() * COLUMNS + item.getCol();
	}

	private void onCellClick(int cell) {
		QuickDialUtil.QuickDialItem item = mAdapter.getItem(cell);
		// The inverse of cellOf: 19 gives page 19 / 12 = 1, row 7 / 3 = 2 and column 19 % 3 = 1.
		// The column can come from the whole index because a page holds whole rows.
		int page = cell / PAGE_CELLS, row = cell % PAGE_CELLS / COLUMNS, col = cell % COLUMNS;
		if (mMoving != null) {
			// An item in the way takes the place of the moved one.
			if (item != null && item != mMoving)
				QuickDialUtil.onQuickdialPositionChanged(item, mMoving.getRow(), mMoving.getCol(), mMoving.getPage(), false);
			QuickDialUtil.onQuickdialPositionChanged(mMoving, row, col, page, true);
			mMoving = null;
		} else if (item != null) {
			dial(item);
		} else {
			startActivity(new Intent(getActivity(), QuickDialEditActivity.class)
					.putExtra(QuickDialUtil.QuickDialItem.EXTRA_NEW_ITEM, true)
					.putExtra(QuickDialUtil.QuickDialItem.EXTRA_NEW_ITEM_ROW, row)
					.putExtra(QuickDialUtil.QuickDialItem.EXTRA_NEW_ITEM_COL, col)
					.putExtra(QuickDialUtil.QuickDialItem.EXTRA_NEW_ITEM_PAGE, page));
		}
	}

	private void showItemMenu(QuickDialUtil.QuickDialItem item) {
		new AlertDialog.Builder(getActivity()).setTitle(item.getName())
				.setItems(new CharSequence[]{getString(R.string.quick_dial_edit), getString(R.string.quick_dial_move),
						getString(R.string.quick_dial_delete)}, (d, which) -> {
					if (which == 0) {
						Intent intent = new Intent(getActivity(), QuickDialEditActivity.class);
						item.putToIntent(intent);
						startActivity(intent);
					} else if (which == 1) {
						// Only armed here; the item moves on the next cell tap in onCellClick.
						mMoving = item;
						AndroidUtil.toast(false, R.string.quick_dial_move_to);
					} else {
						QuickDialUtil.deleteQuickDial(item, true);
					}
				}).show();
	}

	/** One dial action is done at once; from several the user picks on the SDK's dial action sheet. */
	private void dial(QuickDialUtil.QuickDialItem item) {
		List<DialAction> actions = QuickDialUtil.getDialActionsForQuickDial(item);
		// An item without dial actions does nothing when tapped.
		if (actions.size() == 1) {
			dial(item, actions.get(0));
		} else if (!actions.isEmpty()) {
			CallActionSheetConfig config = new CallActionSheetConfig();
			config.mRemoteUser = item.getStreamParty().toRemoteUser();
			for (DialAction action : actions)
				config.mEntries.add(new CallActionSheetConfigEntry(action));
			Instance.Calls.chooseDialAction(config);
		}
	}

	private static void dial(QuickDialUtil.QuickDialItem item, DialAction action) {
		// The action's string form picks its DialActionSet for performCallAction.
		Utils.performCallAction(item.getStreamParty(), DialActionSet.dialActionSetForDialAction(action.toString()), "QuickDial", null);
	}

	private class CellAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// last is the highest used cell, or -1 with no items. No items give one page of 12, a
			// highest cell of 5 gives 12 and of 11 gives 24, so a page filled to its last cell
			// gets an empty page after it.
			int last = -1;
			for (int i = 0; i < QuickDialUtil.getItemCount(); i++)
				last = Math.max(last, cellOf(QuickDialUtil.getItem(i)));
			// Whole pages, with at least one empty cell to add to.
			return ((last + 1) / PAGE_CELLS + 1) * PAGE_CELLS;
		}

		@Nullable
		@Override
		public QuickDialUtil.QuickDialItem getItem(int cell) {
			// A linear scan over all items on each call; when two items share a cell, the first in
			// list order is shown.
			for (int i = 0; i < QuickDialUtil.getItemCount(); i++) {
				if (cellOf(QuickDialUtil.getItem(i)) == cell)
					return QuickDialUtil.getItem(i);
			}
			return null;
		}

		@Override
		public long getItemId(int cell) {
			return cell;
		}

		@Override
		public View getView(int cell, View view, ViewGroup parent) {
			if (view == null)
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.quick_dial_item, parent, false);
			// Empty cells show no photo and a "+" to add an item; views are reused, so both are
			// set on every bind.
			QuickDialUtil.QuickDialItem item = getItem(cell);
			((ImageView) view.findViewById(R.id.quick_dial_photo)).setImageDrawable(item == null ? null : item.getDrawable());
			((TextView) view.findViewById(R.id.quick_dial_name)).setText(item == null ? "+" : item.getName());
			return view;
		}
	}
}
