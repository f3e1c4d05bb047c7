/*
 * ClockLink: one GATT connection between the app and a ClockStandIn (the stand-in for the BLE clock
 * device; see ClockStandIn). It holds the clock's service as this connection discovers it and sits
 * between Robolectric's ShadowBluetoothGatt and the app's BluetoothGattCallback: every callback is
 * forwarded unchanged to the app; on the way it notes the CCCD write (notifications on/off), hands each
 * value written to the write characteristic to the clock, and delivers the clock's notifications.
 */
package com.syveria.bluclock.host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

class ClockLink extends BluetoothGattCallback {

    private final ClockStandIn clock;
    private final BluetoothGatt gatt;
    private final BluetoothGattCallback app;
    final BluetoothGattService service;
    final BluetoothGattCharacteristic writeChar;
    final BluetoothGattCharacteristic notifyChar;
    private volatile boolean up;
    private volatile boolean notifying;

    ClockLink(ClockStandIn clock, BluetoothGatt gatt, BluetoothGattCallback app) {
        this.clock = clock;
        this.gatt = gatt;
        this.app = app;
        service = new BluetoothGattService(ClockStandIn.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        writeChar = new BluetoothGattCharacteristic(ClockStandIn.WRITE_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyChar = new BluetoothGattCharacteristic(ClockStandIn.NOTIFY_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(ClockStandIn.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writeChar);
        service.addCharacteristic(notifyChar);
    }

    private ShadowBluetoothGatt shadow() {
        return Shadow.extract(gatt);
    }

    boolean isUp() {
        return up && !shadow().isClosed();
    }

    boolean isNotifying() {
        return notifying;
    }

    /** Sends one notification to the app, as the Bluetooth stack does: value set, then the callback. */
    boolean deliver(byte[] value) {
        if (!isUp() || !notifying || app == null) {
            return false;
        }
        notifyChar.setValue(value.clone());
        app.onCharacteristicChanged(gatt, notifyChar, value.clone());
        return true;
    }

    /** Remote (clock side) disconnect. */
    void hangUp() {
        if (up) {
            shadow().notifyDisconnection(clock.getMac());
        }
        up = false;
        notifying = false;
        clock.onLinkDown(this);
    }

    // ---------------- forwarded callbacks ----------------

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            up = true;
        } else {
            up = false;
            notifying = false;
            clock.onLinkDown(this);
        }
        if (app != null) app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        if (ClockStandIn.CCCD_UUID.equals(d.getUuid()) && d.getCharacteristic() != null
                && ClockStandIn.NOTIFY_CHAR_UUID.equals(d.getCharacteristic().getUuid())) {
            byte[] value = d.getValue();
            // Only bit 0 of the written CCCD value (notifications) turns delivery on here. The
            // Bluetooth CCCD also defines bit 1 for indications, and this stub treats a value with
            // only that bit set (0x02) as off, so deliver() then sends nothing.
            notifying = value != null && value.length > 0 && (value[0] & 0x01) != 0;
        }
        if (app != null) app.onDescriptorWrite(g, d, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] value = c.getValue();
        byte[] frame = value == null ? null : value.clone();
        if (app != null) app.onCharacteristicWrite(g, c, status);
        if (up && frame != null && ClockStandIn.WRITE_CHAR_UUID.equals(c.getUuid())) {
            clock.onFrame(this, frame);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        if (app != null) app.onServicesDiscovered(g, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
        if (app != null) app.onCharacteristicChanged(g, c);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
        if (app != null) app.onCharacteristicChanged(g, c, value);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        if (app != null) app.onCharacteristicRead(g, c, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        if (app != null) app.onCharacteristicRead(g, c, value, status);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        if (app != null) app.onDescriptorRead(g, d, status);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
        if (app != null) app.onDescriptorRead(g, d, status, value);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt g, int status) {
        if (app != null) app.onReliableWriteCompleted(g, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
        if (app != null) app.onReadRemoteRssi(g, rssi, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        if (app != null) app.onMtuChanged(g, mtu, status);
    }

    @Override
    public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
        if (app != null) app.onPhyUpdate(g, txPhy, rxPhy, status);
    }

    @Override
    public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
        if (app != null) app.onPhyRead(g, txPhy, rxPhy, status);
    }

    @Override
    public void onServiceChanged(BluetoothGatt g) {
        if (app != null) app.onServiceChanged(g);
    }
}
