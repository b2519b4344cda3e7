package app.ui;

import com.elsadex.instaxshare.R;

/**
 * <b>文字列リソースID 定数群</b>
 */
public abstract class StringResources {

    /**
     * Each value is an Android resource ID, and the hex in each STR_ name is that ID in hex. For
     * example, 2131623977 is 0x7F0E0029, since 0x7F0E0000 is 2131623936 and 0x29 is 41. The
     * UI_PREFERENCE_ fields use the same range, but their names carry no hex:
     * UI_PREFERENCE_OPEN_REPORT is 2131624329, which is 0x7F0E0189. The fields are not final, so
     * they are not compile-time constants. They cannot be case labels in a switch, and any code
     * can reassign them at run time. Each value must stay equal to the ID the resource build
     * assigns, because getString on an ID absent from the built resources throws
     * Resources.NotFoundException. Declaration order has no effect; lookups go by value only.
     */
    public static int STR_7F0E0029 = 2131623977;
    public static int STR_7F0E0069 = 2131624041;
    public static int STR_7F0E00D5 = 2131624149;
    public static int STR_7F0E0114 = 2131624212;
    public static int STR_7F0E0173 = 2131624307;
    public static int STR_7F0E01C1 = 2131624385;
    public static int STR_7F0E002A = 2131623978;
    public static int STR_7F0E006A = 2131624042;
    public static int STR_7F0E00D6 = 2131624150;
    public static int STR_7F0E0115 = 2131624213;
    public static int STR_7F0E0174 = 2131624308;
    public static int STR_7F0E01C2 = 2131624386;
    public static int STR_7F0E002B = 2131623979;
    public static int STR_7F0E006B = 2131624043;
    public static int STR_7F0E00D7 = 2131624151;
    public static int STR_7F0E0117 = 2131624215;
    public static int STR_7F0E0175 = 2131624309;
    public static int STR_7F0E01C3 = 2131624387;
    public static int STR_7F0E002C = 2131623980;
    public static int STR_7F0E006C = 2131624044;
    public static int STR_7F0E00D8 = 2131624152;
    public static int STR_7F0E0118 = 2131624216;
    public static int STR_7F0E0177 = 2131624311;
    public static int STR_7F0E01C4 = 2131624388;
    public static int STR_7F0E002D = 2131623981;
    public static int STR_7F0E006D = 2131624045;
    public static int STR_7F0E00D9 = 2131624153;
    public static int STR_7F0E0119 = 2131624217;
    public static int STR_7F0E0178 = 2131624312;
    /**
     * This is the highest ID in the class: 0x210 is 528, and 2131623936 + 528 = 2131624464.
     */
    public static int STR_7F0E0210 = 2131624464;
    public static int STR_7F0E002E = 2131623982;
    public static int STR_7F0E006E = 2131624046;
    public static int STR_7F0E00DA = 2131624154;
    public static int STR_7F0E0121 = 2131624225;
    public static int STR_7F0E0179 = 2131624313;
    public static int STR_7F0E0030 = 2131623984;
    public static int STR_7F0E006F = 2131624047;
    public static int STR_7F0E00DC = 2131624156;
    public static int STR_7F0E012A = 2131624234;
    public static int STR_7F0E017A = 2131624314;
    public static int STR_7F0E0031 = 2131623985;
    public static int STR_7F0E0070 = 2131624048;
    public static int STR_7F0E00DD = 2131624157;
    public static int STR_7F0E012B = 2131624235;
    public static int STR_7F0E017B = 2131624315;
    public static int STR_7F0E0032 = 2131623986;
    public static int STR_7F0E0071 = 2131624049;
    public static int STR_7F0E00DE = 2131624158;
    public static int STR_7F0E012C = 2131624236;
    public static int STR_7F0E017C = 2131624316;
    public static int STR_7F0E0033 = 2131623987;
    public static int STR_7F0E0072 = 2131624050;
    public static int STR_7F0E00DF = 2131624159;
    public static int STR_7F0E012D = 2131624237;
    public static int STR_7F0E0185 = 2131624325;
    public static int STR_7F0E0034 = 2131623988;
    public static int STR_7F0E0073 = 2131624051;
    public static int STR_7F0E00E0 = 2131624160;
    public static int STR_7F0E012E = 2131624238;
    public static int STR_7F0E0186 = 2131624326;
    public static int STR_7F0E0035 = 2131623989;
    public static int STR_7F0E0074 = 2131624052;
    public static int STR_7F0E00E1 = 2131624161;
    public static int STR_7F0E0130 = 2131624240;
    public static int STR_7F0E0187 = 2131624327;
    public static int STR_7F0E0039 = 2131623993;
    public static int STR_7F0E0075 = 2131624053;
    public static int STR_7F0E00E2 = 2131624162;
    public static int STR_7F0E0132 = 2131624242;
    public static int STR_7F0E0188 = 2131624328;
    public static int STR_7F0E003A = 2131623994;
    public static int STR_7F0E0076 = 2131624054;
    public static int STR_7F0E00E3 = 2131624163;
    public static int STR_7F0E0133 = 2131624243;
    // プリファレンスファイル名
    public static int UI_PREFERENCE_OPEN_REPORT = 2131624329;
    /**
     * SearchSettingDialog reads UI_PREFERENCE_OPEN_REPORT, declared just above, as the
     * SharedPreferences file name. If this ID resolves to a different string, settings saved
     * earlier are no longer found.
     */
    public static int STR_7F0E003D = 2131623997;
    public static int STR_7F0E0077 = 2131624055;
    public static int STR_7F0E00E4 = 2131624164;
    public static int STR_7F0E0134 = 2131624244;
    public static int STR_7F0E018F = 2131624335;
    public static int STR_7F0E003E = 2131623998;
    public static int STR_7F0E0078 = 2131624056;
    public static int STR_7F0E00E5 = 2131624165;
    public static int STR_7F0E0135 = 2131624245;
    public static int STR_7F0E0190 = 2131624336;
    public static int STR_7F0E003F = 2131623999;
    public static int STR_7F0E007B = 2131624059;
    public static int STR_7F0E00E6 = 2131624166;
    public static int STR_7F0E0136 = 2131624246;
    public static int STR_7F0E0191 = 2131624337;
    public static int STR_7F0E0040 = 2131624000;
    public static int STR_7F0E007C = 2131624060;
    public static int STR_7F0E00E8 = 2131624168;
    public static int STR_7F0E0137 = 2131624247;
    public static int STR_7F0E0192 = 2131624338;
    public static int STR_7F0E0041 = 2131624001;
    public static int STR_7F0E007E = 2131624062;
    public static int STR_7F0E00EB = 2131624171;
    public static int STR_7F0E013A = 2131624250;
    public static int STR_7F0E0193 = 2131624339;
    public static int STR_7F0E0042 = 2131624002;
    public static int STR_7F0E007F = 2131624063;
    public static int STR_7F0E00EC = 2131624172;
    // タイムアウト値のプリファレンスキー
    public static int UI_PREFERENCE_OPEN_CALLBACK_TIMEOUT = 2131624253;
    /**
     * The UI_PREFERENCE_OPEN_CALLBACK_TIMEOUT key declared above is written with putInt and read
     * with getInt. Storing a String under the same name would make getInt throw
     * ClassCastException.
     */
    public static int STR_7F0E0194 = 2131624340;
    public static int STR_7F0E0044 = 2131624004;
    public static int STR_7F0E0081 = 2131624065;
    public static int STR_7F0E00ED = 2131624173;
    // パスのプリファレンスキー
    public static int UI_PREFERENCE_OPEN_BOOTFILE_ETA = 2131624254;
    public static int STR_7F0E0196 = 2131624342;
    public static int STR_7F0E0045 = 2131624005;
    public static int STR_7F0E0083 = 2131624067;
    public static int STR_7F0E00EE = 2131624174;
    // ホストのプリファレンスキー
    public static int UI_PREFERENCE_OPEN_BOOTFILE_DIR = 2131624255;
    public static int STR_7F0E019A = 2131624346;
    public static int STR_7F0E0046 = 2131624006;
    public static int STR_7F0E0086 = 2131624070;
    public static int STR_7F0E00EF = 2131624175;
    public static int STR_7F0E014A = 2131624266;
    public static int STR_7F0E019B = 2131624347;
    public static int STR_7F0E0047 = 2131624007;
    public static int STR_7F0E0087 = 2131624071;
    public static int STR_7F0E00F0 = 2131624176;
    public static int STR_7F0E014B = 2131624267;
    public static int STR_7F0E019C = 2131624348;
    public static int STR_7F0E0048 = 2131624008;
    public static int STR_7F0E0088 = 2131624072;
    public static int STR_7F0E00F1 = 2131624177;
    // ポートのプリファレンスキー
    public static int UI_PREFERENCE_OPEN_BOOTFILE_OBJ = 2131624268;
    public static int STR_7F0E019D = 2131624349;
    public static int STR_7F0E0049 = 2131624009;
    public static int STR_7F0E0089 = 2131624073;
    public static int STR_7F0E00F2 = 2131624178;
    public static int STR_7F0E014D = 2131624269;
    public static int STR_7F0E019E = 2131624350;
    /**
     * This is the lowest ID in the class, 0x7F0E0003 = 2131623939. The IDs are not declared in
     * numeric order.
     */
    public static int STR_7F0E0003 = 2131623939;
    public static int STR_7F0E004A = 2131624010;
    public static int STR_7F0E008A = 2131624074;
    public static int STR_7F0E00F5 = 2131624181;
    public static int STR_7F0E0151 = 2131624273;
    public static int STR_7F0E01A0 = 2131624352;
    public static int STR_7F0E0005 = 2131623941;
    public static int STR_7F0E004B = 2131624011;
    public static int STR_7F0E008C = 2131624076;
    public static int STR_7F0E00F6 = 2131624182;
    public static int STR_7F0E0152 = 2131624274;
    public static int STR_7F0E01A1 = 2131624353;
    public static int STR_7F0E0007 = 2131623943;
    public static int STR_7F0E004C = 2131624012;
    public static int STR_7F0E008D = 2131624077;
    public static int STR_7F0E00F7 = 2131624183;
    public static int STR_7F0E0153 = 2131624275;
    public static int STR_7F0E01A2 = 2131624354;
    public static int STR_7F0E0008 = 2131623944;
    public static int STR_7F0E004D = 2131624013;
    public static int STR_7F0E008E = 2131624078;
    public static int STR_7F0E00F8 = 2131624184;
    public static int STR_7F0E0154 = 2131624276;
    public static int STR_7F0E01A3 = 2131624355;
    public static int STR_7F0E0009 = 2131623945;
    public static int STR_7F0E004E = 2131624014;
    // パスの初期値
    public static int UI_PREFERENCE_OPEN_BATCHMODE = 2131624080;
    public static int STR_7F0E00F9 = 2131624185;
    public static int STR_7F0E0155 = 2131624277;
    public static int STR_7F0E01A4 = 2131624356;
    public static int STR_7F0E000E = 2131623950;
    public static int STR_7F0E004F = 2131624015;
    public static int STR_7F0E0091 = 2131624081;
    public static int STR_7F0E00FA = 2131624186;
    public static int STR_7F0E0156 = 2131624278;
    public static int STR_7F0E01A5 = 2131624357;
    public static int STR_7F0E000F = 2131623951;
    public static int STR_7F0E0050 = 2131624016;
    public static int STR_7F0E0093 = 2131624083;
    public static int STR_7F0E00FB = 2131624187;
    public static int STR_7F0E0157 = 2131624279;
    public static int STR_7F0E01A6 = 2131624358;
    public static int STR_7F0E0012 = 2131623954;
    public static int STR_7F0E0051 = 2131624017;
    // ホストの初期値
    public static int UI_PREFERENCE_OPEN_SCANTYPE = 2131624084;
    public static int STR_7F0E00FD = 2131624189;
    public static int STR_7F0E0158 = 2131624280;
    public static int STR_7F0E01A7 = 2131624359;
    public static int STR_7F0E0015 = 2131623957;
    public static int STR_7F0E0052 = 2131624018;
    public static int STR_7F0E0097 = 2131624087;
    public static int STR_7F0E00FE = 2131624190;
    public static int STR_7F0E0159 = 2131624281;
    public static int STR_7F0E01AA = 2131624362;
    public static int STR_7F0E0016 = 2131623958;
    public static int STR_7F0E0053 = 2131624019;
    public static int STR_7F0E0099 = 2131624089;
    public static int STR_7F0E00FF = 2131624191;
    public static int STR_7F0E015A = 2131624282;
    public static int STR_7F0E01AB = 2131624363;
    public static int STR_7F0E0019 = 2131623961;
    public static int STR_7F0E0054 = 2131624020;
    public static int STR_7F0E009F = 2131624095;
    public static int STR_7F0E0100 = 2131624192;
    public static int STR_7F0E015B = 2131624283;
    public static int STR_7F0E01AC = 2131624364;
    public static int STR_7F0E001A = 2131623962;
    public static int STR_7F0E0055 = 2131624021;
    public static int STR_7F0E00A6 = 2131624102;
    public static int STR_7F0E0101 = 2131624193;
    public static int STR_7F0E015C = 2131624284;
    public static int STR_7F0E01AD = 2131624365;
    public static int STR_7F0E001B = 2131623963;
    public static int STR_7F0E0057 = 2131624023;
    public static int STR_7F0E00A7 = 2131624103;
    public static int STR_7F0E0102 = 2131624194;
    public static int STR_7F0E015D = 2131624285;
    public static int STR_7F0E01AE = 2131624366;
    public static int STR_7F0E001C = 2131623964;
    public static int STR_7F0E0058 = 2131624024;
    public static int STR_7F0E00A9 = 2131624105;
    public static int STR_7F0E0103 = 2131624195;
    public static int STR_7F0E015E = 2131624286;
    public static int STR_7F0E01AF = 2131624367;
    public static int STR_7F0E001D = 2131623965;
    public static int STR_7F0E0059 = 2131624025;
    public static int STR_7F0E00AA = 2131624106;
    public static int STR_7F0E0104 = 2131624196;
    public static int STR_7F0E015F = 2131624287;
    public static int STR_7F0E01B0 = 2131624368;
    public static int STR_7F0E001E = 2131623966;
    public static int STR_7F0E005A = 2131624026;
    public static int STR_7F0E00AF = 2131624111;
    public static int STR_7F0E0106 = 2131624198;
    public static int STR_7F0E0160 = 2131624288;
    public static int STR_7F0E01B1 = 2131624369;
    public static int STR_7F0E001F = 2131623967;
    public static int STR_7F0E005D = 2131624029;
    public static int STR_7F0E00B5 = 2131624117;
    public static int STR_7F0E0107 = 2131624199;
    public static int STR_7F0E0162 = 2131624290;
    public static int STR_7F0E01B4 = 2131624372;
    public static int STR_7F0E0020 = 2131623968;
    public static int STR_7F0E005E = 2131624030;
    public static int STR_7F0E00B6 = 2131624118;
    public static int STR_7F0E0109 = 2131624201;
    public static int STR_7F0E0167 = 2131624295;
    public static int STR_7F0E01B5 = 2131624373;
    public static int STR_7F0E0021 = 2131623969;
    public static int STR_7F0E005F = 2131624031;
    public static int STR_7F0E00BE = 2131624126;
    public static int STR_7F0E010B = 2131624203;
    public static int STR_7F0E0168 = 2131624296;
    public static int STR_7F0E01B6 = 2131624374;
    public static int STR_7F0E0022 = 2131623970;
    public static int STR_7F0E0060 = 2131624032;
    public static int STR_7F0E00C1 = 2131624129;
    public static int STR_7F0E010C = 2131624204;
    public static int STR_7F0E0169 = 2131624297;
    public static int STR_7F0E01B7 = 2131624375;
    public static int STR_7F0E0023 = 2131623971;
    public static int STR_7F0E0061 = 2131624033;
    public static int STR_7F0E00CA = 2131624138;
    public static int STR_7F0E010D = 2131624205;
    public static int STR_7F0E016A = 2131624298;
    public static int STR_7F0E01B8 = 2131624376;
    public static int STR_7F0E0024 = 2131623972;
    public static int STR_7F0E0062 = 2131624034;
    public static int STR_7F0E00CB = 2131624139;
    public static int STR_7F0E010F = 2131624207;
    public static int STR_7F0E016C = 2131624300;
    public static int STR_7F0E01BC = 2131624380;
    public static int STR_7F0E0025 = 2131623973;
    public static int STR_7F0E0063 = 2131624035;
    public static int STR_7F0E00CF = 2131624143;
    public static int STR_7F0E0110 = 2131624208;
    public static int STR_7F0E016F = 2131624303;
    public static int STR_7F0E01BD = 2131624381;
    public static int STR_7F0E0026 = 2131623974;
    public static int STR_7F0E0064 = 2131624036;
    public static int STR_7F0E00D0 = 2131624144;
    public static int STR_7F0E0111 = 2131624209;
    public static int STR_7F0E0170 = 2131624304;
    public static int STR_7F0E01BE = 2131624382;
    public static int STR_7F0E0027 = 2131623975;
    public static int STR_7F0E0065 = 2131624037;
    public static int STR_7F0E00D1 = 2131624145;
    public static int STR_7F0E0112 = 2131624210;
    public static int STR_7F0E0171 = 2131624305;
    public static int STR_7F0E01BF = 2131624383;
    public static int STR_7F0E0028 = 2131623976;
    public static int STR_7F0E0067 = 2131624039;
    public static int STR_7F0E00D4 = 2131624148;
    public static int STR_7F0E0113 = 2131624211;
    public static int STR_7F0E0172 = 2131624306;
    public static int STR_7F0E01C0 = 2131624384;
    public static int WIFI_CONNECT_TIMEOUT = R.string.WIFI_CONNECT_TIMEOUT;
    public static int WIFI_TIMEOUT = R.string.WIFI_TIMEOUT;
    public static int apFilterKey = R.string.apFilterKey;
    public static int cameraFolderName = R.string.cameraFolderName;
    public static int databaseName = R.string.databaseName;
    public static int debugModeKey = R.string.debugModeKey;
    public static int defaultApFilter = R.string.defaultApFilter;
    public static int defaultFolderName = R.string.defaultFolderName;
    public static int defaultPrinterIp = R.string.defaultPrinterIp;
    public static int permissionMessage = R.string.permissionMessage;
    public static int preferenceName = R.string.preferenceName;
    public static int primaryFolderName = R.string.primaryFolderName;
    public static int printHistoryTableName = R.string.printHistoryTableName;
    public static int printerIpKey = R.string.printerIpKey;
    public static int printerModelKey = R.string.printerModelKey;
    public static int printerPortKey = R.string.printerPortKey;
    public static int registeredFilesPrefsName = R.string.registeredFilesPrefsName;
    public static int savedImageFileName = R.string.savedImageFileName;
    public static int seasonalTitleText = R.string.seasonalTitleText;
    public static int settingsButton = R.string.settingsButton;
    public static int settingsPrefsName = R.string.settingsPrefsName;
    public static int thumbnailTableName = R.string.thumbnailTableName;
    public static int wifiProcessingMessage = R.string.wifiProcessingMessage;
    public static int templateInfoFileName = R.string.setting_file;
    public static int templatePhotoFileName = R.string.template_image;
    public static int templateThumbnailFileName = R.string.list_image;
    public static int templatePreviewFileName = R.string.list_image_dark;
}
