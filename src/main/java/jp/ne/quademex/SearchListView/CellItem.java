/*
 * Holds the data for one row of the swipeable search list: an id, a display name, an image
 * resource id, a sub-text comment, two optional button labels and a count. The shorter
 * constructors chain to the full one and fill in an empty comment, empty button labels and a count
 * of 0. The list adapter treats an empty label as no button.
 */
package jp.ne.quademex.SearchListView;

public class CellItem {
    /**
     * Sentinel for resId. When the adapter sees this value it hides the row image instead of
     * loading a resource.
     */
    public final static int NO_IMAGE = -1;
    /**
     * Values passed to onOptionButtonClick to say which under-page button was tapped.
     */
    public final static int BUTTON_LEFT = 0;
    public final static int BUTTON_RIGHT = 1;

    private String id;
    private String userName;
    private int resId;
    private String comment;
    private String leftButton;
    private String rightButton;
    private int notifyCount;

    public CellItem(String id, String name, int resId) {
        this(id, name, resId, "");
    }

    public CellItem(String id, String name, int resId, String comment) {
        this(id, name, resId, comment, "", "", 0);
    }

    public CellItem(String id, String name, int resId, String comment, String leftButton, String rightButton,
            int notifyCount) {
        this.id = id;
        this.userName = name;
        this.resId = resId;
        this.comment = comment;
        this.leftButton = leftButton;
        this.rightButton = rightButton;
        this.notifyCount = notifyCount;
    }

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String name) {
        this.userName = name;
    }

    public int getResourceId() {
        return resId;
    }

    public void setResourceId(int resId) {
        this.resId = resId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getLeftButton() {
        return leftButton;
    }

    public String getRightButton() {
        return rightButton;
    }

    public int getNotificationCount() {
        return notifyCount;
    }

    public void setNotifyCount(int count) {
        this.notifyCount = count;
    }
}
