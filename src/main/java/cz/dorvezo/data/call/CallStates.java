package cz.dorvezo.data.call;

/**
 * Which call functions the call screen offers for the selected call.
 */
public class CallStates {
    public boolean hold;
    public boolean record;
    public boolean conference;
    public boolean transfer;
}
