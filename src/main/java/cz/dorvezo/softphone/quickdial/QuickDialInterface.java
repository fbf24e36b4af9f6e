/*
 * Gives string-id and file-path access to the quick-dial items kept by QuickDialUtil, converting
 * its items into QuickDialRecord values.
 */
package cz.dorvezo.softphone.quickdial;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.ali.Xml;

public class QuickDialInterface {
	public QuickDialRecord findQuickDialRecordForId(String recordId) {
		// A non-numeric id makes parseInt throw NumberFormatException.
		QuickDialUtil.QuickDialItem item = QuickDialUtil.queryById(Integer.parseInt(recordId));
		if (item != null) {
			return new QuickDialRecord(String.valueOf(item.getId()), item.getName(), item.getLabel(), item.getCallee());
		} else {
			return null;
		}
	}

	public String findRecordIdForCallee(PeerAddress callee) {
		QuickDialUtil.QuickDialItem item = QuickDialUtil.queryByCallee(callee);
		if (item == null) {
			// An empty string, not null, signals that no item matches.
			return "";
		} else {
			return String.valueOf(item.getId());
		}
	}

	public String getStoragePath() {
		return QuickDialUtil.getFile(AndroidUtil.getContext()).getAbsolutePath();
	}

	public boolean loadFromXml(Xml xml) {
		QuickDialUtil.loadFromXml(xml, AndroidUtil.getContext());
		// Listeners are notified after loading; the method always returns true.
		QuickDialUtil.onChanged();
		return true;
	}
}
