// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.event;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;

import java.util.Objects;

/**
 * The remote party of a stream.
 */
public class StreamParty {
    public String currentTransportUri;
    public String genericUri;
    public String displayName;
    @Nullable
    public ContactId contactId;
    public String contactLabel;

    public StreamParty() {
    }

    public StreamParty(String uri) {
        currentTransportUri = uri;
        genericUri = uri;
    }

    /**
     * Fills the contact fields from the synced contact with this party's address, if there is one.
     */
    public void match(@Nullable String accountId) {
        Json.Dict contact = Instance.Contacts.find(currentTransportUri);
        if (contact == null) {
            return;
        }
        if (contactId == null) {
            contactId = ContactId.from(contact);
        }
        if (TextUtils.isEmpty(displayName) && contact.containsKey("displayName")) {
            displayName = contact.get("displayName").asString();
        }
        if (TextUtils.isEmpty(contactLabel) && contact.containsKey("label")) {
            contactLabel = contact.get("label").asString();
        }
    }

    public RemoteUser toRemoteUser() {
        return new RemoteUser(currentTransportUri, displayName, contactId);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StreamParty
                && Objects.equals(((StreamParty) other).currentTransportUri, currentTransportUri)
                && Objects.equals(((StreamParty) other).displayName, displayName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(currentTransportUri, displayName);
    }
}
