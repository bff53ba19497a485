/*
 * Shows the launcher layout and, on a button click, starts the activity whose full class name is
 * that button's tag.
 */
package com.bradator.gurinewsongs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The launcher: one button for each audio screen. Each button's tag names the screen it opens.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.main_activity );
    }

    /**
     * Opens the screen named by the clicked button's tag (android:onClick in the layout).
     */
    public void openScreen( View button ) {
        // The tag must be a String holding a class name in this app; a tag of another type throws
        // ClassCastException here.
        startActivity( new Intent().setClassName( this, (String) button.getTag() ) );
    }
}
