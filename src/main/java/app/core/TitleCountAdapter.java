/*
 * Binds a list of CountItem to rows showing each item's name and its times count followed by a
 * localized unit string, both in the shared heading size.
 */
package app.core;

import model.CountItem;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tw.com.solroro.groupnet.Common.TextSizes;

public class TitleCountAdapter extends RecyclerView.Adapter {
		public ArrayList items;
		public LayoutInflater inflater;
		public Context context;
		public TitleCountAdapter(Context appCtx, ArrayList theItems) {
			context = appCtx;
			inflater = LayoutInflater.from(context);
			items = theItems;
		}
	
		public void bindItem(ItemViewHolder holder, int position) {
			holder.titleView.setText(((CountItem)items.get(position)).name);
			// With times 3, the count text is "3 " followed by the string for
			// AppResourceIds.countUnit, looked up through the adapter's context.
			holder.countView.setText(String.valueOf(((CountItem)items.get(position)).times) + " " + context.getString(AppResourceIds.countUnit));
			// Text size is applied on every bind, so rows pick up the current
			// TextSizes.headingSize when rebound.
			holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
			holder.countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
		}
		
		
		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	        View view = inflater.inflate(LayoutIds.titleCountListRow, parent, false);
	        return new ItemViewHolder(view);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((ItemViewHolder)holder, position);
		}

		/**
		 * Holds the title and count views, looked up once when the row is inflated.
		 */
		public static class ItemViewHolder extends RecyclerView.ViewHolder {
			public TextView titleView;
			public TextView countView;
			
			public ItemViewHolder(View itemView) {
				super(itemView);
				titleView = (TextView)itemView.findViewById(ViewIds.countItemTitle);
				countView = (TextView)itemView.findViewById(ViewIds.countItemCount);
			}
		}
	}
