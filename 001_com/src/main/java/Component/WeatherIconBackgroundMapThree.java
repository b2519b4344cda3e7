/*
 * Maps the same eighteen day and night condition codes to the same background drawable ids as
 * WeatherIconBackgroundMapOne, entry for entry. An unlisted code yields null from get, and a
 * repeated put would overwrite the earlier value.
 */
package Component;

import java.util.HashMap;

import ui.DrawableIds;

class WeatherIconBackgroundMapThree extends HashMap<String, Integer> {
    WeatherIconBackgroundMapThree() {
        put("01d", DrawableIds.weatherBackgroundClearDay);    // 日の快晴
        put("02d", DrawableIds.weatherBackgroundClearDay);    // 日の雲
        put("03d", DrawableIds.weatherBackgroundCloudsDay);    // 日の曇り空
        put("04d", DrawableIds.weatherBackgroundCloudsDay);    // 日の曇り空と雲
        put("09d", DrawableIds.weatherBackgroundRainDay);    // 日の雨
        put("10d", DrawableIds.weatherBackgroundRainDay);    // 日の雨
        // Thunder (11) has no separate background and shares rain with 09 and 10, just as 01/02
        // share clear and 03/04 share clouds.
        put("11d", DrawableIds.weatherBackgroundRainDay);    // 日の雷
        put("13d", DrawableIds.weatherBackgroundSnowDay);    // 日の小雪
        put("50d", DrawableIds.weatherBackgroundMistDay);    // 日の霧
        // The night half mirrors the day half; only the suffix and the drawable set differ.
        put("01n", DrawableIds.weatherBackgroundClearNight);    // 夜の快晴
        put("02n", DrawableIds.weatherBackgroundClearNight);    // 夜の快晴と雲
        put("03n", DrawableIds.weatherBackgroundCloudsNight);    // 夜の曇り空
        put("04n", DrawableIds.weatherBackgroundCloudsNight);    // 夜の曇り空と雲
        put("09n", DrawableIds.weatherBackgroundRainNight);    // 夜の雨
        put("10n", DrawableIds.weatherBackgroundRainNight);    // 夜の雨
        put("11n", DrawableIds.weatherBackgroundRainNight);    // 夜の雷
        put("13n", DrawableIds.weatherBackgroundSnowNight);    // 夜の小雪
        put("50n", DrawableIds.weatherBackgroundMistNight);    // 夜の霧
    }
}
