// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.contacts;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;

import java.util.Objects;

/**
 * Identifies a contact within its source. A contact dictionary holds it as "source" and "id".
 */
public class ContactId implements Parcelable {
    public final ContactSource source;
    public final String id;

    public ContactId(ContactSource source, String id) {
        this.source = source;
        this.id = id;
    }

    @Nullable
    public static ContactId from(@Nullable Json.Dict dict) {
        if (dict == null || !dict.containsKey("id")) {
            return null;
        }
        ContactSource source = ContactSource.ADDRESS_BOOK;
        Json name = dict.get("source");
        if (name != null) {
            try {
                source = ContactSource.valueOf(name.asString());
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return new ContactId(source, dict.get("id").asString());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ContactId && ((ContactId) other).source == source
                && Objects.equals(((ContactId) other).id, id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, id);
    }

    @Override
    public String toString() {
        return source + ":" + id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(source.name());
        out.writeString(id);
    }

    public static final Creator<ContactId> CREATOR = new Creator<ContactId>() {
        @Override
        public ContactId createFromParcel(Parcel in) {
            return new ContactId(ContactSource.valueOf(in.readString()), in.readString());
        }

        @Override
        public ContactId[] newArray(int size) {
            return new ContactId[size];
        }
    };
}
