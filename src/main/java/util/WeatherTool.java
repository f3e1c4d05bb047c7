/*
 * Fetches weather for a stored city from the web service at BASE_URL, turns the JSON replies into
 * CurrentWeather and ForecastDay objects, and packs them and other settings into small byte
 * arrays, alongside UI and unit-conversion helpers. Data flows from a city entry written by
 * saveCity through loadWeather, which chains a location-key lookup, current conditions and a
 * five-day forecast over httpGet, caches the raw replies with saveWeather and returns a map with
 * keys "current" and "forecast"; buildWeatherMap rebuilds that map from raw reply strings.
 * buildCurrentWeatherBytes and buildForecastBytes read such a map plus MyApplication's todayIcon
 * and weatherCache, writing 0xFF where a source value is empty and sign-magnitude bytes for
 * negative temperatures. Service icon numbers pass through two lookup tables via getIconCode
 * before they are encoded. Many methods catch exceptions, print them and return null, an empty
 * result or a partly filled array instead of throwing.
 */
package util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;
import com.syveria.bluclock.view.MyDeciveFramentActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.weather.model.CurrentWeather;
import app.weather.model.ForecastDay;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 天气信息处理工具类
 */
public class WeatherTool {

    /** Scheme and host of every AccuWeather URL; the system property allows a local stand-in server. */
    public static String BASE_URL = System.getProperty("accuweather.base_url", "https://api.accuweather.com");

    /**
     * 把实况和预报的JSON原始字符串解析后放进Map
     */
    public static HashMap<String,Object> buildWeatherMap(String accuCurStr,String accuForStr){
        // Builds the same two-key map that loadWeather returns, from raw reply strings such as
        // those saveWeather stores; the city is passed as null, so the CurrentWeather carries no
        // city name, and either value is null when its text fails to parse.
        HashMap<String,Object>map=new HashMap<>();
        CurrentWeather currentWeather=WeatherTool.parseCurrentConditions(null,accuCurStr);
        List<ForecastDay>list=WeatherTool.parseForecast(accuForStr);
        map.put("current", currentWeather);
        map.put("forecast", list);
        return map;
    }

    /**
     * Builds a comma-joined place name from the first element of a location array: the place's own
     * name, then SupplementalAdminAreas walked from last to first, then AdministrativeArea, each
     * taking LocalizedName and falling back to EnglishName when that is empty. For a first element
     * named "A" with supplemental areas [X, Y] and area "P", the result is "A,Y,X,P". Empty input
     * or an empty array returns null, and a missing key throws JSONException, which is printed and
     * also gives null.
     */
    private static String parseLocationName(String str) {
        try {
            if (!TextUtils.isEmpty(str)) {
                JSONArray jsonArray = new JSONArray(str);
                int length = jsonArray.length();
                if (length > 0) {
                    StringBuilder tempStr = new StringBuilder();
                    JSONObject jsonObject = jsonArray.getJSONObject(0);

                    String localizedName = jsonObject.getString("LocalizedName");
                    if (!TextUtils.isEmpty(localizedName)) {
                        tempStr.append(localizedName).append(",");
                    } else {
                        String englishName = jsonObject.getString("EnglishName");
                        if (!TextUtils.isEmpty(englishName)) {
                            tempStr.append(englishName).append(",");
                        }
                    }

                    JSONArray jsonArray2 = jsonObject.getJSONArray("SupplementalAdminAreas");
                    int length2 = jsonArray2.length();
                    if (length2 > 0) {
                        for (int j = length2-1; j >= 0; j--) {
                            JSONObject jsonObject2 = jsonArray2.getJSONObject(j);
                            String localizedName2 = jsonObject2.getString("LocalizedName");
                            if (!TextUtils.isEmpty(localizedName2)) {
                                tempStr.append(localizedName2).append(",");
                            } else {
                                String englishName = jsonObject2.getString("EnglishName");
                                if (!TextUtils.isEmpty(englishName)) {
                                    tempStr.append(englishName).append(",");
                                }
                            }
                        }
                    }

                    // The administrative area is appended without a trailing comma so it ends the
                    // string; if both of its names are empty, the string ends with the comma left
                    // by the previous part.
                    JSONObject jsonObject2 = jsonObject.getJSONObject("AdministrativeArea");
                    String localizedName2 = jsonObject2.getString("LocalizedName");
                    if (!TextUtils.isEmpty(localizedName2)) {
                        tempStr.append(localizedName2);
                    } else {
                        String englishName = jsonObject2.getString("EnglishName");
                        if (!TextUtils.isEmpty(englishName)) {
                            tempStr.append(englishName);
                        }
                    }
                    return tempStr.toString();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Parses each element of a location array the way parseLocationName treats the first one, and
     * adds the GeoPosition latitude and longitude as the strings the JSON holds, under keys
     * "city", "latitude" and "longitude". An exception stops the loop but keeps the list, so
     * entries before a malformed element are still returned; null or empty input gives an empty
     * list rather than null.
     */
    private static List<HashMap<String, Object>> parseLocationList(String str) {
        List<HashMap<String, Object>> resultList = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(str)) {
                JSONArray jsonArray = new JSONArray(str);
                int length = jsonArray.length();
                if (length > 0) {
                    for (int i = 0; i < length; i++) {
                        HashMap<String, Object> locationMap = new HashMap<>();
                        StringBuilder tempStr = new StringBuilder();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String localizedName = jsonObject.getString("LocalizedName");
                        if (!TextUtils.isEmpty(localizedName)) {
                            tempStr.append(localizedName).append(",");
                        } else {
                            String englishName = jsonObject.getString("EnglishName");
                            if (!TextUtils.isEmpty(englishName)) {
                                tempStr.append(englishName).append(",");
                            }
                        }

                        JSONArray jsonArray2 = jsonObject.getJSONArray("SupplementalAdminAreas");
                        int length2 = jsonArray2.length();
                        if (length2 > 0) {
                            for (int j = length2-1; j >= 0; j--) {
                                JSONObject jsonObject2 = jsonArray2.getJSONObject(j);
                                String localizedName2 = jsonObject2.getString("LocalizedName");
                                if (!TextUtils.isEmpty(localizedName2)) {
                                    tempStr.append(localizedName2).append(",");
                                } else {
                                    String englishName = jsonObject2.getString("EnglishName");
                                    if (!TextUtils.isEmpty(englishName)) {
                                        tempStr.append(englishName).append(",");
                                    }
                                }
                            }
                        }

                        JSONObject jsonObject2 = jsonObject.getJSONObject("AdministrativeArea");
                        String localizedName2 = jsonObject2.getString("LocalizedName");
                        if (!TextUtils.isEmpty(localizedName2)) {
                            tempStr.append(localizedName2);
                        } else {
                            String englishName = jsonObject2.getString("EnglishName");
                            if (!TextUtils.isEmpty(englishName)) {
                                tempStr.append(englishName);
                            }
                        }

                        // GeoPosition is read after the name is built, so an element lacking it
                        // throws before its map is added and the loop ends there.
                        JSONObject geoPositionObj=jsonObject.getJSONObject("GeoPosition");
                        String latitude=geoPositionObj.getString("Latitude");
                        String longitude=geoPositionObj.getString("Longitude");

                        locationMap.put("city", tempStr.toString());
                        locationMap.put("latitude",latitude);
                        locationMap.put("longitude",longitude);
                        resultList.add(locationMap);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultList;
    }

    /**
     * Reads only the first element of the current-conditions array into a CurrentWeather and
     * stamps it with the given city, which is null when called from buildWeatherMap. Numeric
     * fields are stored as the text their JSON values print to, so a double such as 21.5 becomes
     * "21.5" while an integer stays without a decimal point. An empty array or any missing key
     * yields null.
     */
    private static CurrentWeather parseCurrentConditions(String city, String accuCurStr) {
        try {
            CurrentWeather cw = new CurrentWeather();
            JSONArray jsonArray = new JSONArray(accuCurStr);
            if (jsonArray.length() > 0) {

                // The calendar starts at the device's current time and is moved only when the
                // observation time parses, so an empty LocalObservationDateTime leaves date, time
                // and weekday at now.
                Calendar calendar = Calendar.getInstance();
                // 解析观测时间
                JSONObject item0Obj = jsonArray.getJSONObject(0);
                String localObservationDateTime = item0Obj.getString("LocalObservationDateTime");
                if (!TextUtils.isEmpty(localObservationDateTime)) {
                    // DateFormat.parse reads only the leading text that matches the pattern, so
                    // anything after the seconds, such as a zone offset, is ignored and the
                    // wall-clock time is taken in the device's time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    Date date = sdf.parse(localObservationDateTime);
                    if (date != null) {
                        calendar.setTime(date);
                    }
                }
                cw.setLastTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(calendar.getTime()));
                cw.setDate(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.getTime()));
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and the number is stored
                // as text.
                cw.setWeek(calendar.get(Calendar.DAY_OF_WEEK) + "");

                // 解析城市
                cw.setCity(city);

                // 解析天气图标
                cw.setCode(item0Obj.get("WeatherIcon") + "");

                // 解析当前温度
                JSONObject temperatureObj = item0Obj.getJSONObject("Temperature");
                String temperatureStr = temperatureObj.getJSONObject("Metric").get("Value") + "";
                // The fraction is dropped, not rounded: "12.7" becomes "12" and "-3.9" becomes
                // "-3". A value such as "-0.4" splits to "-0", which Integer.valueOf reads as 0,
                // so the text is replaced by "0" rather than kept as "-0".
                if (temperatureStr.contains(".")) {
                    temperatureStr = temperatureStr.split("\\.")[0];
                    if (Integer.valueOf(temperatureStr) == 0) {
                        temperatureStr = "0";
                    }
                }
                cw.setTemp(temperatureStr);
                cw.setHumidity(item0Obj.get("RelativeHumidity") + "");

                JSONObject windObj = item0Obj.getJSONObject("Wind");
                cw.setDirection(windObj.getJSONObject("Direction").get("Degrees") + "");
                cw.setWindSpeed(windObj.getJSONObject("Speed").getJSONObject("Metric").get("Value") + "");
                cw.setVisibility(item0Obj.getJSONObject("Visibility").getJSONObject("Metric").get("Value") + "");
                cw.setPressure(item0Obj.getJSONObject("Pressure").getJSONObject("Metric").get("Value") + "");
                return cw;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns the DailyForecasts array into ForecastDay objects in the order given, each with
     * weekday, yyyy-MM-dd date, minimum and maximum temperature and the daytime icon. Temperatures
     * lose their fraction as in parseCurrentConditions, so "-0.6" becomes "0" and "7.9" becomes
     * "7". An empty array or any error returns null, discarding days already parsed, because the
     * list is returned only after the loop ends.
     */
    private static List<ForecastDay> parseForecast(String accuForStr) {
        try {
            JSONArray forecastsArray = new JSONObject(accuForStr).getJSONArray("DailyForecasts");
            int length = forecastsArray.length();
            if (length > 0) {
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                List<ForecastDay> days = new ArrayList<>();
                for (int i = 0; i < length; i++) {
                    ForecastDay day = new ForecastDay();
                    JSONObject jsonObj = new JSONObject(forecastsArray.get(i).toString());
                    // EpochDate is in seconds; multiplying by 1000L promotes the int to long
                    // before the product, so the millisecond value cannot overflow int. The date
                    // and weekday are then taken in the device's time zone.
                    calendar.setTimeInMillis(jsonObj.getInt("EpochDate") * 1000L);
                    day.setWeekday(calendar.get(Calendar.DAY_OF_WEEK) + "");
                    day.setDate(simpleDateFormat.format(calendar.getTime()));
                    JSONObject temperatureObj = jsonObj.getJSONObject("Temperature");
                    String tempStrMin = temperatureObj.getJSONObject("Minimum").get("Value") + "";
                    if (tempStrMin.contains(".")) {
                        tempStrMin = tempStrMin.split("\\.")[0];
                        if (Integer.valueOf(tempStrMin) == 0) {
                            tempStrMin = "0";
                        }
                    }
                    String tempStrMax = temperatureObj.getJSONObject("Maximum").get("Value") + "";
                    if (tempStrMax.contains(".")) {
                        tempStrMax = tempStrMax.split("\\.")[0];
                        if (Integer.valueOf(tempStrMax) == 0) {
                            tempStrMax = "0";
                        }
                    }

                    day.setMinTemperature(tempStrMin);
                    day.setMaxTemperature(tempStrMax);
                    JSONObject dayObj = jsonObj.getJSONObject("Day");
                    day.setWeatherIcon(dayObj.get("Icon") + "");

                    days.add(day);
                }
                return days;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks up the service's location key for a coordinate pair; both coordinates are URL-encoded
     * and joined by a literal comma. The reply is parsed as one JSON object whose "Key" string is
     * returned, and a failed request, empty reply or missing key gives null.
     */
    private static String fetchLocationKey(String latitude, String longitude) {
        String urlStr = BASE_URL + "/locations/v1/cities/geoposition/search.json?q=" + encodeQueryParam(latitude) + "," + encodeQueryParam(longitude) + "&apikey=YOUR_ACCUWEATHER_API_KEY";
        String locationStr = httpGet(urlStr);
        if (!TextUtils.isEmpty(locationStr)) {
            try {
                JSONObject locaJson = new JSONObject(locationStr);
                return locaJson.getString("Key");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static String fetchCurrentConditions(String locationKey) {
        // The location key goes into the path unencoded, so it must be plain text such as
        // fetchLocationKey returns.
        String urlStr = BASE_URL + "/currentconditions/v1/" + locationKey + "?apikey=YOUR_ACCUWEATHER_API_KEY&details=true";
        return httpGet(urlStr);
    }

    private static String fetchForecast(String locationKey) {
        // The path asks for a five-day daily forecast; buildForecastBytes, findTodayIcon and
        // findTodayForecast each read up to five entries of the parsed list.
        String urlStr = BASE_URL + "/forecasts/v1/daily/5day/" + locationKey + "?apikey=YOUR_ACCUWEATHER_API_KEY&metric=true";
        return httpGet(urlStr);
    }

    /**
     * String.valueOf turns a null argument into the text "null" instead of throwing, so a null
     * value is sent as that word. Java requires UTF-8 support, so the checked exception is only
     * rewrapped as unchecked.
     */
    private static String encodeQueryParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Performs a blocking GET with a ten-second connect timeout and returns the body only for
     * status 200; any other status or any exception gives null. Lines are joined without their
     * line breaks, which leaves JSON meaning unchanged. The connection is disconnected in finally
     * on every path.
     */
    private static String httpGet(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String inputLine;
                StringBuilder response = new StringBuilder();
                while ((inputLine = br.readLine()) != null) {
                    response.append(inputLine);
                }
                return response.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }


    /**
     * Reads the stored city entry, locationCity when isLocation is true and customCity otherwise,
     * which saveCity writes as JSON with city, lat and lon, so sP must be the "weather"
     * preferences. It then chains three requests, coordinates to location key, key to current
     * conditions and key to forecast, each running only when the previous one returned non-empty
     * text. Because it makes blocking network calls, Android requires it to run off the main
     * thread. A missing or malformed stored entry throws inside the try, so the method returns
     * null, as it does when any request fails.
     */
    public static HashMap<String, Object> loadWeather(SharedPreferences sP, boolean isLocation) {
        try {
            String str;
            if (isLocation) {
                str = sP.getString("locationCity", null);
            } else {
                str = sP.getString("customCity", null);
            }
            Logger.log("Tool","本地城市信息："+str+"");
            JSONObject json = new JSONObject(str);
            String city = json.getString("city");
            String latitude = json.getString("lat");
            String longitude = json.getString("lon");
            Logger.log("Tool","readWeatherByAccu：" + latitude + " " + longitude);
            String locationKey = WeatherTool.fetchLocationKey(latitude, longitude);
            Logger.log("Tool","locationKey："+locationKey);
            if (!TextUtils.isEmpty(locationKey)) {
                String curStr = WeatherTool.fetchCurrentConditions(locationKey);
                Logger.log("Tool","curStr："+curStr);
                if (!TextUtils.isEmpty(curStr)) {
                    String forcastStr = WeatherTool.fetchForecast(locationKey);
                    if (!TextUtils.isEmpty(forcastStr)) {
                        // The raw replies are cached before parsing, so the cache holds them even
                        // when parsing below fails.
                        WeatherTool.saveWeather(sP, curStr, forcastStr);
                        // Unlike buildWeatherMap, the city name here comes from the stored entry;
                        // the map can still hold null values when either reply fails to parse.
                        CurrentWeather currentWeather = WeatherTool.parseCurrentConditions(city, curStr);
                        List<ForecastDay> list = WeatherTool.parseForecast(forcastStr);

                        HashMap<String, Object> map = new HashMap<>();
                        map.put("current", currentWeather);
                        map.put("forecast", list);
                        return map;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Stores the two raw replies under "currentWeather" and "forcastWeather", spelled as here, so
     * readers must use the same keys. apply makes the values visible in this SharedPreferences
     * object at once and writes them to disk asynchronously.
     */
    public static void saveWeather(SharedPreferences sharedPreferences, String accuCurStr, String accuForStr) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("currentWeather", accuCurStr);
        editor.putString("forcastWeather",accuForStr);
        editor.apply();
    }

    /**
     * Writes the city name and coordinates as one JSON string to the private "weather"
     * preferences: whichCity 0 goes to locationCity and any other value to customCity, the same
     * split that loadCityName uses. Coordinates are stored as the strings given, and loadWeather
     * reads them back unchanged to build its request.
     */
    public static void saveCity(Context context, String cityStr, String latitudeStr, String longitudeStr, int whichCity) {
        try {
            JSONObject cityJson = new JSONObject();
            cityJson.put("city", cityStr);
            cityJson.put("lat", latitudeStr);
            cityJson.put("lon", longitudeStr);
            String json = cityJson.toString();

            SharedPreferences sP = context.getSharedPreferences("weather", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sP.edit();
            if (whichCity == 0) {
                editor.putString("locationCity", json);
            }else{
                editor.putString("customCity", json);
            }
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the slot that saveCity chose for the same whichCity and returns only its "city" field;
     * an absent entry returns null.
     */
    public static String loadCityName(SharedPreferences sP, int whichCity) {
        String cityStr=null;
        try {
            if (whichCity == 0) {
                cityStr = sP.getString("locationCity", null);
            }else{
                cityStr = sP.getString("customCity",null);
            }
            if(cityStr!=null) {
                cityStr = new JSONObject(cityStr).getString("city");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return cityStr;
    }

    /**
     * Converts a service icon number to the device icon id in two table lookups, mapWeatherIcon to
     * an intermediate condition code and then toWeatherIconId. For "1" the codes go 32 then 24; an
     * icon missing from the first table, such as "9", becomes 0 and then 7. A non-numeric string
     * throws NumberFormatException to the caller.
     */
    public static int getIconCode(String accuWeatherCode) {
        return WeatherTool.toWeatherIconId(WeatherTool.mapWeatherIcon(accuWeatherCode));
    }

    /**
     * Second-stage table in which several condition codes share one id; every code from 0 to 47
     * has a case, and any other value maps to 31.
     */
    private static int toWeatherIconId(int conditionCode) {
        int pointer;
        switch (conditionCode) {
            case 0:
            case 23:
                pointer = 7;
                break;
            case 1:
            case 2:
                pointer = 8;
                break;
            case 3:
            case 4:
                pointer = 9;
                break;
            case 5:
            case 6:
            case 7:
            case 18:
                pointer = 21;
                break;
            case 8:
                pointer = 12;
                break;
            case 9:
                pointer = 13;
                break;
            case 10:
                pointer = 16;
                break;
            case 11:
            case 40:
                pointer = 14;
                break;
            case 12:
                pointer = 15;
                break;
            case 13:
                pointer = 17;
                break;
            case 14:
            case 42:
            case 46:
                pointer = 18;
                break;
            case 15:
                pointer = 20;
                break;
            case 16:
            case 41:
            case 43:
                pointer = 19;
                break;
            case 17:
                pointer = 23;
                break;
            case 19:
                pointer = 3;
                break;
            case 20:
            case 22:
                pointer = 4;
                break;
            case 21:
                pointer = 5;
                break;
            case 24:
                pointer = 6;
                break;
            case 25:
                pointer = 2;
                break;
            case 26:
                pointer = 30;
                break;
            case 27:
                pointer = 29;
                break;
            case 28:
                pointer = 28;
                break;
            case 29:
                pointer = 27;
                break;
            case 30:
            case 44:
                pointer = 26;
                break;
            case 31:
            case 33:
                pointer = 25;
                break;
            case 32:
            case 34:
                pointer = 24;
                break;
            case 35:
                pointer = 22;
                break;
            case 36:
                pointer = 1;
                break;
            case 37:
                pointer = 10;
                break;
            case 38:
            case 39:
            case 45:
            case 47:
                pointer = 11;
                break;
            default:
                pointer = 31;
                break;
        }
        return pointer;
    }

    /**
     * First-stage table from the service's icon number to the intermediate code. Numbers with no
     * case, namely 9, 10, 27 and 28, and any number outside 1 to 44, fall to 0, which the second
     * table turns into 7. Integer.parseInt throws on null, empty or non-numeric text.
     */
    private static int mapWeatherIcon(String accuIcon) {
        int pointer;
        switch (Integer.parseInt(accuIcon)) {
            case 1:
                pointer = 32;
                break;
            case 2:
                pointer = 34;
                break;
            case 3:
            case 4:
            case 5:
                pointer = 30;
                break;
            case 6:
                pointer = 28;
                break;
            case 7:
                pointer = 26;
                break;
            case 8:
                pointer = 20;
                break;
            case 11:
                pointer = 21;
                break;
            case 12:
            case 13:
            case 14:
                pointer = 11;
                break;
            case 15:
            case 16:
            case 17:
                pointer = 3;
                break;
            case 18:
                pointer = 12;
                break;
            case 19:
            case 20:
            case 21:
                pointer = 14;
                break;
            case 22:
            case 23:
            case 24:
                pointer = 16;
                break;
            case 25:
                pointer = 5;
                break;
            case 26:
                pointer = 35;
                break;
            case 29:
                pointer = 5;
                break;
            case 30:
                pointer = 36;
                break;
            case 31:
                pointer = 25;
                break;
            case 32:
                pointer = 24;
                break;
            case 33:
            case 34:
                pointer = 31;
                break;
            case 35:
            case 36:
                pointer = 29;
                break;
            case 37:
            case 38:
                pointer = 27;
                break;
            case 39:
            case 40:
                pointer = 11;
                break;
            case 41:
            case 42:
                pointer = 3;
                break;
            case 43:
                pointer = 14;
                break;
            case 44:
                pointer = 16;
                break;
            default:
                pointer = 0;
                break;
        }
        return pointer;
    }

    /**
     * Keeps MyApplication.alarmDays as eight slots: index 0 stands for "every day" and 1..7 for
     * the days of alarm day bits 0..6 (days_alarmsettings), with null for unset days. An empty
     * list is filled by appending; a non-empty one is overwritten in place, so it must already
     * have eight entries.
     */
    public static void setAlarmDaysText(Context context, TextView textView, int mondayFlag,
                                        int tuesdayFlag, int wednesdayFlag, int thursdayFlag,
                                        int fridayFlag, int saturdayFlag, int sundayFlag) {
        String[] myBluClockWeek = context.getResources().getStringArray(R.array.days_alarmsettings);
        // No day flag set: the label shows only_alarmsettings and each slot of the list is cleared
        // to null or added as null.
        if (mondayFlag == 0 && tuesdayFlag == 0 && wednesdayFlag == 0 && thursdayFlag == 0 && fridayFlag == 0
                && saturdayFlag == 0 && sundayFlag == 0) {
            textView.setText(context.getResources().getString(R.string.only_alarmsettings));
            MyApplication.getInstance().isOnlyAlarm = true;
            MyApplication.getInstance().isEveryDay = false;
            // Both branches loop over the length of days_alarmsettings, so the list ends up the
            // same size as that array.
            if (MyApplication.getInstance().alarmDays != null && MyApplication.getInstance().alarmDays.size() != 0) {
                for (int i = 0; i < myBluClockWeek.length; i++) {
                    MyApplication.getInstance().alarmDays.set(i, null);
                }
            } else {
                for (int i = 0; i < myBluClockWeek.length; i++) {
                    MyApplication.getInstance().alarmDays.add(null);
                }
            }
        } else if (mondayFlag == 1 && tuesdayFlag == 1 && wednesdayFlag == 1 && thursdayFlag == 1 && fridayFlag == 1
                && saturdayFlag == 1 && sundayFlag == 1) {
            // Reached only when every flag is exactly 1; other non-zero values take the mixed
            // branch below, where they still count as set days. Here each slot, including slot 0,
            // gets its name and the label shows entry 0.
            textView.setText(myBluClockWeek[0]);
            MyApplication.getInstance().isEveryDay = true;
            MyApplication.getInstance().isOnlyAlarm = false;
            if (MyApplication.getInstance().alarmDays != null && MyApplication.getInstance().alarmDays.size() != 0) {
                for (int i = 0; i < myBluClockWeek.length; i++) {
                    MyApplication.getInstance().alarmDays.set(i, myBluClockWeek[i]);
                }
            } else {
                for (int i = 0; i < myBluClockWeek.length; i++) {
                    MyApplication.getInstance().alarmDays.add(myBluClockWeek[i]);
                }
            }
        } else {
            MyApplication.getInstance().isEveryDay = false;
            MyApplication.getInstance().isOnlyAlarm = false;
            // Flags are ordered Monday to Sunday, so flag i fills slot i + 1 with array entry i +
            // 1. With Monday and Friday set, the label becomes entries 1 and 5, each followed by a
            // space, and slots 1 and 5 hold names while slots 2, 3, 4, 6 and 7 hold null.
            int days[] = {mondayFlag, tuesdayFlag, wednesdayFlag, thursdayFlag, fridayFlag, saturdayFlag, sundayFlag};
            int count = 0;
            StringBuilder stringResult = new StringBuilder();
            if (MyApplication.getInstance().alarmDays != null && MyApplication.getInstance().alarmDays.size() != 0) {
                for (int i = 0; i < days.length; i++) {
                    if (days[i] != 0) {
                        count++;
                        stringResult.append(myBluClockWeek[i + 1] + " ");
                        MyApplication.getInstance().alarmDays.set(i + 1, myBluClockWeek[i + 1]);
                    } else {
                        MyApplication.getInstance().alarmDays.set(i + 1, null);
                    }
                }
            } else {
                // When the list starts empty, slot 0 is added as null first so that each add(i +
                // 1, ...) lands at the end of the list in order.
                MyApplication.getInstance().alarmDays.add(0, null);
                for (int i = 0; i < days.length; i++) {
                    if (days[i] != 0) {
                        count++;
                        stringResult.append(myBluClockWeek[i + 1] + " ");
                        MyApplication.getInstance().alarmDays.add(i + 1, myBluClockWeek[i + 1]);
                    } else {
                        MyApplication.getInstance().alarmDays.add(i + 1, null);
                    }
                }
            }
            String result = stringResult.toString();
            if (result == null) {
                textView.setText(context.getResources().getString(R.string.only_alarmsettings));
            } else if (count == 7) {
                textView.setText(result);
            } else {
                textView.setText(result);
            }
        }
    }

    /**
     * Packs two names into 16 bytes: the first name's encoded bytes fill positions 0-9 and the
     * second's fill 10-15, each cut to fit and padded with zero bytes. For "Paris" and "Rome" the
     * result is the five bytes of Paris, five zeros, the four bytes of Rome and two zeros.
     * getBytes uses the platform default charset, so a non-ASCII character can take more than one
     * byte.
     */
    public static byte[] packNames(String cityName1, String cityName2) {
        byte[] bytes = new byte[16];
        byte[] name1 = cityName1.getBytes();
        for (int i = 0; i < 10; i++) {
            if (i < name1.length) {
                bytes[i] = name1[i];
            } else {
                bytes[i] = 0x00;
            }
        }
        byte[] name2 = cityName2.getBytes();
        for (int i = 10; i < 16; i++) {
            int j = i - 10;
            if (j < name2.length) {
                bytes[i] = name2[j];
            } else {
                bytes[i] = 0x00;
            }
        }
        return bytes;
    }

    /**
     * Builds a four-byte packet: byte 0 holds cfahLabel at weight 1 plus temperatureUnit at weight
     * 2, bytes 1 and 2 are the low and high bytes of delay, and byte 3 stays 0. A delay of 300
     * (0x012C) gives 0x2C then 0x01; bits of delay above the low 16 are dropped.
     */
    public static byte[] encodeStatusPacket(int cfahLabel, int temperatureUnit, int delay) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (cfahLabel + 2 * temperatureUnit);
        bytes[1] = (byte) (delay);
        bytes[2] = (byte) (delay >> 8);
        return bytes;
    }

    /**
     * Byte 0 packs weatherLabel, weatherIcon, currentWeather, clockType and isOnlyAlarm at weights
     * 1, 2, 4, 8 and 64, so with 0 or 1 inputs the weights 16 and 32 stay clear; icon and alarm
     * set alone give 66. Byte 1 is currentTemperature times 0.8 with the fraction dropped, so 30
     * gives 24, and byte 2 keeps the low eight bits of realFeelTemperature.
     */
    public static byte[] encodeWeatherPacket(int weatherLabel, int weatherIcon, int currentWeather,
                                             int clockType, int isOnlyAlarm, int currentTemperature,
                                             int realFeelTemperature) {
        byte[] bytes = new byte[3];
        bytes[0] = (byte) ((weatherLabel + 2 * weatherIcon + 4 * currentWeather + 8 * clockType + 64 * isOnlyAlarm) & 0xff);
        bytes[1] = (byte) (currentTemperature * 0.8);
        bytes[2] = (byte) (realFeelTemperature);
        return bytes;
    }

    /**
     * Encodes two alarms of four bytes each, a flag byte followed by hour, minute and second. In
     * each flag byte the on flag has weight 128, then Friday 64, Thursday 32, Wednesday 16,
     * Tuesday 8, Monday 4, Sunday 2 and Saturday 1; an enabled alarm on Monday and Friday gives
     * 128 + 64 + 4 = 196 (0xC4).
     */
    public static byte[] encodeClockPacket(int alarm1on, int sundayF, int mondayF, int tuesdayF,
                                           int wednesdayF, int thursdayF, int fridayF, int saturdayF,
                                           int reserved1, int hour1, int min1, int sec1,
                                           int alarm2on, int sundayF2, int mondayF2, int tuesdayF2,
                                           int wednesdayF2, int thursdayF2, int fridayF2, int saturdayF2,
                                           int reserved2, int hour2, int min2, int sec2) {
        byte[] bytes = new byte[8];
        bytes[0] = (byte) ((alarm1on * 128 + fridayF * 64 + thursdayF * 32 + wednesdayF * 16 + tuesdayF * 8 + mondayF * 4 + sundayF * 2 + saturdayF * 1) & 0xff);
        bytes[1] = (byte) (hour1);
        bytes[2] = (byte) (min1);
        bytes[3] = (byte) (sec1);
        // & binds more loosely than +, so the mask applies to the whole sum, the same result that
        // the parentheses give in byte 0.
        bytes[4] = (byte) (alarm2on * 128 + fridayF2 * 64 + thursdayF2 * 32 + wednesdayF2 * 16 + tuesdayF2 * 8 + mondayF2 * 4 + sundayF2 * 2 + saturdayF2 * 1 & 0xff);
        bytes[5] = (byte) (hour2);
        bytes[6] = (byte) (min2);
        bytes[7] = (byte) (sec2);
        return bytes;
    }

    /**
     * Encodes the map's current weather into 16 bytes: icon, temperature, humidity, three pressure
     * bytes, four wind bytes, two visibility bytes, and two bytes each for sunrise and sunset. A
     * field whose source is empty gets 0xFF, and a null map gives 0xFF in every byte. An exception
     * stops encoding at the field that failed and the array is still returned, so later bytes keep
     * their default 0; a null "current" entry therefore yields all zeros.
     */
    public static byte[] buildCurrentWeatherBytes(HashMap<String, Object> map, String pressureStr, String pressureUnit) {
        byte[] bytes = new byte[16];
        try {
            if (map != null) {
                CurrentWeather currentWeather = (CurrentWeather) map.get("current");
                Logger.log("Tool","当前天气:" + currentWeather.toString());

                // The icon comes from MyApplication's todayIcon, not from the CurrentWeather code;
                // an empty or null todayIcon gives 0xFF in byte 0.
                String weatherStr = MyApplication.getInstance().todayIcon;
                String temperatureStr = currentWeather.getTemp();
                String humidityStr = currentWeather.getHumidity();
                String windSpeedStr = currentWeather.getWindSpeed();
                String windDegreeStr = currentWeather.getDirection();

                if (!TextUtils.isEmpty(weatherStr)) {
                    bytes[0] = (byte) getIconCode(weatherStr);
                } else {
                    bytes[0] = (byte) 0xff;
                }

                if (!TextUtils.isEmpty(temperatureStr)){
                    // parseInt needs an integer string, which parseCurrentConditions supplies by
                    // dropping the fraction. For example -5 is stored as 5 + 128 = 133 (0x85) and
                    // 30 as 30, while anything below -99 becomes the fixed value 226.
                    int tempVal = Integer.parseInt(temperatureStr);
                    if (tempVal > 127) { // 超出0111 1111的最大值
                        bytes[1] = 127;
                    } else if (tempVal < -99) { // 超出1110 0010减去128的最小值
                        bytes[1] = (byte) 226;
                    } else if (tempVal < 0) { // 负数使用原码，取最高位的符号一位，与其它七位
                        bytes[1] = (byte) (tempVal * -1 + 128);
                    } else {
                        bytes[1] = (byte) tempVal;
                    }
                } else {
                    bytes[1] = (byte) 0xff;
                }

                if (!TextUtils.isEmpty(humidityStr)) {
                    // Humidity must be integer text; a fractional value makes parseInt throw,
                    // which ends encoding at this field.
                    int hum = Integer.parseInt(humidityStr);
                    if (hum >= 100) {
                        bytes[2] = 99;
                    } else {
                        bytes[2] = (byte) hum;
                    }
                } else {
                    bytes[2] = (byte) 0xff;
                }

                if (!TextUtils.isEmpty(pressureStr)) {
                    if (!TextUtils.isEmpty(pressureUnit)) {
                        // Bytes 3 and 4 hold one little-endian 16-bit value, the unit in the top
                        // two bits above the integer part masked to 14 bits (0-16383). For
                        // "1013.2" with unit "1", 16384 + 1013 = 17397 = 0x43F5, so byte 3 is 0xF5
                        // and byte 4 is 0x43. An empty unit leaves bytes 3 and 4 at 0 while byte 5
                        // is still written.
                        int pressureUnitVal = Integer.parseInt(pressureUnit);
                        int value = (pressureUnitVal << 14) + (Integer.valueOf(pressureStr.split("\\.")[0]) & 0b0011111111111111);
                        bytes[3] = (byte) (value & 0b11111111);
                        bytes[4] = (byte) ((value & 0b11111111_00000000) >> 8);
                    }

                    // Byte 5 holds the fraction as hundredths: a single digit is scaled by ten and
                    // two digits are taken as they are, so ".2" gives 20, ".05" gives 5, ".25"
                    // gives 25 and no fraction gives 0. Wind speed in byte 9 and visibility in
                    // byte 11 use the same rule.
                    if (pressureStr.split("\\.").length == 2) {
                        String temp = pressureStr.split("\\.")[1];
                        int dp = Integer.parseInt(temp);
                        if (dp < 10) {
                            if (temp.contains("0")) {
                                bytes[5] = (byte) dp;
                            } else {
                                bytes[5] = (byte) (dp * 10);
                            }
                        } else {
                            bytes[5] = (byte) dp;
                        }
                    } else {
                        bytes[5] = 0;
                    }
                } else {
                    bytes[3] = (byte) 0xff;
                    bytes[4] = (byte) 0xff;
                    bytes[5] = (byte) 0xff;
                }

                if (!TextUtils.isEmpty(windSpeedStr)) {
                    // A zero speed puts 0xFF in byte 6 instead of direction and level, but bytes 7
                    // to 9 still carry the speed itself.
                    if (Float.valueOf(windSpeedStr) == 0.0F) {
                        bytes[6] = (byte) 0xff;
                    } else {
                        if (!TextUtils.isEmpty(windDegreeStr)) {
                            // For 90 degrees and speed "15.0", windDirectionIndex gives 2 and
                            // windSpeedLevel gives 3, so byte 6 is (2 << 5) + 3 = 67; the three
                            // high bits fit directions 0-7 and the five low bits fit levels 0-17.
                            int windDegInt = windDirectionIndex(windDegreeStr);
                            int windSpeedInt = windSpeedLevel(windSpeedStr);
                            bytes[6] = (byte) ((windDegInt << 5) + (windSpeedInt & 0b00011111)); // 高3位为风向，低5位为风速等级
                        } else {
                            bytes[6] = (byte) 0xff;
                        }
                    }

                    // Bytes 7 and 8 are the integer part of the speed, low byte first, keeping 16
                    // bits.
                    bytes[7] = (byte) (Integer.parseInt(windSpeedStr.split("\\.")[0]) & 0b11111111);
                    bytes[8] = (byte) ((Integer.parseInt(windSpeedStr.split("\\.")[0]) & 0b11111111_00000000) >> 8);

                    if (windSpeedStr.split("\\.").length == 2) {
                        String temp = windSpeedStr.split("\\.")[1];
                        int dp = Integer.parseInt(windSpeedStr.split("\\.")[1]);
                        if (dp < 10) {
                            if (temp.contains("0")) {//如果是两位
                                bytes[9] = (byte) dp;
                            } else {//如果是一位
                                bytes[9] = (byte) (dp * 10);
                            }
                        } else {
                            bytes[9] = (byte) dp;
                        }
                    } else {
                        bytes[9] = 0;
                    }
                } else {
                    bytes[6] = (byte) 0xff;
                    bytes[7] = (byte) 0xff;
                    bytes[8] = (byte) 0xff;
                    bytes[9] = (byte) 0xff;
                }

                if (!TextUtils.isEmpty(currentWeather.getVisibility())) {
                    // Only the low eight bits of the visibility's integer part fit in byte 10, so
                    // 300 would be sent as 44; the fraction goes to byte 11 by the hundredths
                    // rule.
                    bytes[10] = (byte) Integer.parseInt(currentWeather.getVisibility().split("\\.")[0]);
                    if (currentWeather.getVisibility().split("\\.").length == 2) {
                        String temp = currentWeather.getVisibility().split("\\.")[1];
                        int dp = Integer.parseInt(currentWeather.getVisibility().split("\\.")[1]);
                        if (dp < 10) {
                            if (temp.contains("0")) {
                                bytes[11] = (byte) dp;
                            } else {
                                bytes[11] = (byte) (dp * 10);
                            }
                        } else {
                            bytes[11] = (byte) dp;
                        }
                    } else {
                        bytes[11] = 0;
                    }
                } else {
                    bytes[10] = (byte) 0xff;
                    bytes[11] = (byte) 0xff;
                }

                // Sunrise must be text with exactly one space, such as "6:12 AM": the hour is the
                // part before the colon and the minute sits between the colon and the space,
                // giving bytes 6 and 12. Any other shape gets 0xFF in both bytes.
                if (!TextUtils.isEmpty(currentWeather.getSunrise()) && currentWeather.getSunrise().split(" ").length == 2) {
                    String sunrise = currentWeather.getSunrise().split(":")[0];
                    String suriseMS = currentWeather.getSunrise().split(":")[1].split(" ")[0];
                    bytes[12] = (byte) Integer.parseInt(sunrise);
                    bytes[13] = (byte) Integer.parseInt(suriseMS);
                } else {
                    bytes[12] = (byte) 0xff;
                    bytes[13] = (byte) 0xff;
                }

                if (!TextUtils.isEmpty(currentWeather.getSunset()) && currentWeather.getSunset().split(" ").length == 2) {
                    String sunset = currentWeather.getSunset().split(":")[0];
                    String sunsetMS = currentWeather.getSunset().split(":")[1].split(" ")[0];
                    // The sunset hour is in 12-hour form, so twelve is added to reach the
                    // afternoon hour.
                    bytes[14] = (byte) (Integer.parseInt(sunset) + 12);
                    bytes[15] = (byte) Integer.parseInt(sunsetMS);
                } else {
                    bytes[14] = (byte) 0xff;
                    bytes[15] = (byte) 0xff;
                }
            } else {
                for (int i = 0; i < 16; i++) {
                    bytes[i] = (byte) 0xff;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Encodes up to five forecast days at three bytes each, icon then maximum then minimum, with
     * every byte set to 0xFF first so unfilled slots, a null map and an empty list all read 0xFF.
     * Slot 0 stands for today, as dated by the "current" entry of MyApplication's weatherCache,
     * which must be present. The loop reads entries 0 to 4, so a list shorter than five ends in an
     * IndexOutOfBoundsException that is caught, keeping the days already written.
     */
    public static byte[] buildForecastBytes(HashMap<String, Object> map) {
        byte[] bytes = new byte[15]; // 5天的预报，每天占3个字节，共15个字节
        for (int i = 0; i < 15; i++) {
            bytes[i] = (byte) 0xFF;
        }

        try {
            if (map == null || map.size() == 0) {
                return bytes;
            }

            List<ForecastDay> forecast = (List<ForecastDay>) map.get("forecast");
            if (forecast == null || forecast.size() == 0) {
                return bytes;
            }

            boolean startToday = false; // 动态判断预报列表中从哪一天开始发到板子上去
            int j = 0; // 在没有今天预报的情况下，下标从1开始
            for (int i = 0; i < 5; i++) {

                ForecastDay forecastDay = forecast.get(i);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date forecastDate = sdf.parse(forecastDay.getDate());
                // Both dates are parsed with the date-only pattern; lastTime has a trailing time
                // that parse ignores, so both values fall at midnight of their day and compare by
                // day alone.
                Date curDate = sdf.parse(((CurrentWeather) MyApplication.getInstance().weatherCache.get("current")).getLastTime());
                // Alignment happens once, on the first entry not before today: an entry already
                // after today bumps j so slot 0 stays 0xFF, today's entry takes slot 0, and
                // earlier entries are skipped without advancing j. With entries starting tomorrow,
                // entries 0-3 fill slots 1-4 and entry 4 reaches j = 5, which the bounds check
                // drops; with entries starting yesterday, entry 0 is skipped and slot 4 stays
                // 0xFF.
                if (!startToday && curDate != null) {
                    if (curDate.compareTo(forecastDate) < 0) {
                        j++; // 还没到今天，说明在日期列表中没有今天的天气预报
                        startToday = true;
                    } else if (curDate.getYear() == forecastDate.getYear() && curDate.getMonth() == forecastDate.getMonth()
                            && curDate.getDate() == forecastDate.getDate()) {
                        startToday = true; // 就是今天
                    } else {
                        continue; // 已经越过今天
                    }
                }

                // j reaches 5 only when slot 0 was left empty for a missing today, and this guard
                // then keeps the write inside the 15 bytes.
                if (j * 3 + 2 < 15) {
                    String weatherStr = forecastDay.getWeatherIcon();
                    if (!TextUtils.isEmpty(weatherStr)) {
                        bytes[j * 3 + 0] = (byte) getIconCode(weatherStr);
                    } else {
                        bytes[j * 3 + 0] = (byte) 0xff;
                    }

                    String temperatureMaxStr = forecastDay.getMaxTemperature();
                    if (!TextUtils.isEmpty(temperatureMaxStr)) {
                        // Negative temperatures use the same sign-magnitude form as the current
                        // temperature but without clamping, so -3 becomes 3 + 128 = 131 and the
                        // byte cast keeps only the low eight bits of larger values.
                        if (Integer.parseInt(temperatureMaxStr) >= 0) {
                            bytes[j * 3 + 1] = (byte) Integer.parseInt(forecastDay.getMaxTemperature());
                        } else {
                            bytes[j * 3 + 1] = (byte) (Integer.parseInt(forecastDay.getMaxTemperature()) * -1 + 128);
                        }
                    } else {
                        bytes[j * 3 + 1] = (byte) 0xff;
                    }

                    String temperatureMinStr = forecastDay.getMinTemperature();
                    if (!TextUtils.isEmpty(temperatureMinStr)) {
                        if (Integer.parseInt(temperatureMinStr) >= 0) {
                            bytes[j * 3 + 2] = (byte) Integer.parseInt(forecastDay.getMinTemperature());
                        } else {
                            bytes[j * 3 + 2] = (byte) (Integer.parseInt(forecastDay.getMinTemperature()) * -1 + 128);
                        }
                    } else {
                        bytes[j * 3 + 2] = (byte) 0xff;
                    }
                }
                j++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytes;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static int spToPx(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before truncating rounds positive results to the nearest pixel: 15 sp at a
        // font scale of 1.5 is 22.5, plus 0.5 gives 23.
        return (int) (spValue * fontScale + 0.5F);
    }

    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding with display density instead of font scale: 10 dp at density 2.75 is 27.5,
        // plus 0.5 gives 28.
        return (int) (dpValue * scale + 0.5F);
    }

    public static void hideKeyboard(Context context, EditText view) {
        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token of the given EditText selects which window's soft keyboard is hidden.
        inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                0);
    }

    public static boolean isAppInBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the most recent task is requested; the app counts as in the background when that
        // task's top activity belongs to another package, and an empty list counts as foreground.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            return !tasks.get(0).topActivity.getPackageName().equals(context.getPackageName());
        }
        return false;
    }

    public static boolean isActivityGone(Activity activity) {
        // A null activity counts as gone, so callers can pass a reference that was never set.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Shows the toast layout as a full-screen, centred dialog with the given message and button
     * title; nothing is shown when the activity is finishing. The context must be an Activity,
     * since it is cast before that check.
     */
    public static void showInfoDialog(Context context, String message, String okButtonTitle) {
        // 布局填充器
        LayoutInflater inflaterDl = LayoutInflater.from(context);
        // 填充得到视图
        View layout = inflaterDl.inflate(R.layout.toast, null);

        AlertDialog dialog = new AlertDialog.Builder(context).create(); // 创建一个dialog
        if (context != null) {
            if (!((Activity) context).isFinishing()) {
                // show() runs before the window calls because the dialog installs its own content
                // when it is shown, which would replace a layout set earlier.
                dialog.show();
                Window window = dialog.getWindow(); // 获取window对象
                window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                window.setGravity(Gravity.CENTER); // 设置居中
                window.setContentView(layout);// 设置填充View
                Button bt_ok = (Button) window.findViewById(R.id.bt_ok);
                TextView textView = (TextView) window.findViewById(R.id.tv_toast);

                textView.setText(message);
                bt_ok.setText(okButtonTitle);

                // The button both dismisses the dialog and resets MyDeciveFramentActivity.canClick
                // through dismissDialog; closing the dialog any other way, such as with the back
                // key, leaves canClick unchanged.
                bt_ok.setOnClickListener(v -> WeatherTool.dismissDialog(dialog, v));
            }

        }
    }

    /**
     * canClick is reset even when dialog is null, so clicks are accepted again in either case.
     */
    private static void dismissDialog(AlertDialog dialog, View v) {
        if (dialog != null) {
            dialog.dismiss();
        }
        MyDeciveFramentActivity.canClick = true;
    }

    /**
     * Maps a bearing in whole degrees to one of eight 45-degree sectors, 0 centred on 0 degrees
     * and rising with the angle to 7. The text must be an integer, since "90.0" makes parseInt
     * throw. With integer input the half-degree bounds are never hit exactly: 22 gives 0, 23 gives
     * 1 and 200 gives 4. The remainder keeps the sign, so a negative bearing reaches the final
     * else and gives 0, as does null.
     */
    public static int windDirectionIndex(String windDegree) {
        int windDegreeValue;
        if (windDegree != null) {
            windDegreeValue = Integer.parseInt(windDegree);
            windDegreeValue = windDegreeValue % 360;
            if (windDegreeValue >= 0 && windDegreeValue < 22.5) {
                windDegreeValue = 0;
            } else if (337.5 < windDegreeValue && windDegreeValue <= 360) {
                windDegreeValue = 0; // 与0重叠了
            } else if (22.5 < windDegreeValue && windDegreeValue < 67.5) {
                windDegreeValue = 1;
            } else if (67.5 < windDegreeValue && windDegreeValue < 112.5) {
                windDegreeValue = 2;
            } else if (112.5 < windDegreeValue && windDegreeValue < 157.5) {
                windDegreeValue = 3;
            } else if (157.5 < windDegreeValue && windDegreeValue < 202.5) {
                windDegreeValue = 4;
            } else if (202.5 < windDegreeValue && windDegreeValue < 247.5) {
                windDegreeValue = 5;
            } else if (247.5 < windDegreeValue && windDegreeValue < 292.5) {
                windDegreeValue = 6;
            } else if (292.5 < windDegreeValue && windDegreeValue < 337.5) {
                windDegreeValue = 7;
            } else {
                windDegreeValue = 0;
            }
        } else {
            windDegreeValue = 0;
        }
        return windDegreeValue;
    }

    /**
     * Maps a speed to a level from 0 to 17 by fixed thresholds, each range including its lower
     * bound: 0.9 gives 0, 1.0 gives 1, 15.0 gives 3, and 202 or more gives 17. A null or
     * non-numeric string is caught and gives 0, and NaN fails every comparison and also ends at 0.
     */
    public static int windSpeedLevel(String windSpeed) {
        int level = 0;
        try {
            double speed = Double.parseDouble(windSpeed);
            if (speed < 1.0) {
                level = 0;
            } else if (1.0 <= speed && speed < 6.0) {
                level = 1;
            } else if (6.0 <= speed && speed < 12.0) {
                level = 2;
            } else if (12.0 <= speed && speed < 20.0) {
                level = 3;
            } else if (20.0 <= speed && speed < 29.0) {
                level = 4;
            } else if (29.0 <= speed && speed < 39.0) {
                level = 5;
            } else if (39.0 <= speed && speed < 50.0) {
                level = 6;
            } else if (50.0 <= speed && speed < 62.0) {
                level = 7;
            } else if (62.0 <= speed && speed < 75.0) {
                level = 8;
            } else if (75.0 <= speed && speed < 89.0) {
                level = 9;
            } else if (89.0 <= speed && speed < 103.0) {
                level = 10;
            } else if (103.0 <= speed && speed < 118.0) {
                level = 11;
            } else if (118.0 <= speed && speed < 134.0) {
                level = 12;
            } else if (134.0 <= speed && speed < 150.0) {
                level = 13;
            } else if (150.0 <= speed && speed < 167.0) {
                level = 14;
            } else if (167.0 <= speed && speed < 184.0) {
                level = 15;
            } else if (184.0 <= speed && speed < 202.0) {
                level = 16;
            } else if (202.0 <= speed) {
                level = 17;
            } else {
                level = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return level;
    }

    /**
     * Picks one of sixteen names by 22.5-degree sectors, values[0] covering above 348.75 through
     * 11.25, so values must hold at least sixteen entries. 45 degrees gives values[2] and 180
     * gives values[8]. The degrees must be integer text, and a negative remainder is at most
     * 11.25, so any negative bearing gives values[0].
     */
    public static String windDirectionName(String[] values, String windDegree) {
        double dwd = Integer.parseInt(windDegree);
        dwd = dwd % 360;
        if (dwd > 348.75 || dwd <= 11.25) {
            return values[0];
        } else if (11.25 < dwd && dwd <= 33.75) {
            return values[1];
        } else if (33.7 < dwd && dwd <= 56.25) {
            return values[2];
        } else if (56.25 < dwd && dwd <= 78.75) {
            return values[3];
        } else if (78.75 < dwd && dwd <= 101.25) {
            return values[4];
        } else if (101.25 < dwd && dwd <= 123.75) {
            return values[5];
        } else if (123.75 < dwd && dwd <= 146.25) {
            return values[6];
        } else if (146.25 < dwd && dwd <= 168.75) {
            return values[7];
        } else if (168.75 < dwd && dwd <= 191.25) {
            return values[8];
        } else if (191.25 < dwd && dwd <= 213.75) {
            return values[9];
        } else if (213.75 < dwd && dwd <= 236.25) {
            return values[10];
        } else if (236.25 < dwd && dwd <= 258.75) {
            return values[11];
        } else if (258.75 < dwd && dwd <= 281.25) {
            return values[12];
        } else if (281.25 < dwd && dwd <= 303.75) {
            return values[13];
        } else if (303.75 < dwd && dwd <= 326.25) {
            return values[14];
        } else if (326.25 < dwd && dwd <= 348.75) {
            return values[15];
        } else {
            return "";
        }
    }

    /**
     * Packs a Date into five bytes, smallest unit first: minute, hour, day of month, month counted
     * from 1, then the year as years since 2000, all read in the device's time zone. getYear
     * counts from 1900, so subtracting 100 gives years since 2000. A null date gives five zero
     * bytes.
     */
    public static byte[] encodeDateTime(Date dt) {
        byte[] bts = new byte[5];
        if (dt != null) {
            bts[0] = (byte) dt.getMinutes();
            bts[1] = (byte) dt.getHours();
            bts[2] = (byte) dt.getDate();
            bts[3] = (byte) (dt.getMonth() + 1);
            bts[4] = (byte) (dt.getYear() - 100);
        } else {
            bts[0] = 0x00;
            bts[1] = 0x00;
            bts[2] = 0x00;
            bts[3] = 0x00;
            bts[4] = 0x00;
        }
        return bts;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm" text; on any exception it prints the error and returns the Date
     * from the fallback constructor instead of throwing.
     */
    public static Date parseDateTime(String dts) {
        Date date = new Date(2000, 1, 1, 1, 1);
        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(dts);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Accepts only ASCII digits, and because empty text is rejected first, at least one digit is
     * needed: "42" passes while "-3", "4.2" and " 7" fail.
     */
    public static boolean isNumeric(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        String pattern = "[0-9]*";
        Pattern pt = Pattern.compile(pattern);
        Matcher match = pt.matcher(str);
        return match.matches();
    }

    /**
     * Divides by 1.61 and truncates toward zero to one decimal rather than rounding: "10" gives
     * 6.21 and returns "6.2". Non-numeric text makes Double.valueOf throw to the caller.
     */
    public static String kmToMiles(String kmStr) {
        double miles = Double.valueOf(kmStr);
        miles = miles / 1.61;
        BigDecimal b = new BigDecimal(miles);
        return b.setScale(1, RoundingMode.DOWN).toPlainString();
    }

    /**
     * Multiplies by 0.02953 and truncates to two decimals: "1013" gives about 29.914 and returns
     * "29.91". The product is held as a float, so digits beyond float precision come from its
     * binary value.
     */
    public static String convertPressureToInHg(String pressureStr) {
        float pressure = Float.valueOf(pressureStr);
        pressure = (float) (pressure * 0.02953);

        BigDecimal b = new BigDecimal(pressure);
        return b.setScale(2, RoundingMode.DOWN).toPlainString();
    }

    /**
     * Builds but does not show a dialog with the loading1 layout; setCancelable(false) keeps the
     * back key from closing it, so the caller must dismiss it. A null context gives null.
     */
    public static Dialog createLoadingDialog(Context context) {
        if (context != null) {
            View v = View.inflate(context, R.layout.loading1, null);// dialog弹出时的显示界面
            Dialog loadingDialog = new Dialog(context, R.style.loading);// 创建自定义样式dialog
            loadingDialog.setCancelable(false); // 按钮禁用
            loadingDialog.setContentView(v);

            return loadingDialog;
        }
        return null;
    }

    public static String celsiusToFahrenheit(String celsiusStr) {
        // Applies C × 1.8 + 32 and drops the fraction toward zero: "21.5" gives 70.7 and returns
        // "70", and "-20" gives -4.0 and returns "-4".
        return String.valueOf((int) (Float.valueOf(celsiusStr) * 1.8 + 32));
    }

    /**
     * Truncates toward zero to one decimal and pads shorter values: "2.78" gives "2.7", "-2.78"
     * gives "-2.7" and "3" gives "3.0". Non-numeric text makes the BigDecimal constructor throw to
     * the caller.
     */
    public static String roundToOneDecimal(String decimalStr) {
        BigDecimal b = new BigDecimal(decimalStr);
        decimalStr = b.setScale(1, RoundingMode.DOWN).toPlainString();
        return decimalStr;
    }

    /**
     * Queries the translate endpoint with the coordinates as Java prints doubles, unencoded, and
     * the language encoded, then names the first match with parseLocationName; a failed request
     * passes null there, which returns null.
     */
    public static String translateLocationName(double latitude, double longitude, String language) {
        String translateUrl = BASE_URL + "/locations/v1/cities/translate.json?q=" + latitude + "," + longitude
                + "&language=" + encodeQueryParam(language) + "&apikey=YOUR_ACCUWEATHER_API_KEY";
        String str = WeatherTool.httpGet(translateUrl);
        return WeatherTool.parseLocationName(str);
    }

    /**
     * Queries the same endpoint with the address text encoded. A failed request returns null;
     * otherwise the result holds each match's name and coordinates, or is empty when the reply
     * does not parse.
     */
    public static List<HashMap<String, Object>> searchLocations(String addr, String language) {
        String searchAddrUrl = BASE_URL + "/locations/v1/cities/translate.json?q=" + encodeQueryParam(addr)
                + "&language=" + encodeQueryParam(language) + "&apikey=YOUR_ACCUWEATHER_API_KEY";
        String str = WeatherTool.httpGet(searchAddrUrl);
        if(str!=null) {
            return WeatherTool.parseLocationList(str);
        }else{
            return null;
        }
    }

    /**
     * Returns the icon of the forecast day whose yyyy-MM-dd date equals the condition's date, or
     * "31" when none of the first five matches. Both dates come from the same pattern and default
     * locale in the parsers, so plain string equality compares days. The list needs five entries
     * unless a match comes sooner, since get(i) throws otherwise.
     */
    public static String findTodayIcon(CurrentWeather condition, List<ForecastDay> forecast) {
        String today = condition.getDate();
        for (int i = 0; i < 5; i++) {
            ForecastDay day = forecast.get(i);
            if (today.equals(day.getDate())) {
                return day.getWeatherIcon();
            }
        }
        return "31"; // 找不到时就用默认的
    }

    /**
     * Same search as findTodayIcon, returning the whole ForecastDay and null instead of a default
     * when no day matches.
     */
    public static ForecastDay findTodayForecast(CurrentWeather condition, List<ForecastDay> forecast) {
        String today = condition.getDate();
        for (int i = 0; i < 5; i++) {
            ForecastDay day = forecast.get(i);
            if (today.equals(day.getDate())) {
                return day;
            }
        }
        return null; // 找不到时返回null
    }

    /**
     * Uses the platform Geocoder for one address and joins subLocality, locality and adminArea
     * with commas, most specific first. A subLocality without a locality stops there, so adminArea
     * is dropped; with no subLocality the result is "locality,adminArea" or adminArea alone. An
     * address with none of the three gives an empty string, while no address or any exception,
     * such as the geocoder's I/O failure, gives null.
     */
    public static String reverseGeocode(Context context, double latitude, double longitude) {
        try {
            Geocoder gc = new Geocoder(context, Locale.getDefault());

            List<Address> locationList = gc.getFromLocation(latitude, longitude, 1);
            if (locationList != null && locationList.size() > 0) {
                Address ad = locationList.get(0);
                String subLocality = ad.getSubLocality(); // 区
                String locality = ad.getLocality(); // 市
                String adminArea = ad.getAdminArea(); // 省
                StringBuilder sb = new StringBuilder();
                if (subLocality != null) {
                    sb.append(subLocality);
                    if (locality != null) {
                        sb.append(",").append(locality);
                        if (adminArea != null) {
                            sb.append(",").append(adminArea);
                        }
                    }
                } else if (locality != null) {
                    sb.append(locality);
                    if (adminArea != null) {
                        sb.append(",").append(adminArea);
                    }
                } else if (adminArea != null) {
                    sb.append(adminArea);
                }
                return sb.toString();
            }
        } catch (Exception ex) {

        }

        return null;
    }

    /**
     * Decodes a sign-magnitude byte plus a fraction into text, the reverse of the temperature
     * packing: bit 7 is the sign, the low seven bits are the integer part, and unsignedValue is
     * printed after the point as it is. For (133, 5) the magnitude is 5 with the sign bit set,
     * giving "-5.5", and (20, 25) gives "20.25". Either argument equal to 0xFF returns null.
     */
    public static String formatSignedValue(int signedValue, int unsignedValue) {
        if (signedValue == 0xff || unsignedValue == 0xff) {
            return null;
        }

        byte b = (byte) signedValue;
        String result = (b & 0x7f) + "." + unsignedValue;
        int hbit = (b & 0x80) >> 7;
        if (hbit == 0) {
            return result;
        } else {
            return "-" + result;
        }
    }
}
