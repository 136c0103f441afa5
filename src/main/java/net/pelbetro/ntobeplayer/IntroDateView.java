/*
 * Displays the current date and time in a TextView and keeps it current while the view is
 * attached. Attaching registers a receiver for minute ticks and for time-zone and clock changes.
 * Each such broadcast refreshes calToday and re-renders through updateClock, and detaching
 * unregisters the receiver. updateClock picks a pattern from the language captured at construction
 * and the system 24-hour setting, and the Korean patterns embed day-of-week and AM/PM words from
 * string resources.
 */
package net.pelbetro.ntobeplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class IntroDateView extends TextView {
    private static final String TAG = "IntroDateView";

    private Context mContext;
    Calendar calToday;
    private String mCurrentLanguage;
    /**
     * Ordered Sunday to Saturday to match the index returnDayOfWeek yields.
     */
    private int[]  mKorDayString = new int[]{R.string.ko_sun, R.string.ko_mon, R.string.ko_tue, R.string.ko_wed,
            								R.string.ko_thu, R.string.ko_fri, R.string.ko_sat};

    private int[]  mKorAmPmString = new int[]{R.string.ko_am, R.string.ko_pm};

    public IntroDateView(Context context, AttributeSet attrs){
        super(context, attrs);

        mContext = context;
        // Read once here, so a language change shows only in a newly created view.
        mCurrentLanguage = Locale.getDefault().getLanguage();
        calToday = Calendar.getInstance();


    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setUpdates(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            // Wrapped because unregistering a receiver that was never registered, for example when
            // registration failed in setUpdates, throws.
            mContext.unregisterReceiver(mIntentReceiver);
        } catch (Exception e) {
            // ignore
            e.printStackTrace();
        }

        super.onDetachedFromWindow();
    }

    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_TIME_TICK)
                || action.equals(Intent.ACTION_TIMEZONE_CHANGED)
                || action.equals(Intent.ACTION_TIME_CHANGED)) {

                calToday = Calendar.getInstance();
                updateClock();
            }
        }
    };

    @Override
    protected int getSuggestedMinimumWidth() {
        return 0;
    }

    private final void updateClock() {
        Date now = new Date();
        SimpleDateFormat dateFormat;
        boolean is24Hour = android.text.format.DateFormat.is24HourFormat(mContext);

        // Korean patterns use Locale.KOREA with the resource words spliced in; other languages use
        // fixed UK patterns, where the letter a renders AM or PM.
        if (mCurrentLanguage.equals("ko")) {

            // is_24_Hour
            if(is24Hour)
            {
                dateFormat = new SimpleDateFormat("MMM월 d일 " +
                        mContext.getResources().getString(mKorDayString[returnDayOfWeek()]) +
                        ", HH:mm", Locale.KOREA);
            }

            // is_12_Hour
            else {
                dateFormat = new SimpleDateFormat("MMM월 d일 " +
                        mContext.getResources().getString(mKorDayString[returnDayOfWeek()]) +
                        ", " + mContext.getResources().getString(mKorAmPmString[returnAMorPM()])+" hh:mm", Locale.KOREA);
            }
        }
        else {
            // is_24_Hour
            if(is24Hour)
            {
                dateFormat = new SimpleDateFormat("HH:mm E, MMM d", Locale.UK);
            }
            // is_12_Hour
            else {
                dateFormat = new SimpleDateFormat("a hh:mm E, MMM d", Locale.UK);
            }
        }

        setText(dateFormat.format(now));
    }

    private int returnDayOfWeek()
    {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; subtracting 1 gives 0 to 6, e.g.
        // Wednesday 4 becomes 3, selecting ko_wed.
        return calToday.get(Calendar.DAY_OF_WEEK)-1;
    }

    private int returnAMorPM()
    {
        // AM_PM is 0 before noon and 1 after, indexing ko_am or ko_pm.
        return calToday.get(Calendar.AM_PM);
    }

    void setUpdates(boolean update) {
        // Passing false does nothing; unregistering happens only in onDetachedFromWindow.
        if (update) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            try {
                // With a null handler, onReceive runs on the main thread, so setText in
                // updateClock is called there.
                mContext.registerReceiver(mIntentReceiver, filter, null, null);
                updateClock();
            } catch (Exception e) {
                // Don't care
                e.printStackTrace();
            }

        }
    }

}
