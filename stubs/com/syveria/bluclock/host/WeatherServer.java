/*
 * WeatherServer: a small local stand-in for the AccuWeather API (api.accuweather.com), for starting the app
 * and for the tests. It is not the real service: it answers the five requests util.WeatherTool makes, with the
 * same paths and query layout, from the city list in the resource /weather/cities.csv (file
 * stubs/weather/cities.csv as a fallback). The apikey parameter is ignored. Plain Java 17, JDK HttpServer only.
 *
 *   GET /locations/v1/cities/geoposition/search.json?q=LAT,LON      -> object of the nearest city (with "Key")
 *   GET /locations/v1/cities/translate.json?q=LAT,LON&language=xx   -> array holding the nearest city
 *   GET /locations/v1/cities/translate.json?q=TEXT&language=xx      -> array of the cities whose name contains TEXT
 *   GET /currentconditions/v1/KEY?details=true                      -> array of one observation (now), 404 if KEY unknown
 *   GET /forecasts/v1/daily/5day/KEY?metric=true                    -> {"Headline":..,"DailyForecasts":[5 days from today]}
 */
package com.syveria.bluclock.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {

    /** One row of cities.csv: place, current weather and 5 forecast days (metric). */
    static class City {
        String key, name, admin, country;
        double lat, lon, tempC, pressure, windKph, visKm;
        int icon, humidity, windDeg;
        int[] min = new int[5], max = new int[5], dayIcon = new int[5];
    }

    private static final String[] DIRS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    private final HttpServer server;
    private final List<City> cities;

    private WeatherServer(HttpServer server, List<City> cities) {
        this.server = server;
        this.cities = cities;
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port). */
    public static WeatherServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        WeatherServer ws = new WeatherServer(http, loadCities());
        http.createContext("/", ws::handle);
        http.start();
        return ws;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WeatherServer ws = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(ws.baseUrl());
    }

    static List<City> loadCities() throws IOException {
        InputStream in = WeatherServer.class.getResourceAsStream("/weather/cities.csv");
        if (in == null) in = Files.newInputStream(Paths.get("stubs/weather/cities.csv"));
        List<City> list = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = br.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split(",");
                City c = new City();
                c.key = f[0]; c.name = f[1]; c.admin = f[2]; c.country = f[3];
                c.lat = Double.parseDouble(f[4]); c.lon = Double.parseDouble(f[5]);
                c.icon = Integer.parseInt(f[6]); c.tempC = Double.parseDouble(f[7]);
                c.humidity = Integer.parseInt(f[8]); c.pressure = Double.parseDouble(f[9]);
                c.windKph = Double.parseDouble(f[10]); c.windDeg = Integer.parseInt(f[11]);
                c.visKm = Double.parseDouble(f[12]);
                for (int d = 0; d < 5; d++) {
                    c.min[d] = Integer.parseInt(f[13 + d * 3]);
                    c.max[d] = Integer.parseInt(f[14 + d * 3]);
                    c.dayIcon[d] = Integer.parseInt(f[15 + d * 3]);
                }
                list.add(c);
            }
        }
        return list;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body = null;
        int status = HttpURLConnection.HTTP_OK;
        if (!"GET".equals(ex.getRequestMethod())) {
            status = HttpURLConnection.HTTP_BAD_METHOD;
        } else if (path.equals("/locations/v1/cities/geoposition/search.json")) {
            double[] pos = position(q.get("q"));
            if (pos == null) status = HttpURLConnection.HTTP_BAD_REQUEST;
            else body = cityJson(nearest(pos[0], pos[1]));
        } else if (path.equals("/locations/v1/cities/translate.json")) {
            String text = q.getOrDefault("q", "").trim();
            double[] pos = position(text);
            StringBuilder sb = new StringBuilder("[");
            if (pos != null) {
                sb.append(cityJson(nearest(pos[0], pos[1])));
            } else if (!text.isEmpty()) {
                String t = fold(text);
                List<City> hits = new ArrayList<>();
                for (City c : cities) if (fold(c.name).startsWith(t)) hits.add(c);
                for (City c : cities) if (!hits.contains(c) && fold(c.name).contains(t)) hits.add(c);
                for (City c : hits) sb.append(sb.length() > 1 ? "," : "").append(cityJson(c));
            }
            body = sb.append("]").toString();
        } else if (path.startsWith("/currentconditions/v1/")) {
            City c = byKey(path.substring("/currentconditions/v1/".length()));
            if (c == null) status = HttpURLConnection.HTTP_NOT_FOUND;
            else body = "[" + current(c) + "]";
        } else if (path.startsWith("/forecasts/v1/daily/5day/")) {
            City c = byKey(path.substring("/forecasts/v1/daily/5day/".length()));
            if (c == null) status = HttpURLConnection.HTTP_NOT_FOUND;
            else body = forecast(c, "true".equalsIgnoreCase(q.get("metric")));
        } else {
            status = HttpURLConnection.HTTP_NOT_FOUND;
        }
        if (body == null) body = "{\"Code\":\"" + (status == HttpURLConnection.HTTP_NOT_FOUND ? "ResourceNotFound" : "BadRequest")
                + "\",\"Message\":\"" + status + " for " + path + "\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Lower case without accents, so "sao" finds "São Paulo". */
    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** "lat,lon" as two numbers, or null when q is not a position (e.g. a city name). */
    private static double[] position(String q) {
        if (q == null) return null;
        String[] p = q.split(",");
        if (p.length != 2 || !p[0].matches(".*\\d.*") || !p[1].matches(".*\\d.*")) return null;
        try {
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private City nearest(double lat, double lon) {
        City best = null;
        double bestD = Double.MAX_VALUE;
        for (City c : cities) {
            double dLat = Math.toRadians(c.lat - lat), dLon = Math.toRadians(c.lon - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(c.lat)) * Math.pow(Math.sin(dLon / 2), 2);
            if (a < bestD) { bestD = a; best = c; }
        }
        return best;
    }

    private City byKey(String key) {
        for (City c : cities) if (c.key.equals(key)) return c;
        return null;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String num(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private static String unit(double metric, String mUnit, int mType, double imperial, String iUnit, int iType) {
        return "{\"Metric\":{\"Value\":" + num(metric) + ",\"Unit\":" + quote(mUnit) + ",\"UnitType\":" + mType
                + "},\"Imperial\":{\"Value\":" + num(imperial) + ",\"Unit\":" + quote(iUnit) + ",\"UnitType\":" + iType + "}}";
    }

    private static String cityJson(City c) {
        // The language query parameter is never read, so LocalizedName always equals EnglishName
        // here, unlike AccuWeather, which localizes names by the requested language.
        String admin = "{\"ID\":" + quote(c.country + "-" + c.admin.replace(' ', '_')) + ",\"LocalizedName\":" + quote(c.admin)
                + ",\"EnglishName\":" + quote(c.admin) + "}";
        return "{\"Version\":1,\"Key\":" + quote(c.key) + ",\"Type\":\"City\",\"LocalizedName\":" + quote(c.name)
                + ",\"EnglishName\":" + quote(c.name) + ",\"Country\":{\"ID\":" + quote(c.country) + ",\"LocalizedName\":"
                + quote(c.country) + "},\"AdministrativeArea\":" + admin + ",\"SupplementalAdminAreas\":[]"
                + ",\"GeoPosition\":{\"Latitude\":" + c.lat + ",\"Longitude\":" + c.lon + "}}";
    }

    private static String current(City c) {
        ZonedDateTime now = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        // The observation time is the host's current clock in the system default zone rather than
        // the city's own local time as AccuWeather reports it. IsDayTime comes only from the
        // stored icon (below 33), not from the actual time of day at the city.
        return "{\"LocalObservationDateTime\":" + quote(now.format(ISO)) + ",\"EpochTime\":" + now.toEpochSecond()
                + ",\"WeatherIcon\":" + c.icon + ",\"HasPrecipitation\":" + (c.icon >= 12 && c.icon <= 29)
                + ",\"IsDayTime\":" + (c.icon < 33)
                + ",\"Temperature\":" + unit(c.tempC, "C", 17, c.tempC * 1.8 + 32, "F", 18)
                + ",\"RelativeHumidity\":" + c.humidity
                + ",\"Wind\":{\"Direction\":{\"Degrees\":" + c.windDeg + ",\"Localized\":" + quote(dir(c.windDeg))
                + ",\"English\":" + quote(dir(c.windDeg)) + "},\"Speed\":" + unit(c.windKph, "km/h", 7, c.windKph / 1.609344, "mi/h", 9) + "}"
                + ",\"Visibility\":" + unit(c.visKm, "km", 6, c.visKm / 1.609344, "mi", 2)
                + ",\"Pressure\":" + unit(c.pressure, "mb", 14, c.pressure * 0.0295300, "inHg", 12) + "}";
    }

    /**
     * The localized direction is always the English abbreviation, whatever language was requested.
     */
    private static String dir(int deg) {
        return DIRS[(int) Math.round(((deg % 360) + 360) % 360 / 22.5) % 16];
    }

    /** Five days from today; each day's EpochDate is 07:00 local like the real API. */
    private static String forecast(City c, boolean metric) {
        // The forecast days and their 07:00 dates follow the host's system zone, not the city's
        // zone.
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        // The headline is a fixed phrase built from the city name, unlike AccuWeather's headline,
        // which describes the coming weather.
        StringBuilder sb = new StringBuilder("{\"Headline\":{\"Text\":" + quote("Forecast for " + c.name)
                + "},\"DailyForecasts\":[");
        for (int d = 0; d < 5; d++) {
            OffsetDateTime t = today.plusDays(d).atTime(7, 0).atZone(zone).toOffsetDateTime();
            double lo = metric ? c.min[d] : c.min[d] * 1.8 + 32, hi = metric ? c.max[d] : c.max[d] * 1.8 + 32;
            String u = metric ? "\"Unit\":\"C\",\"UnitType\":17" : "\"Unit\":\"F\",\"UnitType\":18";
            // Each night icon is not forecast separately: it is 33 when the day icon is 5 or lower
            // and 38 otherwise.
            sb.append(d > 0 ? "," : "").append("{\"Date\":").append(quote(t.format(ISO)))
                    .append(",\"EpochDate\":").append(t.toEpochSecond())
                    .append(",\"Temperature\":{\"Minimum\":{\"Value\":").append(num(lo)).append(',').append(u)
                    .append("},\"Maximum\":{\"Value\":").append(num(hi)).append(',').append(u).append("}}")
                    .append(",\"Day\":{\"Icon\":").append(c.dayIcon[d]).append(",\"HasPrecipitation\":")
                    .append(c.dayIcon[d] >= 12 && c.dayIcon[d] <= 29)
                    .append("},\"Night\":{\"Icon\":").append(c.dayIcon[d] <= 5 ? 33 : 38).append("}}");
        }
        return sb.append("]}").toString();
    }
}
