/*
 * Holds the data for one list cell: either a plain cell with a name and a resource id, or a nested
 * list with its own sections and cells. Only the list constructor sets the type; with a null
 * section list the item stays TYPE_NORMAL_CELL and the cells argument is dropped. The list
 * constructor leaves the name as "" and the resource id as -1. No setter changes the type, so the
 * later list setters do not turn a plain item into a nested one.
 */
package jp.ne.quademex.NestableListView;

import java.util.List;

public abstract class CellItem<S, C> {
    public static final int TYPE_NORMAL_CELL = 0;
    public static final int TYPE_CHILD_LIST = 1;

    private String itemName = "";
    private List<S> childSections = null;
    private List<List<C>> childCells = null;
    /**
     * -1 marks "no resource"; the single-argument constructor passes it explicitly.
     */
    private int resId = -1;
    private int type = TYPE_NORMAL_CELL;

    public CellItem(String itemName) {
        this(itemName, -1);
    }

    public CellItem(String itemName, int resId) {
        this.itemName = itemName;
        this.resId = resId;
    }

    public CellItem(List<S> childItems2, List<List<C>> childCells) {
        if(childItems2 == null){
            this.type = TYPE_NORMAL_CELL;
        }else {
            this.type = TYPE_CHILD_LIST;
            this.childSections = childItems2;
            this.childCells = childCells;
        }
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public int getResourceId(){
        return resId;
    }

    public void setResourceId(int resId){
        this.resId = resId;
    }

    public int getType(){
        return type;
    }

    public List<S> getChildSections() {
        return childSections;
    }

    public void setChildSections(List<S> childSections) {
        this.childSections = childSections;
    }

    public List<List<C>> getChildCells() {
        return childCells;
    }

    public void setChildCells(List<List<C>> childCells) {
        this.childCells = childCells;
    }
}
