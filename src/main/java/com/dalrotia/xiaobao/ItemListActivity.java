package com.dalrotia.xiaobao;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The mTwoPane field is declared here, but onCreate only calls the superclass and sets no layout.
 */
public class ItemListActivity extends FragmentActivity
        {

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
   }

}
