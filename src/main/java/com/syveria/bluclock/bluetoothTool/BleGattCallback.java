/*
 * Runs a Bluetooth LE session with the clock once a connection is up. On connect it starts service
 * discovery and finds the reply characteristic. It then turns on notifications by writing that
 * characteristic's config descriptor on a retry timer. When the write succeeds it sends the first
 * command frame and arms a response timeout. Replies arrive as notifications and go to the
 * controller's callbacks according to their second byte. Listener calls, adapter restarts and
 * disconnects are posted as handler messages to the main looper, and the controller's gatt,
 * connected flag and failureCount are shared state read and written directly here.
 */
package com.syveria.bluclock.bluetoothTool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.syveria.bluclock.MyApplication;

import bluetooth.protocol.BleUuids;
import bluetooth.protocol.ErrorLogger;
import bluetooth.protocol.FrameBuilder;
import util.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives the GATT callbacks for the connection held by BluetoothLeController. It turns them into
 * handler messages and listener calls. The shared timer field holds whichever timer is active:
 * either the notification retry timer or the response timeout.
 */
public class BleGattCallback extends BluetoothGattCallback {

    /**
     * Owner of the gatt, adapter, flags, failure counter and reply callbacks; this class mutates
     * those fields directly rather than through methods.
     */
    BluetoothLeController connection;
    public BleGattCallback(BluetoothLeController connection){
         this.connection = connection;
    }
    /**
     * Closes the controller's stored gatt and nulls the field, so later calls such as
     * enableNotification and disconnectGatt see null and return early.
     */
    private void releaseGatt(){
        if(connection.gatt == null){
            return ;
        }
        connection.gatt.close();
        connection.gatt = null;
    }
    /**
     * Closes only the instance passed to a callback and leaves the controller's field alone.
     */
    private void closeGatt(BluetoothGatt gatt){
        if(gatt == null){
            return ;
        }
        gatt.close();
    }

    /**
     * Cancels the connect timeout first, so it cannot fire after a disconnect that was asked for
     * on purpose. With no adapter or GATT there is nothing to disconnect, and only the connected
     * flag is cleared.
     */
    private void disconnectGatt(){
        Log.e("MyGattCallback", "上位机调用disconnect()断线");
        connection.cancelConnectTimeout();
        if (BluetoothLeController.adapter == null || connection.gatt == null) {
            Logger.debug("MyGattCallback", "BluetoothAdapter not initialized"+";mBluetoothGatt == null?" + (connection.gatt == null));
            connection.connected = false;
            return;
        }
         // The connected flag is not cleared on this path; cleanup waits for
         // onConnectionStateChange to report the disconnect and call resetState.
         connection.gatt.disconnect();

    }

    /**
     * cancelTimer also zeroes retryCount and waitingForNotify, so a retry task that is still
     * queued stops at its next tick.
     */
    private void resetState(){
        releaseGatt();
        connection.connected = false;
        connection.connectTimeoutArmed = false;
        Logger.info("MyGattCallback", "false after close()");
        cancelTimer();
    }
    /**
     * Fires once after 6000 ms. notifyEnabled is cleared only by the 0x01 reply in
     * onCharacteristicChanged. If it is still true, the device never answered the first frame: the
     * timeout is recorded, a disconnect is posted and a new scan starts. Otherwise the timer is
     * cleared.
     */
    private void startResponseTimeout(){
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (MyApplication.getInstance().notifyEnabled) {
                    MyApplication.getInstance().responseTimedOut = true;
                    sendMessage(130, 0);
                    connection.startScan();
                    Logger.info("MyGattCallback","发送指令后5秒内无响应断开连接");
                }else{
                    cancelTimer();
                }
            }
        }, 1000*6);
    }
    /**
     * Sets local notification, stores the descriptor value, then starts a fixed-rate task that
     * does the actual descriptor writes. Its first run has zero delay, so the first write happens
     * at once. onDescriptorWrite stops the task through cancelTimer.
     */
    public void enableNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        try {
            BluetoothGatt gatt = connection.gatt;
            if (gatt == null) {
                Logger.info("MyGattCallback", "mBluetoothGatt==null");
                return;
            }
            if (gatt.setCharacteristicNotification(characteristic, true)) {
                Logger.info("MyGattCallback", "The notification status was changed.");
            } else {
                Logger.info("MyGattCallback", "Failed to set the notification status.");
            }
            // Without the config descriptor the method returns before any retry timer is started.
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.descriptorUuid);
            if (descriptor == null) {
                Logger.info("MyGattCallback", "Unable to get config descriptor.");
                return;
            }

            byte[] configValue = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            // setValue only stores the bytes on the local object; they reach the device when the
            // timer task calls writeDescriptor.
            if (descriptor.setValue(configValue)) {
                Logger.info("MyGattCallback", "config.setValue(configValue)-->true.");
            }
            // Checked on every tick; cancelTimer in onDescriptorWrite clears it, which ends the
            // retries.
            waitingForNotify = true;
            // retry the descriptor write every 2 seconds until onDescriptorWrite cancels the timer
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (waitingForNotify) {
                            // Post-increment trace: ticks at 0 ms and 2000 ms see 0 and 1 and
                            // write; the tick at 4000 ms sees 2, fails the test and takes the
                            // give-up branch.
                            if (retryCount++ < 2) {
                                BluetoothGatt currentGatt = connection.gatt;
                                // A null gatt or a refused write still uses up one of the two
                                // attempts.
                                if (currentGatt == null || !currentGatt.writeDescriptor(descriptor)) {
                                    Logger.info("MyGattCallback", "writeDescriptor-->false.");
                                } else Logger.info("MyGattCallback", "writeDescriptor-->true.");
                            } else {
                                Logger.info("MyGattCallback", (retryCount + 1) + "次通知、Indicate使能失败，断开连接、notifyfalsecount：" + connection.failureCount);
                                cancelTimer();
                                connection.connected = false;
                                // failureCount counts consecutive failures here. Failures 1 to
                                // 3 only increment it. The next failure resets it to 0 and
                                // restarts the adapter through message 120.
                                if (connection.failureCount < 3) {
                                    connection.failureCount++;
                                    Logger.info("MyGattCallback", "notifyfalsecount<3:" + connection.failureCount);
                                } else {
                                    Logger.info("MyGattCallback", "notifyfalsecount>3:" + connection.failureCount);
                                    connection.failureCount = 0;
                                    sendMessage(120, 0);
                                }
                                // Posted in both branches. When message 120 was also sent it is
                                // queued first, so the main thread starts the adapter restart
                                // before disconnecting.
                                sendMessage(130, 0);
                            }
                        } else cancelTimer();
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            }, 0, 2000);

        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }
    /**
     * Shared by the notification retry task and the response timeout; cancelTimer stops whichever
     * Timer was assigned last.
     */
    private Timer timer = null;
    public boolean waitingForNotify = false;
    public int retryCount = 0;
    /**
     * Resets the retry counters along with the timer, so the next enableNotification starts again
     * from zero attempts.
     */
    private void cancelTimer(){
        retryCount = 0;
        waitingForNotify = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    /**
     * deliver a message by using the handler
     *
     * @param what     the message id
     * @param transfer the content
     */
    public void sendMessage(int what, Object transfer) {
        // obj carries an autoboxed Integer in every call shown; handleMessage unboxes it for
        // message 100.
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = transfer;
        handler.sendMessage(msg);
    }
    /**
     * Bound to the main looper, so listener calls and adapter enable/disable run on the main
     * thread in the order they were posted.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100: {
                    int connectState = (int) msg.obj;
                    switch (connectState) {
                        case BluetoothProfile.STATE_DISCONNECTED: {
                            if (connection.getConnectionListener() != null) {
                                Logger.info("MyGattCallback", "蓝牙连接状态回调：0");
                                connection.getConnectionListener().onStateChanged(0);
                            }
                        }
                        break;
                        // 100 is not a BluetoothProfile state. It is the value posted after the
                        // 0x01 reply. STATE_CONNECTED (2), posted on connect, matches neither
                        // case, so the listener hears nothing until the first reply arrives.
                        case 100: {
                            if (connection.getConnectionListener() != null) {
                                Logger.info("MyGattCallback", "蓝牙连接状态回调：100");
                                connection.getConnectionListener().onStateChanged(100);
                            }
                        }
                        break;

                    }
                }
                break;
                // disable() returns at once and enable() is refused while the adapter is still
                // turning off, so message 121 waits for that without blocking the main thread.
                case 120: {
                    // restart the Bluetooth adapter
                    connection.adapter.disable();
                    sendEmptyMessageDelayed(121, 1000);
                }
                break;

                // Re-posts itself every 1000 ms while the adapter reports STATE_TURNING_OFF. Any
                // other state calls enable().
                case 121: {
                    if (connection.adapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
                        sendEmptyMessageDelayed(121, 1000);
                    } else {
                        connection.adapter.enable();
                    }
                }
                break;

                // Routes disconnect requests from timer threads and GATT callbacks through the
                // main thread.
                case 130: {
                    disconnectGatt();
                }
                break;

            }
        }
    };
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        try {
            Logger.debug("MyGattCallback","status:"+status+"    newState:"+newState);
            // The connect timeout is cancelled on every state change, whether the connection
            // succeeded or failed.
            connection.cancelConnectTimeout();
            // Both conditions are required. A connected state with an error status falls to the
            // else-branch and is torn down like a disconnect.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                connection.connected = true;
                Logger.info( "MyGattCallback", gatt.getDevice().getName() + "--" + gatt.getDevice().getAddress() + " connected");
                // The return value is only logged; the session continues in onServicesDiscovered.
                Log.i("MyGattCallback", "查找服务? " + gatt.discoverServices());
                sendMessage(100, BluetoothProfile.STATE_CONNECTED);
            }else  if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                Logger.info( "MyGattCallback", gatt.getDevice().getName() + "--" + gatt.getDevice().getAddress() + " disconnected");
                // resetState releases the controller's stored gatt, and closeGatt then closes the
                // instance this callback received.
                resetState();
                closeGatt(gatt);
                sendMessage(100, BluetoothProfile.STATE_DISCONNECTED);
            }

        } catch (Exception e) {
            // Exceptions are logged and swallowed, so a failure here sends no state message.
            Logger.error( "MyGattCallback", e.toString());
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.info("MyGattCallback", "查找服务成功");
                BluetoothGattService service = gatt.getService(BleUuids.serviceUuid);
                // A missing service yields a null characteristic instead of a
                // NullPointerException.
                BluetoothGattCharacteristic replyCharacteristic = service == null ? null : service.getCharacteristic(BleUuids.notifyCharUuid);
                // A device without the clock's service or reply characteristic counts as a failure,
                // as a failed notification write does, and is disconnected.
                if (replyCharacteristic == null) {
                    connection.failureCount++;
                    sendMessage(130, 0);
                    return;
                }
                enableNotification(replyCharacteristic, true);
            } else {
                // Counts the failure the same way as the notification retry task: at failureCount
                // 3 it resets to 0 and posts an adapter restart. This branch posts no 130
                // disconnect.
                Logger.info("MyGattCallback",connection.gatt.getDevice().getAddress() + "查找服务失败(GATT内部错误)， 返回码为: " + status);
                connection.connected = false;
                if (connection.failureCount < 3){
                    connection.failureCount++;
                }else{
                    connection.failureCount = 0;
                    sendMessage(120,0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        try {
            // Only logs the status; command results come back through onCharacteristicChanged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.info("MyGattCallback", "写入成功"+status);
            } else {
                Logger.info("MyGattCallback", "写入失败"+status);
            }
        } catch (Exception e) {
            Logger.error( "MyGattCallback", e.toString());
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        try {
            // Reset before the status check, so a failed write always leaves the count at 1; for
            // example, 2 becomes 0 and then 1.
            connection.failureCount = 0;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.info("MyGattCallback", "通知使能成功,status=" + status);
                // Stops the retry timer before starting the response timeout. Both use the timer
                // field, so this order keeps the timeout from being cancelled.
                cancelTimer();
                // Marks that the first reply is pending; the response timeout reads this flag when
                // it fires.
                MyApplication.getInstance().notifyEnabled = true;
                startResponseTimeout();
                // A missing service or write characteristic throws inside the try block, and the
                // catch only logs it, so no frame is sent.
                BluetoothGattService service = connection.gatt.getService(BleUuids.serviceUuid);
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.writeCharUuid);
                // The clock's reply with second byte 0x01 is the one that clears notifyEnabled and
                // stops the timeout from disconnecting.
                characteristic.setValue(FrameBuilder.frameCmd1());
                boolean success = connection.gatt.writeCharacteristic(characteristic);
                Log.i("MyGattCallback", "sync pwd:" + success);
            } else {
                // cancelTimer is not called here, so waitingForNotify stays true and the retry
                // task goes on writing the descriptor until it runs out of attempts.
                connection.connected = false;
                connection.failureCount++;
                Logger.info("MyGattCallback", "通知使能失败,status=" + status);
            }
        } catch (Exception e){
            Logger.error("MyGattCallback", e.toString());
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        try {
            Logger.info("MyGattCallback","onCharaChanged");
            // value[1] is the reply code. Codes that pass value[3] read the fourth byte, so a
            // frame of 2 or 3 bytes throws and ends in the catch block.
            byte[] value = characteristic.getValue();
            if(value.length<2){
                Logger.info("MyGattCallback","length of data is too short:return");
                return ;
            }
            // Clearing notifyEnabled makes the pending response timeout clear the timer instead of
            // disconnecting. The 100 message tells the listener the session is ready.
            if (value[1] == 0x01) {
                Logger.info("MyGattCallback", "下位机响应 查询账户密码指令");
                MyApplication.getInstance().notifyEnabled = false;
                sendMessage(100, 100);
                if(connection.getAccountCallback() != null){
                    connection.getAccountCallback().onResult(value,gatt);
                }
            }
            if (value[1] == 0x02) {
                Logger.info("MyGattCallback", "下位机响应修改设备名字和密码指令");
                if(connection.getPasswordCallback()!=null)
                connection.getPasswordCallback().onResult(value[3]);
            }
            if (value[1] == 0x03) {
                Logger.info("MyGattCallback", "下位机响应同步时间指令");
                if(connection.getTimeCallback() != null){
                    connection.getTimeCallback().onResult(value[3]);
                }
            }
            if (value[1] == 0x04) {
                Logger.info("MyGattCallback", "下位机响应同步闹钟配置指令");
                if(connection.getAlarmCallback() != null)
                    connection.getAlarmCallback().onResult(value[3]);
            }

            if (value[1] == 0x05) {
                Logger.info("MyGattCallback", "下位机响应设置显示命令");
                if(connection.getConfigCallback() != null)
                    connection.getConfigCallback().onResult(value[3]);
            }

            if (value[1] == 0x06) {
                Logger.info("MyGattCallback", "下位机响应同步当前天气指令");
                if(connection.getCurrentWeatherCallback() != null)
                    connection.getCurrentWeatherCallback().onResult(value[3]);
            }
            if (value[1] == 0x07) {
                Logger.info("MyGattCallback", "下位机响应同步未来天气指令");
                if(connection.getForecastCallback() != null)
                    connection.getForecastCallback().onResult(value[3]);
            }
            if (value[1] == 0x08) {
                Logger.info("MyGattCallback", "下位机响应天气更新时间命令");
                if(connection.getLastUpdateCallback() != null)
                connection.getLastUpdateCallback().onResult(value[3]);
            }
            // Codes 0x09, 0x0a and 0x0e hand over the whole frame; the other codes pass only the
            // byte at index 3.
            if (value[1] == 0x09) {
                Logger.info("MyGattCallback", "下位机返回配置信息");
                if(connection.getReadConfigCallback() != null)
                connection.getReadConfigCallback().onResult(value);
            }
            if (value[1] == 0x0a){
                Logger.info("MyGattCallback", "下位机返回其他信息");
                if(connection.getWeatherDataCallback() != null)
                connection.getWeatherDataCallback().onResult(value);
            }
            if (value[1] == 0x0b){
                Logger.info("MyGattCallback", "下位机返回完成指令");
                // The completion reply also clears the connected flag before the success callback
                // runs.
                connection.connected = false;
                if(connection.getSuccessCallback() != null)
                    connection.getSuccessCallback().onResult(value[3]);
            }
            // Code 0x0c has no branch, and any code not tested here is ignored after logging.
            if (value[1] == 0x0d){
                Logger.info("MyGattCallback", "下位机返回设置时区数据指令");
                if(connection.getTimeZoneCallback() != null)
                    connection.getTimeZoneCallback().onResult(value[3]);
            }
            if (value[1] == 0x0e){
                Logger.info("MyGattCallback", "下位机返回读取时区数据指令");
                if(connection.getReadTimeZoneCallback() != null)
                    connection.getReadTimeZoneCallback().onResult(value);
            }

        } catch (Exception e) {
            Logger.error( "MyGattCallback", e.toString());
        }
    }
}
