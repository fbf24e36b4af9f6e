package cz.dorvezo.push;

/**
 * Registers the app for push notifications with a push service.
 */
public interface PushHandler {

    /**
     * (Re-)registers for pushes; called at start and whenever the network comes back.
     */
    void register();

    /**
     * @return {@code true} once pushes can reach the app
     */
    boolean isRegistered();
}
