package jp.ne.quademex.MemberListView;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import jp.ne.quademex.R;

/**
 * <b>Part of the MemberListView</b>
 * <br><br>
 * Adapter for {@link MemberListView}
 */
public class MemberListAdapter extends BaseExpandableListAdapter implements Filterable {

	private final String TAG = getClass().getName();
	private static final boolean LOG = false;

	public interface OnCellClickListener {

		/**
		 * Callback to notify that an item was clicked
		 * @param v
		 * @param item
		 */
		void onCellClick(View v, CellItem item);

		/**
		 * Callback to notify that an optional button of an item was clicked
		 * @param v
		 * @param option
		 * @param item
		 */
		void onOptionButtonClick(View v, int option, CellItem item);
	}

	/**
	 * Listener of a change of the expand state of a section
	 */
	public interface OnChangeExpandListener {

		/**
		 * Callback to notify that the state of a section was changed
		 * @param isExpand
		 * @param item
		 */
		void onChangeExpand(boolean isExpand, SectionItem item);
	}

	/**
	 * Listener of a click on the icon displayed in the section row
	 */
	public interface OnSectionIconClickListener {

		/**
		 * Callback to notify that an icon in the section was clicked
		 * @param item
		 */
		void onSectionIconClick(SectionItem item);
	}

	protected Context context;
	protected LayoutInflater inflater;

	protected List<SectionItem> groupList;
	protected List<List<CellItem>> childList;

	private OnCellClickListener cellClickListener;
	private OnChangeExpandListener changeExpandListener;
	private OnSectionIconClickListener sectionIconClickListener;

	private int margin;

	/**
	 * Contructor
	 * @param context
	 * @param groupList The structure of section data
	 * @param childList The structure of cell data
	 */
	public MemberListAdapter(
			Context context,
			List<SectionItem> groupList,
			List<List<CellItem>> childList) {

		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// set member data
		this.groupList = groupList;
		this.childList = childList;
	}

	/**
	 * Refresh a list
	 * @param groupList
	 * @param childList
	 */
	public void refreshMemberList(List<SectionItem> groupList,
			List<List<CellItem>> childList) {
		// A null argument keeps the current list. The old list is cleared before it is replaced,
		// so the list passed to the constructor is emptied on the first refresh unless that same
		// list is passed again. Later refreshes
		// work on the adapter's own copy. Nothing is redrawn here; call notifyDataSetChanged
		// afterwards.
		if (groupList != null) {
			if (this.groupList != groupList) {
				this.groupList.clear();
			}
			this.groupList = new ArrayList<SectionItem>(groupList);
		}
		if (childList != null) {
			if (this.childList != childList) {
				this.childList.clear();
			}
			this.childList = new ArrayList<List<CellItem>>(childList);
		}
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	/**
	 * childList needs one entry per group, in the same order, or this throws.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return childList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		List<CellItem> child = childList.get(groupPosition);
		return child.get(childPosition);
	}

	/**
	 * IDs are positions, so they change when items are inserted or removed. Child IDs repeat
	 * across groups.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View localView = convertView;
		localView = getSectionView(localView, groupPosition, isExpanded);
		return localView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View localView = convertView;
		localView = getCellView(localView, parent,  groupPosition,childPosition);
		return localView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are never selectable, so clicks reach callers through the listeners set on the
		// row views instead.
		return false;
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		// Keeps the section's flag in step with the list, so MemberListView.init can restore it
		// later.
		super.onGroupExpanded(groupPosition);
		// set the flag
		groupList.get(groupPosition).setExpanded(true);
		if (changeExpandListener != null) {
			changeExpandListener.onChangeExpand(true, groupList.get(groupPosition));
		}
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
		// set the flag
		groupList.get(groupPosition).setExpanded(false);
		if (changeExpandListener != null) {
			changeExpandListener.onChangeExpand(false, groupList.get(groupPosition));
		}
	}

	/**
	 * Get a view of a section
	 * @param convertView
	 * @param groupPosition
	 * @param isExpanded
	 * @return
	 */
	private View getSectionView(View convertView, int groupPosition, boolean isExpanded) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.nlv_row_section, null);
		}
		if (groupPosition > groupList.size()) {
			return convertView;
		}

		/* Layout */

		final SectionItem sectionItem = groupList.get(groupPosition);

		ImageView sectionIcon = (ImageView) convertView.findViewById(R.id.row_section_icon);
		sectionIcon.setVisibility(sectionItem.getIconVisible());
		// Set again on every bind, so a recycled row reports the section it now shows.
		sectionIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sectionIconClickListener != null) {
					sectionIconClickListener.onSectionIconClick(sectionItem);
				}
			}
		});

		TextView tvText = (TextView) convertView.findViewById(R.id.row_section_text);
		tvText.setText(sectionItem.getItemName());

		ImageView ivArrowR = (ImageView) convertView.findViewById(R.id.row_section_image);
		// A clickable row consumes its own touches, so the list never toggles a non-expandable
		// section. Expandable rows leave the click to the list, and the arrow's selected state
		// shows the expansion.
		if (sectionItem.isExpandable()) {
			ivArrowR.setVisibility(View.VISIBLE);
			ivArrowR.setSelected(isExpanded);
			convertView.setClickable(false);
		} else {
			ivArrowR.setVisibility(View.GONE);
			convertView.setClickable(true);
		}

		return convertView;
	}

	/**
	 * Get a view of the cell
	 * @param convertView
	 * @param parent
	 * @param groupPosition
	 * @param childPosition
	 * @return
	 */
	private View getCellView(View convertView, ViewGroup parent, int groupPosition, int childPosition) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.nlv_row_cell_base, null);
		}

		/* Layout */
		final CellItem cellItem = childList.get(groupPosition).get(childPosition);

		// The scroll distance between the two pager pages is the parent width plus the negative
		// page margin, which is widthAdd. Example: parent 1080 px and nlv_cell_tool_w 200 px give
		// widthAdd 202, or 404 with both buttons. The margin is then 676, so the pager scrolls 404
		// px.
		int widthAdd = (int) (context.getResources().getDimension(R.dimen.nlv_cell_tool_w) + 2);
		if (!TextUtils.isEmpty(cellItem.getLeftButton())
				&& !TextUtils.isEmpty(cellItem.getRightButton())){
			// if both buttons are displayed
			widthAdd *= 2;
		}
		int w = parent.getWidth() - widthAdd;
		margin = w;

		ViewPager vp = (ViewPager)convertView.findViewById(R.id.row_cell_viewpager);
		vp.setPageMargin(-margin);
		// Each bind gives the pager a new adapter bound to this cell, so a recycled row never
		// shows the old cell's pages.
		vp.setAdapter(new MyPagerAdapter(inflater, cellItem));

		// Also reports a click on the whole row. Page 0 sets its own listener because the page
		// takes its own touches.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(cellClickListener != null){
					cellClickListener.onCellClick(v, cellItem);
				}
			}
		});

		return convertView;
	}

	/**
	 * Custom adapter to manage ViewPager using 2 Views(Layouts)
	 *
	 */
	class MyPagerAdapter extends PagerAdapter{

		private static final int DEFAULT_PAGE_NUM = 2;
		private int pageCnt;

		private LayoutInflater inflater;
		private CellItem cellItem;

		/**
		 * Constructor
		 * @param inflater
		 * @param cellItem ViewPager manages the same cell item
		 */
		public MyPagerAdapter(LayoutInflater inflater, CellItem cellItem){
			this.inflater = inflater;
			this.cellItem = cellItem;

			// When both button texts are empty there is no button page, so the row cannot be
			// swiped.
			if(TextUtils.isEmpty(cellItem.getLeftButton())
					&& TextUtils.isEmpty(cellItem.getRightButton())){
				// 2ボタンだけど, どちらも表示しない場合は1つ
				pageCnt = 1;
			}else{
				pageCnt = DEFAULT_PAGE_NUM;
			}
		}

		@Override
		public int getCount() {
			return pageCnt;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page view is also the key object returned by instantiateItem.
			return arg0.equals(arg1);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// inflate the view associated with the page
			View rowView = null;
			// Page 0 is the label row; any other position shows the buttons.
			if(position == 0){
				// 1st page
				rowView = inflater.inflate(R.layout.nlv_row_cell_main, null);
				rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(cellClickListener != null){
							cellClickListener.onCellClick(v, cellItem);
						}
					}
				});

				TextView tvText = (TextView) rowView.findViewById(R.id.row_cell_text);
				tvText.setText(cellItem.getItemName());

				ImageView ivImage = (ImageView) rowView.findViewById(R.id.row_cell_image);
				if (cellItem.getResourceId() == -1) {
					ivImage.setVisibility(View.INVISIBLE);
				} else {
					ivImage.setImageResource(cellItem.getResourceId());
					ivImage.setVisibility(View.VISIBLE);
				}

				TextView tvSubText = (TextView) rowView.findViewById(R.id.row_cell_text_sub);
				String subText = cellItem.getSubText();
				if (TextUtils.isEmpty(subText)) {
					tvSubText.setVisibility(View.GONE);
				}else{
					tvSubText.setText(subText);
					tvSubText.setVisibility(View.VISIBLE);
				}

				View badge = rowView.findViewById(R.id.row_cell_badge);
				// The badge is always hidden.
				badge.setVisibility(View.GONE);

			}else{
				// 2nd page
				rowView = inflater.inflate(R.layout.nlv_row_cell_under, null);

				Button btnLeft = (Button)rowView.findViewById(R.id.row_cell_button_left);
				if (TextUtils.isEmpty(cellItem.getLeftButton())) {
					btnLeft.setVisibility(View.GONE);
				}else{
					btnLeft.setText(cellItem.getLeftButton());
					btnLeft.setBackgroundColor(cellItem.getLeftButtonColor());
					btnLeft.setVisibility(View.VISIBLE);
					btnLeft.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(cellClickListener != null){
								cellClickListener.onOptionButtonClick(
										v, CellItem.BUTTON_LEFT, cellItem);
							}
						}
					});
				}

				Button btnRight = (Button)rowView.findViewById(R.id.row_cell_button_right);
				if (TextUtils.isEmpty(cellItem.getRightButton())) {
					btnRight.setVisibility(View.GONE);
				}else{
					btnRight.setText(cellItem.getRightButton());
					btnRight.setBackgroundColor(cellItem.getRightButtonColor());
					btnRight.setVisibility(View.VISIBLE);
					btnRight.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(cellClickListener != null){
								cellClickListener.onOptionButtonClick(
										v, CellItem.BUTTON_RIGHT, cellItem);
							}
						}
					});
				}
			}

			// The page has to be added to the container before it is returned.
			container.addView(rowView);
			return rowView;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}

	@Override
	public Filter getFilter(){
		Filter filter = new Filter(){
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The result is ignored and the data is never changed; this only redraws.
				notifyDataSetChanged();
			}

			// Filtering is not implemented; the result is always empty
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();

				ArrayList<List<CellItem>> filterList = new ArrayList<List<CellItem>>();
				constraint.toString().toLowerCase();
				results.count = filterList.size();
				results.values = filterList;
				return results;
			}
		};
		return filter;
	}

	/**
	 * Set listener
	 * @param listener
	 */
	public void setOnCellClickListener(OnCellClickListener listener) {
		cellClickListener = listener;
	}

	/**
	 * Set listener
	 * @param listener
	 */
	public void setOnChangeExpandListener(OnChangeExpandListener listener) {
		changeExpandListener = listener;
	}

	/**
	 * Set listener
	 * @param listener
	 */
	public void setOnSectionIconClickListener(OnSectionIconClickListener listener) {
		sectionIconClickListener = listener;
	}
}
