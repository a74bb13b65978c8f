/*
 * Shows one row for each cell of the first menu in the supplied list, and each row is a fixed
 * layout holding up to two key/value text pairs and a check image. Only index 0 of the list is
 * ever read, so the list must hold at least one menu or counting and binding will throw. Binding
 * writes each row's position into the tags of its views and sends clicks on the row and on layout1
 * to the listener passed to the constructor, which can read that tag to find the tapped cell. The
 * type string decides whether the selection column is shown, and each cell's isSelect flag picks
 * the checked or unchecked image.
 */
package tw.com.solroro.FPCDynamicForm.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicFormMainMenu;
import tw.com.solroro.FPCDynamicForm.R;

/**
 * Rows are read from the shared list on every bind, so a caller that changes cells or their
 * isSelect flags must call notifyDataChange before the screen shows the change.
 */
public class DynamicMultipleSelectionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    public Context context;
    /**
     * Only the first element is used, and its cells list gives both the row count and the row
     * content.
     */
    public ArrayList<FPCDynamicFormMainMenu> datalist;
    /**
     * Compared with "singleSelection" on every bind, so it must not be null; any other value keeps
     * the selection layout visible.
     */
    public String type ;
    /**
     * Holds the views of one inflated aar_dynamicform_keyvalue_layout row, so binding does not
     * search the view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView  tvKey1,tvValue1,tvKey2,tvValue2;
        public ImageView  imSelect;
        public LinearLayout SelectLayout,SelectLayout1,KeyValuelayout,KeyValuelayout1,layout1;

        public ViewHolder(View view) {
            super(view);
            tvKey1 = view.findViewById(R.id.tvKey1);
            tvValue1 = view.findViewById(R.id.tvValue1);
            tvKey2 = view.findViewById(R.id.tvKey2);
            tvValue2 = view.findViewById(R.id.tvValue2);
            imSelect = view.findViewById(R.id.imSelect);
            KeyValuelayout = view.findViewById(R.id.KeyValuelayout);
            KeyValuelayout1 = view.findViewById(R.id.KeyValuelayout1);
            SelectLayout = view.findViewById(R.id.SelectLayout);
            SelectLayout1 = view.findViewById(R.id.SelectLayout1);
            layout1 = view.findViewById(R.id.layout1);
        }
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, so later edits to that list are
     * what the next bind shows.
     */
    public DynamicMultipleSelectionListAdapter(Context context, ArrayList<FPCDynamicFormMainMenu> list,String types,View.OnClickListener onClickListener) {
        this.context = context;
        this.datalist = list;
        this.type = types;
        this.onClickListener = onClickListener;
    }

    /**
     * Receives every row click, and the clicked view carries its row position as an Integer tag.
     */
    public View.OnClickListener onClickListener;

    @Override
    public int getItemCount() {
        return allSize();
    }
    /**
     * Counts the cells of the first menu and throws IndexOutOfBoundsException if datalist is
     * empty.
     */
    public int allSize(){
        return this.datalist.get(0).cells.size();
    }
    /**
     * Redraws every row, which is needed after the shared list is changed in place.
     */
    public void notifyDataChange() {
        this.notifyDataSetChanged();
    }
    @Override
    public void onClick(View view) {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.aar_dynamicform_keyvalue_layout, viewGroup, false);
        ViewHolder holder = new ViewHolder(v);
        // This listener does nothing, and onBindViewHolder replaces it before the row is shown, so
        // clicks reach the caller's listener.
        v.setOnClickListener(this);
        // 由System回傳單格View
        return holder;
    }



    // Binds the cell's key/value texts and selection state; every view is tagged with its position
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, final int position) {
        // The tag is rewritten on each bind because a recycled view can move to a new position, so
        // getTag() always gives the row it currently shows.
        genericHolder.itemView.setTag(position);

        genericHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onClick(v);
            }
        });

        if(genericHolder instanceof ViewHolder) {
            ViewHolder holder = (ViewHolder) genericHolder;
            // Each child view gets the same position tag, so whichever view the listener receives,
            // getTag() gives the row index.
            holder.layout1.setTag(position);

            //單選背景
            holder.SelectLayout.setTag(position);
            holder.SelectLayout1.setTag(position);
            //keylayout
            holder.KeyValuelayout.setTag(position);
            holder.KeyValuelayout1.setTag(position);
            holder.imSelect.setTag(position);
            holder.tvKey1.setTag(position);
            holder.tvValue1.setTag(position);
            holder.tvKey2.setTag(position);
            holder.tvValue2.setTag(position);
            // A tap on layout1 goes to the same listener as a row tap, with layout1 as the view,
            // and its tag holds the same position.
            holder.layout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            // When type is "singleSelection" the selection column is removed with GONE, and for
            // any other string it is shown.
            if (type.equals("singleSelection")){
                holder.SelectLayout.setVisibility(View.GONE);
            }else {
                holder.SelectLayout.setVisibility(View.VISIBLE);
            }


            // The body reads fixed slots 0 to 3 rather than index j, so a cell with a non-empty
            // keyValueArray needs at least four entries with non-null titles; with an empty array
            // this block does not run.
            for (int j = 0;j<this.datalist.get(0).cells.get(position).keyValueArray.size();j++){
                // Slots map in order to key 1, value 1, key 2 and value 2, and an empty title
                // hides its view with GONE so it takes no space in the row.
                if (this.datalist.get(0).cells.get(position).keyValueArray.get(0).title.equals("")) {
                    holder.tvKey1.setVisibility(View.GONE);
                }else {
                    holder.tvKey1.setVisibility(View.VISIBLE);

                }
                if (this.datalist.get(0).cells.get(position).keyValueArray.get(1).title.equals("")) {
                    holder.tvValue1.setVisibility(View.GONE);
                }else {
                    holder.tvValue1.setVisibility(View.VISIBLE);
                }
                if (this.datalist.get(0).cells.get(position).keyValueArray.get(2).title.equals("")) {
                    holder.tvKey2.setVisibility(View.GONE);
                }else {
                    holder.tvKey2.setVisibility(View.VISIBLE);
                }
                if (this.datalist.get(0).cells.get(position).keyValueArray.get(3).title.equals("")) {
                    holder.tvValue2.setVisibility(View.GONE);
                }else {
                    holder.tvValue2.setVisibility(View.VISIBLE);
                }


                // For example, a title "Name" with color "#0000FF" and size 14 shows blue text at
                // 14 sp, and a null or empty color falls back to opaque black. Color.parseColor
                // throws IllegalArgumentException on a string it cannot parse.
                if (!this.datalist.get(0).cells.get(position).keyValueArray.get(0).title.equals("")) {
                    holder.tvKey1.setText(this.datalist.get(0).cells.get(position).keyValueArray.get(0).title);
                    if (this.datalist.get(0).cells.get(position).keyValueArray.get(0).color != null && !this.datalist.get(0).cells.get(position).keyValueArray.get(0).color.equals("")){
                        holder.tvKey1.setTextColor(Color.parseColor(this.datalist.get(0).cells.get(position).keyValueArray.get(0).color));
                    }else {
                        holder.tvKey1.setTextColor(Color.parseColor("#ff000000"));
                    }
                    holder.tvKey1.setTextSize(this.datalist.get(0).cells.get(position).keyValueArray.get(0).size);
                } else {
                    // This resets the text, the color and a size of 18 sp, because a recycled
                    // holder may still carry the previous row's styling.
                    holder.tvKey1.setText("");
                    holder.tvKey1.setTextColor(Color.parseColor("#ff000000"));
                    holder.tvKey1.setTextSize(18);
                }
                if (!this.datalist.get(0).cells.get(position).keyValueArray.get(1).title.equals("")) {
                    holder.tvValue1.setText(this.datalist.get(0).cells.get(position).keyValueArray.get(1).title);
                    if (this.datalist.get(0).cells.get(position).keyValueArray.get(1).color != null && !this.datalist.get(0).cells.get(position).keyValueArray.get(1).color.equals("")){
                        holder.tvValue1.setTextColor(Color.parseColor(this.datalist.get(0).cells.get(position).keyValueArray.get(1).color));
                    }else {
                        holder.tvValue1.setTextColor(Color.parseColor("#ff000000"));
                    }
                    holder.tvValue1.setTextSize(this.datalist.get(0).cells.get(position).keyValueArray.get(1).size);
                } else {
                    holder.tvValue1.setText("");
                    holder.tvValue1.setTextColor(Color.parseColor("#ff000000"));
                    holder.tvValue1.setTextSize(18);
                }
                if (!this.datalist.get(0).cells.get(position).keyValueArray.get(2).title.equals("")) {
                    holder.tvKey2.setText(this.datalist.get(0).cells.get(position).keyValueArray.get(2).title);
                    if (this.datalist.get(0).cells.get(position).keyValueArray.get(2).color != null && !this.datalist.get(0).cells.get(position).keyValueArray.get(2).color.equals("")){
                        holder.tvKey2.setTextColor(Color.parseColor(this.datalist.get(0).cells.get(position).keyValueArray.get(2).color));
                    }else {
                        holder.tvKey2.setTextColor(Color.parseColor("#ff000000"));
                    }
                    holder.tvKey2.setTextSize(this.datalist.get(0).cells.get(position).keyValueArray.get(2).size);
                } else {
                    holder.tvKey2.setText("");
                    holder.tvKey2.setTextColor(Color.parseColor("#ff000000"));
                    holder.tvKey2.setTextSize(18);
                }
                if (!this.datalist.get(0).cells.get(position).keyValueArray.get(3).title.equals("")) {
                    holder.tvValue2.setText(this.datalist.get(0).cells.get(position).keyValueArray.get(3).title);
                    if (this.datalist.get(0).cells.get(position).keyValueArray.get(3).color != null && !this.datalist.get(0).cells.get(position).keyValueArray.get(3).color.equals("")){
                        holder.tvValue2.setTextColor(Color.parseColor(this.datalist.get(0).cells.get(position).keyValueArray.get(3).color));
                    }else {
                        holder.tvValue2.setTextColor(Color.parseColor("#ff000000"));
                    }
                    holder.tvValue2.setTextSize(this.datalist.get(0).cells.get(position).keyValueArray.get(3).size);
                } else {
                    holder.tvValue2.setText("");
                    holder.tvValue2.setTextColor(Color.parseColor("#ff000000"));
                    holder.tvValue2.setTextSize(18);
                }
            }
            //判斷是否為點選狀態
            boolean select = this.datalist.get(0).cells.get(position).isSelect;
            // Each branch sets an image, so a recycled row never keeps the check state of the cell
            // it showed before.
            if (select) {
                holder.imSelect.setImageResource(R.drawable.aar_check);
            } else {
                holder.imSelect.setImageResource(R.drawable.aar_nocheck);
            }

        }

    }
}
