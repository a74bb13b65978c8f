/*
 * Lists notes for one channel, or for every channel when no positive cid is given, and filters
 * them live by the search box. Depending on the shared pending lists, it either opens a tapped
 * note or adds the pending messages to a chosen note or to a new note named by the search text. It
 * registers itself as ChatClient.noteListListener, asks ChatClient for notes in onResume, and
 * redraws when onNoteListLoaded reports its own cid. Whether
 * ChatClient.instance.selectedMessageList or forwardList holds anything decides tap behaviour,
 * menu visibility and the search hint. Notes opened through resultLauncher can ask this screen to
 * close by returning dismissSearchMessageView.
 */
package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.BaseActivity;
import app.core.ChatClient;
import app.core.FileUtils;
import app.core.LayoutIds;
import app.core.MenuIds;
import app.core.ViewIds;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import listener.NoteListListener;
import model.NoteInfo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;

public class NoteListActivity extends BaseActivity implements NoteListListener {
    /**
     * Channel id taken from the "cid" extra, 0 when absent; onResume fetches all channels' notes
     * when it is not above 0, and onNoteListLoaded only reacts to loads carrying exactly this
     * value.
     */
    private int cid = 0;
    /**
     * Taken from the "parentNoteID" extra; above 0 picks the sub-note title, and any nonzero value
     * routes add and create calls to the sub-note variants.
     */
    private int parentNoteId = 0;
    /**
     * The list whose positions taps index into; it is either the shared
     * ChatClient.instance.noteList itself or a filtered copy, and is handed to the adapter each
     * time it changes.
     */
    private ArrayList notes = new ArrayList();
    private String searchQuery = "";
    private EditText searchInput;
    private TextView emptyView;
    private GroupItemAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Set true when the user confirms an add or a create; while true, taps in add mode do nothing
     * and the confirm menu item starts no new create.
     */
    private boolean actionInProgress = false;
    /**
     * True when both pending lists are empty; it picks the search hint and is passed to
     * requestNoteList.
     */
    private boolean noItems = false;
    private TextWatcher searchWatcher;
    /**
     * Registered in onCreate, before the activity starts, as the Activity Result API requires; it
     * opens CommonChatActivity for a note and routes the reply to handleResult.
     */
    private ActivityResultLauncher<Intent> resultLauncher;

    // Keeps the notes whose name or content contains the search query, ignoring case
    private void filterNotes() {
        // With an empty query the shared list is shown as is; otherwise a new list is built, so
        // the shared one is not changed.
        if (this.searchQuery.length() > 0) {
            ArrayList<NoteInfo> filteredList = new ArrayList();
            Iterator noteIterator = ChatClient.instance.noteList.iterator();

            // The inner do-while skips each note whose upper-cased name and upper-cased
            // channelName both lack the upper-cased query. A match falls out and is added, and an
            // exhausted iterator installs the result and returns. Example: query "ab" keeps a note
            // named "Tab" and drops one named "Note" in channel "Team".
            while(true) {
                NoteInfo note;
                do {
                    if (!noteIterator.hasNext()) {
                        this.notes = filteredList;
                        this.adapter.setItems(this.notes);
                        // A full refresh, since any row may have come or gone.
                        this.adapter.notifyDataSetChanged();
                        return;
                    }
                    note = (NoteInfo)noteIterator.next();
                } while(!note.name.toUpperCase().contains(this.searchQuery.toUpperCase()) && !note.channelName.toUpperCase().contains(this.searchQuery.toUpperCase()));
                filteredList.add(note);
            }
        } else {
            this.notes = ChatClient.instance.noteList;
            this.adapter.setItems(this.notes);
            this.adapter.notifyDataSetChanged();
        }
    }

    private void updateNoItems() {
        // Both lists must be empty for noItems to become true.
        if (ChatClient.instance.selectedMessageList.size() <= 0 && ChatClient.instance.forwardList.size() <= 0) {
            this.noItems = true;
        } else {
            this.noItems = false;
        }

    }


    private void handleResult(ActivityResult activityResult) {
        // Only an OK result whose data has dismissSearchMessageView true matters; it is passed on
        // with RESULT_OK and this screen finishes.
        if (activityResult.getResultCode() == RESULT_OK) {
            Intent intent = activityResult.getData();
            if (intent != null) {
                boolean dismissSearchMessageView = intent.getBooleanExtra("dismissSearchMessageView", false);
                if (dismissSearchMessageView) {
                    Intent new_intent = new Intent();
                    new_intent.putExtra("dismissSearchMessageView", true);
                    setResult(RESULT_OK, new_intent);
                    finish();
                }
            }
        }
    }

    @Override
    public void onNoteListLoaded(int changedCid) {
        // Loads for other channels are ignored.
        if (changedCid == this.cid) {
            this.filterNotes();
            // Judged on the filtered list, so a search with no hits also shows the empty view.
            if (this.notes.size() > 0) {
                this.emptyView.setVisibility(View.GONE);
                this.recyclerView.setVisibility(View.VISIBLE);
            } else {
                this.emptyView.setVisibility(View.VISIBLE);
                this.recyclerView.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public void onNoteCreated(int cid, int nid, String name) {
        // Clearing the box fires onTextChanged, which resets the filter to the full list before
        // the new note opens.
        this.searchInput.setText("");
        ChatClient.instance.selectedMessageList.clear();
        ChatClient.instance.forwardList.clear();
        int realCid = cid;
        // A cid of -1 is replaced with this screen's own cid.
        if (cid == -1) {
            realCid = this.cid;
        }

        Intent intent = new Intent();
        intent.setClass(this, CommonChatActivity.class);
        intent.putExtra("realCid", realCid);
        intent.putExtra("nid", nid);
        intent.putExtra("name", name);
        intent.putExtra("isNoteMode", true);
        // parentNoteID is given the same value as nid.
        intent.putExtra("parentNoteID", nid);

        this.resultLauncher.launch(intent);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.activity_note_list);

        resultLauncher = registerForActivityResult(
                new StartActivityForResult(),
                (ActivityResult result) -> handleResult(result));

        // Extras may be null; each key is read only when present, so the 0 defaults otherwise
        // stay.
        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("cid")) {
            this.cid = this.getIntent().getExtras().getInt("cid");
        }

        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("parentNoteID")) {
            this.parentNoteId = this.getIntent().getExtras().getInt("parentNoteID");
        }

        if (this.parentNoteId > 0) {
            this.setTitle(this.getResources().getString(AppResourceIds.subNoteListTitle));
        }
        else {
            this.setTitle(this.getResources().getString(AppResourceIds.noteListTitle));
        }

        this.searchInput = (EditText) this.findViewById(ViewIds.search_input);
        this.emptyView = (TextView) this.findViewById(ViewIds.empty_view);
        this.searchWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each change stores the whole text as the query and refilters at once.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                NoteListActivity.this.searchQuery = s.toString();
                NoteListActivity.this.filterNotes();
            }

            public void afterTextChanged(Editable s) {
            }
        };
        this.searchInput.addTextChangedListener(this.searchWatcher);
        // Registered here and again in each onResume.
        ChatClient.noteListListener = this;
        this.recyclerView = (RecyclerView) this.findViewById(ViewIds.recycler_view);
        this.recyclerView.addItemDecoration(new tw.com.solroro.groupnet.Common.ListDividerDecoration(this));
        // Starts on the full shared list. The list stays hidden until onNoteListLoaded reports at
        // least one note.
        this.adapter = new GroupItemAdapter(this, ChatClient.instance.noteList, this.cid);
        this.recyclerView.setVisibility(View.INVISIBLE);
        this.adapter.setClickListener(new GroupItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object position) {
                // The adapter passes the position as an Object holding an Integer; it indexes
                // notes, not the adapter's initial list.
                int position2 = (Integer) position;

                // Add mode whenever either pending list has entries; otherwise the tap opens the
                // note.
                if (ChatClient.instance.selectedMessageList.size() > 0 || ChatClient.instance.forwardList.size() > 0) {
                    if (NoteListActivity.this.actionInProgress) {
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(NoteListActivity.this);
                    builder.setMessage(NoteListActivity.this.getString(AppResourceIds.addToNoteMessagePrefix) + ((NoteInfo) NoteListActivity.this.notes.get(position2)).name + NoteListActivity.this.getString(AppResourceIds.addToNoteMessageSuffix));
                    builder.setPositiveButton(NoteListActivity.this.getResources().getString(AppResourceIds.okButton), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            NoteListActivity.this.actionInProgress = true;
                            // Without a parent note only selectedMessageList is sent; the sub-note
                            // call also passes forwardList and the parent id.
                            if (NoteListActivity.this.parentNoteId == 0) {
                                ChatClient.instance.addMessageToNote(NoteListActivity.this.cid, ((NoteInfo) NoteListActivity.this.notes.get(position2)).nid, ChatClient.instance.selectedMessageList);
                            }
                            else {
                                ChatClient.instance.addMessageToSubNote(NoteListActivity.this.cid, ((NoteInfo) NoteListActivity.this.notes.get(position2)).nid, ChatClient.instance.selectedMessageList, ChatClient.instance.forwardList, NoteListActivity.this.parentNoteId);
                            }
                        }
                    });
                    builder.setNegativeButton(NoteListActivity.this.getResources().getString(AppResourceIds.cancelButton), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(NoteListActivity.this, CommonChatActivity.class);
                    // realCid comes from the tapped note, not from this.cid, so notes listed from
                    // every channel open in their own channel.
                    intent.putExtra("realCid", ((NoteInfo) NoteListActivity.this.notes.get(position2)).cid);
                    intent.putExtra("nid", ((NoteInfo) NoteListActivity.this.notes.get(position2)).nid);
                    intent.putExtra("name", ((NoteInfo) NoteListActivity.this.notes.get(position2)).name);
                    intent.putExtra("isNoteMode", true);
                    intent.putExtra("parentNoteID", ((NoteInfo) NoteListActivity.this.notes.get(position2)).nid);

                    NoteListActivity.this.resultLauncher.launch(intent);
                }
            }
        });
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(MenuIds.note_list_menu, menu);
        return true;
    }

    protected void onDestroy() {
        // Unregisters and drops the pending selections when the screen goes away.
        ChatClient.noteListListener = null;
        ChatClient.instance.selectedMessageList.clear();
        ChatClient.instance.forwardList.clear();

        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The confirm item creates a note named after the search box text.
        if (item.getItemId() == ViewIds.action_confirm) {
            if (this.searchInput.getText().toString().equals("")) {
                // An empty name only shows a notice whose button does nothing.
                FileUtils.showConfirmDialog(this, this.getString(AppResourceIds.noteNameRequiredMessage), this.getString(AppResourceIds.okButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                return true;
            } else if (this.actionInProgress) {
                // While an action is pending, the item is left to the superclass instead of being
                // reported as handled.
                return super.onOptionsItemSelected(item);
            } else {
                FileUtils.showConfirmDialogWithCancel(this, this.getString(AppResourceIds.createNoteConfirmMessage), this.getString(AppResourceIds.okButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        NoteListActivity.this.actionInProgress = true;
                        if (NoteListActivity.this.parentNoteId == 0) {
                            // The empty string and false are passed as is; createSubNote also
                            // takes forwardList and the parent id.
                            ChatClient.instance.createNote(NoteListActivity.this.cid, ChatClient.instance.selectedMessageList, NoteListActivity.this.searchInput.getText().toString(), "", false);
                        } else {
                            ChatClient.instance.createSubNote(NoteListActivity.this.cid, ChatClient.instance.selectedMessageList, ChatClient.instance.forwardList, NoteListActivity.this.searchInput.getText().toString(), "", false, NoteListActivity.this.parentNoteId);
                        }
                    }
                });
            }
        }

        // Also reached after the create dialog is shown, so the superclass result is returned in
        // that case.
        return super.onOptionsItemSelected(item);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the first item when nothing is pending; invalidateOptionsMenu in onResume makes
        // this run again.
        if (ChatClient.instance.selectedMessageList.size() == 0 && ChatClient.instance.forwardList.size() == 0) {
            menu.getItem(0).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public void onResume() {
        super.onResume();
        // Re-registers each time the screen returns to the front.
        ChatClient.noteListListener = this;
        this.updateNoItems();

        if (this.noItems) {
            this.searchInput.setHint(AppResourceIds.searchNoteHint);
        } else {
            this.searchInput.setHint(AppResourceIds.noteNameHint);
        }

        // A positive cid fetches that channel's notes, passing noItems and parentNoteId; otherwise
        // all notes are requested.
        if (this.cid > 0) {
            ChatClient.instance.requestNoteList(this.cid, this.noItems, this.parentNoteId);
        } else {
            ChatClient.instance.requestAllNoteList();
        }

        this.invalidateOptionsMenu();
    }
}
