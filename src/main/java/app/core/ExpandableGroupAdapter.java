/*
 * Drives a RecyclerView that shows groups of ChildItem rows under collapsible GroupHeader rows,
 * with an optional case-insensitive name filter. allGroups holds each group's full child list and
 * groupStates holds the header at the same index. displayedChildren holds, per group, the children
 * now shown, and that list is empty when the group is collapsed. setExpanded, applyFilter and
 * header clicks rebuild displayedChildren and notify the RecyclerView. Every position lookup walks
 * it as a flat run of one header row followed by that group's shown children.
 */
package app.core;

import ui.Expandable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import model.ChildItem;
import model.GroupHeader;
import tw.com.solroro.groupnet.Common.CircleTransformation;

public class ExpandableGroupAdapter extends RecyclerView.Adapter
	implements Expandable {
	/**
	 * Each element is a list of ChildItem, and its index must line up with the same index in
	 * groupStates and displayedChildren.
	 */
	public ArrayList allGroups;
	public ArrayList groupStates;
	public LayoutInflater inflater;
	public Context context;
	/**
	 * Index-parallel to allGroups; without a filter an entry is the same list object held in
	 * allGroups, with a filter it is a new list of matches.
	 */
	public ArrayList displayedChildren = new ArrayList();
	public boolean expandedFlag = false;
	/**
	 * A non-empty value means filtering is on, and header titles then show matchCount instead of
	 * the group's size.
	 */
	public String filterText = "";
	
	public ExpandableGroupAdapter(Context theContext, ArrayList theGroups, ArrayList theHeaders) {
		context = theContext;
		inflater = LayoutInflater.from(context);
		allGroups = theGroups;
		groupStates = theHeaders;
		// filterText still holds its empty initial value here, so every group starts with an empty
		// child list and only header rows show, whatever the headers' collapsed flags say.
		if (filterText.length() > 0) {
			applyFilter(filterText);
		} else {
			for (int i = 0; i < theGroups.size(); i++) {
				displayedChildren.add(new ArrayList());
			}
		}
	}
	
	@Override
	public void setExpanded(boolean setValue) {
		// With a filter active only the collapsed flags are set here, and applyFilter rebuilds the
		// rows and notifies; without one the rows are rebuilt directly below.
		int searchLength = filterText.length();
		if (searchLength > 0) {
			if (setValue) {
				for (int i = 0; i < groupStates.size(); i++) {
					((GroupHeader)groupStates.get(i)).collapsed = false;
				}
			} else {
				for (int i = 0; i < groupStates.size(); i++) {
					((GroupHeader)groupStates.get(i)).collapsed = true;
				}
			}
			applyFilter(filterText);
		} else {
			displayedChildren.clear();
			if (setValue) {
				for (int i = 0; i < allGroups.size(); i++) {
					// Each group's full list is shown by reference, not as a copy.
					displayedChildren.add((ArrayList)allGroups.get(i));
				}
				for (int i = 0; i < groupStates.size(); i++) {
					((GroupHeader)groupStates.get(i)).collapsed = false;
				}
			} else {
				for (int i = 0; i < groupStates.size(); i++) {
					((GroupHeader)groupStates.get(i)).collapsed = true;
				}
				for (int i = 0; i < allGroups.size(); i++) {
					displayedChildren.add(new ArrayList());
				}
			}		
			notifyDataSetChanged();	
		}
	}
	
	/**
	 * Stores the filter and rebuilds displayedChildren from scratch; a collapsed group gets an
	 * empty list whether or not a filter is set.
	 */
	public void applyFilter(String filterText) {
		this.filterText = filterText;
		displayedChildren.clear();
		int searchLength = filterText.length();
		if (searchLength > 0) {
			for (int i = 0; i < allGroups.size(); i++) {
				ArrayList filteredItems = new ArrayList();
				for (int j = 0; j < ((ArrayList)allGroups.get(i)).size(); j++) {
					ChildItem theChild = (ChildItem)((ArrayList)allGroups.get(i)).get(j);
					// Case-insensitive substring match on the name: filter "an" keeps "Anna" and
					// "Dan" because both contain "AN" once upper-cased.
					if (theChild.name.toUpperCase().contains(this.filterText.toUpperCase())) {
						filteredItems.add(theChild);
					}
				}
				((GroupHeader)groupStates.get(i)).matchCount = filteredItems.size();
				// matchCount was set just before this even for a collapsed group, so its header
				// still shows how many children match.
				if (((GroupHeader)groupStates.get(i)).collapsed) {
					displayedChildren.add(new ArrayList());
				} else {
					displayedChildren.add(filteredItems);
				}
			}
		} else {
			for (int i = 0; i < allGroups.size(); i++) {
				if (((GroupHeader)groupStates.get(i)).collapsed) {
					displayedChildren.add(new ArrayList());
				} else {
					displayedChildren.add((ArrayList)allGroups.get(i));
				}
			}
		}
		notifyDataSetChanged();
	}
	
	// 0 for a group header row, 1 for a child row, -1 when out of range
	public int getItemKind(int position) {
		// row is the flat position of the current group's header, and its children take row+1
		// through row+size. With shown sizes [2, 0, 3], headers sit at 0, 3 and 4 and children at
		// 1-2 and 5-7.
		int row = 0;

		for (int groupIndex = 0; groupIndex < displayedChildren.size(); groupIndex++) {
			if (position == row) {
				return 0;
			}

			if (position > row && position <= row + ((ArrayList)displayedChildren.get(groupIndex)).size()) {
				return 1;
			}
			// Skip past this header and its shown children to the next group's header.
			row += ((ArrayList)displayedChildren.get(groupIndex)).size() + 1;
		}

		return -1;
	}
	
	/**
	 * Same walk as getItemKind, returning the index of the group a row belongs to, header or
	 * child; with sizes [2, 0, 3], position 6 gives group 2, and a negative or too-large position
	 * gives -1.
	 */
	public int getGroupPosition(int position) {
		int row = 0;

		for (int groupIndex = 0; groupIndex < displayedChildren.size(); groupIndex++) {
			if (position == row) {
				return groupIndex;
			}
			if (position > row && position <= row + ((ArrayList)displayedChildren.get(groupIndex)).size()) {
				return groupIndex;
			}
			row += ((ArrayList)displayedChildren.get(groupIndex)).size() + 1;
		}

		return -1;
	}
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// getItemViewType comes from getItemKind, so type 0 is a header row and 1 a child row.
		if (holder.getItemViewType() == 0) {
			int groupIndex = getGroupPosition(position);
			int searchLength = filterText.length();
			// While filtering, the bracketed count is the number of matches; otherwise it is the
			// group's full size, even when the group is collapsed.
			if (searchLength > 0) {
				((GroupViewHolder)holder).titleView.setText(((GroupHeader)groupStates.get(groupIndex)).title + " (" + ((GroupHeader)groupStates.get(groupIndex)).matchCount  + ")");
			} else {
				((GroupViewHolder)holder).titleView.setText(((GroupHeader)groupStates.get(groupIndex)).title + " (" + ((ArrayList)allGroups.get(groupIndex)).size() + ")");
			}
			if (((GroupHeader)groupStates.get(groupIndex)).collapsed) {
				((GroupViewHolder)holder).arrowView.setImageResource(DrawableIds.collapsedArrow);
			} else {
				((GroupViewHolder)holder).arrowView.setImageResource(DrawableIds.expandedArrow);
			}
		}
		
		if (holder.getItemViewType() == 1) {
			int groupIndex = getGroupPosition(position);
			ChildItem childItem = (ChildItem)getChildItem(position);
			((ChildViewHolder)holder).nameView.setText(childItem.name + " (" + childItem.account + ")");
			((ChildViewHolder)holder).detailView.setText(childItem.departName + " - " + childItem.fullUnitId);
			// An empty file name shows the default avatar. A null avatar throws here.
			if (!childItem.avatar.equals("")) {
				// The avatar is loaded from the server's upload path under avatarfile/, shows the
				// default avatar as placeholder while loading, and is transformed with
				// CircleTransformation.
				String avatarUrl = ChatClient.currentServerUrl + ChatClient.uploadPath + "avatarfile/" + childItem.avatar;
				com.squareup.picasso.Picasso.get().load(avatarUrl).placeholder(DrawableIds.defaultAvatar).transform(new CircleTransformation()).into(((ChildViewHolder)holder).avatarView);
			} else {
				com.squareup.picasso.Picasso.get().load(DrawableIds.defaultAvatar).transform(new CircleTransformation()).into(((ChildViewHolder)holder).avatarView);
			}
		}
	}
	
	/**
	 * Returns null for a header row or an out-of-range position. For a child the offset inside its
	 * group is position - row - 1: with sizes [2, 0, 3], position 6 falls in the group whose
	 * header is at 4, so element 1 of that group is returned.
	 */
	public Object getChildItem(int position) {
		int row = 0;

		for (int groupIndex = 0; groupIndex < displayedChildren.size(); groupIndex++) {
			if (position == row) {
				return null;
			}

			if (position > row && position <= row + ((ArrayList)displayedChildren.get(groupIndex)).size()) {
				return ((ArrayList)displayedChildren.get(groupIndex)).get(position - row - 1);
			}
			row += ((ArrayList)displayedChildren.get(groupIndex)).size() + 1;
		}

		return null;
	}
	
	@Override
	public int getItemViewType(int position) {
		return getItemKind(position);
	}
	
	@Override
	public int getItemCount() {
		int itemCount = 0;
		// One row per group header plus each group's shown children; with sizes [2, 0, 3] that is
		// 3 + 5 = 8.
		itemCount += displayedChildren.size();
		for (int i = 0; i < displayedChildren.size(); i++) {
			itemCount += ((ArrayList)displayedChildren.get(i)).size();
		}
		return itemCount; 
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 0) {
			return new GroupViewHolder(inflater.inflate(LayoutIds.employeeGroupListRow, parent, false));
		}
		if (viewType == 1) {
			return new ChildViewHolder(inflater.inflate(LayoutIds.employeeChildListRow, parent, false));
		}
		// Any other type, such as -1 from getItemKind, falls back to the child row layout.
		return new ChildViewHolder(inflater.inflate(LayoutIds.employeeChildListRow, parent, false));
	}
	
	public class GroupViewHolder extends RecyclerView.ViewHolder {
		public TextView titleView;
		public ImageView arrowView;
		
		public GroupViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView)itemView.findViewById(ViewIds.groupTitle);
			arrowView = (ImageView)itemView.findViewById(ViewIds.groupArrow);
			itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// getAdapterPosition gives -1 when the holder has no position;
					// getGroupPosition then returns -1 and the click is ignored.
					int position = getAdapterPosition();
					int groupIndex = getGroupPosition(position);
					if (groupIndex < 0) {
						return;
					}
					((GroupHeader)groupStates.get(groupIndex)).collapsed = !((GroupHeader)groupStates.get(groupIndex)).collapsed;
					int searchLength = filterText.length();
					// With a filter all groups are rebuilt through applyFilter so the toggled
					// group gets its filtered list; without one only this group's entry is
					// swapped.
					if (searchLength > 0) {
						applyFilter(filterText);
					} else {
						if (((GroupHeader)groupStates.get(groupIndex)).collapsed) {
							displayedChildren.set(groupIndex, new ArrayList());
						} else {
							displayedChildren.set(groupIndex, ((ArrayList)allGroups.get(groupIndex)));
						}
						notifyDataSetChanged();
					}
				}
			});
		}
	}
	
	public class ChildViewHolder extends RecyclerView.ViewHolder {
		public TextView nameView;
		public TextView detailView;
		public ImageView avatarView;
		
		public ChildViewHolder(View itemView) {
			super(itemView);
			nameView = (TextView)itemView.findViewById(ViewIds.childName);
			detailView = (TextView)itemView.findViewById(ViewIds.childDetail);
			avatarView = (ImageView)itemView.findViewById(ViewIds.childAvatar);
			itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
		}
	}

}
