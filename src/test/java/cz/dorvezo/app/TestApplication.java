package cz.dorvezo.app;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.push.DummyPushHandler;
import cz.dorvezo.push.PushHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The abstract Application with no-op hooks, for tests of its own start and add-on code; it records
 * the push tests it hears.
 */
public class TestApplication extends Application implements Listeners.OnPushTestArrived {
    public final List<String> pushTests = new ArrayList<>();

    @Override
    public void createContext(Xml provisioning) {
    }

    @Override
    protected void onContextCreated() {
    }

    @Override
    public void checkAccounts() {
    }

    @Override
    protected PushHandler createPushHandler() {
        return new DummyPushHandler();
    }

    @Override
    public void migrateQuickDial() {
    }

    @Override
    public boolean isZrtpEnabled() {
        return false;
    }

    @Override
    public void onPushTestArrived(String origin) {
        pushTests.add(origin);
    }
}
