/*
 * Screen listing the cloud files fetched for the current access token, and the hub the cloud-file
 * listeners work through. onCreate reads the chat id and note-mode flag from the intent, the
 * multimedia-reply flag from preferences, and any pending reply message left in
 * ChatActivity.pendingCloudMessage. It then wires the RecyclerView to fileList and fetches the
 * list. loadFileList and deleteFile post to the server with OkHttp; a successful delete triggers a
 * reload, and each reload replaces fileList on the UI thread. The static accessors at the end
 * expose this state to the listener classes, which hold only the activity instance.
 */
package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.LayoutIds;
import app.core.ViewIds;

import model.ChatMessage2;
import model.CloudFile;
import model.CloudFileDateComparator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tw.com.solroro.groupnet.Common.ListDividerDecoration;

public class CloudFileActivity extends AppCompatActivity {

    private String logTag = "CloudFileActivity";
    /**
     * Read once in onCreate; decides whether sending a file also copies the pending reply's quote
     * and mentions.
     */
    private boolean multimediaReplyEnabled = false;

    private RecyclerView recyclerView;
    private FileAdapter fileAdapter;

    private ArrayList<CloudFile> fileList = new ArrayList<CloudFile>();

    /**
     * Captured from ChatActivity.pendingCloudMessage at creation. The static is cleared in
     * onDestroy, so this field keeps its own reference for the life of the activity.
     */
    private ChatMessage2 pendingReplyMessage;

    private int chatId = 0;
    private boolean noteMode = false;
    /**
     * Set to true by the reply confirm listener and sent back to the caller in the result intent.
     */
    private boolean closeReplyAndTagUi = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.cloudFile);

        setTitle(getResources().getString(AppResourceIds.cloudFileTitle));

        Intent intent = getIntent();
        // The launching intent must carry extras, because getExtras returns null otherwise and the
        // getInt call throws. A missing cid reads as 0 and a missing isNoteMode as false.
        Bundle extra = intent.getExtras();
        chatId = extra.getInt("cid");
        noteMode = extra.getBoolean("isNoteMode");

        multimediaReplyEnabled = MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).getBoolean("allowMultimediaReplyFeatureFlag", false);

        if (ChatActivity.pendingCloudMessage != null){
            pendingReplyMessage = ChatActivity.pendingCloudMessage;
        }

        recyclerView = (RecyclerView)findViewById(ViewIds.recyclerView);
        fileAdapter = new FileAdapter(CloudFileActivity.this, fileList);
        fileAdapter.setOnItemClickListener(new CloudFileItemClickListener(CloudFileActivity.this));
        recyclerView.addItemDecoration(new ListDividerDecoration(CloudFileActivity.this));

        recyclerView.setAdapter(fileAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(CloudFileActivity.this));

        loadFileList();
    }

    /**
     * Posts the access token to getFileList2 and expects a JSON array of file objects. It only
     * enqueues the call, so it can be invoked from any thread, including the OkHttp thread in
     * deleteFile.
     */
    final private void loadFileList(){

        OkHttpClient client = new OkHttpClient();
        FormBody formBody = new FormBody.Builder()
                .add("accessToken", ChatClient.accessToken)
                .build();

        Request request = new Request.Builder()
                .url(ChatClient.currentServerUrl + ChatClient.uploadPath + "app/getFileList2")
                .post(formBody)
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            // A failed call leaves fileList and the adapter unchanged.
            @Override
            public void onFailure(final Call call, IOException e){

            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {

                // A non-2xx response is closed and ignored, keeping the current list.
                if (!response.isSuccessful()){
                    response.close();
                    return;
                }

                // An OkHttp body can be consumed only once, so it is read into a string before
                // parsing.
                String rspStr = response.body().string();
                response.body().close();

                final ArrayList<CloudFile> newList = new ArrayList<CloudFile>();

                // The try covers the whole loop, so a malformed element or missing key stops
                // parsing there. With five entries and a bad third one, the first two are still
                // sorted and shown.
                try {
                    JSONArray jsonArray = new JSONArray(rspStr);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        CloudFile cloudFile = new CloudFile();
                        cloudFile.fid = jsonObject.getInt("fid");
                        cloudFile.fileName = jsonObject.getString("filename");
                        cloudFile.path = jsonObject.getString("path");
                        cloudFile.size = jsonObject.getInt("size");
                        cloudFile.uploadTimestamp = jsonObject.getLong("uploadtimestamp");
                        cloudFile.uuid = jsonObject.getString("uuid");
                        cloudFile.imageWidth = jsonObject.getString("imageWidth");
                        cloudFile.imageHeight = jsonObject.getString("imageHeight");

                        newList.add(cloudFile);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Sorted with CloudFileDateComparator off the UI thread, before the swap, so the
                // adapter only ever receives the sorted list.
                Collections.sort(newList, new CloudFileDateComparator());

                // The OkHttp callback runs off the main thread, so the list is updated and the
                // adapter is notified through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Old entries are removed before the parsed ones are added, so every
                        // response replaces the whole list rather than appending to it.
                        for (int i = fileList.size() - 1; i >= 0; i--) {
                            fileList.remove(i);
                        }
                        fileList.addAll(newList);
                        fileAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Posts the file id to deleteFile2. The local list is not edited here; on success the whole
     * list is fetched again so it matches the server.
     */
    final private void deleteFile(int fid){

        OkHttpClient client = new OkHttpClient();

            FormBody formBody = new FormBody.Builder()
                .add("accessToken", ChatClient.accessToken)
                .add("fid", String.valueOf(fid))
                .build();

            final Request request = new Request.Builder().url(ChatClient.currentServerUrl + ChatClient.uploadPath+"app/deleteFile2")
                    .post(formBody).build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(final Call call, IOException e){

            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {

                if (!response.isSuccessful()){
                    response.close();
                    return;
                }

                String rspStr = response.body().string();
                response.body().close();

                // Called on the OkHttp thread. loadFileList only enqueues a new request, and its
                // own runOnUiThread step applies the result.
                reloadFileList(CloudFileActivity.this);
            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();

        ChatClient.instance.scheduleNextAlarm();
    }

    @Override
    public void onResume(){
        super.onResume();

        ChatClient.instance.cancelAlarm();
        ChatClient.instance.connectSocket();
    }

    @Override
    public void onDestroy(){
        // Clears the static hand-off from ChatActivity before teardown, so a later
        // CloudFileActivity does not pick up this reply target in onCreate.
        ChatActivity.pendingCloudMessage = null;
        super.onDestroy();
    }

    /**
     * Copies reply (quote) data and mentions from src onto the outgoing dest message. dest.quote
     * must already exist, because only its fields are assigned.
     */
    private static void copyMessageFields(ChatMessage2 src, ChatMessage2 dest){

        // Reply fields are copied only when quoteMid is positive. Zero or negative means the
        // source is not a reply.
        if (src.quoteMid > 0){

            dest.quoteMid = src.quoteMid;

            dest.quote.type = src.quote.type;
            dest.quote.aid = src.quote.aid;

            // The avatar comes from ChatClient's avatar map, not from src. It is copied only when
            // the map has a non-empty entry for the quoted aid; otherwise dest keeps its own
            // value.
            if (ChatClient.instance.avatarMap.containsKey(src.quote.aid)){
                if (!ChatClient.instance.avatarMap.get(src.quote.aid).equals("")){
                    dest.quote.avatar = ChatClient.instance.avatarMap.get(src.quote.aid);
                }
            }

            dest.quote.name = src.quote.name;
            dest.quote.message = src.quote.message;

            dest.quote.message = src.quote.message;

            dest.quote.extra = src.quote.extra;
            dest.quote.extra2 = src.quote.extra2;
            dest.quote.extra3 = src.quote.extra3;
            dest.quote.extra4 = src.quote.extra4;
        }

        // Mentions are rebuilt as an id list and a display string. Users named x and y give
        // tagAids [x's aid, y's aid] and tagUsers "@x,y", with the @ only before the first name.
        if (src.mentionedUsers.size() > 0){
            dest.tagAids = new ArrayList<Integer>();
            String tagText = "";
            for (int i = 0; i < src.mentionedUsers.size(); i++){

                dest.tagAids.add(src.mentionedUsers.get(i).aid);

                if (i == 0){
                    tagText = "@"+src.mentionedUsers.get(i).name;
                }else{
                    tagText = tagText + "," + src.mentionedUsers.get(i).name;
                }
            }

            dest.tagUsers = tagText;
            // Assigns the same list object, so dest and src share one mentionedUsers list.
            dest.mentionedUsers = src.mentionedUsers;
        }
    }

    /**
     * These static accessors let the listener classes, which hold only the activity instance, read
     * and change its private state and trigger reloads and deletes.
     */
    public static void reloadFileList(CloudFileActivity target){
        target.loadFileList();
    }

    public static void requestDeleteFile(CloudFileActivity target, int fid){
        target.deleteFile(fid);
    }

    public static int getChatId(CloudFileActivity target){
        return target.chatId;
    }

    public static boolean isNoteMode(CloudFileActivity target){
        return target.noteMode;
    }

    public static boolean isMultimediaReplyEnabled(CloudFileActivity target){
        return target.multimediaReplyEnabled;
    }

    public static ChatMessage2 getPendingReplyMessage(CloudFileActivity target){
        return target.pendingReplyMessage;
    }

    public static boolean isCloseReplyAndTagUi(CloudFileActivity target){
        return target.closeReplyAndTagUi;
    }

    /**
     * Returns the value just stored, which is always the close argument.
     */
    public static boolean setCloseReplyAndTagUi(CloudFileActivity target, final boolean close){
        target.closeReplyAndTagUi = close;
        return target.closeReplyAndTagUi;
    }

    public static void copyReplyMessage(final ChatMessage2 src, final ChatMessage2 dest){
        copyMessageFields(src, dest);
    }

    public static FileAdapter getFileAdapter(CloudFileActivity target){
        return target.fileAdapter;
    }

    public static String getLogTag(CloudFileActivity target){
        return target.logTag;
    }

    public static ArrayList<CloudFile> getFileList(CloudFileActivity target){
        return target.fileList;
    }
}
