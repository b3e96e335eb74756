/*
 * Shows one text row per group member, holding the member's user name, in a list view. updateList
 * replaces the member list as a whole and tells the view to redraw. getCount and each row build
 * read whatever list is current at that moment.
 */
package jp.ne.melriro.messenger.presentation.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;

/**
 * グループメンバー確認画面アダプター.
 */
public class GroupMemberAdapter extends BaseAdapter {
    private static final String TAG = "GroupMemberAdapter";
    private static final boolean LOG = true;

    private LayoutInflater inflater;    // Layout Inflater

    /**
     * Must be non-null before the view asks for rows, since getCount calls size() on it.
     */
    private List<MemberInfo> memberList;

    public GroupMemberAdapter(Context context, List<MemberInfo> list) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        memberList = list;
    }

    /**
     * リストの内容を更新します.
     *
     * @param list  表示データ
     */
    public void updateList(List<MemberInfo> list) {
        // The reference is swapped, not copied, and notifyDataSetChanged makes the list view call
        // getCount and getView again.
        memberList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return memberList.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createRowCell(position, convertView, parent);
    }

    /**
     * リスト１行分のテキストを作成します.
     *
     * @param pos           行番号
     * @param convertView   Viewデータ
     * @param parent        親View
     * @return              行View
     */
    private View createRowCell(final int pos, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The row is inflated with no parent, so it is not attached here. Recycled rows skip
            // this step and only have their text replaced.
            convertView = inflater.inflate(R.layout.layout_select_row, null);
        }

        TextView nameView = (TextView) convertView.findViewById(R.id.select_row_text);
        // Every MemberInfo is expected to carry user info, since getUserInfo() is dereferenced at
        // once.
        nameView.setText(memberList.get(pos).getUserInfo().getName());

        // Keeps the row view itself from taking clicks, which leaves touch handling to the list
        // view.
        convertView.setClickable(false);

        return convertView;
    }
}
