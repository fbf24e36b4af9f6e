package cz.dorvezo.content;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfigEntry;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.call.CallActivity;

/**
 * The app's call handler, the one {@link GuiContext#getCallHandler()} gives: the call screen is
 * {@link CallActivity}, the dial action sheet {@link CallActionSheetConfigDialogActivity}, and
 * messages are composed on the main screen.
 */
public class CallHandler extends CallHandlerAppInterface {

    @NonNull
    @Override
    protected Class<? extends Activity> getCallActivity() {
        return CallActivity.class;
    }

    @NonNull
    @Override
    protected Class<? extends CallActionSheetConfigDialogActivity> getCallActionSheetConfigDialogActivity() {
        return CallActionSheetConfigDialogActivity.class;
    }

    /**
     * The actions offered for dialling the remote user: a call, a GSM call where the phone can
     * place one, and a text.
     */
    @NonNull
    public CallActionSheetConfig callActionSheetConfig(@Nullable String accountId, RemoteUser remoteUser,
                                                       boolean flag, boolean isAvailableForIpCalls) {
        CallActionSheetConfig config = new CallActionSheetConfig();
        config.mEntries.add(new CallActionSheetConfigEntry(DialAction.Call));
        if (canPlaceGsmCalls()) {
            config.mEntries.add(new CallActionSheetConfigEntry(DialAction.GsmCall));
        }
        config.mEntries.add(new CallActionSheetConfigEntry(DialAction.Text));
        return config;
    }

    @Override
    public boolean composeMessage(@NonNull MessageEvent message) {
        startMessages(message.getStreamKey());
        return true;
    }

    @Override
    public void composeMessageTo(@NonNull CallEvent call) {
        startMessages(null);
    }

    @Override
    public void messageSendingComplete(@Nullable String message, boolean successful) {
        if (!successful && message != null) {
            showAlert(message);
        }
    }

    /**
     * Opens the main screen's messages, at the conversation when a stream key is given.
     */
    private void startMessages(@Nullable String streamKey) {
        Application application = Application.instance();
        Intent intent = new Intent("cz.dorvezo.softphone.MESSAGE")
                .setClass(application, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (streamKey != null) {
            intent.putExtra("streamKey", streamKey);
        }
        application.startActivity(intent);
    }
}
