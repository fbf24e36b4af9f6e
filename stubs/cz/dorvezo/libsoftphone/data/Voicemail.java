// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.data;

public class Voicemail {

    /**
     * Message counts of one voicemail box.
     */
    public static class Record {
        public int newMessages;
        public int oldMessages;

        public Record(int newMessages, int oldMessages) {
            this.newMessages = newMessages;
            this.oldMessages = oldMessages;
        }
    }
}
