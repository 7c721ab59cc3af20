package nl.welrabex;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int com_google_firebase_crashlytics_build_ids_arch = 0x7F030003;

    public static int com_google_firebase_crashlytics_build_ids_build_id = 0x7F030004;

    public static int com_google_firebase_crashlytics_build_ids_lib = 0x7F030005;
  }

  public static final class color {
    private color() {}

    public static int colorAccent = 0x7F060060;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_images_thumbdown = 0x7F08007B;

    public static int assets_images_thumbup = 0x7F08007C;

    public static int ic_launcher_background = 0x7F080199;

    public static int node_modules_reactnativebouncycheckbox_build_dist_check =
        0x7F0802AD;

    public static int node_modules_reactnativeelementdropdown_src_assets_close =
        0x7F0802AE;

    public static int node_modules_reactnativeelementdropdown_src_assets_down =
        0x7F0802AF;

    public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon =
        0x7F0802B0;

    public static int node_modules_reactnavigation_elements_src_assets_backicon =
        0x7F0802B1;

    public static int node_modules_reactnavigation_elements_src_assets_backiconmask =
        0x7F0802B2;

    public static int notification_icon = 0x7F0802BA;

    public static int rn_edit_text_material = 0x7F0802F0;

    public static int src_screens_carplay_images_skipbackward = 0x7F0802F6;

    public static int src_screens_carplay_images_skipforward = 0x7F0802F7;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7F0B0050;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7F100001;

    public static int ic_launcher_background = 0x7F100002;

    public static int ic_launcher_foreground = 0x7F100003;

    public static int ic_launcher_monochrome = 0x7F100004;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7F130036;

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7F130092;

    public static int default_web_client_id = 0x7F1300AC;

    public static int firebase_database_url = 0x7F1301AB;

    public static int gcm_defaultSenderId = 0x7F1301AC;

    public static int google_api_key = 0x7F1301B1;

    public static int google_app_id = 0x7F1301B2;

    public static int google_crash_reporting_api_key = 0x7F1301B3;

    public static int google_storage_bucket = 0x7F1301B4;

    public static int project_id = 0x7F130266;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7F14000D;
  }

  public static final class xml {
    private xml() {}

    public static int gma_ad_services_config = 0x7F160003;

    public static int network_security_config = 0x7F160007;
  }
}
