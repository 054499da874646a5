/*
 * Shows the files in the log directory as a list ordered by last-modified time, newest first,
 * above a map fragment added in onCreate. A tap reads that file with SensorLogReader and replaces
 * everything on the map with the file's readings. When the file cannot be read it shows a short
 * toast instead. The File list and the name list are filled in the same order, so a clicked
 * position indexes both.
 */
package com.pelvevan.linc;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvevan.linc.core.LincMapFragment;
import com.pelvevan.linc.core.LincTopLevelActivity;
import com.pelvevan.linc.core.log.LogManager;
import com.pelvevan.linc.core.sensor.SensorDatum;
import com.pelvevan.linc.core.sensor.SensorLogReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the recorded logs, newest first, and shows the readings of the chosen one on the map.
 */
public class LogListActivity extends LincTopLevelActivity {

    /**
     * Sorted once in onCreate; its order must stay in step with the adapter's names, since showLog
     * looks up the clicked position here.
     */
    private final ArrayList<File> logs = new ArrayList<>();
    private LincMapFragment mapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_list);

        File[] files = LogManager.getLogDirectory().listFiles();
        // listFiles returns null when the path is not a readable directory, which leaves the list
        // empty.
        if (files != null) {
            logs.addAll(Arrays.asList(files));
        }
        // Compares b before a for descending time: files modified at 2000 and 1000 ms are listed
        // 2000 first.
        logs.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));

        ArrayList<String> names = new ArrayList<>();
        for (File log : logs) {
            names.add(log.getName());
        }

        ListView logList = findViewById(R.id.log_list);
        logList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        logList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showLog(logs.get(position));
            }
        });

        mapFragment = new LincMapFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.log_map, mapFragment).commit();
    }

    private void showLog(File log) {
        SensorDatum[] data = SensorLogReader.readFile(log);
        // A null result leaves the map showing whatever log was drawn before.
        if (data == null) {
            Toast.makeText(this, R.string.log_unreadable, Toast.LENGTH_SHORT).show();
            return;
        }

        // Cleared first so only the chosen log's readings remain on the map.
        mapFragment.clear();
        for (SensorDatum datum : data) {
            mapFragment.addDatum(datum);
        }
    }

    @Override
    protected Class[] getNavigationOptions() {
        return new Class[] { LINC021.class, LogListActivity.class };
    }

    @Override
    protected String[] getNavigationOptionLabels() {
        return getResources().getStringArray(R.array.navigation_options);
    }
}
