package com.pelmetor.next;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f060098;
    public static int iconBackground = 0x7f060099;
    public static int splashprimary = 0x7f060287;
    public static int status_bar_color = 0x7f060289;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_home_insight_hatrlatma = 0x7f080057;
    public static int assets_home_insight_tahsilat = 0x7f080058;
    public static int assets_home_proposalcards_akkasko = 0x7f080059;
    public static int assets_home_proposalcards_dask = 0x7f08005a;
    public static int assets_home_proposalcards_ekasko = 0x7f08005b;
    public static int assets_home_proposalcards_pati = 0x7f08005c;
    public static int assets_home_proposalcards_premiumseyahat = 0x7f08005d;
    public static int assets_home_proposalcards_seyahat = 0x7f08005e;
    public static int assets_home_proposalcards_trafiksigortas = 0x7f08005f;
    public static int assets_images_afad = 0x7f080060;
    public static int assets_images_akbank = 0x7f080061;
    public static int assets_images_ic_carrefour_logo = 0x7f080062;
    public static int assets_images_ic_esarj_logo = 0x7f080063;
    public static int assets_images_ic_fiat_logo = 0x7f080064;
    public static int assets_images_ic_tow_truck = 0x7f080065;
    public static int assets_images_icon = 0x7f080066;
    public static int assets_images_placeholder_for_information_panel = 0x7f080067;
    public static int assets_images_risk_consultant = 0x7f080068;
    public static int assets_images_risk_consultant_man = 0x7f080069;
    public static int assets_images_specialist_f = 0x7f08006a;
    public static int assets_images_specialist_m = 0x7f08006b;
    public static int node_modules_reactnative_libraries_logbox_ui_logboximages_alerttriangle = 0x7f08013e;
    public static int node_modules_reactnative_libraries_logbox_ui_logboximages_chevronleft = 0x7f08013f;
    public static int node_modules_reactnative_libraries_logbox_ui_logboximages_chevronright = 0x7f080140;
    public static int node_modules_reactnative_libraries_logbox_ui_logboximages_close = 0x7f080141;
    public static int node_modules_reactnative_libraries_logbox_ui_logboximages_loader = 0x7f080142;
    public static int node_modules_reactnativemaplink_src_images_applemaps = 0x7f080143;
    public static int node_modules_reactnativemaplink_src_images_citymapper = 0x7f080144;
    public static int node_modules_reactnativemaplink_src_images_dgis = 0x7f080145;
    public static int node_modules_reactnativemaplink_src_images_gett = 0x7f080146;
    public static int node_modules_reactnativemaplink_src_images_googlemaps = 0x7f080147;
    public static int node_modules_reactnativemaplink_src_images_kakaomap = 0x7f080148;
    public static int node_modules_reactnativemaplink_src_images_liftago = 0x7f080149;
    public static int node_modules_reactnativemaplink_src_images_lyft = 0x7f08014a;
    public static int node_modules_reactnativemaplink_src_images_mapsme = 0x7f08014b;
    public static int node_modules_reactnativemaplink_src_images_mapycz = 0x7f08014c;
    public static int node_modules_reactnativemaplink_src_images_moovit = 0x7f08014d;
    public static int node_modules_reactnativemaplink_src_images_navermap = 0x7f08014e;
    public static int node_modules_reactnativemaplink_src_images_osmand = 0x7f08014f;
    public static int node_modules_reactnativemaplink_src_images_petalmaps = 0x7f080150;
    public static int node_modules_reactnativemaplink_src_images_tmap = 0x7f080151;
    public static int node_modules_reactnativemaplink_src_images_transit = 0x7f080152;
    public static int node_modules_reactnativemaplink_src_images_truckmap = 0x7f080153;
    public static int node_modules_reactnativemaplink_src_images_uber = 0x7f080154;
    public static int node_modules_reactnativemaplink_src_images_waze = 0x7f080155;
    public static int node_modules_reactnativemaplink_src_images_yandex = 0x7f080156;
    public static int node_modules_reactnativemaplink_src_images_yandexmaps = 0x7f080157;
    public static int node_modules_reactnativemaplink_src_images_yandextaxi = 0x7f080158;
    public static int node_modules_reactnavigation_stack_src_views_assets_backicon = 0x7f080159;
    public static int node_modules_reactnavigation_stack_src_views_assets_backiconmask = 0x7f08015a;
    public static int rn_edit_text_material = 0x7f08016e;
    public static int splash_image = 0x7f080170;
    public static int splashscreen = 0x7f080171;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0036;
    public static int react_native_inspector_proxy_port = 0x7f0b0037;
  }

  public static final class layout {
    private layout() {}

    public static int launch_screen = 0x7f0d0074;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_foreground = 0x7f0f0000;
    public static int ic_launcher = 0x7f0f0001;
    public static int ic_launcher_foreground = 0x7f0f0002;
    public static int ic_launcher_round = 0x7f0f0003;
  }

  public static final class raw {
    private raw() {}

    public static int customsoundandroid = 0x7f110015;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f110018;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f110019;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f11001a;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f11001b;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f11001c;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f11001d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f11001e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f11001f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f110020;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f110021;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f110022;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f110023;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f110024;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f110025;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f110026;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f110027;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f110028;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f110029;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f11002a;
  }

  public static final class string {
    private string() {}

    public static int CODE_PUSH_APK_BUILD_TIME = 0x7f120000;
    public static int CodePushDeploymentKey = 0x7f120001;
    public static int app_name = 0x7f120020;
    public static int app_name_dev = 0x7f120021;
    public static int app_name_prod = 0x7f120022;
    public static int app_name_test = 0x7f120023;
    public static int jalromex_scheme = 0x7f1200ac;
    public static int jalromex_scheme_prod = 0x7f1200ad;
    public static int jalromex_scheme_test = 0x7f1200ae;
    public static int com_crashlytics_android_build_id = 0x7f120105;
    public static int default_web_client_id = 0x7f120133;
    public static int facebook_app_id = 0x7f12013c;
    public static int facebook_client_token = 0x7f12013d;
    public static int gcm_defaultSenderId = 0x7f12014a;
    public static int google_api_key = 0x7f12014e;
    public static int google_app_id = 0x7f12014f;
    public static int google_crash_reporting_api_key = 0x7f120150;
    public static int google_storage_bucket = 0x7f120151;
    public static int project_id = 0x7f1201d5;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f13000b;
    public static int SplashScreenTheme = 0x7f130190;
  }
}
