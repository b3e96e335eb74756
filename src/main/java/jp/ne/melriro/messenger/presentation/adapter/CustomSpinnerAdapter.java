/*
 * Supplies a Spinner with string rows, drawing both the closed selection and each drop-down entry
 * from the item_simple_spinner layout, whose root must be a TextView because every view is cast to
 * one. Both kinds of row and getSpinnerData read their text by position from the list given to the
 * constructor.
 */
package jp.ne.melriro.messenger.presentation.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.ne.melriro.messenger.R;

/**
 * カスタムSpinnerアダプター.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {
    private static final String TAG = "CustomSpinnerAdapter";
    private static final boolean LOG = true;

    /**
     * This is the same list reference handed to ArrayAdapter, and the text shown comes from here
     * rather than from the superclass's getItem.
     */
    private List<String> items;

    /**
     * コンストラクタ.
     *
     * @param context
     *            コンテキスト
     * @param resource
     *            リソース
     * @param items
     *            表示項目リスト
     */
    public CustomSpinnerAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is, and a new row is inflated only when none is offered.
        TextView view = (TextView) convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = (TextView) inflater.inflate(R.layout.item_simple_spinner, parent, false);
        }

        view.setText(items.get(position));

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Unlike getView, this inflates a fresh row for every drop-down entry and ignores
        // convertView.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        TextView view = (TextView) inflater.inflate(R.layout.item_simple_spinner, parent, false);
        view.setText(items.get(position));

        return view;
    }

    /**
     * 設定されたリスト番号のデータを返します.
     *
     * @param position
     *            リスト番号
     *
     * @return データ
     */
    public String getSpinnerData(int position) {
        // A position outside 0 to size-1 makes the list throw IndexOutOfBoundsException.
        return items.get(position);
    }
}
