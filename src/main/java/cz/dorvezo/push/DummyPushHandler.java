package cz.dorvezo.push;

/**
 * No push service: registering does nothing and the app is never registered.
 */
public class DummyPushHandler implements PushHandler {

    @Override
    public void register() {
    }

    @Override
    public boolean isRegistered() {
        return false;
    }
}
