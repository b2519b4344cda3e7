/*
 * Gives the app's R.drawable ids for the picker, weather, edit, template-service and rtt images
 * camelCase names, so callers write DrawableIds.x instead of going through the generated R class.
 * Each field is a static final int assigned from R when the class initializes, and nothing else
 * runs here.
 */
package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.drawable) under the names the code uses.
 */
public final class DrawableIds {

    /**
     * Private, so the class has no instances and is used only through its static fields.
     */
    private DrawableIds() {
    }

    public static final int pickerEditBackground = R.drawable.picker_edit_background;
    /**
     * Weather backgrounds come in day and night pairs for five conditions: clear, clouds, mist,
     * rain and snow. Nothing here links a condition to its pair, so a caller choosing by condition
     * and time of day has to map each case itself.
     */
    public static final int weatherBackgroundClearDay = R.drawable.weather_background_clear_day;
    public static final int weatherBackgroundClearNight = R.drawable.weather_background_clear_night;
    public static final int weatherBackgroundCloudsDay = R.drawable.weather_background_clouds_day;
    public static final int weatherBackgroundCloudsNight = R.drawable.weather_background_clouds_night;
    public static final int weatherBackgroundMistDay = R.drawable.weather_background_mist_day;
    public static final int weatherBackgroundMistNight = R.drawable.weather_background_mist_night;
    public static final int weatherBackgroundRainDay = R.drawable.weather_background_rain_day;
    public static final int weatherBackgroundRainNight = R.drawable.weather_background_rain_night;
    public static final int weatherBackgroundSnowDay = R.drawable.weather_background_snow_day;
    public static final int weatherBackgroundSnowNight = R.drawable.weather_background_snow_night;
    /**
     * Weather icons cover the same five conditions plus thunder, again as day and night pairs.
     * Thunder has an icon but no background above, so a background lookup for a thunder state
     * finds no entry in this class.
     */
    public static final int weatherClearDay = R.drawable.weather_clear_day;
    public static final int weatherClearNight = R.drawable.weather_clear_night;
    public static final int weatherCloudsDay = R.drawable.weather_clouds_day;
    public static final int weatherCloudsNight = R.drawable.weather_clouds_night;
    public static final int weatherMistDay = R.drawable.weather_mist_day;
    public static final int weatherMistNight = R.drawable.weather_mist_night;
    public static final int weatherRainDay = R.drawable.weather_rain_day;
    public static final int weatherRainNight = R.drawable.weather_rain_night;
    public static final int weatherSnowDay = R.drawable.weather_snow_day;
    public static final int weatherSnowNight = R.drawable.weather_snow_night;
    public static final int weatherThunderDay = R.drawable.weather_thunder_day;
    public static final int weatherThunderNight = R.drawable.weather_thunder_night;
    /**
     * Separate ids for the disabled and enabled edit icon; the caller picks one, and no state is
     * kept here.
     */
    public static final int editIconDisabled = R.drawable.edit_icon_disabled;
    public static final int editIconEnabled = R.drawable.edit_icon_enabled;
    public static final int templateLimitedIcon = R.drawable.template_limited_icon;
    public static final int templateLimitedFace = R.drawable.template_limited_face;
    /**
     * Instagram is the only service with its own small icon here; templateSnsSmallIcon and
     * templateCommonSnsIcon are not tied to a single service by their names.
     */
    public static final int templateFacebookIcon = R.drawable.template_facebook_icon;
    public static final int templateInstagramIcon = R.drawable.template_instagram_icon;
    public static final int templateInstagramSmallIcon = R.drawable.template_instagram_small_icon;
    public static final int templateWeiboIcon = R.drawable.template_weibo_icon;
    public static final int templateSnsSmallIcon = R.drawable.template_sns_small_icon;
    public static final int templateCommonSnsIcon = R.drawable.template_common_sns_icon;
    public static final int templateGooglePhotosIcon = R.drawable.template_google_photos_icon;
    public static final int templateDropboxIcon = R.drawable.template_dropbox_icon;
    public static final int templateDottedLine = R.drawable.template_dotted_line;
    public static final int rttInfoIcon = R.drawable.rtt_info_icon;
    public static final int rttLogo = R.drawable.rtt_logo;
}
