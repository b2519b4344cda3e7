/*
 * Finds the device's position, a place name and the current weather in the background, then
 * reports the outcome to a Handler. onPreExecute creates a LocationResolver that registers
 * provider listeners. The first fix any listener receives is written into the shared LocationInfo,
 * and the background loop in fetchLocationAndWeather polls it once a second. Once coordinates
 * exist, the loop geocodes them, which also picks a time zone from a bundled JSON table. In RTT
 * mode it then takes weather from a SharedPreferences cache or fetches fresh JSON from the
 * configured server and caches it. onPostExecute hands the Boolean result to handleResult, which
 * publishes the data through InstaxUtil and sends a message whose what depends on mode and result.
 */
package Component;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import resources.IntegerResources;
import app.ui.StringResources;

import app.editor.InstaxUtil;

/**
 * ネットワークから位置情報と、お天気情報を非同期で取得する。
 *
 */
public class LocationWeatherTask extends AsyncTask {

    /**
     * ロケーション情報を保持するクラスです。
     *
     */
    public class LocationInfo {

        /**
         * Volatile because the listener callbacks write the coordinates on the thread that
         * registered them, while the background loop reads them. A value of 0 in both coordinates
         * means no fix yet: the listeners store a fix only in that state, and
         * fetchLocationAndWeather waits until both are non-zero.
         */
        volatile double latitude = 0;           // 緯度
        volatile double longitude = 0;          // 経度
        /**
         * Filled from Location.getTime() by whichever listener stores the first fix; here it is
         * only stored, never read.
         */
        Date time = null;                       // 取得日時
        String countryCode = "";                // 国コード
        String countryName = "";                // 国名
        String adminAreaName = "";              // 都道府県名
        String subAdminArea = "";
        String locality = "";                   // 市区町村名
        String subLocality = "";
        String spareText = "";
        String spareTextTwo = "";
        String timeZone = "";                   // タイムゾーン(緯度、経度を元にローカルに登録している
                                                // タイムゾーンDBから検索)
        

        /**
         * 緯度を取得します
         * @return
         * 緯度
         */
        public double getLatitude() {
            return latitude;
        }

        /**
         * 経度を取得します
         * @return
         * 経度
         */
        public double getLongitude() {
            return longitude;
        }

        /**
         * 緯度をセットします。
         * @param value
         * 緯度
         */
        public void setLatitude(double value) {
            latitude = value;
        }

        /**
         * 経度をセットします。
         * @param value
         * 経度
         */
        public void setLongitude(double value) {
            longitude = value;
        }

        /**
         * 国コードをセットします。
         * @param value
         * 国の２バイトコード
         */
        public void setCountryCode(String value) {
            countryCode = value;
        }

        /**
         * 国名をセットします。
         * @param value
         * 国の名前
         */
        public void setCountryName(String value) {
            countryName = value;
        }

        /**
         * 都道府県名をセットします。
         * @param value
         * 都道府県名
         */
        public void setAdminArea(String value) {
            adminAreaName = value;
        }

        public void setSubAdminArea(String value) {
            subAdminArea = value;
        }

        /**
         * 地域名をセットします。
         * 市、区など
         * @param value
         * 地域名
         */
        public void setLocality(String value) {
            locality = value;
        }

        public void setSubLocality(String value) {
            subLocality = value;
        }

        public void setTimeZone(String value) {
            timeZone = value;
        }

        public String getAdminArea() {
            return adminAreaName;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getCountryName() {
            return countryName;
        }

        public String getLocality() {
            return locality;
        }

        public String getSubAdminArea() {
            return subAdminArea;
        }

        public String getSubLocality() {
            return subLocality;
        }

        public String getTimeZone() {
            return timeZone;
        }

        public void setTime(Date value) {
            time = value;
        }

    }

    /**
     * お天気情報を保持するクラス
     *
     */
    public class WeatherInfo {

        /**
         * Every value is kept as the text read from the weather JSON or from the cache, so a
         * temperature such as "21.5" is never parsed or converted here.
         */
        private String temperature;     // 気温
        private String weatherId;       // お天気ID
        private String condition;       // お天気状態
        private String icon;            // お天気アイコン
        private String humidity;        // 湿度
        /**
         * A label chosen from the units mode in fetchWeatherInfo, not a value sent by the server.
         */
        private String unit;            // 気温の単位

        public String getHumidity() {
            return humidity;
        }

        public String getIcon() {
            return icon;
        }

        public String getTemperature() {
            return temperature;
        }

        public String getUnit() {
            return unit;
        }

        public String getCondition() {
            return condition;
        }

        public String getWeatherId() {
            return weatherId;
        }

        public void setHumidity(String value) {
            humidity = value;
        }

        public void setIcon(String value) {
            icon = value;
        }

        public void setTemperature(String value) {
            temperature = value;
        }

        public void setUnit(String value) {
            unit = value;
        }

        public void setCondition(String value) {
            condition = value;
        }

        public void setWeatherId(String value) {
            weatherId = value;
        }

    }

    /**
     * 緯度、経度を取得するクラス。
     *
     */
    private class LocationResolver {

        /**
         * The listeners read and write the task's LocationInfo through this reference, using the
         * task's getLatitude/setLatitude family.
         */
        private LocationWeatherTask owner = null;

        public LocationResolver(LocationWeatherTask owner) {
            this.owner = owner;
        }

        /**
         * Set by startLocationUpdates and dereferenced by removeLocationUpdates, so removal only
         * works after a start that obtained the service.
         */
        private LocationManager locationManager = null;
        private GpsListener gpsListener;
        private NetworkListener networkListener;
        private PassiveListener passiveListener;

        /**
         * 緯度、経度の取得を開始します
         * @param context
         * 呼び出し元のActivityもしくはServiceのインスタンスを渡してください
         */
        @SuppressWarnings("ResourceType")
        public void startLocationUpdates(Context context) {

            try {

                // 位置情報サービスへのアクセスクラスを取得
                InstaxUtil.logDebug("LocationUtility", "getLocation");
                locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {

                    InstaxUtil.logDebug("LocationUtility", "requestLocationUpdates --start");

                    gpsListener = new GpsListener();
                    networkListener = new NetworkListener();
                    passiveListener = new PassiveListener();

                    // Which providers are enabled right now decides which listeners are
                    // registered; the passive listener is added only when both GPS and network are
                    // on.
                    boolean isGPSProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    Log.d("LocationSettings", "getLocation isGPSProviderEnabled: " + isGPSProviderEnabled
                            + " isNetworkProviderEnabled: " + isNetworkProviderEnabled);

                    if (isGPSProviderEnabled && isNetworkProviderEnabled) {
                        // GPS、ネットワーク、パッシブの各プロバイダから位置情報を取得する
                        InstaxUtil.logDebug("LocationUtility", "GPS、ネットワークからの位置情報取得が共に有効（リスナーの追加）");
                        // A minimum interval of 100 ms and a minimum distance of 0 m deliver every
                        // update. Without a Looper argument, callbacks come on the calling
                        // thread's Looper, which is the main thread when this runs from
                        // onPreExecute.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0, gpsListener);
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100, 0, networkListener);
                        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 100, 0, passiveListener);
                    } else if (!isNetworkProviderEnabled && isGPSProviderEnabled) {
                        // GPSから位置情報を取得する
                        InstaxUtil.logDebug("LocationUtility", "GPSからの位置情報取得のみが有効（リスナーの追加）");
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0, gpsListener);
                    } else if (isNetworkProviderEnabled) {
                        // ネットワークから位置情報を取得する
                        InstaxUtil.logDebug("LocationUtility", "ネットワークからの位置情報取得のみが有効（リスナーの追加）");
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100, 0, networkListener);
                    } else {
                        InstaxUtil.logDebug("LocationUtility", "位置情報サービスが無効（リスナーの追加）");
                        // Cancelling here means onPostExecute will not run for this task. The
                        // failure is therefore reported directly with what 113, the same code
                        // handleResult sends for failure in RTT mode.
                        LocationWeatherTask.this.cancel(true);
                        // 位置情報が得られない場合はキャンセル扱いで処理を終了する
                        Message message = Message.obtain();
                        message.what = 113;
                        getHandler(LocationWeatherTask.this).sendMessage(message);
                    }

                } else {
                    // Without a LocationManager, the task takes the same cancel-and-notify path,
                    // and the printing flag is also cleared.
                    LocationWeatherTask.this.cancel(true);
                    InstaxUtil.logDebug("LocationUtility", "LocationMAnagerがないため、緯度経度情報を取得することができません");
                    InstaxUtil.setPrinting(false);
                    Message message = Message.obtain();
                    message.what = 113;
                    getHandler(LocationWeatherTask.this).sendMessage(message);
                }

            } catch (SecurityException se) {
                // Raised by requestLocationUpdates or isProviderEnabled when location permission
                // is missing; handled by the same cancel-and-notify path as above.
                InstaxUtil.logMessage("LocationUtility", "緯度経度情報取得中に例外発生", se, true);
                LocationWeatherTask.this.cancel(true);
                Message message = Message.obtain();
                message.what = 113;
                getHandler(LocationWeatherTask.this).sendMessage(message);
            } catch(Exception e) {
                // Any other exception during registration also cancels the task and sends 113.
                InstaxUtil.logMessage("LocationUtility", "緯度経度情報取得中に例外発生", e, true);
                LocationWeatherTask.this.cancel(true);
                Message message = Message.obtain();
                message.what = 113;
                getHandler(LocationWeatherTask.this).sendMessage(message);
            }
        }

        /**
         * GPSから緯度経度情報を取得するためのリスナー
         *
         */
        private class GpsListener implements LocationListener {

            @Override
            public void onLocationChanged(Location location) {
                InstaxUtil.logDebug("LocationUtility", "receive -- GPSProviderLocationListener");
                // First fix wins. A location is stored only while both coordinates are still 0,
                // and all listeners are then removed. A callback already queued from another
                // provider finds non-zero values and is only logged.
                if (owner.getLatitude() == 0 && owner.getLongitude() == 0) {
                    owner.setLatitude(location.getLatitude());
                    owner.setLongitude(location.getLongitude());
                    owner.setTime(new Date(location.getTime()));
                    removeLocationUpdates();
                    InstaxUtil.logDebug("LocationUtility",
                            String.format("地理情報の取得に成功, 緯度 : %.15f, 経度 : %.15f", location.getLatitude(), location.getLongitude()));
                } else {
                    // 既に緯度、経度が取得されている
                    InstaxUtil.logDebug("LocationUtility", "他のリスナーによって緯度経度情報を更新済み");
                }

            }

            @Override
            public void onProviderDisabled(String provider) {
                InstaxUtil.logDebug("LocationUtility",
                        String.format("GPSProviderLocationListener -- onProviderDisabled -- provider = %s", provider));

            }

            @Override
            public void onProviderEnabled(String provider) {
                InstaxUtil.logDebug("LocationUtility",
                        String.format("GPSProviderLocationListener -- onProviderEnabled -- provider = %s", provider));

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                InstaxUtil.logDebug("LocationUtility", "GPSProviderLocationListener -- onStatusChanged");

                // Status changes are only logged; none of them affects registration or the stored
                // fix.
                switch (status) {
                    case LocationProvider.OUT_OF_SERVICE:
                        InstaxUtil.logDebug("LocationUtility", "GPSProviderLocationListener -- OUT_OF_SERVICE");
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        InstaxUtil.logDebug("LocationUtility", "GPSProviderLocationListener -- TEMPORARILY_UNAVAILABLE");
                        break;
                    case LocationProvider.AVAILABLE:
                        InstaxUtil.logDebug("LocationUtility", "GPSProviderLocationListener -- AVAILABLE");
                        break;
                    default:
                        InstaxUtil.logDebug("LocationUtility",
                                String.format("GPSProviderLocationListener -- ETC_STATUS : %d", status));
                        break;
                }
            }
        };

        /**
         * ネットワークから緯度経度情報を取得するためのリスナー
         *
         */
        private class NetworkListener implements LocationListener {

            @Override
            public void onLocationChanged(Location location) {
                InstaxUtil.logDebug("LocationUtility", "receive -- NetworkProviderLocationListener");
                // Same first-fix-wins rule as the GPS listener, applied to network fixes.
                if (owner.getLatitude() == 0 && owner.getLongitude() == 0) {
                    owner.setLatitude(location.getLatitude());
                    owner.setLongitude(location.getLongitude());
                    owner.setTime(new Date(location.getTime()));
                    removeLocationUpdates();
                    InstaxUtil.logDebug("LocationUtility",
                            String.format("地理情報の取得に成功, 緯度 : %.15f, 経度 : %.15f", location.getLatitude(), location.getLongitude()));
                } else {
                    // 既に緯度、経度が取得されている
                    InstaxUtil.logDebug("LocationUtility", "他のリスナーによって緯度経度情報を更新済み");
                }

            }

            @Override
            public void onProviderDisabled(String provider) {
                InstaxUtil.logDebug("LocationUtility",
                        String.format("NetworkProviderLocationListener -- onProviderDisabled -- provider = %s", provider));

            }

            @Override
            public void onProviderEnabled(String provider) {
                InstaxUtil.logDebug("LocationUtility",
                        String.format("NetworkProviderLocationListener -- onProviderEnabled -- provider = %s", provider));

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                InstaxUtil.logDebug("LocationUtility", "NetworkProviderLocationListener -- onStatusChanged");

                switch (status) {
                    case LocationProvider.OUT_OF_SERVICE:
                        InstaxUtil.logDebug("LocationUtility", "NetworkProviderLocationListener -- OUT_OF_SERVICE");
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        InstaxUtil.logDebug("LocationUtility", "NetworkProviderLocationListener -- TEMPORARILY_UNAVAILABLE");
                        break;
                    case LocationProvider.AVAILABLE:
                        InstaxUtil.logDebug("LocationUtility", "NetworkProviderLocationListener -- AVAILABLE");
                        break;
                    default:
                        InstaxUtil.logDebug("LocationUtility",
                                String.format("NetworkProviderLocationListener -- ETC_STATUS : %d", status));
                        break;
                }
            }
        };

        /**
         * パッシブプロバイダから緯度経度情報を取得するためのリスナー
         *
         */
        private class PassiveListener implements LocationListener {

            @Override
            public void onLocationChanged(Location location) {
                InstaxUtil.logDebug("LocationUtility", "receive -- NetworkProviderLocationListener");
                // Same first-fix-wins rule, applied to fixes other apps obtained through the
                // passive provider.
                if (owner.getLatitude() == 0 && owner.getLongitude() == 0) {
                    owner.setLatitude(location.getLatitude());
                    owner.setLongitude(location.getLongitude());
                    owner.setTime(new Date(location.getTime()));
                    removeLocationUpdates();
                    InstaxUtil.logDebug("LocationUtility",
                            String.format("地理情報の取得に成功, 緯度 : %.15f, 経度 : %.15f", location.getLatitude(), location.getLongitude()));
                } else {
                    // 既に緯度、経度が取得されている
                    InstaxUtil.logDebug("LocationUtility", "他のリスナーによって緯度経度情報を更新済み");
                }

            }

            @Override
            public void onProviderDisabled(String provider) {
                InstaxUtil.logDebug("LocationUtility",
                        String.format("PassiveProviderLocationListener -- onProviderDisabled -- provider = %s", provider));

            }

            @Override
            public void onProviderEnabled(String provider) {
                InstaxUtil.logDebug("LocationUtility",
                        String.format("PassiveProviderLocationListener -- onProviderEnabled -- provider = %s", provider));

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                InstaxUtil.logDebug("LocationUtility", "PassiveProviderLocationListener -- onStatusChanged");

                switch (status) {
                    case LocationProvider.OUT_OF_SERVICE:
                        InstaxUtil.logDebug("LocationUtility", "PassiveProviderLocationListener -- OUT_OF_SERVICE");
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        InstaxUtil.logDebug("LocationUtility", "PassiveProviderLocationListener -- TEMPORARILY_UNAVAILABLE");
                        break;
                    case LocationProvider.AVAILABLE:
                        InstaxUtil.logDebug("LocationUtility", "PassiveProviderLocationListener -- AVAILABLE");
                        break;
                    default:
                        InstaxUtil.logDebug("LocationUtility",
                                String.format("PassiveProviderLocationListener -- ETC_STATUS : %d", status));
                        break;
                }
            }
        };

        /**
         * 緯度、経度から地名情報を取得し、ロケーション情報に設定します。
         * @return
         * 地名情報を設定できた場合はtrue
         * @throws IOException
         * 例外処理をタスク内で処理するためにあえてthrowsさせてます
         */
        public boolean geocodeLocation(LocationInfo pInfo, Context pContext) throws IOException {
            InstaxUtil.logDebug("LocationUtility", "地名情報の取得");

            // Geocoderのimplementationが実装されているかどうかチェック
            if (Geocoder.isPresent()) {

                // The geocoder uses the locale from the resources' configuration, so place names
                // come back in the app's display language.
                Geocoder gc = new Geocoder(pContext, pContext.getResources().getConfiguration().locale);
                // Asks for up to 10 candidates. An IOException from the lookup propagates to
                // fetchLocationAndWeather, which stops retrying and reports failure.
                List<Address> addresses = gc.getFromLocation(pInfo.getLatitude(), pInfo.getLongitude(), 10);

                if (!addresses.isEmpty()) {
                    InstaxUtil.logDebug("LocationUtility", "-- 地名候補一覧 --");
                    // This first pass over the candidates only logs them; the selection happens in
                    // the second pass.
                    for( Iterator it = addresses.iterator(); it.hasNext(); ) {
                        Address address = (Address)it.next();
                        InstaxUtil.logDebug("LocationUtility", String.format("CountryName : %s", address.getCountryName()));
                        InstaxUtil.logDebug("LocationUtility", String.format("AdminArea : %s, SubAdminArea : %s", address.getAdminArea(), address.getSubAdminArea()));
                        InstaxUtil.logDebug("LocationUtility", String.format("Locality : %s, SubLocality : %s", address.getLocality(), address.getSubLocality()));
                    }

                    // 住所情報が取れている場合はできるだけ詳細な住所情報を取得する
                    for( Iterator it = addresses.iterator(); it.hasNext(); ) {
                        Address address = (Address)it.next();

                        // A candidate is accepted when subLocality is non-empty, or when both
                        // subAdminArea and locality are non-empty, or when adminArea is non-empty
                        // together with locality or subAdminArea. For example, adminArea "Tokyo"
                        // with the other three empty is skipped, while adminArea "Tokyo" with
                        // locality "Minato" is accepted.
                        if ((InstaxUtil.isEmpty(address.getAdminArea()) ||
                                (InstaxUtil.isEmpty(address.getLocality()) &&
                                        InstaxUtil.isEmpty(address.getSubLocality()) &&
                                        InstaxUtil.isEmpty(address.getSubAdminArea()))) &&
                                (InstaxUtil.isEmpty(address.getSubAdminArea()) ||
                                        (InstaxUtil.isEmpty(address.getLocality()) &&
                                                InstaxUtil.isEmpty(address.getSubLocality()))) &&
                                (InstaxUtil.isEmpty(address.getLocality()) ||
                                        InstaxUtil.isEmpty(address.getSubLocality())) &&
                                InstaxUtil.isEmpty(address.getSubLocality())) {
                            // 住所情報が取れていない場合は処理を続行
                            continue;
                        } else {
                            InstaxUtil.logDebug("LocationUtility", "-- 設定された地名情報 --");
                            InstaxUtil.logDebug("LocationUtility", String.format("CountryCode : %s, CountryName : %s", address.getCountryCode(), address.getCountryName()));
                            InstaxUtil.logDebug("LocationUtility", String.format("AdminArea : %s, SubAdminArea : %s", address.getAdminArea(), address.getSubAdminArea()));
                            InstaxUtil.logDebug("LocationUtility", String.format("Locality : %s, SubLocality : %s", address.getLocality(), address.getSubLocality()));

                            pInfo.setCountryCode(address.getCountryCode());
                            pInfo.setCountryName(address.getCountryName());
                            pInfo.setAdminArea(address.getAdminArea());
                            pInfo.setSubAdminArea(address.getSubAdminArea());
                            pInfo.setLocality(address.getLocality());
                            pInfo.setSubLocality(address.getSubLocality());
                            // The time zone search combines this address's country code with the
                            // task's stored coordinates, not with the address's own position.
                            pInfo.setTimeZone(findTimeZoneFor(LocationWeatherTask.this, address.getCountryCode()));

                            return true;
                        }

                    }

                    // When no candidate passes the test, the first address is used as it stands,
                    // however sparse, and the method still returns true.
                    Address address = addresses.get(0);
                    pInfo.setCountryCode(address.getCountryCode());
                    pInfo.setCountryName(address.getCountryName());
                    pInfo.setAdminArea(address.getAdminArea());
                    pInfo.setSubAdminArea(address.getSubAdminArea());
                    pInfo.setLocality(address.getLocality());
                    pInfo.setSubLocality(address.getSubLocality());
                    pInfo.setTimeZone(findTimeZoneFor(LocationWeatherTask.this, address.getCountryCode()));

                    return true;
                } else {
                    // An empty result returns false. In RTT mode this makes the polling loop try
                    // again.
                    return false;
                }
            } else {
                InstaxUtil.logDebug("LocationUtility", "Geocoderクラスが実装されていません。");
                return false;
            }
        }

        /**
         * 緯度、経度の取得を中止します。
         */
        public void removeLocationUpdates() {
            try {

                boolean isGPSProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                Log.d("LocationSettings", "removeListeners isGPSProviderEnabled: " + isGPSProviderEnabled
                        + " isNetworkProviderEnabled: " + isNetworkProviderEnabled);

                // Mirrors the branches in startLocationUpdates. All listeners are then removed
                // whatever providers are enabled at this moment.
                if (isGPSProviderEnabled && isNetworkProviderEnabled) {
                    InstaxUtil.logDebug("LocationUtility", "GPS、ネットワークからの位置情報取得が共に有効（リスナーの削除）");
                    locationManager.removeUpdates(gpsListener);
                    locationManager.removeUpdates(networkListener);
                    locationManager.removeUpdates(passiveListener);
                } else if (!isNetworkProviderEnabled && isGPSProviderEnabled) {
                    // GPSのリスナーを削除する
                    InstaxUtil.logDebug("LocationUtility", "GPSからの位置情報取得のみが有効（リスナーの削除）");
                    locationManager.removeUpdates(gpsListener);
                } else if (isNetworkProviderEnabled) {
                    // ネットワークのリスナーを削除する
                    InstaxUtil.logDebug("LocationUtility", "ネットワークからの位置情報取得のみが有効（リスナーの削除）");
                    locationManager.removeUpdates(networkListener);
                } else {
                    InstaxUtil.logDebug("LocationUtility", "位置情報サービスが無効（リスナーの削除）");
                }
                locationManager.removeUpdates(gpsListener);
                locationManager.removeUpdates(networkListener);
                locationManager.removeUpdates(passiveListener);
            } catch (SecurityException se) {
                InstaxUtil.logMessage("LocationUtility", "位置情報サービスのリスナーの削除に失敗", se, true);
            }
        }

    }

    /**
     * Holds the coordinates and units mode for one weather request. Units 0 requests metric and 1
     * requests imperial; any other value sends no units parameter.
     */
    private class WeatherFetcher {

        double latitude;
        double longitude;
        int units;

        public WeatherFetcher(double latitude, double longitude, int units) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.units = units;
        }

        /**
         * お天気情報をjson形式で取得する
         * @param context
         * contextのインスタンスを渡すこと(何のContextかは不問)
         * @return
         * json形式のお天気情報を返す
         */
        private Object requestWeatherJson(int units, Context context) {

            // **********************************************************************
            // ネットワークからお天気情報を取得
            // **********************************************************************

            // OpenWeatherMapへのアクセスURL生成
            Uri.Builder builder = new Uri.Builder();
            // The weather server comes from the app's settings (weather_server_key), by default
            // the string weather_server (https://api.openweathermap.org).
            Resources r = context.getResources();
            Uri server = Uri.parse(context.getSharedPreferences(r.getString(StringResources.file_key), Activity.MODE_PRIVATE)
                    .getString(r.getString(StringResources.weather_server_key), r.getString(StringResources.weather_server)));
            // Only the scheme and authority of the configured server are kept; any path in that
            // setting is replaced by the fixed path below.
            builder.scheme(server.getScheme());
            builder.encodedAuthority(server.getEncodedAuthority());
            builder.path("data/2.5/weather");
            builder.appendQueryParameter("lat", String.valueOf(latitude));
            builder.appendQueryParameter("lon", String.valueOf(longitude));
            builder.appendQueryParameter("mode", "json");
            builder.appendQueryParameter("cnt", "1");
            // Sends the locale's toString form, for example "ja_JP", as the language.
            builder.appendQueryParameter("lang", context.getResources().getConfiguration().locale.toString());
            if (units == 0) {
                builder.appendQueryParameter("units", "metric");
            } else if (units == 1) {
                builder.appendQueryParameter("units", "imperial");
            }

            // APIキーをログに出さないよう、付与する前のURLを出力する
            InstaxUtil.logDebug("LocationUtility", "Weather Map Access URL : " + builder.build().toString());

            // The key is read through the task's context rather than the context parameter, after
            // the URL has been logged.
            builder.appendQueryParameter("APPID", getContext(LocationWeatherTask.this).getResources().getString(StringResources.openweathermap_app_id));

            HttpURLConnection con = null;
            try {
                URL url = new URL(builder.build().toString());

                con = (HttpURLConnection)url.openConnection();
                con.setRequestMethod("GET");
                // Connecting and reading each time out after 30 seconds, so a stalled server can
                // hold the background thread for up to about a minute.
                con.setConnectTimeout(30000);
                con.setReadTimeout(30000);
                con.connect();

                // Any status other than 200 throws, and the catch below turns that into the ""
                // return like every other failure.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int length = 0;
                    while ((length = bis.read(buffer)) != -1) {
                        if (length > 0) {
                            bos.write(buffer, 0, length);
                        }
                    }
                    bis.close();

                    // The body is decoded with the platform default charset.
                    return new String(bos.toByteArray());

                } else {
                    throw new RuntimeException("Error\u3000Received From Server!");
                }
            } catch(Exception e) {
                InstaxUtil.logMessage("LocationUtility", "天気情報の取得中に例外発生", e, true);

            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }

            // Returning "" on any failure makes new JSONObject("") throw a JSONException in
            // fetchWeatherInfo, which then returns null.
            return "";
        }

        /**
         * お天気情報を取得します
         * @param context
         * contextのインスタンスを渡します(何のContextかは不問)
         * @return
         * 緯度、経度、言語設定を元に取得したお天気情報を返します
         */
        public WeatherInfo fetchWeatherInfo(Context context) {

            Object obj = requestWeatherJson(units, context);

            JSONObject json = null;
            WeatherInfo weatherInfo = null;
            try {
                // Reads weather[0] for id, main and icon, and the main object for temp and
                // humidity.
                json = new JSONObject((String)obj);
                // 天気情報を抽出(idはお天気IDのこと)
                JSONObject weather = (JSONObject)json.getJSONArray("weather").get(0);
                // 気温を抽出
                JSONObject main = json.getJSONObject("main");

                // The object is created only after "weather" and "main" are found. A key missing
                // after this point leaves a partly filled object, which is still returned.
                weatherInfo = new WeatherInfo();
                weatherInfo.setTemperature(main.getString("temp"));
                // The label follows the units mode, not the response. Mode 0 gives "℃", mode 1
                // gives "°F", and anything else gives "°K".
                if (units == 0) {
                    weatherInfo.setUnit("℃");
                } else if (units == 1) {
                    weatherInfo.setUnit("°F");
                } else {
                    weatherInfo.setUnit("°K");
                }
                weatherInfo.setHumidity(main.getString("humidity"));

                weatherInfo.setWeatherId(weather.getString("id"));
                weatherInfo.setCondition(weather.getString("main"));
                weatherInfo.setIcon(weather.getString("icon"));
            } catch(JSONException e) {
                InstaxUtil.logMessage("LocationUtility", "天気情報取得中に例外発生", e, true);
            }

            return weatherInfo;
        }

    }

    private final String tag = "LocationUtility";

    /**
     * The one LocationInfo shared between the listeners (writers on the main thread) and the
     * background loop (reader), and later passed on by handleResult.
     */
    private LocationInfo locationInfo = new LocationInfo();
    /**
     * Stays null unless the RTT path loads it from the cache or fetches it.
     */
    private WeatherInfo weatherInfo = null;
    /**
     * Created in onPreExecute; fetchLocationAndWeather relies on it already existing.
     */
    private LocationResolver res = null;

    private Context context = null;
    private Handler handler = null;
    /**
     * RTT mode adds the weather step. Any other value makes the task geocode only and report an
     * address string.
     */
    private int resultMode = InstaxUtil.ScreenId.RTT.value;

    public LocationWeatherTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.resultMode = InstaxUtil.ScreenId.RTT.value;

        // Clears the printing flag when the task is created; handleResult sets it again on
        // success.
        InstaxUtil.setPrinting(false);
    }

    /**
     * 位置情報が取得されるのを待ち、地名情報とお天気情報を取得します。
     *
     * @return
     * 取得に成功した場合はtrue
     */
    protected Boolean fetchLocationAndWeather(Activity... activities) {

        boolean isSuccess = false;

        try {
            // The number of passes is bounded by location_retry_count. A pass without coordinates
            // sleeps one second, so with a count of 30 the wait for a fix is about 30 seconds.
            for (int i = 0; ; i++) {
                if (i >= context.getResources().getInteger(IntegerResources.location_retry_count)) {
                    InstaxUtil.logDebug("LocationUtility", "リアルタイムテンプレート情報取得時にタイムアウト発生");
                    // On timeout the listeners are removed and the method returns false.
                    res.removeLocationUpdates();
                    break;
                }

                // Proceeds only when both coordinates are non-zero. In RTT mode a geocode that
                // returns false falls through without sleeping, so the next pass retries at once
                // and uses up one of the retries.
                if (!(locationInfo.getLatitude() == 0) && !(locationInfo.getLongitude() == 0)) {
                    try {
                        // In non-RTT mode the geocode result alone decides success. A false result
                        // is not retried, and no weather is fetched.
                        if (resultMode != InstaxUtil.ScreenId.RTT.value) {
                            isSuccess = res.geocodeLocation(locationInfo, context);
                            break;
                        } else if (res.geocodeLocation(locationInfo, context)) {


                            // キャッシュがあるかチェックする

                            SharedPreferences pref = getContext(LocationWeatherTask.this).getSharedPreferences(getContext(LocationWeatherTask.this).getResources().getString(StringResources.weather_pref_name), Activity.MODE_PRIVATE);
                            Resources r = getContext(LocationWeatherTask.this).getResources();
                            long cashedTime = pref.getLong(r.getString(StringResources.weather_pref_fetched_time), 0);
                            long fetchedTime = System.currentTimeMillis();

                            // もし前回取得時刻が登録されており、指定時間以内に取得していた場合はキャッシュのお天気情報をそのまま使う
                            boolean flg = false;
                            // The cache is used when a fetch time is stored and its age is within
                            // the expiry. With an expiry of 600000 and a stored time of 1000000, a
                            // current time of 1500000 (age 500000) uses the cache, while 1700000
                            // (age 700000) fetches again.
                            if (cashedTime != 0 && context.getResources().getInteger(IntegerResources.weather_cache_expiry_millis) >= fetchedTime - cashedTime ) {
                                flg = true;
                            }

                            if (flg) {
                                InstaxUtil.logDebug("LocationUtility", "お天気情報をキャッシュから取得");

                                // Cached values are read back as strings, with "" for any missing
                                // key, and count as success.
                                weatherInfo = loadWeatherInfo();
                                isSuccess = true;
                                break;
                            }

                            double latitude = locationInfo.getLatitude();
                            double longitude = locationInfo.getLongitude();

                            // Mode 0 is always passed, so fresh data is metric and labelled "℃".
                            WeatherFetcher wf = new WeatherFetcher(latitude, longitude, 0);
                            weatherInfo = wf.fetchWeatherInfo(context);

                            if (weatherInfo != null) {
                                InstaxUtil.logDebug("LocationUtility", "お天気情報の取得に成功");

                                // Only a successful fetch is cached, which also resets the stored
                                // fetch time used by the expiry check.
                                saveWeatherInfo(weatherInfo);

                                isSuccess = true;

                            } else {
                                InstaxUtil.logDebug("LocationUtility", "お天気情報の取得に失敗");
                            }
                            // The loop ends whether or not the fetch succeeded, so a failed
                            // weather request is not retried.
                            break;
                        }
                        // 地名情報が取得できなかった場合は再試行する
                    } catch (IOException e) {
                        // A geocoder IOException ends the loop with failure instead of retrying.
                        InstaxUtil.logMessage("LocationUtility", "リアルタイムテンプレート情報取得中に例外発生", e, true);
                        break;
                    }
                } else {
                    try {
                        // Waits a second before polling the coordinates again; an interrupted
                        // sleep just moves on to the next pass.
                        Thread.sleep(1000);
                    } catch(Exception e) {
                        // 何もしない
                    }
                }
            }

        } catch(Exception e) {
            // Any other exception, for example from removeLocationUpdates or from reading
            // resources, ends the attempt with false.
            InstaxUtil.logMessage("LocationUtility", "外部サーバーからの情報取得時に例外が発生", e, true);
        }

        return isSuccess;
    }

    /**
     * {@inheritDoc}
     * <p>
     * 指定されたパラメータで地理情報と天気情報を非同期に取得します。
     */
    @Override
    protected Object doInBackground(Object[] params) {
        // execute(activity) on this raw AsyncTask hands an Object[], never an Activity[]; the
        // activities are not read, so none are passed on.
        return fetchLocationAndWeather();
    }

    /**
     * Progress is never published, so this stays empty.
     */
    @Override
    protected void onProgressUpdate(Object[] values) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * 地名と天気の情報に対する取得処理が終わったら、結果をハンドラーに通知します。
     */
    @Override
    protected void onPostExecute(Object result) {
        // The result always comes from fetchLocationAndWeather and is therefore a Boolean.
        handleResult((Boolean)result);
    }

    /**
     * Runs on the main thread through onPostExecute. On success it first publishes the flag and
     * data to InstaxUtil, then sends one message chosen by mode and outcome.
     */
    protected void handleResult(Boolean isSuccess) {
        Message message = null;
        if (isSuccess) {
            InstaxUtil.logDebug(tag, "リアルタイムテンプレートで使用する情報の取得に成功");
            InstaxUtil.setPrinting(isSuccess);
            // Both objects are handed over as they are. In non-RTT mode weatherInfo is null,
            // because only the RTT path sets it.
            InstaxUtil.setCurrentPrinter(locationInfo);
            InstaxUtil.setCurrentDevice(weatherInfo);

            message = Message.obtain();
            if (resultMode != InstaxUtil.ScreenId.RTT.value) {
                message.what = 131;
                // In non-RTT mode the message carries the address formatted for the resources'
                // locale.
                message.obj = InstaxUtil.formatAddress(locationInfo, context.getResources().getConfiguration().locale);
            } else {
                message.what = 112;
            }

            handler.sendMessage(message);

        } else {
            InstaxUtil.logDebug(tag, "リアルタイムテンプレートで使用する情報の取得に失敗");
            InstaxUtil.setPrinting(false);

            message = Message.obtain();
            if (resultMode != InstaxUtil.ScreenId.RTT.value) {
                message.what = 131;
                // In non-RTT mode, success and failure share what 131; a null obj marks failure.
                message.obj = null;
            } else {
                message.what = 113;
            }

            handler.sendMessage(message);
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * タスク実行直前に、緯度経度取得のためのListener等を初期化します。
     */
    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground, so the listeners are registered there and
        // deliver their callbacks there.
        res = new LocationResolver(this);
        res.startLocationUpdates(context);
    }

    /**
     * Writes each weather field under its resource-named key, together with the current time that
     * the expiry check in fetchLocationAndWeather compares against. commit writes synchronously,
     * which is acceptable here because the caller runs on the background thread.
     */
    private void saveWeatherInfo(WeatherInfo pInfo) {

        SharedPreferences pref = getContext(LocationWeatherTask.this).getSharedPreferences(getContext(LocationWeatherTask.this).getResources().getString(StringResources.weather_pref_name), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(getContext(LocationWeatherTask.this).getString(StringResources.weather_pref_temperature), pInfo.getTemperature());
        editor.putString(getContext(LocationWeatherTask.this).getString(StringResources.weather_pref_weather_id), pInfo.getWeatherId());
        editor.putString(getContext(LocationWeatherTask.this).getString(StringResources.weather_pref_condition), pInfo.getCondition());
        editor.putString(getContext(LocationWeatherTask.this).getString(StringResources.weather_pref_icon), pInfo.getIcon());
        editor.putString(getContext(LocationWeatherTask.this).getString(StringResources.weather_pref_humidity), pInfo.getHumidity());
        editor.putString(getContext(LocationWeatherTask.this).getString(StringResources.weather_pref_unit), pInfo.getUnit());
        // 取得時刻を記憶する
        editor.putLong(getContext(LocationWeatherTask.this).getString(StringResources.weather_pref_fetched_time), System.currentTimeMillis());

        editor.commit();
    }

    /**
     * Rebuilds a WeatherInfo from the same keys saveWeatherInfo writes, using "" for any key that
     * is absent.
     */
    private WeatherInfo loadWeatherInfo() {
        WeatherInfo info = new WeatherInfo();
        SharedPreferences pref = getContext(LocationWeatherTask.this).getSharedPreferences(getContext(LocationWeatherTask.this).getResources().getString(StringResources.weather_pref_name), Activity.MODE_PRIVATE);
        info.setTemperature(pref.getString(getContext(LocationWeatherTask.this).getString(StringResources.weather_pref_temperature), ""));
        info.setWeatherId(pref.getString(getContext(LocationWeatherTask.this).getString(StringResources.weather_pref_weather_id), ""));
        info.setCondition(pref.getString(getContext(LocationWeatherTask.this).getString(StringResources.weather_pref_condition), ""));
        info.setIcon(pref.getString(getContext(LocationWeatherTask.this).getString(StringResources.weather_pref_icon), ""));
        info.setHumidity(pref.getString(getContext(LocationWeatherTask.this).getString(StringResources.weather_pref_humidity), ""));
        info.setUnit(pref.getString(getContext(LocationWeatherTask.this).getString(StringResources.weather_pref_unit), ""));

        return info;
    }

    /**
     * Must be called before execute, because doInBackground and onPostExecute both read the mode.
     */
    public void setResultMode(int resultMode) {
        this.resultMode = resultMode;
    }

    /**
     * Static accessors through which the inner classes reach the task's context and handler.
     */
    static Context getContext(LocationWeatherTask owner) {
        return owner.context;
    }

    static Handler getHandler(LocationWeatherTask owner) {
        return owner.handler;
    }

    public void setLatitude(double latitude) {
        locationInfo.setLatitude(latitude);
    }

    public void setLongitude(double longitude) {
        locationInfo.setLongitude(longitude);
    }

    public double getLatitude() {
        return locationInfo.getLatitude();
    }

    public double getLongitude() {
        return locationInfo.getLongitude();
    }

    public void setTime(Date time) {
        locationInfo.setTime(time);
    }

    /**
     * 指定された国コードと現在の緯度経度からタイムゾーンを検索します。<br>
     *
     * @return
     * タイムゾーン
     */
    static String findTimeZoneFor(LocationWeatherTask owner, String countryCode) {
        // Delegates to the instance method, which searches around the task's stored coordinates.
        return owner.findTimeZone(countryCode);
    }

    /**
     * 緯度経度から直接タイムゾーンを割り出すためのDB情報を利用して端末のタイムゾーンを取得します。<br>
     * 国コードに一致する地点から最も近いものを探し、見つからない場合は全地点から探します。
     *
     * @return
     * 取得されたタイムゾーン、取得できなかった場合は端末のデフォルトのタイムゾーン
     *
     */
    private String findTimeZone(String countryCode) {
        // Starting at Float.MAX_VALUE means the first entry compared becomes the current best. The
        // value carries over into the fallback search when no country entry matched.
        float distance = Float.MAX_VALUE;
        String finalTimezone = null;
        AssetManager am = context.getResources().getAssets();
        StringBuilder builder = new StringBuilder();
        InputStream is = null;
        BufferedReader br = null;
        JSONArray jsonarray = null;
        JSONObject jsonobject = null;
        JSONArray jsonarrayForLocation = new JSONArray();

        try {
            is = am.open("timezonesDB.json");
            br = new BufferedReader(new InputStreamReader(is));

            String l;
            while ((l = br.readLine()) != null) {
                builder.append(l + "\n");
            }

            jsonarray = (JSONArray)new JSONTokener(builder.toString()).nextValue();

            // 国判定用情報の配列を作成

            if (!(InstaxUtil.isEmpty(countryCode))) {
                for (int i = 0; i < jsonarray.length(); i++) {
                    if (countryCode.equals(((JSONObject)jsonarray.get(i)).getString("country_code"))) {
                        jsonarrayForLocation.put(jsonarray.get(i));
                    }

                }

                for (int i = 0; i < jsonarrayForLocation.length(); i++) {
                    // Measures each matching entry's distance from the task's stored coordinates
                    // and keeps the zone of the closest one; on a tie the earlier entry wins.
                    float computeDistance = distanceKm(getLatitude(), getLongitude(),
                            ((JSONObject)jsonarrayForLocation.get(i)).getDouble("latitude"),
                            ((JSONObject)jsonarrayForLocation.get(i)).getDouble("longitude"), 10);
                    if (computeDistance < distance) {
                        distance = computeDistance;
                        finalTimezone = ((JSONObject)jsonarrayForLocation.get(i)).getString("zone");
                    }

                }

            }

            // Falls back to all entries when no entry matched the country code or the code was
            // empty.
            if (InstaxUtil.isEmpty(finalTimezone)) {
                for (int i = 0; i < jsonarray.length(); i++) {
                    float computeDistance = distanceKm(getLatitude(), getLongitude(),
                            ((JSONObject)jsonarray.get(i)).getDouble("latitude"),
                            ((JSONObject)jsonarray.get(i)).getDouble("longitude"), 10);
                    if (computeDistance < distance) {
                        distance = computeDistance;
                        finalTimezone = ((JSONObject)jsonarray.get(i)).getString("zone");
                    }

                }

            }

        } catch(IOException e) {
            // Read and parse errors are only logged; the method then falls through to the device
            // default below.
            InstaxUtil.logMessage("LocationUtility", "タイムゾーン検索中に例外発生[IOException]", e, true);
        } catch (JSONException je) {
            InstaxUtil.logMessage("LocationUtility", "タイムゾーン検索中に例外発生[JSONException]", je, true);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }

                if (br != null) {
                    br.close();
                }
            } catch(IOException e) {
                InstaxUtil.logDebug("LocationUtility", "タイムゾーンDBへのアクセス失敗");
            }
        }

        if (InstaxUtil.isEmpty(finalTimezone)) {
            // If nothing was found, the device's default time zone ID is returned, so the result
            // is never empty.
            finalTimezone = TimeZone.getDefault().getID();
        }

        InstaxUtil.logDebug("LocationUtility", String.format("タイムゾーン : %s", finalTimezone));

        return finalTimezone;

    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km, returned in kilometres. For
     * (0,0) to (0,1), half the longitude difference is about 0.0087266 rad. Its squared sine is
     * about 7.615e-5, the central angle is about 0.017453 rad, and the distance is about 111.19
     * km.
     */
    public static float distanceKm(double lat1, double lng1, double lat2, double lng2, int accuracy){
        double radLat1 = Math.toRadians(lat2-lat1);
        double radLng1 = Math.toRadians(lng2-lng1);
        double lat1rad = Math.toRadians(lat1);
        double lat2rad = Math.toRadians(lat2);
        float earthRadius = 6371; //Radius of the earth in km
        double subResult1 = Math.sin(radLat1 / 2) * Math.sin(radLat1 / 2);
        double subResult2 = Math.cos(lat1rad) * Math.cos(lat2rad) * Math.sin(radLng1 / 2) * Math.sin(radLng1 / 2);
        double sqr1 = Math.sqrt(subResult1 + subResult2);
        double sqr2 = Math.sqrt(1 - (subResult1 + subResult2));
        double a = Math.atan2(sqr1, sqr2);
        double c = 2 * a; //central angle in radians

        double resultDistanceKm = earthRadius * c;
        // Rounds to the given number of decimal places before casting to float. With accuracy 10
        // the rounding step is finer than a float can hold, so the float's roughly seven
        // significant digits decide the final precision.
        double coefficient = Math.pow(10.0, accuracy);
        return (float) (Math.round(resultDistanceKm * coefficient / 1) / coefficient);
    }

}
