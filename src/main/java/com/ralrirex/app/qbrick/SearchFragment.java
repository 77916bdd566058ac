/*
 * Shows a search box and a grid whose first cell lists all bricks and whose other cells are the
 * categories, and turns a submitted query or a tapped cell into a page change in the hosting
 * MainActivity. onCreate injects dependencies and enables the options menu, and onCreateView
 * builds the search view and the grid. The query listener and the grid's click listener both reach
 * MainActivity through getMainActivity, which insists the fragment is attached to that activity.
 * getScreenLink describes this screen as a SavedLink of type SEARCH_MAIN.
 */
package com.ralrirex.app.qbrick;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.ralrirex.app.qbrick.model.Category;
import com.ralrirex.app.qbrick.model.SavedLink;

import java.util.List;

import javax.inject.Inject;

public class SearchFragment extends QbrickBaseFragment implements SearchView.OnQueryTextListener {
    private static final String TAG = "SearchFragment";
    /**
     * Built once per instance. The title string is resolved on the first call, in the language
     * then in use.
     */
    private SavedLink savedLink = null;
    /**
     * Assigned in onCreateView; onQueryTextSubmit requires it to be non-null.
     */
    private SearchView searchView;

    @Inject
    QbrickSettings qbrickSettings;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public SavedLink getScreenLink() {
        if (savedLink == null) {
            savedLink = new SavedLink();
            savedLink.setLinkType("SEARCH_MAIN");
            savedLink.setTitle(getString(R.string.title_tab_search));
        }
        return savedLink;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection has to happen here, before any use of qbrickSettings.
        getApp().inject(this);

        // Without this call the fragment's onCreateOptionsMenu is never invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        searchView = (SearchView)rootView.findViewById(R.id.search_view);
        SearchManager searchManager = (SearchManager)getMainActivity().getSystemService(Context.SEARCH_SERVICE);
        // Uses the searchable configuration registered for MainActivity's component, so the view
        // follows that activity's search setup.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getMainActivity().getComponentName()));
        // Keeps the query field expanded instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        View v = searchView.findViewById(R.id.search_plate);
        // Paints the plate behind the query text opaque white.
        v.setBackgroundColor(Color.parseColor("#ffffffff"));
        TextView tv = (TextView)searchView.findViewById(R.id.search_src_text);
        tv.setTextSize(15);

        GridView gridView = (GridView)rootView.findViewById(R.id.grid_view);
        // Cell positions follow the array from getCategoryTitleArray: position 0 is the list-all
        // title, and position n is category n-1.
        gridView.setAdapter(new CategoryAdapter(getMainActivity(), getCategoryTitleArray()));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Example: with categories A, B and C, tapping position 2 (B) opens the "category"
                // list with value "1", the category's index in QbrickCategoryManager's list.
                if (position == 0) {
                    // Click the first item, which is "List All".
                    getMainActivity().showListAllPage(true);
                } else {
                    // Category items follow the "List All" item, so shift the position to start from 0.
                    getMainActivity().showBrickListPage("category", Integer.toString(position - 1), true);
                }
            }
        });

        return rootView;
    }

    private String[] getCategoryTitleArray() {
        List<Category> categories = QbrickCategoryManager.getInstance().getCategories();

        // Length is the category count plus one; with 4 categories it holds 5 titles, list-all at
        // index 0 and the categories at 1 to 4 in manager order.
        String[] strings = new String[1 + categories.size()]; // 1 for "List All" item
        int i = 0;

        strings[i++] = getString(R.string.title_tab_list_all);

        for (Category category : categories) {
            strings[i++] = category.getName();
        }

        return strings;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to the SearchView's default handling; no search runs
        // while typing.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Preconditions.checkNotNull(searchView);

        // Takes focus out of the query field before switching pages.
        searchView.clearFocus();

        // The raw query becomes the value of a "search" list page; returning true tells SearchView
        // the submit was handled.
        getMainActivity().showBrickListPage("search", query, true);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu items are contributed only while this fragment is visible, so a hidden instance
        // adds nothing to the activity's menu.
        if (isVisible()) {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private MainActivity getMainActivity() {
        Activity activity = getActivity();
        // Fails with IllegalStateException when detached (getActivity returns null) or hosted by
        // another activity, before any cast is tried.
        Preconditions.checkState(activity instanceof MainActivity);
        return (MainActivity)activity;
    }
}
