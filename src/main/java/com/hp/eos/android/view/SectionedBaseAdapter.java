/*
 * Flattens sections into one ListView list: each section takes a header row plus
 * getCountForSection rows. The final BaseAdapter methods translate a flat position into a section
 * and a row before calling the subclass. Lookups walk the sections from the start, so results are
 * memoised per position in two SparseArrays, and the total is memoised in mCount. All three caches
 * are valid only for the data present when they were filled, which is why notifyDataSetChanged
 * clears them.
 */
package com.hp.eos.android.view;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter over sections of rows for a PinnedHeaderListView. The flat list holds, for each section,
 * one header row followed by that section's rows; subclasses answer per section and row.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter implements
		PinnedHeaderListView.PinnedSectionedHeaderAdapter {

	/**
	 * ListView requires view types from 0 to getViewTypeCount() - 1. Separate types keep a
	 * recycled header view from being handed to a row, and the reverse.
	 */
	private static final int HEADER_VIEW_TYPE = 0;
	private static final int ITEM_VIEW_TYPE = 1;

	/**
	 * Flat position to section and to row within the section, built as positions are asked for
	 * and dropped on every data change.
	 */
	private final SparseArray<Integer> sectionCache = new SparseArray<Integer>();
	private final SparseArray<Integer> sectionPositionCache = new SparseArray<Integer>();
	/**
	 * -1 means not yet computed, because 0 is a valid count when there are no sections.
	 */
	private int mCount = -1;

	@Override
	public void notifyDataSetChanged() {
		// Clearing before super means the list's re-query after the notification sees fresh counts
		// and positions.
		clearCaches();
		super.notifyDataSetChanged();
	}

	private void clearCaches() {
		sectionCache.clear();
		sectionPositionCache.clear();
		mCount = -1;
	}

	@Override
	public final int getCount() {
		if (mCount >= 0) {
			return mCount;
		}
		int count = 0;
		int sections = getSectionCount();
		for (int i = 0; i < sections; i++) {
			// The +1 is the header row. Example: sections of 2 and 0 rows give 3 + 1 = 4
			// positions.
			count += getCountForSection(i) + 1;
		}
		mCount = count;
		return count;
	}

	@Override
	public final Object getItem(int position) {
		int section = getSectionForPosition(position);
		int row = getPositionInSectionForPosition(position);
		// Header rows have no item, so null is returned for them.
		return row < 0 ? null : getItem(section, row);
	}

	@Override
	public final long getItemId(int position) {
		int section = getSectionForPosition(position);
		int row = getPositionInSectionForPosition(position);
		// Header ids are negative and distinct per section: section 0 gives -1 and section 2 gives
		// -3. This keeps them apart from any non-negative row id the subclass returns.
		return row < 0 ? -1 - section : getItemId(section, row);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);
		// isSectionHeader is not cached, so each call walks the sections again.
		if (isSectionHeader(position)) {
			return getSectionHeaderView(section, convertView, parent);
		}
		return getItemView(section, getPositionInSectionForPosition(position), convertView, parent);
	}

	@Override
	public final int getItemViewType(int position) {
		return isSectionHeader(position) ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
	}

	@Override
	public final int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isSectionHeader(int position) {
		// Example with counts 2 and 0: position 2 passes start 0, the start moves to 3, and 2 < 3
		// returns false. Position 3 matches the second start and returns true.
		int sectionStart = 0;
		int sections = getSectionCount();
		for (int i = 0; i < sections; i++) {
			if (position == sectionStart) {
				return true;
			} else if (position < sectionStart) {
				return false;
			}
			sectionStart += getCountForSection(i) + 1;
		}
		return false;
	}

	/**
	 * A position past the end belongs to the last section.
	 */
	@Override
	public final int getSectionForPosition(int position) {
		Integer cached = sectionCache.get(position);
		if (cached != null) {
			return cached;
		}
		int sectionStart = 0;
		int sections = getSectionCount();
		for (int i = 0; i < sections; i++) {
			int sectionEnd = sectionStart + getCountForSection(i) + 1;
			// Example with counts 2 and 0: positions 0 to 2 map to section 0 and position 3 to
			// section 1.
			if (position >= sectionStart && position < sectionEnd) {
				sectionCache.put(position, i);
				return i;
			}
			sectionStart = sectionEnd;
		}
		// With no sections at all, this returns 0.
		return Math.max(sections - 1, 0);
	}

	/**
	 * The row within its section, or -1 for the section's header row.
	 */
	public int getPositionInSectionForPosition(int position) {
		Integer cached = sectionPositionCache.get(position);
		if (cached != null) {
			return cached;
		}
		int sectionStart = 0;
		int sections = getSectionCount();
		for (int i = 0; i < sections; i++) {
			int sectionEnd = sectionStart + getCountForSection(i) + 1;
			if (position >= sectionStart && position < sectionEnd) {
				// Example: position 2 in section 0 (start 0) gives row 1. Position 3, the header
				// of section 1 (start 3), gives 3 - 3 - 1 = -1.
				int row = position - sectionStart - 1;
				sectionPositionCache.put(position, row);
				return row;
			}
			sectionStart = sectionEnd;
		}
		// A position past the end also gives -1 and is not cached.
		return -1;
	}

	@Override
	public int getSectionHeaderViewType(int section) {
		// Every header shares one type, which matches what getItemViewType returns for header
		// rows.
		return HEADER_VIEW_TYPE;
	}

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	@Override
	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);
}
