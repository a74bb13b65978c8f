/*
 * Lets the user review the items already chosen and untick the ones to drop. The items come from
 * the static FPCDynamicSelectionList.CheckDatalist, where the first element's data list holds the
 * rows. isCheckData refers to that same list, so taps flip isSelected on the shared objects
 * directly. Confirming from the menu replaces CheckDatalist with copies of only the items still
 * selected, sets GlobalData.GD.isAllClear when none remain, and closes the screen.
 */
package tw.com.solroro.FPCDynamicForm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tw.com.solroro.FPCDynamicForm.Adapter.DynamicMultipleCheckSelectionListAdapter;
import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicSearchJSON;
import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicSearchMainMenu;
import tw.com.solroro.FPCDynamicForm.UI.CommonActivity;

public class FPCDynamicCheckSelectionList extends CommonActivity {

    public Context context;
    public Intent intent;
    // layout
    public RecyclerView recyclerView;
    public LinearLayout recyclerViewLayout,selectionListLayout;

    // adapter
    public DynamicMultipleCheckSelectionListAdapter dynamicMultipleCheckSelectionListAdapter;

    /**
     * onCreate points this at the same list object as FPCDynamicSelectionList.CheckDatalist, so
     * toggles are seen through both until confirming replaces the static field.
     */
    public ArrayList<FPCDynamicSearchJSON> isCheckData = new ArrayList<>();
    public String type="";
    public String url = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aar_activity_dynamic_selection_check_list);

        context = this;

        intent = getIntent();
        type = intent.getStringExtra("type");
        // When the "type" extra is missing, the adapter mode defaults to "singleSelection".
        if(type == null) {
            type = "singleSelection";
        } else {
            type = intent.getStringExtra("type");
        }

        isCheckData = FPCDynamicSelectionList.CheckDatalist;
        setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.aar_backgroundcolor));

        recyclerView = findViewById(R.id.recyclerView);
        recyclerViewLayout = findViewById(R.id.recyclerViewLayout);
        selectionListLayout = findViewById(R.id.selectionListLayout);
        selectionListLayout.setVisibility(View.VISIBLE);
        /** 顯示進度 **/
        CreateProgressBar(context);

        getData();
    }

    private void getData() {

        // getData expects CheckDatalist to hold at least one element. When its data list is empty,
        // no adapter is installed and the title stays blank.
        String.valueOf(FPCDynamicSelectionList.CheckDatalist.get(0).data.size());
        if(FPCDynamicSelectionList.CheckDatalist.get(0).data.size() != 0) {

            invalidateOptionsMenu();

            if(FPCDynamicSelectionList.CheckDatalist != null) {
                if(FPCDynamicSelectionList.CheckDatalist.get(0).data.size() != 0) {

                    setTitle("已選選項目");
                    // The adapter receives the static list itself, so the rows it draws are the
                    // objects that the click handler below changes.
                    dynamicMultipleCheckSelectionListAdapter = new DynamicMultipleCheckSelectionListAdapter(context, FPCDynamicSelectionList.CheckDatalist, type, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each clickable view must carry its row index as an Integer tag, or
                            // this cast fails.
                            int index = (int) v.getTag();

                            print("Click index : " + index);

                            // Only taps on these view ids toggle a row; a tap on any other view
                            // just logs the index.
                            if(v.getId() == R.id.layout1 || v.getId() == R.id.KeyValuelayout || v.getId() == R.id.KeyValuelayout1 || v.getId() == R.id.SelectLayout || v.getId() == R.id.SelectLayout1 || v.getId() == R.id.imSelect) {

                                // Flips the flag on the shared item in place, then asks the
                                // adapter to redraw so the tick matches.
                                isCheckData.get(0).data.get(index).isSelected = !isCheckData.get(0).data.get(index).isSelected;
                                dynamicMultipleCheckSelectionListAdapter.notifyDataChange();
                            }
                        }
                    });
                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                    recyclerView.setAdapter(dynamicMultipleCheckSelectionListAdapter);
                }
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.aar_menu_dynamic_check_selection, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.ConfirmEdit) {

            // A new list replaces the static field instead of clearing it, because isCheckData
            // still points at the old list and the loop below reads from it. Clearing in place
            // would empty the source before anything was copied. The new FPCDynamicSearchJSON must
            // start with a non-null data list for the add below.
            FPCDynamicSelectionList.CheckDatalist = new ArrayList<FPCDynamicSearchJSON>();
            FPCDynamicSelectionList.CheckDatalist.add(new FPCDynamicSearchJSON());

            for(int i = 0; i < isCheckData.get(0).data.size(); i++) {

                if(isCheckData.get(0).data.get(i).isSelected) {

                    // Builds a fresh item for each selected row; keyValueArray is the same
                    // reference, not a copy.
                    FPCDynamicSearchMainMenu mFPCDynamicSearchMainMenu = new FPCDynamicSearchMainMenu();

                    mFPCDynamicSearchMainMenu.isSelected = isCheckData.get(0).data.get(i).isSelected;
                    mFPCDynamicSearchMainMenu.id = isCheckData.get(0).data.get(i).id;
                    mFPCDynamicSearchMainMenu.jsonString = isCheckData.get(0).data.get(i).jsonString;
                    mFPCDynamicSearchMainMenu.name = isCheckData.get(0).data.get(i).name;
                    mFPCDynamicSearchMainMenu.isRemove = isCheckData.get(0).data.get(i).isRemove;
                    mFPCDynamicSearchMainMenu.keyValueArray = isCheckData.get(0).data.get(i).keyValueArray;

                    FPCDynamicSelectionList.CheckDatalist.get(0).data.add(mFPCDynamicSearchMainMenu);
                }
            }

            // Example: if all three rows were unticked, the new data list is empty and isAllClear
            // becomes true.
            if(FPCDynamicSelectionList.CheckDatalist.get(0).data.size() == 0) {
                GlobalData.GD.isAllClear = true;
            } else {
                GlobalData.GD.isAllClear = false;
            }

            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
