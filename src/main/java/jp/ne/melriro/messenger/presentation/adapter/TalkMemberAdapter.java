/*
 * Lists conversation members, with each row pairing a status icon and the member's name. The list
 * given at construction or through updateList feeds createRowCell, which reuses a recycled row
 * when one is offered and inflates one only otherwise.
 */
package jp.ne.melriro.messenger.presentation.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;
import jp.ne.melriro.messenger.domain.utils.LayoutUtils;

/**
 * 会話メンバー確認画面アダプター.
 */
public class TalkMemberAdapter extends BaseAdapter {
    private static final String TAG = "TalkMemberAdapter";
    private static final boolean LOG = true;

    private LayoutInflater inflater;    // Layout Inflater

    /**
     * Read on every getCount call and row build, so it must be non-null and each entry must carry
     * user info.
     */
    private List<MemberInfo> memberList;

    public TalkMemberAdapter(Context context, List<MemberInfo> list) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        memberList = list;
    }

    /**
     * リストの内容を更新します.
     *
     * @param list  表示データ
     */
    public void updateList(List<MemberInfo> list) {
        // The reference is swapped, not copied, and notifyDataSetChanged makes the view rebuild
        // its rows from the new list.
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
            // The row is inflated with no parent. Recycled rows keep their child views and only
            // receive a new icon and text.
            convertView = inflater.inflate(R.layout.layout_talk_member_row, null);
        }

        // 状態表示
        ImageView imageView = (ImageView) convertView.findViewById(R.id.talk_member_row_image);
        // LayoutUtils turns the user's status value into a drawable resource id, which is set on
        // the icon.
        imageView.setImageResource(LayoutUtils.getStatusResource(memberList.get(pos).getUserInfo().getStatus()));

        // 名前
        TextView nameView = (TextView) convertView.findViewById(R.id.talk_member_row_text);
        nameView.setText(memberList.get(pos).getUserInfo().getName());

        // The row is made neither clickable nor focusable, so the row view does not claim touch or
        // focus for itself.
        convertView.setClickable(false);
        convertView.setFocusable(false);

        return convertView;
    }
}
