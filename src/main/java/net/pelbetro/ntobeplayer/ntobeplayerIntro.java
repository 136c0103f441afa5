/*
 * Builds a three-item main menu with a focus image moved by the D-pad, a sub-menu opened from the
 * second item, and icon highlighting for the selected item, but onCreate finishes at once and
 * starts the file explorer activity instead. Key presses post messages to mMoveHandler, which
 * animates the focus image in self-posted steps by changing its padding and only then updates
 * mMenuPosition. While those steps run, mIsMoving blocks new moves. The static mIsMainMenu flag
 * picks between main-menu and sub-menu offsets. The cursor setting is turned off while this screen
 * is resumed and back on when it pauses.
 */
package net.pelbetro.ntobeplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.pelbetro.ntobeplayer.utils.CursorUtils;

public class ntobeplayerIntro extends Activity {
	private static final boolean LOGD = false;
	private static final String TAG = "ntobeplayerIntro";

	ImageView mMenuFocus, mIconUsb, mIconPc, mIconSetting;
	LinearLayout mSubLinearLayout;
	boolean doThread = false;
	private static boolean mIsMainMenu = false;
	private static boolean mIsMoving = false;
	/**
	 * The handler resets these to 0/0 on the main menu and 261/45 in the sub-menu before each use.
	 */
	private int SUB_X_OFFSET = 261;
	private int SUB_Y_OFFSET = 44;

	private static final int MENUFOCUS_X = 352;
	/**
	 * These are the top padding values for each row, indexed by mMenuPosition, spaced 45 px apart.
	 */
	private static final int MENUFOCUS_Y[] = { 183, 228, 273 };

	/**
	 * Each animation frame moves 9 px. Frames run for mMoveStep 0 through 5, covering 0 to 45 px,
	 * which matches the row spacing.
	 */
	private static final int PADDING_OFFSET = 9;

	/**
	 * MENU_LEFT uses 3 so it does not collide with the message codes 0 to 2 used by MENU_UP,
	 * MENU_DOWN and MENU_CENTER.
	 */
	private static final int MENU_FIRST = 0, MENU_SECOND = 1, MENU_THIRD = 2,
			MENU_LEFT = 3;
	
	private static final int MENU_UP = 0, MENU_DOWN = 1, MENU_CENTER = 2;
	private int mMenuPosition = 0;
	private int mMoveStep = 0;

	Thread mThread;

	CursorUtils mCursorUtils;

	Handler mMoveHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MENU_UP:
				// Example going up from row 1 on the main menu: frames draw y at 227, 218, 209,
				// 200, 191 and 182. The seventh message, at step 6, then sets the row to 0 and
				// updates the icons.
				if (mMoveStep == PADDING_OFFSET - 3) {
					mIsMoving = false;
					mMenuPosition--;
					mMoveStep = 0;
					
					if(mIsMainMenu)
						updateIcon();
				} else {
					if (mIsMainMenu) {
						SUB_X_OFFSET = 0;
						SUB_Y_OFFSET = 0;
					} else {
						SUB_X_OFFSET = 261;
						SUB_Y_OFFSET = 45;
					}

					mIsMoving = true;
					mMenuFocus.setPadding(SUB_X_OFFSET + MENUFOCUS_X,
							MENUFOCUS_Y[mMenuPosition] - (mMoveStep * PADDING_OFFSET)
									- 1 + SUB_Y_OFFSET, 0, 0);
					mMoveStep++;
					// Reposting to itself schedules the next frame on the main thread after the
					// current message returns.
					mMoveHandler.sendEmptyMessage(MENU_UP);
				}
				break;

			case MENU_DOWN:
				if (mMoveStep == PADDING_OFFSET - 3) {
					mIsMoving = false;
					mMenuPosition++;
					mMoveStep = 0;
					
					if(mIsMainMenu)
						updateIcon();
				} else {
					if (mIsMainMenu) {
						SUB_X_OFFSET = 0;
						SUB_Y_OFFSET = 0;
					} else {
						SUB_X_OFFSET = 261;
						SUB_Y_OFFSET = 45;
					}

					mIsMoving = true;
					mMenuFocus.setPadding(SUB_X_OFFSET + MENUFOCUS_X,
							MENUFOCUS_Y[mMenuPosition] + (mMoveStep * PADDING_OFFSET)
									- 1 + SUB_Y_OFFSET, 0, 0);
					mMoveStep++;
					mMoveHandler.sendEmptyMessage(MENU_DOWN);
				}
				break;

			case MENU_CENTER:
				// Only the second item opens the sub-menu; focus then moves to its first row, at x
				// 613 and y 228.
				if (mMenuPosition == MENU_SECOND) {
					mSubLinearLayout.setVisibility(View.VISIBLE);
					SUB_X_OFFSET = 261;
					SUB_Y_OFFSET = 45;
					mIsMainMenu = false;
					mMenuPosition = 0;
					mMenuFocus.setPadding(SUB_X_OFFSET + MENUFOCUS_X,
							MENUFOCUS_Y[mMenuPosition] + SUB_Y_OFFSET, 0, 0);
				}

				break;

			// This returns to the main menu with focus on the second item, the one that opened the
			// sub-menu.
			case MENU_LEFT:
				mSubLinearLayout.setVisibility(View.GONE);
				SUB_X_OFFSET = 0;
				SUB_Y_OFFSET = 0;
				mIsMainMenu = true;
				mMenuPosition = MENU_SECOND;
				mMenuFocus.setPadding(MENUFOCUS_X, MENUFOCUS_Y[mMenuPosition],
						0, 0);
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCursorUtils = new CursorUtils(getApplicationContext());
		mCursorUtils.setCursorEnable(false);

		this.setContentView(R.layout.intro);

		mSubLinearLayout = (LinearLayout) findViewById(R.id.id_sub_menu);
		mMenuFocus = (ImageView) findViewById(R.id.id_menufocus);
		mIconPc = (ImageView)findViewById(R.id.id_intro_img_pc);
		mIconUsb = (ImageView)findViewById(R.id.id_intro_img_usb);
		mIconSetting = (ImageView)findViewById(R.id.id_intro_img_setting);
		
		mSubLinearLayout.setVisibility(View.GONE);

		// These static flags can keep values from an earlier instance, so they are reset for each
		// new one.
		mIsMainMenu = true;
		mIsMoving = false;
		mMenuFocus
				.setPadding(MENUFOCUS_X, MENUFOCUS_Y[mMenuPosition], 0, 0);
		
		updateIcon();
		
		/******** Skip the menu and go straight to the file explorer ********/
		finish();
		// The menu setup above still runs, but this screen is finished and the explorer is opened
		// by its explicit component instead.
		Intent mIntent = new Intent();
        mIntent.setComponent(new ComponentName("net.pelbetro.ntobeplayer","net.pelbetro.ntobeplayer.FileExplorerActivity"));
        startActivity(mIntent);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			// A move is ignored while an animation is running or when focus is already on the top
			// or bottom row.
			if (!mIsMoving && mMenuPosition > MENU_FIRST) {
				mMoveHandler.sendEmptyMessage(MENU_UP);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (!mIsMoving && mMenuPosition < MENU_THIRD) {
				mMoveHandler.sendEmptyMessage(MENU_DOWN);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			if (!mIsMoving) {
				mMoveHandler.sendEmptyMessage(MENU_CENTER);
			}
			
			// This reads the flag before the posted MENU_CENTER message runs. So the first center
			// press on the second item only opens the sub-menu, and a later press inside the
			// sub-menu opens the explorer.
			if (!mIsMainMenu) {
				Intent mIntent = new Intent();
                mIntent.setComponent(new ComponentName("net.pelbetro.ntobeplayer","net.pelbetro.ntobeplayer.FileExplorerActivity"));
                startActivity(mIntent);
			}
			
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (!mIsMoving) {
				mMoveHandler.sendEmptyMessage(MENU_LEFT);
			}
		} else if (keyCode == KeyEvent.KEYCODE_1) {
			Intent mIntent = new Intent();
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.setAction("net.PelbeTro.ntobeplayer.MUSIC");
			startActivity(mIntent);
		} else {
			return super.onKeyDown(keyCode, event);
		}

		// True marks the key as handled in every branch except the fallthrough to super.
		return true;
	}
	
	/**
	 * The pressed icon is shown for the selected row only. The handler calls this only while on
	 * the main menu.
	 */
	private void updateIcon() {
		switch(mMenuPosition) {
		case MENU_FIRST:
			mIconPc.setImageResource(R.drawable.intro_menu_icon_pc_press);
			mIconUsb.setImageResource(R.drawable.intro_menu_icon_usb);
			mIconSetting.setImageResource(R.drawable.intro_menu_icon_setting);
			break;

		case MENU_SECOND:
			mIconPc.setImageResource(R.drawable.intro_menu_icon_pc);
			mIconUsb.setImageResource(R.drawable.intro_menu_icon_usb_press);
			mIconSetting.setImageResource(R.drawable.intro_menu_icon_setting);
			break;

		case MENU_THIRD:
			mIconPc.setImageResource(R.drawable.intro_menu_icon_pc);
			mIconUsb.setImageResource(R.drawable.intro_menu_icon_usb);
			mIconSetting.setImageResource(R.drawable.intro_menu_icon_setting_press);
			break;
		default : 
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The cursor is turned off while this screen is in front; onPause turns it back on when
		// the screen leaves.
		mCursorUtils.setCursorEnable(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mCursorUtils.setCursorEnable(true);
	}
}
