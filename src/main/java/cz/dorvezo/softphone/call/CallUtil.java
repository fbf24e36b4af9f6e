/*
 * Static helpers that sit between the call screens and the library's call and conference registry.
 * Besides read-only scans over every conference, the class keeps shared UI state: a stack of
 * conference ids whose top is the current conference, the selected call event, a flag for whether
 * the whole conference is selected, and a redirect mode with the call it applies to.
 * onRepositoryChanged reconciles this state with the library's live conference list. switchCall,
 * join and split reorganise conferences through the library and then update the stack so that the
 * conference meant to be current ends on top. beginRedirect must precede finishRedirect or
 * cancelRedirect.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

public class CallUtil
{
	/**
	 * Redirect modes, also listed in the RedirectMode IntDef; beginRedirect and cancelRedirect
	 * switch on them.
	 */
	public static final int REDIRECT_NONE = 0;
	public static final int REDIRECT_TRANSFER = 1;
	public static final int REDIRECT_ATT_TRANSFER = 2;
	public static final int REDIRECT_FORWARD = 3;

	/**
	 * Set by beginRedirect and reset to REDIRECT_NONE by both finishRedirect and cancelRedirect.
	 */
	private static int sRedirectMode = REDIRECT_NONE;
	public static int getRedirectMode()
	{
		return sRedirectMode;
	}

	private static final Log LOG = new Log(CallUtil.class);

	/**
	 * The call that was selected when the redirect began, kept apart so cancelRedirect unholds
	 * that call even if the selection has changed since.
	 */
	private static CallEvent sRedirectEvent;
	public static CallEvent getRedirectEvent()
	{
		return sRedirectEvent;
	}

	/**
	 * Flattens the calls of every conference listed for the stream key, in list order, so each
	 * conference's calls stay contiguous.
	 */
	public static ArrayList<CallEvent> getCallEvents(String streamKey)
	{
		ArrayList<CallEvent> callEvents = new ArrayList<>();
		for (String callId : Instance.Calls.Conferences.list(streamKey)) {
			callEvents.addAll(Arrays.asList(Instance.Calls.Conferences.getCalls(callId)));
		}
		return callEvents;
	}

	public static CallEvent getCurrentCall(String streamKey)
	{
		ArrayList<CallEvent> callEvents = getCallEvents(streamKey);
		return callEvents.isEmpty() ? null : callEvents.get(0);
	}

	/**
	 * Ids of zero or below return null without scanning; otherwise every call in every conference
	 * is checked linearly.
	 */
	public static CallEvent getCallById(long callId)
	{
		if (callId > 0) {
			for (String conference : Instance.Calls.Conferences.list()) {
				for (CallEvent event : Instance.Calls.Conferences.getCalls(conference)) {
					if (event.getEventId() == callId) {
						return event;
					}
				}
			}
		}
		return null;
	}

	public static CallEvent getRunningCallEvent()
	{
		for (String conference : Instance.Calls.Conferences.list()) {
			for (CallEvent event : Instance.Calls.Conferences.getCalls(conference)) {
				if (Instance.Calls.getState(event) == Call.State.Established) {
					return event;
				}
			}
		}
		return null;
	}

	public static CallEvent getErrorCallEvent()
	{
		for (String conference : Instance.Calls.Conferences.list()) {
			for (CallEvent event : Instance.Calls.Conferences.getCalls(conference)) {
				if (Instance.Calls.getState(event) == Call.State.Error) {
					return event;
				}
			}
		}
		return null;
	}

	/**
	 * Counts conferences, not calls: the break stops at the first non-terminal call of each
	 * conference, so conferences A with two live calls and B with only terminal ones give 1.
	 */
	public static int getGroupsWithNonTerminalCallsCount()
	{
		int count = 0;
		for (String conference : Instance.Calls.Conferences.list()) {
			for (CallEvent call : Instance.Calls.Conferences.getCalls(conference)) {
				if (!Instance.Calls.getState(call).isTerminal()) {
					count++;
					break;
				}
			}
		}
		return count;
	}

	/**
	 * The pop, peek and push leave the stack unchanged while reading the entry just below the top;
	 * this needs at least two entries and a non-null sSelectedEvent. The join happens only when
	 * that conference's first call is Established and has the same type as the selected call.
	 */
	public static void join()
	{   //get newJoinConferenceId
		String currentConferenceId = sConferences.pop();
		String newJoinConferenceId = sConferences.peek(); // peek: the second entry stays on the stack
		sConferences.push(currentConferenceId);

		if (!newJoinConferenceId.equals(currentConferenceId)) {

			CallEvent[] newCallEvents = Instance.Calls.Conferences.getCalls(newJoinConferenceId);
			if (newCallEvents.length > 0 &&
					Instance.Calls.getState(newCallEvents[0]) == Call.State.Established &&
					newCallEvents[0].getType() == sSelectedEvent.getType()) {
				join(newJoinConferenceId);
			}
		}
	}

	public static void join(String conferenceId)
	{
		// Drops the current conference id; if it is existingConferenceId, the later remove of that
		// id finds nothing.
		sConferences.pop();

		String existingConferenceId = Instance.Calls.Conferences.get(sSelectedEvent);

		CallEvent[] newCallEvents = Instance.Calls.Conferences.getCalls(conferenceId);
		CallEvent[] existingCallEvents = Instance.Calls.Conferences.getCalls(existingConferenceId);

		// A fresh conference receives the calls of conferenceId first, then those of the selected
		// call's conference, so both old ids can be taken off the stack and replaced by this one
		// on top.
		String newConferenceId = Instance.Calls.Conferences.generate("newConf");
		for (CallEvent callEvent : newCallEvents) {
			Instance.Calls.Conferences.move(callEvent, newConferenceId);
		}
		for (CallEvent callEvent : existingCallEvents) {
			Instance.Calls.Conferences.move(callEvent, newConferenceId);
		}

		Instance.Calls.Conferences.setActive(newConferenceId);

		// Update the stack
		sConferences.remove(existingConferenceId);
		sConferences.remove(conferenceId);
		sConferences.push(newConferenceId);

		// Activating the merged conference unholds nothing itself, but an active cellular call
		// puts it straight back on hold.
		holdIfGsmActive(newConferenceId);

		sConferenceSelected = true;
	}

	public static boolean noCallExist()
	{
		int callsNum = Instance.Calls.Conferences.count();
		return callsNum == 0;
	}

	public static String getUserName(RemoteUser remoteUser)
	{
		String username = remoteUser.getDisplayName();
		if (TextUtils.isEmpty(username)) {
			username = remoteUser.getTransportUri();
		}
		return username;
	}

	/**
	 * isBusiness value 1 means full call control and 2 means full control without transfer; the
	 * no-argument isConference is true for either.
	 */
	public static boolean isFullCallControl()
	{
		return SoftphoneGuiContext.instance().isBusiness.get() == 1;
	}

	public static boolean isFullWithoutTransferCallControl()
	{
		return SoftphoneGuiContext.instance().isBusiness.get() ==2;
	}

	public static boolean isConference()
	{
		return isFullWithoutTransferCallControl() || isFullCallControl();
	}

	/**
	 * True only when the call's conference holds two or more calls.
	 */
	public static boolean isConference(CallEvent call)
	{
		return Instance.Calls.Conferences.getSize(call) > 1;
	}

	/**
	 * The call the screens act on; doSwitchCall and onRepositoryChanged set it, and join, split,
	 * attendedTransfer and beginRedirect read it.
	 */
	public static CallEvent sSelectedEvent = null;
	/**
	 * True when the selection covers the whole conference rather than one call; split chooses its
	 * branch on it.
	 */
	public static boolean sConferenceSelected = false;
	/**
	 * java.util.Stack: the last element is the top and the current conference, while iteration
	 * runs from bottom to top.
	 */
	public static final Stack<String> sConferences = new Stack<>();

	public static boolean isNewCall(@NonNull String conferenceId)
	{
		boolean isNew = true;
		for (String id : sConferences) {
			if (id.equals(conferenceId)) {
				isNew = false;
				break;
			}
		}
		return isNew;
	}

	public static void holdConference(String conferenceId)
	{
		CallEvent[] callEvents = Instance.Calls.Conferences.getCalls(conferenceId);
		for (CallEvent ce : callEvents) {
			Instance.Calls.setHeld(ce, true);
		}
	}

	/**
	 * Unholds every call of the given conference first, then holds each call of every other listed
	 * conference.
	 */
	public static void holdAllButThis(String conferenceId)
	{
		CallEvent[] callEvents = Instance.Calls.Conferences.getCalls(conferenceId);
		for (CallEvent ce : callEvents) {
			Instance.Calls.setHeld(ce, false);
		}

		String[] conferences = Instance.Calls.Conferences.list();
		for (String otherConferenceId : conferences) {
			if (!conferenceId.equals(otherConferenceId)) {
				holdConference(otherConferenceId);
			}
		}
	}

	/**
	 * Acts only with exactly two entries and switches to the one under the top: with [A, B] and B
	 * on top, B is popped and pushed back, and switchCall(A) then leaves [B, A].
	 */
	public static void switchCall()
	{
		if (sConferences.size() == 2) {
			String currentConferenceId = sConferences.pop();
			String newConferenceId = sConferences.pop();
			if (currentConferenceId.equals(newConferenceId)) {
				sConferences.push(currentConferenceId);
			} else {
				sConferences.push(currentConferenceId);
				switchCall(newConferenceId);
			}
		}
	}

	/**
	 * Example with [A, B, C] and C on top, switching to A: pop C gives [A, B], remove A gives [B],
	 * push C gives [B, C], and doSwitchCall pushes A for [B, C, A].
	 */
	public static void switchCall(String conferenceId)
	{
		// Take the current conference off the top
		String previousConferenceId = sConferences.pop();
		sConferences.remove(conferenceId);
		if (conferenceId.equals(previousConferenceId)) {
			// Already the current conference
			sConferences.push(conferenceId);
		} else {
			sConferences.push(previousConferenceId);
			doSwitchCall(conferenceId);
		}
	}

	/**
	 * Requires a conference with at least one call, since callEvents[0] becomes the selected call.
	 * sConferenceSelected is set only for multi-call conferences; otherwise it keeps its previous
	 * value.
	 */
	private static void doSwitchCall(String conferenceId)
	{
		holdAllButThis(conferenceId);
		Instance.Calls.Conferences.setActive(conferenceId);
		CallEvent[] callEvents = Instance.Calls.Conferences.getCalls(conferenceId);

		holdIfGsmActive(conferenceId);

		sSelectedEvent = callEvents[0];
		// the switched-to conference becomes the current one
		sConferences.push(conferenceId);

		if (callEvents.length > 1) {
			sConferenceSelected = true;
		}
	}

	/**
	 * Only when this app is not the device's call app and a cellular call is active: holds the
	 * conference and, if the context is an Activity with a content view, shows a 3000 ms notice.
	 */
	private static void holdIfGsmActive(String conferenceId)
	{
		if (!AndroidUtil.isCallApp()) {
			if (AndroidUtil.hasActiveGsmCall()) {
				holdConference(conferenceId);

				Context context = AndroidUtil.getContext();
				if (context instanceof Activity) {
					View decorView = ((Activity) context).getContentView();
					if (decorView != null) {
						Snackbar.make(decorView, R.string.on_hold_automatically, 3000).show();
					}
				}
			}
		}
	}

	/**
	 * Unholds only the first Established call that is locally held, scanning conferences in list
	 * order, then returns.
	 */
	public static void unholdFirst()
	{
		String[] conferences = Instance.Calls.Conferences.list();
		for(String conferenceId: conferences) {
			CallEvent[] callEvents = Instance.Calls.Conferences.getCalls(conferenceId);
			for(CallEvent ce: callEvents) {
				if(Instance.Calls.getState(ce) == Call.State.Established && Instance.Calls.isHeld(ce).local == Call.HoldState.Held) {
					Instance.Calls.setHeld(ce, false);
					return;
				}
			}
		}
	}

	/**
	 * Returns the preference unless neither call-control mode is on and it is 0; then it returns
	 * 1. Example: no business mode and 0 give 1, business mode and 0 give 0.
	 */
	public static int getMaxAllowedCalls()
	{
		boolean isConference = isFullCallControl() || isFullWithoutTransferCallControl();
		int max = Instance.preferences.maxNumberOfConcurrentCalls.get();
		return isConference || max != 0 ? max : 1;
	}

	/**
	 * True only when the call has an account id, that account exists and its zrtpCallerIdFeature
	 * value is exactly "1".
	 */
	public static boolean isZrtpCallerIdFeatureOn(@NonNull CallEvent callEvent)
	{
		boolean isCallerIdOn = false;
		String accountId = callEvent.getAccountId();

		if (accountId != null) {
			final AccountXml accountXml = Instance.Registration.getAccount(accountId);
			isCallerIdOn = accountXml != null &&
					"1".equals(accountXml.getString("zrtpCallerIdFeature"));
		}

		return isCallerIdOn;
	}

	public static boolean isZrtpMitmInAccount()
	{
		return sSelectedEvent != null && isZrtpMitmInAccount(sSelectedEvent.getAccountId());
	}

	/**
	 * A missing account counts as true; otherwise zrtpMitm must be exactly "1".
	 */
	public static boolean isZrtpMitmInAccount(String accountId)
	{
		final AccountXml account = Instance.Registration.getAccount(accountId);
		return account == null || "1".equals(account.getString("zrtpMitm"));
	}

	/**
	 * Example with stack [A, B], B on top, and live conferences [B, C]: A is removed, C is
	 * appended giving [B, C], and B survived, so it moves back on top giving [C, B] and the first
	 * call of B is selected.
	 */
	public static void onRepositoryChanged()
	{
		String[] conferences = Instance.Calls.Conferences.list();
		if (conferences.length == 0) {
			sConferences.clear();
			sSelectedEvent = null;
			sConferenceSelected = false;
		} else {
			String conferenceId = null;
			// The remembered top is kept across removals and additions so a still-live selection
			// stays current.
			if (sConferences.size() > 0) {
				conferenceId = sConferences.peek();
				// Remove the terminated conferences
				ArrayList<String> toRemove = new ArrayList<>();
				for (String e : sConferences) {
					if (!AndroidUtil.contains(conferences, e)) {
						toRemove.add(e);
					}
				}
				sConferences.removeAll(toRemove);

				// check if the previously selected call is removed
				if (toRemove.contains(conferenceId)) {
					// the last selected conferenceId was removed
					conferenceId = null;
				}
			}

			// Add new conferences
			ArrayList<String> toAdd = new ArrayList<>();
			for (String e : conferences) {
				if (!sConferences.contains(e)) {
					toAdd.add(e);
				}
			}
			// New conference ids are pushed in list order, so the last listed new one lands on
			// top.
			sConferences.addAll(toAdd);

			if (conferenceId == null) {
				// there was no selection or the previously selected one was removed
				conferenceId = sConferences.peek();
			} else {
				// the previously selected conferenceId is still alive
				sConferences.remove(conferenceId);
				sConferences.push(conferenceId);
			}

			CallEvent[] callEvents = Instance.Calls.Conferences.getCalls(conferenceId);
			// The chosen conference must have at least one call; sConferenceSelected is only
			// cleared here, never set.
			sSelectedEvent = callEvents[0];
			if (callEvents.length < 2) {
				sConferenceSelected = false;
			}
		}
	}

	/**
	 * The current entry is popped first, and splitConf is pushed back so the stack ends with the
	 * conference the selected call ends up in on top. Every branch ends with sConferenceSelected
	 * false.
	 */
	public static void split()
	{
		sConferences.pop();
		String splitConf = Instance.Calls.Conferences.get(sSelectedEvent);
		long selectedEventId = sSelectedEvent.getEventId();
		if (sConferenceSelected) {
			// The array is taken once before any split, so the loop covers the conference's
			// original members even as they move out.
			CallEvent[] callEvents = Instance.Calls.Conferences.getCalls(sSelectedEvent);
			for (CallEvent e : callEvents) {
				if (e.getEventId() != selectedEventId) {
					// Each other call is split into its own conference, held and pushed; splitConf
					// is pushed after them so it stays current.
					Instance.Calls.Conferences.split(e, false);

					Instance.Calls.setHeld(e, true);
					sConferences.push(Instance.Calls.Conferences.get(e));
				}
			}

			sConferences.push(splitConf);

		} else {
			Instance.Calls.Conferences.split(sSelectedEvent, false);

			Instance.Calls.setHeld(sSelectedEvent, true);

			sConferences.push(splitConf);

			sConferences.push(Instance.Calls.Conferences.get(sSelectedEvent));

			// If the old conference is left with a single call and is not the active one, that
			// remaining call is held as well.
			if (Instance.Calls.Conferences.getSize(splitConf) == 1 && !AndroidUtil.equals(Instance.Calls.Conferences.getActive(), splitConf)) {
				CallEvent remainingCallEvent = Instance.Calls.Conferences.getCalls(splitConf)[0];
				Instance.Calls.setHeld(remainingCallEvent, true);
			}
		}

		sConferenceSelected = false;
	}

	/**
	 * Counts stack entries whose first call has a non-zero type; empty conferences are skipped.
	 */
	public static int getSipConferencesCount()
	{
		int count = 0;
		for (String conference : sConferences) {
			CallEvent[] calls = Instance.Calls.Conferences.getCalls(conference);
			if (calls.length == 0) continue;
			int type = calls[0].getType();
			if (type != 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts calls, not conferences: each Established call with a non-zero type adds one.
	 */
	public static int getEstablishedSipCallCount()
	{
		int count = 0;
		for (String conference : sConferences) {
			for (CallEvent call : Instance.Calls.Conferences.getCalls(conference)) {
				int type = call.getType();
				if (type != 0 && Instance.Calls.getState(call) == Call.State.Established) count++;
			}
		}
		return count;
	}

	/**
	 * Scans the stack from bottom to top and transfers the selected call to the first
	 * non-zero-type call that is not itself, performing at most one transfer; sSelectedEvent must
	 * be non-null.
	 */
	public static void attendedTransfer()
	{
		for (String conference : sConferences) {
			for (CallEvent call : Instance.Calls.Conferences.getCalls(conference)) {
				int type = call.getType();
				if (type != 0) {
					if (sSelectedEvent.getEventId() != call.getEventId()) {
						Instance.Calls.Conferences.attendedTransfer(sSelectedEvent, call);
						return;
					}
				}
			}
		}
	}

	public static void finishRedirect()
	{
		sRedirectMode = REDIRECT_NONE;
		sRedirectEvent = null;
	}

	public static void beginRedirect(int mode)
	{
		// The mode and call are recorded even for REDIRECT_NONE, which is only logged as a
		// failure.
		sRedirectMode = mode;
		sRedirectEvent = sSelectedEvent;
		switch (sRedirectMode) {
			case REDIRECT_NONE:
				LOG.fail("Beginning REDIRECT_NONE");
				break;
			case REDIRECT_ATT_TRANSFER:
			case REDIRECT_TRANSFER:
				Instance.Calls.setHeld(sSelectedEvent, true);
				break;
			case REDIRECT_FORWARD:
				Instance.Calls.ignoreIncoming(sSelectedEvent);
				break;
		}
	}

	public static void cancelRedirect()
	{
		// Only the transfer modes undo anything, unholding the call recorded at begin; a forward's
		// ignored incoming call is left as is.
		switch (sRedirectMode) {
			case REDIRECT_NONE:
				break;
			case REDIRECT_ATT_TRANSFER:
			case REDIRECT_TRANSFER:
				Instance.Calls.setHeld(sRedirectEvent, false);
				break;
			case REDIRECT_FORWARD:
				break;
		}
		sRedirectMode = REDIRECT_NONE;
		sRedirectEvent = null;
	}

	@IntDef({REDIRECT_NONE, REDIRECT_TRANSFER, REDIRECT_ATT_TRANSFER, REDIRECT_FORWARD})
	@Retention(RetentionPolicy.SOURCE)
	public @interface RedirectMode {}

	/**
	 * @param callEvent call event
	 * @return true if videoCallControls should be shown
	 */
	public static boolean shouldShowVideoControls(@NonNull CallEvent callEvent)
	{
		// Requires type 1 and an account ready for video. With smart contacts off, the controls
		// always show. With them on, direction 2 shows only when the remote transport URI is found
		// in smart contacts; other directions show only in the three incoming states and when
		// video is offered.
		boolean show = false;
		if (callEvent.getType() == 1
				&& Instance.Registration.readyForVideo(callEvent.getAccountId())) {
			if (Instance.Contacts.Smart.isEnabled()) {
				if (callEvent.getDirection() == 2) {
					String remote = callEvent.getRemoteUser().getTransportUri();
					if (remote != null && Instance.Contacts.Smart.find(remote) != null) {
						show = true;
					}
				} else {
					switch (Instance.Calls.getState(callEvent)) {
						case IncomingTrying:
						case IncomingRinging:
						case IncomingIgnored:
							if (Instance.Calls.offersIncomingVideo(callEvent))
								show = true;
					}
				}
			} else {
				show = true;
			}
		}
		return show;
	}
}
