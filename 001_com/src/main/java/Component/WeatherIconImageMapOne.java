/*
 * Maps each of eighteen day or night condition codes (two digits plus d or n) to an icon drawable
 * id. An unlisted code yields null from get, and the map stays mutable after construction.
 */
package Component;

import java.util.HashMap;

import ui.DrawableIds;

class WeatherIconImageMapOne extends HashMap<String, Integer> {
    WeatherIconImageMapOne() {
        put("01d", DrawableIds.weatherClearDay);    // 日の快晴
        put("02d", DrawableIds.weatherClearDay);    // 日の雲
        put("03d", DrawableIds.weatherCloudsDay);    // 日の曇り空
        put("04d", DrawableIds.weatherCloudsDay);    // 日の曇り空と雲
        put("09d", DrawableIds.weatherRainDay);    // 日の雨
        put("10d", DrawableIds.weatherRainDay);    // 日の雨
        // Unlike the background maps, thunder gets its own icon rather than sharing rain with 09
        // and 10.
        put("11d", DrawableIds.weatherThunderDay);    // 日の雷
        put("13d", DrawableIds.weatherSnowDay);    // 日の雪
        put("50d", DrawableIds.weatherMistDay);    // 日の霧
        // The night entries repeat the day grouping with the n suffix.
        put("01n", DrawableIds.weatherClearNight);    // 夜の快晴
        put("02n", DrawableIds.weatherClearNight);    // 夜の雲
        put("03n", DrawableIds.weatherCloudsNight);    // 夜の曇り空
        put("04n", DrawableIds.weatherCloudsNight);    // 夜の曇り空と雲
        put("09n", DrawableIds.weatherRainNight);    // 夜の雨
        put("10n", DrawableIds.weatherRainNight);    // 夜の雨
        put("11n", DrawableIds.weatherThunderNight);    // 夜の雷
        put("13n", DrawableIds.weatherSnowNight);    // 夜の小雪
        put("50n", DrawableIds.weatherMistNight);    // 夜の霧
    }
}
