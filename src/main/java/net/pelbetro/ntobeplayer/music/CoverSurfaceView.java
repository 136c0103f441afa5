/*
 * Shows a row of up to nine cover bitmaps with the OpenGL ES 1.x API. When the caller reports a
 * new position, it slides the row one item left or right, or jumps it to any item. The view's move
 * methods write the slot position, depth and alpha arrays held by the inner renderer. A slide runs
 * FRAMERATE small steps, snaps to rounded values, and requests a frame after each step. The
 * renderer draws slot i with the texture of item mTextureCnt+i, so lists longer than nine scroll
 * by resetting the slots to a fixed layout and shifting mTextureCnt. Bitmaps arrive through
 * updateBitmap into a ring of at most 15 thumbnails and are uploaded on the GL thread into a ring
 * of at most 15 texture names, under the renderer's lock, which updateBitmap and moveSet also
 * take.
 */
package net.pelbetro.ntobeplayer.music;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.pelbetro.ntobeplayer.R;

/**
 * Slots are the nine entries of the renderer's mRun arrays. With Content_Num up to nine, each slot
 * holds one item. With more, slot i shows item mTextureCnt+i, and isFirstCnt and isLastCnt say how
 * far the selected slot sits left or right of slot 4 once the list's start or end is reached.
 */
class CoverSurfaceView extends GLSurfaceView {
    private static final String TAG = "CoverSurfaceView";
    /**
     * Each LOGD_ flag gates one group of Log.d calls; the per-slot dumps right after each move
     * changes mButtonCnt are not gated by any of them.
     */
    private static final boolean LOGD_EN = true;
    private static final boolean LOGD_POS = true;
    private static final boolean LOGD_POS_RIGHT = true;
    private static final boolean LOGD_POS_LEFT = true;
    private static final boolean LOGD_SURFACE = true;
    private static final boolean LOGD_TIME = true;
    private static final boolean LOGD_TEXTURE = true;
    private static final boolean DELAY_EN = false;

    public Context mContext;
    private CoverRenderer mRenderer;

    /**
     * Total change for one move. NEAR is the gap between the selected cover and a neighbour, OTHER
     * the gap between two covers further out. A move shifts the two covers that swap roles by 2.0
     * in X and all others by 2.2, and every cover by 0.6 in Z.
     */
    private float OffsetX_NEAR = 2.0f;
    private float OffsetX_OTHER = 2.2f;
    private float OffsetZ_NEAR = 0.6f;
    private float OffsetZ_OTHER = 0.6f;

    /**
     * Scale totals are 0, so scale never changes during a move. Alpha falls by 0.16 from the
     * selected cover to a neighbour, then by 0.1 per cover further out, which gives the 1.0, 0.84,
     * 0.74 steps of the resting layout.
     */
    private float OffsetScale_NEAR = 0.0f;
    private float OffsetScale_OTHER = 0.0f;
    private float OffsetAlpha_NEAR = 0.16f;
    private float OffsetAlpha_OTHER = 0.1f;

    /**
     * Per-step increments: each total above divided by FRAMERATE, recomputed in init and
     * setFramerate. With FRAMERATE_NORMAL, OffsetX_Near is 2.0/30000, about 0.0000667. Adding it
     * 30000 times in float ends near 2.0 but not exactly on it, which is why each move snaps
     * afterwards.
     */
    private float OffsetX_Near, OffsetX_Other;
    private float OffsetZ_Near, OffsetZ_Other;
    private float OffsetAlpha_Near, OffsetAlpha_Other;
    private float OffsetScale_Near, OffsetScale_Other;

    /**
     * Depth of the selected cover. TiltAngle is assigned only here, so every tilt this class
     * computes comes out 0.
     */
    private float Center_Z = -3.4f;
    private float TiltAngle = 0;
    private long DELAY_TIME = 7L;

    /**
     * Step counts, not frame rates: each move loop runs FRAMERATE times and calls requestRender
     * once per step. setFramerate can also set 1, which makes a move a single jump.
     */
    public static final int FRAMERATE_FAST    = 20000;
    public static final int FRAMERATE_NORMAL  = 30000;
    public static final int FRAMERATE_SLOW    = 40000;
    public static final int FRAMERATE_SEARCH  = 10000;
    private int FRAMERATE = FRAMERATE_NORMAL;

    /**
     * Slot 4 is the middle of nine. Lists longer than CONTENT_DEFAULT_CENTER*2+1, which is nine,
     * take the scrolling-window branches of the moves.
     */
    private static final int CONTENT_DEFAULT_CENTER = 4;
    private static final int CONTENT_MAX_DISPLAY_NUM = 9;
    /**
     * Number of live slots. It starts at 7 and the renderer's init replaces it with
     * min(Content_Num, 9) whenever the list is not empty.
     */
    private int Renderer_Num = CONTENT_MAX_DISPLAY_NUM - 2;
    private int Content_Num = 0;
    /**
     * Set by moveSet and adjusted by the long-list branches of moveRight and moveLeft. Content_Num
     * 20 at position 1 gives isFirstCnt 3, selected slot 1. At position 18 it gives isLastCnt 3,
     * selected slot 7.
     */
    public int isFirstCnt = 0;
    public int isLastCnt = 0;
    /**
     * When true, onDrawFrame draws every cover with alpha 0.3 instead of its slot alpha.
     */
    boolean doTranslucent = false;
    boolean isContentEmpty = false;
    /**
     * Placeholder uploaded for any item that has no bitmap in the thumbnail ring.
     */
    final private Bitmap NULL_IMG;

    /**
     * Start mark for checkTime's elapsed-time logs.
     */
    private long curTime;

    private MusicMediaPlayerCallback mCallback;

    /**
     * Restarts the clock when initial is true, then logs the milliseconds since the last restart,
     * with whole seconds in brackets: 2500 ms logs as 2500(2). Called with initial false, it
     * measures from the previous restart, so the constructor's end log also counts the time spent
     * in init.
     */
    private void checkTime(String log, boolean initial){
        if(initial)
            curTime = System.currentTimeMillis();
        if(LOGD_TIME){
            long del = (System.currentTimeMillis() - curTime);
            Log.d(TAG, log+  " time(s) "
                    + del + "(" + del/1000 + ")" );
        }
    }

    /**
     * Builds the placeholder before init, because the renderer created there uploads NULL_IMG for
     * any item lacking a bitmap. content_Num fixes the slot count and both ring sizes; bitmaps
     * come in later through updateBitmap.
     */
    public CoverSurfaceView(Context context, final MusicMediaPlayerCallback callback, int content_Num, Bitmap[] list) {
        super(context);
        checkTime("CoverSurfaceView() start",true);
        mContext = context;
        mCallback = callback;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its high 16 bits, so comparing with 0x20000
        // tests for OpenGL ES 2.0. The result is only logged; drawing goes through the GL10 API
        // either way.
        if (LOGD_EN)
            Log.d(TAG, "is 2.0"+ (info.reqGlEsVersion >= 0x20000));
        // Scaled to 256x256, a power-of-two size, which OpenGL ES 1.x textures commonly need.
        NULL_IMG = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.music_unknown), 256, 256, true);
        init(content_Num,list);
        if(LOGD_EN)
            Log.d(TAG, "CoverSurfaceView init end..: "+isContentEmpty);
        checkTime("CoverSurfaceView() end", false);
        checkTime("CoverSurfaceView() end-1",true);
    }


    /**
     * Thumbnails keyed by item index, written from the caller's thread in updateBitmap and read on
     * the GL thread during uploads.
     */
    ThumnailBuffer bm_Icon;
    /**
     * Order matters here. Content_Num and the thumbnail ring must exist before the renderer is
     * built, because the renderer constructor sizes its TextureBuffer from Content_Num and its
     * init clears bm_Icon and sets Renderer_Num. setEGLConfigChooser must come before setRenderer,
     * and GLSurfaceView accepts setRenderer only once per view.
     */
    void init(int content_Num, Bitmap[] list) {
        checkTime("CoverSurfaceView() init start",true);
        this.Content_Num = content_Num;
        // On a repeat call, the existing ring is emptied and its bitmaps recycled, but its size
        // stays the one chosen the first time.
        if( bm_Icon != null) {
            bm_Icon.clearBuffer();
        }else {
            bm_Icon = new ThumnailBuffer(content_Num);
        }
        checkTime("CoverSurfaceView() init end",false);
        // An empty list makes the renderer's init, onDrawFrame and onSurfaceCreated skip their
        // setup, drawing and uploads.
        this.isContentEmpty = Content_Num == 0;
        // Uses whatever FRAMERATE is current: FRAMERATE_NORMAL unless setFramerate ran earlier.
        OffsetX_Near = OffsetX_NEAR/FRAMERATE;
        OffsetX_Other = OffsetX_OTHER/FRAMERATE;
        OffsetZ_Near = OffsetZ_NEAR/FRAMERATE;
        OffsetZ_Other = OffsetZ_OTHER/FRAMERATE;
        OffsetScale_Near = OffsetScale_NEAR/FRAMERATE;
        OffsetScale_Other = OffsetScale_OTHER/FRAMERATE;
        OffsetAlpha_Near =	OffsetAlpha_NEAR/FRAMERATE;
        OffsetAlpha_Other = OffsetAlpha_OTHER/FRAMERATE;

        // Asks for 8 bits per RGBA channel, a 16-bit depth buffer for the depth test set up in
        // onSurfaceCreated, and no stencil.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        mRenderer = new CoverRenderer(mContext);
        // The second setFormat replaces the first, so the surface ends up TRANSLUCENT.
        getHolder().setFormat(PixelFormat.RGBA_8888);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setRenderer(mRenderer);
        // Frames are drawn only after requestRender, so every change to the slot arrays or
        // renderer flags needs one to become visible.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        if( ! isContentEmpty )
            requestRender();
        if(LOGD_EN)
            Log.d(TAG, "Content_Num:"+Content_Num);
    }

    /**
     * Unknown strings keep the current step count but still recompute every increment. "set" gives
     * one step, so a move lands at once with OffsetX_Near equal to 2.0. A null val throws, since
     * equals is called on it.
     */
    public void setFramerate(String val) {
        if(val.equals("fast")) {
            FRAMERATE = FRAMERATE_FAST;
        }else if(val.equals("normal")) {
            FRAMERATE = FRAMERATE_NORMAL;
        }else if(val.equals("slow")) {
            FRAMERATE = FRAMERATE_SLOW;
        }else if(val.equals("search")) {
            FRAMERATE = FRAMERATE_SEARCH;
        }else if(val.equals("set")) {
            FRAMERATE = 1;
        }
        DELAY_TIME = 7L;
        OffsetX_Near = OffsetX_NEAR/FRAMERATE;
        OffsetX_Other = OffsetX_OTHER/FRAMERATE;
        OffsetZ_Near = OffsetZ_NEAR/FRAMERATE;
        OffsetZ_Other = OffsetZ_OTHER/FRAMERATE;
        OffsetScale_Near = OffsetScale_NEAR/FRAMERATE;
        OffsetScale_Other = OffsetScale_OTHER/FRAMERATE;
        OffsetAlpha_Near =	OffsetAlpha_NEAR/FRAMERATE;
        OffsetAlpha_Other = OffsetAlpha_OTHER/FRAMERATE;
    }

    /**
     * Index of the selected item, as last changed by a move, moveSet or setPosition.
     */
    public int getPosition() {
        return mRenderer.mButtonCnt;
    }

    /**
     * The GL thread regenerates and reloads every texture name after it draws the next frame, so
     * the reloaded textures show from the frame after that.
     */
    public void updateTexture() {
        mRenderer.doUpdateTexture = true;
        requestRender();
    }

    public int getTextCnt() {
        return mRenderer.mTextureCnt;
    }

    /**
     * Changes only the selection index. Slot poses, mTextureCnt and the edge counters stay as they
     * were, and the next updateRenderer compares postPos against this value.
     */
    public void setPosition(int i) {
        mRenderer.mButtonCnt = i;
    }

    /**
     * A difference of exactly one animates a single step with moveLeft or moveRight on the calling
     * thread, which blocks until all FRAMERATE steps are done. Any other difference jumps through
     * moveSet. setIndexCenter then raises the flag that makes the next frame reload the textures
     * at the visible edges. Equal positions do nothing.
     */
    public void updateRenderer(int postPos) {
        if ( mRenderer.mButtonCnt != postPos ) {
            long D = DELAY_TIME;
            Log.d(TAG, "mRenderer.mButtonCnt: "+ mRenderer.mButtonCnt +"  Pos: "+ postPos);
            if( mRenderer.mButtonCnt - 1 == postPos) {
                // loop is always 1 here, since this branch requires mButtonCnt to be exactly
                // postPos plus one.
                int loop = mRenderer.mButtonCnt - postPos;
                Log.d(TAG, "updateRenderer loop "+loop);
                for ( int i = 0 ; i< loop ; i++ ) {
                    moveLeft();
                }
                Log.d(TAG, "moveLeft()");
            }else if( mRenderer.mButtonCnt + 1 == postPos) {
                int loop = postPos - mRenderer.mButtonCnt;
                Log.d(TAG, "updateRenderer loop "+loop);
                for ( int i = 0 ; i< loop ; i++ ) {
                    moveRight();
                }
                Log.d(TAG, "moveRight()");
            }else {
                moveSet(postPos);
            }
            if(LOGD_POS) Log.d(TAG,"updateRenderer position : "+postPos);
            // Runs after the move, so the frame that sees the changed centre index already has the
            // new slot layout.
            mRenderer.mBuffer.setIndexCenter(postPos);
       }
    }

    public void updateBitmap(int idx, Bitmap bitmap) {
        // Every index that arrives before a frame is kept and uploaded. The renderer holds the
        // same lock while it draws, so no bitmap is recycled during an upload.
        synchronized (mRenderer) {
            mRenderer.idxUpdateBitmaps.add(idx);
            mRenderer.doUpdateBitmap = true;
            // The ring puts the bitmap at its front when idx is above the front cell's item index,
            // otherwise at its rear, and recycles whatever bitmap it displaces.
            bm_Icon.add(idx,bitmap);
        }
        requestRender();
    }

    /**
     * Ring capacity: the constructor's content_Num, capped at 15.
     */
    public int getBuffSize(){
        return bm_Icon.getBufferSize();
    }

    /**
     * True when the item has no bitmap in the ring, either because it was never added or because
     * later adds evicted it; such an item is drawn with NULL_IMG.
     */
    public boolean isThumEmpty(int idx) {
        return bm_Icon.getBitmap(idx) == null;
    }

    /**
     * Shifts every live slot's Y by 0.4 per step on the calling thread, 0.4 times FRAMERATE in
     * total, which is 12000 at the normal rate. moveSet puts every Y back at 0.2.
     */
    public void moveDown() {
        for (int i = 1; i <= FRAMERATE; i++) {
            for (int j = 0; j < Renderer_Num; j++) {
                mRenderer.mRunY[j] -= 0.4f;
            }
            // requestRender only marks the view dirty and the GL thread draws when it next runs,
            // so many steps can pass between two frames.
            requestRender();
        }
        // A final request after the loop makes sure one frame shows the end state.
        requestRender();
    }
    /**
     * Same as moveDown with the opposite sign.
     */
    public void moveUp() {
        for (int i = 1; i <= FRAMERATE; i++) {
            for (int j = 0; j < Renderer_Num; j++) {
                mRenderer.mRunY[j] += 0.4f;
            }
            requestRender();
        }
        requestRender();
    }

    /**
     * Redraws at once so the change to 0.3 alpha, or back to slot alphas, shows without waiting
     * for a move.
     */
    public void doTranslucent(boolean val) {
        doTranslucent = val;
        requestRender();
    }

    /**
     * Pushes the selected slot back 1.0 in Z thirty times, sleeping 5 ms between steps, so it
     * blocks the caller for about 150 ms. From Center_Z -3.4, the cover passes the far plane at
     * -10 on the seventh step. The callback then runs on the same thread.
     */
    public void removeContent() {
        if(LOGD_POS_RIGHT) Log.d(TAG,"mRenderer.Content_Center_Idx: "+mRenderer.Content_Center_Idx);

        for(int i = 1; i <= 30; i++) {

            mRenderer.mRunZ[mRenderer.Content_Center_Idx] -= 1.0f;
            requestRender();
            SystemClock.sleep(5L);
        }
        mCallback.renewCoverFlowContent();
    }

    /**
     * Animates one step towards the next item on the caller's thread, then fixes the selection,
     * the selected slot and, for long lists, mTextureCnt and the edge counters. The tests inside
     * the step loop compare against the old mButtonCnt.
     */
    private void moveRight() {
        if(LOGD_POS_RIGHT) Log.d(TAG," ");
        if(LOGD_POS_RIGHT) Log.d(TAG,"moveRight()...isFirstCnt: "+isFirstCnt+"    isLastCnt: "+isLastCnt);
        if(LOGD_POS_RIGHT) Log.d(TAG,"Content_Num: "+Content_Num+"   Renderer_Num: "+Renderer_Num+"    Renderer_Start_Idx: "+mRenderer.Renderer_Start_Idx);
        if(LOGD_POS_RIGHT) Log.d(TAG,"Content_Center_Idx: "+mRenderer.Content_Center_Idx+"     mButtonCnt: "+mRenderer.mButtonCnt+"   mTextureCnt: "+mRenderer.mTextureCnt);
        // Nine items or fewer: Renderer_Num equals Content_Num and mTextureCnt is 0, so slot j is
        // item j and the selection index is also the selected slot.
        if( Content_Num <= CONTENT_DEFAULT_CENTER * 2 + 1 ) {
            if(LOGD_POS_RIGHT) Log.d(TAG,"==================================> under :9");
            for(int i = 1; i <= FRAMERATE; i++) {
                for (int j = 0; j < Renderer_Num; j++) {
                    // Slots left of the selection drift further left, back and dimmer. The
                    // selected slot moves left by the near gap and back to a neighbour's depth.
                    // The next slot moves left by the near gap, comes forward to Center_Z and
                    // brightens. The rest move left by the far gap and forward.
                    if(j < mRenderer.mButtonCnt){
                        mRenderer.mRunX[j] -= OffsetX_Other;
                        mRenderer.mRunZ[j] -= OffsetZ_Other;
                        mRenderer.mRunAlpha[j] -= OffsetAlpha_Other;
                    }else if(j == mRenderer.mButtonCnt) {
                        mRenderer.mRunX[j] -= OffsetX_Near;
                        mRenderer.mRunZ[j] -= OffsetZ_Near;
                        // i/FRAMERATE runs from 1/FRAMERATE up to 1, so the angle reaches
                        // TiltAngle on the last step.
                        mRenderer.mRunAngle[j] = ((float)i/FRAMERATE) * TiltAngle;
                        mRenderer.mRunScale[j] -= OffsetScale_Near;
                        mRenderer.mRunAlpha[j] -= OffsetAlpha_Near;
                    }else if(j == mRenderer.mButtonCnt + 1){
                        mRenderer.mRunX[j] -= OffsetX_Near;
                        mRenderer.mRunZ[j] += OffsetZ_Near;
                        mRenderer.mRunAngle[j] = -TiltAngle + (((float)i/FRAMERATE) * TiltAngle);
                        mRenderer.mRunScale[j] += OffsetScale_Near;
                        mRenderer.mRunAlpha[j] += OffsetAlpha_Near;
                    }else {
                        mRenderer.mRunX[j] -= OffsetX_Other;
                        mRenderer.mRunZ[j] += OffsetZ_Other;
                        mRenderer.mRunAlpha[j] += OffsetAlpha_Other;
                    }
                }
                requestRender();
            }

	        // Incremented only after the loop, so every step's slot tests use the old selection.
	        mRenderer.mButtonCnt++;

	        for(int i = 0; i < Renderer_Num; i++) {
  	            Log.d(TAG,"mRunX["+i+"]: "+mRenderer.mRunX[i]+"      mRunY["+i+"]: "+mRenderer.mRunY[i]+"     mRunZ["+i+"]: "+mRenderer.mRunZ[i]+"   mRunAngle["+i+"]: "+mRenderer.mRunAngle[i]+"   mRunAlpha["+i+"]: "+mRenderer.mRunAlpha[i]);
	        }

            // Snap positions to one decimal and alpha to two decimals
            for(int i = 0; i < Renderer_Num; i++) {
                // The new selection gets the exact centre pose instead of its drifted values.
                if(i == mRenderer.mButtonCnt ) {
                    mRenderer.mRunX[i] = 0.0f;
                    mRenderer.mRunZ[i] = Center_Z;
                    mRenderer.mRunAngle[i] = 0;
                    mRenderer.mRunAlpha[i] = 1.0f;
                }else {
                    // X rounds its magnitude to one decimal and keeps its sign. For -1.99997:
                    // (1.99997+0.05)*10 is 20.4997, cut to 20, giving -2.0.
                    float tmpF = mRenderer.mRunX[i];
                    if( tmpF < 0 ) {
                        tmpF = Math.abs(tmpF);
                        mRenderer.mRunX[i] = -(int)((tmpF + 0.05f) * 10.0f) / 10.0f;
                        mRenderer.mRunAngle[i] = TiltAngle;
                    }else {
                        mRenderer.mRunX[i] = ((int)((tmpF + 0.05f) * 10.0f)) / 10.0f;
                        mRenderer.mRunAngle[i] = -TiltAngle;
                    }

                    // Z takes its absolute value before being negated, so every Z ends at or below
                    // 0.
                    tmpF = mRenderer.mRunZ[i];
                    tmpF = Math.abs(tmpF);
                    mRenderer.mRunZ[i] = -(int)((tmpF + 0.05f) * 10.0f) / 10.0f;

                    // Alpha rounds to two decimals: 0.8399 becomes 84.49 after adding 0.005 and
                    // scaling, is cut to 84, and ends as 0.84.
                    tmpF = mRenderer.mRunAlpha[i];
                    mRenderer.mRunAlpha[i] = ((int)((tmpF + 0.005f) * 100.0f)) / 100.0f;
                }
            }

            // The selected slot, which removeContent pushes back; it matches the selection because
            // slots map one to one onto items here.
            mRenderer.Content_Center_Idx = mRenderer.mButtonCnt;
            requestRender();

        }else {
            // More than nine items: the nine slots show items mTextureCnt to mTextureCnt+8, and
            // the selected slot is 4 minus isFirstCnt plus isLastCnt. In the middle of the list
            // that is slot 4; with isFirstCnt 2 it is slot 2.
            for(int i = 1; i <= FRAMERATE; i++) {
                for (int j = 0; j < Renderer_Num; j++) {
                    // isLastCnt+4-isFirstCnt is the selected slot and isLastCnt+5-isFirstCnt the
                    // slot about to become selected; each group moves as in the short-list branch.
                    if(j < isLastCnt+4-isFirstCnt){
                        mRenderer.mRunX[j] -= OffsetX_Other;
                        mRenderer.mRunZ[j] -= OffsetZ_Other;
                        mRenderer.mRunAlpha[j] -= OffsetAlpha_Other;
                    }else if(j == isLastCnt+4-isFirstCnt) {
                        mRenderer.mRunX[j] -= OffsetX_Near;
                        mRenderer.mRunZ[j] -= OffsetZ_Near;
                        mRenderer.mRunAngle[j] = ((float)i/FRAMERATE) * TiltAngle;
                        mRenderer.mRunScale[j] -= OffsetScale_Near;
                        mRenderer.mRunAlpha[j] -= OffsetAlpha_Near;
                    }else if(j == isLastCnt+5-isFirstCnt){
                        mRenderer.mRunX[j] -= OffsetX_Near;
                        mRenderer.mRunZ[j] += OffsetZ_Near;
                        mRenderer.mRunAngle[j] = -TiltAngle + (((float)i/FRAMERATE) * TiltAngle);
                        mRenderer.mRunScale[j] += OffsetScale_Near;
                        mRenderer.mRunAlpha[j] += OffsetAlpha_Near;
                    }else {
                        mRenderer.mRunX[j] -= OffsetX_Other;
                        mRenderer.mRunZ[j] += OffsetZ_Other;
                        mRenderer.mRunAlpha[j] += OffsetAlpha_Other;
                    }
                }
                requestRender();
            }
	        mRenderer.mButtonCnt++;
	        for(int i = 0; i < Renderer_Num; i++) {
	            Log.d(TAG, "mRunX["+i+"]: "+mRenderer.mRunX[i]+"      mRunY["+i+"]: "+mRenderer.mRunY[i]+"     mRunZ["+i+"]: "+mRenderer.mRunZ[i]+"   mRunAngle["+i+"]: "+mRenderer.mRunAngle[i]+"   mRunAlpha["+i+"]: "+mRenderer.mRunAlpha[i]);
	        }

	        // Near the list start the window does not scroll. isFirstCnt shrinks by one and the
	        // resting layout is laid in again shifted left by the new isFirstCnt: slot k takes
	        // resting pose k+isFirstCnt, so the selected slot moves one right. Content_Center_Idx
	        // takes mButtonCnt, which is the selected slot while mTextureCnt is 0. Slots from
	        // Renderer_Num minus isFirstCnt upward keep their animated values.
	        if( isFirstCnt > 0) {
	            isFirstCnt--;
	            mRenderer.Content_Center_Idx = mRenderer.mButtonCnt;
                for(int i = isFirstCnt; i < Renderer_Num; i++ ) {
                    mRenderer.mRunX[i-isFirstCnt] = mRenderer.mRunAbsX[i];
                    mRenderer.mRunZ[i-isFirstCnt] = mRenderer.mRunAbsZ[i];
                    mRenderer.mRunAngle[i-isFirstCnt] = mRenderer.mRunAbsAngle[i];
                    mRenderer.mRunScale[i-isFirstCnt] = mRenderer.mRunAbsScale[i];
                    mRenderer.mRunAlpha[i-isFirstCnt] = mRenderer.mRunAbsAlpha[i];
                }
            }else {
                // In the middle of the list the window scrolls. The animation has just carried
                // every cover one slot left, so snapping all slots back to the resting layout and
                // raising mTextureCnt by one shows the same picture with exact values. Content 20,
                // selection 14 to 15: 15 is below 16, mTextureCnt goes from 10 to 11, and slot 4
                // shows item 15.
                if(mRenderer.mButtonCnt < Content_Num - CONTENT_DEFAULT_CENTER ){
                    for (int i = 0; i < Renderer_Num; i++) {
                        mRenderer.mRunX[i] = mRenderer.mRunAbsX[i];
                        mRenderer.mRunZ[i] = mRenderer.mRunAbsZ[i];
                        mRenderer.mRunAngle[i] = mRenderer.mRunAbsAngle[i];
                        mRenderer.mRunScale[i] = mRenderer.mRunAbsScale[i];
                        mRenderer.mRunAlpha[i] = mRenderer.mRunAbsAlpha[i];
                    }
                    mRenderer.mTextureCnt++;
                    mRenderer.Content_Center_Idx = CONTENT_DEFAULT_CENTER;
                }else {
                    Log.d(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
                    isLastCnt++;
                    mRenderer.Content_Center_Idx = isLastCnt+CONTENT_DEFAULT_CENTER;
                    for (int i = isLastCnt; i < Renderer_Num; i++) {
                        mRenderer.mRunX[i] = mRenderer.mRunAbsX[i-isLastCnt];
                        mRenderer.mRunZ[i] = mRenderer.mRunAbsZ[i-isLastCnt];
                        mRenderer.mRunAngle[i] = mRenderer.mRunAbsAngle[i-isLastCnt];
                        mRenderer.mRunScale[i] = mRenderer.mRunAbsScale[i-isLastCnt];
                        mRenderer.mRunAlpha[i] = mRenderer.mRunAbsAlpha[i-isLastCnt];
                    }
                }
            }
            requestRender();
        }

        if(LOGD_POS_RIGHT) Log.d(TAG,"==========================================================================");
        if(LOGD_POS_RIGHT) Log.d(TAG,"Content_Num: "+Content_Num+"   Renderer_Num: "+Renderer_Num+"    Renderer_Start_Idx: "+mRenderer.Renderer_Start_Idx);
        if(LOGD_POS_RIGHT) Log.d(TAG,"Content_Center_Idx: "+mRenderer.Content_Center_Idx+"     mButtonCnt: "+mRenderer.mButtonCnt+"   mTextureCnt: "+mRenderer.mTextureCnt);

        for( int i = 0; i < Renderer_Num; i++) {
            if(LOGD_POS_RIGHT) Log.d(TAG,"mRunX["+i+"]: "+mRenderer.mRunX[i]+"      mRunY["+i+"]: "+mRenderer.mRunY[i]+"     mRunZ["+i+"]: "+mRenderer.mRunZ[i]+"   mRunAngle["+i+"]: "+mRenderer.mRunAngle[i]+"   mRunAlpha["+i+"]: "+mRenderer.mRunAlpha[i]);
        }
    }

    /**
     * Mirror of moveRight for one step to the previous item. Covers move right, the previous slot
     * comes forward to the centre and the selected one moves back, and mButtonCnt drops by one
     * only after the loop.
     */
    private void moveLeft() {
        if(LOGD_POS_LEFT) Log.d(TAG," ");
        if(LOGD_POS_LEFT) Log.d(TAG,"moveLeft()......isFirstCnt: "+isFirstCnt+"   isLastCnt: "+isLastCnt);
        if(LOGD_POS_LEFT) Log.d(TAG,"Content_Num: "+Content_Num+"   Renderer_Num: "+Renderer_Num+"    Renderer_Start_Idx: "+mRenderer.Renderer_Start_Idx);
        if(LOGD_POS_LEFT) Log.d(TAG,"Content_Center_Idx: "+mRenderer.Content_Center_Idx+"     mButtonCnt: "+mRenderer.mButtonCnt+"   mTextureCnt: "+mRenderer.mTextureCnt);
        // As in moveRight, slot j is item j, and slot mButtonCnt-1 is the one brought to the
        // centre.
        if( Content_Num <= CONTENT_DEFAULT_CENTER * 2 + 1 ) {
            if(LOGD_POS_LEFT) Log.d(TAG,"==================================> under: 9");
            for(int i = 1; i <= FRAMERATE; i++) {
                for (int j = 0; j < Renderer_Num; j++) {
                    if(j < mRenderer.mButtonCnt - 1){
                        mRenderer.mRunX[j] += OffsetX_Other;
                        mRenderer.mRunZ[j] += OffsetZ_Other;
                        mRenderer.mRunAlpha[j] += OffsetAlpha_Other;
                    }else if(j == mRenderer.mButtonCnt - 1){
                        mRenderer.mRunX[j] += OffsetX_Near;
                        mRenderer.mRunZ[j] += OffsetZ_Near;
                        mRenderer.mRunAngle[j] = TiltAngle - ((float)i/FRAMERATE) * TiltAngle;
                        mRenderer.mRunScale[j] += OffsetScale_Near;
                        mRenderer.mRunAlpha[j] += OffsetAlpha_Near;
                    }else if(j == mRenderer.mButtonCnt) {
                        mRenderer.mRunX[j] += OffsetX_Near;
                        mRenderer.mRunZ[j] -= OffsetZ_Near;
                        mRenderer.mRunAngle[j] = -(((float)i/FRAMERATE) * TiltAngle);
                        mRenderer.mRunScale[j] -= OffsetScale_Near;
                        mRenderer.mRunAlpha[j] -= OffsetAlpha_Near;
                    }else {
                        mRenderer.mRunX[j] += OffsetX_Other;
                        mRenderer.mRunZ[j] -= OffsetZ_Other;
                        mRenderer.mRunAlpha[j] -= OffsetAlpha_Other;
                    }
                }
                requestRender();
            }

	        // Decremented after the loop so the step tests used the old selection; the rounding
	        // below is the same as in moveRight.
	        mRenderer.mButtonCnt--;

	        for(int i = 0; i < Renderer_Num; i++) {
	            Log.d(TAG, "mRunX["+i+"]: "+mRenderer.mRunX[i]+"      mRunY["+i+"]: "+mRenderer.mRunY[i]+"     mRunZ["+i+"]: "+mRenderer.mRunZ[i]+"   mRunAngle["+i+"]: "+mRenderer.mRunAngle[i]+"   mRunAlpha["+i+"]: "+mRenderer.mRunAlpha[i]);
	        }

	        // Snap positions to one decimal and alpha to two decimals
	        for(int i = 0; i < Renderer_Num; i++) {
	            if(i == mRenderer.mButtonCnt ) {
	                mRenderer.mRunX[i] = 0.0f;
	                mRenderer.mRunZ[i] = Center_Z;
	                mRenderer.mRunAngle[i] = 0;
	                mRenderer.mRunAlpha[i] = 1.0f;
	            }else {
	                float tmpF = mRenderer.mRunX[i];
	                if( tmpF < 0 ) {
	                    tmpF = Math.abs(tmpF);
	                    mRenderer.mRunX[i] = -(int)((tmpF + 0.05f) * 10.0f) / 10.0f;
	                    mRenderer.mRunAngle[i] = TiltAngle;
	                }else {
	                    mRenderer.mRunX[i] = ((int)((tmpF + 0.05f) * 10.0f)) / 10.0f;
	                    mRenderer.mRunAngle[i] = -TiltAngle;
	                }

	                tmpF = mRenderer.mRunZ[i];
	                tmpF = Math.abs(tmpF);
	                mRenderer.mRunZ[i] = -(int)((tmpF + 0.05f) * 10.0f) / 10.0f;

	                tmpF = mRenderer.mRunAlpha[i];
	                mRenderer.mRunAlpha[i] = ((int)((tmpF + 0.005f) * 100.0f)) / 100.0f;
	            }
	        }

	        mRenderer.Content_Center_Idx = mRenderer.mButtonCnt;
            requestRender();
        }else {
            // The selected slot is CONTENT_DEFAULT_CENTER-isFirstCnt+isLastCnt, the same slot
            // moveRight computes, and the slot left of it becomes the selection.
            for(int i = 1; i <= FRAMERATE; i++) {
                for (int j = 0; j < Renderer_Num; j++) {
                    if(j < CONTENT_DEFAULT_CENTER-1-isFirstCnt+isLastCnt){
                        mRenderer.mRunX[j] += OffsetX_Other;
                        mRenderer.mRunZ[j] += OffsetZ_Other;
                        mRenderer.mRunAlpha[j] += OffsetAlpha_Other;
                    }else if(j == CONTENT_DEFAULT_CENTER-1-isFirstCnt+isLastCnt){
                        mRenderer.mRunX[j] += OffsetX_Near;
                        mRenderer.mRunZ[j] += OffsetZ_Near;
                        mRenderer.mRunAngle[j] = TiltAngle - ((float)i/FRAMERATE) * TiltAngle;
                        mRenderer.mRunScale[j] += OffsetScale_Near;
                        mRenderer.mRunAlpha[j] += OffsetAlpha_Near;
                    }else if(j == CONTENT_DEFAULT_CENTER-isFirstCnt+isLastCnt) {
                        mRenderer.mRunX[j] += OffsetX_Near;
                        mRenderer.mRunZ[j] -= OffsetZ_Near;
                        mRenderer.mRunAngle[j] = -( ((float)i/FRAMERATE) * TiltAngle );
                        mRenderer.mRunScale[j] -= OffsetScale_Near;
                        mRenderer.mRunAlpha[j] -= OffsetAlpha_Near;
                    }else {
                        mRenderer.mRunX[j] += OffsetX_Other;
                        mRenderer.mRunZ[j] -= OffsetZ_Other;
                        mRenderer.mRunAlpha[j] -= OffsetAlpha_Other;
                    }
                }
                requestRender();
            }
	        mRenderer.mButtonCnt--;
	        for(int i = 0; i < Renderer_Num; i++) {
	            Log.d(TAG, "mRunX["+i+"]: "+mRenderer.mRunX[i]+"      mRunY["+i+"]: "+mRenderer.mRunY[i]+"     mRunZ["+i+"]: "+mRenderer.mRunZ[i]+"   mRunAngle["+i+"]: "+mRenderer.mRunAngle[i]+"   mRunAlpha["+i+"]: "+mRenderer.mRunAlpha[i]);
	        }

	        // Near the end the window stays put: isLastCnt shrinks and the selected slot moves one
	        // left, to 4 plus the new isLastCnt.
	        if( isLastCnt > 0) {
	            isLastCnt--;
	            mRenderer.Content_Center_Idx = isLastCnt+CONTENT_DEFAULT_CENTER;
                for(int i = isLastCnt; i < Renderer_Num; i++ ) {
                    mRenderer.mRunX[i] = mRenderer.mRunAbsX[i-isLastCnt];
                    mRenderer.mRunZ[i] = mRenderer.mRunAbsZ[i-isLastCnt];
                    mRenderer.mRunAngle[i] = mRenderer.mRunAbsAngle[i-isLastCnt];
                    mRenderer.mRunScale[i] = mRenderer.mRunAbsScale[i-isLastCnt];
                    mRenderer.mRunAlpha[i] = mRenderer.mRunAbsAlpha[i-isLastCnt];
                }
            }else {
                // Selection still 4 or more: scroll back by snapping to the resting layout and
                // lowering mTextureCnt, which never goes below 0. Content 20, selection 5 to 4:
                // mTextureCnt goes from 1 to 0 and slot 4 shows item 4.
                if(mRenderer.mButtonCnt > CONTENT_DEFAULT_CENTER - 1){
                    for (int i = 0; i < Renderer_Num; i++) {
                        mRenderer.mRunX[i] = mRenderer.mRunAbsX[i];
                        mRenderer.mRunZ[i] = mRenderer.mRunAbsZ[i];
                        mRenderer.mRunAngle[i] = mRenderer.mRunAbsAngle[i];
                        mRenderer.mRunScale[i] = mRenderer.mRunAbsScale[i];
                        mRenderer.mRunAlpha[i] = mRenderer.mRunAbsAlpha[i];
                    }
                    if(mRenderer.mTextureCnt > 0) {
                        mRenderer.mTextureCnt--;
                    }
                    mRenderer.Content_Center_Idx = CONTENT_DEFAULT_CENTER;
                }else {
                    Log.d(TAG,"XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
                    // Selection 3 or less: the window is at the list start, so isFirstCnt grows
                    // and the layout shifts left. Content 20, selection 4 to 3: isFirstCnt 1,
                    // selected slot 3, mTextureCnt 0.
                    isFirstCnt++;
                    mRenderer.Content_Center_Idx = mRenderer.mButtonCnt;
                    for (int i = isFirstCnt; i < Renderer_Num; i++) {
                        mRenderer.mRunX[i-isFirstCnt] = mRenderer.mRunAbsX[i];
                        mRenderer.mRunZ[i-isFirstCnt] = mRenderer.mRunAbsZ[i];
                        mRenderer.mRunAngle[i-isFirstCnt] = mRenderer.mRunAbsAngle[i];
                        mRenderer.mRunScale[i-isFirstCnt] = mRenderer.mRunAbsScale[i];
                        mRenderer.mRunAlpha[i-isFirstCnt] = mRenderer.mRunAbsAlpha[i];
                    }
                }
            }
            requestRender();
        }

        if(LOGD_POS_LEFT) Log.d(TAG,"==========================================================================");
        if(LOGD_POS_LEFT) Log.d(TAG,"Content_Num: "+Content_Num+"   Renderer_Num: "+Renderer_Num+"    Renderer_Start_Idx: "+mRenderer.Renderer_Start_Idx);
        if(LOGD_POS_LEFT) Log.d(TAG,"Content_Center_Idx: "+mRenderer.Content_Center_Idx+"     mButtonCnt: "+mRenderer.mButtonCnt+"   mTextureCnt: "+mRenderer.mTextureCnt);

        for( int i = 0; i < Renderer_Num; i++) {
            if(LOGD_POS_LEFT) Log.d(TAG,"mRunX["+i+"]: "+mRenderer.mRunX[i]+"      mRunY["+i+"]: "+mRenderer.mRunY[i]+"     mRunZ["+i+"]: "+mRenderer.mRunZ[i]+"   mRunAngle["+i+"]: "+mRenderer.mRunAngle[i]+"   mRunAlpha["+i+"]: "+mRenderer.mRunAlpha[i]);
        }
    }

    /**
     * Jumps to item idxPos in one frame with no animation. It first recycles every thumbnail under
     * the renderer's lock, so no upload is running meanwhile. It then sets doClearBitmap, so the
     * next frame with a changed centre reloads every visible texture from the emptied ring; they
     * show NULL_IMG until updateBitmap supplies new bitmaps.
     */
    private void moveSet(int idxPos) {
        synchronized (mRenderer) {
            bm_Icon.clearBuffer();
        }
        mRenderer.doClearBitmap = true;

        if(LOGD_POS) Log.d(TAG,"moveSet("+idxPos+")");
        if(LOGD_POS) Log.d(TAG,"==========================================================================");
        if(LOGD_POS) Log.d(TAG,"Content_Num: "+Content_Num+"   Renderer_Num: "+Renderer_Num+"    Renderer_Start_Idx: "+mRenderer.Renderer_Start_Idx);
        if(LOGD_POS) Log.d(TAG,"Content_Center_Idx: "+mRenderer.Content_Center_Idx+"     mButtonCnt: "+mRenderer.mButtonCnt+"   mTextureCnt: "+mRenderer.mTextureCnt);

        for( int i = 0; i < Renderer_Num; i++) {
            if(LOGD_POS) Log.d(TAG,"mRunX["+i+"]: "+mRenderer.mRunX[i]+"      mRunY["+i+"]: "+mRenderer.mRunY[i]+"     mRunZ["+i+"]: "+mRenderer.mRunZ[i]+"   mRunAngle["+i+"]: "+mRenderer.mRunAngle[i]+"   mRunAlpha["+i+"]: "+mRenderer.mRunAlpha[i]);
        }

        int center_Idx;
        // Nine items or fewer: Renderer_Num equals Content_Num and the selected slot is the item
        // index. Longer lists use idxPos near the start, a slot past 4 near the end, and 4 in
        // between.
        if(Content_Num == Renderer_Num) {
            center_Idx = idxPos;
        }else {
            if(idxPos < CONTENT_DEFAULT_CENTER) {
                center_Idx = idxPos;
            }else if((idxPos) > (Content_Num - ((Renderer_Num+1)/2)) ){
                center_Idx = idxPos +5 - (Content_Num-4);
            }else {
                center_Idx = CONTENT_DEFAULT_CENTER;
            }
        }
        mRenderer.mRunX[center_Idx] = 0.0f;
        mRenderer.mRunY[center_Idx] = 0.2f;
        mRenderer.mRunZ[center_Idx] = Center_Z;
        mRenderer.mRunAngle[center_Idx] = 0;
        mRenderer.mRunAlpha[center_Idx] = 1.0f;

        // Lays the other slots out from the centre pose by distance d. X is -2.0-2.2(d-1) on the
        // left and its mirror on the right, Z is -4.0-0.6(d-1), and alpha is 0.84-0.1(d-1). So d 2
        // gives X -4.2, Z -4.6 and alpha 0.74, as in the resting layout. Scale keeps its previous
        // values.
        for(int i = 0 ; i < Renderer_Num; i++) {
            if( i < center_Idx) {
                mRenderer.mRunX[i] = mRenderer.mRunX[center_Idx] - OffsetX_NEAR - OffsetX_OTHER*(center_Idx-1-i);
                mRenderer.mRunY[i] = mRenderer.mRunY[center_Idx];
                mRenderer.mRunZ[i] = mRenderer.mRunZ[center_Idx] - OffsetZ_NEAR - OffsetZ_OTHER*(center_Idx-1-i);
                mRenderer.mRunAngle[i] = mRenderer.mRunAngle[center_Idx] - OffsetScale_NEAR - OffsetScale_OTHER*(center_Idx-1-i);
                mRenderer.mRunAlpha[i] = mRenderer.mRunAlpha[center_Idx] - OffsetAlpha_NEAR - OffsetAlpha_OTHER*(center_Idx-1-i);
            }else if( i > center_Idx ) {
                mRenderer.mRunX[i] = mRenderer.mRunX[center_Idx] + OffsetX_NEAR + OffsetX_OTHER*(i-(center_Idx+1));
                mRenderer.mRunY[i] = mRenderer.mRunY[center_Idx];
                mRenderer.mRunZ[i] = mRenderer.mRunZ[center_Idx] - OffsetZ_NEAR - OffsetZ_OTHER*(i-(center_Idx+1));
                mRenderer.mRunAngle[i] = mRenderer.mRunAngle[center_Idx] - OffsetScale_NEAR - OffsetScale_OTHER*(i-(center_Idx+1));
                mRenderer.mRunAlpha[i] = mRenderer.mRunAlpha[center_Idx] - OffsetAlpha_NEAR - OffsetAlpha_OTHER*(i-(center_Idx+1));
            }
        }

        requestRender();
        mRenderer.mButtonCnt = idxPos;

        mRenderer.Content_Center_Idx = center_Idx;
        // mTextureCnt is the item in slot 0, so the selected slot plus mTextureCnt gives back
        // idxPos.
        mRenderer.mTextureCnt = mRenderer.mButtonCnt - mRenderer.Content_Center_Idx;
        // isFirstCnt is how far idxPos lies left of 4, and isLastCnt how far it lies past the
        // fifth-last item; both are 0 in the middle. They are set for short lists too, but only
        // the long-list branches of the moves read them.
        isFirstCnt = CONTENT_DEFAULT_CENTER > idxPos ? (CONTENT_DEFAULT_CENTER - idxPos) : 0;
        isLastCnt = Content_Num -idxPos < CONTENT_DEFAULT_CENTER+1 ? (CONTENT_DEFAULT_CENTER+1) - (Content_Num-idxPos) : 0;

        if(LOGD_POS) Log.d(TAG,"isFirstCnt : "+isFirstCnt+", isLastCnt : "+isLastCnt);

        if(LOGD_POS) Log.d(TAG,"==========================================================================");
        if(LOGD_POS) Log.d(TAG,"Content_Num: "+Content_Num+"   Renderer_Num: "+Renderer_Num+"    Renderer_Start_Idx: "+mRenderer.Renderer_Start_Idx);
        if(LOGD_POS) Log.d(TAG,"Content_Center_Idx: "+mRenderer.Content_Center_Idx+"     mButtonCnt: "+mRenderer.mButtonCnt+"   mTextureCnt: "+mRenderer.mTextureCnt);

        for( int i = 0; i < Renderer_Num; i++) {
            if(LOGD_POS) Log.d(TAG,"mRunX["+i+"]: "+mRenderer.mRunX[i]+"      mRunY["+i+"]: "+mRenderer.mRunY[i]+"     mRunZ["+i+"]: "+mRenderer.mRunZ[i]+"   mRunAngle["+i+"]: "+mRenderer.mRunAngle[i]+"   mRunAlpha["+i+"]: "+mRenderer.mRunAlpha[i]);
        }
    }

    /**
     * Holds the slot pose arrays that the view's moves write and onDrawFrame reads, and owns the
     * ring of texture names. onDrawFrame and onSurfaceCreated lock on this object, the same lock
     * that updateBitmap and moveSet take.
     */
    private class CoverRenderer implements GLSurfaceView.Renderer {
        private Context mContext;
        private TextureBuffer mBuffer;
        private IconFace mIconFace;
        /**
         * Selected item index.
         */
        private int mButtonCnt;
        /**
         * Item shown in slot 0; slot i draws item mTextureCnt+i.
         */
        private int mTextureCnt;
        /**
         * TextureBuffer is sized from the view's Content_Num and the Renderer_Num in effect before
         * init runs. It gets idxCenter 0, because this object's Content_Center_Idx is still 0 at
         * this point.
         */
        public CoverRenderer(Context context) {
            mContext = context;
	        mIconFace = new IconFace();
            mBuffer = new TextureBuffer(Content_Num, Renderer_Num, Content_Center_Idx);
            mTextureCnt = 0;
            init();
        }

        /**
         * Same as the other constructor, but with a starting mTextureCnt of i; init overwrites it
         * whenever the list is not empty.
         */
        public CoverRenderer(Context context, int i) {
            mContext = context;
            mIconFace = new IconFace();
            mBuffer = new TextureBuffer(Content_Num, Renderer_Num, Content_Center_Idx);
            mTextureCnt = i;
            init();
        }

        /**
         * The selected slot, the one removeContent pushes back. Renderer_Start_Idx is only logged.
         */
        private int Content_Center_Idx = 0;
        private int Renderer_Start_Idx = 0;

        /**
         * Live pose per slot. The nine fixed entries keep slot indexes valid for any Renderer_Num
         * up to nine.
         */
        private final float mRunX[] = new float[]{0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f};
        private final float mRunY[] = new float[]{0.2f,0.2f,0.2f,0.2f,0.2f,0.2f,0.2f,0.2f,0.2f};
        private final float mRunZ[] = new float[]{0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f};
        private final float mRunAngle[] = new float[]{0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f};
        private final float mRunAlpha[] = new float[]{0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f};
        private final float mRunScale[] = new float[]{0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f};


        /**
         * Resting layout for a full row with the selection in slot 4: X 0, Z -3.4, alpha 1 and
         * scale 1 at the centre, with each slot outward 0.6 deeper and 0.16, then 0.1, dimmer. The
         * long-list moves snap back to these values.
         */
        private final float mRunAbsX[] = new float[]{-8.4f,-6.4f,-4.2f,-2.0f,0.0f,2.0f,4.2f,6.4f,8.4f};
        private final float mRunAbsY[] = new float[]{0.2f,0.2f,0.2f,0.2f,0.2f,0.2f,0.2f,0.2f,0.2f};
        private final float mRunAbsZ[] = new float[]{-5.8f,-5.2f,-4.6f,-4.0f,-3.4f,-4.0f,-4.6f,-5.2f,-5.8f};
        private final float mRunAbsAngle[] = new float[]{0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f};
        private final float mRunAbsAlpha[] = new float[]{0.54f,0.64f,0.74f,0.84f,1.0f,0.84f,0.74f,0.64f,0.54f};
        private final float mRunAbsScale[] = new float[]{0.8f,0.8f,0.8f,0.8f,1.0f,0.8f,0.8f,0.8f,0.8f};

        /**
         * Sets the starting layout with the middle item selected. Content_Center_Idx is
         * ceil(Content_Num/2)-1, so 5 items select item 2 and 20 select item 9. A long list starts
         * with mTextureCnt (Content_Num-9)/2; for 20 items that is 5, which puts item 9 in slot 4.
         */
        private void init() {
            if( bm_Icon != null)
                bm_Icon.clearBuffer();
            if( !isContentEmpty) {
                Renderer_Num = Content_Num < CONTENT_MAX_DISPLAY_NUM ? Content_Num : CONTENT_MAX_DISPLAY_NUM;
                mTextureCnt = Content_Num <= CONTENT_MAX_DISPLAY_NUM ? 0 : (Content_Num - CONTENT_MAX_DISPLAY_NUM)/2;
                for(int i=0 ; i< CONTENT_MAX_DISPLAY_NUM ; i++) {
                    // Unused slots are parked at Z -100, beyond the far plane of 10 set in
                    // onSurfaceChanged, with alpha 0.
                    mRunX[i] = -100.0f;
                    mRunY[i] = 0.2f;
                    mRunZ[i]  = -100.0f;
                    mRunAngle[i] = 0f;
                    mRunAlpha[i] = 0f;
                }

                Content_Center_Idx = (int)(Content_Num / 2.0f + 0.5f) -1;
                Renderer_Start_Idx =  CONTENT_DEFAULT_CENTER - Content_Center_Idx;

                mButtonCnt = Content_Center_Idx;
                int n = 0;
                // A full row takes the resting layout and the selected slot becomes 4. For exactly
                // nine items that equals the value just computed; for longer lists mTextureCnt
                // supplies the offset.
                if(Renderer_Num == CONTENT_MAX_DISPLAY_NUM) {
                    for(int i = 0 ; i < Renderer_Num; i++) {
                        mRunX[i] = mRunAbsX[i]; mRunY[i] = mRunAbsY[i];
                        mRunZ[i] = mRunAbsZ[i]; mRunAngle[i] = mRunAbsAngle[i];
                        mRunScale[i] = mRunAbsScale[i]; mRunAlpha[i] = mRunAbsAlpha[i];
                    }
                    Content_Center_Idx = CONTENT_DEFAULT_CENTER;
                }else {
                    n = Content_Center_Idx;
                    // One or two items: the first is centred, and a second one sits one near gap
                    // to the right.
                    if(Content_Num == 1) {
                        mRunX[n] = 0.0f; mRunZ[n] = Center_Z; mRunAngle[n] = 0.0f;
                        mRunScale[n] = 1.0f; mRunAlpha[n] = 1.0f;
                    }else if(Content_Num == 2) {
                        mRunX[n] = 0.0f; mRunZ[n] = Center_Z; mRunAngle[n] = 0.0f;
                        mRunScale[n] = 1.0f; mRunAlpha[n] = 1.0f;
                        mRunX[n+1] = OffsetX_NEAR; mRunZ[n+1] = Center_Z - OffsetZ_NEAR; mRunAngle[n+1] = -TiltAngle;
                        mRunScale[n+1] = 1.0f-OffsetScale_NEAR; mRunAlpha[n+1] = 1.0f-OffsetAlpha_NEAR;
                    }else {
                        // Three to eight items: neighbours at the near gap, chains outward by the
                        // far gap, then the same rounding the moves use. Five items give X -4.2,
                        // -2.0, 0, 2.0, 4.2 and alpha 0.74, 0.84, 1, 0.84, 0.74.
                        mRunX[n] = 0.0f; mRunZ[n] = Center_Z; mRunAngle[n] = 0.0f;
                        mRunScale[n] = 1.0f; mRunAlpha[n] = 1.0f;
                        mRunX[n-1] = -OffsetX_NEAR; mRunZ[n-1] = Center_Z - OffsetZ_NEAR; mRunAngle[n-1] = TiltAngle;
                        mRunScale[n-1] = 1.0f-OffsetScale_NEAR; mRunAlpha[n-1] = 1.0f-OffsetAlpha_NEAR;
                        mRunX[n+1] = OffsetX_NEAR; mRunZ[n+1] = Center_Z - OffsetZ_NEAR; mRunAngle[n+1] = -TiltAngle;
                        mRunScale[n+1] = 1.0f-OffsetScale_NEAR; mRunAlpha[n+1] = 1.0f-OffsetAlpha_NEAR;
                        for( int i = n - 2, j = 1; i >= 0; i--,j++) {
                            mRunX[i] = mRunX[i+1] - OffsetX_OTHER;
                            mRunZ[i] = Center_Z - OffsetZ_NEAR - j*OffsetZ_OTHER; mRunAngle[i] = TiltAngle;
                            mRunScale[i] = 1.0f-OffsetScale_NEAR;
                            mRunAlpha[i] = 1.0f-OffsetAlpha_NEAR - j*OffsetAlpha_OTHER;
                        }

                        for( int i = n + 2, j = 1; i < Renderer_Num; i++,j++) {
                            mRunX[i] = mRunX[i-1] + OffsetX_OTHER;
                            mRunZ[i] = Center_Z - OffsetZ_NEAR - j*OffsetZ_OTHER; mRunAngle[i] = -TiltAngle;
                            mRunScale[i] = 1.0f-OffsetScale_NEAR;
                            mRunAlpha[i] = 1.0f-OffsetAlpha_NEAR - j*OffsetAlpha_OTHER;
                        }

                        for(int i = 0 ; i < Renderer_Num; i++ ) {
                            if(i == n) {
                                mRunX[i] = 0.0f;
                                mRunZ[i] = Center_Z;
                                mRunAngle[i] = 0;
                                mRunAlpha[i] = 1.0f;
                            }else {
                                float tmpF = mRunX[i];
                                if( tmpF < 0 ) {
                                    tmpF = Math.abs(tmpF);
                                    mRunX[i] = -(int)((tmpF + 0.05f) * 10.0f) / 10.0f;
                                    mRunAngle[i] = TiltAngle;
                                }else {
                                    mRunX[i] = ((int)((tmpF + 0.05f) * 10.0f)) / 10.0f;
                                    mRunAngle[i] = -TiltAngle;
                                }

                                tmpF = mRunZ[i];
                                tmpF = Math.abs(tmpF);
                                mRunZ[i] = -(int)((tmpF + 0.05f) * 10.0f) / 10.0f;

                                tmpF = mRunAlpha[i];
                                mRunAlpha[i] = ((int)((tmpF + 0.005f) * 100.0f)) / 100.0f;
                            }
                        }
                    }
                }

                if(LOGD_EN) Log.d(TAG, "Renderer Init...");
                if(LOGD_EN) Log.d(TAG, "Content_Num: "+Content_Num+"   Renderer_Num: "+Renderer_Num+"    Renderer_Start_Idx: "+Renderer_Start_Idx);
                if(LOGD_EN) Log.d(TAG, "Content_Center_Idx: "+Content_Center_Idx+"     mButtonCnt: "+mButtonCnt+"   mTextureCnt: "+mTextureCnt);


                for( int i = 0; i < CONTENT_MAX_DISPLAY_NUM; i++) {
                    if(LOGD_EN) Log.d(TAG,"mRunX["+i+"]: "+mRunX[i]+"      mRunY["+i+"]: "+mRunY[i]+"     mRunZ["+i+"]: "+mRunZ[i]+"   mRunAngle["+i+"]: "+mRunAngle[i]+"   mRunScale["+i+"]: "+mRunScale[i]+"   mRunAlpha["+i+"]: "+mRunAlpha[i]);
                }
                // Pending bitmap and texture requests are dropped; the thumbnail ring was already
                // emptied at the top.
                doUpdateBitmap = false;
                doUpdateTexture = false;
                idxUpdateBitmaps.clear();
            }
        }

        public void updateBitmap(GL10 gl) {
            // This uploads each pending index in turn. The texture ID comes from the ring in
            // TextureBuffer, so an upload replaces whichever item shares that entry.
            for (int idxUpdateBitmap : idxUpdateBitmaps) {
                gl.glBindTexture(GL10.GL_TEXTURE_2D, mBuffer.getTextureID(idxUpdateBitmap));
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                // REPLACE is set for uploads; onDrawFrame switches the texture environment back to
                // MODULATE before drawing.
                gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
                if(LOGD_TEXTURE) Log.d(TAG, "updateBitmap Thumnail getBitmap : "+idxUpdateBitmap);
                // An item missing from the ring, never added or already evicted, uploads NULL_IMG.
                if(bm_Icon.getBitmap(idxUpdateBitmap) == null) GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, NULL_IMG, 0);
                else GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bm_Icon.getBitmap(idxUpdateBitmap), 0);
            }
            // Runs inside onDrawFrame's lock, the same one the view holds while adding indexes, so
            // no index is lost between the loop and this clear.
            idxUpdateBitmaps.clear();
            doUpdateBitmap = false;
        }


        public void updateTexture(GL10 gl) {
            // Generate the actual texture
            int[] text = new int[mBuffer.getBufSize()];
            // This assigns fresh names to every buffer entry, after freeing the previous ones,
            // and uploads content 0..size-1 into them. With more than 15 items, only the first
            // 15 are filled here.
            gl.glDeleteTextures(mBuffer.textureIDs.length, mBuffer.textureIDs, 0);
            gl.glGenTextures(text.length, text, 0);
            for(int i = 0 ; i < text.length; i++) {
                if(LOGD_EN)
                    Log.d(TAG, "updateTexture i:"+i);
                mBuffer.setTextureID(i,text[i]);

                gl.glBindTexture(GL10.GL_TEXTURE_2D, text[i]);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
                if(LOGD_TEXTURE) Log.d(TAG, "updateTexture Thumnail getBitmap : "+i);
                Bitmap bitmap  = bm_Icon.getBitmap(i) == null ? NULL_IMG : bm_Icon.getBitmap(i);
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0,  bitmap , 0);
                // The flag clears inside the loop, so with a zero-size ring it stays set and this
                // runs again on every frame.
                doUpdateTexture = false;
            }
        }

        /**
         * EGL attribute list asking for a 16-bit depth buffer, ended by EGL_NONE as EGL attribute
         * lists require.
         */
        public int[] getConfigSpec() {
            return new int[] { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };
        }


        /**
         * Set on the caller's thread and consumed on the GL thread. doUpdateTexture requests a
         * full reload, doUpdateBitmap the indexes in idxUpdateBitmaps, and doClearBitmap a reload
         * of every visible item after moveSet.
         */
        private boolean doUpdateTexture;
        private boolean doUpdateBitmap;
        private boolean doClearBitmap;
        private final ArrayList<Integer> idxUpdateBitmaps = new ArrayList<Integer>();
        /**
         * Runs on the GL thread under this object's lock. Each frame uploads pending bitmaps first
         * so they show at once, draws the slots, then runs a full texture reload if one was
         * requested, and reloads the edges when setIndexCenter changed the centre.
         */
        public synchronized void onDrawFrame(GL10 gl) {
            if (! isContentEmpty){
                checkTime("CoverSurfaceView() onDrawFrame start",true);
                if(doUpdateBitmap) {
                    updateBitmap(gl);
                }
                if(LOGD_EN) Log.d(TAG,"== onDrawFrame Start ==");

                // MODULATE multiplies the texture colour by the current colour, unlike the REPLACE
                // mode the upload paths leave set, so it is restored at the start of every frame.
                gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glLoadIdentity();

                // Enable the vertex and texture state
                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

                gl.glActiveTexture(GL10.GL_TEXTURE0); // select the active texture unit

                // Draw IconFace ...
                for(int i = 0 ; i< Renderer_Num; i++) {
                    gl.glPushMatrix();
                    // Slots are drawn in index order with depth testing on, so overlaps are
                    // settled by Z rather than by drawing order.
                    gl.glTranslatef(mRunX[i], mRunY[i], mRunZ[i]);
                    try {
                        // getTextureID clamps mTextureCnt+i into the list's range and maps it onto
                        // the ring of at most 15 names.
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, mBuffer.getTextureID(mTextureCnt+i));
                    }catch(Exception e) {
                        Log.d(TAG,"Exeption i: "+i);
                    }

                    // Every cover gets alpha 0.3 while translucent mode is on, whatever its slot
                    // alpha.
                    if(doTranslucent)
                        mIconFace.draw(gl, 0, 0.3f);
                    else
                        mIconFace.draw(gl, 0, mRunAlpha[i]);

                    gl.glPopMatrix();
                }
            }
            if(LOGD_EN) Log.d(TAG,"== onDrawFrame End ==");
            // A full reload runs after drawing, so the new textures appear from the next frame.
            if( doUpdateTexture ) {
                updateTexture(gl);
            }
            checkTime("CoverSurfaceView() onDrawFrame end",false);
            if(LOGD_TIME) Log.d(TAG, "Content_Center_Idx : "+Content_Center_Idx);
            // isChangedIndex clears its flag as it reads it, so each centre change reloads the
            // edges once.
            if ( mBuffer.isChangedIndex() ) {

                // With nine slots Renderer_Num/2 is 4, so centre 20 reloads items 16 and 24, the
                // outermost visible ones. Ring entries are shared by items 15 apart, so item 24
                // goes into entry 9, which last held item 9.
                int indexleftOutSide = mBuffer.idxCenter - Renderer_Num / 2;
                if (indexleftOutSide >= 0) {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, mBuffer.getTextureID(indexleftOutSide));
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                    gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
                    if (bm_Icon.getBitmap(indexleftOutSide) == null)
                        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, NULL_IMG, 0);
                    else
                        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bm_Icon.getBitmap(indexleftOutSide), 0);
                }
                int indexRightOutSide = mBuffer.idxCenter + Renderer_Num / 2;
                // An edge outside 0 to Content_Num-1 is skipped.
                if (indexRightOutSide < Content_Num) {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, mBuffer.getTextureID(indexRightOutSide));
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                    gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
                    if (bm_Icon.getBitmap(indexRightOutSide) == null)
                        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, NULL_IMG, 0);
                    else
                        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bm_Icon.getBitmap(indexRightOutSide), 0);
                }
                // After moveSet emptied the ring, every item from the left edge to the right edge
                // is reloaded. getTextureID clamps indexes outside the list to its first or last
                // item.
                if(doClearBitmap){
                    doClearBitmap = false;
                    for(int i = indexleftOutSide ; i<=indexRightOutSide; i++) {
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, mBuffer.getTextureID(i));
                        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
                        if (bm_Icon.getBitmap(i) == null)
                            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, NULL_IMG, 0);
                        else
                            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bm_Icon.getBitmap(i), 0);

                    }
                }
            }
        }

        /**
         * Runs on the GL thread when the surface and its context are created. It turns on depth
         * testing with LEQUAL so nearer covers hide farther ones, enables 2D texturing, and loads
         * each visible slot's bitmap, or NULL_IMG, into that slot's ring entry.
         */
        public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
            if (!isContentEmpty){
                // The first log measures from the constructor's last clock restart; the second
                // restarts the clock for this callback.
                checkTime("CoverSurfaceView() onSurfaceCreated start-1",false);
                checkTime("CoverSurfaceView() onSurfaceCreated start",true);

                if(LOGD_EN) Log.d(TAG, "== onSurfaceCreated Start ==");
                gl.glDisable(GL10.GL_DITHER);

                gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
                gl.glHint(GL10.GL_POINT_SMOOTH_HINT, GL10.GL_NICEST);
                gl.glClearDepthf(1.0f);
                gl.glShadeModel(GL10.GL_SMOOTH);
                gl.glEnable(GL10.GL_DEPTH_TEST);
                gl.glDepthFunc(GL10.GL_LEQUAL);

                // Create texture...
                gl.glEnable(GL10.GL_TEXTURE_2D);			// Enable Texture Mapping

                for(int i = 0 ; i < Renderer_Num; i++) {
                    if(LOGD_EN)
                        Log.d(TAG, "onSurfaceCreated i:" + i);
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, mBuffer.getTextureID(mTextureCnt + i));
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                    gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
                    Bitmap bitmap = bm_Icon.getBitmap(mTextureCnt + i) == null ? NULL_IMG : bm_Icon.getBitmap(mTextureCnt + i);
                    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
                }
                if(LOGD_EN) Log.d(TAG, "== onSurfaceCreated End ==");
            }
            checkTime("CoverSurfaceView() onSurfaceCreated end",false);
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Called on the GL thread after creation and on every size change. It replaces the
            // projection matrix, while onDrawFrame resets only the modelview.
            gl.glViewport(0, 0, width, height);
            float ratio = (float) width / height;
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            // Near plane 1 and far plane 10 along -Z, with an x range of ±ratio. 1280x720 gives a
            // ratio of 1.78; a height of 0 gives an infinite ratio. The deepest card, at Z -8.2,
            // lies inside; parked slots at -100 do not.
            gl.glFrustumf(-ratio, ratio, -1, 1, 1, 10f);
            if(LOGD_SURFACE) Log.d(TAG, "Width: "+width + "    Height: "+height + "    ratio: "+ratio);
        }

        /**
         * Maps item indexes onto at most 15 texture names, so in longer lists each name is shared
         * by items 15 apart.
         */
        class TextureBuffer {
            final int MAX_SIZE = 15;
            public int idxCenter = 0;
            final Integer cntView;
            final Integer sizeTotal;
            final int[] textureIDs;

            boolean isChangedIndex;

            /**
             * size fixes the ring length at min(size, 15), so a size of 0 gives an empty ring.
             */
            public TextureBuffer(int size, int countView, int indexCenter) {
                this.sizeTotal = size;
                int nBuf = size >= MAX_SIZE ? MAX_SIZE : size;
                this.textureIDs = new int[nBuf];
                this.cntView =  countView;
                this.idxCenter = indexCenter;
            }

            public void setTextureID(int idx, int ID) {
                this.textureIDs[idx] = ID;
            }

            /**
             * Only a real change raises the flag, so setting the same centre twice triggers no
             * reload.
             */
            public void setIndexCenter(int idx) {
                if( this.idxCenter != idx) {
                    this.idxCenter = idx;
                    this.isChangedIndex = true;
                }
            }

            /**
             * Returns 0, the GL default texture name, for an empty ring. Otherwise the index is
             * clamped to 0 to sizeTotal-1 and wrapped. With 20 items, -3 gives entry 0, 25 becomes
             * item 19 in entry 4, and item 17 shares entry 2 with item 2.
             */
            public int getTextureID(int idx) {
                if ( this.textureIDs.length == 0)
                    return 0;

                if (idx < 0)
                    idx = 0;
                else if (idx >= sizeTotal)
                    idx = sizeTotal -1;

                return this.textureIDs[idx % this.textureIDs.length];
            }

            public int getBufSize() {
                return this.textureIDs.length;
            }

            /**
             * Read-and-clear: returns true once for each change made by setIndexCenter.
             */
            public boolean isChangedIndex() {
                boolean isChangedIndex = this.isChangedIndex;
                this.isChangedIndex = false;
                return isChangedIndex;
            }
        }
    }


    /**
     * Ring of at most 15 bitmaps, with each cell's item index in matchArr; idxf is the front cell
     * and idxr the rear. An add grows the side that matches its index and evicts from the other,
     * recycling the displaced bitmap.
     */
    class ThumnailBuffer {
        final static int MAX_SIZE = 15;

        final Bitmap[] buff;
        final  int[] matchArr;
        int idxf;
        int idxr;

        /**
         * Cells start with item index 0 and no bitmap. The renderer's init calls clearBuffer,
         * which sets every index to -1, before any add reaches this ring.
         */
        public ThumnailBuffer(int size){
            int nBuf = size >= MAX_SIZE ? MAX_SIZE : size;
            buff = new Bitmap[nBuf];
            matchArr = new int[buff.length];
            idxf = 0;
            idxr = 0;
        }

        /**
         * Indexes above the front cell's go to the front, all others to the rear. Three cells
         * after clearBuffer: adding 0, 1 and 2 fills cells 1, 2 and 0, leaving idxf 0 and idxr 1.
         * Adding 3 moves idxf to 1, pushes idxr to 2 and recycles item 0. Adding 0 again goes to
         * the rear, cell 1, recycles item 3 and moves idxf back to 0. An index equal to the
         * front's also goes to the rear, so it can end up stored twice.
         */
        public void add(int idx, Bitmap bitmap) {
            if ( idx > matchArr[idxf] ){
                addFront(idx, bitmap);
            }else{
                addRear(idx, bitmap);
            }
        }

        /**
         * Advances idxf with wraparound. Meeting idxr pushes idxr on, which drops the oldest entry
         * at the rear.
         */
        private void addFront(int idx, Bitmap bitmap) {
            idxf = idxf + 1 < buff.length ? idxf + 1 : 0;
            if(idxf == idxr) {
                idxr = idxr +1 < buff.length ? idxr + 1 : 0;
            }
            if (buff[idxf] != null) {
                buff[idxf].recycle();
            }
            buff[idxf] = bitmap;
            matchArr[idxf] = idx;
        }

        /**
         * Moves idxr back with wraparound. Meeting idxf pulls idxf back, which drops the entry at
         * the front.
         */
        private void addRear(int idx, Bitmap bitmap) {
            idxr = idxr-1 < 0 ? buff.length - 1 : idxr-1;
            if(idxf == idxr) {
                idxf = idxf -1 <0 ? buff.length - 1 : idxf-1;
            }
            if (buff[idxr] != null) {
                buff[idxr].recycle();
            }
            buff[idxr] = bitmap;
            matchArr[idxr] = idx;
        }

        /**
         * Recycles every bitmap and marks every cell -1, so getBitmap finds no real item until new
         * adds arrive.
         */
        public void clearBuffer() {
            Log.d(TAG,"Bitmap buffer cleared");
            for(int i = 0 ; i< buff.length; i++){
                if(buff[i] != null) {
                    buff[i].recycle();
                    buff[i] = null;
                }
                matchArr[i] = -1;
            }
            idxf = 0;
            idxr = 0;
        }

        /**
         * True when idxf equals idxr, as right after clearBuffer.
         */
        public boolean isEmpty(){
            return idxf == idxr;
        }

        /**
         * Linear search over at most 15 cells that returns the first cell holding idx, or null
         * when the item is absent.
         */
        public Bitmap getBitmap(int idx) {
            for (int i = 0 ;i < matchArr.length ; i++){
                if(matchArr[i] == idx){
                    return buff[i];
                }
            }
            return null;
        }

        public int getBufferSize(){
            return buff.length;
        }

        /**
         * Item index in the front cell, the value add compares against; -1 right after
         * clearBuffer.
         */
        public int getFrontIndex() {
            return matchArr[idxf];
        }

        public int getRearIndex() {
            return matchArr[idxr];
        }
    }

}
