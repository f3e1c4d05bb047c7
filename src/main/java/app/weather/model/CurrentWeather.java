/*
 * Holds one current-weather report as plain strings that are set and read field by field, with
 * toString printing every field for logging.
 */
package app.weather.model;

public class CurrentWeather {

	/**
	 * All values, including temperature, wind speed and pressure, are kept as raw strings, and no
	 * parsing or unit conversion happens here.
	 */
	private String city;
	private String country;
	private String region;
	private String code;
	private String date;
	private String week;
	private String temp;
	private String disUnit;
	private String preUnit;
	private String speedUnit;
	private String tempUnit;
	private String link;
	private String text;
	private String chill;
	private String direction;//风向
	private String windSpeed;//风速
	private String humidity;//湿度
	private String pressure;//压强
	private String rising;
	private String visibility;//可见度
	private String sunrise;//日出
	private String sunset;//日落
	/**
	 * Starts from a fixed default timestamp string instead of null, so getLastTime returns a
	 * usable string before setLastTime is first called.
	 */
	private String lastTime="2000-01-01 00:00";

	public String getCity() {
		return city;
	}

	public String getDate() {
		return date;
	}

	public String getDirection() {
		return direction;
	}

	public String getHumidity() {
		return humidity;
	}

	public String getLastTime() {
		return lastTime;
	}

	public String getPressure() {
		return pressure;
	}

	public String getSunrise() {
		return sunrise;
	}

	public String getSunset() {
		return sunset;
	}

	public String getTemp() {
		return temp;
	}

	public String getVisibility() {
		return visibility;
	}

	public String getWeek() {
		return week;
	}

	public String getWindSpeed() {
		return windSpeed;
	}


	public void setCity(String city) {
		this.city = city;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDate(String date) {
		this.date = date;
	}



	@Override
	public String toString() {
		// Includes country, region, link, text, chill and rising along with the unit fields, which
		// are labelled with underscores such as dis_unit rather than by their field names.
		return "CurrentWeatherEntity [city=" + city + ", country=" + country + ", region=" + region + ", code=" + code
				+ ", date=" + date + ", week=" + week + ", temp=" + temp + ", dis_unit=" + disUnit + ", pre_unit=" + preUnit
				+ ", speed_unit=" + speedUnit + ", temp_unit=" + tempUnit + ", link=" + link + ", text=" + text
				+ ", chill=" + chill + ", direction=" + direction + ", wind_speed=" + windSpeed + ", humidity=" + humidity
				+ ", pressure=" + pressure + ", rising=" + rising + ", visibility=" + visibility + ", sunrise=" + sunrise
				+ ", sunset=" + sunset + ", lastTime=" + lastTime + "]";
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}

	public void setPressure(String pressure) {
		this.pressure = pressure;
	}

	public void setTemp(String temp) {
		this.temp = temp;
	}

	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	public void setWeek(String week) {
		this.week = week;
	}

	public void setWindSpeed(String windSpeed) {
		this.windSpeed = windSpeed;
	}

}
