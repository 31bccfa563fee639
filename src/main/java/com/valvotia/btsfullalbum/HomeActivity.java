/*
 * Shows the album titles from one string array in a plain list and, on a tap, starts the activity
 * whose class name sits at the same position in a second array.
 */
package com.valvotia.btsfullalbum;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the albums and opens the one tapped.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final ListView list = (ListView) findViewById(R.id.albums);
    list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
        getResources().getStringArray(R.array.activity_000_titles)));
    list.setOnItemClickListener(this);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.activity_000);
  }

  @Override
  public String[] getParentClassNamesArray() {
    // An empty array: the home screen names no parent screens.
    return new String[0];
  }

  @Override
  public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                          final long id) {
    // The titles and children arrays are parallel, since the tapped position indexes both, so they
    // must have the same length and order.
    final String className = getResources().getStringArray(R.array.activity_000_children)[position];
    startActivity(new Intent().setClassName(this, className));
  }
}
