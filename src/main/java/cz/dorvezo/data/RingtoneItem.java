package cz.dorvezo.data;

/**
 * A ringtone choice: a {@link android.net.Uri} of a system ringtone, or the key of a tone bundled
 * with the app.
 */
public class RingtoneItem {
    private final Object mResource;

    public RingtoneItem(Object resource) {
        mResource = resource;
    }

    public Object getResource() {
        return mResource;
    }
}
