/*
 * Keeps a pinned copy of the current section header in a separate FrameLayout, supplied through
 * setSectionHeaderContent, while the list scrolls. The list registers itself as its own scroll
 * listener and forwards every event to any listener a caller sets. On each onScroll it asks the
 * adapter which section the first visible row belongs to and moves that section header's child
 * into the pinned container. When the next section header reaches the container, it shifts the
 * container upward. The adapter must implement PinnedSectionedHeaderAdapter, and
 * setSectionHeaderContent must be called before scrolling a non-empty adapter, since the pinning
 * path dereferences the container.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.hp.eos.view.draglist.DragSortListView;

/**
 * 支持Section的ListView 如果要使用section功能listView的Adapter必须是PinnedSectionedHeaderAdapter接口的实现
 * 
 */
public class PinnedHeaderListView extends DragSortListView implements AbsListView.OnScrollListener
{
	/**
	 * The child view lifted out of mCurrentHeader and shown in sectionHeaderContent; it is put
	 * back into its own header when the pinned section changes.
	 */
	public View oldChild;
	/**
	 * View type of the last pinned section, compared in restroeHeaderSection to decide whether the
	 * current header may be offered for reuse.
	 */
	private int mCurrentHeaderViewType = 0;
	/**
	 * Top offset of the pinned container: negative while the next section header pushes it up, 0
	 * when fully shown.
	 */
	private float mHeaderOffset;
	private boolean mShouldPin = true;
	/**
	 * Section last measured by getSectionHeaderView; asking for a different section forces a fresh
	 * measure and layout.
	 */
	private int mCurrentSection = 0;
	/**
	 * Measure modes saved from the last onMeasure so headers can be measured outside a measure
	 * pass.
	 */
	private int mWidthMode;
	private int mHeightMode;
	// 必须是实现了PinnedSectionedHeaderAdapter接口的Adapter
	private PinnedSectionedHeaderAdapter mAdapter;
	private OnScrollListener mOnScrollListener;
	private FrameLayout mCurrentHeader;
	private FrameLayout sectionHeaderContent;

	/**
	 * Section pinned at the last onScroll; -1 until the first section is pinned, so the first
	 * pinning scroll always takes the section-change path.
	 */
	public int oldsection = -1;

	public PinnedHeaderListView(Context context)
	{
		super(context);
		// Registers through super because the overridden setOnScrollListener only stores the
		// caller's listener.
		super.setOnScrollListener(this);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		super.setOnScrollListener(this);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		super.setOnScrollListener(this);
	}

	/**
	 * Re-fetches the header for oldsection from the adapter and moves its first child into the
	 * pinned container again; does nothing until a header has been pinned. The old header is
	 * offered for reuse only while its view type still matches mCurrentHeaderViewType.
	 */
	public void restroeHeaderSection()
	{
		if (mCurrentHeader != null)
		{
			if (oldChild != null)
			{
				// The lifted child goes back into its header first, so the adapter gets a complete
				// view if it reuses it.
				sectionHeaderContent.removeAllViews();
				mCurrentHeader.removeAllViews();
				mCurrentHeader.addView(oldChild);
			}

			int viewType = mAdapter.getSectionHeaderViewType(oldsection);
			View view = getSectionHeaderView(oldsection,
				mCurrentHeaderViewType != viewType ? null : mCurrentHeader);
			mCurrentHeader = (FrameLayout) view;
			if (mCurrentHeader.getChildCount() > 0)
			{
				oldChild = mCurrentHeader.getChildAt(0);
				mCurrentHeader.removeAllViews();
				sectionHeaderContent.removeAllViews();
				sectionHeaderContent.addView(oldChild);
			}
		}
	}

	public void setPinHeaders(boolean shouldPinHeaders)
	{
		mShouldPin = shouldPinHeaders;
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		// Clearing the pinned state makes the next onScroll fetch a header from the new adapter;
		// the cast throws ClassCastException for an adapter without PinnedSectionedHeaderAdapter.
		if (sectionHeaderContent != null)
		{
			sectionHeaderContent.removeAllViews();
		}
		mCurrentHeader = null;
		mAdapter = (PinnedSectionedHeaderAdapter) adapter;
		super.setAdapter(adapter);
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount)
	{
		if (mOnScrollListener != null)
		{
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		// Pinning is off for a missing or empty adapter, when disabled, or while list header views
		// are still visible; the pinned container is then emptied.
		if (mAdapter == null || mAdapter.getCount() == 0 || !mShouldPin
			|| (firstVisibleItem < getHeaderViewsCount()))
		{
			mCurrentHeader = null;
			if (sectionHeaderContent != null)
			{
				sectionHeaderContent.removeAllViews();
			}
			mHeaderOffset = 0.0f;
			for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++)
			{
				View header = getChildAt(i);
				if (header != null)
				{
					header.setVisibility(View.VISIBLE);
				}
			}
			return;
		}
		// Converts to an adapter position: with 2 list header views, first visible item 5 becomes
		// adapter position 3.
		firstVisibleItem = firstVisibleItem - getHeaderViewsCount();

		int sectionForPosition = mAdapter.getSectionForPosition(firstVisibleItem);
		int viewType = mAdapter.getSectionHeaderViewType(sectionForPosition);
		FrameLayout previousHeader = mCurrentHeader;

		// On a section change, the previous lifted child is detached from its current parent (a
		// view may have only one) and returned to its header. Then the new section's header is
		// fetched, and its first child is moved into the container, which is reset to the top.
		if (oldsection != sectionForPosition)
		{
			if (previousHeader != null && oldChild != null)
			{
				sectionHeaderContent.removeAllViews();
				previousHeader.removeAllViews();
				if (oldChild.getParent() != null)
				{
					((ViewGroup) oldChild.getParent()).removeView(oldChild);
				}
				previousHeader.addView(oldChild);
			}
			FrameLayout currentHeader = (FrameLayout) getSectionHeaderView(sectionForPosition, null);
			mCurrentHeader = currentHeader;
			oldsection = sectionForPosition;
			if (mCurrentHeader != null && mCurrentHeader.getChildCount() > 0)
			{
				oldChild = mCurrentHeader.getChildAt(0);
				mCurrentHeader.removeAllViews();
				sectionHeaderContent.setTop(0);
				sectionHeaderContent.setBottom(sectionHeaderContent.getHeight());
				sectionHeaderContent.addView(oldChild);
			}

		}
		else
		{
			// Same section but no header yet, as after setAdapter or after pinning was off: fetch
			// one without returning oldChild anywhere.
			if (mCurrentHeader == null)
			{
				FrameLayout currentHeader = (FrameLayout) getSectionHeaderView(sectionForPosition,
					null);
				mCurrentHeader = currentHeader;
				if (mCurrentHeader != null && mCurrentHeader.getChildCount() > 0)
				{
					oldChild = mCurrentHeader.getChildAt(0);
					mCurrentHeader.removeAllViews();
					sectionHeaderContent.addView(oldChild);
				}
			}
			sectionHeaderContent.setTop(0);
			sectionHeaderContent.setBottom(sectionHeaderContent.getHeight());
		}

		ensurePinnedHeaderLayout(mCurrentHeader);
		mCurrentHeaderViewType = viewType;
		mHeaderOffset = 0.0f;
		ensurePinnedHeaderLayout(sectionHeaderContent);
		// Height of the pinned container, used to detect when the next section header row overlaps
		// it.
		float pinnedHeaderHeight = sectionHeaderContent.getMeasuredHeight();
		// For each visible header row whose top lies within the pinned height, the container
		// slides up. With row top 40 and row height 60 the offset is -20. A row at or above the
		// top resets the container to 0.
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++)
		{
			if (mAdapter.isSectionHeader(i))
			{
				// ListView holds children only for visible rows, so the child index is relative to
				// the first visible row.
				View header = getChildAt(i - firstVisibleItem);
				float headerTop = header.getTop();
				header.setVisibility(View.VISIBLE);
				if (pinnedHeaderHeight >= headerTop && headerTop > 0)
				{
					mHeaderOffset = headerTop - header.getHeight();
					int contentHeight = sectionHeaderContent.getHeight();
					sectionHeaderContent.setTop((int) mHeaderOffset);
					sectionHeaderContent.setBottom((int) mHeaderOffset + contentHeight);
				}
				else if (headerTop <= 0)
				{
					sectionHeaderContent.setTop(0);
					sectionHeaderContent.setBottom(mCurrentHeader.getHeight());
					header.setVisibility(View.VISIBLE);
				}
			}
		}
		invalidate();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if (mOnScrollListener != null)
		{
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	public FrameLayout getSectionHeaderContent()
	{
		return sectionHeaderContent;
	}

	public void setSectionHeaderContent(FrameLayout sectionHeaderContent)
	{
		this.sectionHeaderContent = sectionHeaderContent;
	}

	/**
	 * Gets a header from the adapter and lays it out whenever the section differs from
	 * mCurrentSection or no view was offered for reuse, since a fresh view may not have been
	 * measured yet.
	 */
	private View getSectionHeaderView(int section, View oldHeader)
	{
		boolean shouldLayout = section != mCurrentSection || oldHeader == null;
		View view = mAdapter.getSectionHeaderView(section, oldHeader, PinnedHeaderListView.this);
		if (shouldLayout)
		{
			// reset measure states
			ensurePinnedHeaderLayout(view);
			mCurrentSection = section;
		}
		return view;
	}

	/**
	 * Lays the header out at the list's width. Height is exact when the layout params give a
	 * positive height, otherwise unspecified so content decides. The pinned container is always
	 * remeasured; other views are remeasured only when they request layout.
	 */
	private void ensurePinnedHeaderLayout(View header)
	{
		if (header != null && (header.isLayoutRequested() || sectionHeaderContent == header))
		{
			int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), mWidthMode);
			ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
			int heightSpec;
			if (layoutParams != null && layoutParams.height > 0)
			{
				heightSpec = MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY);
			}
			else
			{
				heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			}
			header.measure(widthSpec, heightSpec);
			header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener l)
	{
		// Stores the caller's listener for forwarding instead of replacing this view as the list's
		// scroll listener.
		this.mOnScrollListener = l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		mHeightMode = MeasureSpec.getMode(heightMeasureSpec);
	}

	public void setOnItemClickListener(final OnItemClickListener _l)
	{
		super.setOnItemClickListener(_l);
	}

	/**
	 * Splits list clicks into section and item clicks using the adapter's section mapping,
	 * unwrapping a HeaderViewListAdapter, which ListView uses once header or footer views are
	 * added.
	 */
	public static abstract class OnItemClickListener implements
			AdapterView.OnItemClickListener
	{

		public abstract void onSectionClick(AdapterView<?> adapterView, View view, int section,
				long id);

		public abstract void onItemClick(AdapterView<?> adapterView, View view, int section,
				int position, long id);

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
			SectionedBaseAdapter adapter;
			if (adapterView.getAdapter().getClass().equals(HeaderViewListAdapter.class))

			{
				adapter = (SectionedBaseAdapter) ((HeaderViewListAdapter) adapterView.getAdapter())
					.getWrappedAdapter();

			}
			else
			{
				adapter = (SectionedBaseAdapter) adapterView.getAdapter();
			}
			int section = adapter.getSectionForPosition(position);

			int pos = adapter.getPositionInSectionForPosition(position);

			// A position within section of -1 marks the section header row itself.
			if (pos == -1)
			{
				onSectionClick(adapterView, view, section, id);
			}
			else
			{
				onItemClick(adapterView, view, section, pos, id);
			}
		}

	}

	/**
	 * Contract the list needs for pinning: maps adapter positions to sections, identifies header
	 * rows and supplies a header view per section.
	 */
	public interface PinnedSectionedHeaderAdapter
	{
		/**
		 * 索引数量
		 * 
		 * @return
		 */
		public int getCount();

		/**
		 * section position判断是否是section
		 * 
		 * @param position
		 * @return
		 */
		public boolean isSectionHeader(int position);

		/**
		 * Section View
		 * 
		 * @param section
		 * @param convertView
		 * @param parent
		 * @return
		 */
		View getSectionHeaderView(int section, View convertView, ViewGroup parent);

		/**
		 * 该Section的选项content
		 * 
		 * @param section
		 * @param position
		 * @param convertView
		 * @return
		 */
		public View getOptionContentView(int section, int position, View convertView);

		/**
		 * 根据索引获取section的id
		 * 
		 * @param position
		 * @return
		 */
		public int getSectionForPosition(int position);

		/**
		 * 获取Section View的类型
		 * 
		 * @param section
		 * @return
		 */
		int getSectionHeaderViewType(int section);

		/**
		 * 获取该section的每个content的宽度
		 * 
		 * @param section
		 * @param position
		 * @return
		 */
		public int getOptionContentWidth(int position, int section);
	}
}
