/*
 * Shows the galleries of one category, or of every category when no positive category id is given,
 * as a list filtered by the search text. A tap either opens a gallery or, while
 * ChatClient.instance.blockedList holds pending items, adds those items to the chosen gallery.
 * onResume asks ChatClient for the list, and ChatClient answers through the static
 * galleryListListener set in onCreate and cleared in onDestroy. onGalleryListLoaded then refilters
 * with the current keyword and toggles the empty view. The options menu creates a gallery named by
 * the search text, and onGalleryCreated clears the search and pending items and opens the new
 * gallery.
 */
package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.BaseActivity;
import app.core.ChatClient;
import app.core.FileUtils;
import app.core.LayoutIds;
import app.core.MenuIds;
import app.core.ViewIds;

import listener.GalleryListListener;

import model.GalleryInfo;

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

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tw.com.solroro.groupnet.Common.ListDividerDecoration;

public class GalleryListActivity extends BaseActivity implements GalleryListListener {

    public GroupListAdapter adapter;
    public TextView emptyView;
    public EditText searchInput;
    public RecyclerView recyclerView;
    /**
     * Stays 0 when the intent has no "cid" extra, and then onResume requests every gallery instead
     * of one category.
     */
    public int categoryId = 0;
    /**
     * joinConfirmed turns true once the user confirms adding to or creating a gallery.
     * noGalleriesJoined is recomputed in each onResume and picks both the request flag and the
     * search hint.
     */
    public boolean joinConfirmed = false, noGalleriesJoined = false;
    public TextWatcher searchWatcher;
    /**
     * Tap positions index into this list, so it must be the same list the adapter was last given.
     */
    public ArrayList<GalleryInfo> filteredList = new ArrayList<>();
    /**
     * Rewritten on every text change, so filtering always uses the full current search text.
     */
    public String keyword = "";

    /**
     * Matches the keyword against name or channel name as a case-insensitive substring, so "lab"
     * matches "LAB Trip". With an empty keyword, filteredList is the same list object as
     * galleryList, not a copy.
     */
    public final void filterGalleries() {
        if (keyword.length() > 0) {
            ArrayList<GalleryInfo> tmpList = new ArrayList<>();
            for (GalleryInfo g : ChatClient.instance.galleryList) {
                if (g.name.toUpperCase().contains(keyword.toUpperCase()) ||
                        g.channelName.toUpperCase().contains(keyword.toUpperCase())) {
                    tmpList.add(g);
                }
            }
            filteredList = tmpList;
        } else {
            filteredList = ChatClient.instance.galleryList;
        }
        // Giving the adapter filteredList itself keeps adapter positions and click lookups
        // aligned.
        adapter.setItems(filteredList);
        adapter.notifyDataSetChanged();
    }

    /**
     * True only when no items are pending, so 3 pending items give false.
     */
    public final void updateNoGalleriesState() {
        if (ChatClient.instance.blockedList.size() > 0) {
            noGalleriesJoined = false;
        } else {
            noGalleriesJoined = true;
        }
    }

    @Override
    public void onGalleryListLoaded(int cid) {
        // Only replies whose cid equals this screen's categoryId are applied. A reply for category
        // 2 while showing category 5 is dropped.
        if (cid != categoryId) return;
        filterGalleries();
        if (filteredList.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            // INVISIBLE hides the list but keeps its layout space, unlike GONE on the empty view.
            recyclerView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_gallery_list);
        setTitle(getString(AppResourceIds.photo_album));
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("cid")) {
                categoryId = getIntent().getExtras().getInt("cid");
            }
        }

        searchInput = findViewById(ViewIds.groupSearch);
        emptyView = findViewById(ViewIds.emptyView);

        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                keyword = s.toString();
                filterGalleries();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        searchInput.addTextChangedListener(searchWatcher);

        // Registered in onCreate, so it is in place before onResume sends the first request.
        ChatClient.galleryListListener = this;

        recyclerView = findViewById(ViewIds.groupListView);
        recyclerView.addItemDecoration(new ListDividerDecoration(this));
        // Starts with the full gallery list; filterGalleries later swaps in filtered items.
        adapter = new GroupListAdapter(this, ChatClient.instance.galleryList, categoryId);
        // The list stays hidden until onGalleryListLoaded reports a non-empty result for this category.
        recyclerView.setVisibility(View.INVISIBLE);
        adapter.setOnItemClickListener(new GroupListAdapter.OnGroupClickListener() {
            @Override
            public void onItemClick(View view, Object object) {
                // The click payload is the tapped position in filteredList.
                int position = (int) object;
                // With pending items, a click adds them to the chosen gallery instead of opening it
                if (ChatClient.instance.blockedList.size() > 0) {
                    // After one confirmation further taps do nothing, so pending items are not
                    // submitted twice.
                    if(joinConfirmed) {
                        return;
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(GalleryListActivity.this);
                        builder.setTitle(getString(AppResourceIds.add_photo_to_gallery_prefix)
                                + filteredList.get(position).name
                                + getString(AppResourceIds.add_photo_to_gallery_suffix));
                        builder.setPositiveButton(getResources().getString(AppResourceIds.ok_button_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                joinConfirmed = true;
                                // Sends the category, the tapped gallery's gid and the whole
                                // pending list in one call.
                                ChatClient.instance.addPhotoToGallery(categoryId, filteredList.get(position).gid, ChatClient.instance.blockedList);
                            }
                        });

                        builder.setNegativeButton(getResources().getString(AppResourceIds.cancel_button_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        builder.show();
                    }
                } else {
                    // With nothing pending, a tap opens GalleryActivity with the gallery's gid and
                    // name as extras.
                    Intent i = new Intent();
                    i.setClass(GalleryListActivity.this, GalleryActivity.class);
                    i.putExtra("gid", filteredList.get(position).gid);
                    i.putExtra("name", filteredList.get(position).name);
                    startActivity(i);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        updateNoGalleriesState();
        if (categoryId > 0) {
            // noGalleriesJoined is passed along with the category. Without a positive category,
            // the request is for all galleries.
            ChatClient.instance.requestGalleryList(categoryId, noGalleriesJoined);
        } else {
            ChatClient.instance.requestAllGalleryList();
        }
        if(noGalleriesJoined) {
            searchInput.setHint(AppResourceIds.search_albums);
        } else {
            searchInput.setHint(AppResourceIds.search_photo_album_member);
        }
        if (ChatClient.instance.blockedList.size() == 0) {
            // Triggers onPrepareOptionsMenu, which hides the add item once nothing is pending.
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.gallery, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (ChatClient.instance.blockedList.size() == 0) {
            // Hides the first item inflated from MenuIds.gallery. With pending items it stays
            // visible.
            menu.getItem(0).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.groupAdd) {
            // The search text doubles as the new gallery's name, so an empty field shows a notice
            // and consumes the tap.
            if (searchInput.getText().toString().equals("")) {
                FileUtils.showConfirmDialog(this, getString(AppResourceIds.forbid_new_empty_photo_album), getString(AppResourceIds.ok_button_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                return true;
            }
            if (joinConfirmed) {
                return super.onOptionsItemSelected(item);
            } else {
                FileUtils.showConfirmDialogWithCancel(this, getString(AppResourceIds.add_album_confirm_tip),
                        getString(AppResourceIds.ok_button_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                joinConfirmed = true;
                                // Creates a gallery in this category holding the pending items,
                                // named by the search text, with an empty string and false as the
                                // last two arguments.
                                ChatClient.instance.createGallery(categoryId, ChatClient.instance.blockedList, searchInput.getText().toString(), "", false);
                            }
                        });
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cleared before teardown so later list replies no longer reach this activity.
        ChatClient.galleryListListener = null;
        super.onDestroy();
    }

    @Override
    public void onGalleryCreated(int gid, String name) {
        // Clearing the field fires the text watcher, which resets keyword and refilters.
        searchInput.setText("");
        ChatClient.instance.blockedList.clear();
        Intent i = new Intent();
        i.setClass(this, GalleryActivity.class);
        i.putExtra("gid", gid);
        i.putExtra("name", name);
        startActivity(i);
    }
}
