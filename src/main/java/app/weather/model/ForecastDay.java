/*
 * Holds one forecast day as plain strings, with no parsing or checks in the setters. getMinTemp,
 * getMaxTemp and getIconCode return the same fields as getMinTemperature, getMaxTemperature and
 * getWeatherIcon. getWeekIndex returns the value passed to setWeekday. Each field stays null until
 * its setter runs.
 */
package app.weather.model;

/**
 * One forecast day, all values kept as strings: weekday "1".."7" (Calendar.DAY_OF_WEEK),
 * date "yyyy-MM-dd", min/max temperature in °C and the AccuWeather icon number.
 */
public class ForecastDay {

	private String weekday;
	private String date;
	private String minTemperature;
	private String maxTemperature;
	private String weatherIcon;

	public String getWeekIndex() {
		return weekday;
	}

	public String getDate() {
		return date;
	}

	public String getMinTemperature() {
		return minTemperature;
	}

	public String getMinTemp() {
		return minTemperature;
	}

	public String getMaxTemperature() {
		return maxTemperature;
	}

	public String getMaxTemp() {
		return maxTemperature;
	}

	public String getWeatherIcon() {
		return weatherIcon;
	}

	public String getIconCode() {
		return weatherIcon;
	}

	public void setWeekday(String weekday) {
		this.weekday = weekday;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setMinTemperature(String minTemperature) {
		this.minTemperature = minTemperature;
	}

	public void setMaxTemperature(String maxTemperature) {
		this.maxTemperature = maxTemperature;
	}

	public void setWeatherIcon(String weatherIcon) {
		this.weatherIcon = weatherIcon;
	}
}
