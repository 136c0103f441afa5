/*
 * Shows one of two dialog screens, chosen by the boolean "mode" extra of the launching intent.
 * With mode true it shows a confirm prompt: OK closes it and relaunches the same popup action with
 * mode false, and cancel just closes it. With mode false it shows a scanning screen with a single
 * OK that closes it, plus a frame animation started once the window gets focus. The mode field is
 * read once in onCreate, and onWindowFocusChanged checks it to know whether the scan layout, and
 * so the animation view, was loaded.
 */
package net.pelbetro.ntobeplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

public class newDevicePopup extends Activity
{
    private static final String TAG = "newDevicePopup";
    private static final boolean LOGD = false;

    private Button mButtonOk;
    private Button mButtonCancel;
    private boolean mode = true;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The launching intent must carry extras with a "mode" boolean, because getExtras() is
        // dereferenced directly here.
        mode = this.getIntent().getExtras().getBoolean("mode");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        if(mode) {
            setContentView(R.layout.newdivicepopup);
            mButtonOk = (Button)findViewById(R.id.id_btn_ok);
            mButtonCancel = (Button)findViewById(R.id.id_btn_cancel);
            
            mButtonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This finishes the confirm prompt and opens a fresh instance of the same
                    // popup in scan mode, so the two screens never show at once.
                    newDevicePopup.this.finish();
                    Intent mIntent = new Intent();
                    // NEW_TASK lets the relaunch come from a screen that has already called
                    // finish.
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mIntent.setAction("net.PelbeTro.ntobeplayer.POPUP");
                    mIntent.putExtra("mode",false);
                    startActivity(mIntent);
                }
            });
            
            mButtonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newDevicePopup.this.finish();
                }
            });
        }
        else {
            setContentView(R.layout.scanpopup);
            mButtonOk = (Button)findViewById(R.id.id_btn_ok);
            
            mButtonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newDevicePopup.this.finish();
                }
            });
        }

    }
    
    
    /**
     * The animation starts on focus change rather than in onCreate, because a frame animation
     * started before the window is attached may not run. It restarts on every focus change while
     * in scan mode.
     */
    public void onWindowFocusChanged (boolean hasFocus)  {
        super.onWindowFocusChanged(hasFocus);
        
        if(!mode) {
            ImageView imgView = (ImageView)findViewById(R.id.id_animationImage);
            
            imgView.setVisibility(View.VISIBLE);
            imgView.setBackgroundResource(R.anim.newdevice_popupprogress);
            AnimationDrawable frameAnimation = (AnimationDrawable) imgView.getBackground();
            frameAnimation.start();

        }
    }
}
