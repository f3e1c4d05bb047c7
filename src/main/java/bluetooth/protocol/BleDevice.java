/*
 * Holds one device record: the platform BluetoothDevice, identity values (mac, name, type,
 * password, error), signal strength, a set of readings and a minute-to-year clock. Values come in
 * through the long constructor or the setters and go out through the getters and toString. equals
 * and hashCode look only at mac, name, type, password and error, while compareTo looks only at
 * rssi. So two equal records can still sort apart, and unequal ones can tie.
 */
package bluetooth.protocol;

import android.bluetooth.BluetoothDevice;

import java.util.Objects;

public class BleDevice implements Comparable<BleDevice> {

    private BluetoothDevice device;
    private String         mac;
    private String         name;
    private int            type;

    private int           rssi;

    private String           password;

    private String           time;

    private int           tempDegree;

    private int           tempIn;

    private int           bindByte;

    private int           humidity;

    private byte          flag;

    /**
     * Starts at 2015, so a record made with the no-argument constructor reports that year until
     * setYear is called; the long constructor always overwrites it.
     */
    private int           year = 2015;

    private int           month;

    private int           day;

    private int           hour;

    private int           minute;

    private int           error;

    private int           firstOutline;

    public BleDevice() {
        super();
    }

    /**
     * Clock values arrive smallest unit first: minute, hour, day, month, year. mac, rssi,
     * password, error and firstOutline are not set here and keep their defaults (null or 0) until
     * their setters run.
     */
    public BleDevice(BluetoothDevice device, int type, String name, int tempDegree, int tempIn, int humidity, byte flag, int minute, int hour, int day, int month, int year) {
        super();
        this.name = name;
        this.device = device;
        this.type = type;
        this.tempDegree = tempDegree;
        this.tempIn = tempIn;
        this.humidity = humidity;
        this.flag = flag;
        this.minute = minute;
        this.hour = hour;
        this.day = day;
        this.month = month;
        this.year = year;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setYear(int year) {
        this.year = year;
    }

    // Orders devices by signal strength.
    @Override
    public int compareTo(BleDevice another) {
        // Ascending order: a record with rssi -80 sorts before one with -40, so a plain sort puts
        // the weakest signal first; equal rssi gives 0.
        if (rssi > another.getRssi()) {
            return 1;
        } else if (rssi < another.getRssi()) {
            return -1;
        } else {
            return 0;
        }
    }

    public int getDay() {
        return day;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getError() {
        return error;
    }

    public byte getFlag() {
        return flag;
    }

    public int getFirstOutline() {
        return firstOutline;
    }

    public int getHour() {
        return hour;
    }

    public int getHumidity() {
        return humidity;
    }

    public String getMac() {
        return mac;
    }

    public int getMinute() {
        return minute;
    }

    public int getMonth() {
        return month;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public int getRssi() {
        return rssi;
    }

    public int getTempDegree() {
        return tempDegree;
    }

    public int getTempIn() {
        return tempIn;
    }

    public int getType() {
        return type;
    }

    public int getYear() {
        return year;
    }

    public void setDay(int day) {
        this.day = day;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // An exact class match is required, so an instance of a subclass is never equal to a plain
        // BleDevice; Objects.equals lets a null mac, name or password match another null.
        if (obj != null && BleDevice.class == obj.getClass()) {
            BleDevice other = (BleDevice) obj;
            return (type == other.type) && (error == other.error)
                    && (Objects.equals(mac, other.mac)) && (Objects.equals(name, other.name)) && (Objects.equals(password, other.password));
        } else {
            return false;
        }
    }

    public void setError(int error) {
        this.error = error;
    }

    public void setFirstOutline(int firstOutline) {
        this.firstOutline = firstOutline;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal records always share a hash
        // code; changing any of them while the record is a HashSet element or HashMap key changes
        // its hash.
        return Objects.hash(mac, name, type, password, error);
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        // Prints every field, time and bindByte included, under labels such as temp_d, humi and
        // fristoutline.
        return "MyBleDevice [device=" + device + ", mac=" + mac + ", name=" + name
                + ", type=" + type + ", rssi=" + rssi + ", password="
                + password + ", time=" + time + ", temp_d=" + tempDegree
                + ", temp_in=" + tempIn + ", bindbyte=" + bindByte
                + ", humi=" + humidity + ", flag=" + flag + ", year=" + year
                + ", month=" + month + ", day=" + day + ", hour=" + hour
                + ", min=" + minute + ", error=" + error + ", fristoutline="
                + firstOutline + "]";
    }

}
