package jp.ne.quademex.MemberListView;

import android.view.View;

/**
 * <b>Part of the MemberListView</b>
 * <br><br>
 * Items of section list
 */
public class SectionItem {

	/**
	 * Text of item(section)
	 */
	private String itemName = "";

	/**
	 * Whether this item is possible to have child
	 */
	private boolean isExpandable = false;
	/**
	 * Whether the child list of this item is displayed
	 */
	private boolean isExpanded = false;
	/**
	 * Whether an icon of this item is displayed
	 */
	private boolean isIconVisible = false;

	/**
	 * Defaults: not expandable, collapsed, and icon hidden.
	 */
	public SectionItem(String itemName) {
		this.itemName = itemName;
	}

	public SectionItem(String itemName, boolean isExpandable) {
		this.itemName = itemName;
		this.isExpandable = isExpandable;
	}

	public SectionItem(
			String itemName,
			boolean isExpandable,
			boolean isExpanded,
			boolean displayIcon) {
		this.itemName = itemName;
		this.isExpandable = isExpandable;
		this.isExpanded = isExpanded;
		this.isIconVisible = displayIcon;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	/**
	 * Get whether this item is possible to have child
	 * @return
	 */
	public boolean isExpandable() {
		return isExpandable;
	}

	/**
	 * Get whether the child list of this item is displayed
	 * @return
	 */
	public boolean isExpanded() {
		return isExpanded;
	}

	/**
	 * The adapter sets this on expand and collapse. Changing it here does not move the list; use
	 * MemberListView.setExpand for that.
	 */
	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

	/**
	 * Get whether an icon of this item is displayed
	 * @return
	 */
	public int getIconVisible(){
		// Returns a View visibility value. GONE is used so a hidden icon takes no space in the
		// row.
		return isIconVisible ? View.VISIBLE : View.GONE;
	}
}
