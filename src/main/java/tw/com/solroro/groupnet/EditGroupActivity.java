/*
 * Lets a user view and manage one chat group: its name, its avatar and its members. onCreate reads
 * the group id, name and avatar URL from the launching intent, binds a MemberAdapter over
 * ChatClient's shared groupMemberList, registers itself as ChatClient's group-info listener and
 * requests the group's data. Replies arrive in onGroupNameLoaded, which refreshes the list and
 * calls invalidateOptionsMenu, so that onPrepareOptionsMenu can copy the current user's permission
 * into userRole. userRole then decides which member actions, group menu actions and avatar edits
 * are offered. Avatar changes pass through camera or gallery, a crop screen and an upload, chained
 * by request codes in onActivityResult; avatar removal, duplication and export are direct HTTP
 * posts.
 */
package tw.com.solroro.groupnet;

import com.squareup.picasso.Picasso;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.DrawableIds;
import app.core.FileUtils;
import app.core.LayoutIds;
import app.core.MenuIds;
import app.core.ViewIds;

import listener.GroupNameListener;
import listener.UploadCallback;

import model.FileInfo;
import model.GroupMember;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import tw.com.solroro.groupnet.Common.BaseJson;
import tw.com.solroro.groupnet.Common.CircleTransformation;
import tw.com.solroro.groupnet.Common.ListDividerDecoration;
import tw.com.solroro.groupnet.Common.TextSizes;

public class EditGroupActivity extends AppCompatActivity implements GroupNameListener{
    public String			logTag 			= EditGroupActivity.class.getSimpleName();
    /**
     * Comes from the intent extra "cid". It is sent as "cid" in every HTTP form and passed to
     * every ChatClient group call made here.
     */
    public int groupId                                 = 0;
    /**
     * Starts as the intent extra "name" and is replaced each time onGroupNameLoaded delivers a new
     * name. The rename dialog pre-fills its text field from this value.
     */
    public String groupName                            = "";
    /**
     * Starts as the intent extra "avatar". The avatar is loaded only when this is neither null nor
     * empty; otherwise the view keeps whatever the layout gives it.
     */
    public String avatarUrl                            = "";
    public String defaultName                          = "ExampleIM";
    /**
     * Starts at 0 and changes only in onPrepareOptionsMenu, once the current user appears in
     * groupMemberList. Until then every check that compares it with 50 or 100 treats the user as
     * role 0. For example, avatar taps are ignored and member rows offer only the chat option.
     */
    public int userRole                                = 0;

    public RecyclerView recyclerView;
    public MemberAdapter memberAdapter;
    public EditText searchEditText;
    public TextWatcher searchWatcher;
    public TextView clearSearchButton;

    public TextView titleView, countView;
    public ImageView avatarView;

    /**
     * Called through ChatClient.groupInfoListener when the group name changes. The adapter is
     * reloaded and the current search text is applied again, so the filtered view survives the
     * refresh. invalidateOptionsMenu makes onPrepareOptionsMenu run again, which also refreshes
     * userRole.
     */
    @Override
    public void onGroupNameLoaded(String newName) {
        // The title is updated only here, so a rename made from the menu shows up only after
        // ChatClient reports the new name back through this callback.
        groupName = newName;
        titleView.setText(groupName);
        // reloadAll runs before the search filter is applied again. The list is rebuilt from the
        // full member set first and then narrowed to the current query.
        memberAdapter.reloadAll();

        if (memberAdapter != null) {
            if(!searchEditText.getText().equals("")) {
                memberAdapter.filter(searchEditText.getText().toString());
            }
        }
        // One full-list notification covers both the reload and the re-filter, because the
        // adapter's data may have changed in both steps.
        memberAdapter.notifyDataSetChanged();
        // The label shows the size of ChatClient's shared groupMemberList followed by a localised
        // suffix; for 12 entries it reads "12 " plus that suffix.
        countView.setText(ChatClient.instance.groupMemberList.size()+" "+getResources().getString(AppResourceIds.member_count_suffix));
        // This makes onPrepareOptionsMenu run again, and that is the only place userRole is
        // refreshed from the newly loaded member list.
        invalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_editgroup);
        // Restores the camera output URI so that, if the activity is recreated while the camera
        // app is open, the request-code-1 branch of onActivityResult can still find the captured
        // file.
        if (savedInstanceState != null) cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");

        titleView = findViewById(ViewIds.editgroup_titleView);
        countView = findViewById(ViewIds.editgroup_CountView);
        avatarView = findViewById(ViewIds.editgroup_avatarimageView);

        setTitle(getResources().getString(AppResourceIds.edit_group_title));
        // getExtras() is dereferenced directly, so the launching intent must carry extras. A
        // missing "cid" reads as 0, and a missing "name" or "avatar" reads as null.
        groupId = getIntent().getExtras().getInt("cid");
        groupName = getIntent().getExtras().getString("name");
        avatarUrl = getIntent().getExtras().getString("avatar");

        titleView.setText(groupName);
        if(avatarUrl != null) {
            if (!avatarUrl.equals("")) {
                // Picasso loads the image off the main thread and passes it through
                // CircleTransformation before showing it in avatarView.
                Picasso.get()
                    .load(avatarUrl)
                    .transform(new CircleTransformation())
                    .into(avatarView);
            }
        }
        // Clears the shared list before the adapter is bound to it, so members left over from
        // another group are not shown while this group's data is still on its way.
        ChatClient.instance.groupMemberList.clear();
        // groupInfoListener is a single static field on ChatClient, so only the most recently
        // registered activity receives group callbacks.
        ChatClient.groupInfoListener = this;
        recyclerView = findViewById(ViewIds.editgroup_memberlistview);
        // The adapter is built over ChatClient's own groupMemberList rather than a copy of it
        // here, so the clear above and later fills by ChatClient act on the same list object the
        // adapter was given.
        memberAdapter = new MemberAdapter(this, ChatClient.instance.groupMemberList);
        memberAdapter.setOnItemClickListener(new MemberAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, Object item) {
                final GroupMember groupMember = (GroupMember) item;
                String[] choices ;
                final String [] finalChoices;

                // Tapping your own row opens no dialog at all.
                if(groupMember.aid == ChatClient.myAid) return;

                // The options depend on the viewer's userRole and on the tapped member's
                // permission. For example, a role-50 viewer tapping a permission-0 member gets
                // chat and remove. The same viewer tapping a permission-50 or other member gets
                // chat only. Role 100 viewers get set-sub and set-main options only for
                // permission-0 members, and an unset option for everyone else.
                if(getUserRole() == 100){
                    if(groupMember.permission == 0){
                        choices = new String[] {getResources().getString(AppResourceIds.member_option_chat), getResources().getString(AppResourceIds.member_option_remove), getResources().getString(AppResourceIds.member_option_set_sub_manager), getResources().getString(AppResourceIds.member_option_set_main_manager)};
                    }else if (groupMember.permission == 50){
                        choices = new String[] {getResources().getString(AppResourceIds.member_option_chat), getResources().getString(AppResourceIds.member_option_remove), getResources().getString(AppResourceIds.member_option_unset_manager)};
                    }else{
                        choices = new String[] {getResources().getString(AppResourceIds.member_option_chat), getResources().getString(AppResourceIds.member_option_remove), getResources().getString(AppResourceIds.member_option_unset_manager)};
                    }
                }else if (getUserRole() == 50){
                    if(groupMember.permission == 0){
                        choices = new String[] {getResources().getString(AppResourceIds.member_option_chat), getResources().getString(AppResourceIds.member_option_remove)};
                    }else if (groupMember.permission == 50){
                        choices = new String[] {getResources().getString(AppResourceIds.member_option_chat)};
                    }else{
                        choices = new String[] {getResources().getString(AppResourceIds.member_option_chat)};
                    }
                }else if (getUserRole() == 0){
                    choices = new String[] {getResources().getString(AppResourceIds.member_option_chat)};
                }else{
                    choices = new String[] {getResources().getString(AppResourceIds.member_option_chat)};
                }
                // The click listener below reads this final copy of the array the dialog was built
                // from.
                finalChoices = choices;

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditGroupActivity.this);
                // The handler compares the chosen label's text with each resource string instead
                // of using the index i. It has to, because the arrays differ in length and order
                // between roles. This works only while every option string is distinct.
                alertDialogBuilder.setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(finalChoices[i].equals(getResources().getString(AppResourceIds.member_option_chat))) {
                            // Chat runs at once, without a confirmation dialog. Every other action
                            // below first asks for confirmation and calls ChatClient only from the
                            // positive button.
                            ChatClient.instance.createPersonalChannel(groupMember.aid, groupMember.name);
                        }
                        if(finalChoices[i].equals(getResources().getString(AppResourceIds.leave_group))) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditGroupActivity.this);
                            alertDialogBuilder.setTitle(EditGroupActivity.this.getResources().getString(AppResourceIds.confirm_leave_group));
                            alertDialogBuilder.setPositiveButton(EditGroupActivity.this.getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ChatClient.instance.leaveGroup(getGroupId());
                                }
                            });
                            alertDialogBuilder.setNegativeButton(EditGroupActivity.this.getResources().getString(AppResourceIds.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alertDialogBuilder.show();
                            finish();
                        }
                        // Removal is only in the arrays built for role 100 viewers, and for role
                        // 50 viewers tapping a permission-0 member.
                        if(finalChoices[i].equals(getResources().getString(AppResourceIds.member_option_remove))){
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditGroupActivity.this);
                            alertDialogBuilder.setTitle(EditGroupActivity.this.getResources().getString(AppResourceIds.confirm_remove_member));
                            alertDialogBuilder.setPositiveButton(EditGroupActivity.this.getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // getGroupId() and the captured groupMember.aid are read when
                                    // OK is pressed, not when the dialog is built. groupMember is
                                    // final, so it is the same row that was tapped.
                                    ChatClient.instance.deleteGroupMember(getGroupId(), groupMember.aid);
                                }
                            });
                            alertDialogBuilder.setNegativeButton(EditGroupActivity.this.getResources().getString(AppResourceIds.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alertDialogBuilder.show();
                        }
                        // Setting a sub-manager is offered only to role 100 viewers on
                        // permission-0 members.
                        if(finalChoices[i].equals(getResources().getString(AppResourceIds.member_option_set_sub_manager))){
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditGroupActivity.this);
                            alertDialogBuilder.setTitle(EditGroupActivity.this.getResources().getString(AppResourceIds.confirm_set_sub_manager));
                            alertDialogBuilder.setPositiveButton(EditGroupActivity.this.getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ChatClient.instance.assignGroupSubManager(getGroupId(), groupMember.aid);
                                }
                            });
                            alertDialogBuilder.setNegativeButton(EditGroupActivity.this.getResources().getString(AppResourceIds.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alertDialogBuilder.show();
                        }
                        // Setting the main manager is offered under the same condition as setting
                        // a sub-manager: a role 100 viewer and a permission-0 target.
                        if(finalChoices[i].equals(getResources().getString(AppResourceIds.member_option_set_main_manager))){
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditGroupActivity.this);
                            alertDialogBuilder.setTitle(EditGroupActivity.this.getResources().getString(AppResourceIds.confirm_set_main_manager));
                            alertDialogBuilder.setPositiveButton(EditGroupActivity.this.getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ChatClient.instance.assignGroupMainManager(getGroupId(), groupMember.aid);
                                }
                            });
                            alertDialogBuilder.setNegativeButton(EditGroupActivity.this.getResources().getString(AppResourceIds.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alertDialogBuilder.show();
                        }
                        // Unsetting a manager is offered only to role 100 viewers, and only on
                        // members whose permission is not 0.
                        if(finalChoices[i].equals(getResources().getString(AppResourceIds.member_option_unset_manager))){
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditGroupActivity.this);
                            alertDialogBuilder.setTitle(EditGroupActivity.this.getResources().getString(AppResourceIds.confirm_unset_manager));
                            alertDialogBuilder.setPositiveButton(EditGroupActivity.this.getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ChatClient.instance.assignNotGroupManager(getGroupId(), groupMember.aid);
                                }
                            });
                            alertDialogBuilder.setNegativeButton(EditGroupActivity.this.getResources().getString(AppResourceIds.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alertDialogBuilder.show();
                        }
                    }
                });
                alertDialogBuilder.show();
            }
        });

        // The decoration, the adapter and the LinearLayoutManager are all attached here, after the
        // click listener is set on the adapter, so taps work from the first layout.
        recyclerView.addItemDecoration(new ListDividerDecoration(this));
        recyclerView.setAdapter(memberAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Avatar editing needs userRole of at least 50. While the member list has not
                // loaded yet, userRole is still 0 and the tap does nothing.
                if(getUserRole() < 50) return;
                AlertDialog.Builder adb = new AlertDialog.Builder(EditGroupActivity.this);
                // The order of these labels fixes the switch cases below: index 0 opens the
                // camera, 1 opens the gallery and 2 asks to remove the avatar.
                final String[] imagePickerType = new String[] {getResources().getString(AppResourceIds.avatar_option_camera), getResources().getString(AppResourceIds.avatar_option_gallery), getResources().getString(AppResourceIds.avatar_option_remove)};
                adb.setItems(imagePickerType, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case 0:
                                runOpenCamera();
                                return;
                            case 1:
                                runOpenGallery();
                                return;
                            case 2:
                                AlertDialog.Builder alertDialogBuilderRemove = new AlertDialog.Builder(EditGroupActivity.this);
                                alertDialogBuilderRemove.setTitle(getResources().getString(AppResourceIds.confirm_remove_avatar));
                                alertDialogBuilderRemove.setPositiveButton(EditGroupActivity.this.getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // A new OkHttpClient is built for this single request.
                                        // enqueue runs the call and its callbacks on OkHttp's
                                        // worker threads, not the UI thread.
                                        OkHttpClient client = new OkHttpClient();
                                        FormBody formBody = new FormBody.Builder()
                                                .add("accessToken", ChatClient.accessToken)
                                                .add("cid", String.valueOf(getGroupId()))
                                                .build();

                                        Request request = new Request.Builder()
                                                .url(ChatClient.currentServerUrl+ChatClient.uploadPath+"deleteavatar")
                                                .post(formBody)
                                                .build();

                                        Call call = client.newCall(request);
                                        call.enqueue(new Callback() {
                                            @Override
                                            public void onFailure(Call call, IOException e) {
                                            }

                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                // An unsuccessful response is closed here and then
                                                // skipped by the next check, so only a successful
                                                // reply has its body read.
                                                if (!response.isSuccessful()) response.close();
                                                if (response.isSuccessful()) {
                                                    // string() reads the whole body into memory. The
                                                    // reply is expected to be a JSON object; text that
                                                    // is not JSON ends in the JSONException branch and
                                                    // only prints a stack trace.
                                                    String result = response.body().string();
                                                    response.body().close();

                                                    try {
                                                        JSONObject jsonObject = new JSONObject(result);

                                                        // Only a reply whose "code" field is present and not
                                                        // JSON null is looked at. When it is 401, the view
                                                        // falls back to the default group drawable.
                                                        if (!jsonObject.isNull("code")) {
                                                            int code = jsonObject.getInt("code");
                                                            if (code == 401) {
                                                                // The view change goes through runOnUiThread because
                                                                // this callback runs on an OkHttp worker thread, and
                                                                // views may only be touched from the main thread.
                                                                EditGroupActivity.this.runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                        avatarView.setImageResource(DrawableIds.ic_group_default);
                                                                    }
                                                                });
                                                            } else if (code == 402) {
                                                                EditGroupActivity.this.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {

                                                                    }
                                                                });
                                                            }
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                                alertDialogBuilderRemove.setNegativeButton(EditGroupActivity.this.getResources().getString(AppResourceIds.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                alertDialogBuilderRemove.show();
                                return;
                            default:
                                return;
                        }

                    }
                });
                adb.show();
            }

        });

        searchEditText = findViewById(ViewIds.editgroup_searchEditText);
        // Starting with empty text, before the watcher is attached, means this setText never
        // triggers a filter call.
        searchEditText.setText("");
        // The size uses the SP unit, so the search text scales with the user's font size setting.
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The adapter is filtered on every change, using the whole current text. Each
                // keystroke narrows or widens the visible members at once.
                if(memberAdapter != null)
                    memberAdapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        searchEditText.addTextChangedListener(searchWatcher);
        clearSearchButton = findViewById(ViewIds.editgroup_clear_button);
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the text to empty fires onTextChanged, which calls filter(""). reloadAll
                // then rebuilds the full list and the notify redraws it.
                searchEditText.setText("");
                memberAdapter.reloadAll();
                memberAdapter.notifyDataSetChanged();
            }
        });

        // On a fresh start this request is followed by another one from onResume, because Android
        // always calls onResume after onCreate.
        ChatClient.instance.requestGroupInformation(groupId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears both the shared list and the static listener, so ChatClient no longer calls back
        // into this activity after it is destroyed.
        ChatClient.instance.groupMemberList.clear();
        ChatClient.groupInfoListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // cancelAlarm here pairs with scheduleNextAlarm in onPause, so the alarm is scheduled only
        // while this screen is not in the foreground. connectSocket follows, and group information
        // is requested again on every return to the screen.
        ChatClient.instance.cancelAlarm();
        ChatClient.instance.connectSocket();
        // Putting this activity back into the single static listener field lets it receive group
        // callbacks again if another screen registered itself there in the meantime.
        ChatClient.groupInfoListener = this;
        ChatClient.instance.requestGroupInformation(groupId);
    }

    @Override
    public void onPause() {
        super.onPause();
        ChatClient.instance.scheduleNextAlarm();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the camera output URI, so a capture that outlives this activity instance can still
        // be found after the activity is recreated. onCreate reads it back.
        outState.putParcelable("cameraImageUri", cameraImageUri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuIds.menu_editgroup, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A probe GroupMember with only aid set is looked up with indexOf. Whether it matches
        // depends on how GroupMember defines equality.
        GroupMember groupMember = new GroupMember();
        groupMember.aid = ChatClient.myAid;
        int index = ChatClient.instance.groupMemberList.indexOf(groupMember);

        // If the current user is not in the list yet, userRole and the menu stay as they were.
        // This is the normal case before the first group reply arrives.
        if(index >= 0){
            GroupMember member = ChatClient.instance.groupMemberList.get(index);
            userRole = member.permission;
            if(userRole == 100){
                // Items are addressed by position in menu_editgroup. For role 100 and role 50 both
                // of the first two items are shown unchanged.
                menu.getItem(0).setVisible(true);
                menu.getItem(1).setVisible(true);
            } else if(userRole == 50){
                menu.getItem(0).setVisible(true);
                menu.getItem(1).setVisible(true);
            } else{
                // For any other role the first item is hidden and the second keeps its place but
                // is relabelled as leaving the group.
                menu.getItem(0).setVisible(false);
                menu.getItem(1).setVisible(true);
                menu.getItem(1).setTitle(getResources().getString(AppResourceIds.leave_group));
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // This item opens group-level actions. Which actions appear depends on userRole, and each
        // role value gets its own dialog branch below.
        if (id == ViewIds.action_chnnelFuncation) {
            final String[] names;

            if(getUserRole() == 100){
                // Role 100 gets rename, duplicate, export and delete. Role 50 gets duplicate and
                // leave. Every other role goes to the last branch, which shows a leave
                // confirmation directly.
                names = new String[] {getResources().getString(AppResourceIds.group_option_rename), getResources().getString(AppResourceIds.group_option_duplicate), getString(AppResourceIds.group_option_export), getResources().getString(AppResourceIds.group_option_delete)};
            } else if(getUserRole() == 50){
                names = new String[] {getResources().getString(AppResourceIds.group_option_duplicate), getResources().getString(AppResourceIds.leave_group)};
            } else{
                names = new String[] {getResources().getString(AppResourceIds.confirm_leave_group)};
            }

            if(getUserRole() == 100) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // As in the member dialog, the option is chosen by comparing label text,
                        // because each role gets a different array.
                        if(names[i].equals(getResources().getString(AppResourceIds.group_option_rename))) {// rename group
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditGroupActivity.this);
                            alertDialogBuilder.setTitle(EditGroupActivity.this.getResources().getString(AppResourceIds.rename_group_title));

                            final EditText editText = new EditText(EditGroupActivity.this);
                            // The field starts with the current group name, so the user edits the
                            // existing name instead of typing it from scratch.
                            editText.setText(getGroupName());
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            alertDialogBuilder.setView(editText);
                            alertDialogBuilder.setPositiveButton(EditGroupActivity.this.getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String name = editText.getText().toString();
                                    // Length is counted in UTF-16 chars. An empty name or one
                                    // longer than 30 only shows an error dialog and sends nothing;
                                    // for example, 30 chars are sent and 31 are refused.
                                    if (name.length() == 0) {
                                        AlertDialog.Builder alertDialogBuilderNoInput = new AlertDialog.Builder(EditGroupActivity.this);
                                        alertDialogBuilderNoInput.setTitle(EditGroupActivity.this.getResources().getString(AppResourceIds.group_name_empty));
                                        alertDialogBuilderNoInput.setPositiveButton(EditGroupActivity.this.getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                        alertDialogBuilderNoInput.show();
                                    } else if (name.length() > 30) {
                                        AlertDialog.Builder alertDialogBuilderNoInput = new AlertDialog.Builder(EditGroupActivity.this);
                                        alertDialogBuilderNoInput.setTitle(EditGroupActivity.this.getResources().getString(AppResourceIds.group_name_too_long));
                                        alertDialogBuilderNoInput.setPositiveButton(EditGroupActivity.this.getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                        alertDialogBuilderNoInput.show();
                                    } else {
                                        // titleView is not changed here. The title only changes
                                        // when onGroupNameLoaded is called.
                                        ChatClient.instance.changeGroupName(getGroupId(), name);
                                    }
                                }
                            });
                            alertDialogBuilder.setNegativeButton(EditGroupActivity.this.getResources().getString(AppResourceIds.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            alertDialogBuilder.show();
                        } else if (names[i].equals(getResources().getString(AppResourceIds.group_option_duplicate))){// duplicate group
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditGroupActivity.this);
                            alertDialogBuilder.setTitle(EditGroupActivity.this.getResources().getString(AppResourceIds.confirm_duplicate_group));
                            alertDialogBuilder.setPositiveButton(EditGroupActivity.this.getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Duplication is a POST of the access token and the group id
                                    // to currentServerUrl plus apiPath plus "duplicateGroup". The
                                    // reply is handled on an OkHttp worker thread.
                                    OkHttpClient client = new OkHttpClient();
                                    FormBody formBody = new FormBody.Builder()
                                            .add("accessToken", ChatClient.accessToken)
                                            .add("cid", String.valueOf(getGroupId()))
                                            .build();

                                    Request request = new Request.Builder()
                                            .url(ChatClient.currentServerUrl + ChatClient.apiPath + "duplicateGroup")
                                            .post(formBody)
                                            .build();

                                    Call call = client.newCall(request);
                                    call.enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            if (!response.isSuccessful()) response.close();
                                            if (response.isSuccessful()) {
                                                String result = response.body().string();
                                                response.body().close();

                                                try {
                                                    JSONObject jsonObject = new JSONObject(result);

                                                    // isNull is true both when "error" is missing and
                                                    // when it is JSON null. Either case counts as
                                                    // success and shows the success toast; any other
                                                    // "error" value shows the failure toast.
                                                    if (jsonObject.isNull("error")) {
                                                        EditGroupActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(EditGroupActivity.this, AppResourceIds.duplicate_group_no_error, Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    } else {
                                                        EditGroupActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(EditGroupActivity.this, AppResourceIds.duplicate_group_error, Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                            alertDialogBuilder.setNegativeButton(EditGroupActivity.this.getResources().getString(AppResourceIds.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alertDialogBuilder.show();
                        } else if (names[i].equals(EditGroupActivity.this.getString(AppResourceIds.group_option_export))){// export group
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditGroupActivity.this);
                            // The title is set straight from a resource id, which
                            // AlertDialog.Builder resolves itself.
                            alertDialogBuilder.setTitle(AppResourceIds.confirm_export_group);
                            alertDialogBuilder.setPositiveButton(EditGroupActivity.this.getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The user has to type this code back to confirm.
                                    final String numberString = String.valueOf((int)(Math.random() * 890 + 101));
                                    // The code is (int)(Math.random()*890+101), so it always falls
                                    // between 101 and 990. For example, a random value of 0.5
                                    // gives 445+101 = 546. The user must type that exact number
                                    // back.
                                    AlertDialog.Builder alertDialogBuilderGroupId = new AlertDialog.Builder(EditGroupActivity.this);
                                    alertDialogBuilderGroupId.setTitle(numberString+" "+EditGroupActivity.this.getString(AppResourceIds.export_code_prompt));

                                    final EditText editText = new EditText(EditGroupActivity.this);
                                    // The field accepts numbers only. The typed text must equal
                                    // the generated code exactly, so "0546" does not match "546".
                                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    alertDialogBuilderGroupId.setView(editText);
                                    alertDialogBuilderGroupId.setPositiveButton(EditGroupActivity.this.getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (editText.getText().toString().equals(numberString)) {
                                                OkHttpClient client = new OkHttpClient();
                                                FormBody formBody = new FormBody.Builder()
                                                        .add("accessToken", ChatClient.accessToken)
                                                        .add("cid", String.valueOf(getGroupId()))
                                                        .build();

                                                // The export request goes to currentServerUrl plus
                                                // "channelexporter/exportChannel", without apiPath,
                                                // and sends the same token and group id as the other
                                                // posts.
                                                Request request = new Request.Builder()
                                                        .url(ChatClient.currentServerUrl + "channelexporter/exportChannel")
                                                        .post(formBody)
                                                        .build();

                                                Call call = client.newCall(request);
                                                call.enqueue(new Callback() {
                                                    @Override
                                                    public void onFailure(Call call, IOException e) {
                                                    }

                                                    @Override
                                                    public void onResponse(Call call, Response response) throws IOException {
                                                        if (!response.isSuccessful()) response.close();
                                                        if (response.isSuccessful()) {
                                                            String result = response.body().string();
                                                            response.body().close();
                                                            try {
                                                                JSONObject jsonObject = new JSONObject(result);

                                                                // The reply is first checked with JSONObject for a
                                                                // non-null "result", and only then parsed again with
                                                                // Gson into BaseJson. That way check is not null
                                                                // when it is compared.
                                                                if (!jsonObject.isNull("result")) {
                                                                    BaseJson baseJson = new Gson().fromJson(result, BaseJson.class);
                                                                    String check = baseJson.result;
                                                                    if (check.equals("SUCCESS")) {
                                                                        // Only a result of exactly "SUCCESS" removes the
                                                                        // channel through ChatClient and closes this screen.
                                                                        // Any other result does nothing visible.
                                                                        ChatClient.instance.deleteChannel(getGroupId());
                                                                        finish();
                                                                    }
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                });
                                            } else {
                                                // A wrong code sends nothing and only shows a
                                                // mismatch dialog. The user has to start from the
                                                // menu again to get a new code.
                                                AlertDialog.Builder alertDialogBuilderNoCorrect = new AlertDialog.Builder(EditGroupActivity.this);
                                                alertDialogBuilderNoCorrect.setTitle(EditGroupActivity.this.getResources().getString(AppResourceIds.code_mismatch));
                                                alertDialogBuilderNoCorrect.setPositiveButton(EditGroupActivity.this.getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                });
                                                alertDialogBuilderNoCorrect.show();
                                            }
                                        }
                                    });
                                    alertDialogBuilderGroupId.setNegativeButton(EditGroupActivity.this.getResources().getString(AppResourceIds.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                                    alertDialogBuilderGroupId.show();
                                }
                            });
                            alertDialogBuilder.setNegativeButton(EditGroupActivity.this.getResources().getString(AppResourceIds.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alertDialogBuilder.show();
                        } else if (names[i].equals(EditGroupActivity.this.getResources().getString(AppResourceIds.group_option_delete))){// delete group
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditGroupActivity.this);
                            alertDialogBuilder.setTitle(EditGroupActivity.this.getResources().getString(AppResourceIds.confirm_delete_group));
                            alertDialogBuilder.setPositiveButton(EditGroupActivity.this.getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The user has to type this code back to confirm.
                                    final String numberString = String.valueOf((int)(Math.random() * 890 + 101));
                                    // Deletion uses the same typed-code check as export, with a
                                    // new random code between 101 and 990 for each attempt.
                                    AlertDialog.Builder alertDialogBuilderGroupId = new AlertDialog.Builder(EditGroupActivity.this);
                                    alertDialogBuilderGroupId.setTitle(numberString+" "+EditGroupActivity.this.getResources().getString(AppResourceIds.delete_code_prompt));

                                    final EditText editText = new EditText(EditGroupActivity.this);
                                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    alertDialogBuilderGroupId.setView(editText);
                                    alertDialogBuilderGroupId.setPositiveButton(EditGroupActivity.this.getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (editText.getText().toString().equals(numberString)) {
                                                // Unlike export, deletion makes no HTTP call here.
                                                // It goes straight through ChatClient.deleteChannel
                                                // and then closes the screen.
                                                ChatClient.instance.deleteChannel(getGroupId());
                                                finish();
                                            } else {
                                                AlertDialog.Builder alertDialogBuilderNoCorrect = new AlertDialog.Builder(EditGroupActivity.this);
                                                alertDialogBuilderNoCorrect.setTitle(EditGroupActivity.this.getResources().getString(AppResourceIds.code_mismatch));
                                                alertDialogBuilderNoCorrect.setPositiveButton(EditGroupActivity.this.getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                });
                                                alertDialogBuilderNoCorrect.show();
                                            }
                                        }
                                    });
                                    alertDialogBuilderGroupId.setNegativeButton(EditGroupActivity.this.getResources().getString(AppResourceIds.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                                    alertDialogBuilderGroupId.show();
                                }
                            });
                            alertDialogBuilder.setNegativeButton(EditGroupActivity.this.getResources().getString(AppResourceIds.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alertDialogBuilder.show();
                        }
                    }
                });
                alertDialogBuilder.show();
            } else if(getUserRole() == 50) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(names[i].equals(getResources().getString(AppResourceIds.group_option_duplicate))) {// duplicate group
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditGroupActivity.this);
                            alertDialogBuilder.setTitle(EditGroupActivity.this.getResources().getString(AppResourceIds.confirm_duplicate_group));
                            alertDialogBuilder.setPositiveButton(EditGroupActivity.this.getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    OkHttpClient client = new OkHttpClient();
                                    FormBody formBody = new FormBody.Builder()
                                            .add("accessToken", ChatClient.accessToken)
                                            .add("cid", String.valueOf(getGroupId()))
                                            .build();

                                    Request request = new Request.Builder()
                                            .url(ChatClient.currentServerUrl + ChatClient.apiPath + "duplicateGroup")
                                            .post(formBody)
                                            .build();

                                    Call call = client.newCall(request);
                                    call.enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            if (!response.isSuccessful()) response.close();
                                            if (response.isSuccessful()) {
                                                String result = response.body().string();
                                                response.body().close();

                                                try {
                                                    JSONObject jsonObject = new JSONObject(result);

                                                    if (jsonObject.isNull("error")) {
                                                        EditGroupActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(EditGroupActivity.this, AppResourceIds.duplicate_group_no_error, Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    } else {
                                                        EditGroupActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(EditGroupActivity.this, AppResourceIds.duplicate_group_error, Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                            alertDialogBuilder.setNegativeButton(EditGroupActivity.this.getResources().getString(AppResourceIds.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alertDialogBuilder.show();
                        } else if (names[i].equals(getResources().getString(AppResourceIds.leave_group))) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditGroupActivity.this);
                            alertDialogBuilder.setTitle(EditGroupActivity.this.getResources().getString(AppResourceIds.confirm_leave_group));
                            alertDialogBuilder.setPositiveButton(EditGroupActivity.this.getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ChatClient.instance.leaveGroup(getGroupId());
                                    // Leaving closes this screen at once, right after
                                    // ChatClient.leaveGroup is called, without waiting for any
                                    // reply.
                                    finish();
                                }
                            });
                            alertDialogBuilder.setNegativeButton(EditGroupActivity.this.getResources().getString(AppResourceIds.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alertDialogBuilder.show();
                        }
                    }
                });
                alertDialogBuilder.show();
            }else {
                // This branch builds no list and goes straight to a leave confirmation.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(this.getResources().getString(AppResourceIds.confirm_leave_group));
                alertDialogBuilder.setPositiveButton(this.getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ChatClient.instance.leaveGroup(getGroupId());
                        finish();
                    }
                });
                alertDialogBuilder.setNegativeButton(this.getResources().getString(AppResourceIds.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialogBuilder.show();
            }

            return true;
        } else if (id == ViewIds.action_searchemployee) {
            // Opens SearchEmployeeActivity for this group. isAddFriendMode is false and "cid"
            // carries groupId.
            Intent intent = new Intent();
            intent.setClass(this, SearchEmployeeActivity.class);
            intent.putExtra("cid", groupId);
            intent.putExtra("isAddFriendMode", false);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    int getGroupId(){
        return groupId;
    }

    int getUserRole(){
        return userRole;
    }

    String getGroupName(){
        return groupName;
    }

    ImageView getAvatarView(){
        return avatarView;
    }

    /**
     * Set by openCamera to the FileProvider URI of the file the camera app writes to. It is kept
     * across recreation and read when request code 1 returns.
     */
    public Uri cameraImageUri;
    private void openCamera() {
        // Without camera permission, the method asks for the permissions and returns without
        // opening the camera.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermissions();
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // If creating the file throws, photoFile stays null and the camera is not started.
                photoFile = FileUtils.createImageFile(MyApplication.cachePath);
            } catch (IOException ex) {
                // Error occurred while creating the File

            }
            if (photoFile != null) {
                // The authority passed to FileProvider must match a provider declared in the app
                // manifest. getUriForFile throws IllegalArgumentException when it does not.
                cameraImageUri = FileProvider.getUriForFile(this, "tw.com.solroro.groupnet.provider", new File(photoFile.getAbsolutePath()));
                // With EXTRA_OUTPUT set, the camera writes the full image to this URI. The result
                // is then read through cameraImageUri instead of through the returned intent's
                // data.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                startActivityForResult(takePictureIntent, 1);
            }
        }
    }

    /**
     * Gallery pick with request code 3. It returns early, after a permission request, while image
     * read access is missing.
     */
    private void openGallery() {
        // On API 33 and above the check is for READ_MEDIA_IMAGES; below that it is for
        // READ_EXTERNAL_STORAGE.
        if(ContextCompat.checkSelfPermission(this.getApplicationContext(), Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermissions();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // EXTRA_LOCAL_ONLY asks the picker to offer only images already on the device.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        this.startActivityForResult(intent, 3);
    }

    private void cropCameraImage(Intent data) {
        // Handles the gallery result, request code 3. The picked content URI comes from the
        // returned intent's data.
        Uri selectedImageUri = data.getData();
        // The picked image is first compressed with a size argument of 1536 into a new file. Later
        // the cropped image is compressed again with 256 before upload.
        FileInfo fileInfo = FileUtils.compressImageFromUri(selectedImageUri, 1536);
        File file = new File(fileInfo.path);
        // The compressed file is wrapped in a FileProvider URI under the same authority the camera
        // uses, and that URI is handed to the crop screen.
        Uri imageUri = FileProvider.getUriForFile(this, "tw.com.solroro.groupnet.provider", file);
        // The crop screen is started with a fixed aspect ratio and guidelines on. Its result
        // returns to onActivityResult under request code 203.
        CropImage.activity(imageUri)
                .setFixAspectRatio(true)
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(this);
    }

    void runOpenCamera() {
        openCamera();
    }

    void runOpenGallery() {
        openGallery();
    }

    /**
     * Asks for the camera and image read permissions at once, with request code 2.
     */
    public final void requestCameraPermissions() {
        // All four permissions are requested in one dialog. The result comes back under request
        // code 2, while the camera and gallery use 1 and 3.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_MEDIA_IMAGES,
                },2);
    }

    MemberAdapter getMemberAdapter(){
        return memberAdapter;
    }

    EditText getSearchEditText(){
        return searchEditText;
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The three request-code checks are independent ifs. Only the one matching requestCode
        // runs, and the first two both lead to the crop screen.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            cropCameraImage(data);
        }

        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The camera path reads the file from cameraImageUri, not from the returned intent. It
            // then compresses with 1536 and starts the crop exactly as the gallery path does.
            FileInfo fileInfo = FileUtils.compressImageFromUri(cameraImageUri, 1536);
            File file = new File(fileInfo.path);
            Uri imageUri = FileProvider.getUriForFile(this, "tw.com.solroro.groupnet.provider", file);
            CropImage.activity(imageUri)
                    .setFixAspectRatio(true)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(this);
        }

        // Result of the crop screen
        if (requestCode == 203)
        {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            Uri uri;
            // Only a successful crop is uploaded. The cropped URI is compressed with a size
            // argument of 256 and the resulting file path is sent with groupId.
            if (resultCode == RESULT_OK) {
                uri = result.getUri();
                String filePath = FileUtils.compressImageFromUri(uri, 256).path;
                FileUtils.uploadAvatarFile(filePath, false, groupId, new UploadCallback() {
                    @Override
                    public void onUploaded(final String url) {
                        // Picasso's into must be called on the main thread. runOnUiThread keeps
                        // the avatar update valid on whichever thread onUploaded is called.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Picasso.get()
                                    .load(url)
                                    .transform(new CircleTransformation())
                                    .into(getAvatarView());

                            }
                        });
                    }
                });
            } else if (resultCode == 204) {
                result.getError();
            }
        }
    }
}
