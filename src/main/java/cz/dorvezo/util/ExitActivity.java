package cz.dorvezo.util;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;

/**
 * Exits the app: started on a task of its own, it finishes every activity, itself last, and
 * leaves nothing in the recent tasks.
 */
public class ExitActivity extends Activity {

    public static void invoke() {
        Intent intent = new Intent(AndroidUtil.getApplicationContext(), ExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        AndroidUtil.getApplicationContext().startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application.terminator.execute();
        finishAndRemoveTask();
    }
}
