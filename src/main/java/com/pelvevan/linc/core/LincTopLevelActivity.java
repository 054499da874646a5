/*
 * Base activity that wraps each subclass's content in a navigation drawer layout and sets up both
 * a drawer list and an action-bar dropdown for switching between top-level activities. Subclasses
 * supply parallel arrays of labels and activity classes. Position i in either menu starts class i
 * and finishes this activity, while choosing the current activity's own entry does nothing. Every
 * setContentView variant inflates navigation_drawer, places the content in its content_frame, and
 * then builds both menus. Because building them reads navigationOptions, a subclass must call
 * super.onCreate before setContentView.
 */
package com.pelvevan.linc.core;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public abstract class LincTopLevelActivity extends AppCompatActivity {

    @Override
    public void setContentView(View view) {
        // Replaces the whole window with the drawer layout; the given view goes inside
        // content_frame.
        super.setContentView(R.layout.navigation_drawer);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        FrameLayout frameLayout = drawerLayout.findViewById(R.id.content_frame);

        frameLayout.addView(view);

        initDrawer();
        initActionBar();

    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(R.layout.navigation_drawer);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        FrameLayout frameLayout = drawerLayout.findViewById(R.id.content_frame);

        frameLayout.addView(view,params);

        initDrawer();
        initActionBar();

    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.navigation_drawer);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        FrameLayout frameLayout = drawerLayout.findViewById(R.id.content_frame);

        // With attachToRoot set to true, the inflated layout is added directly to the frame.
        getLayoutInflater().inflate(layoutResID,frameLayout,true);

        initDrawer();
        initActionBar();

    }


    private ActionBarDrawerToggle drawerToggle;
    private Class[] navigationOptions;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        navigationOptions = getNavigationOptions();


    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // drawerToggle exists only after a setContentView call has run initDrawer.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    private void initDrawer() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        assert drawerLayout != null;
        ListView listView = drawerLayout.findViewById(R.id.left_drawer);
        listView.setAdapter(getNavigationAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Labels and options are index-aligned, so the position picks the class that
                // belongs to the clicked label.
                Class navigationOption = navigationOptions[position];
                if (navigationOption != LincTopLevelActivity.this.getClass()) {
                    Intent intent = new Intent(LincTopLevelActivity.this,navigationOption);
                    startActivity(intent);
                    finish();
                }
            }
        });

        drawerToggle = new ActionBarDrawerToggle(this,drawerLayout,
                R.string.drawer_open,R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Invalidating lets the options menu be rebuilt for the new drawer state.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
            }

        };

        drawerLayout.setDrawerListener(drawerToggle);

    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);


        // Holds the position of this activity's class in the options, used to preselect the
        // dropdown; it stays -1 if the class is not listed.
        int index = -1;
        for (int i = 0; i < navigationOptions.length; i++) {
            Class clazz = navigationOptions[i];
            if (clazz == getClass()) {
                index = i;
                break;
            }
        }

        ActionBar.OnNavigationListener dropdownListener = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {

                boolean activityStarted = false;

                Class clazz = navigationOptions[itemPosition];
                if (clazz != LincTopLevelActivity.this.getClass()) {
                    Intent intent = new Intent(LincTopLevelActivity.this,clazz);
                    startActivity(intent);
                    finish();
                    activityStarted = true;
                }
                // Reports the selection as handled only when another activity was started.
                return activityStarted;
            }
        };

        actionBar.setListNavigationCallbacks(getNavigationAdapter(), dropdownListener);
        actionBar.setSelectedNavigationItem(index);
    }

    private ArrayAdapter<String> getNavigationAdapter() {
        return new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,getNavigationOptionLabels());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both methods must return arrays of equal length in matching order; getNavigationOptions is
     * read once, in onCreate.
     */
    protected abstract String[] getNavigationOptionLabels();
    protected abstract Class[] getNavigationOptions();

}
