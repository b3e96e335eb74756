/*
 * Holds one log list row: the file name and size text, a selection flag that LogListAdapter
 * changes on clicks, and two button labels; BUTTON_LEFT and BUTTON_RIGHT are the codes the adapter
 * reports for which button was pressed.
 */
package jp.ne.quademex.LogListView;

public class CellItem {
    public static final int BUTTON_LEFT = 0;
    public static final int BUTTON_RIGHT = 1;

    private String m_fileName;
    private String m_fileSize;
    private String m_leftButton;
    private String m_rightButton;
    private boolean m_isSelect;

    public CellItem(String fileName, String fileSize, boolean isSelect, String rightButton) {
        m_fileName = fileName;
        m_fileSize = fileSize;
        m_isSelect = isSelect;
        // The left label is always empty, so only the right label can make LogListAdapter give a
        // row its second, button page.
        m_leftButton = "";
        m_rightButton = rightButton;
    }

    public String getFileName() {
        return m_fileName;
    }

    public String getFileSize() {
        return m_fileSize;
    }

    public boolean isSelect() {
        return m_isSelect;
    }

    public void setSelect(boolean select) {
        m_isSelect = select;
    }

    public String getLeftButton() {
        return m_leftButton;
    }

    public String getRightButton() {
        return m_rightButton;
    }
}
