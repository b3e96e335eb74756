package jp.ne.quademex.MemberListView;

import java.util.List;

/**
 * <b>Part of the MemberListView</b>
 * <br><br>
 * An item of child cell list
 */
public class CellItem {

	/**
	 * Only the deprecated list constructor sets TYPE_CHILD_LIST, and only when its childSections
	 * argument is non-null.
	 */
	public static final int TYPE_NORMAL_CELL = 0;
	public static final int TYPE_CHILD_LIST = 1;

	/**
	 * Background color of 1st button
	 */
	public static final int BUTTON_LEFT_COLOR = 0xFFBDBDBD;
	/**
	 * Background color of 2nd button
	 */
	public static final int BUTTON_RIGHT_COLOR = 0xFFE53935;

	/**
	 * Id of the 1st button
	 */
	public static final int BUTTON_LEFT = 0;
	/**
	 * Id of the 2nd button
	 */
	public static final int BUTTON_RIGHT = 1;

	private String itemId = "";
	private String itemName = "";
	/**
	 * -1 means no icon; the adapter then makes the image INVISIBLE, so it still takes its space in
	 * the row.
	 */
	private int resId = -1;
	/**
	 * Text of the sub label
	 */
	private String subText = null;
	private int type = TYPE_NORMAL_CELL;

	private List<SectionItem> childSections = null;
	private List<List<CellItem>> childCells = null;

	/**
	 * A null or empty text hides that button. If both are empty the row has only one page and
	 * cannot be swiped.
	 */
	private String leftButton = null;
	private String rightButton = null;
	private int leftButtonColor;
	private int rightButtonColor;

	/**
	 * Constructor
	 * @param itemId Item ID
	 * @param itemName Label text
	 * @param resId Id of the drawable to display as icon
	 * @param subText Text of the sub label
	 * @param leftButton Text of the 1st button
	 * @param leftButtonTextColor Background color of the 1st button
	 * @param rightButton Text of the 2nd button
	 * @param rightButtonTextColor Background color of the 2nd button
	 */
	public CellItem(
			String itemId,
			String itemName,
			int resId,
			String subText,
			String leftButton,
			int leftButtonTextColor,
			String rightButton,
			int rightButtonTextColor) {

		// This constructor leaves the type as TYPE_NORMAL_CELL and both child lists null.
		this.itemId = itemId;
		this.itemName = itemName;
		this.resId = resId;
		this.subText = subText;

		this.leftButton = leftButton;
		this.leftButtonColor = leftButtonTextColor;
		this.rightButton = rightButton;
		this.rightButtonColor = rightButtonTextColor;
	}

	@Deprecated
	public CellItem (List<SectionItem> childSections, List<List<CellItem>> childCells) {
		// With null childSections, childCells is ignored and both child lists stay null.
		if(childSections == null){
			type = TYPE_NORMAL_CELL;
		}else{
			type = TYPE_CHILD_LIST;
			this.childSections = childSections;
			this.childCells = childCells;
		}
	}

	public CellItem(String itemId, String itemName) {
		this(itemId, itemName, -1);
	}

	public CellItem(String itemId, String itemName, int resId) {
		this(itemId, itemName, resId, null);
	}

	public CellItem(String itemId, String itemName, int resId, String subText) {
		this(itemId, itemName, resId, subText, null, null);
	}

	public CellItem(
			String itemId,
			String itemName,
			int resId,
			String subText,
			String leftButton,
			String rightButton) {
		// Uses BUTTON_LEFT_COLOR and BUTTON_RIGHT_COLOR as the button backgrounds.
		this(
				itemId,
				itemName,
				resId,
				subText,
				leftButton,
				BUTTON_LEFT_COLOR,
				rightButton,
				BUTTON_RIGHT_COLOR);
	}

	/**
	 * Get item ID
	 * @return item ID
	 */
	public String getItemId() {
		return itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	/**
	 * Get id of the drawable to display as icon
	 * @return drawable Id
	 */
	public int getResourceId() {
		return resId;
	}

	public void setResourceId(int id) {
		resId = id;
	}

	public String getSubText() {
		return subText;
	}

	public void setSubText(String sub) {
		this.subText = sub;
	}

	/**
	 * (Type of this item)
	 * @return whether this item has child
	 */
	public int getType(){
		return type;
	}

	/**
	 * Get the children structure of this item
	 * @return
	 */
	public List<SectionItem> getChildSections() {
		return childSections;
	}

	/**
	 * Does not change the type, which is fixed by the constructor.
	 */
	public void setChildSections(List<SectionItem> childSections) {
		this.childSections = childSections;
	}

	/**
	 * Get the children structure of this item
	 * @return children list
	 */
	public List<List<CellItem>> getChildCells() {
		return childCells;
	}

	/**
	 * Does not change the type, which is fixed by the constructor.
	 */
	public void setChildCells(List<List<CellItem>> childCells) {
		this.childCells = childCells;
	}

	/**
	 * Get text of the 1st button
	 * @return Button text
	 */
	public String getLeftButton() {
		return leftButton;
	}

	public int getLeftButtonColor() {
		return leftButtonColor;
	}

	/**
	 * Text of the 2nd button
	 * @return Button text
	 */
	public String getRightButton() {
		return rightButton;
	}

	public int getRightButtonColor() {
		return rightButtonColor;
	}
}
