/*
 * Shows one chat's messages in one of two modes set up by ChatActivity. In search mode
 * (expandMode), onCreate reads the search criteria from the intent and asks ChatClient to search.
 * The results come back through onSearchResult, which hides the progress bar, highlights the
 * target message and scrolls to it. For encrypted chats, onResume registers this activity as
 * ChatClient's note listener, requests the note messages and fetches the manager status.
 * onNoteMessagesLoaded then refreshes the list, title and menu, and the options menu offers
 * publish, rename and delete actions only to managers. Every ChatClient callback carries a chat
 * id, and events for other chats are dropped.
 */
package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.FileUtils;
import app.core.ViewIds;

import listener.ViewTimeListener;
import listener.NoteMessageListener;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.solroro.groupnet.Common.DisposableTokenCallback;
import tw.com.solroro.groupnet.Common.DisposableTokenRequester;

public class CommonChatActivity extends ChatActivity implements ViewTimeListener, NoteMessageListener {
    public ProgressBar progressBar;
    public String searchKeyword = "";
    public String startDate = "", endDate = "";

    /**
     * Replaced in onCreate by the integer list stored under the "types" extra, then passed
     * unchanged to every searchMessage call.
     */
    public ArrayList messageTypes = new ArrayList();
    public ArrayList searchAidList = new ArrayList();
    /**
     * Zero means no target message; onCreate sets it only when the intent carries a "mid" extra.
     */
    public long targetMessageId = 0;
    public String groupName = "";
    /**
     * Stays false until the first search result is handled, so the "no messages" dialog can appear
     * only for that first result.
     */
    public boolean initialLoadDone = false;
    public boolean isGroupChat2 = false;
    /**
     * Updated only when the manager-status response contains "isGroupDeleted"; when true, the
     * publish entry is left out of the options list.
     */
    public boolean isGroupDeleted = false;

    @Override
    public void onPendingCommentsChanged(final int cid) {
        if (cid != chatId)
            return;
        if (messageRecyclerView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Locks on ChatClient.instance, the same monitor used by the refresh in
                    // onNoteMessagesLoaded, so the two adapter refreshes cannot interleave.
                    synchronized (ChatClient.instance) {
                        messageRecyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onNoteMessageRequested(int cid) {
        if (cid != chatId)
            return;
        ChatClient.instance.requestNoteMessage(cid);
    }

    /**
     * Builds the URL from the server URL, API path and "isNoteManager", and sends chatId as "nid"
     * through a disposable-token request. On failure nothing changes, so canDeleteNote and
     * isGroupDeleted keep their earlier values.
     */
    public final void fetchNoteManagerStatus() {
        String url = ChatClient.currentServerUrl + ChatClient.apiPath + "isNoteManager";
        DisposableTokenCallback callback = new DisposableTokenCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);

                    // canDeleteNote becomes true only for a present, true "isManager". For
                    // example, {"isManager":true} gives true, while {} or {"isManager":false}
                    // gives false.
                    if (!object.isNull("isManager")) {
                        if (object.getBoolean("isManager"))
                            canDeleteNote = true;
                        else
                            canDeleteNote = false;
                    } else
                        canDeleteNote = false;
                    // If the key is missing, the previous isGroupDeleted value is kept rather than
                    // reset.
                    if (!object.isNull("isGroupDeleted")) {
                        boolean isGroupDeleted = object.getBoolean("isGroupDeleted");
                        CommonChatActivity.this.isGroupDeleted = isGroupDeleted;
                    }
                } catch (JSONException e) {
                    // On malformed JSON, any flag assigned before the parse error keeps its new
                    // value.
                    e.printStackTrace();
                }
            }
        };

        // A single name and value pair identifying this chat to the server.
        String paramValues[] = {"nid", String.valueOf(chatId)};
        DisposableTokenRequester.requestDisposableToken(url, paramValues, callback);
    }

    @Override
    public void onReconnected() {
        // After a reconnect, asks for this chat's note messages again so the list catches up.
        ChatClient.instance.requestNoteMessage(chatId);
    }

    @Override
    public void onNoteDeleted(int cid) {
        if (chatId != cid)
            return;
        // Closes the screen when the note being viewed has been deleted.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Search-results mode. The intent extras must be present, because every getExtras() call
        // below is dereferenced without a check.
        if (super.expandMode) {
            setTitle(getString(AppResourceIds.searchResultTitle));

            progressBar = findViewById(ViewIds.progressBar);
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);

            searchKeyword = getIntent().getExtras().getString("searchKeyword");
            startDate = getIntent().getExtras().getString("date1");
            endDate = getIntent().getExtras().getString("date2");
            messageTypes = getIntent().getExtras().getIntegerArrayList("types");
            searchAidList = getIntent().getExtras().getIntegerArrayList("searchAids");
            if (getIntent().getExtras().containsKey("mid"))
                targetMessageId = getIntent().getExtras().getLong("mid");
            // Registers as the view-time listener before starting the search, so onSearchResult
            // and onMessageSelected can reach this activity.
            ChatClient.viewTimeListener = this;
            ChatClient.instance.searchMessage(chatId, searchKeyword, startDate, endDate, messageTypes, searchAidList, targetMessageId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view-time listener is cleared unconditionally, but the note listener is cleared only
        // if it still points here, so a registration made by another activity is not wiped.
        ChatClient.viewTimeListener = null;
        if (ChatClient.noteMessageListener == this)
            ChatClient.noteMessageListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The option list is rebuilt on every tap, so it reflects the latest canDeleteNote and
        // isGroupDeleted from fetchNoteManagerStatus.
        if (id == ViewIds.menuOptions && encrypted) {
            List<String> optionList = new ArrayList<String>();
            if (canDeleteNote) {
                if (!isGroupDeleted)
                    optionList.add(getString(AppResourceIds.publishNote));
                optionList.add(getString(AppResourceIds.renameNote)); //修改名稱
                optionList.add(getString(AppResourceIds.deleteNote)); //刪除
            }
            final String[] items = optionList.toArray(new String[]{});

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Actions are matched by label rather than by index, because the publish entry
                    // may be missing and would shift the positions of rename and delete.
                    if (items[which].equals(getString(AppResourceIds.publishNote))) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CommonChatActivity.this);
                        builder.setTitle(AppResourceIds.publishNoteConfirm);
                        builder.setPositiveButton(getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ChatClient.instance.publishNote(chatId);
                            }
                        });
                        builder.setNegativeButton(getResources().getString(AppResourceIds.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                    if (items[which].equals(getString(AppResourceIds.renameNote))) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CommonChatActivity.this);
                        builder.setTitle(AppResourceIds.renameNoteTitle);
                        final EditText text = new EditText(CommonChatActivity.this);
                        text.setText(groupName);
                        text.setInputType(InputType.TYPE_CLASS_TEXT);
                        builder.setView(text);
                        builder.setPositiveButton(getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newName = text.getText().toString();
                                // A name is sent only when its length is 1 to 30 chars. For
                                // example, "" shows the empty-name dialog, a 31-char name shows
                                // the too-long dialog, and a 30-char name goes to alterNoteName.
                                if (newName.length() == 0) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(CommonChatActivity.this);
                                    builder.setTitle(AppResourceIds.noteNameEmpty);
                                    builder.setPositiveButton(getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    builder.show();
                                } else if (newName.length() > 30) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(CommonChatActivity.this);
                                    builder.setTitle(AppResourceIds.noteNameTooLong);
                                    builder.setPositiveButton(getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    builder.show();
                                } else
                                    ChatClient.instance.alterNoteName(chatId, text.getText().toString());
                            }
                        });
                        builder.setNegativeButton(getResources().getString(AppResourceIds.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                    if (items[which].equals(getString(AppResourceIds.deleteNote))) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CommonChatActivity.this);
                        builder.setTitle(AppResourceIds.deleteNoteConfirm);
                        builder.setPositiveButton(getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ChatClient.instance.deleteNote(chatId);
                            }
                        });
                        builder.setNegativeButton(getResources().getString(AppResourceIds.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                }
            });
            builder.show();
        }
        // Always falls through to the superclass, even after the options dialog has been shown.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (super.encrypted) {
            newMessageCount = chatId;
            // Registers before requesting, so the reply reaches onNoteMessagesLoaded on this
            // activity.
            ChatClient.noteMessageListener = this;
            ChatClient.instance.requestNoteMessage(chatId);
            fetchNoteManagerStatus();
        }
    }

    @Override
    public void onNoteMessagesLoaded(int cid, String name, boolean isVerified, int expireDay, int partakeCount) {
        if (cid != chatId)
            return;

        unreadCount = expireDay;
        if (optionsMenu != null) {
            // With expireDay 0, the first menu item is shown. With -1, its visibility is left as
            // it was. Any other value, such as 7, hides it.
            if (expireDay == 0)
                optionsMenu.getItem(0).setVisible(true);
            else if (expireDay != -1)
                optionsMenu.getItem(0).setVisible(false);
        }
        if (messageRecyclerView != null) {
            // The list refresh and the change to visible are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (ChatClient.instance) {
                        messageRecyclerView.getAdapter().notifyDataSetChanged();
                        messageRecyclerView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // An empty name leaves groupName, the title and the manager status untouched. isVerified
        // chooses between the group and note title prefixes and is kept in isGroupChat2.
        if (!name.equals("")) {
            groupName = name;
            isGroupChat2 = isVerified;
            if (isVerified)
                setTitle(getString(AppResourceIds.groupTitlePrefix) + name);
            else
                setTitle(getString(AppResourceIds.noteTitlePrefix) + name);

            // Rechecks the manager status each time the chat's name arrives, so the option list
            // matches the current server state.
            fetchNoteManagerStatus();
        }
        scrollToBottom();
    }

    @Override
    public void onSearchResult(int cid, long targetMessageId, int partakeCount) {
        if (cid != chatId)
            return;

        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        // Shown only for the first result and only when this chat's message list is empty;
        // pressing OK closes the activity.
        if (initialLoadDone == false && ChatClient.instance.noteMessages.get(cid).size() == 0) {
            FileUtils.showConfirmDialog(CommonChatActivity.this, getString(AppResourceIds.noMessages), getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }

        // mark the target message, then scroll to it
        if (targetMessageId > 0) {
            // Linear scan by message id. Only the first match is marked, and highlights set by
            // earlier searches are not cleared here.
            for (int i = 0; i < ChatClient.instance.noteMessages.get(cid).size(); i++) {
                if (targetMessageId == ChatClient.instance.noteMessages.get(cid).get(i).mid) {
                    ChatClient.instance.noteMessages.get(cid).get(i).highlighted = true;
                    break;
                }
            }
        }
        messageRecyclerView.getAdapter().notifyDataSetChanged();
        messageRecyclerView.setVisibility(View.VISIBLE);
        // Set after the empty check, so later empty results never raise the closing dialog.
        initialLoadDone = true;

        // A second scan finds the index to scroll to. For example, target mid 42 at index 7 gives
        // scrollToPosition(7). If no message matches, no scroll happens, and scrollToBottom is
        // used only when there is no target at all.
        if (targetMessageId > 0) {
            for (int i = 0; i < ChatClient.instance.noteMessages.get(cid).size(); i++) {
                if (targetMessageId == ChatClient.instance.noteMessages.get(cid).get(i).mid) {
                    messageRecyclerView.scrollToPosition(i);
                    break;
                }
            }
        } else {
            scrollToBottom();
        }
    }

    @Override
    public void onMessageSelected(Long mid) {
        // Repeats the stored search with the chosen message as the target; the reply comes back
        // through onSearchResult, which highlights that message and scrolls to it.
        ChatClient.instance.searchMessage(chatId, searchKeyword, startDate, endDate, messageTypes, searchAidList, mid);
    }
}
