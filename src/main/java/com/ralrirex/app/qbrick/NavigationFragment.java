/*
 * Navigation drawer fragment listing an "all" entry followed by the user's starred links from
 * QbrickScreenManager, each marked by its link type. A click stores the position, checks the row,
 * closes the drawer and reports the position to the host activity through
 * NavigationDrawerListener. The host must implement that interface and call setUp() with its
 * DrawerLayout and Toolbar; until then drawerLayout is null and the open/close methods return
 * false. The selected position survives recreation through the saved instance state.
 */
package com.ralrirex.app.qbrick;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.common.base.Preconditions;
import com.ralrirex.app.qbrick.model.SavedLink;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationFragment extends QbrickBaseFragment {

    /**
     * Bundle key under which onSaveInstanceState stores selectedPosition for onCreate to restore.
     */
    private static final String STATE_SELECTED_POSITION = "stateSelectedPosition";
    /**
     * Row prefixes per link type; titles of type TAG are stripped of a leading PREFIX_TAG first so
     * it is not shown twice.
     */
    private static final String PREFIX_TAG = "#";
    private static final String PREFIX_SEARCH = "\uD83D\uDD0D";
    private static final String PREFIX_CATEGORY = "\u00A9";
    private static final String TAG = "DrawerFragment";
    @Inject
    QbrickSettings qbrickSettings;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerListener listener;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle actionBarDrawerToggle;

    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private View fragmentContainerView;

    /**
     * Row index in the drawer list; 0 is the "all" entry, and starred link i is at position i + 1.
     */
    private int selectedPosition = 0;
    private boolean fromSavedInstanceState;

    public NavigationFragment() {
    }

    @Override
    public void onAttach(final Activity activity) {
        LogUtils.d(TAG,"onAttach()");
        super.onAttach(activity);
        // Fails with IllegalArgumentException if the host activity does not implement
        // NavigationDrawerListener.
        Preconditions.checkArgument(activity instanceof NavigationDrawerListener);
        listener = (NavigationDrawerListener) activity;
    }

    @Override
    public void onDetach() {
        LogUtils.d(TAG,"onDetach()");
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        LogUtils.d(TAG,"onCreate()");
        super.onCreate(savedInstanceState);
        // Injection fills qbrickSettings; it must happen before any code here reads that field.
        getApp().inject(this);

        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState
                    .getInt(STATE_SELECTED_POSITION);
            fromSavedInstanceState = true;
        }

        // Runs before the views exist, so drawerListView is null and the check is skipped, and
        // closeDrawer() returns false if setUp() has not yet run; the listener set in onAttach
        // still receives the initial or restored position.
        selectItem(selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.d(TAG,"onCreateView()");
        LinearLayout mainView = (LinearLayout) inflater.inflate(R.layout.fragment_navigation,
                container, false);
        drawerListView = (ListView) mainView.findViewById(R.id.favorite_listview);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent,
                                    final View view, final int position, final long id) {
                selectItem(position);
            }
        });
        // Checks the row restored in onCreate, since selectItem() there could not reach the list.
        drawerListView.setItemChecked(selectedPosition, true);

        return mainView;
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        LogUtils.d(TAG,"onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        // Filled here and not in onCreateView because updateListView() needs the activity's
        // support action bar for its themed context.
        updateListView();
    }

    public void updateListView() {
        LogUtils.d(TAG,"updateListView()");
        ArrayList<SavedLink> starList = QbrickScreenManager.getInstance().getStarredScreenList();
        // One extra slot for the "all" entry at index 0; for example two starred links give three
        // rows, and link k is written at index k + 1.
        String drawerListTitles[] = new String[starList.size() + 1];

        drawerListTitles[0] = getString(R.string.title_tab_list_all);
        int index = 1;
        for (SavedLink savedLink : starList) {
            String name;
            if ("SEARCH".equals(savedLink.getLinkType())) {
                name = PREFIX_SEARCH + savedLink.getTitle();
            } else if ("CATEGORY".equals(savedLink.getLinkType())) {
                name = PREFIX_CATEGORY + savedLink.getTitle();
            } else if ("TAG".equals(savedLink.getLinkType())){
                // Changes the SavedLink's own title, for example "#news" becomes "news" and is
                // then shown as "#news".
                rectifyHashTag(savedLink);
                name = PREFIX_TAG + savedLink.getTitle();
            } else {
                name = savedLink.getTitle();
            }
            // Any other link type is shown with its title unchanged.
            drawerListTitles[index++] = name;
        }
        // Set up the drawer's list view with items and click listener
        drawerListView.setAdapter(new ArrayAdapter<String>(
                getActionBar().getThemedContext(),
                R.layout.drawer_list_item,
                android.R.id.text1,
                drawerListTitles));
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        LogUtils.d(TAG,"onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp(), when drawerLayout is still null.
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    public boolean closeDrawer() {
        if ((drawerLayout != null) && isDrawerOpen()) {
            drawerLayout.closeDrawer(fragmentContainerView);
            return true;
        }
        return false;
    }

    public boolean openDrawer() {
        if ((drawerLayout != null) && !isDrawerOpen()) {
            drawerLayout.openDrawer(fragmentContainerView);
            return true;
        }
        return false;
    }


    /**
     * Users of this fragment must call this method to set up the navigation
     * drawer interactions.
     *
     * @param fragmentId  The android:id of this fragment in its activity's
     *                    layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(final int fragmentId,
                      final DrawerLayout drawerLayout, Toolbar toolbar) {
        // Looks the view up in the activity's layout, so this must be called after the activity
        // has set its content view.
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer
        // opens
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                GravityCompat.START);

        // Requires an AppCompatActivity with a support action bar set; getSupportActionBar() can
        // otherwise return null.
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        actionBarDrawerToggle = new ActionBarDrawerToggle(getActivity(),
                drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close){
            @Override
            public void onDrawerClosed(final View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment has been removed, when getActivity()
                // would return null; the isAdded() check avoids that.
                if (!isAdded()) {
                    return;
                }
                // Rebuilds the options menu so the activity can change its items for the drawer's
                // new state.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(final View drawerView) {
                super.onDrawerOpened(drawerView);

                if (!isAdded()) {
                    return;
                }

                getActivity().invalidateOptionsMenu();
            }
        };

        // Defer code depending on restoration of previous instance state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                actionBarDrawerToggle.syncState();
            }
        });
        this.drawerLayout.setDrawerListener(actionBarDrawerToggle);
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    private void selectItem(final int position) {
        LogUtils.d(TAG,"selectItem() postion="+position);
        // The position is stored before any other step so onSaveInstanceState keeps it even when
        // the view or listener is not yet present.
        selectedPosition = position;
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }
        closeDrawer();
        if (listener != null) {
            listener.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu,
                                    final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callbacks interface that all activities using this fragment must
     * implement.
     */
    public static interface NavigationDrawerListener {

        /**
         * Receives the drawer row index, where 0 is the "all" entry.
         */
        void onNavigationDrawerItemSelected(final int position);
    }

    private void rectifyHashTag(final SavedLink savedLink) {
        // Only one leading PREFIX_TAG is removed; a title "##a" becomes "#a".
        if (savedLink.getTitle().startsWith(PREFIX_TAG)) {
            savedLink.setTitle(savedLink.getTitle().substring(1));
        }
    }

}
