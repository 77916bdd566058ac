package com.ralrirex.app.qbrick;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The search page's grid of category titles: "all" first, then the categories.
 */
public class CategoryAdapter extends ArrayAdapter<String> {
    public CategoryAdapter(Context context, String[] titles) {
        super(context, R.layout.drawer_list_item, android.R.id.text1, titles);
    }
}
