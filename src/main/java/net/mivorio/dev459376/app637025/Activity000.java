/*
 * Shows the launcher's titles as a plain list and, on a tap, opens the screen named at the same
 * position in the screens array, so the titles and screens arrays must keep one order and one
 * length.
 */
package net.mivorio.dev459376.app637025;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher (activity 000): lists the app's top-level screens under their titles and opens the
 * tapped one.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's position indexes the screens array directly, so a screens array shorter
        // than the titles array throws when a later row is tapped.
        String className = getResources().getStringArray(R.array.activity_000_screens)[position];
        // Website395961 is no activity: it opens its page outside the app.
        if (className.equals(Website395961.class.getName())) new Website395961().runIntent(this);
        else startActivity(new Intent().setClassName(this, className));
    }
}
