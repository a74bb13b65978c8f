/*
 * Shows a searchable list of choices built from the SpinnerDataName and SpinnerDataId string
 * arrays passed in the Intent. In single-selection mode it returns the tapped choice through the
 * static selectdata list and closes. onCreate reads the extras, builds SpinnerName as one wrapper
 * with one entry per name, deep-copies dynamicFieldData into SearchDatalist, and binds the full
 * list through initAdapter. Each keyword edit rebuilds SpinnerNameByKey from the names that
 * contain the text, using DataByKey, and rebinds with it, or rebinds SpinnerName when the field is
 * empty. Selection state lives in static fields that onCreate sets again.
 */
package tw.com.solroro.FPCDynamicForm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tw.com.solroro.FPCDynamicForm.Adapter.DynamicSearchListBySpinnerAdapter;
import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicFormkeyValueArray;
import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicSearchJSON;
import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicSearchMainMenu;
import tw.com.solroro.FPCDynamicForm.UI.CommonActivity;

public class FPCDynamicSelectionBySpinnerList extends CommonActivity {
    public String title = "";
    public String gettype = "";
    public String url = "";
    public String cellposition = "";
    /**
     * Static, so it holds the position extra of the most recently created instance.
     */
    public static int position;
    public Context context;
    /**
     * Static, so the chosen row stays reachable after finish(); onCreate replaces it with an empty
     * list, and a single-selection tap adds one wrapper holding a copy of the chosen row.
     */
    public static ArrayList<FPCDynamicSearchJSON> selectdata;
    /**
     * Full list: one wrapper whose data follows SpinnerDataName order.
     */
    public ArrayList<FPCDynamicSearchJSON> SpinnerName = new ArrayList<>();
    /**
     * Filtered list rebuilt on every keyword change; its positions differ from SpinnerName
     * positions.
     */
    public ArrayList<FPCDynamicSearchJSON> SpinnerNameByKey = new ArrayList<>();
    public List<FPCDynamicSearchJSON> dynamicFieldData = new ArrayList<>();
    public ArrayList<FPCDynamicSearchJSON> SearchDatalist = new ArrayList<>();

    public RecyclerView recyclerView;
    public LinearLayout recyclerViewLayout;
    public LinearLayout selectionListLayout;
    public LinearLayout checkSeleclayout;
    public DynamicSearchListBySpinnerAdapter dynamicSearchListBySpinnerAdapter;
    public TextView tvSelectCount;
    public EditText etKeyWord;
    public Intent intent;

    /**
     * Parallel arrays: index i of each describes the same choice.
     */
    public String[] SpinnerDataName, SpinnerDataId;

    /**
     * Builds a new adapter and layout manager on each call, so switching between the full and
     * filtered lists replaces the whole binding instead of updating it.
     */
    public void initAdapter(ArrayList<FPCDynamicSearchJSON> datalist) {
        dynamicSearchListBySpinnerAdapter = new DynamicSearchListBySpinnerAdapter(context, datalist, gettype, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The tag must be an Integer index into datalist.get(0).data, the list this
                // adapter was built with, which may be the filtered list rather than SpinnerName.
                int pos = (int) v.getTag();
                print("Click index : " + pos);
                // Only a tap on layout1 in singleSelection mode selects; other views or other
                // types only log the index.
                if (v.getId() == R.id.layout1) {
                        if (gettype.equals("singleSelection")) {
                            FPCDynamicSearchMainMenu da = new FPCDynamicSearchMainMenu();
                            // Copies from the displayed list. While a keyword filter is active
                            // that is SpinnerNameByKey, whose entries carry the name, id and
                            // keyValueArray of the matching full-list entry.
                            da.name = datalist.get(0).data.get(pos).name;
                            da.id = datalist.get(0).data.get(pos).id;
                            da.isSelected = datalist.get(0).data.get(pos).isSelected;
                            da.isRemove = datalist.get(0).data.get(pos).isRemove;
                            da.jsonString = datalist.get(0).data.get(pos).jsonString;
                            // keyValueArray entries are copied field by field, so the result does
                            // not share entry objects with the displayed list.
                            for (int i = 0; i < datalist.get(0).data.get(pos).keyValueArray.size(); i++) {
                                FPCDynamicFormkeyValueArray nn = new FPCDynamicFormkeyValueArray();
                                nn.size = datalist.get(0).data.get(pos).keyValueArray.get(i).size;
                                nn.color = datalist.get(0).data.get(pos).keyValueArray.get(i).color;
                                nn.title = datalist.get(0).data.get(pos).keyValueArray.get(i).title;
                                da.keyValueArray.add(nn);
                            }
                            // selectdata is empty after onCreate, so the first selection makes
                            // get(0) the newly added wrapper, and the chosen copy goes into it.
                            selectdata.add(new FPCDynamicSearchJSON());
                            selectdata.get(0).data.add(da);

                            FPCDynamicSelectionBySpinnerList.this.finish();
                        }
                }

            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(dynamicSearchListBySpinnerAdapter);
        dynamicSearchListBySpinnerAdapter.notifyDataChange();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aar_activity_dynamic_selection_list);

        context = this;
        intent = getIntent();

        // The extra must be present and an ArrayList, since its size is read below; if it is
        // missing the field is null and size() throws.
        dynamicFieldData = (ArrayList<FPCDynamicSearchJSON>) getIntent().getSerializableExtra("dynamicFieldData");


        // A missing type defaults to singleSelection, the only mode in which a tap returns a
        // choice.
        if (intent.getStringExtra("type") == null) {
            gettype = "singleSelection";
        } else {
            gettype = intent.getStringExtra("type");
        }
        if (intent.getStringExtra("title") == null) {
            title = "";
        } else {
            title = intent.getStringExtra("title");
        }
        if (intent.getStringExtra("cellposition") == null) {
            cellposition = "";
        } else {
            cellposition = intent.getStringExtra("cellposition");
        }
        // Missing arrays become empty arrays, which give an empty list instead of a null failure
        // in the loops below.
        if (intent.getStringArrayExtra("SpinnerDataName") == null) {
            SpinnerDataName = new String[0];
        } else {
            SpinnerDataName = intent.getStringArrayExtra("SpinnerDataName");
        }
        if (intent.getStringArrayExtra("SpinnerDataId") == null) {
            SpinnerDataId = new String[0];
        } else {
            SpinnerDataId = intent.getStringArrayExtra("SpinnerDataId");
        }

        selectdata = new ArrayList<>();
        SpinnerName = new ArrayList<>();
        // SpinnerName holds a single wrapper so the adapter and filter code can use get(0).
        FPCDynamicSearchJSON sss = new FPCDynamicSearchJSON();
        SpinnerName.add(sss);


        for (int i = 0; i < SpinnerDataName.length; i++) {
            FPCDynamicSearchMainMenu aa = new FPCDynamicSearchMainMenu();
            aa.name = SpinnerDataName[i];
            SpinnerName.get(0).data.add(aa);
        }
        // Ids are matched to names by index, so SpinnerDataId must not be longer than
        // SpinnerDataName or get(i) throws IndexOutOfBoundsException; if it is shorter, the
        // remaining entries keep their default id. Example: names {A,B,C} and ids {1,2} give A=1
        // and B=2, and leave C's id unset.
        for (int i = 0; i < SpinnerDataId.length; i++) {
            SpinnerName.get(0).data.get(i).id = SpinnerDataId[i];
        }



        // The position extra must be a decimal integer string; null or text such as "x" throws
        // NumberFormatException.
        position = Integer.valueOf(intent.getStringExtra("position"));

        // Builds a field-by-field copy, including each keyValueArray entry, so edits to
        // SearchDatalist do not reach the passed-in objects. When dynamicFieldData is empty,
        // SearchDatalist still gets one empty wrapper so get(0) stays valid.
        if(dynamicFieldData.size()!=0){
            SearchDatalist = new ArrayList<>();
            SearchDatalist.add(new FPCDynamicSearchJSON());
            for (int i = 0; i < dynamicFieldData.get(0).data.size(); i++) {
                FPCDynamicSearchMainMenu aa = new FPCDynamicSearchMainMenu();
                aa.id = dynamicFieldData.get(0).data.get(i).id;
                aa.name = dynamicFieldData.get(0).data.get(i).name;
                aa.isSelected = dynamicFieldData.get(0).data.get(i).isSelected;
                aa.isRemove = dynamicFieldData.get(0).data.get(i).isRemove;
                aa.jsonString = dynamicFieldData.get(0).data.get(i).jsonString;
                for(int j=0;j<dynamicFieldData.get(0).data.get(i).keyValueArray.size();j++){
                    FPCDynamicFormkeyValueArray aaa = new FPCDynamicFormkeyValueArray();
                    aaa.size = dynamicFieldData.get(0).data.get(i).keyValueArray.get(j).size;
                    aaa.color = dynamicFieldData.get(0).data.get(i).keyValueArray.get(j).color;
                    aaa.title = dynamicFieldData.get(0).data.get(i).keyValueArray.get(j).title;
                    aa.keyValueArray.add(aaa);
                }
                SearchDatalist.get(0).data.add(aa);
            }
        }else{
            SearchDatalist = new ArrayList<>();
            SearchDatalist.add(new FPCDynamicSearchJSON());
        }

        setTitle("選擇項目");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//返回鍵
        getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.aar_backgroundcolor));//自定義顏色


        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerViewLayout = (LinearLayout) findViewById(R.id.recyclerViewLayout);
        selectionListLayout = (LinearLayout) findViewById(R.id.selectionListLayout);
        checkSeleclayout = (LinearLayout) findViewById(R.id.checkSeleclayout);
        tvSelectCount = (TextView) findViewById(R.id.tvSelectCount);
        etKeyWord = (EditText) findViewById(R.id.etKeyWord);

        selectionListLayout.setVisibility(View.VISIBLE);
        CreateProgressBar(context);

        // Single selection hides the selection bar and sets GlobalData.GD.isAllClear to false;
        // other types show the bar.
        if (gettype.equals("singleSelection")) {
            GlobalData.GD.isAllClear = false;
            checkSeleclayout.setVisibility(View.GONE);
        } else {
            checkSeleclayout.setVisibility(View.VISIBLE);
        }

        // Binds the full list before any keyword is typed.
        initAdapter(SpinnerName);
        TextWatcher textwatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {//修改輸入之前觸發事件
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {//修改輸入時觸發事件
                // Runs on each keystroke and rebuilds the filter from scratch. Matching is a
                // case-sensitive substring test on name, so names must be non-null. Example: names
                // Apple, Pineapple and Grape with text "apple" keep only Pineapple, which sits at
                // filtered index 0 though it is index 1 in SpinnerName.
                FPCDynamicSearchJSON tmpdynamicSearchByKeyJSON = new FPCDynamicSearchJSON();
                SpinnerNameByKey = new ArrayList<>();
                SpinnerNameByKey.add(tmpdynamicSearchByKeyJSON);
                if (!s.toString().equals("")) {

                    for (int i = 0; i < SpinnerName.get(0).data.size(); i++) {
                        if (SpinnerName.get(0).data.get(i).name.contains(s.toString())) {
                            DataByKey(i);
                        }
                    }
                    initAdapter(SpinnerNameByKey);
                } else {
                    // Clearing the text restores the full list.
                    initAdapter(SpinnerName);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {//修改輸入之後觸發事件
            }
        };
        etKeyWord.addTextChangedListener(textwatcher);


    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * i indexes SpinnerName data, which follows SpinnerDataName order. The name, id and key/value
     * entries are copied.
     */
    private void DataByKey(int i) {
        FPCDynamicSearchMainMenu bb = new FPCDynamicSearchMainMenu();
        // SpinnerDataName[i] is the same string as SpinnerName data i's name, because both follow
        // the same order.
        bb.name = SpinnerDataName[i];
        bb.id = SpinnerName.get(0).data.get(i).id;
        // addAll puts references to SpinnerName's entry objects into the new list, so a change to
        // an entry's fields shows in both lists.
        bb.keyValueArray.addAll(SpinnerName.get(0).data.get(i).keyValueArray);
        SpinnerNameByKey.get(0).data.add(bb);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the hint on each return to the activity, but only while the field is empty.
        if (etKeyWord.getText().toString().equals("")) {
            etKeyWord.setHint("請輸入關鍵字進行查詢");
        }
    }
}
