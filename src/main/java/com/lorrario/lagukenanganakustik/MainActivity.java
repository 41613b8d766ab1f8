/*
 * Shows the main layout. Its three public methods each take a View, the shape Android needs for a
 * handler named in a layout's onClick attribute. Two start a player activity, and the third hands
 * this activity to the store helper's runIntent.
 */
package com.lorrario.lagukenanganakustik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/** The app's start: its entries open the two player screens and the store link. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }

    public void openFirstPlayer(View view) {
        startActivity(new Intent(this, Audioplayer_1616140458_19eaad3101.class));
    }

    public void openSecondPlayer(View view) {
        startActivity(new Intent(this, Audioplayer_1616383963_eb13c47535.class));
    }

    public void openStore(View view) {
        new Googleplay_1616389074_f00a0118c8().runIntent(this);
    }
}
