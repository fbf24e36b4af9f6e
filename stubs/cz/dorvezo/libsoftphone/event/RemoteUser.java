// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.event;

import android.support.annotation.Nullable;

import cz.dorvezo.libsoftphone.contacts.ContactId;

/**
 * The far party of an event.
 */
public class RemoteUser {
    private final String mTransportUri;
    private final String mDisplayName;
    private final ContactId mContactId;

    RemoteUser(@Nullable String transportUri, @Nullable String displayName, @Nullable ContactId contactId) {
        mTransportUri = transportUri;
        mDisplayName = displayName == null ? "" : displayName;
        mContactId = contactId;
    }

    public StreamParty toStreamParty() {
        StreamParty party = new StreamParty(mTransportUri);
        party.displayName = mDisplayName;
        party.contactId = mContactId;
        return party;
    }

    @Nullable
    public ContactId getContactId() {
        return mContactId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    @Nullable
    public String getTransportUri() {
        return mTransportUri;
    }
}
