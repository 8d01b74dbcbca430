package com.ixrozo.android.shotcontrol;

public final class R {
    public static final class anim {
        public static final int slide_in_left=0x7f040000;
        public static final int slide_in_right=0x7f040001;
        public static final int slide_out_left=0x7f040002;
        public static final int slide_out_right=0x7f040003;
        public static final int slideindown=0x7f040004;
        public static final int slideleft=0x7f040005;
        public static final int slideoutup=0x7f040006;
        public static final int slideright=0x7f040007;
    }
    public static final class array {
        public static final int buttonFunctions=0x7f090000;
        public static final int buttonFunctionID=0x7f090001;
        public static final int storageConfig=0x7f090002;
        public static final int storageConfigID=0x7f090003;
    }
    public static final class attr {

        public static final int entries=0x7f010001;


        public static final int gravity=0x7f010000;

        public static final int animationDuration=0x7f010005;
        public static final int spacing=0x7f010006;
        public static final int unselectedAlpha=0x7f010007;


        public static final int bottomBarColor=0x7f010002;
        public static final int bottomBarHeight=0x7f010003;
        public static final int tabIndicatorHeight=0x7f010004;
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f080000;
        public static final int ga_reportUncaughtExceptions=0x7f080001;
    }
    public static final class color {
        public static final int green=0x7f0c0000;
        public static final int greenoff=0x7f0c0001;
        public static final int icsBlue=0x7f0c0002;
        public static final int icsBlueDark=0x7f0c0003;
        public static final int icsGreen=0x7f0c0004;
        public static final int icsGreenDark=0x7f0c0005;
        public static final int icsOrange=0x7f0c0006;
        public static final int icsOrangeDark=0x7f0c0007;
        public static final int transparent=0x7f0c0008;
        public static final int selectlistcolor=0x7f0c0009;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f0b0000;
        public static final int activity_vertical_margin=0x7f0b0001;
    }
    public static final class drawable {
        public static final int blackpixel=0x7f020000;
        public static final int btnstarbigoff=0x7f020001;
        public static final int btnstarbigonpressed=0x7f020002;
        public static final int color_overlay=0x7f020003;
        public static final int controlyourcamera=0x7f020004;
        public static final int divider_vertical_holo_dark=0x7f020005;
        public static final int evlocked=0x7f020006;
        public static final int evunlocked=0x7f020007;
        public static final int exposurelockcontrollocked=0x7f020008;
        public static final int exposurelockcontrolunlocked=0x7f020009;
        public static final int greenselector=0x7f02000a;
        public static final int hololight=0x7f02000b;
        public static final int horz_control_header_selector=0x7f02000c;
        public static final int ic_action_search=0x7f02000d;
        public static final int ic_menu_gallery=0x7f02000e;
        public static final int ic_menu_moreoverflow=0x7f02000f;
        public static final int ic_menu_moreoverflow_normal_holo_dark=0x7f020010;
        public static final int ic_sysbar_quicksettings=0x7f020011;
        public static final int ic_viewfinder_flash_auto=0x7f020012;
        public static final int ic_viewfinder_flash_off=0x7f020013;
        public static final int ic_viewfinder_flash_on=0x7f020014;
        public static final int icdialogdialer=0x7f020015;
        public static final int icmenudelete=0x7f020016;
        public static final int icmenurotate=0x7f020017;
        public static final int icmenurotateleft=0x7f020018;
        public static final int icmenushare=0x7f020019;
        public static final int icon=0x7f02001a;
        public static final int icscamera=0x7f02001b;
        public static final int list_activated_holo=0x7f02001c;
        public static final int list_divider_holo_dark=0x7f02001d;
        public static final int list_divider_horizontal_holo_dark=0x7f02001e;
        public static final int list_focused_holo=0x7f02001f;
        public static final int list_longpressed_holo=0x7f020020;
        public static final int list_pressed_holo_dark=0x7f020021;
        public static final int list_section_divider_holo_dark=0x7f020022;
        public static final int list_section_header_holo_dark=0x7f020023;
        public static final int list_selected_holo_dark=0x7f020024;
        public static final int list_selector_activated_holo_dark=0x7f020025;
        public static final int list_selector_background=0x7f020026;
        public static final int list_selector_background_default=0x7f020027;
        public static final int list_selector_background_disabled=0x7f020028;
        public static final int list_selector_background_focus=0x7f020029;
        public static final int list_selector_background_focused=0x7f02002a;
        public static final int list_selector_background_focused_selected=0x7f02002b;
        public static final int list_selector_background_longpress=0x7f02002c;
        public static final int list_selector_background_pressed=0x7f02002d;
        public static final int list_selector_background_selected=0x7f02002e;
        public static final int list_selector_background_transition=0x7f02002f;
        public static final int list_selector_background_transition_holo_dark=0x7f020030;
        public static final int list_selector_disabled_holo_dark=0x7f020031;
        public static final int list_selector_focused_holo_dark=0x7f020032;
        public static final int list_selector_holo_dark=0x7f020033;
        public static final int list_selector_multiselect_holo_dark=0x7f020034;
        public static final int list_selector_pressed_holo_dark=0x7f020035;
        public static final int locked=0x7f020036;
        public static final int minitab_lt_focus=0x7f020037;
        public static final int minitab_lt_press=0x7f020038;
        public static final int minitab_lt_selected=0x7f020039;
        public static final int minitab_lt_unselected=0x7f02003a;
        public static final int minitab_lt_unselected_press=0x7f02003b;
        public static final int photo_selected_indicator=0x7f02003c;
        public static final int redeye=0x7f02003d;
        public static final int resize=0x7f02003e;
        public static final int sc512=0x7f02003f;
        public static final int shotcontrolicon=0x7f020040;
        public static final int shuttericon=0x7f020041;
        public static final int swipey_tab_indicator=0x7f020042;
        public static final int switchcameras=0x7f020043;
        public static final int transparent_overlay=0x7f020044;
        public static final int unlocked=0x7f020045;
        public static final int watermark=0x7f020046;
        public static final int wblocked=0x7f020047;
        public static final int wbunlocked=0x7f020048;
    }
    public static final class id {

        public static final int top=0x7f0a0000;
        public static final int bottom=0x7f0a0001;
        public static final int left=0x7f0a0002;
        public static final int right=0x7f0a0003;
        public static final int center_vertical=0x7f0a0004;
        public static final int center_horizontal=0x7f0a0006;
        public static final int center=0x7f0a0008;
        public static final int fill_vertical=0x7f0a0005;
        public static final int fill_horizontal=0x7f0a0007;
        public static final int fill=0x7f0a0009;
        public static final int clip_vertical=0x7f0a000a;
        public static final int clip_horizontal=0x7f0a000b;
        public static final int pager=0x7f0a000c;
        public static final int swipeytabs=0x7f0a000e;
        public static final int SwipyTabsTopLayout=0x7f0a000d;
        public static final int fullscreenStar=0x7f0a0044;
        public static final int imageView1=0x7f0a000f;
        public static final int viewpager=0x7f0a0010;
        public static final int rowtext=0x7f0a0011;
        public static final int fullRollLayout=0x7f0a0012;
        public static final int fullFilmRollView=0x7f0a0013;
        public static final int cameraLayout=0x7f0a004c;
        public static final int cameraIcon=0x7f0a0014;
        public static final int galleryRoll=0x7f0a004b;
        public static final int fullRollTrashCan=0x7f0a0016;
        public static final int fullRollShare=0x7f0a0017;
        public static final int linearLayout1=0x7f0a0015;
        public static final int controlGalleryFrame=0x7f0a001c;
        public static final int itemLayout=0x7f0a0018;
        public static final int divLeft=0x7f0a0019;
        public static final int control_twoline_line1_textview=0x7f0a001a;
        public static final int divRight=0x7f0a001b;
        public static final int control_twoline_line2_textview=0x7f0a001e;
        public static final int viewControlTopGallery=0x7f0a001d;
        public static final int controlEdgeColumn=0x7f0a001f;
        public static final int controlsFlashButton=0x7f0a0020;
        public static final int exposureLockControl=0x7f0a0021;
        public static final int whiteBalanceLockControl=0x7f0a0022;
        public static final int shutterRowLayout=0x7f0a0023;
        public static final int shutter=0x7f0a0026;
        public static final int switchCameraIcon=0x7f0a0024;
        public static final int focusButton=0x7f0a0025;
        public static final int controlsRow2=0x7f0a002c;
        public static final int focusButtonRow2=0x7f0a0028;
        public static final int isoButton=0x7f0a0029;
        public static final int whiteBalanceButton=0x7f0a002a;
        public static final int filterButton=0x7f0a002b;
        public static final int controlsRow1=0x7f0a0027;
        public static final int controlsMenuButton=0x7f0a002f;
        public static final int sizeButton=0x7f0a002d;
        public static final int sceneButton=0x7f0a002e;
        public static final int exposureMeterFrame=0x7f0a0031;
        public static final int mediumPreviewImage=0x7f0a0030;
        public static final int button1=0x7f0a0032;
        public static final int exposureUp=0x7f0a0033;
        public static final int goto_first=0x7f0a0034;
        public static final int goto_last=0x7f0a0035;
        public static final int text=0x7f0a0036;
        public static final int gridView=0x7f0a0037;
        public static final int largeDisplayFrame=0x7f0a0038;
        public static final int preview=0x7f0a0039;
        public static final int viewFinder=0x7f0a003a;
        public static final int viewFinderColorPop=0x7f0a003b;
        public static final int superExposedHighlightView1=0x7f0a003c;
        public static final int exposureControl=0x7f0a003d;
        public static final int LinearLayout1=0x7f0a003e;
        public static final int debugText=0x7f0a0041;
        public static final int fullScreenTrash=0x7f0a0040;
        public static final int fullImage=0x7f0a003f;
        public static final int fullScreenShare=0x7f0a0042;
        public static final int imageView2=0x7f0a0043;
        public static final int fullScreenSwitcher=0x7f0a0045;
        public static final int fullImage2=0x7f0a0046;
        public static final int gallery3pager=0x7f0a0047;
        public static final int textView1=0x7f0a0048;
        public static final int standardLayout=0x7f0a0049;
        public static final int lightboxFullGalleryRoll=0x7f0a004a;
        public static final int viewFinderControlFrame=0x7f0a004d;
        public static final int fragmentControls=0x7f0a004f;
        public static final int controlGalleryFragment=0x7f0a004e;
        public static final int relativeLayout1=0x7f0a0053;
        public static final int mainShowMenu=0x7f0a0052;
        public static final int histogramView=0x7f0a0051;
        public static final int RelativeLayout1=0x7f0a0050;
        public static final int horizonalSettingsLayout=0x7f0a0059;
        public static final int horizControlsScrollView=0x7f0a0054;
        public static final int horzControlsLinearLayout=0x7f0a0055;
        public static final int bottomRightLinearLayout=0x7f0a0056;
        public static final int horizontalSettingsFrame=0x7f0a0057;
        public static final int buttonPrefs=0x7f0a0058;
        public static final int gridLeftDivider=0x7f0a005a;
        public static final int buttonGrid=0x7f0a005b;
        public static final int storageConfigurationSelectList=0x7f0a005c;
        public static final int storageConfigurationSelectDirectoryButton=0x7f0a005d;
        public static final int storageConfigurationPathTextView=0x7f0a005e;
        public static final int storageConfigurationCancelButton=0x7f0a005f;
        public static final int storageConfigurationHeadingTextView=0x7f0a0060;
        public static final int awesomepager=0x7f0a0061;
        public static final int swipey_tab=0x7f0a0062;
        public static final int fullImageTouch=0x7f0a0063;
        public static final int menu_settings=0x7f0a0064;
        public static final int group_popupmenu=0x7f0a0065;
        public static final int controlsMenuWhiteBalance=0x7f0a0067;
        public static final int controlsMenuISO=0x7f0a0066;
        public static final int controlsMenuFilter=0x7f0a0068;
        public static final int controlsMenuScene=0x7f0a0069;
        public static final int controlsMenuResolution=0x7f0a006a;
        public static final int action_settings=0x7f0a006b;
    }
    public static final class layout {
        public static final int activity_gallery3=0x7f030000;
        public static final int activity_rating_request=0x7f030001;
        public static final int activity_swipeytab=0x7f030002;
        public static final int filelistrow=0x7f030003;
        public static final int filmroll=0x7f030004;
        public static final int fragment_control_item=0x7f030005;
        public static final int fragment_control_slider=0x7f030006;
        public static final int fragment_control_twoline=0x7f030007;
        public static final int fragment_controls=0x7f030008;
        public static final int fragment_controls_left=0x7f030009;
        public static final int fragment_exposuremeter=0x7f03000a;
        public static final int fragment_pager=0x7f03000b;
        public static final int fragment_pager_list=0x7f03000c;
        public static final int fragment_swipeytab=0x7f03000d;
        public static final int fragment_viewfinder=0x7f03000e;
        public static final int fullscreen=0x7f03000f;
        public static final int fullscreen2=0x7f030010;
        public static final int gallery3=0x7f030011;
        public static final int gallery_menu_item=0x7f030012;
        public static final int lightbox=0x7f030013;
        public static final int main=0x7f030014;
        public static final int main_left_hand=0x7f030015;
        public static final int main_right_hand=0x7f030016;
        public static final int storageconfiguration=0x7f030017;
        public static final int swipelightbox=0x7f030018;
        public static final int swipey_tab_indicator=0x7f030019;
        public static final int touch=0x7f03001a;
    }
    public static final class menu {
        public static final int activity_gallery3=0x7f0e0000;
        public static final int controlspopupmenu=0x7f0e0001;
        public static final int gallerypopupmenu=0x7f0e0002;
        public static final int rating_request=0x7f0e0003;
    }
    public static final class raw {
        public static final int cameraadvance=0x7f060000;
    }
    public static final class string {
        public static final int ga_trackingId=0x7f070000;
        public static final int rating_request_title=0x7f070001;
        public static final int rating_request_body=0x7f070002;
        public static final int app_name=0x7f070003;
        public static final int delete=0x7f070004;
        public static final int WHITE=0x7f070005;
        public static final int Auto=0x7f070006;
        public static final int FirstImage=0x7f070007;
        public static final int LastImage=0x7f070008;
        public static final int focus=0x7f070009;
        public static final int iso=0x7f07000a;
        public static final int filter=0x7f07000b;
        public static final int scene=0x7f07000c;
        public static final int flash=0x7f07000d;
        public static final int first=0x7f07000e;
        public static final int wb=0x7f07000f;
        public static final int x_x_mp=0x7f070010;
        public static final int settings=0x7f070011;
        public static final int show_light_box=0x7f070012;
        public static final int title_section3=0x7f070013;
        public static final int title_section2=0x7f070014;
        public static final int title_section1=0x7f070015;
        public static final int hello_world=0x7f070016;
        public static final int menu_settings=0x7f070017;
        public static final int title_activity_gallery3=0x7f070018;
        public static final int title_activity_rating_request=0x7f070019;
        public static final int action_settings=0x7f07001a;
    }
    public static final class style {

        public static final int Theme_Transparent=0x7f0d0000;
        public static final int NoActionBar=0x7f0d0001;
        public static final int ShotControlTheme=0x7f0d0002;
        public static final int CustomTabTextStyle=0x7f0d0003;
    }
    public static final class styleable {

        public static final int AbsSpinner_entries=0;
        public static final int Gallery_animationDuration=1;
        public static final int Gallery_gravity=0;
        public static final int Gallery_spacing=2;
        public static final int Gallery_unselectedAlpha=3;
        public static final int SwipeyTabs_bottomBarColor=0;
        public static final int SwipeyTabs_bottomBarHeight=1;
        public static final int SwipeyTabs_tabIndicatorHeight=2;
        public static final int smallRollGallery_android_galleryItemBackground=0;

        public static final int[] AbsSpinner = { 0x7f010001 };

        public static final int[] Gallery = { 0x7f010000, 0x7f010005, 0x7f010006, 0x7f010007 };

        public static final int[] smallRollGallery = { 0x0101004c };

        public static final int[] SwipeyTabs = { 0x7f010002, 0x7f010003, 0x7f010004 };
    }
    public static final class xml {
        public static final int preferences=0x7f050000;
    }
}
