/*
 * Extends the platform expandable list with setup for sections: init hides the default group
 * indicator, opens or closes each group from its SectionItem flag, and installs click listeners
 * that only log. setExpand is the single path for changing a group's state and swallows any
 * failure.
 */
package jp.ne.quademex.MemberListView;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.List;

public class MemberListView extends ExpandableListView {

	private final String TAG = getClass().getName();
	private static final boolean LOG = true;

	public MemberListView(Context context) {
		super(context);
	}

	public MemberListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MemberListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Initialize list
	 * @param groupList
	 */
	public void init(List<SectionItem> groupList) {

		// remove default indicator
		setGroupIndicator(null);

		// set expand state
		for (int i = 0; i < groupList.size(); i++) {
			// Index i must match the adapter's group position, so the list passed here should be
			// the adapter's section list.
			setExpand(i, groupList.get(i).isExpanded());
		}

		// set click listener
		setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				Log.d(TAG, "OnGroupClickListener onGroupClick() groupPos = "
						+ String.valueOf(groupPosition));
				// Returning false leaves the click to the default handling, so tapping a group
				// still toggles it.
				return false;
			}
		});
		setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Log.d(TAG, "OnChildClickListener onChildClick() groupPos = "
						+ String.valueOf(groupPosition) + ", childPos = "
						+ String.valueOf(childPosition));
				// Returning false means this listener never consumes a child click.
				return false;
			}
		});

	}

	/**
	 * Change expand / collapse a view
	 * @param groupPosition
	 * @param isExpand
	 */
	public void setExpand(int groupPosition, boolean isExpand) {
		try {
			if (isExpand) {
				expandGroup(groupPosition);
			} else {
				collapseGroup(groupPosition);
			}
		} catch (Exception e) {
			// A failed expand or collapse is only logged, so callers get no error back.
			Log.d(TAG, "setExpand : " + e.getMessage());
		}
	}
}
