/*
 * Holds a section's name and two flags, both false unless given to a constructor. Whether a
 * section can expand is fixed at construction, since there is no setter for it; only the expanded
 * flag and the name can change later.
 */
package jp.ne.quademex.NestableListView;

public class SectionItem {
    private String itemName = "";
    private boolean isExpandable = false;
    private boolean isExpanded = false;

    public SectionItem(String itemName) {
        this.itemName = itemName;
    }

    public SectionItem(String itemName, boolean isExpandable) {
        this.itemName = itemName;
        this.isExpandable = isExpandable;
    }

    public SectionItem(String itemName, boolean isExpandable, boolean isExpanded) {
        this.itemName = itemName;
        this.isExpandable = isExpandable;
        this.isExpanded = isExpanded;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public boolean isExpandable() {
        return isExpandable;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean isExpand) {
        this.isExpanded = isExpand;
    }
}
