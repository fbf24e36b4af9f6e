// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.internal;

import cz.dorvezo.ali.Xml;

import java.util.concurrent.Callable;

/**
 * Where the engine gets provisioning again when the app asks to reprovision. The app's cloud
 * side fills in the source; it runs on a background thread and returns the provisioning, or null
 * (or throws) on failure. With no source, reprovisioning fails.
 */
public final class Reprovisioning {
    public static volatile Callable<Xml> source;

    private Reprovisioning() {
    }
}
