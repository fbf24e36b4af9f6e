// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.support.Listeners;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The event books: every call and message with its stream, kept as JSON in SharedPreferences.
 * The books belong to the current application; a new one (as in each test) reloads them.
 */
public final class History {
    private static final Log LOG = new Log(History.class);
    private static final String FILE = "sdk_history";

    private static Context sContext;
    private static final List<Event> sEvents = new ArrayList<>();
    private static final Map<String, EventStream> sStreams = new LinkedHashMap<>();
    private static long sNextId = 1;
    private static long sLastTime;

    private History() {
    }

    /**
     * The current time in milliseconds, strictly increasing so that events keep their order.
     */
    static synchronized long now() {
        sLastTime = Math.max(System.currentTimeMillis(), sLastTime + 1);
        return sLastTime;
    }

    public static synchronized EventStream stream(String key) {
        books();
        EventStream stream = sStreams.get(key);
        return stream != null ? stream : new EventStream(key);
    }

    static synchronized void saveStream(EventStream stream) {
        books();
        sStreams.put(stream.key, stream);
        changed();
    }

    /**
     * The conversation with uri; made, with the party, when there is none.
     */
    static synchronized EventStream messageStream(String uri, StreamParty party) {
        books();
        String key = "msg:" + uri;
        EventStream stream = sStreams.get(key);
        if (stream == null) {
            stream = new EventStream(key);
            stream.mParties.add(party);
            sStreams.put(key, stream);
        }
        return stream;
    }

    @NonNull
    public static synchronized CallEvent addCall(@Nullable String accountId, @Nullable String accountName,
                                                 String uri, @Nullable String displayName, int direction, int type) {
        books();
        String key = StreamQuery.legacyCallHistoryStreamKey();
        if (!sStreams.containsKey(key)) {
            sStreams.put(key, new EventStream(key));
        }
        CallEvent call = new CallEvent(sNextId++, key, now(), direction,
                Collections.singletonList(party(uri, displayName).toRemoteUser()), accountId, accountName, type);
        sEvents.add(call);
        changed();
        return call;
    }

    public static synchronized void finishCall(CallEvent call, int result, long duration, boolean recorded) {
        call.mResult = result;
        call.mDuration = duration;
        call.mRecorded = recorded;
        changed();
    }

    /**
     * Adds a message to the conversation with uri, creating the stream if needed. An outgoing
     * message marks the conversation seen.
     */
    @NonNull
    public static synchronized MessageEvent addMessage(@Nullable String accountId, String uri,
                                                       @Nullable String displayName, int direction, String text) {
        books();
        StreamParty party = party(uri, displayName);
        EventStream stream = messageStream(uri, party);
        MessageEvent message = new MessageEvent(sNextId++, stream.key, now(), direction,
                Collections.singletonList(party.toRemoteUser()), accountId, text);
        if (direction == 2) {
            stream.mLastSeen = message.getTimestamp().value;
        }
        sEvents.add(message);
        changed();
        return message;
    }

    /**
     * The matching events, newest first, cut to the page.
     */
    public static synchronized EventFetchResult fetch(EventQuery query, @Nullable EventPaging paging) {
        books();
        List<Event> found = new ArrayList<>();
        for (int i = sEvents.size() - 1; i >= 0; i--) {
            if (matches(sEvents.get(i), query)) {
                found.add(sEvents.get(i));
            }
        }
        int from = paging == null ? 0 : Math.min(Math.max(paging.offset, 0), found.size());
        int to = paging == null || paging.limit <= 0 ? found.size() : Math.min(found.size(), from + paging.limit);
        return new EventFetchResult(found.subList(from, to).toArray(new Event[0]));
    }

    /**
     * The streams not left out, the one with the newest event first.
     */
    public static synchronized StreamFetchResult fetch(StreamQuery query) {
        books();
        List<String> without = query.withoutStreamKeys == null ? Collections.emptyList() : Arrays.asList(query.withoutStreamKeys);
        List<EventStream> found = new ArrayList<>();
        for (int i = sEvents.size() - 1; i >= 0; i--) {
            EventStream stream = sStreams.get(sEvents.get(i).mStreamKey);
            if (stream != null && !found.contains(stream) && !without.contains(stream.key)) {
                found.add(stream);
            }
        }
        for (EventStream stream : sStreams.values()) {
            if (!found.contains(stream) && !without.contains(stream.key)) {
                found.add(stream);
            }
        }
        return new StreamFetchResult(found.toArray(new EventStream[0]));
    }

    public static synchronized void remove(long[] eventIds) {
        books();
        boolean removed = false;
        for (Iterator<Event> it = sEvents.iterator(); it.hasNext(); ) {
            long id = it.next().mId;
            for (long eventId : eventIds) {
                if (id == eventId) {
                    it.remove();
                    removed = true;
                    break;
                }
            }
        }
        if (removed) {
            changed();
        }
    }

    public static synchronized void remove(EventQuery query) {
        books();
        boolean removed = false;
        for (Iterator<Event> it = sEvents.iterator(); it.hasNext(); ) {
            if (matches(it.next(), query)) {
                it.remove();
                removed = true;
            }
        }
        if (removed) {
            changed();
        }
    }

    /**
     * Forgets all events and streams.
     */
    public static synchronized void clear() {
        books();
        sEvents.clear();
        sStreams.clear();
        changed();
    }

    private static boolean matches(Event event, EventQuery query) {
        if (query.streamKey != null && !query.streamKey.equals(event.mStreamKey)) {
            return false;
        }
        if (query.directionMask != 0 && (query.directionMask & event.mDirection) == 0) {
            return false;
        }
        if (query.eventType != null && !query.eventType.isInstance(event)) {
            return false;
        }
        if (query instanceof CallEventQuery) {
            CallEventQuery calls = (CallEventQuery) query;
            if (!(event instanceof CallEvent)) {
                return false;
            }
            CallEvent call = (CallEvent) event;
            if (calls.resultMask != 0 && (calls.resultMask & call.mResult) == 0) {
                return false;
            }
            return calls.withRecording == null || calls.withRecording == call.mRecorded;
        }
        return true;
    }

    private static StreamParty party(String uri, @Nullable String displayName) {
        StreamParty party = new StreamParty(uri);
        party.displayName = displayName;
        party.match(null);
        return party;
    }

    private static SharedPreferences prefs() {
        return sContext.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static void changed() {
        save();
        Listeners.fire(Listeners.OnEventsChanged.class, l -> l.onEventsChanged(new ChangedEvents(), new ChangedStreams()));
    }

    private static void books() {
        Context context = AndroidUtil.getApplicationContext();
        if (context == sContext) {
            return;
        }
        sContext = context;
        sEvents.clear();
        sStreams.clear();
        sNextId = 1;
        try {
            JSONObject books = new JSONObject(prefs().getString("books", "{}"));
            JSONArray streams = books.optJSONArray("streams");
            for (int i = 0; streams != null && i < streams.length(); i++) {
                JSONObject json = streams.getJSONObject(i);
                EventStream stream = new EventStream(json.getString("key"));
                stream.mLastSeen = json.optLong("seen");
                JSONArray parties = json.getJSONArray("parties");
                for (int p = 0; p < parties.length(); p++) {
                    stream.mParties.add(readParty(parties.getJSONObject(p)).toStreamParty());
                }
                JSONObject attributes = json.getJSONObject("attributes");
                for (Iterator<String> it = attributes.keys(); it.hasNext(); ) {
                    String name = it.next();
                    stream.mAttributes.put(name, attributes.getString(name));
                }
                sStreams.put(stream.key, stream);
            }
            JSONArray events = books.optJSONArray("events");
            for (int i = 0; events != null && i < events.length(); i++) {
                JSONObject json = events.getJSONObject(i);
                List<RemoteUser> users = new ArrayList<>();
                JSONArray parties = json.getJSONArray("users");
                for (int p = 0; p < parties.length(); p++) {
                    users.add(readParty(parties.getJSONObject(p)));
                }
                long id = json.getLong("id");
                Event event;
                if (json.has("text")) {
                    event = new MessageEvent(id, json.getString("stream"), json.getLong("time"), json.getInt("direction"),
                            users, json.optString("account", null), json.getString("text"));
                } else {
                    CallEvent call = new CallEvent(id, json.getString("stream"), json.getLong("time"), json.getInt("direction"),
                            users, json.optString("account", null), json.optString("accountName", null), json.getInt("type"));
                    call.mResult = json.getInt("result");
                    call.mDuration = json.getLong("duration");
                    call.mRecorded = json.getBoolean("recorded");
                    event = call;
                }
                sEvents.add(event);
                sNextId = Math.max(sNextId, id + 1);
                sLastTime = Math.max(sLastTime, event.mTimestamp.value);
            }
        } catch (JSONException e) {
            LOG.error("Broken history, starting empty: %s", e);
            sEvents.clear();
            sStreams.clear();
        }
    }

    private static void save() {
        try {
            JSONArray streams = new JSONArray();
            for (EventStream stream : sStreams.values()) {
                JSONArray parties = new JSONArray();
                for (StreamParty party : stream.mParties) {
                    parties.put(writeParty(party.toRemoteUser()));
                }
                streams.put(new JSONObject().put("key", stream.key).put("seen", stream.mLastSeen)
                        .put("parties", parties).put("attributes", new JSONObject(stream.mAttributes)));
            }
            JSONArray events = new JSONArray();
            for (Event event : sEvents) {
                JSONArray users = new JSONArray();
                for (RemoteUser user : event.mRemoteUsers) {
                    users.put(writeParty(user));
                }
                JSONObject json = new JSONObject().put("id", event.mId).put("stream", event.mStreamKey)
                        .put("time", event.mTimestamp.value).put("direction", event.mDirection).put("users", users);
                if (event instanceof MessageEvent) {
                    json.put("account", ((MessageEvent) event).mAccountId).put("text", ((MessageEvent) event).mText);
                } else {
                    CallEvent call = (CallEvent) event;
                    json.put("account", call.mAccountId).put("accountName", call.mAccountName).put("type", call.mType)
                            .put("result", call.mResult).put("duration", call.mDuration).put("recorded", call.mRecorded);
                }
                events.put(json);
            }
            prefs().edit().putString("books", new JSONObject().put("streams", streams).put("events", events).toString()).apply();
        } catch (JSONException e) {
            LOG.error("History not saved: %s", e);
        }
    }

    private static JSONObject writeParty(RemoteUser user) throws JSONException {
        JSONObject json = new JSONObject().put("uri", user.getTransportUri()).put("name", user.getDisplayName());
        if (user.getContactId() != null) {
            json.put("contact", user.getContactId().id).put("source", user.getContactId().source.name());
        }
        return json;
    }

    private static RemoteUser readParty(JSONObject json) {
        ContactId contact = json.has("contact")
                ? new ContactId(ContactSource.valueOf(json.optString("source")), json.optString("contact")) : null;
        return new RemoteUser(json.optString("uri", null), json.optString("name"), contact);
    }
}
