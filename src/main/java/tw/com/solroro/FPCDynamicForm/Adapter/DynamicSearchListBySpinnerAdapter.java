/*
 * Shows one row per entry of the first element of datalist; both the row count and the row names
 * come from datalist.get(0).data, so datalist must hold at least one element before the list is
 * laid out. Every row sends its taps to the single listener passed in.
 */
package tw.com.solroro.FPCDynamicForm.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicSearchJSON;
import tw.com.solroro.FPCDynamicForm.R;

/**
 * Lists the names in datalist.get(0).data, one row each. A tap on a row reaches onClickListener
 * with the row index as the view's tag.
 */
public class DynamicSearchListBySpinnerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public ArrayList<FPCDynamicSearchJSON> datalist;
    public String type;
    public View.OnClickListener onClickListener;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layout1;
        public TextView tvName;

        public ViewHolder(View view) {
            super(view);
            layout1 = view.findViewById(R.id.layout1);
            tvName = view.findViewById(R.id.tvName);
        }
    }

    public DynamicSearchListBySpinnerAdapter(Context context, ArrayList<FPCDynamicSearchJSON> list, String type, View.OnClickListener onClickListener) {
        this.context = context;
        this.datalist = list;
        this.type = type;
        this.onClickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        // Reads the size each time it is asked, so after the caller changes datalist.get(0).data
        // it must call notifyDataChange for the list to redraw.
        return datalist.get(0).data.size();
    }

    public void notifyDataChange() {
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aar_dynamic_selection_spinner_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
        ViewHolder holder = (ViewHolder) genericHolder;
        // Set again on every bind because holders are recycled; a reused row would otherwise
        // report its old position.
        holder.layout1.setTag(position);
        holder.tvName.setText(datalist.get(0).data.get(position).name);
        // The inner listener hands layout1 on as v, so the shared listener can read the Integer
        // position from v.getTag().
        holder.layout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onClick(v);
            }
        });
    }
}
