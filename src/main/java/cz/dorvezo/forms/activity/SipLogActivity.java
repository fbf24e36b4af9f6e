package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;

/**
 * Shows the SIP engine's log, with menu items to upload it or save it
 * to a file through ShareSaveSipLogActivity.
 */
public class SipLogActivity extends cz.dorvezo.app.Activity {

    private static final int MENU_SEND = 2;

    private static final int MENU_SAVE = 4;

    @NonNull
    private String mText = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sip_log);
        mText = Instance.getLog();
        TextView text = new TextView(this);
        text.setText(mText);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }

    /**
     * The log as it was when the screen opened.
     */
    @NonNull
    public String getFullText() {
        return mText;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SEND, Menu.NONE, R.string.send);
        menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.save);
        return true;
    }

    /**
     * The item's id is the "action_state" ShareSaveSipLogActivity acts on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SEND || item.getItemId() == MENU_SAVE) {
            startActivity(new Intent(this, ShareSaveSipLogActivity.class).putExtra("action_state", item.getItemId()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
