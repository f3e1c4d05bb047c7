/*
 * Lets the user choose the weekdays on which an alarm repeats, with an "every day" option, and
 * writes the choice into shared MyApplication fields for alarm 1 or alarm 2, as chosen by
 * editingAlarm1. onCreate loads the day-name arrays, sets the radio buttons and their inverted
 * flags from the stored state in initViews, and only then attaches the listeners. Each click runs
 * onCheckedChanged and then onClick. onClick updates repeatDays and the per-day fields, then posts
 * message 0 so messageHandler can reconcile the every-day button. An idle timeout (message 1)
 * either syncs with the clock over Bluetooth and waits up to 6 seconds for a reply, or goes
 * straight back to MainActivity. The sync reply and the disconnect timer compete for
 * awaitingResponse under the activity's lock.
 */
package com.syveria.bluclock.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;
import com.syveria.bluclock.bluetoothTool.BluetoothLeController;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import util.WeatherTool;

public class AlarmRepeatActivity extends BaseActivity implements View.OnClickListener,  CompoundButton.OnCheckedChangeListener {
	

	/**
	 * Holds the most recently created instance, set in onCreate; the handler callbacks and the
	 * timer task start MainActivity through it.
	 */
	private static Context activityContext;
	private ImageButton backButton;
	/**
	 * At rest, each boolean flag below is the inverse of its button: true means the button is
	 * unchecked, so the next click should check it.
	 */
	private RadioButton everydayRadio,sundayRadio,mondayRadio,tuesdayRadio,wednesdayRadio,thursdayRadio,fridayRadio,saturdayRadio;

	// Set by onCheckedChanged before onClick runs; onClick flips the button and the flag back
	boolean everydayChecked,sundayChecked,mondayChecked,tuesdayChecked,wednesdayChecked,thursdayChecked,
	fridayChecked,saturdayChecked;
	
	/**
	 * weekNames titles the eight buttons and dayNames fills the repeatDays slots; both are indexed
	 * from 0 (every day) to 7 (Saturday), so each needs at least eight entries.
	 */
	private String[] weekNames,  dayNames;
	/**
	 * One slot per dayNames entry, holding a day name when that day is selected and null
	 * otherwise. Once it is assigned to alarmDays both names refer to this one list, so later set
	 * calls here change alarmDays too.
	 */
	private List<String> repeatDays = new ArrayList<String>();
	
	private Timer disconnectTimer;
	/**
	 * Set when the idle timeout sends a sync, and stays true until either the reply or the
	 * 6-second timer claims it.
	 */
	protected boolean awaitingResponse;

	
	/**
	 * Pre-fills repeatDays with dayNames.length nulls; every later write uses ArrayList.set, which
	 * throws for an index at or beyond the list's size.
	 */
	private void loadDayNames()  {
		weekNames = getResources().getStringArray(R.array.weeks_repeat);
		dayNames = getResources().getStringArray(R.array.days_alarmsettings);
		for(int i=0;i<dayNames.length;i++)  {
			repeatDays.add(i,  null);
		}
	}
	
	/**
	 * Message 0 reconciles the every-day button after a day click, and message 1 is the idle
	 * timeout. Messages are handled after the posting onClick returns, so they see the flags as
	 * onClick left them.
	 */
	private Handler messageHandler = new Handler(new Handler.Callback() {
		
		// Resets the app state to 0 and replaces alarmDays with an empty list before leaving,
		// unlike the back button and back key, which keep the edited days.
		private void returnToMain()  {
			MyApplication.getInstance().setState(0);
			MyApplication.getInstance().alarmDays = new ArrayList<String>();		
			((Activity) activityContext).startActivity(new Intent(activityContext, MainActivity.class));				
			finish();
			((Activity) activityContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
		}
		
		
		
		// Only a reply of 0 that arrives while still awaiting ends the wait; any other reply
		// changes nothing, so the 6-second timer later disconnects.
		private void handleSyncReply(byte result)  {
			// The 6-second timer checks and clears awaitingResponse under the same lock, so only
			// the first of the two navigates.
			synchronized (AlarmRepeatActivity.this) {
				if(result == 0 && awaitingResponse) {
					awaitingResponse = false;
					if(disconnectTimer != null)  {
					disconnectTimer.cancel();
					}
					// runOnUiThread moves the navigation onto the main thread, whatever thread
					// delivers the reply.
					runOnUiThread(()->returnToMain());
		
				}
			}
			
		}

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Any day click that leaves isEveryDay false also unchecks "every day".
				// alarmDays must already hold at least one entry here or set(0, ...) throws.
				if(MyApplication.getInstance().isEveryDay == false) {
        			everydayRadio.setChecked(false);
        			// setChecked(false) has just fired onCheckedChanged with false; this restores
        			// the inverted rest value.
        			everydayChecked = true;
        			MyApplication.getInstance().alarmDays.set(0, null);              			
        		}
				// With the flags inverted, all seven true means every day is unselected, so
				// alarmDays is cleared and isOnlyAlarm is set.
				if(fridayChecked ==true && mondayChecked==true && saturdayChecked == true && 
						sundayChecked ==true  && thursdayChecked ==true && tuesdayChecked ==true &&
        				 wednesdayChecked ==true) {
        			MyApplication.getInstance().isEveryDay = false;
        			MyApplication.getInstance().isOnlyAlarm = true;
        			// Clears slots 0 to 7, the every-day slot included.
        			for(int i=0;i < 8;i++) {
        				MyApplication.getInstance().alarmDays.set(i, null); 
        			}
        		
			}	else if(fridayChecked !=true && mondayChecked!=true && saturdayChecked != true && 
        				sundayChecked !=true  && thursdayChecked !=true && tuesdayChecked != true &&
        				wednesdayChecked !=true){
					everydayRadio.setChecked(true);
					// Assigned after setChecked, because that call fires onCheckedChanged, which
					// writes true here.
					everydayChecked = false;
					MyApplication.getInstance().isEveryDay = true;
					MyApplication.getInstance().isOnlyAlarm = false;
					// dayNames must hold at least 8 entries: slot 0 is "every day", then the days of
					// alarm day bits 0..6 (Saturday, Sunday..Friday) at 1 to 7. The same layout
					// indexes weekNames in initViews.
					for(int i=0;i<8;i++) MyApplication.getInstance().alarmDays.set(i, dayNames[i]);
					

			}	break;
			case 1:
				// Idle timeout: sync with the clock if connected, otherwise go straight back to the main screen
				if(BluetoothLeController.getInstance().connected ==true) {
					// awaitingResponse and the timer are set up before the request goes out, so
					// even an immediate reply finds both in place.
					awaitingResponse = true;
					MyApplication.getInstance().autoConnect = false;
					startDisconnectTimer();
					BluetoothLeController.getInstance().syncSuccess((r)->handleSyncReply(r),null);	
				}
				else  {
					((Activity) activityContext).startActivity(new Intent(activityContext, MainActivity.class));
					// Not connected: this path leaves the app state and alarmDays as edited,
					// unlike returnToMain.
					finish();
					((Activity)activityContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
				}
				break;
			default:
				break;
			}
			// Returning false lets the Handler fall through to its own handleMessage, which a
			// plain Handler leaves empty.
			return false;
		}
	});
	
	/**
	 * Runs 3 seconds after onStop. The timeout is scheduled again only if screenOff is set or
	 * the app has gone to the background, and never once the screen is finishing.
	 */
	private void startTimeoutIfNeeded() {    	
    	if(!isFinishing() && (MyApplication.getInstance().screenOff == true || WeatherTool.isAppInBackground(activityContext))) {
    		scheduleTimeoutMessage();    	
    	}
    }
    
    private void scheduleTimeoutMessage() {
    	// A pending timeout is dropped first, so only one is ever queued.
    	messageHandler.removeMessages(1);
    	Message msg = messageHandler.obtainMessage(1);
    	// 57 s here, plus the 3 s wait in onStop, gives 60 s after the stop, the same delay
    	// onUserInteraction uses.
    	messageHandler.sendMessageDelayed(msg,57*1000);
    }
	
	/**
	 * Each radio gets both listeners: a click first toggles the button, which fires
	 * onCheckedChanged, and then calls onClick. This runs after initViews, so the setChecked calls
	 * there reach no listener and the flags it sets stay as written.
	 */
	private void setListeners()  {
		backButton.setOnClickListener(this);
		everydayRadio.setOnCheckedChangeListener(this);
		everydayRadio.setOnClickListener(this);
		mondayRadio.setOnCheckedChangeListener(this);
		mondayRadio.setOnClickListener(this);
		sundayRadio.setOnCheckedChangeListener(this);
		sundayRadio.setOnClickListener(this);
		tuesdayRadio.setOnCheckedChangeListener(this);
		tuesdayRadio.setOnClickListener(this);
		wednesdayRadio.setOnCheckedChangeListener(this);
		wednesdayRadio.setOnClickListener(this);
		thursdayRadio.setOnCheckedChangeListener(this);
		thursdayRadio.setOnClickListener(this);
		fridayRadio.setOnCheckedChangeListener(this);
		fridayRadio.setOnClickListener(this);
		saturdayRadio.setOnCheckedChangeListener(this);
		saturdayRadio.setOnClickListener(this);

		
	}
	
	
	/**
	 * Titles the eight buttons from weekNames and sets each checked state, flag and repeatDays
	 * slot from the stored alarm state, without writing the shared day fields.
	 */
	private void initViews()  {
		
		LinearLayout titleBar = (LinearLayout) findViewById(R.id.bar_repeat);
		TextView title=(TextView) findViewById(R.id.tv_title_repeat);
		title.getPaint().setFakeBoldText(true);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT  , LinearLayout.LayoutParams.WRAP_CONTENT);
		// A 30 dp top margin for the title bar, converted to pixels by dpToPx.
		lp.topMargin=WeatherTool.dpToPx(activityContext, (float) 30.0);
		titleBar.setLayoutParams(lp);
		backButton = (ImageButton) findViewById(R.id.ibtn_back_repeat);
		
		everydayRadio = (RadioButton) findViewById(R.id.rbtn_everyday_repeat);
		everydayRadio.setText(weekNames[0]);
		
		sundayRadio = (RadioButton) findViewById(R.id.rbtn_sunday_repeat);
		sundayRadio.setText(weekNames[1]);
		
		mondayRadio = (RadioButton) findViewById(R.id.rbtn_monday_repeat);
		mondayRadio.setText(weekNames[2]);
		
		tuesdayRadio = (RadioButton) findViewById(R.id.rbtn_tuesday_repeat);
		tuesdayRadio.setText(weekNames[3]);
		
		wednesdayRadio = (RadioButton) findViewById(R.id.rbtn_wednessday_repeat);
		wednesdayRadio.setText(weekNames[4]);
		
		thursdayRadio = (RadioButton) findViewById(R.id.rbtn_thursday_repeat);
		thursdayRadio.setText(weekNames[5]);
		
		fridayRadio = (RadioButton) findViewById(R.id.rbtn_friday_repeat);
		fridayRadio.setText(weekNames[6]);
		
		saturdayRadio = (RadioButton) findViewById(R.id.rbtn_saturday_repeat);
		saturdayRadio.setText(weekNames[7]);
				
		// Every day: all eight buttons checked, all flags false and all slots filled; the per-day
		// fields are not read on this path.
		if (MyApplication.getInstance().isEveryDay) {
				
			everydayRadio.setChecked(true);
			sundayRadio.setChecked(true);
			mondayRadio.setChecked(true);
			tuesdayRadio.setChecked(true);
			wednesdayRadio.setChecked(true);
			thursdayRadio.setChecked(true);
			fridayRadio.setChecked(true);
			saturdayRadio.setChecked(true);
			everydayChecked = false;
			sundayChecked = false;
			mondayChecked = false;
			tuesdayChecked =false;
			wednesdayChecked=false;
			thursdayChecked =false;
			fridayChecked =false;
			saturdayChecked = false;
			for(int i=0;i<dayNames.length;i++)  {
				repeatDays.set(i, dayNames[i]);
			}
			return;
		}
		
		// Per-day state comes from alarm 1's or alarm 2's day fields depending on
		// editingAlarm1. A value of 0 means unselected; any other value means selected.
		if (MyApplication.getInstance().editingAlarm1)  {
			// Sunday reads Day0 and fills slot 1, and so on up to Saturday with Day6 and slot 7.
			// Slot 0 stays null from loadDayNames, and the every-day button and its flag keep
			// their defaults.
			if (MyApplication.getInstance().alarm1Day0 == 0) {
				sundayRadio.setChecked(false);
				sundayChecked = true;
				repeatDays.set(1,  null);
			
			} else {
				sundayRadio.setChecked(true);
				sundayChecked = false;
				repeatDays.set(1, dayNames[1]);
			}
			if (MyApplication.getInstance().alarm1Day1 == 0) {
				mondayRadio.setChecked(false);
				mondayChecked = true;
				repeatDays.set(2,  null);

				
			} else {
				mondayRadio.setChecked(true);
				mondayChecked = false;
				repeatDays.set(2,dayNames[2]);
			}
			if (MyApplication.getInstance().alarm1Day2 == 0) {
				tuesdayRadio.setChecked(false);
				tuesdayChecked = true;
				repeatDays.set(3,  null);


			} else {
				tuesdayRadio.setChecked(true);
				tuesdayChecked = false;
				repeatDays.set(3,  dayNames[3]);
			}
			if (MyApplication.getInstance().alarm1Day3 == 0) {
				wednesdayRadio.setChecked(false);
				wednesdayChecked = true;
				repeatDays.set(4, null);

			} else {
				wednesdayRadio.setChecked(true);
				wednesdayChecked = false;
				repeatDays.set(4, dayNames[4]);
			}
			if (MyApplication.getInstance().alarm1Day4 == 0) {
				thursdayRadio.setChecked(false);
				thursdayChecked = true;
				repeatDays.set(5,  null);

				
			} else {
				thursdayRadio.setChecked(true);
				thursdayChecked = false;
				repeatDays.set(5,  dayNames[5]);
			}
			if (MyApplication.getInstance().alarm1Day5 == 0) {
				fridayRadio.setChecked(false);
				fridayChecked = true;
				repeatDays.set(6,  null);
				
			} else {
				fridayRadio.setChecked(true);
				fridayChecked = false;
				repeatDays.set(6, dayNames[6]);
			}

			if (MyApplication.getInstance().alarm1Day6 == 0) {
				saturdayRadio.setChecked(false);
				saturdayChecked = true;
				repeatDays.set(7, null);

				
			} else {
				saturdayRadio.setChecked(true);
				saturdayChecked = false;
				repeatDays.set(7,  dayNames[7]);
			}

		} else  {
			// Same mapping as above, reading alarm 2's fields.
			if (MyApplication.getInstance().alarm2Day0 == 0) {
				sundayRadio.setChecked(false);
				sundayChecked = true;
				repeatDays.set(1,  null);
			
			} else {
				sundayRadio.setChecked(true);
				sundayChecked = false;
				repeatDays.set(1, dayNames[1]);
			}
			if (MyApplication.getInstance().alarm2Day1 == 0) {
				mondayRadio.setChecked(false);
				mondayChecked = true;
				repeatDays.set(2,  null);

				
			} else {
				mondayRadio.setChecked(true);
				mondayChecked = false;
				repeatDays.set(2,dayNames[2]);
			}
			if (MyApplication.getInstance().alarm2Day2 == 0) {
				tuesdayRadio.setChecked(false);
				tuesdayChecked = true;
				repeatDays.set(3,  null);


			} else {
				tuesdayRadio.setChecked(true);
				tuesdayChecked = false;
				repeatDays.set(3,  dayNames[3]);
			}
			if (MyApplication.getInstance().alarm2Day3 == 0) {
				wednesdayRadio.setChecked(false);
				wednesdayChecked = true;
				repeatDays.set(4, null);

			} else {
				wednesdayRadio.setChecked(true);
				wednesdayChecked = false;
				repeatDays.set(4, dayNames[4]);
			}
			if (MyApplication.getInstance().alarm2Day4 == 0) {
				thursdayRadio.setChecked(false);
				thursdayChecked = true;
				repeatDays.set(5,  null);

				
			} else {
				thursdayRadio.setChecked(true);
				thursdayChecked = false;
				repeatDays.set(5,  dayNames[5]);
			}
			if (MyApplication.getInstance().alarm2Day5 == 0) {
				fridayRadio.setChecked(false);
				fridayChecked = true;
				repeatDays.set(6,  null);
				
			} else {
				fridayRadio.setChecked(true);
				fridayChecked = false;
				repeatDays.set(6, dayNames[6]);
			}

			if (MyApplication.getInstance().alarm2Day6 == 0) {
				saturdayRadio.setChecked(false);
				saturdayChecked = true;
				repeatDays.set(7, null);

				
			} else {
				saturdayRadio.setChecked(true);
				saturdayChecked = false;
				repeatDays.set(7,  dayNames[7]);
			}
	
	} 	
	}
	
	// Gives up waiting for the sync after 6 seconds, disconnects and returns to the main screen
	private void startDisconnectTimer()  {
		// A new Timer for each sync; its single task runs once after 6000 ms and cancels the timer
		// on either branch.
		disconnectTimer = new Timer();
		disconnectTimer.schedule(new TimerTask() {
			
			private void disconnectAndReturn()  {
				BluetoothLeController.getInstance().gatt.disconnect();
				BluetoothLeController.getInstance().connected = false;
				startActivity(new Intent(activityContext, MainActivity.class));				
				finish();
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			}

			@Override
			public void run() {
				// Shares the activity lock with handleSyncReply: whichever sees awaitingResponse
				// true first clears it, so the other does nothing.
				synchronized (AlarmRepeatActivity.this) {
					if(awaitingResponse)  {
						awaitingResponse = false;
						if(disconnectTimer != null)  {
						disconnectTimer.cancel();
						}
						// With no gatt, the flag is still cleared but nothing disconnects or
						// leaves the screen.
						if(BluetoothLeController.getInstance().gatt != null)  {
							MyApplication.getInstance().setState(0);
							MyApplication.getInstance().alarmDays = new ArrayList<String>();		
							// disconnectAndReturn touches views and starts an activity, so it is
							// posted to the main thread instead of running on the Timer thread.
							runOnUiThread(()->disconnectAndReturn());
						}
					}
					else  {
						// The reply has already been handled; only the timer is cancelled.
						if(disconnectTimer != null)  {
						disconnectTimer.cancel();
						}
					}
				}
			}
			
		}, 6000);
		
				
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Copies the new checked state into the matching flag. During a click this runs before
		// onClick. It runs again during onClick's own setChecked calls, which is why onClick
		// assigns each flag after setting its button.
		switch(buttonView.getId())  {
		case R.id.rbtn_everyday_repeat:
			everydayChecked = isChecked;
			            
			break;	    
		case R.id.rbtn_monday_repeat:
			mondayChecked = isChecked;            
			break;
		case R.id.rbtn_tuesday_repeat:
			tuesdayChecked = isChecked;	
			break;
		case R.id.rbtn_wednessday_repeat:
			wednesdayChecked = isChecked;
			break;
		case R.id.rbtn_thursday_repeat:
			thursdayChecked = isChecked;
			break;
		case R.id.rbtn_friday_repeat:
			fridayChecked = isChecked;
			break;
		case R.id.rbtn_saturday_repeat:
			saturdayChecked = isChecked;
			break;
						
		case R.id.rbtn_sunday_repeat:
			sundayChecked = isChecked;
			break;
			
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_repeat);
		// Assigned before initViews, which passes activityContext to dpToPx.
		activityContext = this;
		MyApplication.getInstance().currentContext = activityContext;	
		MyApplication.getInstance().getActivities().add(this);
		// Order matters: loadDayNames fills the arrays and repeatDays that initViews indexes, and
		// setListeners comes after both.
		loadDayNames();
		initViews();
		setListeners();
		
	}
	
	@Override
	protected void onDestroy()  {
	// Paired with setWakeLock(..., true) in onResume.
	MyApplication.getInstance().setWakeLock(activityContext, false);
	super.onDestroy();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		switch(keyCode)  {
		case KeyEvent.KEYCODE_BACK:
			try {
				// Leaves without syncing; alarmDays and the per-day fields keep whatever was
				// edited.
				finish();
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			}
			catch(Exception e)  {
				e.printStackTrace();
			}

			break;
		}
		// Back is consumed here; other keys get the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume()  {
		MyApplication.getInstance().setWakeLock(activityContext, true);
		// Restarts the 57 s idle timeout each time the screen comes back.
		scheduleTimeoutMessage();
		super.onResume();
	}
	
	@Override
	protected void onStop()  {		
		// The pending timeout is dropped now; startTimeoutIfNeeded decides 3 s later whether to
		// queue it again, for example when screenOff is set.
		messageHandler.removeMessages(1);
		new Handler().postDelayed(()->startTimeoutIfNeeded(), 3000);		
		super.onStop();
	}
	
	@Override
    public void onUserInteraction()  {
    	// Any touch or key restarts the idle countdown at 60 s.
    	messageHandler.removeMessages(1);
    	Message msg = messageHandler.obtainMessage(1);
    	messageHandler.sendMessageDelayed(msg, 60*1000);
    super.onUserInteraction();
    }

	
	@Override
	public void onClick(View v) {
		Message msg;
		switch(v.getId()) {
		case R.id.ibtn_back_repeat:
			// Same exit as the back key: no sync and no state reset.
			finish();
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			break;
			
		case R.id.rbtn_everyday_repeat:
			// True means the button was unchecked before this click: a radio click only ever
			// checks, so onCheckedChanged just set it true. False means it was already checked,
			// the toggle changed nothing, and the click clears everything.
			if(everydayChecked)  {
				for(int i=0;i<dayNames.length;i++) {
					repeatDays.set(i, dayNames[i]);
				}
				// alarmDays now refers to the same list as repeatDays.
				MyApplication.getInstance().alarmDays = repeatDays;
				MyApplication.getInstance().isEveryDay = true;
				MyApplication.getInstance().isOnlyAlarm = false;

				everydayRadio.setChecked(true);
				sundayRadio.setChecked(true);
				mondayRadio.setChecked(true);
				tuesdayRadio.setChecked(true);
				wednesdayRadio.setChecked(true);
				thursdayRadio.setChecked(true);
				fridayRadio.setChecked(true);
				saturdayRadio.setChecked(true);
				// The flags are written after the setChecked calls above, whose listener callbacks
				// would otherwise leave them true.
				everydayChecked = false;
				sundayChecked = false;
				mondayChecked = false;
				tuesdayChecked =false;
				wednesdayChecked=false;
				thursdayChecked =false;
				fridayChecked =false;
				saturdayChecked = false;

							
				
				// Only the alarm chosen by editingAlarm1 is written; the other alarm
				// keeps its earlier values.
				if(MyApplication.getInstance().editingAlarm1)  {
					MyApplication.getInstance().alarm1Day0 = 1;
					MyApplication.getInstance().alarm1Day1 = 1;
					MyApplication.getInstance().alarm1Day2 = 1;
					MyApplication.getInstance().alarm1Day3 = 1;
					MyApplication.getInstance().alarm1Day4 = 1;
					MyApplication.getInstance().alarm1Day5 = 1;
					MyApplication.getInstance().alarm1Day6 = 1;
					}
					else  {
						MyApplication.getInstance().alarm2Day0 = 1;
						MyApplication.getInstance().alarm2Day1 = 1;
						MyApplication.getInstance().alarm2Day2 = 1;
						MyApplication.getInstance().alarm2Day3 = 1;
						MyApplication.getInstance().alarm2Day4 = 1;
						MyApplication.getInstance().alarm2Day5 = 1;
						MyApplication.getInstance().alarm2Day6 = 1;
					} 

		            
			} else  {
				// Clearing every day nulls every slot, sets isOnlyAlarm and writes 0 to all seven
				// fields. This button posts no message 0.
				for(int i=0;i<dayNames.length;i++) {
					repeatDays.set(i,  null);
				}
				MyApplication.getInstance().isEveryDay = false;
				MyApplication.getInstance().isOnlyAlarm = true;
				MyApplication.getInstance().alarmDays = repeatDays;

				everydayRadio.setChecked(false);
				sundayRadio.setChecked(false);
				mondayRadio.setChecked(false);
				tuesdayRadio.setChecked(false);
				wednesdayRadio.setChecked(false);
				thursdayRadio.setChecked(false);
				fridayRadio.setChecked(false);
				saturdayRadio.setChecked(false);
				everydayChecked = true;
				sundayChecked = true;
				mondayChecked = true;
				tuesdayChecked =true;
				wednesdayChecked= true;
				thursdayChecked =true;
				fridayChecked =true;
				saturdayChecked = true;
				
				if(MyApplication.getInstance().editingAlarm1)  {
					MyApplication.getInstance().alarm1Day0 = 0;
					MyApplication.getInstance().alarm1Day1 = 0;
					MyApplication.getInstance().alarm1Day2 = 0;
					MyApplication.getInstance().alarm1Day3 = 0;
					MyApplication.getInstance().alarm1Day4 = 0;
					MyApplication.getInstance().alarm1Day5 = 0;
					MyApplication.getInstance().alarm1Day6 = 0;
					}
					else  {
						MyApplication.getInstance().alarm2Day0 = 0;
						MyApplication.getInstance().alarm2Day1 = 0;
						MyApplication.getInstance().alarm2Day2 = 0;
						MyApplication.getInstance().alarm2Day3 = 0;
						MyApplication.getInstance().alarm2Day4 = 0;
						MyApplication.getInstance().alarm2Day5 = 0;
						MyApplication.getInstance().alarm2Day6 = 0;
					} 
			}
			break;
		case R.id.rbtn_sunday_repeat:
			// Sunday uses slot 1 and Day0. Checking a day clears isOnlyAlarm but leaves isEveryDay
			// for message 0 to set once all seven days are on.
			if(sundayChecked)  {
				repeatDays.set(1, dayNames[1]);
				MyApplication.getInstance().alarmDays = repeatDays;
				MyApplication.getInstance().isOnlyAlarm = false;
				sundayRadio.setChecked(true);
				sundayChecked = false;
				
				if(MyApplication.getInstance().editingAlarm1)  {
					MyApplication.getInstance().alarm1Day0 = 1;
					}
					else  {
						MyApplication.getInstance().alarm2Day0 = 1;
					} 
	            // Posted rather than handled inline, so message 0 runs after this click finishes
	            // and reads the flags as left here.
	            msg = messageHandler.obtainMessage();
				msg.what = 0;
				messageHandler.sendMessage(msg);
	            
			} else  {
				// Unchecking any day also unchecks every day at once and sets its flag true, so
				// the next click on every day selects all of them.
				repeatDays.set(1, null);
				MyApplication.getInstance().alarmDays = repeatDays;
				MyApplication.getInstance().isEveryDay = false;
				sundayRadio.setChecked(false);
				everydayRadio.setChecked(false);
				everydayChecked = true;
				sundayChecked = true;
				
				if(MyApplication.getInstance().editingAlarm1)  {
					MyApplication.getInstance().alarm1Day0 = 0;
					}
					else  {
						MyApplication.getInstance().alarm2Day0 = 0;
					} 
	            msg = messageHandler.obtainMessage();
				msg.what = 0;
				messageHandler.sendMessage(msg);
			}
			break;
		
            
		// Monday: slot 2 and Day1. The days below follow the Sunday pattern.
		case R.id.rbtn_monday_repeat:
			if(mondayChecked)  {
				repeatDays.set(2,  dayNames[2]);
				MyApplication.getInstance().alarmDays = repeatDays;
				MyApplication.getInstance().isOnlyAlarm = false;
				mondayRadio.setChecked(true);
				mondayChecked = false;
				
				if(MyApplication.getInstance().editingAlarm1)  {
					MyApplication.getInstance().alarm1Day1 = 1;
					}
					else  {
						MyApplication.getInstance().alarm2Day1 = 1;
					} 
	            msg = messageHandler.obtainMessage();
				msg.what = 0;
				messageHandler.sendMessage(msg);
			} else  {
				repeatDays.set(2, null);
				MyApplication.getInstance().alarmDays = repeatDays;
				MyApplication.getInstance().isEveryDay = false;
				mondayRadio.setChecked(false);
				everydayRadio.setChecked(false);
				everydayChecked = true;
				mondayChecked = true;
				
				
				if(MyApplication.getInstance().editingAlarm1)  {
					MyApplication.getInstance().alarm1Day1 = 0;
					}
					else  {
						MyApplication.getInstance().alarm2Day1 = 0;
					} 
	            msg = messageHandler.obtainMessage();
				msg.what = 0;
				messageHandler.sendMessage(msg);

			}		
			break;
		// Tuesday: slot 3 and Day2.
		case R.id.rbtn_tuesday_repeat:
			if(tuesdayChecked)  {
				
				repeatDays.set(3, dayNames[3]);
				MyApplication.getInstance().alarmDays = repeatDays;
				MyApplication.getInstance().isOnlyAlarm = false;
				tuesdayRadio.setChecked(true);
				tuesdayChecked = false;
				
				if(MyApplication.getInstance().editingAlarm1)  {
					MyApplication.getInstance().alarm1Day2 = 1;
					}
					else  {
						MyApplication.getInstance().alarm2Day2 = 1;
					} 
	            msg = messageHandler.obtainMessage();
				msg.what = 0;
				messageHandler.sendMessage(msg);
			} else  {
				repeatDays.set(3, null);
				MyApplication.getInstance().alarmDays = repeatDays;
				MyApplication.getInstance().isEveryDay = false;
				tuesdayRadio.setChecked(false);
				everydayRadio.setChecked(false);
				everydayChecked = true;
				tuesdayChecked = true;
				
				if(MyApplication.getInstance().editingAlarm1)  {
					MyApplication.getInstance().alarm1Day2 = 0;
					}
					else  {
						MyApplication.getInstance().alarm2Day2 = 0;
					} 
	            msg = messageHandler.obtainMessage();
				msg.what = 0;
				messageHandler.sendMessage(msg);
				
			} 
			break;
		// Wednesday: slot 4 and Day3.
		case R.id.rbtn_wednessday_repeat:
			if(wednesdayChecked)  {
				
				repeatDays.set(4,  dayNames[4]);
				MyApplication.getInstance().alarmDays = repeatDays;
				MyApplication.getInstance().isOnlyAlarm = false;
				wednesdayRadio.setChecked(true);
				wednesdayChecked = false;
				
				if(MyApplication.getInstance().editingAlarm1)  {
					MyApplication.getInstance().alarm1Day3 = 1;
					}
					else  {
						MyApplication.getInstance().alarm2Day3 = 1;
					} 
	            msg = messageHandler.obtainMessage();
				msg.what = 0;
				messageHandler.sendMessage(msg);
			} else  {
				repeatDays.set(4, null);
				MyApplication.getInstance().alarmDays = repeatDays;
				MyApplication.getInstance().isEveryDay = false;
				wednesdayRadio.setChecked(false);
				everydayRadio.setChecked(false);
				everydayChecked = true;
				wednesdayChecked = true;
				
				if(MyApplication.getInstance().editingAlarm1)  {
					MyApplication.getInstance().alarm1Day3 = 0;
					}
					else  {
						MyApplication.getInstance().alarm2Day3 = 0;
					} 
	            msg = messageHandler.obtainMessage();
				msg.what = 0;
				messageHandler.sendMessage(msg);
				
			} 
			break;
		// Thursday: slot 5 and Day4.
		case R.id.rbtn_thursday_repeat:
			if(thursdayChecked)  {
				
				repeatDays.set(5, dayNames[5]);
				MyApplication.getInstance().alarmDays = repeatDays;
				MyApplication.getInstance().isOnlyAlarm = false;
				thursdayRadio.setChecked(true);
				thursdayChecked = false;
				
				if(MyApplication.getInstance().editingAlarm1)  {
					MyApplication.getInstance().alarm1Day4 = 1;
					}
					else  {
						MyApplication.getInstance().alarm2Day4 = 1;
					} 
	            msg = messageHandler.obtainMessage();
				msg.what = 0;
				messageHandler.sendMessage(msg);
			} else  {
				repeatDays.set(5,  null);
				MyApplication.getInstance().alarmDays = repeatDays;
				MyApplication.getInstance().isEveryDay = false;
				thursdayRadio.setChecked(false);
				everydayRadio.setChecked(false);
				everydayChecked = true;
				thursdayChecked = true;
				
				if(MyApplication.getInstance().editingAlarm1)  {
					MyApplication.getInstance().alarm1Day4 = 0;
					}
					else  {
						MyApplication.getInstance().alarm2Day4 = 0;
					} 
	            msg = messageHandler.obtainMessage();
				msg.what = 0;
				messageHandler.sendMessage(msg);
				
			} 
			break;
		// Friday: slot 6 and Day5.
		case R.id.rbtn_friday_repeat:
			if(fridayChecked)  {
				
				repeatDays.set(6,  dayNames[6]);
				MyApplication.getInstance().alarmDays = repeatDays;
				MyApplication.getInstance().isOnlyAlarm = false;
				fridayRadio.setChecked(true);
				fridayChecked = false;
				
				if(MyApplication.getInstance().editingAlarm1)  {
					MyApplication.getInstance().alarm1Day5 = 1;
					}
					else  {
						MyApplication.getInstance().alarm2Day5 = 1;
					} 
	            msg = messageHandler.obtainMessage();
				msg.what = 0;
				messageHandler.sendMessage(msg);
			} else  {
				repeatDays.set(6, null);
				MyApplication.getInstance().alarmDays = repeatDays;
				MyApplication.getInstance().isEveryDay = false;
				fridayRadio.setChecked(false);
				everydayRadio.setChecked(false);
				everydayChecked = true;
				fridayChecked = true;
				
				if(MyApplication.getInstance().editingAlarm1)  {
					MyApplication.getInstance().alarm1Day5 = 0;
					}
					else  {
						MyApplication.getInstance().alarm2Day5 = 0;
					} 
	            msg = messageHandler.obtainMessage();
				msg.what = 0;
				messageHandler.sendMessage(msg);
				
			} 
			break;
		// Saturday: slot 7 and Day6, the highest slot any day writes.
		case R.id.rbtn_saturday_repeat:
			if(saturdayChecked)  {
				
				repeatDays.set(7,  dayNames[7]);
				MyApplication.getInstance().alarmDays = repeatDays;
				MyApplication.getInstance().isOnlyAlarm = false;
				saturdayRadio.setChecked(true);
				saturdayChecked = false;
				
				if(MyApplication.getInstance().editingAlarm1)  {
					MyApplication.getInstance().alarm1Day6 = 1;
					}
					else  {
						MyApplication.getInstance().alarm2Day6 = 1;
					} 
	            msg = messageHandler.obtainMessage();
				msg.what = 0;
				messageHandler.sendMessage(msg);
			} else  {
				// Example: all seven days and every day are on, and Saturday is clicked. The
				// toggle leaves it checked, so saturdayChecked is still false and this branch
				// clears slot 7, Day6 and the every-day button. Message 0 then finds the flags
				// mixed and changes nothing further.
				repeatDays.set(7,  null);
				MyApplication.getInstance().alarmDays = repeatDays;
				MyApplication.getInstance().isEveryDay = false;
				saturdayRadio.setChecked(false);
				everydayRadio.setChecked(false);
				everydayChecked = true;
				saturdayChecked = true;
				
				if(MyApplication.getInstance().editingAlarm1)  {
					MyApplication.getInstance().alarm1Day6 = 0;
					}
					else  {
						MyApplication.getInstance().alarm2Day6 = 0;
					} 
	            msg = messageHandler.obtainMessage();
				msg.what = 0;
				messageHandler.sendMessage(msg);
				
			} 
			break;
		}
	}
}
