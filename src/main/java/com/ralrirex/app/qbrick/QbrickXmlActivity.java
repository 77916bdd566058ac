/*
 * Shows the layout whose resource id arrives in the LAYOUT_ID extra, and plays a slide-out
 * animation whenever it finishes, including when its optional back button is tapped.
 */
package com.ralrirex.app.qbrick;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

/**
 * Activity that shows the layout passed in the "LAYOUT_ID" extra.
 */
public class QbrickXmlActivity extends QbrickBaseActivity implements View.OnClickListener {
    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getApp().inject(this);
        Intent intent = getIntent();
        // An intent with no extras makes getExtras() return null, which throws here. A missing key
        // yields 0.
        int layoutId = intent.getExtras().getInt("LAYOUT_ID");
        setContentView(layoutId);

        backButton = (ImageButton) findViewById(R.id.back_button);
        // Layouts without a back_button view leave only the system back action.
        if(backButton != null) backButton.setOnClickListener(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Called right after super.finish(), so the exit uses these animations.
        overridePendingTransition(R.animator.hold_300, R.animator.slide_out_to_right_300);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
