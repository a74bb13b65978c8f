/*
 * Shows a form for naming a new group, with five tip lines below the name field. The menu's create
 * item checks the name's length and passes a valid name to ChatClient.createGroup. ChatClient
 * reports success through its static channelRenameListener, which this activity sets in onCreate
 * and onResume and clears in onPause and onDestroy, so the callback arrives only while the screen
 * is in front. onGroupCreated then opens EditGroupActivity for the new group and closes this
 * screen. Resuming also cancels ChatClient's alarm and connects its socket, and pausing schedules
 * the next alarm.
 */
package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.LayoutIds;
import app.core.MenuIds;
import app.core.ViewIds;

import listener.ChannelRenameListener;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import tw.com.solroro.groupnet.Common.TextSizes;

public class CreateGroupActivity extends AppCompatActivity implements ChannelRenameListener {
    public TextView infoView;
    public EditText nameEdit;

    //ChannelRenameListener
    @Override
    public void onGroupCreated(int channelId, String name) {
        // Passes the new group's id as "cid" and its name as "name" to EditGroupActivity. This
        // activity then finishes, so Back does not return to the creation form.
        Intent intent = new Intent();
        intent.setClass(CreateGroupActivity.this, EditGroupActivity.class);
        intent.putExtra("cid", channelId);
        intent.putExtra("name", name);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.createGroupLayout);
        ChatClient.channelRenameListener = this;

        setTitle(getResources().getString(AppResourceIds.createGroupTitle));

        nameEdit = (EditText) findViewById(ViewIds.groupName2Edit);
        nameEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);

        infoView = (TextView) findViewById(ViewIds.tip_textView2);
        // Joins the five tip strings, each followed by a newline, so the text ends with a blank
        // line.
        String tip = getResources().getString(AppResourceIds.createGroupTip1) + "\n" + getResources().getString(AppResourceIds.createGroupTip2) + "\n" + getResources().getString(AppResourceIds.createGroupTip3) + "\n" + getResources().getString(AppResourceIds.createGroupTip4) + "\n" + getResources().getString(AppResourceIds.createGroupTip5) + "\n";
        infoView.setText(tip);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.createGroupMenu, menu);

        return true;
    }

    @Override
    public void onDestroy() {
        ChatClient.channelRenameListener = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == ViewIds.createGroupItem) {
            String name = nameEdit.getText().toString();
            // Length is counted in UTF-16 chars. An empty name or one over 30 chars only shows a
            // dialog with an OK button that does nothing; for example, 31 chars is rejected and 30
            // is accepted.
            if (name.length() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(AppResourceIds.groupNameEmpty));
                builder.setPositiveButton(getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.show();
            } else if (name.length() > 30) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(AppResourceIds.groupNameTooLong));
                builder.setPositiveButton(getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            } else
                ChatClient.instance.createGroup(name);
            // The item counts as handled in all three branches, whether or not a request was sent.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause so that a group created while the screen is hidden does not launch the
        // edit screen from the background.
        ChatClient.channelRenameListener = null;
        ChatClient.instance.scheduleNextAlarm();
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatClient.channelRenameListener = this;
        ChatClient.instance.cancelAlarm();
        // Resuming reverses onPause: it re-registers the listener, cancels the pending alarm and
        // makes sure the socket is connected before the user can create a group.
        ChatClient.instance.connectSocket();
    }
}
