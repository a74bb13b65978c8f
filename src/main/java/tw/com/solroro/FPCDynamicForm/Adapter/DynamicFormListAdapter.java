/*
 * Renders one dynamic form as a RecyclerView list, one row per cell of datalist.get(0).data.cells,
 * and writes the user's edits back into those same cell objects. getItemViewType turns a cell's
 * type string into an Item_TYPE ordinal, onCreateViewHolder inflates the matching layout and
 * holder for that ordinal, and onBindViewHolder fills the holder's widgets from the cell and
 * attaches listeners that capture the row position. Views that forward taps to the caller carry
 * the row position as their tag, so the caller's listener can find the cell through getTag. Text
 * watchers, radio and checkbox handlers and the dynamic-row delete icons change the shared cell
 * data directly. Deletions and the date, time and date-time setters then call
 * notifyDataSetChanged, so every visible row is rebound from the updated data.
 */
package tw.com.solroro.FPCDynamicForm.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import tw.com.solroro.FPCDynamicForm.CheckBoxGroup.CheckBoxGroup;
import tw.com.solroro.FPCDynamicForm.DynamicPhotoViewDisplay;
import tw.com.solroro.FPCDynamicForm.FPCDynamicFormList;
import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicFormChoiceValueId;
import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicFormJSON;
import tw.com.solroro.FPCDynamicForm.R;

public class DynamicFormListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Used to build the RadioButton, CheckBox, EditText, LinearLayout and ImageView children
     * created during binding, to turn dp into pixels, to build FileProvider uris and to start
     * activities; the row layouts themselves are inflated with the parent's context.
     */
    public Context context;
    /**
     * Shared with the caller by reference, since the constructor assigns it without copying. Only
     * element 0 is ever read, so the list must hold at least one form before getItemCount or any
     * bind runs, or get(0) throws.
     */
    public ArrayList<FPCDynamicFormJSON> datalist;
    public static boolean onBind;
    /**
     * Text shown in date cells whose textValue is empty, and also the switch between the two date
     * formats; the sentinel "NoSelect" means nothing was picked. It must be non-null by the time a
     * date cell is bound, because equals is called on it.
     */
    public String getDateSelect = null;
    /**
     * Same role for time cells: shown when a cell has no value, and "NoSelect" selects the
     * hours-and-minutes pattern. It must be non-null when a time cell binds.
     */
    public String getTimeSelect = null;
    /**
     * Same role for date-time cells, but here it only decides what an empty cell shows; it must be
     * non-null when a date-time cell binds, since equals is called on it.
     */
    public String getDateTimeSelect = null;
    /**
     * Receives every forwarded tap; the tapped view's tag holds the adapter position, which is how
     * the caller maps a tap back to a cell. Must be non-null, because the forwarding lambdas call
     * it without a check.
     */
    public OnClickListener onClickListener;
    /**
     * Receives long presses on row roots; the adapter always reports them as consumed, whatever
     * the caller does.
     */
    public OnLongClickListener onLongClickListener;
    public static final int REQUEST_PERMISSION = 1;
    public static final int REQUEST_SELECT_FILE = 2;
    public static final int REQUEST_SELECT_PHOTO = 3;


    //Item位置Type
    public enum Item_TYPE {
        /**
         * The ordinal of each constant is the int view type passed between getItemType and
         * onCreateViewHolder, so the order here defines the numbering and both sides must keep
         * comparing ordinals. getItemType never returns ITEM_TYPE_PICTURE: cells typed "picture"
         * are routed to ITEM_TYPE_ATTACHMENT together with "attachment" cells.
         */
        ITEM_TYPE_LABEL,                 //Label 文字
        ITEM_TYPE_TEXTFIELD,             //TextField 一行文本框
        ITEM_TYPE_TEXTAREA,              //TextArea 多行文本框
        ITEM_TYPE_RADIO,                 //Radio 單選框
        ITEM_TYPE_CHECKBOX,              //Checkbox 複選框
        ITEM_TYPE_DATE,                  //DatePicker 日期
        ITEM_TYPE_TIME,                  //TimePicker 时间
        ITEM_TYPE_DATETIME,              //DateTimePicker 日期时间
        ITEM_TYPE_KEYVALUE,              //KeyValue 键值对
        ITEM_TYPE_ATTACHMENT,            //附件
        ITEM_TYPE_PICTURE,               //图片附件
        ITEM_TYPE_DYNAMICTEXTFIELD,      //动态多个TextField
        ITEM_TYPE_DYNAMICTEXTAREA,       //动态多个TextArea
        ITEM_TYPE_SINGLESELECTION,       //单选
        ITEM_TYPE_MULTIPLESELECTION,     //多选
        ITEM_TYPE_UPLOAD;
    }

    /**
     * Row count comes from the first form only, as the size of its cells list. Forms added to
     * datalist after the first add no rows, and an empty datalist makes this throw.
     */
    public int allSize(){
        return datalist.get(0).data.cells.size();
    }

    /**
     * Multiplies by the screen density and adds 0.5 before the int cast, so the cast rounds to the
     * nearest pixel instead of truncating: 25 dp at density 2.75 gives 68.75 + 0.5 = 69.25, cast
     * to 69 px.
     */
    public int dp2px(int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * Delegates to allSize, so the list shows exactly one row per cell of datalist.get(0),
     * including cells whose type is unknown, which render as labels.
     */
    @Override
    public int getItemCount() {
        return allSize();
    }

    /**
     * Keeps references to the list and both listeners; nothing is copied, so later changes the
     * caller makes to the list appear at the next notify call. Both listeners must be non-null
     * because bind forwards to them without checks, and the three picker strings become the
     * initial date, time and date-time display values.
     */
    public DynamicFormListAdapter(Context context,
                                  ArrayList<FPCDynamicFormJSON> data,
                                  String setDateSelect,
                                  String setTimeSelect,
                                  String setDateTimeSelect,
                                  OnClickListener onClickListener,
                                  OnLongClickListener onLongClickListener) {
        super();
        this.context = context;
        this.datalist = data;
        this.onClickListener = onClickListener;
        this.onLongClickListener = onLongClickListener;
        this.getDateSelect = setDateSelect;
        this.getTimeSelect = setTimeSelect;
        this.getDateTimeSelect = setDateTimeSelect;
    }

    /**
     * The view type is the Item_TYPE ordinal derived from the cell's type string; RecyclerView
     * passes it back to onCreateViewHolder whenever it needs a new holder of that kind, and only
     * recycles holders between cells of the same type.
     */
    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    /**
     * Rebinds a possibly recycled holder for the cell at position, choosing a branch by holder
     * class. Because holders are reused across cells, each branch sets every property it touches
     * in both its if and else paths so nothing from the previous cell survives. The final position
     * is captured by anonymous listeners and watchers, so when cells are removed or shift, a full
     * rebind must happen before those listeners run again, otherwise they would write into the
     * wrong cell.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The root row's tag is the adapter position, read back by the caller's listener to locate
        // the cell behind a tap.
        holder.itemView.setTag(position);
        //itemClick
        holder.itemView.setOnClickListener(new OnClickListener() {
            // Replaces the adapter's own empty listener that onCreateViewHolder set on the same
            // root view, so row taps reach the caller instead.
            @Override
            public void onClick(View v) {
                onClickListener.onClick(v);
            }
        });
        // Forwards long presses and returns true, so the press counts as handled and the framework
        // does not also deliver a click for it.
        holder.itemView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClickListener.onLongClick(v);
                return true;
            }
        });
        // Label rows only show styled title text; both the layout and the text view forward taps
        // to the caller.
        if (holder instanceof ViewHolder_label) {
            ((ViewHolder_label) holder).Labellayout.setTag(position);
            ((ViewHolder_label) holder).tvLabel.setTag(position);

            ((ViewHolder_label) holder).Labellayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            ((ViewHolder_label) holder).tvLabel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            ((ViewHolder_label) holder).tvLabel.setText(datalist.get(0).data.cells.get(position).title);

            // The title size falls back to 18 sp when there is no titleFont or its size is 0, so a
            // font object that only carries a colour still gets a readable size.
            if (datalist.get(0).data.cells.get(position).titleFont != null && datalist.get(0).data.cells.get(position).titleFont.size != 0) {
                ((ViewHolder_label) holder).tvLabel.setTextSize(datalist.get(0).data.cells.get(position).titleFont.size);
            } else {
                ((ViewHolder_label) holder).tvLabel.setTextSize(18);
            }

            // When titleFont exists its color must be non-null, since equals is called on it; an
            // empty color uses the default. Color.parseColor throws IllegalArgumentException for a
            // string it cannot parse, which would end the bind.
            if (datalist.get(0).data.cells.get(position).titleFont != null && !datalist.get(0).data.cells.get(position).titleFont.color.equals("")) {
                ((ViewHolder_label) holder).tvLabel.setTextColor(Color.parseColor(datalist.get(0).data.cells.get(position).titleFont.color));
            } else {
                ((ViewHolder_label) holder).tvLabel.setTextColor(Color.parseColor("#f0000000"));
            }

            // Only the exact lowercase strings "left", "center" and "right" change gravity; any
            // other value, such as "Center" or "middle", falls back to left, as does a missing
            // font or alignment.
            if (datalist.get(0).data.cells.get(position).titleFont != null && datalist.get(0).data.cells.get(position).titleFont.alignment != null && !datalist.get(0).data.cells.get(position).titleFont.alignment.equals("")) {
                if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("left")) {
                    ((ViewHolder_label) holder).tvLabel.setGravity(Gravity.LEFT);
                } else if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("center")) {
                    ((ViewHolder_label) holder).tvLabel.setGravity(Gravity.CENTER);
                } else if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("right")) {
                    ((ViewHolder_label) holder).tvLabel.setGravity(Gravity.RIGHT);
                } else {
                    ((ViewHolder_label) holder).tvLabel.setGravity(Gravity.LEFT);
                }
            } else {
                ((ViewHolder_label) holder).tvLabel.setGravity(Gravity.LEFT);
            }
        }

        // Single-line text input bound to the cell's textValue through the holder's
        // FieldEditTextListener, which was attached once when the holder was created.
        if (holder instanceof ViewHolder_textField) {
            ((ViewHolder_textField) holder).TextFieldlayout.setTag(position);
            ((ViewHolder_textField) holder).etTextField.setTag(position);
            ((ViewHolder_textField) holder).tvTextField.setTag(position);

            // Read-only uses TYPE_NULL plus non-focusable so no keyboard opens; the editable path
            // resets input type and focusability as well, because a recycled holder may still be
            // read-only from its previous cell.
            if (datalist.get(0).data.cells.get(position).isReadOnly == true) {
                ((ViewHolder_textField) holder).etTextField.setInputType(InputType.TYPE_NULL);
                ((ViewHolder_textField) holder).etTextField.setFocusable(false);
                ((ViewHolder_textField) holder).etTextField.setFocusableInTouchMode(false);
            } else {
                ((ViewHolder_textField) holder).etTextField.setRawInputType(InputType.TYPE_CLASS_TEXT);
                ((ViewHolder_textField) holder).etTextField.setFocusable(true);
                ((ViewHolder_textField) holder).etTextField.setFocusableInTouchMode(true);
            }

            ((ViewHolder_textField) holder).editTextListener.updatePosition(position);
            ((ViewHolder_textField) holder).etTextField.setHint(datalist.get(0).data.cells.get(position).inputConfig.placeholder);

            // setText fires the holder's watcher, which writes the text straight back into
            // textValue. updatePosition was called just above so that write lands in this cell and
            // not in the cell the recycled holder showed before. A null or empty textValue clears
            // the field, and the watcher then stores "" into textValue.
            if (datalist.get(0).data.cells.get(position).textValue != null && !datalist.get(0).data.cells.get(position).textValue.equals("")) {
                ((ViewHolder_textField) holder).etTextField.setText(datalist.get(0).data.cells.get(position).textValue);
            } else {
                ((ViewHolder_textField) holder).etTextField.setText("");
            }

            ((ViewHolder_textField) holder).tvTextField.setText(datalist.get(0).data.cells.get(position).title);

            // Uses the same 18 sp size fallback as label rows, so a zero size from the data never
            // reaches the view.
            if (datalist.get(0).data.cells.get(position).titleFont != null && datalist.get(0).data.cells.get(position).titleFont.size != 0) {
                ((ViewHolder_textField) holder).tvTextField.setTextSize(datalist.get(0).data.cells.get(position).titleFont.size);
            } else {
                ((ViewHolder_textField) holder).tvTextField.setTextSize(18);
            }

            if (datalist.get(0).data.cells.get(position).titleFont != null && !datalist.get(0).data.cells.get(position).titleFont.color.equals("")) {
                ((ViewHolder_textField) holder).tvTextField.setTextColor(Color.parseColor(datalist.get(0).data.cells.get(position).titleFont.color));
            } else {
                ((ViewHolder_textField) holder).tvTextField.setTextColor(Color.parseColor("#f0000000"));
            }

            if (datalist.get(0).data.cells.get(position).titleFont != null && datalist.get(0).data.cells.get(position).titleFont.alignment != null && !datalist.get(0).data.cells.get(position).titleFont.alignment.equals("")) {
                if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("left")) {
                    ((ViewHolder_textField) holder).tvTextField.setGravity(Gravity.LEFT);
                } else if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("center")) {
                    ((ViewHolder_textField) holder).tvTextField.setGravity(Gravity.CENTER);
                } else if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("right")) {
                    ((ViewHolder_textField) holder).tvTextField.setGravity(Gravity.RIGHT);
                } else {
                    ((ViewHolder_textField) holder).tvTextField.setGravity(Gravity.LEFT);
                }
            } else {
                ((ViewHolder_textField) holder).tvTextField.setGravity(Gravity.LEFT);
            }
        }

        // Multi-line text input; it follows the same binding order as single-line fields, with its
        // own AreaEditTextListener retargeted before the text is set.
        if (holder instanceof ViewHolder_textArea) {
            ((ViewHolder_textArea) holder).TextArealayout.setTag(position);
            ((ViewHolder_textArea) holder).etTextArea.setTag(position);
            ((ViewHolder_textArea) holder).tvTextArea.setTag(position);

            // Both paths set input type and focusability so a read-only state cannot leak into a
            // recycled holder that is now showing an editable cell.
            if (datalist.get(0).data.cells.get(position).isReadOnly == true) {
                ((ViewHolder_textArea) holder).etTextArea.setInputType(InputType.TYPE_NULL);
                ((ViewHolder_textArea) holder).etTextArea.setFocusable(false);
                ((ViewHolder_textArea) holder).etTextArea.setFocusableInTouchMode(false);
            } else {
                ((ViewHolder_textArea) holder).etTextArea.setRawInputType(InputType.TYPE_CLASS_TEXT);
                ((ViewHolder_textArea) holder).etTextArea.setFocusable(true);
                ((ViewHolder_textArea) holder).etTextArea.setFocusableInTouchMode(true);
            }

            ((ViewHolder_textArea) holder).editTextListener.updatePosition(position);
            ((ViewHolder_textArea) holder).etTextArea.setHint(datalist.get(0).data.cells.get(position).inputConfig.placeholder);

            // The watcher's position was updated before this setText, so the echo write goes into
            // this cell's textValue; an empty value is stored back as "".
            if (datalist.get(0).data.cells.get(position).textValue != null && !datalist.get(0).data.cells.get(position).textValue.equals("")) {
                ((ViewHolder_textArea) holder).etTextArea.setText(datalist.get(0).data.cells.get(position).textValue);
            } else {
                ((ViewHolder_textArea) holder).etTextArea.setText("");
            }

            ((ViewHolder_textArea) holder).tvTextArea.setText(datalist.get(0).data.cells.get(position).title);

            if (datalist.get(0).data.cells.get(position).titleFont != null && datalist.get(0).data.cells.get(position).titleFont.size != 0) {
                ((ViewHolder_textArea) holder).tvTextArea.setTextSize(datalist.get(0).data.cells.get(position).titleFont.size);
            } else {
                ((ViewHolder_textArea) holder).tvTextArea.setTextSize(18);
            }

            if (datalist.get(0).data.cells.get(position).titleFont != null && !datalist.get(0).data.cells.get(position).titleFont.color.equals("")) {
                ((ViewHolder_textArea) holder).tvTextArea.setTextColor(Color.parseColor(datalist.get(0).data.cells.get(position).titleFont.color));
            } else {
                ((ViewHolder_textArea) holder).tvTextArea.setTextColor(Color.parseColor("#f0000000"));
            }

            if (datalist.get(0).data.cells.get(position).titleFont != null && datalist.get(0).data.cells.get(position).titleFont.alignment != null && !datalist.get(0).data.cells.get(position).titleFont.alignment.equals("")) {
                if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("left")) {
                    ((ViewHolder_textArea) holder).tvTextArea.setGravity(Gravity.LEFT);
                } else if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("center")) {
                    ((ViewHolder_textArea) holder).tvTextArea.setGravity(Gravity.CENTER);
                } else if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("right")) {
                    ((ViewHolder_textArea) holder).tvTextArea.setGravity(Gravity.RIGHT);
                } else {
                    ((ViewHolder_textArea) holder).tvTextArea.setGravity(Gravity.LEFT);
                }
            } else {
                ((ViewHolder_textArea) holder).tvTextArea.setGravity(Gravity.LEFT);
            }
        }

        // Radio rows rebuild one RadioButton per option on every bind and store the selection as
        // an option index in choiceValue, plus one matching choiceValueId entry.
        if (holder instanceof ViewHolder_radio) {
            ((ViewHolder_radio) holder).SingleChoice_layout.setTag(position);
            ((ViewHolder_radio) holder).singleChoiceGroup.setTag(position);
            ((ViewHolder_radio) holder).SingleChoicelayout.setTag(position);
            ((ViewHolder_radio) holder).tvtitle.setTag(position);

            ((ViewHolder_radio) holder).tvtitle.setText(datalist.get(0).data.cells.get(position).title);

            if (datalist.get(0).data.cells.get(position).titleFont != null && datalist.get(0).data.cells.get(position).titleFont.size != 0) {
                ((ViewHolder_radio) holder).tvtitle.setTextSize(datalist.get(0).data.cells.get(position).titleFont.size);
            } else {
                ((ViewHolder_radio) holder).tvtitle.setTextSize(18);
            }

            if (datalist.get(0).data.cells.get(position).titleFont != null && !datalist.get(0).data.cells.get(position).titleFont.color.equals("")) {
                ((ViewHolder_radio) holder).tvtitle.setTextColor(Color.parseColor(datalist.get(0).data.cells.get(position).titleFont.color));
            } else {
                ((ViewHolder_radio) holder).tvtitle.setTextColor(Color.parseColor("#f0000000"));
            }

            if (datalist.get(0).data.cells.get(position).titleFont != null && datalist.get(0).data.cells.get(position).titleFont.alignment != null && !datalist.get(0).data.cells.get(position).titleFont.alignment.equals("")) {
                if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("left")) {
                    ((ViewHolder_radio) holder).tvtitle.setGravity(Gravity.LEFT);
                } else if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("center")) {
                    ((ViewHolder_radio) holder).tvtitle.setGravity(Gravity.CENTER);
                } else if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("right")) {
                    ((ViewHolder_radio) holder).tvtitle.setGravity(Gravity.RIGHT);
                } else {
                    ((ViewHolder_radio) holder).tvtitle.setGravity(Gravity.LEFT);
                }
            } else {
                ((ViewHolder_radio) holder).tvtitle.setGravity(Gravity.LEFT);
            }


            ((ViewHolder_radio) holder).singleChoiceGroup.setOnCheckedChangeListener(null);
            ((ViewHolder_radio) holder).singleChoiceGroup.clearCheck();
            // The checked-change listener was detached and the group cleared just before this
            // test, so removing, adding and re-checking buttons cannot fire a handler that would
            // rewrite choiceValue. Both branches of the test do identical work: remove any old
            // buttons, add one per option, then restore the stored choice.
            if (((ViewHolder_radio) holder).singleChoiceGroup.getChildCount() == 0) {
                ((ViewHolder_radio) holder).singleChoiceGroup.removeAllViews();
                // Each button's id is its option index and buttons are added in index order, so an
                // id, a child index and a choiceValue entry all name the same option: option 2 is
                // child 2 with id 2.
                for (int i = 0; i < datalist.get(0).data.cells.get(position).options.size(); i++) {
                    ((ViewHolder_radio) holder).newRadio = new RadioButton(context);
                    ((ViewHolder_radio) holder).newRadio.setId(i);
                    ((ViewHolder_radio) holder).newRadio.setText(datalist.get(0).data.cells.get(position).options.get(i).name);
                    // Clickability is set on every new button from isReadOnly, so read-only rows
                    // cannot change their selection by tapping.
                    if (datalist.get(0).data.cells.get(position).isReadOnly) {
                        ((ViewHolder_radio) holder).newRadio.setClickable(false);
                    } else {
                        ((ViewHolder_radio) holder).newRadio.setClickable(true);
                    }
                    ((ViewHolder_radio) holder).singleChoiceGroup.addView(((ViewHolder_radio) holder).newRadio);
                }
                // An empty choiceValue leaves every button unchecked; otherwise only its first
                // entry is used, and it must be below options.size, or getChildAt returns null and
                // setChecked throws a NullPointerException.
                if (datalist.get(0).data.cells.get(position).choiceValue.size() == 0) {
                } else {
                    ((RadioButton) ((ViewHolder_radio) holder).singleChoiceGroup.getChildAt(datalist.get(0).data.cells.get(position).choiceValue.get(0))).setChecked(true);
                }
            } else {
                ((ViewHolder_radio) holder).singleChoiceGroup.removeAllViews();
                for (int i = 0; i < datalist.get(0).data.cells.get(position).options.size(); i++) {
                    ((ViewHolder_radio) holder).newRadio = new RadioButton(context);
                    ((ViewHolder_radio) holder).newRadio.setId(i);
                    ((ViewHolder_radio) holder).newRadio.setText(datalist.get(0).data.cells.get(position).options.get(i).name);
                    if (datalist.get(0).data.cells.get(position).isReadOnly) {
                        ((ViewHolder_radio) holder).newRadio.setClickable(false);
                    } else {
                        ((ViewHolder_radio) holder).newRadio.setClickable(true);
                    }
                    ((ViewHolder_radio) holder).singleChoiceGroup.addView(((ViewHolder_radio) holder).newRadio);
                }
                if (datalist.get(0).data.cells.get(position).choiceValue.size() == 0) {
                } else {
                    ((RadioButton) ((ViewHolder_radio) holder).singleChoiceGroup.getChildAt(datalist.get(0).data.cells.get(position).choiceValue.get(0))).setChecked(true);
                }
            }

            ((ViewHolder_radio) holder).singleChoiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                // Installed only after the stored choice has been restored, so it reacts to later
                // changes only. It replaces choiceValue with a one-element list holding checkedId
                // and choiceValueId with one new entry whose choiceId is checkedId: tapping the
                // third option sets choiceValue to [2] and choiceValueId to one entry with
                // choiceId 2.
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    datalist.get(0).data.cells.get(position).choiceValue = new ArrayList<>();
                    datalist.get(0).data.cells.get(position).choiceValue.add(checkedId);
                    String choice = String.valueOf(datalist.get(0).data.cells.get(position).choiceValue.get(0));
                    datalist.get(0).data.cells.get(position).choiceValueId = new ArrayList<>();
                    FPCDynamicFormChoiceValueId choiceValueId = new FPCDynamicFormChoiceValueId();
                    datalist.get(0).data.cells.get(position).choiceValueId.add(choiceValueId);
                    datalist.get(0).data.cells.get(position).choiceValueId.get(0).choiceId = checkedId;
                    String choiceId = String.valueOf(datalist.get(0).data.cells.get(position).choiceValueId.get(0).choiceId);

                    // choiceValue was filled just above, so this test always passes and the button
                    // at that index is checked again.
                    if (!(datalist.get(0).data.cells.get(position).choiceValue.size() == 0)) {
                        String radiochoiceId = String.valueOf(datalist.get(0).data.cells.get(position).choiceValueId.get(0).choiceId);
                        ((RadioButton) ((ViewHolder_radio) holder).singleChoiceGroup.getChildAt(datalist.get(0).data.cells.get(position).choiceValue.get(0))).setChecked(true);
                    }
                }
            });
        }


        // Checkbox rows rebuild one CheckBox per option on every bind; choiceValue holds the
        // indexes of all checked options, in any number from none to every option.
        if (holder instanceof ViewHolder_checkbox) {
            ((ViewHolder_checkbox) holder).Checkboxlayout.setTag(position);
            ((ViewHolder_checkbox) holder).CheckboxGrouplayout.setTag(position);
            ((ViewHolder_checkbox) holder).tvTitle.setTag(position);

            ((ViewHolder_checkbox) holder).tvTitle.setText(datalist.get(0).data.cells.get(position).title);

            // Unlike the other row kinds, titleFont is read here without a null test, so checkbox
            // cells need a titleFont whose color and alignment are non-null.
            if (datalist.get(0).data.cells.get(position).titleFont.size != 0) {
                ((ViewHolder_checkbox) holder).tvTitle.setTextSize(datalist.get(0).data.cells.get(position).titleFont.size);
            } else {
                ((ViewHolder_checkbox) holder).tvTitle.setTextSize(18);
            }

            // An empty colour here falls back to a default that differs from the one the other
            // title rows use.
            if (!datalist.get(0).data.cells.get(position).titleFont.color.equals("")) {
                ((ViewHolder_checkbox) holder).tvTitle.setTextColor(Color.parseColor(datalist.get(0).data.cells.get(position).titleFont.color));
            } else {
                ((ViewHolder_checkbox) holder).tvTitle.setTextColor(Color.parseColor("#ff000000"));
            }

            if (!datalist.get(0).data.cells.get(position).titleFont.alignment.equals("")) {
                if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("left")) {
                    ((ViewHolder_checkbox) holder).tvTitle.setGravity(Gravity.LEFT);
                } else if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("center")) {
                    ((ViewHolder_checkbox) holder).tvTitle.setGravity(Gravity.CENTER);
                } else if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("right")) {
                    ((ViewHolder_checkbox) holder).tvTitle.setGravity(Gravity.RIGHT);
                } else {
                    ((ViewHolder_checkbox) holder).tvTitle.setGravity(Gravity.LEFT);
                }
            } else {
                ((ViewHolder_checkbox) holder).tvTitle.setGravity(Gravity.LEFT);
            }

            // Links each new CheckBox to its option name; the CheckBoxGroup built below receives
            // this map, and its callback's checked values are matched back to option indexes by
            // name.
            HashMap<CheckBox, String> map = new HashMap<>();
            // Both branches do the same work: clear the old boxes and add fresh ones, so checked
            // state from a recycled holder never carries over to another cell.
            if (((ViewHolder_checkbox) holder).CheckboxGrouplayout.getChildCount() == 0) {
                ((ViewHolder_checkbox) holder).CheckboxGrouplayout.removeAllViews();
                // Tag and id are both the option index, the same numbering that choiceValue uses.
                for (int i = 0; i < datalist.get(0).data.cells.get(position).options.size(); i++) {
                    ((ViewHolder_checkbox) holder).newCkeckbox = new CheckBox(context);
                    ((ViewHolder_checkbox) holder).newCkeckbox.setText(datalist.get(0).data.cells.get(position).options.get(i).name);
                    ((ViewHolder_checkbox) holder).newCkeckbox.setTag(i);
                    ((ViewHolder_checkbox) holder).newCkeckbox.setId(i);
                    // Only the read-only case sets these flags; an else path is not needed because
                    // each CheckBox is newly created and starts with default focus and click
                    // settings.
                    if (datalist.get(0).data.cells.get(position).isReadOnly) {
                        ((ViewHolder_checkbox) holder).newCkeckbox.setFocusable(false);
                        ((ViewHolder_checkbox) holder).newCkeckbox.setFocusableInTouchMode(false);
                        ((ViewHolder_checkbox) holder).newCkeckbox.setClickable(false);
                    }
                    ((ViewHolder_checkbox) holder).CheckboxGrouplayout.addView(((ViewHolder_checkbox) holder).newCkeckbox);
                    map.put(((ViewHolder_checkbox) holder).newCkeckbox, datalist.get(0).data.cells.get(position).options.get(i).name);

                    // A box is checked when its index appears anywhere in choiceValue: with three
                    // options and choiceValue [0, 2], boxes 0 and 2 are checked and box 1 stays
                    // clear. The id was set to i above, so the inner id test always takes the
                    // setChecked(true) path.
                    if (!(datalist.get(0).data.cells.get(position).choiceValue.size() == 0)) {
                        for (int z = 0; z < datalist.get(0).data.cells.get(position).choiceValue.size(); z++) {
                            String st1 = String.valueOf(i);
                            String st2 = String.valueOf(datalist.get(0).data.cells.get(position).choiceValue.get(z));
                            if (i == datalist.get(0).data.cells.get(position).choiceValue.get(z)) {
                                if (((ViewHolder_checkbox) holder).newCkeckbox.getId() == i) {
                                    ((ViewHolder_checkbox) holder).newCkeckbox.setChecked(true);
                                } else {
                                    ((ViewHolder_checkbox) holder).newCkeckbox.setChecked(false);
                                }
                            }
                        }
                    }
                }
            } else {
                ((ViewHolder_checkbox) holder).CheckboxGrouplayout.removeAllViews();
                for (int i = 0; i < datalist.get(0).data.cells.get(position).options.size(); i++) {
                    ((ViewHolder_checkbox) holder).newCkeckbox = new CheckBox(context);
                    ((ViewHolder_checkbox) holder).newCkeckbox.setText(datalist.get(0).data.cells.get(position).options.get(i).name);
                    ((ViewHolder_checkbox) holder).newCkeckbox.setTag(i);
                    ((ViewHolder_checkbox) holder).newCkeckbox.setId(i);
                    if (datalist.get(0).data.cells.get(position).isReadOnly) {
                        ((ViewHolder_checkbox) holder).newCkeckbox.setFocusable(false);
                        ((ViewHolder_checkbox) holder).newCkeckbox.setFocusableInTouchMode(false);
                        ((ViewHolder_checkbox) holder).newCkeckbox.setClickable(false);
                    }
                    ((ViewHolder_checkbox) holder).CheckboxGrouplayout.addView(((ViewHolder_checkbox) holder).newCkeckbox);
                    map.put(((ViewHolder_checkbox) holder).newCkeckbox, datalist.get(0).data.cells.get(position).options.get(i).name);

                    if (!(datalist.get(0).data.cells.get(position).choiceValue.size() == 0)) {
                        for (int z = 0; z < datalist.get(0).data.cells.get(position).choiceValue.size(); z++) {
                            String st1 = String.valueOf(i);
                            String st2 = String.valueOf(datalist.get(0).data.cells.get(position).choiceValue.get(z));
                            if (i == datalist.get(0).data.cells.get(position).choiceValue.get(z)) {
                                if (((ViewHolder_checkbox) holder).newCkeckbox.getId() == i) {
                                    ((ViewHolder_checkbox) holder).newCkeckbox.setChecked(true);
                                } else {
                                    ((ViewHolder_checkbox) holder).newCkeckbox.setChecked(false);
                                }
                            }
                        }
                    }
                }
            }

            // Created only after the boxes carry their restored state. Its handler discards
            // choiceValue and rebuilds it from the checked values: for options A, B, C with B and
            // C checked, it ends up holding 1 and 2. Each checked value is compared by toString
            // against every option name, so duplicate option names add every matching index.
            new CheckBoxGroup<CheckBox>(map, new CheckBoxGroup.CheckedChangeListener() {
                @Override
                public void onCheckedChange(ArrayList checkedValues) {
                    datalist.get(0).data.cells.get(position).choiceValue = new ArrayList<>();
                    for (int item = 0; item < checkedValues.size(); item++) {
                        checkedValues.get(item).toString();
                        for (int i = 0; i < datalist.get(0).data.cells.get(position).options.size(); i++) {
                            if (datalist.get(0).data.cells.get(position).options.get(i).name.equals(checkedValues.get(item).toString())) {
                                datalist.get(0).data.cells.get(position).choiceValue.add(i);
                                String st1 = String.valueOf(i);
                            }
                        }
                    }
                }
            });
        }

        // Date rows display the stored value, or the last picked date string, and forward taps on
        // the layout and the value text so the caller can react.
        if (holder instanceof ViewHolder_date) {
            ((ViewHolder_date) holder).tvTitle.setTag(position);
            ((ViewHolder_date) holder).Datelayout.setTag(position);
            ((ViewHolder_date) holder).tvDate.setTag(position);
            ((ViewHolder_date) holder).Datelayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            ((ViewHolder_date) holder).tvDate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });

            // An empty title hides the title view entirely; title must be non-null, since equals
            // is called on it.
            if (!datalist.get(0).data.cells.get(position).title.equals("")) {
                ((ViewHolder_date) holder).tvTitle.setVisibility(View.VISIBLE);
                ((ViewHolder_date) holder).tvTitle.setText(datalist.get(0).data.cells.get(position).title);
                if (datalist.get(0).data.cells.get(position).titleFont != null && datalist.get(0).data.cells.get(position).titleFont.size != 0) {
                    ((ViewHolder_date) holder).tvTitle.setTextSize(datalist.get(0).data.cells.get(position).titleFont.size);
                } else {
                    ((ViewHolder_date) holder).tvTitle.setTextSize(18);
                }
                if (datalist.get(0).data.cells.get(position).titleFont != null && !datalist.get(0).data.cells.get(position).titleFont.color.equals("")) {
                    ((ViewHolder_date) holder).tvTitle.setTextColor(Color.parseColor(datalist.get(0).data.cells.get(position).titleFont.color));
                } else {
                    ((ViewHolder_date) holder).tvTitle.setTextColor(Color.parseColor("#f0000000"));
                }
                if (datalist.get(0).data.cells.get(position).titleFont != null && datalist.get(0).data.cells.get(position).titleFont.alignment != null && !datalist.get(0).data.cells.get(position).titleFont.alignment.equals("")) {
                    if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("left")) {
                        ((ViewHolder_date) holder).tvTitle.setGravity(Gravity.LEFT);
                    } else if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("center")) {
                        ((ViewHolder_date) holder).tvTitle.setGravity(Gravity.CENTER);
                    } else if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("right")) {
                        ((ViewHolder_date) holder).tvTitle.setGravity(Gravity.RIGHT);
                    } else {
                        ((ViewHolder_date) holder).tvTitle.setGravity(Gravity.LEFT);
                    }
                } else {
                    ((ViewHolder_date) holder).tvTitle.setGravity(Gravity.LEFT);
                }
            } else {
                ((ViewHolder_date) holder).tvTitle.setVisibility(View.GONE);
            }

            // textValue must be non-null. A non-empty value is read as epoch milliseconds, and
            // splitting on a literal point keeps only the integer part, so "1234.5" is parsed as
            // 1234. Long.valueOf sits outside the try, so a value that is not a number throws out
            // of the bind; the try covers only formatting.
            if (!datalist.get(0).data.cells.get(position).textValue.equals("")) {
                // When a date was picked, meaning getDateSelect is not "NoSelect", the stored
                // value is shown with date and time; otherwise with the date only.
                // SimpleDateFormat uses the device's default time zone and locale here.
                if (!getDateSelect.equals("NoSelect")) {
                    String[] split = datalist.get(0).data.cells.get(position).textValue.split("\\.");
                    String date = split[0];
                    Long longDate = Long.valueOf(date);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    try {
                        String d = sdf.format(longDate);
                        ((ViewHolder_date) holder).tvDate.setText(d);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Values with no point are parsed whole; otherwise only the text before the
                    // first point is parsed, and the date-only pattern is applied either way.
                    String[] split = datalist.get(0).data.cells.get(position).textValue.split("\\.");
                    if (split.length < 2) {
                        Long longDate = Long.valueOf(datalist.get(0).data.cells.get(position).textValue);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            String d = sdf.format(longDate);
                            ((ViewHolder_date) holder).tvDate.setText(d);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Long longDate = Long.valueOf(split[0]);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            String d = sdf.format(longDate);
                            ((ViewHolder_date) holder).tvDate.setText(d);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // With no stored value a picked date string is shown as it is; with "NoSelect" the
                // text is cleared so the cell's placeholder appears as a hint.
                if (!getDateSelect.equals("NoSelect")) {
                    ((ViewHolder_date) holder).tvDate.setText(getDateSelect);
                } else {
                    ((ViewHolder_date) holder).tvDate.setText("");
                    ((ViewHolder_date) holder).tvDate.setHint(datalist.get(0).data.cells.get(position).inputConfig.placeholder);
                }
            }
        }

        // Time rows follow the same rules as date rows, with getTimeSelect as their picked value
        // and sentinel check.
        if (holder instanceof ViewHolder_time) {
            ((ViewHolder_time) holder).tvTitle.setTag(position);
            ((ViewHolder_time) holder).Timelayout.setTag(position);
            ((ViewHolder_time) holder).tvTime.setTag(position);
            ((ViewHolder_time) holder).Timelayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            ((ViewHolder_time) holder).tvTime.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });

            if (!datalist.get(0).data.cells.get(position).title.equals("")) {
                ((ViewHolder_time) holder).tvTitle.setVisibility(View.VISIBLE);
                ((ViewHolder_time) holder).tvTitle.setText(datalist.get(0).data.cells.get(position).title);
                if (datalist.get(0).data.cells.get(position).titleFont != null && datalist.get(0).data.cells.get(position).titleFont.size != 0) {
                    ((ViewHolder_time) holder).tvTitle.setTextSize(datalist.get(0).data.cells.get(position).titleFont.size);
                } else {
                    ((ViewHolder_time) holder).tvTitle.setTextSize(18);
                }
                if (datalist.get(0).data.cells.get(position).titleFont != null && !datalist.get(0).data.cells.get(position).titleFont.color.equals("")) {
                    ((ViewHolder_time) holder).tvTitle.setTextColor(Color.parseColor(datalist.get(0).data.cells.get(position).titleFont.color));
                } else {
                    ((ViewHolder_time) holder).tvTitle.setTextColor(Color.parseColor("#f0000000"));
                }
                if (datalist.get(0).data.cells.get(position).titleFont != null && datalist.get(0).data.cells.get(position).titleFont.alignment != null && !datalist.get(0).data.cells.get(position).titleFont.alignment.equals("")) {
                    if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("left")) {
                        ((ViewHolder_time) holder).tvTitle.setGravity(Gravity.LEFT);
                    } else if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("center")) {
                        ((ViewHolder_time) holder).tvTitle.setGravity(Gravity.CENTER);
                    } else if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("right")) {
                        ((ViewHolder_time) holder).tvTitle.setGravity(Gravity.RIGHT);
                    } else {
                        ((ViewHolder_time) holder).tvTitle.setGravity(Gravity.LEFT);
                    }
                } else {
                    ((ViewHolder_time) holder).tvTitle.setGravity(Gravity.LEFT);
                }
            } else {
                ((ViewHolder_time) holder).tvTitle.setVisibility(View.GONE);
            }

            if (!datalist.get(0).data.cells.get(position).textValue.equals("")) {
                // When a time was picked the stored value is shown with date and time; with
                // "NoSelect" only hours and minutes appear, on a 24-hour clock, so 2:05 pm shows
                // as 14:05.
                if (!getTimeSelect.equals("NoSelect")) {
                    String[] split = datalist.get(0).data.cells.get(position).textValue.split("\\.");
                    String date = split[0];
                    Long longDate = Long.valueOf(date);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    try {
                        String d = sdf.format(longDate);
                        ((ViewHolder_time) holder).tvTime.setText(d);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String[] split = datalist.get(0).data.cells.get(position).textValue.split("\\.");
                    if (split.length < 2) {
                        Long longDate = Long.valueOf(datalist.get(0).data.cells.get(position).textValue);
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                        try {
                            String d = sdf.format(longDate);
                            ((ViewHolder_time) holder).tvTime.setText(d);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Long longDate = Long.valueOf(split[0]);
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                        try {
                            String d = sdf.format(longDate);
                            ((ViewHolder_time) holder).tvTime.setText(d);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // With no stored value a picked time string is shown verbatim; otherwise the field
                // is cleared and shows the placeholder hint.
                if (!getTimeSelect.equals("NoSelect")) {
                    ((ViewHolder_time) holder).tvTime.setText(getTimeSelect);
                } else {
                    ((ViewHolder_time) holder).tvTime.setText("");
                    ((ViewHolder_time) holder).tvTime.setHint(datalist.get(0).data.cells.get(position).inputConfig.placeholder);
                }
            }
        }

        // Date-time rows format a stored value with the same date-and-time pattern in every
        // branch; getDateTimeSelect only decides what an empty cell shows.
        if (holder instanceof ViewHolder_datetime) {
            ((ViewHolder_datetime) holder).tvTitle.setTag(position);
            ((ViewHolder_datetime) holder).DateTimelayout.setTag(position);
            ((ViewHolder_datetime) holder).tvDateTime.setTag(position);
            ((ViewHolder_datetime) holder).DateTimelayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            ((ViewHolder_datetime) holder).tvDateTime.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });

            if (!datalist.get(0).data.cells.get(position).title.equals("")) {
                ((ViewHolder_datetime) holder).tvTitle.setVisibility(View.VISIBLE);
                ((ViewHolder_datetime) holder).tvTitle.setText(datalist.get(0).data.cells.get(position).title);
                if (datalist.get(0).data.cells.get(position).titleFont != null && datalist.get(0).data.cells.get(position).titleFont.size != 0) {
                    ((ViewHolder_datetime) holder).tvTitle.setTextSize(datalist.get(0).data.cells.get(position).titleFont.size);
                } else {
                    ((ViewHolder_datetime) holder).tvTitle.setTextSize(18);
                }
                if (datalist.get(0).data.cells.get(position).titleFont != null && !datalist.get(0).data.cells.get(position).titleFont.color.equals("")) {
                    ((ViewHolder_datetime) holder).tvTitle.setTextColor(Color.parseColor(datalist.get(0).data.cells.get(position).titleFont.color));
                } else {
                    ((ViewHolder_datetime) holder).tvTitle.setTextColor(Color.parseColor("#f0000000"));
                }
                if (datalist.get(0).data.cells.get(position).titleFont != null && datalist.get(0).data.cells.get(position).titleFont.alignment != null && !datalist.get(0).data.cells.get(position).titleFont.alignment.equals("")) {
                    if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("left")) {
                        ((ViewHolder_datetime) holder).tvTitle.setGravity(Gravity.LEFT);
                    } else if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("center")) {
                        ((ViewHolder_datetime) holder).tvTitle.setGravity(Gravity.CENTER);
                    } else if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("right")) {
                        ((ViewHolder_datetime) holder).tvTitle.setGravity(Gravity.RIGHT);
                    } else {
                        ((ViewHolder_datetime) holder).tvTitle.setGravity(Gravity.LEFT);
                    }
                } else {
                    ((ViewHolder_datetime) holder).tvTitle.setGravity(Gravity.LEFT);
                }
            } else {
                ((ViewHolder_datetime) holder).tvTitle.setVisibility(View.GONE);
            }

            if (!datalist.get(0).data.cells.get(position).textValue.equals("")) {
                // Here "NoSelect" changes nothing about how a stored value looks; both paths
                // produce the same pattern from the integer part before the point.
                if (!getDateTimeSelect.equals("NoSelect")) {
                    String[] split = datalist.get(0).data.cells.get(position).textValue.split("\\.");
                    String date = split[0];
                    Long longDate = Long.valueOf(date);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    try {
                        String d = sdf.format(longDate);
                        ((ViewHolder_datetime) holder).tvDateTime.setText(d);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String[] split = datalist.get(0).data.cells.get(position).textValue.split("\\.");
                    if (split.length < 2) {
                        Long longDate = Long.valueOf(datalist.get(0).data.cells.get(position).textValue);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        try {
                            String d = sdf.format(longDate);
                            ((ViewHolder_datetime) holder).tvDateTime.setText(d);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Long longDate = Long.valueOf(split[0]);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        try {
                            String d = sdf.format(longDate);
                            ((ViewHolder_datetime) holder).tvDateTime.setText(d);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // With no stored value the picked date-time string is shown, or the placeholder
                // when it is "NoSelect".
                if (!getDateTimeSelect.equals("NoSelect")) {
                    ((ViewHolder_datetime) holder).tvDateTime.setText(getDateTimeSelect);
                } else {
                    ((ViewHolder_datetime) holder).tvDateTime.setText("");
                    ((ViewHolder_datetime) holder).tvDateTime.setHint(datalist.get(0).data.cells.get(position).inputConfig.placeholder);
                }
            }
        }

        // Key-value rows show up to two key and value pairs from keyValueArray: entries 0 and 1
        // are the first key and value, entries 2 and 3 the second. The three layouts forward taps
        // to the caller.
        if (holder instanceof ViewHolder_keyvalue) {
            ((ViewHolder_keyvalue) holder).KeyValuelayout.setTag(position);
            ((ViewHolder_keyvalue) holder).KeyValuelayout1.setTag(position);
            ((ViewHolder_keyvalue) holder).KeyValuelayout2.setTag(position);
            ((ViewHolder_keyvalue) holder).tvKey1.setTag(position);
            ((ViewHolder_keyvalue) holder).tvValue1.setTag(position);
            ((ViewHolder_keyvalue) holder).tvKey2.setTag(position);
            ((ViewHolder_keyvalue) holder).tvValue2.setTag(position);
            ((ViewHolder_keyvalue) holder).KeyValuelayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            ((ViewHolder_keyvalue) holder).KeyValuelayout1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            ((ViewHolder_keyvalue) holder).KeyValuelayout2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });

            // The body reads fixed entries 0 to 3 rather than the loop index, so each pass repeats
            // the same work. keyValueArray needs at least four entries, or get throws, and an
            // empty array skips the body, leaving the views as the recycled holder last set them.
            for (int item = 0; item < datalist.get(0).data.cells.get(position).keyValueArray.size(); item++) {
                // An empty title hides its text view; all four entries need non-null titles, since
                // equals is called on each.
                if (datalist.get(0).data.cells.get(position).keyValueArray.get(0).title.equals("")) {
                    ((ViewHolder_keyvalue) holder).tvKey1.setVisibility(View.GONE);
                } else {
                    ((ViewHolder_keyvalue) holder).tvKey1.setVisibility(View.VISIBLE);
                }
                if (datalist.get(0).data.cells.get(position).keyValueArray.get(1).title.equals("")) {
                    ((ViewHolder_keyvalue) holder).tvValue1.setVisibility(View.GONE);
                } else {
                    ((ViewHolder_keyvalue) holder).tvValue1.setVisibility(View.VISIBLE);
                }
                if (datalist.get(0).data.cells.get(position).keyValueArray.get(2).title.equals("")) {
                    ((ViewHolder_keyvalue) holder).tvKey2.setVisibility(View.GONE);
                } else {
                    ((ViewHolder_keyvalue) holder).tvKey2.setVisibility(View.VISIBLE);
                }
                if (datalist.get(0).data.cells.get(position).keyValueArray.get(3).title.equals("")) {
                    ((ViewHolder_keyvalue) holder).tvValue2.setVisibility(View.GONE);
                } else {
                    ((ViewHolder_keyvalue) holder).tvValue2.setVisibility(View.VISIBLE);
                }

                // A shown entry uses its own colour, defaulting when null or empty, and its own
                // size applied as is, with no 18 sp fallback. A hidden entry is reset to blank
                // text, the default colour and 18 sp, so a recycled holder keeps no stale text.
                if (!datalist.get(0).data.cells.get(position).keyValueArray.get(0).title.equals("")) {

                    ((ViewHolder_keyvalue) holder).tvKey1.setText(datalist.get(0).data.cells.get(position).keyValueArray.get(0).title);
                    if (datalist.get(0).data.cells.get(position).keyValueArray.get(0).color != null && !datalist.get(0).data.cells.get(position).keyValueArray.get(0).color.equals("")) {
                        ((ViewHolder_keyvalue) holder).tvKey1.setTextColor(Color.parseColor(datalist.get(0).data.cells.get(position).keyValueArray.get(0).color));
                    } else {
                        ((ViewHolder_keyvalue) holder).tvKey1.setTextColor(Color.parseColor("#ff000000"));
                    }

                    ((ViewHolder_keyvalue) holder).tvKey1.setTextSize(datalist.get(0).data.cells.get(position).keyValueArray.get(0).size);
                } else {
                    ((ViewHolder_keyvalue) holder).tvKey1.setText("");
                    ((ViewHolder_keyvalue) holder).tvKey1.setTextColor(Color.parseColor("#ff000000"));
                    ((ViewHolder_keyvalue) holder).tvKey1.setTextSize(18);
                }

                if (!datalist.get(0).data.cells.get(position).keyValueArray.get(1).title.equals("")) {
                    ((ViewHolder_keyvalue) holder).tvValue1.setText(datalist.get(0).data.cells.get(position).keyValueArray.get(1).title);
                    if (datalist.get(0).data.cells.get(position).keyValueArray.get(1).color != null && !datalist.get(0).data.cells.get(position).keyValueArray.get(1).color.equals("")) {
                        ((ViewHolder_keyvalue) holder).tvValue1.setTextColor(Color.parseColor(datalist.get(0).data.cells.get(position).keyValueArray.get(1).color));
                    } else {
                        ((ViewHolder_keyvalue) holder).tvValue1.setTextColor(Color.parseColor("#ff000000"));
                    }

                    ((ViewHolder_keyvalue) holder).tvValue1.setTextSize(datalist.get(0).data.cells.get(position).keyValueArray.get(1).size);
                } else {
                    ((ViewHolder_keyvalue) holder).tvValue1.setText("");
                    ((ViewHolder_keyvalue) holder).tvValue1.setTextColor(Color.parseColor("#ff000000"));
                    ((ViewHolder_keyvalue) holder).tvValue1.setTextSize(18);
                }

                if (!datalist.get(0).data.cells.get(position).keyValueArray.get(2).title.equals("")) {
                    ((ViewHolder_keyvalue) holder).tvKey2.setText(datalist.get(0).data.cells.get(position).keyValueArray.get(2).title);
                    if (datalist.get(0).data.cells.get(position).keyValueArray.get(2).color != null && !datalist.get(0).data.cells.get(position).keyValueArray.get(2).color.equals("")) {
                        ((ViewHolder_keyvalue) holder).tvKey2.setTextColor(Color.parseColor(datalist.get(0).data.cells.get(position).keyValueArray.get(2).color));
                    } else {
                        ((ViewHolder_keyvalue) holder).tvKey2.setTextColor(Color.parseColor("#ff000000"));
                    }

                    ((ViewHolder_keyvalue) holder).tvKey2.setTextSize(datalist.get(0).data.cells.get(position).keyValueArray.get(2).size);
                } else {
                    ((ViewHolder_keyvalue) holder).tvKey2.setText("");
                    ((ViewHolder_keyvalue) holder).tvKey2.setTextColor(Color.parseColor("#ff000000"));
                    ((ViewHolder_keyvalue) holder).tvKey2.setTextSize(18);
                }

                if (!datalist.get(0).data.cells.get(position).keyValueArray.get(3).title.equals("")) {
                    ((ViewHolder_keyvalue) holder).tvValue2.setText(datalist.get(0).data.cells.get(position).keyValueArray.get(3).title);
                    if (datalist.get(0).data.cells.get(position).keyValueArray.get(3).color != null && !datalist.get(0).data.cells.get(position).keyValueArray.get(3).color.equals("")) {
                        ((ViewHolder_keyvalue) holder).tvValue2.setTextColor(Color.parseColor(datalist.get(0).data.cells.get(position).keyValueArray.get(3).color));
                    } else {
                        ((ViewHolder_keyvalue) holder).tvValue2.setTextColor(Color.parseColor("#ff000000"));
                    }

                    ((ViewHolder_keyvalue) holder).tvValue2.setTextSize(datalist.get(0).data.cells.get(position).keyValueArray.get(3).size);
                } else {
                    ((ViewHolder_keyvalue) holder).tvValue2.setText("");
                    ((ViewHolder_keyvalue) holder).tvValue2.setTextColor(Color.parseColor("#ff000000"));
                    ((ViewHolder_keyvalue) holder).tvValue2.setTextSize(18);
                }
            }
        }

        // Rows for cells typed "attachment" or "picture", which getItemType both routes here. Only
        // the first fileList entry is shown, so fileList must not be empty.
        if (holder instanceof ViewHolder_attachment) {
            ((ViewHolder_attachment) holder).Attachmentlayout.setTag(position);
            ((ViewHolder_attachment) holder).tvAttachment.setTag(position);
            ((ViewHolder_attachment) holder).imAttachment.setTag(position);
            ((ViewHolder_attachment) holder).Attachmentlayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            ((ViewHolder_attachment) holder).tvAttachment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            ((ViewHolder_attachment) holder).imAttachment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });

            // The file's title is shown, or its url when the title is empty; title must be
            // non-null.
            if (!datalist.get(0).data.cells.get(position).fileList.get(0).title.equals("")) {
                ((ViewHolder_attachment) holder).tvAttachment.setText(datalist.get(0).data.cells.get(position).fileList.get(0).title);
            } else {
                ((ViewHolder_attachment) holder).tvAttachment.setText(datalist.get(0).data.cells.get(position).fileList.get(0).url);
            }

            // Any cell reaching this branch that is not "attachment" is a "picture" cell, so its
            // url is loaded as an image; an empty url loads the launcher icon instead. fit and
            // centerCrop scale the image to the ImageView's size and crop whatever overflows.
            if (!datalist.get(0).data.cells.get(position).type.equals("attachment")) {
                RequestCreator request;
                if (!datalist.get(0).data.cells.get(position).fileList.get(0).url.equals("")) {
                    request = Picasso.get().load(datalist.get(0).data.cells.get(position).fileList.get(0).url);
                } else {
                    request = Picasso.get().load(R.mipmap.aar_ic_launcher);
                }
                request.fit();
                request.centerCrop();
                request.into(((ViewHolder_attachment) holder).imAttachment);
            } else {
                // The extension is the second point-separated part of the title, not the last:
                // "a.pdf" picks the pdf icon, but "a.v2.pdf" yields "v2" and gets the generic
                // icon. Matching is case-sensitive, so "A.PDF" also gets the generic icon, as does
                // a title with no point at all.
                String[] split = datalist.get(0).data.cells.get(position).fileList.get(0).title.split("\\.");
                if (split.length >= 2) {
                    if (split[1].equals("doc") || split[1].equals("docx")) {
                        ((ViewHolder_attachment) holder).imAttachment.setImageResource(R.drawable.aar_new_doc);
                    } else if (split[1].equals("ppt")) {
                        ((ViewHolder_attachment) holder).imAttachment.setImageResource(R.drawable.aar_new_ppt);
                    } else if (split[1].equals("pdf")) {
                        ((ViewHolder_attachment) holder).imAttachment.setImageResource(R.drawable.aar_new_pdf);
                    } else if (split[1].equals("xls") || split[1].equals("xlsx")) {
                        ((ViewHolder_attachment) holder).imAttachment.setImageResource(R.drawable.aar_new_xls);
                    } else {
                        ((ViewHolder_attachment) holder).imAttachment.setImageResource(R.mipmap.aar_store_icon_07);
                    }
                } else {
                    ((ViewHolder_attachment) holder).imAttachment.setImageResource(R.mipmap.aar_store_icon_07);
                }
            }
        }

        // Shows the first file's title, or its url, and always loads that url as an image, with
        // the launcher icon when the url is empty.
        if (holder instanceof ViewHolder_picture) {
            ((ViewHolder_picture) holder).picturelayout.setTag(position);
            ((ViewHolder_picture) holder).tvPictureName.setTag(position);
            ((ViewHolder_picture) holder).imPicture.setTag(position);
            ((ViewHolder_picture) holder).picturelayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            ((ViewHolder_picture) holder).tvPictureName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            ((ViewHolder_picture) holder).imPicture.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });

            if (!datalist.get(0).data.cells.get(position).fileList.get(0).title.equals("")) {
                ((ViewHolder_picture) holder).tvPictureName.setText(datalist.get(0).data.cells.get(position).fileList.get(0).title);
            } else {
                ((ViewHolder_picture) holder).tvPictureName.setText(datalist.get(0).data.cells.get(position).fileList.get(0).url);
            }

            RequestCreator request;
            if (!datalist.get(0).data.cells.get(position).fileList.get(0).url.equals("")) {
                request = Picasso.get().load(datalist.get(0).data.cells.get(position).fileList.get(0).url);
            } else {
                request = Picasso.get().load(R.mipmap.aar_ic_launcher);
            }
            request.fit();
            request.centerCrop();
            request.into(((ViewHolder_picture) holder).imPicture);
        }

        // Dynamic text-field rows draw count editable rows from dynamicField, each with a delete
        // icon; the add icon and the outer layout forward taps to the caller.
        if (holder instanceof ViewHolder_dynamictextfield) {
            ((ViewHolder_dynamictextfield) holder).dynamicTextFieldMainlayout.setTag(position);
            ((ViewHolder_dynamictextfield) holder).dynamicTextFieldlayout.setTag(position);
            ((ViewHolder_dynamictextfield) holder).tvTitle.setTag(position);
            ((ViewHolder_dynamictextfield) holder).imFieldNew.setTag(position);

            ((ViewHolder_dynamictextfield) holder).imFieldNew.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            ((ViewHolder_dynamictextfield) holder).dynamicTextFieldlayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            // Read-only cells hide the add icon, and the per-row delete icons are hidden below as
            // well.
            if (datalist.get(0).data.cells.get(position).isReadOnly) {
                ((ViewHolder_dynamictextfield) holder).imFieldNew.setVisibility(View.GONE);
            } else {
                ((ViewHolder_dynamictextfield) holder).imFieldNew.setVisibility(View.VISIBLE);
            }

            ((ViewHolder_dynamictextfield) holder).tvTitle.setText(datalist.get(0).data.cells.get(position).title);
            if (datalist.get(0).data.cells.get(position).titleFont != null && datalist.get(0).data.cells.get(position).titleFont.size != 0) {
                ((ViewHolder_dynamictextfield) holder).tvTitle.setTextSize(datalist.get(0).data.cells.get(position).titleFont.size);
            } else {
                ((ViewHolder_dynamictextfield) holder).tvTitle.setTextSize(18);
            }
            if (datalist.get(0).data.cells.get(position).titleFont != null && !datalist.get(0).data.cells.get(position).titleFont.color.equals("")) {
                ((ViewHolder_dynamictextfield) holder).tvTitle.setTextColor(Color.parseColor(datalist.get(0).data.cells.get(position).titleFont.color));
            } else {
                ((ViewHolder_dynamictextfield) holder).tvTitle.setTextColor(Color.parseColor("#f0000000"));
            }
            // count decides how many rows are drawn, and dynamicField must hold at least count
            // entries, or get(i) throws. Rows are rebuilt from scratch each bind, so old EditTexts
            // and their watchers are dropped with the removed views.
            if (datalist.get(0).data.cells.get(position).count != 0) {
                ((ViewHolder_dynamictextfield) holder).dynamicTextFieldMainlayout.removeAllViews();
                for (int i = 0; i < datalist.get(0).data.cells.get(position).count; i++) {
                    // Every bind gives each entry a new random UUID string, so entry ids change on
                    // every rebind rather than staying stable.
                    datalist.get(0).data.cells.get(position).dynamicField.get(i).id = UUID.randomUUID().toString();
                    ((ViewHolder_dynamictextfield) holder).newlayout = new LinearLayout(context);
                    ((ViewHolder_dynamictextfield) holder).newlayout.setOrientation(LinearLayout.VERTICAL);
                    ((ViewHolder_dynamictextfield) holder).newlayout.setTag(i);
                    ((ViewHolder_dynamictextfield) holder).newlayout.setId(i);
                    ((ViewHolder_dynamictextfield) holder).newEditlayout = new LinearLayout(context);
                    ((ViewHolder_dynamictextfield) holder).newEditlayout.setOrientation(LinearLayout.HORIZONTAL);
                    ((ViewHolder_dynamictextfield) holder).newEditlayout.setTag(i);
                    ((ViewHolder_dynamictextfield) holder).newEditlayout.setId(i);
                    ((ViewHolder_dynamictextfield) holder).newEditText = new EditText(context);
                    ((ViewHolder_dynamictextfield) holder).newEditText.setTag(i);
                    ((ViewHolder_dynamictextfield) holder).newEditText.setId(i);
                    ((ViewHolder_dynamictextfield) holder).newEditText.setBackgroundResource(R.drawable.aar_rounded_edittext);
                    ((ViewHolder_dynamictextfield) holder).newEditText.setPadding(10, 10, 10, 10);

                    // The watcher captures the row index and the cell position; after a delete the
                    // indexes shift, which is why deletion rebinds everything. String.valueOf
                    // turns a null name into the text "null", which the watcher then stores back
                    // as the name.
                    final int finalI = i;
                    TextWatcher watcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        // Writes the full current text into the entry's name on every change,
                        // including the initial setText below, which runs after the watcher has
                        // been added.
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            datalist.get(0).data.cells.get(position).dynamicField.get(finalI).name = String.valueOf(s);

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    };
                    ((ViewHolder_dynamictextfield) holder).newEditText.addTextChangedListener(watcher);
                    ((ViewHolder_dynamictextfield) holder).newEditText.setText(String.valueOf(datalist.get(0).data.cells.get(position).dynamicField.get(i).name));

                    // Read-only rows get TYPE_NULL and lose focusability so no keyboard appears;
                    // focusability is set from the same flag in both cases.
                    if (datalist.get(0).data.cells.get(position).isReadOnly) {
                        ((ViewHolder_dynamictextfield) holder).newEditText.setInputType(InputType.TYPE_NULL);
                    } else {
                        ((ViewHolder_dynamictextfield) holder).newEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    ((ViewHolder_dynamictextfield) holder).newEditText.setFocusable(!datalist.get(0).data.cells.get(position).isReadOnly);
                    ((ViewHolder_dynamictextfield) holder).newEditText.setFocusableInTouchMode(!datalist.get(0).data.cells.get(position).isReadOnly);


                    ((ViewHolder_dynamictextfield) holder).deleteItem = new ImageView(context);

                    ((ViewHolder_dynamictextfield) holder).deleteItem.setImageResource(R.mipmap.aar_icon_cancel_button_blue);
                    ((ViewHolder_dynamictextfield) holder).deleteItem.setTag(i);
                    ((ViewHolder_dynamictextfield) holder).deleteItem.setId(i);

                    ((ViewHolder_dynamictextfield) holder).newEditlayout.addView(((ViewHolder_dynamictextfield) holder).newEditText);
                    ((ViewHolder_dynamictextfield) holder).newEditlayout.addView(((ViewHolder_dynamictextfield) holder).deleteItem);

                    // The EditText takes weight 1 so it fills the width left after the delete
                    // icon, which has weight 0 and a fixed 25 dp square. Margins passed to
                    // setMargins are raw pixels, not dp.
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    param.weight = 1;

                    param.setMargins(10, 5, 10, 5);
                    LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(dp2px(25), dp2px(25));
                    imageParam.weight = 0;
                    imageParam.setMargins(10, 10, 20, 10);
                    ((ViewHolder_dynamictextfield) holder).newEditText.setLayoutParams(param);
                    ((ViewHolder_dynamictextfield) holder).deleteItem.setLayoutParams(imageParam);

                    ((ViewHolder_dynamictextfield) holder).newlayout.addView(((ViewHolder_dynamictextfield) holder).newEditlayout);

                    // Outer row params: full width, wrapped height and 10 px margins on each side.
                    LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    parameter.setMargins(10, 10, 10, 10);
                    ((ViewHolder_dynamictextfield) holder).newlayout.setLayoutParams(parameter);

                    ((ViewHolder_dynamictextfield) holder).dynamicTextFieldMainlayout.addView(((ViewHolder_dynamictextfield) holder).newlayout);
                    // The delete icon is hidden and unclickable for read-only cells; otherwise it
                    // removes this row's entry and rebinds the whole list.
                    if (datalist.get(0).data.cells.get(position).isReadOnly) {
                        ((ViewHolder_dynamictextfield) holder).deleteItem.setClickable(false);
                        ((ViewHolder_dynamictextfield) holder).deleteItem.setVisibility(View.GONE);
                    } else {
                        ((ViewHolder_dynamictextfield) holder).deleteItem.setClickable(true);
                        ((ViewHolder_dynamictextfield) holder).deleteItem.setVisibility(View.VISIBLE);
                        ((ViewHolder_dynamictextfield) holder).deleteItem.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteDynamicTextItem(position, finalI);
                            }
                        });
                    }
                }
            } else {
                ((ViewHolder_dynamictextfield) holder).dynamicTextFieldMainlayout.removeAllViews();
                // With count 0 the rows are cleared and dynamicField is replaced by an empty list,
                // discarding any entries it still held.
                datalist.get(0).data.cells.get(position).dynamicField = new ArrayList<>();
            }
        }

        // Dynamic text-area rows work like dynamic text-field rows, with wider left padding and no
        // margins on the EditText.
        if (holder instanceof ViewHolder_dynamictextarea) {
            ((ViewHolder_dynamictextarea) holder).dynamicTextArealayout.setTag(position);
            ((ViewHolder_dynamictextarea) holder).dynamicTextAreaMainlayout.setTag(position);
            ((ViewHolder_dynamictextarea) holder).tvTitle.setTag(position);
            ((ViewHolder_dynamictextarea) holder).imAreaNew.setTag(position);

            ((ViewHolder_dynamictextarea) holder).imAreaNew.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            ((ViewHolder_dynamictextarea) holder).dynamicTextArealayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            if (datalist.get(0).data.cells.get(position).isReadOnly) {
                ((ViewHolder_dynamictextarea) holder).imAreaNew.setVisibility(View.GONE);
            } else {
                ((ViewHolder_dynamictextarea) holder).imAreaNew.setVisibility(View.VISIBLE);
            }

            ((ViewHolder_dynamictextarea) holder).tvTitle.setText(datalist.get(0).data.cells.get(position).title);
            if (datalist.get(0).data.cells.get(position).titleFont != null && datalist.get(0).data.cells.get(position).titleFont.size != 0) {
                ((ViewHolder_dynamictextarea) holder).tvTitle.setTextSize(datalist.get(0).data.cells.get(position).titleFont.size);
            } else {
                ((ViewHolder_dynamictextarea) holder).tvTitle.setTextSize(18);
            }
            if (datalist.get(0).data.cells.get(position).titleFont != null && !datalist.get(0).data.cells.get(position).titleFont.color.equals("")) {
                ((ViewHolder_dynamictextarea) holder).tvTitle.setTextColor(Color.parseColor(datalist.get(0).data.cells.get(position).titleFont.color));
            } else {
                ((ViewHolder_dynamictextarea) holder).tvTitle.setTextColor(Color.parseColor("#f0000000"));
            }
            // As for text fields, dynamicField must hold at least count entries, and every bind
            // assigns fresh UUIDs.
            if (datalist.get(0).data.cells.get(position).count != 0) {
                ((ViewHolder_dynamictextarea) holder).dynamicTextAreaMainlayout.removeAllViews();
                for (int i = 0; i < datalist.get(0).data.cells.get(position).count; i++) {
                    datalist.get(0).data.cells.get(position).dynamicField.get(i).id = UUID.randomUUID().toString();
                    ((ViewHolder_dynamictextarea) holder).newlayout = new LinearLayout(context);
                    ((ViewHolder_dynamictextarea) holder).newlayout.setOrientation(LinearLayout.VERTICAL);
                    ((ViewHolder_dynamictextarea) holder).newlayout.setTag(i);
                    ((ViewHolder_dynamictextarea) holder).newlayout.setId(i);
                    ((ViewHolder_dynamictextarea) holder).newEditlayout = new LinearLayout(context);
                    ((ViewHolder_dynamictextarea) holder).newEditlayout.setOrientation(LinearLayout.HORIZONTAL);
                    ((ViewHolder_dynamictextarea) holder).newEditlayout.setTag(i);
                    ((ViewHolder_dynamictextarea) holder).newEditlayout.setId(i);
                    ((ViewHolder_dynamictextarea) holder).newEditText = new EditText(context);
                    ((ViewHolder_dynamictextarea) holder).newEditText.setTag(i);
                    ((ViewHolder_dynamictextarea) holder).newEditText.setId(i);
                    ((ViewHolder_dynamictextarea) holder).newEditText.setBackgroundResource(R.drawable.aar_rounded_edittext);
                    ((ViewHolder_dynamictextarea) holder).newEditText.setPadding(20, 10, 10, 10);

                    final int finalI = i;
                    TextWatcher watcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        // Unlike the text-field watcher, this one also replaces the entry's id
                        // with a new UUID on every change, so the id changes with each keystroke
                        // and with the initial setText.
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            datalist.get(0).data.cells.get(position).dynamicField.get(finalI).id = UUID.randomUUID().toString();
                            datalist.get(0).data.cells.get(position).dynamicField.get(finalI).name = String.valueOf(s);

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    };
                    ((ViewHolder_dynamictextarea) holder).newEditText.addTextChangedListener(watcher);
                    ((ViewHolder_dynamictextarea) holder).newEditText.setText(String.valueOf(datalist.get(0).data.cells.get(position).dynamicField.get(i).name));

                    if (datalist.get(0).data.cells.get(position).isReadOnly) {
                        ((ViewHolder_dynamictextarea) holder).newEditText.setInputType(InputType.TYPE_NULL);
                    } else {
                        ((ViewHolder_dynamictextarea) holder).newEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    ((ViewHolder_dynamictextarea) holder).newEditText.setFocusable(!datalist.get(0).data.cells.get(position).isReadOnly);
                    ((ViewHolder_dynamictextarea) holder).newEditText.setFocusableInTouchMode(!datalist.get(0).data.cells.get(position).isReadOnly);


                    ((ViewHolder_dynamictextarea) holder).deleteItem = new ImageView(context);

                    ((ViewHolder_dynamictextarea) holder).deleteItem.setImageResource(R.mipmap.aar_icon_cancel_button_blue);
                    ((ViewHolder_dynamictextarea) holder).deleteItem.setTag(i);
                    ((ViewHolder_dynamictextarea) holder).deleteItem.setId(i);

                    ((ViewHolder_dynamictextarea) holder).newEditlayout.addView(((ViewHolder_dynamictextarea) holder).newEditText);
                    ((ViewHolder_dynamictextarea) holder).newEditlayout.addView(((ViewHolder_dynamictextarea) holder).deleteItem);

                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    param.weight = 1;

                    LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(dp2px(25), dp2px(25));
                    imageParam.weight = 0;
                    imageParam.setMargins(10, 10, 20, 10);
                    ((ViewHolder_dynamictextarea) holder).newEditText.setLayoutParams(param);
                    ((ViewHolder_dynamictextarea) holder).deleteItem.setLayoutParams(imageParam);

                    ((ViewHolder_dynamictextarea) holder).newlayout.addView(((ViewHolder_dynamictextarea) holder).newEditlayout);

                    LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    parameter.setMargins(10, 10, 10, 10);
                    ((ViewHolder_dynamictextarea) holder).newlayout.setLayoutParams(parameter);

                    ((ViewHolder_dynamictextarea) holder).dynamicTextAreaMainlayout.addView(((ViewHolder_dynamictextarea) holder).newlayout);
                    if (datalist.get(0).data.cells.get(position).isReadOnly) {
                        ((ViewHolder_dynamictextarea) holder).deleteItem.setClickable(false);
                        ((ViewHolder_dynamictextarea) holder).deleteItem.setVisibility(View.GONE);
                    } else {
                        ((ViewHolder_dynamictextarea) holder).deleteItem.setClickable(true);
                        ((ViewHolder_dynamictextarea) holder).deleteItem.setVisibility(View.VISIBLE);
                        ((ViewHolder_dynamictextarea) holder).deleteItem.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteDynamicTextItem(position, finalI);
                            }
                        });
                    }
                }
            } else {
                ((ViewHolder_dynamictextarea) holder).dynamicTextAreaMainlayout.removeAllViews();
                // With count 0 the rows are removed and dynamicField becomes an empty list.
                datalist.get(0).data.cells.get(position).dynamicField = new ArrayList<>();
            }
        }

        // Single-selection rows show one chosen value as text; the adapter itself offers no
        // picker, and taps on the layout, value text and icon go to the caller's listener.
        if (holder instanceof ViewHolder_singleselection) {
            ((ViewHolder_singleselection) holder).tvTitle.setTag(position);
            ((ViewHolder_singleselection) holder).singleSelectionlayout.setTag(position);
            ((ViewHolder_singleselection) holder).tvsingleSelection.setTag(position);
            ((ViewHolder_singleselection) holder).imSingel.setTag(position);

            ((ViewHolder_singleselection) holder).singleSelectionlayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            ((ViewHolder_singleselection) holder).tvsingleSelection.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            ((ViewHolder_singleselection) holder).imSingel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });

            // The icon is hidden for read-only cells, but the layout and value text still forward
            // taps.
            if (datalist.get(0).data.cells.get(position).isReadOnly) {
                ((ViewHolder_singleselection) holder).imSingel.setVisibility(View.GONE);
            } else {
                ((ViewHolder_singleselection) holder).imSingel.setVisibility(View.VISIBLE);
            }

            if (!datalist.get(0).data.cells.get(position).title.equals("")) {
                ((ViewHolder_singleselection) holder).tvTitle.setVisibility(View.VISIBLE);
                ((ViewHolder_singleselection) holder).tvTitle.setText(datalist.get(0).data.cells.get(position).title);
                if (datalist.get(0).data.cells.get(position).titleFont != null && datalist.get(0).data.cells.get(position).titleFont.size != 0) {
                    ((ViewHolder_singleselection) holder).tvTitle.setTextSize(datalist.get(0).data.cells.get(position).titleFont.size);
                } else {
                    ((ViewHolder_singleselection) holder).tvTitle.setTextSize(18);
                }
                if (datalist.get(0).data.cells.get(position).titleFont != null && !datalist.get(0).data.cells.get(position).titleFont.color.equals("")) {
                    ((ViewHolder_singleselection) holder).tvTitle.setTextColor(Color.parseColor(datalist.get(0).data.cells.get(position).titleFont.color));
                } else {
                    ((ViewHolder_singleselection) holder).tvTitle.setTextColor(Color.parseColor("#f0000000"));
                }
                if (datalist.get(0).data.cells.get(position).titleFont != null && datalist.get(0).data.cells.get(position).titleFont.alignment != null && !datalist.get(0).data.cells.get(position).titleFont.alignment.equals("")) {
                    if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("left")) {
                        ((ViewHolder_singleselection) holder).tvTitle.setGravity(Gravity.LEFT);
                    } else if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("center")) {
                        ((ViewHolder_singleselection) holder).tvTitle.setGravity(Gravity.CENTER);
                    } else if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("right")) {
                        ((ViewHolder_singleselection) holder).tvTitle.setGravity(Gravity.RIGHT);
                    } else {
                        ((ViewHolder_singleselection) holder).tvTitle.setGravity(Gravity.LEFT);
                    }
                } else {
                    ((ViewHolder_singleselection) holder).tvTitle.setGravity(Gravity.LEFT);
                }
            } else {
                ((ViewHolder_singleselection) holder).tvTitle.setVisibility(View.GONE);
            }
            // Shows only the last entry of dynamicField: for names A and B the row reads B. With
            // no entries the value layout is hidden and actionTip is set as the hint.
            if (datalist.get(0).data.cells.get(position).dynamicField.size() != 0) {
                ((ViewHolder_singleselection) holder).singleSelectionlayout.setVisibility(View.VISIBLE);
                ((ViewHolder_singleselection) holder).tvsingleSelection.setText(datalist.get(0).data.cells.get(position).dynamicField.get(datalist.get(0).data.cells.get(position).dynamicField.size() - 1).name);
                // The value text reuses the title's size setting, with the same 18 sp fallback.
                if (datalist.get(0).data.cells.get(position).titleFont != null && datalist.get(0).data.cells.get(position).titleFont.size != 0) {
                    ((ViewHolder_singleselection) holder).tvsingleSelection.setTextSize(datalist.get(0).data.cells.get(position).titleFont.size);
                } else {
                    ((ViewHolder_singleselection) holder).tvsingleSelection.setTextSize(18);
                }
            } else {
                ((ViewHolder_singleselection) holder).singleSelectionlayout.setVisibility(View.GONE);
                ((ViewHolder_singleselection) holder).tvsingleSelection.setHint(datalist.get(0).data.cells.get(position).actionTip);
                ((ViewHolder_singleselection) holder).tvsingleSelection.setText("");
            }
        }

        // Multiple-selection rows show every chosen name joined in one text view, with taps
        // forwarded to the caller.
        if (holder instanceof ViewHolder_multipleselection) {
            ((ViewHolder_multipleselection) holder).tvTitle.setTag(position);
            ((ViewHolder_multipleselection) holder).multipleSelectionlayout.setTag(position);
            ((ViewHolder_multipleselection) holder).tvmultipleSelection.setTag(position);
            ((ViewHolder_multipleselection) holder).imMultipe.setTag(position);

            ((ViewHolder_multipleselection) holder).multipleSelectionlayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            ((ViewHolder_multipleselection) holder).tvmultipleSelection.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            ((ViewHolder_multipleselection) holder).imMultipe.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });

            if (datalist.get(0).data.cells.get(position).isReadOnly) {
                ((ViewHolder_multipleselection) holder).imMultipe.setVisibility(View.GONE);
            } else {
                ((ViewHolder_multipleselection) holder).imMultipe.setVisibility(View.VISIBLE);
            }

            if (!datalist.get(0).data.cells.get(position).title.equals("")) {
                ((ViewHolder_multipleselection) holder).tvTitle.setVisibility(View.VISIBLE);
                ((ViewHolder_multipleselection) holder).tvTitle.setText(datalist.get(0).data.cells.get(position).title);
                if (datalist.get(0).data.cells.get(position).titleFont != null && datalist.get(0).data.cells.get(position).titleFont.size != 0) {
                    ((ViewHolder_multipleselection) holder).tvTitle.setTextSize(datalist.get(0).data.cells.get(position).titleFont.size);
                } else {
                    ((ViewHolder_multipleselection) holder).tvTitle.setTextSize(18);
                }
                if (datalist.get(0).data.cells.get(position).titleFont != null && !datalist.get(0).data.cells.get(position).titleFont.color.equals("")) {
                    ((ViewHolder_multipleselection) holder).tvTitle.setTextColor(Color.parseColor(datalist.get(0).data.cells.get(position).titleFont.color));
                } else {
                    ((ViewHolder_multipleselection) holder).tvTitle.setTextColor(Color.parseColor("#f0000000"));
                }
                if (datalist.get(0).data.cells.get(position).titleFont != null && datalist.get(0).data.cells.get(position).titleFont.alignment != null && !datalist.get(0).data.cells.get(position).titleFont.alignment.equals("")) {
                    if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("left")) {
                        ((ViewHolder_multipleselection) holder).tvTitle.setGravity(Gravity.LEFT);
                    } else if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("center")) {
                        ((ViewHolder_multipleselection) holder).tvTitle.setGravity(Gravity.CENTER);
                    } else if (datalist.get(0).data.cells.get(position).titleFont.alignment.equals("right")) {
                        ((ViewHolder_multipleselection) holder).tvTitle.setGravity(Gravity.RIGHT);
                    } else {
                        ((ViewHolder_multipleselection) holder).tvTitle.setGravity(Gravity.LEFT);
                    }
                } else {
                    ((ViewHolder_multipleselection) holder).tvTitle.setGravity(Gravity.LEFT);
                }
            } else {
                ((ViewHolder_multipleselection) holder).tvTitle.setVisibility(View.GONE);
            }
            if (datalist.get(0).data.cells.get(position).dynamicField.size() != 0) {
                ((ViewHolder_multipleselection) holder).multipleSelectionlayout.setVisibility(View.VISIBLE);
                // Non-empty names are joined with commas and no spaces, skipping empty ones
                // without leaving a gap: A, "", B becomes "A,B". Each name must be non-null, since
                // equals is called on it.
                String finalstring = "";
                for (int i = 0; i < datalist.get(0).data.cells.get(position).dynamicField.size(); i++) {
                    if (!datalist.get(0).data.cells.get(position).dynamicField.get(i).name.equals("")) {
                        if (finalstring.equals("")) {
                            finalstring = finalstring + datalist.get(0).data.cells.get(position).dynamicField.get(i).name;
                        } else {
                            finalstring = finalstring +","+ datalist.get(0).data.cells.get(position).dynamicField.get(i).name;
                        }
                    }
                }

                ((ViewHolder_multipleselection) holder).tvmultipleSelection.setText(finalstring);
                // Like single selection, the value text reuses the title's size, falling back to
                // 18 sp.
                if (datalist.get(0).data.cells.get(position).titleFont != null && datalist.get(0).data.cells.get(position).titleFont.size != 0) {
                    ((ViewHolder_multipleselection) holder).tvmultipleSelection.setTextSize(datalist.get(0).data.cells.get(position).titleFont.size);
                } else {
                    ((ViewHolder_multipleselection) holder).tvmultipleSelection.setTextSize(18);
                }
            } else {
                ((ViewHolder_multipleselection) holder).multipleSelectionlayout.setVisibility(View.GONE);
                ((ViewHolder_multipleselection) holder).tvmultipleSelection.setHint(datalist.get(0).data.cells.get(position).actionTip);
                ((ViewHolder_multipleselection) holder).tvmultipleSelection.setText("");

            }

        }

        // Upload rows list every fileList entry with a thumbnail or type icon, its title and a
        // delete icon; tapping a row opens pictures in the in-app viewer or https attachments in
        // an external app.
        if (holder instanceof ViewHolder_dynamicUpload){
            ((ViewHolder_dynamicUpload)holder).dynamicUploadlayout.setTag(position);
            ((ViewHolder_dynamicUpload)holder).dynamicUploadMainlayout.setTag(position);
            ((ViewHolder_dynamicUpload)holder).tvTitle.setTag(position);
            ((ViewHolder_dynamicUpload)holder).imUploadNew.setTag(position);

            ((ViewHolder_dynamicUpload)holder).imUploadNew.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            ((ViewHolder_dynamicUpload)holder).dynamicUploadlayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });

            if (datalist.get(0).data.cells.get(position).isReadOnly) {
                ((ViewHolder_dynamicUpload)holder).imUploadNew.setVisibility(View.GONE);
            } else {
                ((ViewHolder_dynamicUpload)holder).imUploadNew.setVisibility(View.VISIBLE);
            }

            ((ViewHolder_dynamicUpload)holder).tvTitle.setText(datalist.get(0).data.cells.get(position).title);

            // An empty fileList just clears old rows; otherwise every row is rebuilt from fileList
            // on each bind.
            if (datalist.get(0).data.cells.get(position).fileList.size() != 0){
                ((ViewHolder_dynamicUpload)holder).dynamicUploadMainlayout.removeAllViews();
                for(int i=0;i<datalist.get(0).data.cells.get(position).fileList.size();i++) {
                    ((ViewHolder_dynamicUpload)holder).newlayout = new LinearLayout(context);
                    ((ViewHolder_dynamicUpload)holder).newlayout.setOrientation(LinearLayout.VERTICAL);
                    ((ViewHolder_dynamicUpload)holder).newlayout.setTag(i);
                    ((ViewHolder_dynamicUpload)holder).newlayout.setId(i);
                    ((ViewHolder_dynamicUpload)holder).newFilelayout = new LinearLayout(context);
                    ((ViewHolder_dynamicUpload)holder).newFilelayout.setOrientation(LinearLayout.HORIZONTAL);
                    ((ViewHolder_dynamicUpload)holder).newFilelayout.setTag(i);
                    ((ViewHolder_dynamicUpload)holder).newFilelayout.setId(i);

                    ((ViewHolder_dynamicUpload)holder).FilePhoto = new ImageView(context);
                    // Picture urls starting with "/storage" are decoded from the local file at
                    // full resolution, inSampleSize 1, on the calling thread; other urls go to
                    // Picasso. substring(0, 8) throws for urls shorter than eight characters.
                    if(datalist.get(0).data.cells.get(position).fileList.get(i).type.equals("picture")) {
                        if (datalist.get(0).data.cells.get(position).fileList.get(i).url.substring(0,8).equals("/storage")) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 1;
                            Bitmap mBitmap = BitmapFactory.decodeFile(datalist.get(0).data.cells.get(position).fileList.get(i).url, options);
                            ((ViewHolder_dynamicUpload) holder).FilePhoto.setImageBitmap(mBitmap);
                        } else {
                            Picasso.get().load(datalist.get(0).data.cells.get(position).fileList.get(i).url)
                                    .into(((ViewHolder_dynamicUpload) holder).FilePhoto);
                        }
                    } else if(datalist.get(0).data.cells.get(position).fileList.get(i).type.equals("attachment")){
                        // Attachments get an icon from the second point-separated part of the
                        // title, and jpg or png attachments are loaded from their url like
                        // pictures. Types other than "picture" and "attachment" leave the
                        // thumbnail empty.
                        String[] split = datalist.get(0).data.cells.get(position).fileList.get(i).title.split("\\.");
                        if (split.length < 2){
                            ((ViewHolder_dynamicUpload)holder).FilePhoto.setImageResource(R.mipmap.aar_store_icon_07);
                        }else{
                            if (split[1].equals("doc") || split[1].equals("docx")){
                                ((ViewHolder_dynamicUpload)holder).FilePhoto.setImageResource(R.drawable.aar_new_doc);
                            }
                            else if (split[1].equals("ppt")){
                                ((ViewHolder_dynamicUpload)holder).FilePhoto.setImageResource(R.drawable.aar_new_ppt);
                            }
                            else if (split[1].equals("pdf")){
                                ((ViewHolder_dynamicUpload)holder).FilePhoto.setImageResource(R.drawable.aar_new_pdf);
                            }
                            else if (split[1].equals("xls") || split[1].equals("xlsx")){
                                ((ViewHolder_dynamicUpload)holder).FilePhoto.setImageResource(R.drawable.aar_new_xls);
                            }
                            else if (split[1].equals("jpg") || split[1].equals("png")){
                                Picasso.get().load(datalist.get(0).data.cells.get(position).fileList.get(i).url)
                                        .into(((ViewHolder_dynamicUpload) holder).FilePhoto);
                            }
                            else{
                                ((ViewHolder_dynamicUpload)holder).FilePhoto.setImageResource(R.mipmap.aar_store_icon_07);
                            }
                        }
                    }

                    ((ViewHolder_dynamicUpload)holder).FilePhoto.setTag(i);
                    ((ViewHolder_dynamicUpload)holder).FilePhoto.setId(i);

                    ((ViewHolder_dynamicUpload)holder).newTextTitle = new TextView(context);
                    ((ViewHolder_dynamicUpload)holder).newTextTitle.setText(datalist.get(0).data.cells.get(position).fileList.get(i).title);
                    ((ViewHolder_dynamicUpload)holder).newTextTitle.setTextSize(18);
                    ((ViewHolder_dynamicUpload)holder).newTextTitle.setGravity(Gravity.LEFT | Gravity.BOTTOM);
                    ((ViewHolder_dynamicUpload)holder).newTextTitle.setTextColor(Color.parseColor("#4C97F7"));
                    ((ViewHolder_dynamicUpload)holder).newTextTitle.setTag(i);
                    ((ViewHolder_dynamicUpload)holder).newTextTitle.setId(i);

                    ((ViewHolder_dynamicUpload)holder).deleteItem = new ImageView(context);
                    ((ViewHolder_dynamicUpload)holder).deleteItem.setImageResource(R.mipmap.aar_icon_cancel_button_blue);
                    ((ViewHolder_dynamicUpload)holder).deleteItem.setTag(i);
                    ((ViewHolder_dynamicUpload)holder).deleteItem.setId(i);

                    ((ViewHolder_dynamicUpload) holder).newFilelayout.addView( ((ViewHolder_dynamicUpload)holder).FilePhoto);
                    ((ViewHolder_dynamicUpload) holder).newFilelayout.addView( ((ViewHolder_dynamicUpload)holder).newTextTitle);
                    ((ViewHolder_dynamicUpload) holder).newFilelayout.addView( ((ViewHolder_dynamicUpload)holder).deleteItem);
                    ((ViewHolder_dynamicUpload) holder).newFilelayout.setGravity(Gravity.LEFT | Gravity.BOTTOM);

                    // The title takes the remaining width with weight 1, while the 50 dp thumbnail
                    // and the 25 dp delete icon keep fixed square sizes.
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    param.weight = 1;
                    LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(dp2px(25), dp2px(25));
                    imageParam.weight = 0;
                    imageParam.setMargins(10,10,20,10);
                    LinearLayout.LayoutParams imageParam2 = new LinearLayout.LayoutParams(dp2px(50), dp2px(50));
                    imageParam2.weight = 0;
                    imageParam2.setMargins(20,10,10,10);
                    ((ViewHolder_dynamicUpload)holder).newTextTitle.setLayoutParams(param);
                    ((ViewHolder_dynamicUpload)holder).FilePhoto.setLayoutParams(imageParam2);
                    ((ViewHolder_dynamicUpload)holder).deleteItem.setLayoutParams(imageParam);

                    ((ViewHolder_dynamicUpload) holder).newlayout.addView( ((ViewHolder_dynamicUpload)holder).newFilelayout);
                    LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    parameter.setMargins(10,10,10,10);
                    ((ViewHolder_dynamicUpload)holder).newlayout.setLayoutParams(parameter);

                    ((ViewHolder_dynamicUpload)holder).dynamicUploadMainlayout.addView(((ViewHolder_dynamicUpload)holder).newlayout);

                    // finalI is the row's index in fileList, captured by the delete and open
                    // listeners below.
                    final int finalI = i;

                    // Read-only cells hide the delete icon; otherwise it removes this file from
                    // fileList and rebinds the list.
                    if (datalist.get(0).data.cells.get(position).isReadOnly) {
                        ((ViewHolder_dynamicUpload)holder).deleteItem.setClickable(false);
                        ((ViewHolder_dynamicUpload)holder).deleteItem.setVisibility(View.GONE);
                    } else {
                        ((ViewHolder_dynamicUpload)holder).deleteItem.setClickable(true);
                        ((ViewHolder_dynamicUpload)holder).deleteItem.setVisibility(View.VISIBLE);
                        ((ViewHolder_dynamicUpload)holder).deleteItem.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteDynamicFileList(position,finalI);
                            }
                        });
                    }

                    ((ViewHolder_dynamicUpload)holder).newlayout.setOnClickListener(new OnClickListener() {
                        // Reads fileList at tap time through the captured index, so it depends on
                        // the rebind after any delete to keep that index current.
                        @Override
                        public void onClick(View v) {
                            Intent intent = null;
                            // For a picture, builds a url list with the tapped one first, then
                            // every other picture whose url differs, in fileList order: for
                            // pictures a, b, c with b tapped, the list is b, a, c. Other pictures
                            // sharing the tapped url are left out.
                            if (datalist.get(0).data.cells.get(position).fileList.get(finalI).type.equals("picture")){
                                ArrayList imageUrl = new ArrayList<>();
                                imageUrl.add(datalist.get(0).data.cells.get(position).fileList.get(finalI).url);
                                for (int j=0;j<datalist.get(0).data.cells.get(position).fileList.size();j++){
                                    if (datalist.get(0).data.cells.get(position).fileList.get(j).type.equals("picture") && !datalist.get(0).data.cells.get(position).fileList.get(j).url.equals(datalist.get(0).data.cells.get(position).fileList.get(finalI).url)){
                                        imageUrl.add(datalist.get(0).data.cells.get(position).fileList.get(j).url);
                                    }
                                }
                                // Opens the in-app photo viewer with the url list under the
                                // "imageUrl" extra.
                                intent = new Intent(context, DynamicPhotoViewDisplay.class);
                                intent.putParcelableArrayListExtra("imageUrl",imageUrl);
                            }
                            else {
                                // only https attachments are opened externally
                                if (!datalist.get(0).data.cells.get(position).fileList.get(finalI).type.equals("attachment")
                                        || !datalist.get(0).data.cells.get(position).fileList.get(finalI).url.substring(0,5).equals("https")) {
                                    // Returns without starting anything for entries that are
                                    // neither pictures nor https attachments; substring(0, 5)
                                    // throws on urls shorter than five characters.
                                    return;
                                }
                                // Hands the https url to whatever installed app handles
                                // ACTION_VIEW for it.
                                Uri uri = Uri.parse(datalist.get(0).data.cells.get(position).fileList.get(finalI).url);
                                intent = new Intent(Intent.ACTION_VIEW, uri);
                            }
                            context.startActivity(intent);
                        }
                    });
            }


            }else{
                ((ViewHolder_dynamicUpload)holder).dynamicUploadMainlayout.removeAllViews();
            }



        }
    }

    /**
     * Inflates the layout for the view type from getItemType, with attachToRoot false because
     * RecyclerView adds the view itself, and falls back to the label layout for unknown types.
     * Text-field and text-area holders each get their own watcher, created once here and
     * retargeted on every bind. The root view's click listener set at the end is this adapter's
     * empty onClick, which onBindViewHolder later replaces.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        RecyclerView.ViewHolder holder;
        if (viewType == Item_TYPE.ITEM_TYPE_LABEL.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.aar_dynamicform_label_layout, parent, false);
            holder = new ViewHolder_label(view);
        } else if (viewType == Item_TYPE.ITEM_TYPE_TEXTFIELD.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.aar_dynamicform_textfield_layout, parent, false);
            holder = new ViewHolder_textField(view, new FieldEditTextListener());
        } else if (viewType == Item_TYPE.ITEM_TYPE_TEXTAREA.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.aar_dynamicform_textarea_layout, parent, false);
            holder = new ViewHolder_textArea(view, new AreaEditTextListener());
        } else if (viewType == Item_TYPE.ITEM_TYPE_RADIO.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.aar_dynamicform_radio_layout, parent, false);
            holder = new ViewHolder_radio(view);
        } else if (viewType == Item_TYPE.ITEM_TYPE_CHECKBOX.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.aar_dynamicform_checkbox_layout, parent, false);
            holder = new ViewHolder_checkbox(view);
        } else if (viewType == Item_TYPE.ITEM_TYPE_DATE.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.aar_dynamicform_date_layout, parent, false);
            holder = new ViewHolder_date(view);
        } else if (viewType == Item_TYPE.ITEM_TYPE_TIME.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.aar_dynamicform_time_layout, parent, false);
            holder = new ViewHolder_time(view);
        } else if (viewType == Item_TYPE.ITEM_TYPE_DATETIME.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.aar_dynamicform_datetime_layout, parent, false);
            holder = new ViewHolder_datetime(view);
        } else if (viewType == Item_TYPE.ITEM_TYPE_KEYVALUE.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.aar_dynamicform_keyvalue_layout, parent, false);
            holder = new ViewHolder_keyvalue(view);
        } else if (viewType == Item_TYPE.ITEM_TYPE_ATTACHMENT.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.aar_dynamicform_attachment_layout, parent, false);
            holder = new ViewHolder_attachment(view);
        } else if (viewType == Item_TYPE.ITEM_TYPE_PICTURE.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.aar_dynamicform_picture_layout, parent, false);
            holder = new ViewHolder_picture(view);
        } else if (viewType == Item_TYPE.ITEM_TYPE_DYNAMICTEXTFIELD.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.aar_dynamicform_dynamictextfield_layout, parent, false);
            holder = new ViewHolder_dynamictextfield(view);
        } else if (viewType == Item_TYPE.ITEM_TYPE_DYNAMICTEXTAREA.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.aar_dynamicform_dynamictextarea_layout, parent, false);
            holder = new ViewHolder_dynamictextarea(view);
        } else if (viewType == Item_TYPE.ITEM_TYPE_SINGLESELECTION.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.aar_dynamicform_singleselection_layout, parent, false);
            holder = new ViewHolder_singleselection(view);
        }else if (viewType == Item_TYPE.ITEM_TYPE_MULTIPLESELECTION.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.aar_dynamicform_multipleselection_layout, parent, false);
            holder = new ViewHolder_multipleselection(view);
        } else if (viewType == Item_TYPE.ITEM_TYPE_UPLOAD.ordinal()){
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.aar_dynamicform_upload_layout, parent, false);
            holder = new ViewHolder_dynamicUpload(view);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.aar_dynamicform_label_layout, parent, false);
            holder = new ViewHolder_label(view);
        }
        //itemClick
        view.setOnClickListener(this);
        return holder;
    }

    /**
     * Holder for label rows, also used as the fallback for types onCreateViewHolder does not
     * recognise.
     */
    public class ViewHolder_label extends RecyclerView.ViewHolder {
        public TextView tvLabel;
        public LinearLayout Labellayout;

        public ViewHolder_label(View itemView) {
            super(itemView);
            tvLabel = itemView.findViewById(R.id.tvLabel);         //Type:label
            Labellayout = itemView.findViewById(R.id.Labellayout);
        }
    }

    /**
     * The watcher is attached once here and never removed; binding only changes which cell it
     * writes to.
     */
    public class ViewHolder_textField extends RecyclerView.ViewHolder {
        public EditText etTextField;
        public TextView tvTextField;
        public LinearLayout TextFieldlayout;
        public FieldEditTextListener editTextListener;

        public ViewHolder_textField(View itemView, FieldEditTextListener editTextListener) {
            super(itemView);
            etTextField = itemView.findViewById(R.id.etTextField);
            tvTextField = itemView.findViewById(R.id.tvTextField);
            TextFieldlayout = itemView.findViewById(R.id.TextFieldlayout);

            this.editTextListener = editTextListener;
            etTextField.addTextChangedListener(editTextListener);
        }
    }

    /**
     * One instance per text-field holder; it copies every text change into textValue of the cell
     * at position. position starts at 0, so a change before the first updatePosition would go to
     * cell 0.
     */
    public class FieldEditTextListener implements TextWatcher {
        public int position;

        /**
         * Private, so only the adapter creates these watchers, each paired with one holder.
         */
        private FieldEditTextListener() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Called for every change, including the programmatic setText during bind, which is why
         * the position must be set first.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            datalist.get(0).data.cells.get(position).textValue = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        /**
         * Must be called during bind before setText, so the echo write targets the newly bound
         * cell.
         */
        public void updatePosition(int position) {
            this.position = position;
        }
    }


    public class ViewHolder_textArea extends RecyclerView.ViewHolder {
        public EditText etTextArea;
        public TextView tvTextArea;
        public LinearLayout TextArealayout;
        public AreaEditTextListener editTextListener;

        public ViewHolder_textArea(View itemView, AreaEditTextListener editTextListener) {
            super(itemView);
            etTextArea = itemView.findViewById(R.id.etTextArea);
            tvTextArea = itemView.findViewById(R.id.tvTextArea);
            TextArealayout = itemView.findViewById(R.id.TextArealayout);

            this.editTextListener = editTextListener;
            etTextArea.addTextChangedListener(editTextListener);
        }
    }

    /**
     * Same behaviour as the text-field watcher, one instance per text-area holder, writing into
     * textValue of the cell at position.
     */
    public class AreaEditTextListener implements TextWatcher {
        public int position;

        private AreaEditTextListener() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            datalist.get(0).data.cells.get(position).textValue = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        public void updatePosition(int position) {
            this.position = position;
        }
    }


    /**
     * newRadio only points at the most recently created button; the group holds all of them, and
     * they are rebuilt on each bind.
     */
    public class ViewHolder_radio extends RecyclerView.ViewHolder {
        //        radiogroup、radiobutton
        public RadioGroup singleChoiceGroup;
        public TextView tvtitle;               // REQUEST_TYPE:radio
        public RadioButton newRadio = null;
        public LinearLayout SingleChoice_layout;
        public LinearLayout SingleChoicelayout;

        public ViewHolder_radio(View itemView) {
            super(itemView);
            SingleChoice_layout = itemView.findViewById(R.id.SingleChoice_layout);
            SingleChoicelayout = itemView.findViewById(R.id.SingleChoicelayout);
            tvtitle = itemView.findViewById(R.id.tvtitle);
            singleChoiceGroup = itemView.findViewById(R.id.singleChoiceGroup);

        }
    }

    /**
     * newCkeckbox only points at the latest CheckBox made during bind; CheckboxGrouplayout holds
     * all of them.
     */
    public class ViewHolder_checkbox extends RecyclerView.ViewHolder {
        //        Checkbox
        public CheckBox newCkeckbox = null;
        public TextView tvTitle;               // REQUEST_TYPE:checkbox
        public LinearLayout Checkboxlayout;
        public LinearLayout CheckboxGrouplayout;

        public ViewHolder_checkbox(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            Checkboxlayout = itemView.findViewById(R.id.Checkboxlayout);
            CheckboxGrouplayout = itemView.findViewById(R.id.CheckboxGrouplayout);
        }
    }

    /**
     * Holder for date rows; tvDate shows the formatted value, the picked string or the placeholder
     * hint.
     */
    public class ViewHolder_date extends RecyclerView.ViewHolder {
        public TextView tvTitle;               // REQUEST_TYPE:date
        public TextView tvDate;
        public LinearLayout Datelayout;

        public ViewHolder_date(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvDate = itemView.findViewById(R.id.tvDate);
            Datelayout = itemView.findViewById(R.id.Datelayout);
        }
    }

    public class ViewHolder_time extends RecyclerView.ViewHolder {
        public TextView tvTitle;               // REQUEST_TYPE:time
        public TextView tvTime;
        public LinearLayout Timelayout;

        public ViewHolder_time(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvTime = itemView.findViewById(R.id.tvTime);
            Timelayout = itemView.findViewById(R.id.Timelayout);
        }
    }

    public class ViewHolder_datetime extends RecyclerView.ViewHolder {
        public TextView tvTitle;                //REQUEST_TYPE:datetime
        public TextView tvDateTime;
        public LinearLayout DateTimelayout;

        public ViewHolder_datetime(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvDateTime = itemView.findViewById(R.id.tvDateTime);
            DateTimelayout = itemView.findViewById(R.id.DateTimelayout);
        }
    }


    /**
     * Four text views for two key and value pairs, plus three layouts that forward taps to the
     * caller.
     */
    public class ViewHolder_keyvalue extends RecyclerView.ViewHolder {
        public TextView tvKey1;                //REQUEST_TYPE:KeyValue
        public TextView tvValue1;
        public TextView tvKey2;
        public TextView tvValue2;
        public LinearLayout KeyValuelayout;
        public LinearLayout KeyValuelayout1;
        public LinearLayout KeyValuelayout2;

        public ViewHolder_keyvalue(View itemView) {
            super(itemView);
            tvKey1 = itemView.findViewById(R.id.tvKey1);
            tvValue1 = itemView.findViewById(R.id.tvValue1);
            tvKey2 = itemView.findViewById(R.id.tvKey2);
            tvValue2 = itemView.findViewById(R.id.tvValue2);
            KeyValuelayout = itemView.findViewById(R.id.KeyValuelayout);
            KeyValuelayout1 = itemView.findViewById(R.id.KeyValuelayout1);
            KeyValuelayout2 = itemView.findViewById(R.id.KeyValuelayout2);
        }

    }

    public class ViewHolder_attachment extends RecyclerView.ViewHolder {
        public TextView tvAttachment;                //REQUEST_TYPE:Attachment
        public LinearLayout Attachmentlayout;
        public ImageView imAttachment;

        public ViewHolder_attachment(View itemView) {
            super(itemView);
            tvAttachment = itemView.findViewById(R.id.tvAttachment);
            Attachmentlayout = itemView.findViewById(R.id.Attachmentlayout);
            imAttachment = itemView.findViewById(R.id.imAttachment);
        }
    }

    public class ViewHolder_picture extends RecyclerView.ViewHolder {
        public TextView tvPictureName;                //REQUEST_TYPE:picture
        public ImageView imPicture;
        public LinearLayout picturelayout;

        public ViewHolder_picture(View itemView) {
            super(itemView);
            tvPictureName = itemView.findViewById(R.id.tvPictureName);
            imPicture = itemView.findViewById(R.id.imPicture);
            picturelayout = itemView.findViewById(R.id.picturelayout);
        }
    }


    /**
     * The new* and deleteItem fields are scratch references overwritten on every loop pass during
     * bind, so afterwards they refer only to the last row.
     */
    public class ViewHolder_dynamictextfield extends RecyclerView.ViewHolder {
        //        動態多個TextField
        public EditText newEditText = null;
        public TextView newText = null;
        public ImageView deleteItem = null;
        public LinearLayout newlayout = null;
        public LinearLayout newEditlayout = null;
        public TextView tvTitle;                //REQUEST_TYPE:dynamicTextField
        public ImageView imFieldNew;
        public LinearLayout dynamicTextFieldlayout;
        public LinearLayout dynamicTextFieldMainlayout;

        public ViewHolder_dynamictextfield(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            imFieldNew = itemView.findViewById(R.id.imFieldNew);
            dynamicTextFieldlayout = itemView.findViewById(R.id.dynamicTextFieldlayout);
            dynamicTextFieldMainlayout = itemView.findViewById(R.id.dynamicTextFieldMainlayout);

        }
    }

    /**
     * As for dynamic text fields, the new* and deleteItem fields hold only the last row built
     * during bind.
     */
    public class ViewHolder_dynamictextarea extends RecyclerView.ViewHolder {
        //        動態多個textarea
        public EditText newEditText = null;
        public TextView newText = null;
        public ImageView deleteItem = null;
        public LinearLayout newlayout = null;
        public LinearLayout newEditlayout = null;
        public TextView tvTitle;                //REQUEST_TYPE:dynamicTextArea
        public ImageView imAreaNew;
        public LinearLayout dynamicTextArealayout;
        public LinearLayout dynamicTextAreaMainlayout;

        public ViewHolder_dynamictextarea(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            imAreaNew = itemView.findViewById(R.id.imAreaNew);
            dynamicTextArealayout = itemView.findViewById(R.id.dynamicTextArealayout);
            dynamicTextAreaMainlayout = itemView.findViewById(R.id.dynamicTextAreaMainlayout);

        }
    }

    /**
     * Holder for single-selection rows; imSingel is hidden for read-only cells.
     */
    public class ViewHolder_singleselection extends RecyclerView.ViewHolder {
        //        单选（选项）
        public TextView tvTitle;                //REQUEST_TYPE:singleSelection
        public TextView tvsingleSelection;
        public LinearLayout singleSelectionlayout;
        public ImageView imSingel;

        public ViewHolder_singleselection(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvsingleSelection = itemView.findViewById(R.id.tvsingleSelection);
            singleSelectionlayout = itemView.findViewById(R.id.singleSelectionlayout);
            imSingel = itemView.findViewById(R.id.imSingel);

        }
    }

    /**
     * Holder for multiple-selection rows; imMultipe is hidden for read-only cells.
     */
    public class ViewHolder_multipleselection extends RecyclerView.ViewHolder {
        //        多选（选项）
        public TextView tvTitle;                //REQUEST_TYPE:multipleSelection
        public TextView tvmultipleSelection;
        public LinearLayout multipleSelectionlayout;
        public ImageView imMultipe;

        public ViewHolder_multipleselection(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvmultipleSelection = itemView.findViewById(R.id.tvmultipleSelection);
            multipleSelectionlayout = itemView.findViewById(R.id.multipleSelectionlayout);
            imMultipe = itemView.findViewById(R.id.imMultipe);

        }
    }

    /**
     * FilePhoto, newTextTitle, deleteItem, newlayout and newFilelayout are overwritten per file
     * during bind and afterwards refer only to the last file's row.
     */
    public class ViewHolder_dynamicUpload extends RecyclerView.ViewHolder {
        public TextView tvTitle;                //REQUEST_TYPE:upload
        public ImageView imUploadNew;
        public LinearLayout dynamicUploadlayout;
        public LinearLayout dynamicUploadMainlayout;

        public TextView newText = null;
        public ImageView FilePhoto = null;
        public TextView newTextTitle = null;
        public ImageView deleteItem = null;
        public LinearLayout newlayout = null;
        public LinearLayout newFilelayout = null;


        public ViewHolder_dynamicUpload(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            imUploadNew = itemView.findViewById(R.id.imUploadNew);
            dynamicUploadlayout = itemView.findViewById(R.id.dynamicUploadlayout);
            dynamicUploadMainlayout = itemView.findViewById(R.id.dynamicUploadMainlayout);
        }
    }

    /**
     * Rebinds every row; the delete helpers use it because rows capture their indexes in
     * listeners.
     */
    public void notifyDataChange(){
        notifyDataSetChanged();
    }

    /**
     * Stores the picked date-time and rebinds all rows, so every date-time cell with an empty
     * value shows it.
     */
    public void DateTimenotifyDataChange(String DateTimeselectedDate) {
        this.getDateTimeSelect = DateTimeselectedDate;
        notifyDataSetChanged();
    }

    /**
     * Stores the picked date and rebinds; date cells switch to the date-and-time pattern once this
     * is anything other than "NoSelect".
     */
    public void DatenotifyDataChange(String DateselectedDate) {
        this.getDateSelect = DateselectedDate;
        notifyDataSetChanged();
    }

    /**
     * Stores the picked time and rebinds; time cells with a stored value switch to the
     * date-and-time pattern unless this is "NoSelect".
     */
    public void TimenotifyDataChange(String TimeselectedDate) {
        this.getTimeSelect = TimeselectedDate;
        notifyDataSetChanged();
    }


    /**
     * Target of the root view listener set in onCreateViewHolder; it does nothing, and bind
     * replaces that listener.
     */
    @Override
    public void onClick(View view) {

    }
    /**
     * Does nothing; radio groups get their own anonymous listeners during bind instead.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
    }


    // 更新添加Item
    public void updateReceiptsList(ArrayList<FPCDynamicFormJSON> updateinAndOutcomeList){
        // Appends forms to the shared list, but only datalist.get(0) is displayed, so the rows
        // change only when the list was empty before.
        datalist.addAll(updateinAndOutcomeList);
        notifyDataSetChanged();
    }

    // 刷新整个list
    public void refreshList(ArrayList<FPCDynamicFormJSON> inAndOutcomeList){
        // Empties the shared list before copying, so passing the adapter's own list object leaves
        // it empty.
        datalist.clear();
        datalist.addAll(inAndOutcomeList);
        notifyDataSetChanged();
    }

    /**
     * Maps the exact, case-sensitive type string to an ordinal; "attachment" and "picture" share
     * one view type and any unknown string renders as a label. type must be non-null, since equals
     * is called on it.
     */
    public int getItemType(int position){
        DynamicFormListAdapter.Item_TYPE item_type;
        if (datalist.get(0).data.cells.get(position).type.equals("label")) {
            item_type = Item_TYPE.ITEM_TYPE_LABEL;
        } else if (datalist.get(0).data.cells.get(position).type.equals("textField")) {
            item_type = Item_TYPE.ITEM_TYPE_TEXTFIELD;
        } else if (datalist.get(0).data.cells.get(position).type.equals("textArea")) {
            item_type = Item_TYPE.ITEM_TYPE_TEXTAREA;
        } else if (datalist.get(0).data.cells.get(position).type.equals("radio")) {
            item_type = Item_TYPE.ITEM_TYPE_RADIO;
        } else if (datalist.get(0).data.cells.get(position).type.equals("checkbox")) {
            item_type = Item_TYPE.ITEM_TYPE_CHECKBOX;
        } else if (datalist.get(0).data.cells.get(position).type.equals("date")) {
            item_type = Item_TYPE.ITEM_TYPE_DATE;
        } else if (datalist.get(0).data.cells.get(position).type.equals("time")) {
            item_type = Item_TYPE.ITEM_TYPE_TIME;
        } else if (datalist.get(0).data.cells.get(position).type.equals("dateTime")) {
            item_type = Item_TYPE.ITEM_TYPE_DATETIME;
        } else if (datalist.get(0).data.cells.get(position).type.equals("keyValue")) {
            item_type = Item_TYPE.ITEM_TYPE_KEYVALUE;
        } else if (datalist.get(0).data.cells.get(position).type.equals("attachment") || datalist.get(0).data.cells.get(position).type.equals("picture")) {
            item_type = Item_TYPE.ITEM_TYPE_ATTACHMENT;
        } else if (datalist.get(0).data.cells.get(position).type.equals("dynamicTextField")) {
            item_type = Item_TYPE.ITEM_TYPE_DYNAMICTEXTFIELD;
        } else if (datalist.get(0).data.cells.get(position).type.equals("dynamicTextArea")) {
            item_type = Item_TYPE.ITEM_TYPE_DYNAMICTEXTAREA;
        } else if (datalist.get(0).data.cells.get(position).type.equals("singleSelection")) {
            item_type = Item_TYPE.ITEM_TYPE_SINGLESELECTION;
        } else if (datalist.get(0).data.cells.get(position).type.equals("multipleSelection")) {
            item_type = Item_TYPE.ITEM_TYPE_MULTIPLESELECTION;
        } else if (datalist.get(0).data.cells.get(position).type.equals("upload")) {
            item_type = Item_TYPE.ITEM_TYPE_UPLOAD;
        } else {
            item_type = Item_TYPE.ITEM_TYPE_LABEL;
        }
        int typeId = item_type.ordinal();
        return typeId;
    }

    //--------------------------------------------Dynamic 刪除------------------------------------------------------

    /**
     *  Delete    动态删除TextField
     */
    private void deleteDynamicTextItem(int largerlayoutPosition,int layoutPosition) {
        // Removes entry layoutPosition and decrements count, keeping count equal to the number of
        // drawn rows: with count 3, deleting index 1 leaves entries 0 and 2 as the new 0 and 1 and
        // count 2. An empty list skips removal, and an index at or beyond size throws.
        if (datalist.get(0).data.cells.get(largerlayoutPosition).dynamicField.size() > 0) {
            datalist.get(0).data.cells.get(largerlayoutPosition).dynamicField.remove(layoutPosition);
            datalist.get(0).data.cells.get(largerlayoutPosition).count = datalist.get(0).data.cells.get(largerlayoutPosition).count -1;
        }
        // A full rebind is needed so each row's watcher and delete listener capture the shifted
        // indexes.
        notifyDataChange();
    }

    private void deleteDynamicFileList(int largerlayoutPosition,int layoutPosition) {
        // Removes one file by index; upload rows have no count to adjust because they draw
        // fileList.size rows.
        if (datalist.get(0).data.cells.get(largerlayoutPosition).fileList.size() > 0) {
            datalist.get(0).data.cells.get(largerlayoutPosition).fileList.remove(layoutPosition);
        }
        notifyDataChange();
    }

    /**
     * Downloads URL into the download folder under setAppPath, saving it as title, then opens the
     * saved file with an external viewer through a FileProvider uri.
     */
    private void downloadFile(String URL, String setAppPath, String title){
        //記錄下載開始時間
        long downloadstart = System.currentTimeMillis();
        File Appodfile = new File(setAppPath + FPCDynamicFormList.Main_document);
        File AppPhotooffile = new File(setAppPath + FPCDynamicFormList.Photo_document);
        File AppDownLoadFile = new File(setAppPath + FPCDynamicFormList.Download_document);

        // mkdir creates a single level only, so each folder's parent must already exist; its
        // result is not checked.
        if (!Appodfile.exists() ) { //判断路径是否存在，不存在就建立
            Appodfile.mkdir();
        }
        if (!AppPhotooffile.exists() ) { //判断路径是否存在，不存在就建立
            AppPhotooffile.mkdir();
        }
        if (!AppDownLoadFile.exists() ) { //判断路径是否存在，不存在就建立
            AppDownLoadFile.mkdir();
        }

        // Destination folder for the download; the saved file name is title.
        final String Apppath = setAppPath + FPCDynamicFormList.Download_document;
        //客戶端
        Request.Builder builder = new Request.Builder();
        builder.url(URL);
        Request request = builder.build();
        OkHttpClient client = new OkHttpClient();
        // enqueue returns at once and runs the request on OkHttp's background threads; failures
        // are only logged.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Streams the whole response body into the target file through an Okio buffer.
                BufferedSink bufferSink = null;
                try {
                    bufferSink = Okio.buffer(Okio.sink(new File(Apppath, title)));
                    bufferSink.writeAll(response.body().source());
                    bufferSink.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    // The finally block runs even if writing failed, so the viewer is started
                    // whether or not the file is complete.
                    if(bufferSink != null) {
                        bufferSink.close();
                    }
                    // open the downloaded file with an external viewer
                    File file = new File(Apppath,"");
                    File files = new File(file,title);
                    Uri pdfUri = null;
                    // getUriForFile throws IllegalArgumentException if the file lies outside the
                    // paths configured for that provider authority.
                    pdfUri = FileProvider.getUriForFile(context, FPCDynamicFormList.provider, files);
                    Intent tempIntent = new Intent();
                    tempIntent.setAction(Intent.ACTION_VIEW);
                    tempIntent.setData(pdfUri);
                    // Lets the receiving app read the content uri without any storage permission
                    // of its own.
                    tempIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Runs on the OkHttp callback thread, not the main thread.
                    context.startActivity(tempIntent);
                }
            }
        });
    }


}
