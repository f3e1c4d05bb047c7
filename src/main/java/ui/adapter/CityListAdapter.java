/*
 * Shows a list of city rows for choosing the weather location and saves the choice when a row is
 * tapped. Each row is a map with "city", "latitude" and "longitude" string entries. The host
 * supplies the list and three flags through the constructor or updateData, and getView draws each
 * row's icons from those flags. getView also records whether the last row is a real city, and
 * onCityClicked reads that flag, so a click relies on an earlier getView pass. A click updates the
 * shared MyApplication state, the "weather" preferences and WeatherTool, then leaves the screen
 * through openNextScreen.
 */
package ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;
import com.syveria.bluclock.view.MainActivity;
import com.syveria.bluclock.view.SettingsActivity;

import util.Logger;
import util.WeatherTool;

import java.util.HashMap;
import java.util.List;

/**
 * Rows are drawn from the list held in cities; icon and click behaviour comes from showLocation,
 * locating and refreshing.
 */
public class CityListAdapter extends BaseAdapter {
    /**
     * Static, so every instance shares it and each constructor call replaces it. openNextScreen
     * casts it to Activity, so the context passed in must be an Activity.
     */
    private static Context appContext;
    /**
     * Row maps in display order; getCount treats null as empty, while getItem and getView index it
     * directly.
     */
    private List<HashMap<String, Object>> cities;
    private LayoutInflater inflater;
    /**
     * While set, with showLocation on, row 1 shows a spinning loading icon.
     */
    private boolean locating;
    /**
     * Spins row 0's side icon, but only while row 0 still holds the search tip text.
     */
    private boolean refreshing;
    /**
     * Turns on row icons and tapping; when false every row is blank and has no click listener.
     */
    private boolean showLocation;
    /**
     * Recomputed in getView from the last row each time a row is drawn; a tap on the last row is
     * saved only while it is true.
     */
    private boolean showLocationCity = true;

    /**
     * Stores the list and flags as given and gets the layout inflater from the same context.
     */
    public CityListAdapter(Context context, List<HashMap<String, Object>> list, boolean showLocation, boolean locating, boolean refreshing) {
        appContext = context;
        this.cities = list;
        this.showLocation = showLocation;
        this.locating = locating;
        this.refreshing = refreshing;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Caches a row's three views in the row's tag so a recycled row skips findViewById.
     */
    public class CityViewHolder {
        ImageView icon;
        ImageView locationIcon;
        TextView title;
    }

    /**
     * With returnToMain unset it opens SettingsActivity; otherwise it opens MainActivity and
     * clears returnToMain. Either way the current activity is finished and the same slide
     * transition plays.
     */
    private void openNextScreen() {
        if (!MyApplication.getInstance().returnToMain) {
            appContext.startActivity(new Intent(appContext, SettingsActivity.class));
            ((Activity) appContext).finish();
            ((Activity) appContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        } else {
            ((Activity) appContext).startActivity(new Intent(appContext, MainActivity.class));
            ((Activity) appContext).finish();
            ((Activity) appContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            // Cleared only on this path, so a set flag sends exactly one pick back to the main
            // screen.
            MyApplication.getInstance().returnToMain = false;
        }
    }

    /**
     * Saves the tapped row as the weather city. Row 0 becomes the auto city in slot 0 with
     * autoLocation true; any other row becomes the manual city in slot 1 with autoLocation false.
     * Both halves of the autoLocation test run the same cases. Example: with four rows, tapping
     * row 2 saves it as manual, and tapping row 3 does so only if showLocationCity is true.
     */
    private void onCityClicked(int i, SharedPreferences sharedPreferences, View view) {
        HashMap<String, Object> city = this.cities.get(i);
        String cityName = (String) city.get("city");
        // The search tip is placeholder text, not a city, so it is turned into null here.
        if (appContext.getResources().getString(R.string.tip_search_location).equals(cityName)) {
            cityName = null;
        }
        if (MyApplication.getInstance().autoLocation) {
            // Row 0 is the located city. It is stored as autoCityName, saved with slot 0, and
            // autoLocation is persisted as true. With a one-row list this branch wins over the
            // last-row branch.
            if (i == 0) {
                // A null name means row 0 still shows the tip, so the tap does nothing: no save
                // and no screen change.
                if (cityName != null && !appContext.getResources().getString(R.string.tip_search_location).equals(cityName)) {
                    MyApplication.getInstance().autoLocation = true;
                    MyApplication.getInstance().settingsChanged = true;
                    MyApplication.getInstance().autoCityName = cityName;
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    // apply writes the flag in the background; the in-memory value was already set
                    // above.
                    edit.putBoolean("autoLocation", MyApplication.getInstance().autoLocation);
                    edit.apply();
                    String latitude = (String) city.get("latitude");
                    String longitude = (String) city.get("longitude");
                    // Slot 0 holds the located city, while every manual branch uses slot 1.
                    WeatherTool.saveCity(appContext, MyApplication.getInstance().autoCityName, latitude, longitude, 0);
                    openNextScreen();
                }
            } else if (i == this.cities.size() - 1) {
                // showLocationCity is false when the last row is the search tip or the no-data
                // text; the tap is then ignored.
                if (this.showLocationCity) {
                    MyApplication.getInstance().settingsChanged = true;
                    MyApplication.getInstance().autoLocation = false;
                    MyApplication.getInstance().manualCityName = cityName;
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putBoolean("autoLocation", MyApplication.getInstance().autoLocation);
                    edit.apply();
                    String latitude = (String) city.get("latitude");
                    String longitude = (String) city.get("longitude");
                    WeatherTool.saveCity(appContext, MyApplication.getInstance().manualCityName, latitude, longitude, 1);
                    openNextScreen();
                }
            } else {
                MyApplication.getInstance().settingsChanged = true;
                MyApplication.getInstance().autoLocation = false;
                MyApplication.getInstance().manualCityName = cityName;
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putBoolean("autoLocation", MyApplication.getInstance().autoLocation);
                edit.apply();
                String latitude = (String) city.get("latitude");
                String longitude = (String) city.get("longitude");
                WeatherTool.saveCity(appContext, MyApplication.getInstance().manualCityName, latitude, longitude, 1);
                openNextScreen();
            }
        } else if (i == 0) {
            if (cityName != null && !appContext.getResources().getString(R.string.tip_search_location).equals(cityName)) {
                MyApplication.getInstance().autoLocation = true;
                MyApplication.getInstance().settingsChanged = true;
                MyApplication.getInstance().autoCityName = cityName;
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putBoolean("autoLocation", MyApplication.getInstance().autoLocation);
                edit.apply();
                String latitude = (String) city.get("latitude");
                String longitude = (String) city.get("longitude");
                WeatherTool.saveCity(appContext, MyApplication.getInstance().autoCityName, latitude, longitude, 0);
                openNextScreen();
            }
        } else if (i == this.cities.size() - 1) {
            if (this.showLocationCity) {
                MyApplication.getInstance().autoLocation = false;
                MyApplication.getInstance().settingsChanged = true;
                MyApplication.getInstance().manualCityName = cityName;
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putBoolean("autoLocation", MyApplication.getInstance().autoLocation);
                edit.apply();
                String latitude = (String) city.get("latitude");
                String longitude = (String) city.get("longitude");
                WeatherTool.saveCity(appContext, MyApplication.getInstance().manualCityName, latitude, longitude, 1);
                openNextScreen();
            }
        } else {
            MyApplication.getInstance().autoLocation = false;
            MyApplication.getInstance().settingsChanged = true;
            MyApplication.getInstance().manualCityName = cityName;
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("autoLocation", MyApplication.getInstance().autoLocation);
            edit.apply();
            String latitude = (String) city.get("latitude");
            String longitude = (String) city.get("longitude");
            WeatherTool.saveCity(appContext, MyApplication.getInstance().manualCityName, latitude, longitude, 1);
            openNextScreen();
        }
        // Logs the auto city name whichever branch ran, including taps that changed nothing.
        Logger.info("CitiesListViewAdapter", "loCityDetails:" + MyApplication.getInstance().autoCityName);
    }

    /**
     * Replaces the list and all three flags, then notifyDataSetChanged makes the list view call
     * getView again, which also recomputes showLocationCity.
     */
    public void updateData(List<HashMap<String, Object>> list, boolean showLocation, boolean locating, boolean refreshing) {
        this.cities = list;
        this.showLocation = showLocation;
        this.locating = locating;
        this.refreshing = refreshing;
        notifyDataSetChanged();
        Logger.debug("CitiesListViewAdapter", this.cities.toString());
    }

    @Override // android.widget.Adapter
    public int getCount() {
        // A null list counts as zero rows, so getView is not called for it.
        List<HashMap<String, Object>> list = this.cities;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override // android.widget.Adapter
    public Object getItem(int i) {
        return this.cities.get(i);
    }

    @Override // android.widget.Adapter
    public long getItemId(int i) {
        // The position doubles as the id, so an id names a different city after updateData
        // reorders the list.
        return i;
    }

    /**
     * Reuses the row's holder when the view is recycled, sets both icons from the flags and from
     * whether row 0 holds the search tip, then sets the title and click listener. Because rows are
     * recycled, each branch sets both icons' visibility and clears or restarts their animations,
     * so no spinner carries over from a row drawn earlier. Any exception is printed and the row is
     * returned as far as it got.
     */
    @Override // android.widget.Adapter
    public View getView(final int i, View view, ViewGroup viewGroup) {
        CityViewHolder cityViewHolder;
        // Private "weather" preferences. They are captured by the click listener below.
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("weather", Context.MODE_PRIVATE);
        // First use of this row view: inflate it and keep its holder as the tag.
        if (view == null) {
            cityViewHolder = new CityViewHolder();
            view = this.inflater.inflate(R.layout.item2_cities, null);
            cityViewHolder.icon = (ImageView) view.findViewById(R.id.iv_item2_cities);
            cityViewHolder.title = (TextView) view.findViewById(R.id.tv_item2_cities);
            cityViewHolder.locationIcon = (ImageView) view.findViewById(R.id.iv_item2_locationing);
            view.setTag(cityViewHolder);
        } else {
            cityViewHolder = (CityViewHolder) view.getTag();
        }
        try {
            // With showLocation on: if row 0 is the search tip, row 0 gets the location icon plus
            // a side spinner while refreshing, and row 1 a loading spinner while locating. If row
            // 0 is a real city, row 0 gets a still location icon and row 1 the spinner while
            // locating. Other rows stay blank.
            if (this.showLocation) {
                // Compares row 0 with the tip text; only in this case does refreshing affect the
                // side icon.
                if (appContext.getResources().getString(R.string.tip_search_location).equals(this.cities.get(0).get("city"))) {
                    if (this.locating) {
                        if (i == 0) {
                            cityViewHolder.icon.setVisibility(View.VISIBLE);
                            cityViewHolder.icon.setImageResource(R.mipmap.rlocation);
                            cityViewHolder.icon.clearAnimation();
                            if (this.refreshing) {
                                cityViewHolder.locationIcon.setVisibility(View.VISIBLE);
                                Animation loadAnimation2 = AnimationUtils.loadAnimation(appContext, R.anim.refresh);
                                if (loadAnimation2 != null) {
                                    cityViewHolder.locationIcon.startAnimation(loadAnimation2);
                                }
                            } else {
                                cityViewHolder.locationIcon.setVisibility(View.GONE);
                                cityViewHolder.locationIcon.clearAnimation();
                            }
                        } else if (i == 1) {
                            cityViewHolder.icon.setVisibility(View.VISIBLE);
                            cityViewHolder.locationIcon.setVisibility(View.GONE);
                            cityViewHolder.icon.setImageResource(R.drawable.loading);
                            Animation loadAnimation3 = AnimationUtils.loadAnimation(appContext, R.anim.refresh);
                            if (loadAnimation3 != null) {
                                cityViewHolder.icon.startAnimation(loadAnimation3);
                            }
                        } else {
                            // INVISIBLE keeps the icon's space. GONE removes the side icon.
                            cityViewHolder.icon.setVisibility(View.INVISIBLE);
                            cityViewHolder.locationIcon.setVisibility(View.GONE);
                            cityViewHolder.icon.clearAnimation();
                            cityViewHolder.locationIcon.clearAnimation();
                        }
                    } else if (i == 0) {
                        cityViewHolder.icon.setVisibility(View.VISIBLE);
                        cityViewHolder.icon.setImageResource(R.mipmap.rlocation);
                        cityViewHolder.icon.clearAnimation();
                        if (this.refreshing) {
                            cityViewHolder.locationIcon.setVisibility(View.VISIBLE);
                            Animation loadAnimation4 = AnimationUtils.loadAnimation(appContext, R.anim.refresh);
                            if (loadAnimation4 != null) {
                                cityViewHolder.locationIcon.startAnimation(loadAnimation4);
                            }
                        } else {
                            cityViewHolder.locationIcon.setVisibility(View.GONE);
                            cityViewHolder.locationIcon.clearAnimation();
                        }
                    } else {
                        cityViewHolder.icon.setVisibility(View.INVISIBLE);
                        cityViewHolder.locationIcon.setVisibility(View.GONE);
                        cityViewHolder.icon.clearAnimation();
                        cityViewHolder.locationIcon.clearAnimation();
                    }
                } else if (this.locating) {
                    if (i == 0) {
                        cityViewHolder.icon.setVisibility(View.VISIBLE);
                        cityViewHolder.locationIcon.setVisibility(View.GONE);
                        cityViewHolder.icon.setImageResource(R.mipmap.rlocation);
                        cityViewHolder.icon.clearAnimation();
                        cityViewHolder.locationIcon.clearAnimation();
                    } else if (i == 1) {
                        cityViewHolder.icon.setVisibility(View.VISIBLE);
                        cityViewHolder.locationIcon.setVisibility(View.GONE);
                        cityViewHolder.icon.setImageResource(R.drawable.loading);
                        Animation loadAnimation5 = AnimationUtils.loadAnimation(appContext, R.anim.refresh);
                        if (loadAnimation5 != null) {
                            cityViewHolder.icon.startAnimation(loadAnimation5);
                        }
                    } else {
                        cityViewHolder.icon.setVisibility(View.INVISIBLE);
                        cityViewHolder.locationIcon.setVisibility(View.GONE);
                        cityViewHolder.icon.clearAnimation();
                        cityViewHolder.locationIcon.clearAnimation();
                    }
                } else {
                    if (i == 0) {
                        cityViewHolder.icon.setVisibility(View.VISIBLE);
                        cityViewHolder.locationIcon.setVisibility(View.GONE);
                        cityViewHolder.icon.setImageResource(R.mipmap.rlocation);
                    } else {
                        cityViewHolder.icon.setVisibility(View.INVISIBLE);
                        cityViewHolder.locationIcon.setVisibility(View.GONE);
                    }
                    cityViewHolder.icon.clearAnimation();
                    cityViewHolder.locationIcon.clearAnimation();
                }
            } else {
                // Without showLocation every row is blank and both animations stop.
                cityViewHolder.icon.setVisibility(View.INVISIBLE);
                cityViewHolder.locationIcon.setVisibility(View.GONE);
                cityViewHolder.icon.clearAnimation();
                cityViewHolder.locationIcon.clearAnimation();
            }
            if (this.cities.size() > 0) {
                // The title is trimmed of surrounding whitespace before it is shown.
                cityViewHolder.title.setText("" + ((String) this.cities.get(i).get("city")).trim());
            } else {
                cityViewHolder.title.setText("");
            }
            List<HashMap<String, Object>> list = this.cities;
            // The last row decides showLocationCity for onCityClicked. Example: if the last row
            // reads the no-data text, the flag becomes false and tapping that row does nothing.
            String lastCity = (String) list.get(list.size() - 1).get("city");
            if (!appContext.getResources().getString(R.string.tip_search_location).equals(lastCity) && !appContext.getResources().getString(R.string.tip_nodata_location).equals(lastCity)) {
                this.showLocationCity = true;
            } else {
                this.showLocationCity = false;
            }
            // With showLocation false the listener is cleared, so a recycled row drops the one it
            // had before.
            if (this.showLocation) {
                // A new listener is set on every call, so a recycled view taps with its current
                // position i and the preferences read above.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override // android.view.View.OnClickListener
                    public final void onClick(View view2) {
                        CityListAdapter.this.onCityClicked(i, sharedPreferences, view2);
                    }
                });
            } else {
                view.setOnClickListener(null);
            }
        } catch (Exception e) {
            // Errors are printed, not rethrown, so the list keeps drawing.
            e.printStackTrace();
        }
        return view;
    }
}
