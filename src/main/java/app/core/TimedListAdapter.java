/*
 * Binds a list of EmployeeInfo to rows that show each name, an icon chosen by read state and, when
 * a read time exists, a duration text from Bundb.formatDuration measured against the adapter's
 * reference time.
 */
package app.core;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import model.EmployeeInfo;
import tw.com.solroro.groupnet.Common.TextSizes;

public class TimedListAdapter extends RecyclerView.Adapter {
		public ArrayList items;
		/**
		 * Set by the constructor and passed as the first argument to Bundb.formatDuration,
		 * together with each item's readTime.
		 */
		public long referenceTime = 0L;
		public LayoutInflater inflater;
		public Context context;
		public TimedListAdapter(Context appCtx, ArrayList theItems, long refTime) {
			context = appCtx;
			inflater = LayoutInflater.from(context);
			items = theItems;
			referenceTime = refTime;
		}

		/**
		 * Reads items by position on every call, so each index below getItemCount must hold an
		 * EmployeeInfo.
		 */
		public void bindItem(TimedItemViewHolder holder, int position) {
			holder.titleView.setText(((EmployeeInfo)items.get(position)).name);
			if (((EmployeeInfo)items.get(position)).isRead) {
				holder.iconView.setImageResource(DrawableIds.activeIcon);
			} else {
				holder.iconView.setImageResource(DrawableIds.inactiveIcon);
			}
			// A readTime of zero or less means no read time, so the text is cleared; the else
			// branch matters because a recycled holder still shows text from its previous row.
			if (((EmployeeInfo)items.get(position)).readTime > 0) {
				holder.timeView.setText(Bundb.formatDuration(referenceTime, ((EmployeeInfo)items.get(position)).readTime));
			} else {
				holder.timeView.setText("");
			}
			// Sizes are set on every bind, so a changed TextSizes.headingSize takes effect as rows
			// rebind.
			holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
			holder.timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
		}
		
		
		@Override
		public TimedItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	        View view = inflater.inflate(LayoutIds.timedListRow, parent, false);
	        return new TimedItemViewHolder(view);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((TimedItemViewHolder)holder, position);
		}

		public static class TimedItemViewHolder extends RecyclerView.ViewHolder {
			public TextView titleView;
			public TextView timeView;
			public ImageView iconView;
			
			public TimedItemViewHolder(View itemView) {
				super(itemView);
				titleView = (TextView)itemView.findViewById(ViewIds.timedItemTitle);
				timeView = (TextView)itemView.findViewById(ViewIds.timedItemTime);
				iconView = (ImageView)itemView.findViewById(ViewIds.timedItemIcon);
			}
		}
	}
