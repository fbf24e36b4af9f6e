/*
 * Feeds an ExpandableListView from a shared list of HistoryGroup rows and tracks which group
 * positions the user has picked for deletion. getGroupView binds each group row and wires its
 * check box to handleCheckStateChanged. That method toggles the position in mSelected, redraws
 * every row and reports the new count. The selection is handed out through getEventsToDelete.
 * Party names are worked out once per address and kept in mNames until updateSources or
 * onFlushCache empties it.
 */
package cz.dorvezo.softphone.history;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.softphone.app.EditModeFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * The history list: a row per group (party, number of calls, time of the newest) expanding into
 * a row per call (time, duration). A long press selects a group for deletion; then every group
 * shows a check box that adds it to the selection or takes it out.
 */
public class HistoryAdapter extends BaseExpandableListAdapter implements Application.OnFlushCache, EditModeFragment.EditModeAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Held by reference, not copied, so rows the owner adds to or removes from this list show
     * after the next notifyDataSetChanged.
     */
    private final ArrayList<HistoryGroup> mGroups;
    private final EditModeFragment.OnCheckedChangedListener mOnCheckedChangedListener;
    // Highest position first: deleting a group regroups only the rows after it, so the positions
    // still to delete stay valid.
    private final TreeSet<Integer> mSelected = new TreeSet<>(Collections.reverseOrder());
    /** The shown name of each party's address; refilled after the contact sources change. */
    private final Map<String, String> mNames = new HashMap<>();

    /**
     * Kept in each group row's tag. groupPosition is rewritten on every bind, so the check box
     * listener, which captures the holder, acts on whatever position the reused row shows now.
     */
    public static class HistoryGroupViewHolder {
        int groupPosition;
        TextView name;
        TextView detail;
        CheckBox check;
    }

    public HistoryAdapter(Context activity, LayoutInflater inflater, ArrayList<HistoryGroup> groups,
                          EditModeFragment.OnCheckedChangedListener onCheckedChangedListener) {
        mContext = activity;
        mInflater = inflater;
        mGroups = groups;
        mOnCheckedChangedListener = onCheckedChangedListener;
    }

    /**
     * Toggles the position: remove returns false when it was not selected, and only then is it
     * added. Every row is redrawn because the first selection shows all check boxes and the last
     * one hides them. The listener gets the new size, e.g. 0 after unchecking the only selected
     * group.
     */
    public void handleCheckStateChanged(HistoryGroupViewHolder holder) {
        if (!mSelected.remove(holder.groupPosition)) {
            mSelected.add(holder.groupPosition);
        }
        notifyDataSetChanged();
        mOnCheckedChangedListener.onCheckedChanged(mSelected.size());
    }

    @Override
    public Collection<Integer> getEventsToDelete() {
        // The live set, not a copy, so callers iterate from the highest position down.
        return mSelected;
    }

    /**
     * Clears the name cache and redraws, so every shown name is worked out again on the next bind.
     */
    public void updateSources() {
        mNames.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onFlushCache() {
        // Only empties the cache; rows refill it as they are next bound.
        mNames.clear();
    }

    /**
     * Names are keyed by transport address. A missing or empty display name falls back to the
     * address, and that fallback is cached too, so a name that appears later shows only after the
     * cache is cleared.
     */
    private String getName(RemoteUser user) {
        String uri = user.getTransportUri();
        String name = mNames.get(uri);
        if (name == null) {
            name = user.getDisplayName() != null && !user.getDisplayName().isEmpty() ? user.getDisplayName() : uri;
            mNames.put(uri, name);
        }
        return name;
    }

    private CharSequence getTime(CallEvent event) {
        return DateUtils.formatDateTime(mContext, event.getTimestamp().toDate().getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mGroups.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mGroups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions serve as group ids, in line with hasStableIds returning false; the selection
        // is kept by position as well.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are the events' own ids rather than positions.
        return mGroups.get(groupPosition).get(childPosition).getEventId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.history_group, parent, false);
            HistoryGroupViewHolder holder = new HistoryGroupViewHolder();
            holder.name = convertView.findViewById(R.id.name);
            holder.detail = convertView.findViewById(R.id.detail);
            holder.check = convertView.findViewById(R.id.check);
            holder.check.setOnClickListener(v -> handleCheckStateChanged(holder));
            convertView.setTag(holder);
        }
        HistoryGroupViewHolder holder = (HistoryGroupViewHolder) convertView.getTag();
        HistoryGroup group = mGroups.get(groupPosition);
        holder.groupPosition = groupPosition;
        // The party and time come from the group's first call. A group whose party reads alice and
        // holds three calls shows "alice (3)"; a first call with no remote user shows an empty
        // name.
        String name = group.get(0).getRemoteUserCount() > 0 ? getName(group.get(0).getRemoteUser()) : "";
        holder.name.setText(group.size() > 1 ? name + " (" + group.size() + ")" : name);
        holder.detail.setText(getTime(group.get(0)));
        // Check boxes appear only in selection mode, that is while at least one group is selected.
        holder.check.setVisibility(mSelected.isEmpty() ? View.GONE : View.VISIBLE);
        holder.check.setChecked(mSelected.contains(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // Each call row shows its time above its duration; formatElapsedTime counts seconds, so 75
        // reads 01:15.
        CallEvent event = mGroups.get(groupPosition).get(childPosition);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getTime(event));
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(DateUtils.formatElapsedTime(event.getDuration()));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
