/*
 * Runs the setup screen for a newly found Bluetooth clock. The user enters a name and a password
 * twice, and saving sends them to the device. On success the code syncs the time, reading the
 * device's time zone first for type 2. It then stores the device, sends cached weather if there is
 * any, and ends with a success message and a prompt to pair another device or go to the main
 * screen. Each Bluetooth step sets busy and starts a 5 s watchdog, and a reply clears both. If the
 * watchdog fires while busy is still set, it drops the link and leaves the screen. A separate idle
 * message returns to pairing after a period with no user input.
 */
package com.syveria.bluclock.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;
import com.syveria.bluclock.bluetoothTool.BluetoothLeController;
import com.syveria.bluclock.customView.MaxByteLengthEditText;

import app.weather.model.CurrentWeather;
import bluetooth.device.DeviceListenerRegistry;
import bluetooth.device.DeviceManager;
import util.Logger;
import util.WeatherTool;

import java.util.Timer;
import java.util.TimerTask;

public class NewdeciveActivity extends BaseActivity implements TextWatcher{
    /**
     * Holds this activity, set in onCreate. The many casts to Activity rely on that, so it must be
     * set before any listener or timer can fire.
     */
    private Context context;
    private String blueName;
    /**
     * Taken from the "type" extra. It is stored on the saved device, and the value 2 makes the
     * save path read the device's time zone before syncing the time.
     */
    private int type;
    private ImageButton backBt,deleteBt,ibtPassword1,ibtPassword2;
    private Button saveBt;
    private MaxByteLengthEditText etName;
    private EditText etPassword1,etPassword2;
    private TextView tipsView;


    //a barrier
    protected boolean busy;
    /**
     * Loading dialog created on each save attempt. dismissLoadingDialog nulls it, so a later
     * dismiss does nothing until the next save.
     */
    protected Dialog progressDialog;
    /**
     * Both dialogs are nulled when dismissed. A new show replaces the reference, so only the
     * latest of each kind can be closed through these fields.
     */
    private AlertDialog toastDialog,OkayToAbandonDialog;
    /**
     * The one live watchdog Timer. startTimeout cancels any earlier one before making a new one,
     * so two watchdogs never run at once.
     */
    private Timer timer;


    //ui-handler
    private Handler tvHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 1 is the idle message. onUserInteraction posts it with a 60 s delay and
            // startBackgroundTimer with a 57 s delay. When it arrives, a connected device first
            // gets syncSuccess under the watchdog; without a connection the screen goes straight
            // back to pairing.
            if (msg.what == 1) {
                if (BluetoothLeController.getInstance().connected) {
                    busy = true;
                    // With returnToPairing set, a watchdog timeout during this sync also ends on
                    // the pairing screen rather than staying here.
                    MyApplication.getInstance().returnToPairing = true;
                    startTimeout();

                    BluetoothLeController.getInstance().syncSuccess(status -> {
                        // Only status 0 moves on. Any other status leaves busy set, so 5 s later
                        // the watchdog disconnects and, because returnToPairing is true, returns
                        // to pairing anyway.
                        if(status == (byte) 0) {
                            busy = false;
                            cancelTimer();
                            PairingActivity.refreshEnabled = true;
                            // Navigation is posted with runOnUiThread, so it runs on the main
                            // thread whichever thread delivers the status.
                            runOnUiThread(() -> {
                                Intent intent = new Intent(context, PairingActivity.class);
                                ((Activity) context).startActivity(intent);
                                NewdeciveActivity.this.finish();
                                ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);

                            });
                        }
                    }, null);
                }else {
                    Intent intent = new Intent(context, PairingActivity.class);
                    ((Activity)context).startActivity(intent);
                    NewdeciveActivity.this.finish();
                    ((Activity)context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                }
            }

            // Returning false lets the Handler's own handleMessage run as well. This Handler does
            // not override it, so nothing more happens.
            return false;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newdecive);

        // The starting intent must carry extras. getExtras returns null without them, and this
        // line would then throw.
        blueName = getIntent().getExtras().getString("bluename");
        type = getIntent().getExtras().getInt("type");

        context = this;
        // Clearing showNewDevicePrompt keeps a watchdog timeout from opening the new-device prompt
        // while the user is still filling in the form.
        MyApplication.getInstance().getActivities().add(this);
        MyApplication.getInstance().showNewDevicePrompt = false;
        // onToastOk later reads currentContext to play the exit animation, so it must point at
        // this screen.
        MyApplication.getInstance().currentContext = context;

        //1.initId
        initView();

        //2.click listeners
        addListener();

    }


    @Override
    protected void onDestroy() {
        // Closes the loading dialog so it does not outlive the window, and releases the wake lock
        // taken in onResume.
        dismissLoadingDialog();
        MyApplication.getInstance().setWakeLock(context, false);
        super.onDestroy();
    }

    // 监听返回按钮事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                    // Yes on this dialog runs onAbandonYes, which syncs if connected and leaves
                    // for PairingActivity. No only closes the dialog.
                    showConfirmDialog(context,getResources().getString(R.string.tip_abandon_old),getResources().getString(R.string.toast_yes),getResources().getString(R.string.toast_no), PairingActivity.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Back is consumed, so it never closes the screen directly and always goes through the
            // confirm dialog.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    @Override
    protected void onResume() {
        // Keeps the screen awake while visible and arms the idle message for 57 s. Any user input
        // then resets it to 60 s.
        MyApplication.getInstance().setWakeLock(context, true);
        startBackgroundTimer();
        super.onResume();
    }


    @Override
    protected void onStop() {
        // Drops the pending idle message when the screen stops. The delayed check below decides
        // whether to re-arm it.
        tvHandler.removeMessages(1);

        // After 3 seconds, the idle timer is re-armed if the screen is locked or the app went to
        // the background, so an unattended setup still ends; not once this screen is finishing.
        new Handler().postDelayed(() -> {
            if (!isFinishing() && (MyApplication.getInstance().screenOff || WeatherTool.isAppInBackground(context)))
                startBackgroundTimer();
        }, 3000);
        super.onStop();
    }


    @Override
    public void onUserInteraction() {
        // Every touch or key press restarts the countdown. removeMessages keeps at most one idle
        // message pending, so an active user never reaches it.
        tvHandler.removeMessages(1);
        Message msg = tvHandler.obtainMessage(1);
        tvHandler.sendMessageDelayed(msg, 60000L);

        super.onUserInteraction();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the activity itself, outside any view that consumed it, hides the
        // keyboard for all three fields. This happens only while some view has focus and is
        // attached to a window.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.getCurrentFocus() != null) {
                if (this.getCurrentFocus().getWindowToken() != null) {
                    try {
                        WeatherTool.hideKeyboard(context, etName);
                        WeatherTool.hideKeyboard(context, etPassword1);
                        WeatherTool.hideKeyboard(context, etPassword2);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Logger.log("NewdeciveActivity", "onTextChanged");
        // Shows the tip only while the first password field holds exactly the preset value from
        // initView, so any edit hides it. Only etPassword1 has this watcher, so the second field
        // never changes the tip.
        if (!TextUtils.isEmpty(s.toString()) && s.toString().equals("123456")) {
            tipsView.setVisibility(View.VISIBLE);
        } else {
            tipsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }


//---------------------------------------------------------------------------------//





    private void initView() {
        LinearLayout llBar =(LinearLayout) findViewById(R.id.bar_newdevice);
        TextView titleName = (TextView) findViewById(R.id.tv_title_newdevice);
        // Draws the device name in simulated bold through the text paint, without changing the
        // typeface.
        titleName.getPaint().setFakeBoldText(true);
        titleName.setText(blueName);

        // Replaces the bar's layout params from XML with full width, wrap height and a 30 dp top
        // margin, converted to pixels for this screen.
        LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params0.topMargin = WeatherTool.dpToPx(context, 30);
        llBar.setLayoutParams(params0);

        //--------------------------------------------------------------//
        String nextName = DeviceManager.buildNextName(DeviceManager.getInstance().getDevices());

        backBt = (ImageButton) findViewById(R.id.ibtn_back_newdevice);
        saveBt = (Button) findViewById(R.id.btn_save_newdevice);
        deleteBt = (ImageButton) findViewById(R.id.ibt_delete_newdevice);
        ibtPassword1= (ImageButton)findViewById(R.id.ibtn_pwd1_newdevice);
        ibtPassword2 = (ImageButton)findViewById(R.id.ibtn_pwd2_newdevice);

        etName = (MaxByteLengthEditText) findViewById(R.id.et_name_newdevice);
        // The name field starts with a name built from the devices already stored. Both password
        // fields start with the same 6-character preset, so saving without edits passes the match
        // check and the 4 to 6 length check.
        etName.setText(nextName);
        etPassword1 = (EditText) findViewById(R.id.et_pwd1_newdevcie);
        // Setting this text before addListener registers the watcher means onTextChanged does not
        // run for the preset. The tip's first state therefore comes from the layout.
        etPassword1.setText("123456");
        etPassword2 = (EditText) findViewById(R.id.et_pwd2_newdevice);
        etPassword2.setText("123456");
        tipsView = (TextView) findViewById(R.id.tips_tv_newdevice);

    }


    private void addListener() {
        // Only the first password field drives the default-password tip.
        etPassword1.addTextChangedListener(this);

        // Each clear button empties only its own field. Clearing all three lets the back button
        // leave without the confirm dialog.
        deleteBt.setOnClickListener(view -> {
            etName.setText("");
        });

        ibtPassword1.setOnClickListener(view -> {
            etPassword1.setText("");
        });

        ibtPassword2.setOnClickListener(view -> {
            etPassword2.setText("");
        });



        // The on-screen back button goes through onResetClick. The hardware back key always shows
        // the confirm dialog instead.
        backBt.setOnClickListener(v -> {
            onResetClick(v);
        });

        saveBt.setOnClickListener(v -> {
            onSaveClick(v);
        });


        // Gives onDisconnected to DeviceListenerRegistry as its listener. When called, it stops
        // any pending step and shows the disconnect notice.
        DeviceListenerRegistry.getInstance().setListener(this::onDisconnected);
    }


    private void onResetClick(View v) {
        String name = etName.getText().toString();
        String password1 = etPassword1.getText().toString();
        String password2 = etPassword2.getText().toString();

        // Set before either branch, so a watchdog timeout during the sync below, or after the
        // confirm dialog, ends on the pairing screen.
        MyApplication.getInstance().returnToPairing = true;
    
        // For example, a user who emptied all three fields with the clear buttons leaves at once.
        // A single character left in any field brings up the confirm dialog instead.
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(password1) && TextUtils.isEmpty(password2)) {
            if (BluetoothLeController.getInstance().connected) {
                busy = true;
                startTimeout();
                BluetoothLeController.getInstance().syncSuccess(status -> {
                    if(status == (byte) 0) {
                        busy = false;
                        cancelTimer();
                        // setState(0) and the navigation run only on status 0. Any other status
                        // leaves busy set for the watchdog to handle.
                        MyApplication.getInstance().setState(0);
                        runOnUiThread(() -> {
                            context.startActivity(new Intent(context,PairingActivity.class));
                            ((Activity)context).finish();
                            ((Activity)context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                            PairingActivity.refreshEnabled = true;
                        });
                    }
                }, null);
            } else {
    
                // Without a connection there is nothing to sync, so the screen leaves at once.
                context.startActivity(new Intent(context,PairingActivity.class));
                ((Activity) context).finish();
                ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                PairingActivity.refreshEnabled = true;

            }
        }else {
            String message = getResources().getString(R.string.tip_abandon_old);
            String Yes = getResources().getString(R.string.toast_yes);
            String no = getResources().getString(R.string.toast_no);
            showConfirmDialog(context, message,Yes,no, PairingActivity.class);
        }


    }



    private void onSaveClick(View v) {
        MyApplication.getInstance().showNewDevicePrompt = false;
        // The loading dialog is shown before validation. Each failed check below must dismiss it
        // before showing its message and returning.
        progressDialog = WeatherTool.createLoadingDialog(context);
        progressDialog.show();


        // a name of only spaces counts as empty
        StringBuffer stringBuffer = new StringBuffer();
        // Builds a run of spaces as long as the name and compares the two. For example, three
        // spaces match and fail the check, " a" does not match, and a tab is not treated as a
        // space.
        for (int i = 0; i < etName.getText().toString().length(); i++) {
            stringBuffer.append(" ");
        }
        boolean isName = etName.getText().toString().equals(stringBuffer.toString());
        int nameLength = etName.getText().toString().length();

        if (nameLength == 0 || isName) {
            dismissLoadingDialog();
            String message = getResources().getString(R.string.toast_name_setup);
            String ok = getResources().getString(R.string.toast_ok);;
            WeatherTool.showInfoDialog(context, message, ok);
            return;
        }

        // The two entries must match exactly, case and trailing spaces included.
        if (!etPassword1.getText().toString().equals(etPassword2.getText().toString())) {
            dismissLoadingDialog();
            String message = getResources().getString(R.string.toast_pwd1_setup);
            String ok = getResources().getString(R.string.toast_ok);;
            WeatherTool.showInfoDialog(context, message, ok);
            return;
        }

        int pwdLength = etPassword1.getText().toString().length();
        // Accepts lengths 4 to 6. For example, "123" (3) and "1234567" (7) are rejected, while
        // "1234" and the 6-character preset pass. The device copy is later padded to 6 in
        // padPassword.
        if (!(pwdLength > 3 && pwdLength < 7)) {
            dismissLoadingDialog();
            String message = getResources().getString(R.string.toast_pwd_setup);
            String ok = getResources().getString(R.string.toast_ok);;
            WeatherTool.showInfoDialog(context, message, ok);
            return;
        }


        // Here connected serves as the flag for a live connection; without one, the link is torn
        // down and the user goes back to pairing.
        if(BluetoothLeController.getInstance().connected) {

            // busy and the watchdog are set before sending, so if no reply comes within 5 s the
            // timeout path disconnects and closes the loading dialog. The click already runs on
            // the main thread, so runOnUiThread runs sendSaveSetup at once.
            busy = true;
            startTimeout();
            runOnUiThread(() -> {
                    sendSaveSetup();
             });

        }else{
            // Without a connection, the saved values are dropped. The link is closed, connected is
            // cleared, and the user goes back to pairing.
            Logger.log("xinshebei", "gattcallback==null");
            dismissLoadingDialog();
            BluetoothLeController.getInstance().disconnect();
            BluetoothLeController.getInstance().connected = false;
            context.startActivity(new Intent(context,PairingActivity.class));
            finish();
            ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }


    }


    private void sendSaveSetup() {

        // Sends the name and password packed by WeatherTool.packNames in a single command, using
        // the field values at the moment of the call. Status 0 continues 350 ms later on a Timer
        // thread; any other status reports a save failure.
        BluetoothLeController.getInstance().sendChangePassword(status -> {
            // Any reply ends the wait, so busy and the watchdog are cleared before the status is
            // checked. A failure then does not also trigger the timeout path.
            busy = false;
            cancelTimer();
            if (status == (byte) 0) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Type 2 reads the device settings first, which decide the time zone sent in
                        // sendTime.
                        if (type == 2) {
                            requestTimeZone();
                        } else {
                            sendTime(null);
                        }
                    }
                }, 350L);

            } else runOnUiThread(() -> {
                dismissLoadingDialog();
                String message = getResources().getString(R.string.toast_save_setup);
                String ok = getResources().getString(R.string.toast_ok);
                WeatherTool.showInfoDialog(context, message, ok);
            });
        }, WeatherTool.packNames(etName.getText().toString(), etPassword1.getText().toString()), null);

    }

    private void onDisconnected() {
        // Stops whatever step was waiting, closes the loading and confirm dialogs, and shows a
        // notice whose OK button leads back to pairing.
        busy = false;
        cancelTimer();
        dismissLoadingDialog();
        dimissSendAbandon();
        String message = getResources().getString(R.string.toast_disconnect_setup);
        String ok = getResources().getString(R.string.toast_ok);
        showToast(context, message, ok);
    }

    private void onToastOk(View v) {
        dismissToast();
        // Uses the application's currentContext, set in onCreate to this screen, for the exit
        // animation.
        startActivity(new Intent(MyApplication.getInstance().currentContext, PairingActivity.class));
        finish();
        ((Activity) MyApplication.getInstance().currentContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }


    // abandon
    private void onAbandonYes(Context context,Class<?> cls , View v) {
        // busy is not set here. When this watchdog fires it only cancels itself, unless an earlier
        // step left busy true.
        if(BluetoothLeController.getInstance().connected) {
            MyApplication.getInstance().returnToPairing = true;
            startTimeout();
            BluetoothLeController.getInstance().syncSuccess(status -> {
                if (status == (byte) 0) {
                    PairingActivity.refreshEnabled = true;
                    MyApplication.getInstance().setState(0);
                }
            }, null);
        }
        // Closes the dialog and leaves for cls at once, whether or not a sync was sent and before
        // any reply. The sync callback can run after this screen has finished.
        dimissSendAbandon();
        Activity activity = (Activity)context;
        activity.startActivity(new Intent(context,cls));
        activity.finish();
        activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    
    
    }

    private void onAbandonNo(View v) {
        // No only closes the dialog and stays on this screen with the fields unchanged.
        dimissSendAbandon();
    }


    private void showNewDeviceDialog() {

        // Full-screen dialog with a transparent background, so the layout's own card is all that
        // shows. The two buttons use the same layout as the confirm dialog.
        View view = View.inflate(context, R.layout.toast1, null);
        final AlertDialog dialog2 = new AlertDialog.Builder(context).create();
        dialog2.show();
        Window window2 = dialog2.getWindow();
        window2.setLayout(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        window2.setGravity(Gravity.CENTER);
        window2.setBackgroundDrawableResource(android.R.color.transparent);

        window2.setContentView(view);
        Button yes = (Button) window2.findViewById(R.id.bt_yes_toast1);
        Button no = (Button) window2.findViewById(R.id.bt_no_toast1);
        TextView tv_toast = (TextView) window2.findViewById(R.id.tv_toast1);
        tv_toast.setText(getResources().getString(R.string.toast_newdevice));
        yes.setText(getResources().getString(R.string.toast_yes));
        no.setText(getResources().getString(R.string.toast_no));

        // Marks the screen busy while the prompt is up. No watchdog is started here, so this value
        // only matters to a watchdog that is already running.
        busy = true;
        yes.setOnClickListener(v -> { // -> 配对
            if (null != dialog2 && dialog2.isShowing())
                dialog2.dismiss();
            Intent intent = new Intent(context, PairingActivity.class);
            context.startActivity(intent);
            NewdeciveActivity.this.finish();
            ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        });

        no.setOnClickListener(v -> {  // 回到主界面
            if (null != dialog2 && dialog2.isShowing())
                dialog2.dismiss();
            Intent intent = new Intent(context, MainActivity.class);
            ((Activity) context).startActivity(intent);
            NewdeciveActivity.this.finish();
            ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            // Set after the main screen is started. The flag is read elsewhere to bring that
            // screen to its weather view.
            MyApplication.getInstance().returnToWeather = true;
        });

    }

//-------------------------------------------Send to BLE-----------------------------------//


    private void requestTimeZone() {
        // Starts the watchdog before the read. onTimeZoneReceived clears it when the reply
        // arrives.
        busy = true;
        startTimeout();
        BluetoothLeController.getInstance().syncReadTimeZone(info -> onTimeZoneReceived(info));
    }



    private void onTimeZoneReceived(byte[] info) {
        busy = false;
        cancelTimer();

        // Bit 0 of info[3] gives the mode and bit 1 the flag. The city index takes its low 8 bits
        // from info[4] and bits 8 to 11 from the low nibble of info[5]. For example, info[4] =
        // 0x2A and info[5] = 0x01 give 0x12A = 298. The reply must hold at least 6 bytes.
        MyApplication.getInstance().timeZoneMode = info[3] & 0x01;
        MyApplication.getInstance().timeZoneFlag = (info[3] >> 1) & 0x01;
        MyApplication.getInstance().timeZoneCityIndex = ((info[4] & 0xFF) | ((info[5] << 8) & 0x0F00));

        // second go sync-Time
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // Mode 0 sends the zone name stored at the device's city index. Any other mode
                // sends no zone. For example, with 10 zones an index of 12 is reset to 0 first.
                if (MyApplication.getInstance().timeZoneMode == 0) {
                    // An index past the end of cityTimeZones falls back to 0. An empty list still
                    // fails on the get below.
                    if (MyApplication.getInstance().timeZoneCityIndex > MyApplication.getInstance().cityTimeZones.size() - 1)
                        MyApplication.getInstance().timeZoneCityIndex = 0;
                    sendTime(MyApplication.getInstance().cityTimeZones.get(MyApplication.getInstance().timeZoneCityIndex));

                } else {
                    sendTime(null);
                }
            }
        }, 200L);

    }


    // sync-Time
    private void sendTime(String timeZone) {
        // Sets busy and a fresh watchdog before syncing. The status goes to onSetupResult, which
        // clears them.
        busy = true;
        startTimeout();
        // A null time zone passes no zone from the list to syncTime.
        BluetoothLeController.getInstance().syncTime(status -> onSetupResult(status), null, timeZone);
    }


    private void onSetupResult(byte status) {
        busy = false;
        cancelTimer();
        // On a non-zero status nothing is saved; the loading dialog closes and the save failure
        // is reported.
        if (status != (byte) 0) {
            runOnUiThread(() -> { dismissLoadingDialog(); WeatherTool.showInfoDialog(context, getResources().getString(R.string.toast_save_setup), getResources().getString(R.string.toast_ok)); });
            return;
        }

        // The device record is written on a new thread, and 350 ms after that the weather and
        // success sequence starts.
        new Thread() {
            @Override
            public void run() {

                // Stores the password padded to 6 characters. For example, "1234" becomes "1234"
                // followed by two zero characters.
                String password2 = padPassword(etPassword2.getText().toString());
                // The values are written to the application's currentPairingDevice before
                // addDevice. The name is taken as typed, with leading and trailing spaces kept.
                MyApplication.getInstance().currentPairingDevice.setPassword(password2);
                MyApplication.getInstance().currentPairingDevice.setType(type);
                MyApplication.getInstance().currentPairingDevice.setError(0);
                MyApplication.getInstance().currentPairingDevice.setName(etName.getText().toString());
                DeviceManager.getInstance().addDevice(MyApplication.getInstance().currentPairingDevice);

                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {

                        runSetupSequence();

                    }
                }, 350L);
            }
        }.start();
    }



    private void runSetupSequence() {
        busy = true;
        // This busy flag and watchdog cover the delay before the first command. Each later step
        // clears them and sets them again.
        startTimeout();

        // Without both "current" and "forecast" in the cache, no weather is sent. Only the success
        // message goes out, and the prompt follows whatever status comes back.
        if (MyApplication.getInstance().weatherCache == null || MyApplication.getInstance().weatherCache.get("current") == null || MyApplication.getInstance().weatherCache.get("forecast") == null) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    busy = true;
                    startTimeout();

                    BluetoothLeController.getInstance().syncSuccess(status -> {
                        // As on the weather path, the pairing list may refresh again.
                        PairingActivity.refreshEnabled = true;
                        runOnUiThread(() -> {
                            busy = false;
                            cancelTimer();
                            dismissLoadingDialog();
                            showNewDeviceDialog();
                        });
                    }, null);
                }
            }, 350L);

        } else {
            // could send weather immediately.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // Pressure and sunrise/sunset text come from the "weather" preferences. Either
                    // may be null, and both are passed as they are to buildCurrentWeatherBytes.
                    SharedPreferences prefs1 = context.getSharedPreferences("weather", Context.MODE_PRIVATE);
                    String pressure = prefs1.getString("pressure", null);
                    String SunRiseAndSet = prefs1.getString("rise", null);

                    // Chain: current weather, 200 ms, forecast, 200 ms, last update time, 350 ms,
                    // success, then the prompt. A non-zero status stops the chain with busy still
                    // set, so the watchdog disconnects 5 s later and closes the loading dialog.
                    BluetoothLeController.getInstance().syncCurrentWeather(status -> {
                        if (status == (byte) 0) {
                            busy = false;
                            cancelTimer();
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    busy = true;
                                    startTimeout();

                                    // FORECAST
                                    BluetoothLeController.getInstance().syncForecast(status -> {
                                        if (status == (byte) 0) {
                                            busy = false;
                                            cancelTimer();
                                            new Timer().schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    busy = true;
                                                    startTimeout();

                                                    // The device gets the cached observation time,
                                                    // parsed and encoded as bytes, not the current time.
                                                    String lastTime = ((CurrentWeather) MyApplication.getInstance().weatherCache.get("current")).getLastTime();
                                                    byte[] bs = WeatherTool.encodeDateTime(WeatherTool.parseDateTime(lastTime));
                                                    BluetoothLeController.getInstance().syncLastUpdateTime(bs, status -> {
                                                        // Both 0 and 1 let the chain continue at this step
                                                        // only. Any other status stops it.
                                                        if (status == (byte) 0 || status == (byte) 1) {
                                                            busy = false;
                                                            cancelTimer();
                                                            new Timer().schedule(new TimerTask() {
                                                                @Override
                                                                public void run() {

                                                                    busy = true;
                                                                    startTimeout();

                                                                    // The status of the final success message is
                                                                    // ignored, so the prompt always follows.
                                                                    BluetoothLeController.getInstance().syncSuccess(status -> {
                                                                        busy = false;
                                                                        cancelTimer();

                                                                        PairingActivity.refreshEnabled = true;
                                                                        MyApplication.getInstance().setState(0);
                                                                        runOnUiThread(() -> {
                                                                            dismissLoadingDialog();
                                                                            showNewDeviceDialog();
                                                                            // Of the two paths, only the weather path clears
                                                                            // setupRunning.
                                                                            MyApplication.getInstance().setupRunning = false;
                                                                        });


                                                                    }, null);

                                                                }
                                                            }, 350L);
                                                        }

                                                    }, null);

                                                }
                                            }, 200L);
                                        }
                                    }, WeatherTool.buildForecastBytes(MyApplication.getInstance().weatherCache), null);
                                }
                            }, 200L);
                        }
                    }, WeatherTool.buildCurrentWeatherBytes(MyApplication.getInstance().weatherCache, pressure, SunRiseAndSet), null);
                }
            }, 200L);

        }

    }





    //--------------------------------- Toast--DIALOG------------------------------//

    // Toast-Dialog
    private void showToast(Context context, String content, String name) {
        // Closes any earlier notice first, so at most one is tracked. Nothing is shown once the
        // screen is finishing.
        dismissToast();
        if (NewdeciveActivity.this.isFinishing())
            return;
        View view = View.inflate(context, R.layout.toast, null);
        toastDialog = new AlertDialog.Builder(context).create();
        toastDialog.show();

        Window window = toastDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setContentView(view);

        Button btOk = (Button) window.findViewById(R.id.bt_ok);
        TextView message = (TextView) window.findViewById(R.id.tv_toast);
        message.setText(content);
        btOk.setText(name);
        // OK leaves for the pairing screen, so this notice always ends the setup.
        btOk.setOnClickListener(v -> onToastOk(v));
    }


    private <T> void showConfirmDialog(Context context,String content,String yes,String no,Class<T> cls) {
        // A null or finishing context shows nothing. Otherwise each call builds a new dialog and
        // replaces the stored reference.
        if(context == null || ((Activity)context).isFinishing()){
            return;
        }
    
    
        View view = View.inflate(context, R.layout.toast1, null);
        OkayToAbandonDialog = new AlertDialog.Builder(context).create();
        OkayToAbandonDialog.show();
    
        Window window2 = OkayToAbandonDialog.getWindow();
        window2.setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        window2.setGravity(Gravity.CENTER);
        window2.setBackgroundDrawableResource(android.R.color.transparent);
    
        window2.setContentView(view);
        Button yesButton = (Button) window2.findViewById(R.id.bt_yes_toast1);
        Button noButton = (Button) window2.findViewById(R.id.bt_no_toast1);
        TextView messageView = (TextView) window2.findViewById(R.id.tv_toast1);
        messageView.setText(content);
        yesButton.setText(yes);
        noButton.setText(no);
    
        // to the pariringActivity
        yesButton.setOnClickListener(v -> onAbandonYes(context, cls, v));
    
        // back the self page
        noButton.setOnClickListener(v -> onAbandonNo(v));
    
    }
    




    //-------------onDestroy()---dimiss-------------------------//
    private void dismissLoadingDialog() {
        // Only a dialog that is showing is dismissed and nulled. A reference to one that is not
        // showing is kept.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    private void dimissSendAbandon() {
        if (OkayToAbandonDialog != null && OkayToAbandonDialog.isShowing()) {
            OkayToAbandonDialog.dismiss();
            OkayToAbandonDialog = null;
        }
    
    }


    private void dismissToast() {
        if (toastDialog != null && toastDialog.isShowing()) {
            toastDialog.dismiss();
            toastDialog = null;
        }
    }




//--------------------------------TimerTask----------------------------------//



    protected void startTimeout() {
        // Cancelling first means each Bluetooth step restarts the full 5 s window rather than
        // sharing an older deadline.
        cancelTimer();

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A step that finished in time has cleared busy, so the watchdog only cancels
                // itself.
                if (!busy) {
                    cancelTimer();
                    return;
                }

                // busy is cleared before the UI work, so a reply arriving late does not run this
                // path again.
                busy = false;
                ((Activity) context).runOnUiThread(() -> {
                    // Drops the link only if a GATT connection exists, then marks connected false
                    // so other screens know the link is down.
                    if(BluetoothLeController.getInstance().gatt != null) {
                        BluetoothLeController.getInstance().disconnect();
                        BluetoothLeController.getInstance().connected = false;
                    }

                    dismissLoadingDialog();
                    PairingActivity.refreshEnabled = true;

                    // On a timeout the new-device prompt appears only if showNewDevicePrompt is
                    // set. onCreate and onSaveClick both clear it.
                    if (MyApplication.getInstance().showNewDevicePrompt){
                        showNewDeviceDialog();
                    }

                    // Screens that set returnToPairing go back to pairing. Otherwise the user
                    // stays here with the link closed.
                    if (MyApplication.getInstance().returnToPairing) {
                        ((Activity)context).startActivity(new Intent(context,PairingActivity.class));
                        NewdeciveActivity.this.finish();
                        ((Activity)context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);

                    }
                });
            }
        }, 5000);
    }

    private void startBackgroundTimer() {
        tvHandler.removeMessages(1);
        Message msg = tvHandler.obtainMessage(1);
        // Set 3 s shorter than the 60 s of onUserInteraction. This is the delay used when the
        // screen resumes or is found locked or in the background after stopping.
        tvHandler.sendMessageDelayed(msg, 57000L);
    }

    private void cancelTimer() {
        if (timer != null) {
            // Timer.cancel drops tasks that have not run yet but does not stop one that is already
            // running. Nulling the field lets startTimeout tell that no watchdog is pending.
            timer.cancel();
            timer = null;
        }
    }


    // pads with zero characters up to 6 characters
    private String padPassword(String s) {
        StringBuilder padded = new StringBuilder();
        int b = 0x00;
        padded.append(s);
        // Appends one zero character per missing position. For example, "12345" gains one and
        // "123456" gains none. An input longer than 6 is returned as it is.
        for (int i = 0; i < 6 - s.length(); i++) {
            padded.append(new String(new byte[]{(byte) b}));
        }
        return padded.toString();
    }






}
