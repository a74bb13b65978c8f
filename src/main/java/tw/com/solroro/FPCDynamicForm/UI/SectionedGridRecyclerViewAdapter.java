/*
 * Inserts section header rows into the list of a wrapped adapter shown in a grid, and converts
 * between wrapped positions and positions in the combined list. setSections builds a sorted table
 * of where each header falls, and the conversion methods walk that table. Every call for a
 * non-header row goes to the wrapped adapter with its position mapped back. Header rows fill a
 * whole grid row and report taps on their title to the click listener.
 */
package tw.com.solroro.FPCDynamicForm.UI;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Comparator;

import tw.com.solroro.FPCDynamicForm.Interface.OnSectionListItemClickListener;

/**
 * A RecyclerView Adapter which wraps around a given adapter and adds sections.
 * The adapter provides section header views for each section.
 *
 * <h4>Sticky headers</h4>
 * <p><em>No sticky headers.</em></p>
 *
 * <h4>Colors</h4>
 * <p>No color setting support.</p>
 *
 * <h4>Empty view</h4>
 * <p>Support for empty views is not explicitly handled.</p>
 */
public class SectionedGridRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Headers use view type 0, so the wrapped adapter's types are shifted up by one here and back
	 * down in onCreateViewHolder.
	 */
	public static final int SECTION_TYPE = 0;
	/**
	 * Set false by the data observer whenever the wrapped adapter becomes empty, so the whole
	 * list, headers included, reports zero rows.
	 */
	public boolean mValid = true;
	public int mSectionResourceId;
	public int mTextResourceId;
	public LayoutInflater mLayoutInflater;
	public final Context mContext;
	public RecyclerView mRecyclerView;
	public OnSectionListItemClickListener mOnClick;
	public RecyclerView.Adapter mBaseAdapter;
	/**
	 * Keyed by each header's combined position and filled in ascending order by setSections, which
	 * the lookups below depend on.
	 */
	public SparseArray<Section> mSections = new SparseArray<Section>();

	public SectionedGridRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId,
											RecyclerView recyclerView, RecyclerView.Adapter baseAdapter, OnSectionListItemClickListener onClick) {
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSectionResourceId = sectionResourceId;
		mTextResourceId = textResourceId;
		mBaseAdapter = baseAdapter;
		mContext = context;
		mRecyclerView = recyclerView;
		mOnClick = onClick;

		mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				mValid = mBaseAdapter.getItemCount() > 0;
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount) {
				mValid = mBaseAdapter.getItemCount() > 0;
				int start = positionToSectionedPosition(positionStart);
				// Example: with headers at combined 0 and 4, a change to wrapped items 2 to 3 maps
				// to combined 3 to 5, so header 4 is refreshed too.
				int end = positionToSectionedPosition(positionStart + itemCount - 1);
				notifyItemRangeChanged(start, end - start + 1);
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				// Insertions and removals refresh everything. The header table is not rebuilt here
				// and keeps the positions last given to setSections.
				mValid = mBaseAdapter.getItemCount() > 0;
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				mValid = mBaseAdapter.getItemCount() > 0;
				notifyDataSetChanged();
			}
		});

		// The RecyclerView must already have a GridLayoutManager when this adapter is built, or
		// this cast or the next call fails.
		final GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// Headers take the value of layoutManager.getSpanCount() as their span, and items take one
				// cell.
				return (isSectionHeaderPosition(position)) ? layoutManager.getSpanCount() : 1;
			}
		});
	}

	/**
	 * Returns the row's index within its section, or -1 for a header. Example: with sections
	 * starting at wrapped 0 and 3, combined 5 passes both headers, so preIndex is 3, offset is 2
	 * and the index is 0.
	 */
	public int getIndex(int position) {
		if (isSectionHeaderPosition(position))
			return -1;

		int offset = 0;
		int preIndex = 0;
		for (int i = 0; i < mSections.size(); offset++, i++) {
			if (mSections.valueAt(i).firstPosition + offset > position) {
				break;
			}
			preIndex = mSections.valueAt(i).firstPosition;
		}
		return position - preIndex - offset;
	}

	@Override
	public int getItemCount() {
		return (mValid ? mBaseAdapter.getItemCount() + mSections.size() : 0);
	}

	@Override
	public long getItemId(int position) {
		return isSectionHeaderPosition(position)
				? Integer.MAX_VALUE - mSections.indexOfKey(position)
				: mBaseAdapter.getItemId(sectionedPositionToPosition(position));
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeaderPosition(position)
				? SECTION_TYPE
				: mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
	}

	public int getSection(int position) {
		if (isSectionHeaderPosition(position)) {
			return mSections.indexOfKey(position);
		} else {
			// Each header at or before this row widens the gap between the two positions by one,
			// so the gap minus one is the section index. Combined 5 maps to wrapped 3, which gives
			// 1.
			return position - sectionedPositionToPosition(position) - 1;
		}
	}

	public boolean isSectionHeaderPosition(int position) {
		return mSections.get(position) != null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder sectionViewHolder, final int position) {
		if (isSectionHeaderPosition(position))
			((SectionViewHolder)sectionViewHolder).title.setText(mSections.get(position).title);
		else
			mBaseAdapter.onBindViewHolder(sectionViewHolder, sectionedPositionToPosition(position));
		//click listener on the section title
		if (sectionViewHolder instanceof SectionViewHolder) {
			((SectionViewHolder) sectionViewHolder).title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int sectionIndex = positionToSectionedPosition(position);
					int section = getSection(position);
					int index = getIndex(position);
					// For a header row getIndex returns -1, so the listener gets the section index
					// together with -1. The position is the one captured at bind time.
					mOnClick.onClick(v, "Section", section, index);
				}
			});
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeView) {
		if (typeView == SECTION_TYPE) {
			final View view = LayoutInflater.from(mContext).inflate(mSectionResourceId, parent, false);
			return new SectionViewHolder(view, mTextResourceId);
		} else {
			return mBaseAdapter.onCreateViewHolder(parent, typeView - 1);
		}
	}

	/**
	 * Adds one for each section whose first wrapped item is at or before the position; with
	 * sections at 0 and 3, wrapped 3 becomes 5.
	 */
	public int positionToSectionedPosition(int position) {
		int offset = 0;
		for (int i = 0; i < mSections.size(); i++) {
			if (mSections.valueAt(i).firstPosition > position) {
				break;
			}
			offset++;
		}
		return position + offset;
	}

	/**
	 * Subtracts one for each header at or before the combined position; a header itself maps to
	 * NO_POSITION.
	 */
	public int sectionedPositionToPosition(int sectionedPosition) {
		if (isSectionHeaderPosition(sectionedPosition)) {
			return RecyclerView.NO_POSITION;
		}

		int offset = 0;
		for (int i = 0; i < mSections.size(); i++) {
			if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
				break;
			}
			--offset;
		}
		return sectionedPosition + offset;
	}

	public void setSections(Section[] sections) {
		mSections.clear();

		// Sorts the caller's own array by first wrapped item. Sections with equal starts get
		// headers in consecutive rows.
		Arrays.sort(sections, new Comparator<Section>() {
			@Override
			public int compare(Section o, Section o1) {
				return (o.firstPosition == o1.firstPosition)
						? 0
						: ((o.firstPosition < o1.firstPosition) ? -1 : 1);
			}
		});

		int offset = 0; // offset positions for the headers we're adding
		for (Section section : sections) {
			section.sectionedPosition = section.firstPosition + offset;
			mSections.append(section.sectionedPosition, section);
			++offset;
		}

		notifyDataSetChanged();
	}

	public static class SectionViewHolder extends RecyclerView.ViewHolder {
		public TextView title;
		public SectionViewHolder(View view, int mTextResourceid) {
			super(view);
			title = (TextView) view.findViewById(mTextResourceid);
		}
	}

	public static class Section {
		/**
		 * Position of the section's first item in the wrapped adapter; setSections fills in
		 * sectionedPosition.
		 */
		public int firstPosition;
		public int sectionedPosition;
		public CharSequence title;

		public Section(int firstPosition, CharSequence title) {
			this.firstPosition = firstPosition;
			this.title = title;
		}

		public CharSequence getTitle() {
			return title;
		}
	}

}
