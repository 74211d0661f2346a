/*
 * Full-screen, title-less tutorial overlay: the launching intent's INSTRUCTION_MESSAGE extra picks
 * one of four tutorial images, and a tap on the parent layout closes the activity.
 */
package com.b2.livewants.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.b2.livewants.R;

public class HomeFeedInstructionActivity extends Activity implements View.OnClickListener {

    private ImageView instructionView;
    private RelativeLayout parentLayout;
    
    public static final String EXTRA_INSTRUCTION_MESSAGE = "INSTRUCTION_MESSAGE";
    
    /**
     * Values for EXTRA_INSTRUCTION_MESSAGE; each selects one tutorial drawable in onCreate.
     */
    public static final int INSTRUCTION_MESSAGE_POST_WANT_ONE = 1;
    public static final int INSTRUCTION_MESSAGE_POST_WANT_TWO = 2;
    public static final int INSTRUCTION_MESSAGE_HOME_FEED = 3;
    public static final int INSTRUCTION_MESSAGE_WANT_DETAIL = 4;
    
    private int instructionMessageValue;            
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature to come before setContentView, so this order must
        // stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        
        setContentView(R.layout.home_feed_instructional_view);
        
        instructionView = (ImageView) findViewById(R.id.instruction_message_text);    
        
        Bundle bundle = getIntent().getExtras();
        // With no extras, or no such key, the value stays 0 because getInt defaults to 0, no case
        // matches and the image keeps whatever the layout sets.
        if (bundle != null) {
            instructionMessageValue = bundle.getInt(EXTRA_INSTRUCTION_MESSAGE);
        }
        
        switch (instructionMessageValue) {
        case INSTRUCTION_MESSAGE_POST_WANT_ONE:
            instructionView.setImageResource(R.drawable.post_want_one_tutorial);
            break;
        case INSTRUCTION_MESSAGE_POST_WANT_TWO:
            instructionView.setImageResource(R.drawable.post_want_two_tutorial);
            break;
        case INSTRUCTION_MESSAGE_HOME_FEED:
            instructionView.setImageResource(R.drawable.homefeed_view_tutorial);
            break;
        case INSTRUCTION_MESSAGE_WANT_DETAIL:
            instructionView.setImageResource(R.drawable.wantdetail_view_tutorial);
            break;
        }                
        
        parentLayout = (RelativeLayout) findViewById(R.id.parent_layout);
        // The whole layout is the click target, so a tap anywhere on it closes the tutorial.
        parentLayout.setOnClickListener(this);     
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Only the parent layout's id finishes the activity; clicks from other views do nothing.
        case R.id.parent_layout:
            finish();
            break;
        }
    } 
}
