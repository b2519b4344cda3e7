/*
 * Picks three localized texts from string resources according to the build type and a variant
 * flag, maps the device locale to a language display name, and hands the first two texts to the
 * template setup. apply is the only public method; it fills static fields that the setters and
 * chooseLanguage write, so the values of one call remain until the next. Chinese locales are told
 * apart by country through Channel, the other listed languages by their code in Language.
 */
package app.language;

import template.TemplateTypes;

import android.content.Context;

import java.util.Locale;

import app.ui.BoolResources;
import app.ui.StringResources;

import app.editor.InstaxUtil;

public abstract class LanguageSetup {
    private static final String TAG = "a";

    private static String firstText;
    private static String secondText;
    private static String thirdText;
    private static String language;
    /**
     * When true, apply takes the alternate long-build strings; it starts false.
     */
    private static boolean useSecondVariant;

    public static boolean apply(Context ctx) {
        // When the boolean resource turns the feature off, no strings are read, nothing is applied
        // and the call reports false.
        if(! ctx.getResources().getBoolean(BoolResources.languageSetupEnabled)) {
            return false;
        }

        // Long builds take one of two string sets chosen by useSecondVariant; other builds use the
        // default set.
        if(InstaxUtil.isLongBuild()){
            if(useSecondVariant) {
                setFirstText(ctx.getString(StringResources.firstTextLongAlt));
                setSecondText(ctx.getString(StringResources.secondTextLongAlt));
                setThirdText(ctx.getResources().getString(StringResources.thirdTextLongAlt));
            } else {
                setFirstText(ctx.getString(StringResources.firstTextLong));
                setSecondText(ctx.getString(StringResources.secondTextLong));
                setThirdText(ctx.getResources().getString(StringResources.thirdTextLong));
            }
        } else {
            setFirstText(ctx.getString(StringResources.firstTextDefault));
            setSecondText(ctx.getString(StringResources.secondTextDefault));
            setThirdText(ctx.getResources().getString(StringResources.thirdTextDefault));
        }
        
        chooseLanguage(ctx.getResources().getConfiguration().locale);
        // The template is applied, and true returned, only when neither the first nor the second
        // text is empty; otherwise the call reports false.
        if(! firstText.equals("") && ! secondText.equals("")) {
            TemplateTypes.applyTemplate(ctx , firstText , secondText);
            return true;
        }
        return false;
    }

    private static void setFirstText(String value) {
        firstText = value;
    }

    private static void setSecondText(String value) {
        secondText = value;
    }

    private static void setThirdText(String value) {
        thirdText = value;
    }

    private static void chooseLanguage(Locale locale) {
        InstaxUtil.logDebug(TAG, String.format("Locale : %s", locale.toString()));
        // English is the fallback: a locale whose language code matches no entry keeps this name,
        // so it_IT gives "English".
        language = Language.ENGLISH.getDisplayName();
        Language[] languages = Language.values();
        int length = languages.length;

        for (int index = 0; index < length; ++index) {
            Language lang = languages[index];
            // Matching uses the language code alone, so de_AT matches GERMAN through "de" and
            // yields "German".
            if (lang.getCode().equals(locale.getLanguage())) {
                // Chinese is resolved by country into traditional or simplified
                if(Language.CHINESE.getCode().equals(lang.getCode())) {
                    InstaxUtil.logDebug(TAG, String.format("Country : %s", locale.getCountry()));
                    Channel[] channels = Channel.values();
                    int channelCount = channels.length;
                    for(int j = 0;j < channelCount; j++) {
                        Channel channel = channels[j];
                        InstaxUtil.logDebug(TAG, String.format("Channel [Country : %s]", channel.getLocale().getCountry()));
                        // Locale.TRADITIONAL_CHINESE has country TW and SIMPLIFIED_CHINESE has CN,
                        // so zh_TW gives "Chinese-traditional" and zh_CN gives "Chinese-simple";
                        // any other country, such as zh_HK, finds no channel and keeps "English".
                        if(channel.getLocale().getCountry().equals(locale.getCountry())) {
                            language = channel.getDisplayName();
                            break;
                        }
                    }
                } else {
                    language = lang.getDisplayName();
                }
                // The search stops at the first language whose code matches.
                break;
            }
        }
    }

    /**
     * Chinese variants, each keyed by the country of a standard Locale constant and carrying the
     * display name chooseLanguage stores.
     */
    public enum Channel {
        CHINESE_TR(Locale.TRADITIONAL_CHINESE,"Chinese-traditional"),
        CHINESE_SIM(Locale.SIMPLIFIED_CHINESE,"Chinese-simple");

        private String displayName;
        private Locale locale;

        Channel(Locale locale, String name) {
            this.locale = locale;
            this.displayName = name;
        }

        public String getDisplayName() {
            return this.displayName;
        }
        public Locale getLocale() {
            return this.locale;
        }
    }
    public enum Language {
        JAPANESE("ja","Japanese"),
        GERMAN("de","German"),
        FRENCH("fr","French"),
        SPANISH("es","Spanish"),
        POLISH("pl","Polish"),
        /**
         * Its empty name is never stored, because chooseLanguage replaces the Chinese case with a
         * Channel name or keeps the English fallback.
         */
        CHINESE("zh",""),
        KORIAN("ko","Korean"),
        PORTUGUESE("pt","Portuguese"),
        CZECH("cs","Czech"),
        /**
         * Also used directly as the fallback name in chooseLanguage.
         */
        ENGLISH("en","English");

        private String code;
        private String displayName;

        Language(String code, String name) {
            this.code = code;
            this.displayName = name;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public String getCode() {
            return this.code;
        }
    }
}
