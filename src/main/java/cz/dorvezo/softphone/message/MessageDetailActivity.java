/*
 * Shows and sends one conversation. onCreate loads the stream named by the intent, wires the send
 * and attach buttons, registers for event changes and fills the list. Each change rebuilds the
 * whole list and marks the stream seen, as does coming back to the front. Text goes out directly,
 * while picked files come back in onActivityResult through the shared MediaUtils.SELECTED_ITEMS
 * map and go out one message per file. Without a stream key the screen stays empty and nothing is
 * sent.
 */
package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.widget.MultiImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One conversation, named by the extra "streamKey": its parties' picture, its messages, oldest
 * first, and a reply box.
 * Pictures and documents picked in GalleryActivity and DocumentActivity are sent as links to
 * their files.
 */
public class MessageDetailActivity extends Activity implements Listeners.OnEventsChanged {

    public static final String EXTRA_STREAM_KEY = "streamKey";

    /**
     * Request codes of the two pickers; onActivityResult handles both results the same way.
     */
    private static final int REQUEST_CODE_GALLERY = 1;

    private static final int REQUEST_CODE_DOCUMENT = 2;

    @Nullable
    private EventStream mEventStream;

    private ArrayAdapter<CharSequence> mAdapter;

    private EditText mText;

    /**
     * Time of the newest message shown.
     */
    private long mNewest;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String streamKey = getIntent().getStringExtra(EXTRA_STREAM_KEY);
        if (streamKey != null) {
            // A missing key leaves mEventStream null, which getParty, load and markSeen all check.
            mEventStream = EventStream.load(streamKey);
        }
        setContentView(R.layout.message_detail);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ((ListView) findViewById(R.id.message_list)).setAdapter(mAdapter);
        mText = findViewById(R.id.message_text);
        // The box is cleared only when send succeeded, so typed text stays when no party is known.
        findViewById(R.id.send_button).setOnClickListener(v -> {
            if (!TextUtils.isEmpty(mText.getText()) && send(mText.getText().toString())) {
                mText.setText("");
            }
        });
        // Both pickers get the conversation's title, read at click time, after setTitle below has
        // run.
        findViewById(R.id.attach_picture).setOnClickListener(v -> startActivityForResult(
                new Intent(this, GalleryActivity.class).putExtra(GalleryActivity.EXTRA_SEND_TO, getTitle().toString()),
                REQUEST_CODE_GALLERY));
        findViewById(R.id.attach_document).setOnClickListener(v -> startActivityForResult(
                new Intent(this, DocumentActivity.class).putExtra(Intent.EXTRA_TITLE, getTitle().toString()),
                REQUEST_CODE_DOCUMENT));
        // The title is the party's display name, else its current address. Without a party the
        // activity keeps its default title and sets no avatar.
        if (getParty() != null) {
            ((MultiImageView) findViewById(R.id.conversation_avatar)).setImageDrawable(mEventStream);
            setTitle(TextUtils.isEmpty(getParty().displayName) ? getParty().currentTransportUri : getParty().displayName);
        }
        // Paired with unregister in onDestroy.
        Application.listeners.register(this);
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        markSeen();
    }

    @Override
    protected void onDestroy() {
        Application.listeners.unregister(this);
        super.onDestroy();
    }

    /**
     * The conversation shown, or null when none was named.
     */
    @Nullable
    public EventStream getEventStream() {
        return mEventStream;
    }

    @Override
    public void onEventsChanged(@NonNull ChangedEvents events, @NonNull ChangedStreams streams) {
        // The list is rebuilt from scratch on any change, even one in another stream; markSeen
        // then saves only when a newer message arrived.
        load();
        markSeen();
    }

    /**
     * What the pickers left in MediaUtils.SELECTED_ITEMS is sent once they confirm; the selection
     * is emptied either way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_GALLERY || requestCode == REQUEST_CODE_DOCUMENT) {
            List<GalleryItem> items;
            // Copied and cleared under the map's lock, so the next pick starts empty even when
            // this one was cancelled.
            synchronized (MediaUtils.SELECTED_ITEMS) {
                items = new ArrayList<>(MediaUtils.SELECTED_ITEMS.values());
                MediaUtils.SELECTED_ITEMS.clear();
            }
            if (resultCode == RESULT_OK) {
                for (GalleryItem item : items) {
                    send(Uri.fromFile(new File(item.getPath())).toString());
                }
            }
        }
    }

    @Nullable
    private StreamParty getParty() {
        // Only the first party is used, for the title, the avatar and as the reply target.
        return mEventStream == null || mEventStream.getStreamPartyCount() == 0 ? null : mEventStream.getStreamParty(0);
    }

    /**
     * Sends the text to the conversation's party from the default account.
     */
    private boolean send(@NonNull String text) {
        StreamParty party = getParty();
        if (party == null) {
            return false;
        }
        Instance.Events.sendMessage(null, party.currentTransportUri, text);
        return true;
    }

    /**
     * The stream's messages, oldest first; a received one is led by its sender.
     */
    private void load() {
        mAdapter.clear();
        if (mEventStream == null) {
            return;
        }
        EventQuery query = new EventQuery();
        query.streamKey = mEventStream.key;
        query.eventType = MessageEvent.class;
        Event[] events = Instance.Events.fetch(query).events;
        // events[0] is taken as the newest, so the loop below runs backwards to list the oldest
        // first; an empty stream gives mNewest 0.
        mNewest = events.length == 0 ? 0 : events[0].getTimestamp().value;
        for (int i = events.length - 1; i >= 0; i--) {
            MessageEvent message = (MessageEvent) events[i];
            // Any direction value other than 2 puts the sender's name before the text.
            mAdapter.add(MessageUtil.getMessage(message, message.getDirection() != 2));
        }
    }

    /**
     * Read while in front: the message notification counts only what came after. Saving tells
     * the listeners again, so a stream already seen is not saved.
     */
    private void markSeen() {
        // Last seen at 100 with the newest at 120 saves; a last seen at 120 or later skips the
        // save. Nothing is marked unless getState() reports Active.
        if (mEventStream != null && getState() == Instance.State.Active
                && mEventStream.getLastSeenTimestamp().value < mNewest) {
            mEventStream.setLastSeenNow();
            mEventStream.save();
        }
    }
}
