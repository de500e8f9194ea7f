package com.mimelor.soundbird.finchsoundbird;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Start screen: lists the app's other activities (the players) by their manifest labels and
 * opens the one tapped. It is the parent the players navigate Up to.
 */
public class StartActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private final List<ActivityInfo> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        List<CharSequence> titles = new ArrayList<>();
        try {
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                if (!info.name.equals(getClass().getName())) {
                    screens.add(info);
                    titles.add(info.loadLabel(pm));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // cannot happen: this is the app's own package
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, screens.get(position).name));
    }
}
