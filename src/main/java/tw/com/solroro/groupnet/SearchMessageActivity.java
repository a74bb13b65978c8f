/*
 * Collects message search criteria and opens CommonChatActivity in search mode with them. The
 * criteria are a keyword, start and end dates, four message-type checkboxes and a list of tagged
 * users. The date fields and the tagged-users field cannot be typed into: tapping them opens a
 * date picker, or TagUserActivity, whose reply returns through onActivityResult under request code
 * 151. The search menu item validates the criteria, packs them into intent extras and starts the
 * chat screen through resultLauncher. That launcher's callback finishes this screen when the
 * result asks for it. The cid and isGroup extras from the starting intent are passed on unchanged.
 */
package tw.com.solroro.groupnet;

import app.core.BaseActivity;
import app.core.FileUtils;

import model.TaggedUser;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

//搜尋訊息
public class SearchMessageActivity extends BaseActivity {
    public EditText keywordEdit;
    public EditText startDateEdit;
    public EditText endDateEdit;
    public EditText tagUsersEdit;
    public ImageView type1Icon;
    public ImageView type2Icon;
    public ImageView type3Icon;
    public ImageView type5Icon;
    public TextView type1Label;
    public TextView type2Label;
    public TextView type3Label;
    public TextView type5Label;
    public TextView hintLabel;
    public boolean type1Selected=false;
    public boolean type2Selected=false;
    public boolean fileTypeSelected=false;
    public boolean type5Selected=false;
    /**
     * Conversation id from the starting intent's cid extra, forwarded both to TagUserActivity and
     * to the search results screen.
     */
    public int groupId;
    public long lastTimestamp = 0;
    public ActivityResultLauncher<Intent> resultLauncher;
    /**
     * Tells the shared date listener which field to fill: 1 is the start date, 2 is the end date,
     * and 0 means no field has been tapped yet.
     */
    public int dialogTarget =0;
    /**
     * Current tagged users; the whole list is replaced when the picker returns, and it is reduced
     * to aid values when a search is launched.
     */
    public ArrayList<TaggedUser> tagUsers = new ArrayList<>();
    public boolean isGroup;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(app.core.LayoutIds.activitySearchMessage);
        // Registered during onCreate because AndroidX requires result launchers to be registered
        // before the activity is started; every result is routed to handleSearchResult.
        resultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult()
                ,result -> {
                    handleSearchResult(result);
                });
        setTitle(getString(app.core.AppResourceIds.searchMessageTitle));

        keywordEdit = (EditText)findViewById(app.core.ViewIds.keywordEdit);
        keywordEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, tw.com.solroro.groupnet.Common.TextSizes.headingSize);
        // Not focusable for the first 500 ms, so the keyword field cannot take focus while the
        // screen opens; the delayed runnable restores both focus modes.
        keywordEdit.setFocusable(false);
        // Make the keyword field focusable again after a short delay
        FileUtils.postDelayed(new Runnable() {
            public void run() {
                keywordEdit.setFocusable(true);
                keywordEdit.setFocusableInTouchMode(true);
            }
        } ,500);

        startDateEdit = (EditText)findViewById(app.core.ViewIds.startDateEdit);
        // Non-focusable, so a tap reaches the click listener and opens the date picker instead of
        // the keyboard; the end-date and tagged-users fields are set up the same way.
        startDateEdit.setFocusable(false);
        startDateEdit.setFocusableInTouchMode(false);
        startDateEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, tw.com.solroro.groupnet.Common.TextSizes.headingSize);
        endDateEdit = (EditText)findViewById(app.core.ViewIds.endDateEdit);
        endDateEdit.setFocusable(false);
        endDateEdit.setFocusableInTouchMode(false);
        endDateEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, tw.com.solroro.groupnet.Common.TextSizes.headingSize);
        tagUsersEdit = (EditText)findViewById(app.core.ViewIds.tagUsersEdit);
        tagUsersEdit.setFocusable(false);
        tagUsersEdit.setFocusableInTouchMode(false);
        tagUsersEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, tw.com.solroro.groupnet.Common.TextSizes.headingSize);
        type1Icon = (ImageView) findViewById(app.core.ViewIds.type1Icon);
        type2Icon = (ImageView) findViewById(app.core.ViewIds.type2Icon);
        type3Icon = (ImageView) findViewById(app.core.ViewIds.type3Icon);
        type5Icon = (ImageView) findViewById(app.core.ViewIds.type5Icon);
        type1Label = (TextView) findViewById(app.core.ViewIds.type1Label);
        type2Label = (TextView) findViewById(app.core.ViewIds.type2Label);
        type3Label = (TextView) findViewById(app.core.ViewIds.type3Label);
        type5Label = (TextView) findViewById(app.core.ViewIds.type5Label);
        // One Calendar is shared by both date fields and overwritten on every pick. The next
        // dialog, for either field, therefore opens on the last picked date, or on today at first.
        Calendar myCalendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener dateSelect = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The picker's month is zero-based like Calendar.MONTH, so it is set directly; the
                // text is written as year/month/day with zero-padded month and day.
                String myFormat = "yyyy/MM/dd";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                // With dialogTarget still 0, a pick only updates the shared calendar.
                if(dialogTarget ==1)
                    startDateEdit.setText(sdf.format(myCalendar.getTime()));
                else if(dialogTarget ==2)
                    endDateEdit.setText(sdf.format(myCalendar.getTime()));
            }

        };
        startDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogTarget =1;
                new DatePickerDialog(SearchMessageActivity.this, dateSelect, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        endDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogTarget =2;
                new DatePickerDialog(SearchMessageActivity.this, dateSelect, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        tagUsersEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the conversation id, a search-mode flag and the current selection; the
                // picker's reply is handled in onActivityResult under request code 151.
                Intent nextScreen = new Intent();
                nextScreen.setClass(SearchMessageActivity.this, TagUserActivity.class);
                nextScreen.putExtra("cid", groupId);
                nextScreen.putExtra("isSearchMessageMode", true);//是否為查詢訊息模式
                nextScreen.putParcelableArrayListExtra("tagusers", tagUsers);
                startActivityForResult(nextScreen, 151);
            }
        });
        // The icon and the label of each type share one listener, which flips its flag and swaps
        // the checked and unchecked images, so the flag and the icon change together.
        View.OnClickListener changeType1Listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(type1Selected){
                    type1Selected=false;
                    type1Icon.setImageResource(app.core.DrawableIds.uncheckedIcon);
                }else{
                    type1Selected=true;
                    type1Icon.setImageResource(app.core.DrawableIds.checkedIcon);
                }
            }
        };
        type1Icon.setOnClickListener(changeType1Listener);
        type1Label.setOnClickListener(changeType1Listener);
        View.OnClickListener changeType2Listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(type2Selected){
                    type2Selected=false;
                    type2Icon.setImageResource(app.core.DrawableIds.uncheckedIcon);
                }else{
                    type2Selected=true;
                    type2Icon.setImageResource(app.core.DrawableIds.checkedIcon);
                }
            }
        };
        type2Icon.setOnClickListener(changeType2Listener);
        type2Label.setOnClickListener(changeType2Listener);
        View.OnClickListener changeType3Listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(fileTypeSelected){
                    fileTypeSelected=false;
                    type3Icon.setImageResource(app.core.DrawableIds.uncheckedIcon);
                }else{
                    fileTypeSelected=true;
                    type3Icon.setImageResource(app.core.DrawableIds.checkedIcon);
                }
            }
        };
        type3Icon.setOnClickListener(changeType3Listener);
        type3Label.setOnClickListener(changeType3Listener);
        View.OnClickListener changeType5Listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(type5Selected){
                    type5Selected=false;
                    type5Icon.setImageResource(app.core.DrawableIds.uncheckedIcon);
                }else{
                    type5Selected=true;
                    type5Icon.setImageResource(app.core.DrawableIds.checkedIcon);
                }
            }
        };
        type5Icon.setOnClickListener(changeType5Listener);
        type5Label.setOnClickListener(changeType5Listener);
        hintLabel = (TextView)findViewById(app.core.ViewIds.hintLabel);
        // getExtras() is read without a null check, so the starting intent must carry extras; a
        // missing cid reads as 0 and a missing isGroup as false.
        groupId = getIntent().getExtras().getInt("cid");
        isGroup = getIntent().getExtras().getBoolean("isGroup");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(app.core.MenuIds.searchMessageMenu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemsId = item.getItemId();
        if (menuItemsId == app.core.ViewIds.searchItem) {
            String searchKeyword = keywordEdit.getText().toString();
            // Rejects a search with no criterion at all: empty keyword and both dates empty, no
            // type ticked and no tagged user.
            if(searchKeyword.equals("")&&startDateEdit.getText().toString().equals("")&&endDateEdit.getText().toString().equals("")
                    &&!type1Selected &&!type2Selected &&!fileTypeSelected&&!type5Selected&&tagUsers.size()==0){
                FileUtils.showAlertDialog(this, getString(app.core.AppResourceIds.searchConditionRequired),
                        getResources().getString(app.core.AppResourceIds.okLabel));
                return true;
            }
            else if(!searchKeyword.equals("")&&searchKeyword.length()<=1){
                FileUtils.showAlertDialog(this, getString(app.core.AppResourceIds.keywordTooShort),
                        getResources().getString(app.core.AppResourceIds.okLabel));
                return true;
            }else{
                // Type codes are added in the fixed order 1, 2, 3, 5, and the file checkbox maps
                // to 3; for example, ticking the second box and the file box sends [2, 3].
                ArrayList<Integer> types = new ArrayList<Integer>();
                if(type1Selected)
                    types.add(1);
                if(type2Selected)
                    types.add(2);
                if(fileTypeSelected)
                    types.add(3);
                if(type5Selected)
                    types.add(5);
                Intent i = new Intent();
                i.setClass(this, CommonChatActivity.class);
                i.putExtra("cid", groupId);
                i.putExtra("titleLabel", getResources().getString(app.core.AppResourceIds.searchMessageTitle));
                i.putExtra("isGroup", isGroup);
                i.putExtra("isSearchMessageMode", true);//訊息查詢模式
                i.putExtra("searchKeyword", searchKeyword);
                // The dates are sent as the displayed text, or as empty strings when unset; their
                // order is not compared here.
                i.putExtra("date1", startDateEdit.getText().toString());
                i.putExtra("date2", endDateEdit.getText().toString());
                i.putExtra("types", types);
                // Only each tagged user's aid is sent, in list order.
                ArrayList<Integer> aids = new ArrayList<Integer>();
                for(TaggedUser user:tagUsers)
                    aids.add(user.aid);
                i.putExtra("searchAids", aids);
                resultLauncher.launch(i);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    private void handleSearchResult(ActivityResult result) {
        // This screen closes only when the results return RESULT_OK with dismissSearchMessageView
        // true; any other outcome leaves the criteria on screen for another search.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                final boolean dismiss = data.getBooleanExtra("dismissSearchMessageView", false);
                if (dismiss) {
                    finish();
                }
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 151, the tagged-user picker, is handled here; a null intent, or one without
        // the tagusers extra, keeps the current selection.
        if (requestCode == 151) {
            if (data == null) {
                return;
            }
            if (!data.hasExtra("tagusers")) {
                return;
            }
            tagUsers = data.getParcelableArrayListExtra("tagusers");
            showTagUsers(tagUsers);
        }
    }

    private void showTagUsers(ArrayList<TaggedUser> users) {
        // Joins the names with commas and no spaces, so users named A and B give "A,B"; an empty
        // list clears the field.
        String str = "";
        if (users.size() > 0) {
            for (int i = 0; i < users.size(); i++) {
                if (i == 0) {
                    str += "" + users.get(i).name;
                } else {
                    str += "," + users.get(i).name;
                }
            }
            tagUsersEdit.setText(str);
        } else {
            tagUsersEdit.setText("");
        }
    }
}
