/*
 * Binds a list of selectable rows, each showing up to four text cells and a check image, into a
 * RecyclerView from the first element of datalist. Both the row count and each row's content come
 * from datalist.get(0).data, so the list must hold at least one element. onCreateViewHolder
 * inflates the key/value row layout. onBindViewHolder tags each clickable view with the row
 * position and sends its clicks to the one listener passed to the constructor, which can then read
 * the tag and view id to tell which row and which part was tapped. notifyDataChange rebinds every
 * row after the caller changes the data in place.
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

import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicSearchJSON;
import tw.com.solroro.FPCDynamicForm.R;

public class DynamicMultipleCheckSelectionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    public Context context;

    /**
     * Only element 0 is read, and its data list supplies the rows by position.
     */
    public ArrayList<FPCDynamicSearchJSON> datalist = new ArrayList<>();
    public String type = "";
    /**
     * Receives clicks from the row and from each tagged child view; it must be non-null or a click
     * throws NullPointerException.
     */
    public View.OnClickListener onClickListener;


    /**
     * The list is stored by reference, not copied, so changes the caller makes to it appear after
     * notifyDataChange.
     */
    public DynamicMultipleCheckSelectionListAdapter(Context context, ArrayList<FPCDynamicSearchJSON> datalist, String type, View.OnClickListener onClickListener) {
        this.context = context;
        this.datalist = datalist;
        this.type = type;
        this.onClickListener = onClickListener;

    }

    /**
     * Counts rows from the first element only, so an empty datalist throws
     * IndexOutOfBoundsException and any later elements are not counted. Example: one element whose
     * data has 5 entries gives 5 rows.
     */
    public int allSize() {
        return datalist.get(0).data.size();
    }

    @Override
    public int getItemCount() {
        return allSize();
    }

    /**
     * Makes RecyclerView rebind every visible row, since no finer-grained change notice is given.
     */
    public void notifyDataChange() {
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int adapterPosition = position;
        // The tag holds the position at bind time; the listener casts getTag() back to int to find
        // the row, so the tag must stay an Integer.
        holder.itemView.setTag(adapterPosition);
        // This replaces the adapter's own listener set in onCreateViewHolder, so a bound row's
        // click goes to onClickListener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onClick(v);
            }
        });

        // onCreateViewHolder only makes this ViewHolder type, so this check passes for every row
        // it creates.
        if (holder instanceof DynamicMultipleCheckSelectionListAdapter.ViewHolder) {
            ViewHolder viewHolder = (DynamicMultipleCheckSelectionListAdapter.ViewHolder) holder;
            // Each child gets the same position tag, so the shared listener tells rows apart by
            // tag and the tapped part by view id.
            viewHolder.layout1.setTag(position);
            viewHolder.SelectLayout.setTag(position);
            viewHolder.SelectLayout1.setTag(position);
            viewHolder.KeyValuelayout.setTag(position);
            viewHolder.KeyValuelayout1.setTag(position);
            viewHolder.imSelect.setTag(position);
            viewHolder.tvKey1.setTag(position);
            viewHolder.tvValue1.setTag(position);
            viewHolder.tvKey2.setTag(position);
            viewHolder.tvValue2.setTag(position);

            // A tapped child with its own listener handles the click instead of the row, so each
            // child forwards to the same onClickListener.
            viewHolder.layout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            viewHolder.SelectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            viewHolder.SelectLayout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            viewHolder.KeyValuelayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            viewHolder.KeyValuelayout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            viewHolder.imSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            // SelectLayout is shown on every bind, whatever the row data.
            viewHolder.SelectLayout.setVisibility(View.VISIBLE);
            // Removed rows still count toward getItemCount but collapse layout1 to GONE so they
            // take no space; the else branch is needed because holders are reused across rows.
            if(datalist.get(0).data.get(position).isRemove){
                viewHolder.layout1.setVisibility(View.GONE);
            }else{
                viewHolder.layout1.setVisibility(View.VISIBLE);
            }

            // Reads keyValueArray entries 0 to 3, so a non-empty keyValueArray needs at least four
            // entries or get throws IndexOutOfBoundsException. Each pass writes the same four
            // views, so the result does not depend on the count; with an empty array the body does
            // not run and the text views keep their earlier state.
            for(int i=0;i<datalist.get(0).data.get(position).keyValueArray.size();i++){
                // An empty title hides its text view with GONE; title must be non-null because
                // equals is called on it. Entry 0 maps to tvKey1, 1 to tvValue1, 2 to tvKey2 and 3
                // to tvValue2.
                if(datalist.get(0).data.get(position).keyValueArray.get(0).title.equals("")){
                    viewHolder.tvKey1.setVisibility(View.GONE);
                }else{
                    viewHolder.tvKey1.setVisibility(View.VISIBLE);
                }

                if(datalist.get(0).data.get(position).keyValueArray.get(1).title.equals("")){
                    viewHolder.tvValue1.setVisibility(View.GONE);
                }else{
                    viewHolder.tvValue1.setVisibility(View.VISIBLE);
                }

                if(datalist.get(0).data.get(position).keyValueArray.get(2).title.equals("")){
                    viewHolder.tvKey2.setVisibility(View.GONE);
                }else{
                    viewHolder.tvKey2.setVisibility(View.VISIBLE);
                }

                if(datalist.get(0).data.get(position).keyValueArray.get(3).title.equals("")){
                    viewHolder.tvValue2.setVisibility(View.GONE);
                }else{
                    viewHolder.tvValue2.setVisibility(View.VISIBLE);
                }

                // A custom color must be a string Color.parseColor accepts, such as #RRGGBB or
                // #AARRGGBB, or it throws IllegalArgumentException; a null or empty color falls
                // back to opaque black.
                if(!datalist.get(0).data.get(position).keyValueArray.get(0).title.equals("")){
                    viewHolder.tvKey1.setText(datalist.get(0).data.get(position).keyValueArray.get(0).title);
                    if(datalist.get(0).data.get(position).keyValueArray.get(0).color != null && !datalist.get(0).data.get(position).keyValueArray.get(0).color.equals("")){
                        viewHolder.tvKey1.setTextColor(Color.parseColor(datalist.get(0).data.get(position).keyValueArray.get(0).color));
                    }else{
                        viewHolder.tvKey1.setTextColor(Color.parseColor("#ff000000"));
                    }

                    // setTextSize reads this value as scaled pixels (sp).
                    viewHolder.tvKey1.setTextSize(datalist.get(0).data.get(position).keyValueArray.get(0).size);
                }else{
                    // Hidden cells are still reset to empty text, black and 18 sp, so nothing from
                    // a previously bound row is left on the reused view.
                    viewHolder.tvKey1.setText("");
                    viewHolder.tvKey1.setTextColor(Color.parseColor("#ff000000"));
                    viewHolder.tvKey1.setTextSize(18);
                }

                if(!datalist.get(0).data.get(position).keyValueArray.get(1).title.equals("")){
                    viewHolder.tvValue1.setText(datalist.get(0).data.get(position).keyValueArray.get(1).title);
                    if(datalist.get(0).data.get(position).keyValueArray.get(1).color != null && !datalist.get(0).data.get(position).keyValueArray.get(1).color.equals("")){
                        viewHolder.tvValue1.setTextColor(Color.parseColor(datalist.get(0).data.get(position).keyValueArray.get(1).color));
                    }else{
                        viewHolder.tvValue1.setTextColor(Color.parseColor("#ff000000"));
                    }

                    viewHolder.tvValue1.setTextSize(datalist.get(0).data.get(position).keyValueArray.get(1).size);
                }else{
                    viewHolder.tvValue1.setText("");
                    viewHolder.tvValue1.setTextColor(Color.parseColor("#ff000000"));
                    viewHolder.tvValue1.setTextSize(18);
                }

                if(!datalist.get(0).data.get(position).keyValueArray.get(2).title.equals("")){
                    viewHolder.tvKey2.setText(datalist.get(0).data.get(position).keyValueArray.get(2).title);
                    if(datalist.get(0).data.get(position).keyValueArray.get(2).color != null && !datalist.get(0).data.get(position).keyValueArray.get(2).color.equals("")){
                        viewHolder.tvKey2.setTextColor(Color.parseColor(datalist.get(0).data.get(position).keyValueArray.get(2).color));
                    }else{
                        viewHolder.tvKey2.setTextColor(Color.parseColor("#ff000000"));
                    }

                    viewHolder.tvKey2.setTextSize(datalist.get(0).data.get(position).keyValueArray.get(2).size);
                }else{
                    viewHolder.tvKey2.setText("");
                    viewHolder.tvKey2.setTextColor(Color.parseColor("#ff000000"));
                    viewHolder.tvKey2.setTextSize(18);
                }

                if(!datalist.get(0).data.get(position).keyValueArray.get(3).title.equals("")){
                    viewHolder.tvValue2.setText(datalist.get(0).data.get(position).keyValueArray.get(3).title);
                    if(datalist.get(0).data.get(position).keyValueArray.get(3).color != null && !datalist.get(0).data.get(position).keyValueArray.get(3).color.equals("")){
                        viewHolder.tvValue2.setTextColor(Color.parseColor(datalist.get(0).data.get(position).keyValueArray.get(3).color));
                    }else{
                        viewHolder.tvValue2.setTextColor(Color.parseColor("#ff000000"));
                    }

                    viewHolder.tvValue2.setTextSize(datalist.get(0).data.get(position).keyValueArray.get(3).size);
                }else{
                    viewHolder.tvValue2.setText("");
                    viewHolder.tvValue2.setTextColor(Color.parseColor("#ff000000"));
                    viewHolder.tvValue2.setTextSize(18);
                }
            }


            // isSelected picks the checked or unchecked drawable; both branches set an image, so a
            // reused holder never keeps the previous row's check state.
            boolean selectImage = datalist.get(0).data.get(position).isSelected;
            viewHolder.imSelect.setImageResource(selectImage ? R.drawable.aar_check : R.drawable.aar_nocheck);

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());



            // Inflated with attachToRoot false because RecyclerView attaches the item view itself;
            // viewType is ignored, so every row uses this layout.
            itemView = inflater.inflate(R.layout.aar_dynamicform_keyvalue_layout, parent, false);
            viewHolder = new ViewHolder(itemView);
            // The adapter's onClick is empty, and onBindViewHolder replaces this listener each
            // time the row is bound.
            itemView.setOnClickListener(this);//加入listener


        return viewHolder;
    }

    /**
     * Looks up the row's views once per holder, so binding does not search the view tree again;
     * any id missing from the layout leaves its field null and binding then throws.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layout1;
        public TextView tvKey1, tvValue1, tvKey2, tvValue2;
        public LinearLayout KeyValuelayout,KeyValuelayout1, SelectLayout, SelectLayout1;
        public ImageView imSelect;

        public ViewHolder(View view) {
            super(view);
            tvKey1 = (TextView) view.findViewById(R.id.tvKey1);
            tvValue1 = (TextView) view.findViewById(R.id.tvValue1);
            tvKey2 = (TextView) view.findViewById(R.id.tvKey2);
            tvValue2 = (TextView) view.findViewById(R.id.tvValue2);
            imSelect = (ImageView) view.findViewById(R.id.imSelect);
            KeyValuelayout = (LinearLayout) view.findViewById(R.id.KeyValuelayout);
            KeyValuelayout1 = (LinearLayout) view.findViewById(R.id.KeyValuelayout1);
            SelectLayout = (LinearLayout) view.findViewById(R.id.SelectLayout);
            SelectLayout1 = (LinearLayout) view.findViewById(R.id.SelectLayout1);
            layout1 = (LinearLayout) view.findViewById(R.id.layout1);

        }

    }

    /**
     * Row clicks reach onClickListener through the listeners set in onBindViewHolder instead of
     * this method.
     */
    @Override
    public void onClick(View v) {


    }
}
