/*
 * Compound view that inflates into itself a layout holding an item ListView and a horizontal
 * RecyclerView strip for chosen items. init runs from every constructor and sets the strip's
 * layout manager. Rows appear only once setAdapter is called, which gives the adapter to the list.
 * In MODE_SELECTED_LIST it also shows the strip and gives it the adapter's selected-item adapter;
 * otherwise the strip is hidden.
 */
package jp.ne.quademex.SelectionListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jp.ne.quademex.R;

public class SelectionListView extends LinearLayout {

    private View selectionListBase;
    private ListView itemList;

    public SelectionListView(Context context) {
        super(context);
        init(context);
    }

    public SelectionListView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        init(context);
    }

    public SelectionListView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init(context);
    }


    public void setAdapter(SelectionListAdapter adapter) {
        itemList.setAdapter(adapter);
        // In MODE_NORMAL getSelectedAdapter would return null, so the strip is hidden instead of
        // being given an adapter.
        if(adapter.getMode() == SelectionListAdapter.MODE_NORMAL) {
            selectionListBase.setVisibility(View.GONE);
        } else {
            selectionListBase.setVisibility(View.VISIBLE);
            RecyclerView selectionList =
                    (RecyclerView) selectionListBase.findViewById(R.id.slv_selection_list);
            selectionList.setAdapter(adapter.getSelectedAdapter());
        }
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because the layout is attached to this view, its views become children of this
        // LinearLayout and inflate returns this view as baseView.
        View baseView = inflater.inflate(R.layout.slv_base_layout, this);

        selectionListBase = baseView.findViewById(R.id.slv_selection_list_base);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);

        RecyclerView selectionList =
                (RecyclerView) selectionListBase.findViewById(R.id.slv_selection_list);
        selectionList.setLayoutManager(llm);

        itemList = (ListView) baseView.findViewById(R.id.slv_item_list);
    }
}
