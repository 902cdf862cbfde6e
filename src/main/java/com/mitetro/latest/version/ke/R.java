package com.mitetro.latest.version.ke;

public final class R {

    private R() {
    }

    public static final class string {
        public static int admob_app_id = 2131951643;
        public static int admob_banner_id = 2131951644;
        public static int admob_interstitial_id = 2131951645;
        public static int admob_native_id = 2131951646;
        public static int admob_app_open_id = 2131952124;
        public static int app_name = 2131951648;
        public static int audio_quality = 2131951650;
        public static int browse_detect_media = 2131951656;
        public static int browse_saved_videos = 2131951657;
        public static int btn_continue = 2131951658;
        public static int btn_download = 2131951659;
        public static int btn_exit = 2131951660;
        public static int btn_go = 2131951661;
        public static int btn_paste = 2131951662;
        public static int choose_platform = 2131951673;
        public static int choose_platform_most = 2131951674;
        public static int choose_preferred_language = 2131951675;
        public static int compress = 2131951695;
        public static int compress_save = 2131951696;
        public static int compress_video = 2131951697;
        public static int compression_quality = 2131951698;
        public static int convert_to_mp3 = 2131951699;
        public static int crop = 2131951701;
        public static int crop_ratio = 2131951702;
        public static int crop_save = 2131951703;
        public static int crop_video = 2131951704;
        public static int detected_media_hint = 2131951705;
        public static int direct_downloader = 2131951706;
        public static int disclaimer = 2131951707;
        public static int download_detected_media = 2131951708;
        public static int download_video = 2131951709;
        public static int downloads = 2131951710;
        public static int enjoying_app = 2131951711;
        public static int exit_app = 2131951714;
        public static int facebook_downloader = 2131951772;
        public static int fast_safe_simple = 2131951776;
        public static int high_quality = 2131951891;
        public static int how_to_use = 2131951892;
        public static int instagram_downloader = 2131951894;
        public static int kbps_128 = 2131951896;
        public static int kbps_192 = 2131951897;
        public static int kbps_320 = 2131951898;
        public static int library = 2131951899;
        public static int likee_downloader = 2131951900;
        public static int loading = 2131951901;
        public static int low_quality = 2131951906;
        public static int medium_quality = 2131951946;
        public static int mp4 = 2131951947;
        public static int my_videos = 2131952014;
        public static int no_downloads = 2131952020;
        public static int no_image_statuses = 2131952021;
        public static int no_media_detected = 2131952022;
        public static int no_video_statuses = 2131952023;
        public static int no_videos_found = 2131952024;
        public static int online_browser = 2131952038;
        public static int online_search = 2131952039;
        public static int open_facebook_browser = 2131952040;
        public static int open_instagram_browser = 2131952041;
        public static int paste_direct_url = 2131952043;
        public static int paste_reel_link = 2131952044;
        public static int paste_twitter_link = 2131952045;
        public static int pick_video = 2131952053;
        public static int platform_facebook = 2131952054;
        public static int platform_instagram = 2131952055;
        public static int platform_likee = 2131952056;
        public static int platform_snackvideo = 2131952057;
        public static int platform_tiktok = 2131952058;
        public static int platform_twitter = 2131952059;
        public static int platform_whatsapp = 2131952060;
        public static int popular_platforms = 2131952061;
        public static int preview_trim = 2131952062;
        public static int preview_video = 2131952063;
        public static int privacy_policy = 2131952064;
        public static int rate = 2131952065;
        public static int rate_app = 2131952066;
        public static int ratio_landscape = 2131952067;
        public static int ratio_portrait = 2131952068;
        public static int ratio_square = 2131952069;
        public static int ratio_story = 2131952070;
        public static int refresh_statuses = 2131952071;
        public static int review_privacy = 2131952072;
        public static int save_whatsapp_statuses = 2131952080;
        public static int search_download_direct = 2131952081;
        public static int select_all = 2131952086;
        public static int select_favorite_platform = 2131952087;
        public static int select_language = 2131952088;
        public static int settings = 2131952089;
        public static int snackvideo_downloader = 2131952092;
        public static int social_download = 2131952093;
        public static int supports_facebook = 2131952095;
        public static int supports_instagram = 2131952096;
        public static int supports_likee = 2131952097;
        public static int supports_snackvideo = 2131952098;
        public static int supports_tiktok = 2131952099;
        public static int supports_twitter = 2131952100;
        public static int tap_options_below = 2131952101;
        public static int tiktok_downloader = 2131952102;
        public static int tip_login_title = 2131952103;
        public static int tool = 2131952104;
        public static int tool_compress_desc = 2131952105;
        public static int tool_crop_desc = 2131952106;
        public static int tool_local_desc = 2131952107;
        public static int tool_mp3_desc = 2131952108;
        public static int tool_trim_desc = 2131952109;
        public static int trim = 2131952110;
        public static int trim_save = 2131952111;
        public static int trim_video = 2131952112;
        public static int twitter_downloader = 2131952113;
        public static int video_name = 2131952114;
        public static int video_player = 2131952115;
        public static int video_player_downloader = 2131952116;
        public static int video_to_mp3 = 2131952117;
        public static int watch_videos = 2131952118;
        public static int whatsapp_disclaimer = 2131952120;
        public static int whatsapp_how_to = 2131952121;
        public static int whatsapp_status_saver = 2131952122;
        public static int your_saved_files = 2131952123;

        private string() {
        }
    }

    public static final class layout {
        public static int activity_browser = 2131558428;
        public static int activity_compress = 2131558429;
        public static int activity_crop = 2131558430;
        public static int activity_dashboard = 2131558431;
        public static int activity_downloads = 2131558432;
        public static int activity_facebook = 2131558433;
        public static int activity_favorite_platform = 2131558434;
        public static int activity_home = 2131558435;
        public static int activity_instagram = 2131558436;
        public static int activity_language_select = 2131558437;
        public static int activity_likee = 2131558438;
        public static int activity_main = 2131558439;
        public static int activity_my_videos = 2131558440;
        public static int activity_recent_stories = 2131558441;
        public static int activity_saf_image_viewer = 2131558442;
        public static int activity_saf_video_player = 2131558443;
        public static int activity_site_download = 2131558444;
        public static int activity_snack_video = 2131558445;
        public static int activity_splash = 2131558446;
        public static int activity_status_saver = 2131558447;
        public static int activity_tiktok = 2131558448;
        public static int activity_tool_simple = 2131558449;
        public static int activity_trim = 2131558450;
        public static int activity_twitter = 2131558451;
        public static int activity_video_display = 2131558452;
        public static int activity_video_player = 2131558453;
        public static int activity_video_to_mp3 = 2131558454;
        public static int custom_row_for_image = 2131558459;
        public static int custom_row_for_image_recycler = 2131558460;
        public static int dialog_exit = 2131558476;
        public static int image_display = 2131558505;
        public static int image_viewer = 2131558506;
        public static int item_download = 2131558509;
        public static int item_native_medium = 2131558510;
        public static int item_native_small = 2131558511;
        public static int item_saf_status = 2131558512;
        public static int item_site = 2131558513;
        public static int item_timeline_frame = 2131558514;
        public static int item_video = 2131558515;
        public static int pager_item = 2131558586;

        private layout() {
        }
    }

    public static final class id {
        public static int ad_badge = 2131361864;
        public static int ad_body = 2131361865;
        public static int ad_call_to_action = 2131361866;
        public static int ad_headline = 2131361867;
        public static int ad_media = 2131361868;
        public static int bannerAdContainer = 2131361893;
        public static int btnCompress = 2131361911;
        public static int btnContinue = 2131361912;
        public static int btnConvert = 2131361913;
        public static int btnCrop = 2131361914;
        public static int btnDownload = 2131361915;
        public static int btnDownloadDetected = 2131361916;
        public static int btnDownloads = 2131362573;
        public static int btnExit = 2131361917;
        public static int btnFacebook = 2131362574;
        public static int btnInstagram = 2131362575;
        public static int btnGo = 2131361918;
        public static int btnMore = 2131361919;
        public static int btnOpenBrowser = 2131361920;
        public static int btnPaste = 2131361921;
        public static int btnPick = 2131361922;
        public static int btnPlayStart = 2131361923;
        public static int btnPreview = 2131361924;
        public static int btnRate = 2131361925;
        public static int btnRecentStatuses = 2131361926;
        public static int btnRefreshStatuses = 2131361927;
        public static int btnSave = 2131361928;
        public static int btnTrim = 2131361929;
        public static int btnVideoToMp3 = 2131361930;
        public static int btnWhatsApp = 2131362576;
        public static int btnWhatsAppBusiness = 2131362577;
        public static int cardBannerAd = 2131361936;
        public static int cardBannerTop = 2131361937;
        public static int cardDownloads = 2131361938;
        public static int cardNativeMedium = 2131361939;
        public static int cardNativeSmall = 2131361940;
        public static int cardSearch = 2131361941;
        public static int cardSocial = 2131361942;
        public static int cardTools = 2131361943;
        public static int cardVideos = 2131361944;
        public static int checkArabic = 2131361954;
        public static int checkEnglish = 2131361955;
        public static int checkFarsi = 2131361956;
        public static int checkFrench = 2131361957;
        public static int checkHindi = 2131361958;
        public static int checkIndonesia = 2131361959;
        public static int checkPortugueseBr = 2131361960;
        public static int checkSpanishEs = 2131361961;
        public static int checkSpanishMx = 2131361962;
        public static int download = 2131362012;
        public static int etUrl = 2131362038;
        public static int getimageview = 2131362113;
        public static int imageView = 2131362170;
        public static int img = 2131362171;
        public static int imgFrame = 2131362172;
        public static int imgGridRecyclerView = 2131362173;
        public static int imgIcon = 2131362174;
        public static int imgLogo = 2131362175;
        public static int imgThumb = 2131362176;
        public static int img_download = 2131362177;
        public static int itemArabic = 2131362186;
        public static int itemEnglish = 2131362187;
        public static int itemFarsi = 2131362188;
        public static int itemFrench = 2131362189;
        public static int itemHindi = 2131362190;
        public static int itemIndonesia = 2131362191;
        public static int itemPortugueseBr = 2131362192;
        public static int itemSpanishEs = 2131362193;
        public static int itemSpanishMx = 2131362194;
        public static int logoContainer = 2131362209;
        public static int main = 2131362211;
        public static int nativeAdContainer = 2131362272;
        public static int playBadge = 2131362339;
        public static int playerView = 2131362340;
        public static int progress = 2131362345;
        public static int progressBar = 2131362346;
        public static int progressBlock = 2131362347;
        public static int radioGroupBitrate = 2131362351;
        public static int radioGroupQuality = 2131362352;
        public static int radioGroupRatio = 2131362353;
        public static int rb128 = 2131362355;
        public static int rb192 = 2131362356;
        public static int rb320 = 2131362357;
        public static int rbHigh = 2131362358;
        public static int rbLandscape = 2131362359;
        public static int rbLow = 2131362360;
        public static int rbMedium = 2131362361;
        public static int rbOriginal = 2131362362;
        public static int rbPortrait = 2131362363;
        public static int rbSquare = 2131362364;
        public static int rbStory = 2131362365;
        public static int rowPrivacyPolicy = 2131362376;
        public static int rowRateApp = 2131362377;
        public static int rvDownloads = 2131362380;
        public static int rvSites = 2131362381;
        public static int rvTimeline = 2131362382;
        public static int rvVideos = 2131362383;
        public static int simpleFrameLayout = 2131362413;
        public static int simpleTabLayout = 2131362414;
        public static int splashRoot = 2131362430;
        public static int text = 2131362471;
        public static int trimOverlay = 2131362508;
        public static int tvAppName = 2131362509;
        public static int tvAudioEstimate = 2131362510;
        public static int tvCropInfo = 2131362511;
        public static int tvDisclaimer = 2131362512;
        public static int tvDuration = 2131362513;
        public static int tvEmpty = 2131362514;
        public static int tvEnd = 2131362515;
        public static int tvEstimate = 2131362516;
        public static int tvFacebook = 2131362517;
        public static int tvHint = 2131362518;
        public static int tvInfo = 2131362519;
        public static int tvInstagram = 2131362520;
        public static int tvLikee = 2131362521;
        public static int tvLoading = 2131362522;
        public static int tvMeta = 2131362523;
        public static int tvMoj = 2131362524;
        public static int tvName = 2131362525;
        public static int tvNativePlaceholder = 2131362526;
        public static int tvOriginalSize = 2131362527;
        public static int tvOther = 2131362528;
        public static int tvPinterest = 2131362529;
        public static int tvResolution = 2131362530;
        public static int tvRoposo = 2131362531;
        public static int tvSelectAll = 2131362532;
        public static int tvSelection = 2131362533;
        public static int tvShareChat = 2131362534;
        public static int tvSiteTitle = 2131362535;
        public static int tvSnackVideo = 2131362536;
        public static int tvStart = 2131362537;
        public static int tvStatusSubtitle = 2131362538;
        public static int tvStatusTitle = 2131362539;
        public static int tvSubTitle = 2131362540;
        public static int tvSubtitle = 2131362541;
        public static int tvTagline = 2131362542;
        public static int tvTelegram = 2131362543;
        public static int tvThreads = 2131362544;
        public static int tvTikTok = 2131362545;
        public static int tvTitle = 2131362546;
        public static int tvToolTitle = 2131362547;
        public static int tvTwitter = 2131362548;
        public static int tvType = 2131362549;
        public static int tvWhatsApp = 2131362550;
        public static int tvYouTube = 2131362551;
        public static int video_list = 2131362560;
        public static int view_pager = 2131362562;
        public static int webView = 2131362572;

        private id() {
        }
    }

    public static final class drawable {
        public static int besticon = 2131230845;
        public static int bg_ad_badge = 2131230846;
        public static int bg_button_premium = 2131230847;
        public static int bg_button_secondary = 2131230848;
        public static int bg_dashboard_header = 2131230849;
        public static int bg_dialog_premium = 2131230850;
        public static int bg_feature_card_orange = 2131230851;
        public static int bg_feature_card_yellow = 2131230852;
        public static int bg_feature_icon_light = 2131230853;
        public static int bg_icon_circle = 2131230854;
        public static int bg_input = 2131230855;
        public static int bg_language_card = 2131230856;
        public static int bg_language_card_selected = 2131230857;
        public static int bg_language_option = 2131230858;
        public static int bg_library_icon = 2131230859;
        public static int bg_orange_gradient = 2131230860;
        public static int bg_platform_chip = 2131230861;
        public static int bg_platform_chip_selected = 2131230862;
        public static int bg_social_circle = 2131230863;
        public static int bg_social_circle_premium = 2131230864;
        public static int bg_social_container = 2131230865;
        public static int bg_social_grid_card = 2131230866;
        public static int bg_tool_icon_orange = 2131230867;
        public static int circle_bg = 2131230876;
        public static int ic_browser = 2131231016;
        public static int ic_check_circle = 2131231023;
        public static int ic_compress = 2131231026;
        public static int ic_compress_hd = 2131231027;
        public static int ic_crop = 2131231028;
        public static int ic_crop_hd = 2131231029;
        public static int ic_download = 2131231030;
        public static int ic_download_feature = 2131231031;
        public static int ic_facebook = 2131231034;
        public static int ic_instagram = 2131231035;
        public static int ic_launcher_background = 2131231037;
        public static int ic_launcher_foreground = 2131231038;
        public static int ic_library_download = 2131231039;
        public static int ic_library_video = 2131231040;
        public static int ic_likee = 2131231041;
        public static int ic_mp3_hd = 2131231045;
        public static int ic_music = 2131231051;
        public static int ic_search_hd = 2131231054;
        public static int ic_snackvideo = 2131231055;
        public static int ic_tiktok = 2131231056;
        public static int ic_trim = 2131231057;
        public static int ic_trim_hd = 2131231058;
        public static int ic_twitter = 2131231059;
        public static int ic_video = 2131231060;
        public static int ic_whatsapp = 2131231061;
        public static int ic_whatsapp_business = 2131231062;
        public static int icon = 2131231063;
        public static int latesticon = 2131231064;
        public static int logo = 2131231065;
        public static int logo_background = 2131231066;
        public static int logoo = 2131231067;
        public static int newicon = 2131231128;
        public static int splash_gradient = 2131231144;
        public static int splash_logo_glow = 2131231145;
        public static int splash_progress = 2131231146;

        private drawable() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int white = 2131100640;

        private color() {
        }
    }

    public static final class style {
        public static int Base_Theme_DirectDownloader = 2132017240;
        public static int PlatformChipStyle = 2132017518;
        public static int Theme_DirectDownloader = 2132017810;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_round = 2131755009;
        public static int logo = 2131755010;
        public static int logo_foreground = 2131755011;
        public static int logo_round = 2131755012;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132148224;
        public static int data_extraction_rules = 2132148225;
        public static int file_paths = 2132148226;

        private xml() {
        }
    }
}
