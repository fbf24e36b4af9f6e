package cz.dorvezo.softphone.history;

import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.ArrayList;

/**
 * Consecutive calls with the same party on the same day, newest first: one row of the history
 * list, which expands into its calls.
 */
public class HistoryGroup extends ArrayList<CallEvent> {
}
