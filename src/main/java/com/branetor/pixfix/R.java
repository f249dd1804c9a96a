package com.branetor.pixfix;

public final class R {
    public static final class array {
        public static final int backArray=0x7f050004;
        public static final int backValues=0x7f050005;
        public static final int dimsArray=0x7f050002;
        public static final int dimsValues=0x7f050003;
        public static final int fpsArray=0x7f050006;
        public static final int fpsValues=0x7f050007;
        public static final int modeArray=0x7f050009;
        public static final int modeValues=0x7f050008;
        public static final int pauseArray=0x7f05000a;
        public static final int pauseValues=0x7f05000b;
        public static final int saveArray=0x7f050000;
        public static final int saveValues=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int abc_ad=0x7f020000;
        public static final int accelerometer_control_showoff=0x7f020001;
        public static final int alert_dialog_icon=0x7f020002;
        public static final int button_default=0x7f020003;
        public static final int button_next=0x7f020004;
        public static final int button_prev=0x7f020005;
        public static final int button_save=0x7f020006;
        public static final int button_saveall=0x7f020007;
        public static final int gotit=0x7f020008;
        public static final int ic_menu_archive=0x7f020009;
        public static final int ic_menu_back=0x7f02000a;
        public static final int ic_menu_next=0x7f02000b;
        public static final int ic_menu_next_pressed=0x7f02000c;
        public static final int ic_menu_prev=0x7f02000d;
        public static final int ic_menu_prev_pressed=0x7f02000e;
        public static final int icon=0x7f02000f;
        public static final int info=0x7f020010;
        public static final int recording=0x7f020011;
        public static final int screen1_gotit=0x7f020012;
        public static final int screen1_gotit_clicked=0x7f020013;
        public static final int screen1_info=0x7f020014;
        public static final int screen1_info_click=0x7f020015;
        public static final int screen1_info_clicked=0x7f020016;
        public static final int screen1_settings=0x7f020017;
        public static final int screen1_settings_click=0x7f020018;
        public static final int screen1_settings_clicked=0x7f020019;
        public static final int settings=0x7f02001a;
        public static final int viewpicture_button_bg=0x7f02001b;
        public static final int viewpicture_button_bg_pressed=0x7f02001c;
        public static final int viewpicture_saveallbutton_bg=0x7f02001d;
        public static final int viewpicture_saveallbutton_bg_pressed=0x7f02001e;
        public static final int viewpicture_savebutton_bg=0x7f02001f;
        public static final int viewpicture_savebutton_bg_pressed=0x7f020020;
        public static final int zoom_thumb=0x7f020021;
        public static final int zoom_zoombar=0x7f020022;
        public static final int zoombar_background=0x7f020023;
        public static final int zoombar_thumb=0x7f020024;
        public static final int zoombar_thumb_glow=0x7f020025;
    }
    public static final class id {
        public static final int SurfaceView01=0x7f080012;
        public static final int abc_banner_pic=0x7f080006;
        public static final int accelerometer_control_showoff_button=0x7f080000;
        public static final int btnConfirm=0x7f080010;
        public static final int buttonHelp=0x7f080019;
        public static final int buttonMain1=0x7f080017;
        public static final int buttonMain2=0x7f080018;
        public static final int buttonsABCLayout=0x7f080002;
        public static final int folderpicker_address=0x7f080007;
        public static final int folderpicker_cell_icon=0x7f08000c;
        public static final int folderpicker_cell_text=0x7f08000d;
        public static final int folderpicker_frame=0x7f080008;
        public static final int folderpicker_list=0x7f08000b;
        public static final int folderpicker_newfolder=0x7f08000a;
        public static final int folderpicker_pick=0x7f080009;
        public static final int frameLayout1=0x7f080011;
        public static final int image_counter=0x7f08001e;
        public static final int layout_root=0x7f08000e;
        public static final int linearLayout1=0x7f080014;
        public static final int linearLayout2=0x7f080015;
        public static final int linearLayoutBannerABC=0x7f080001;
        public static final int next_button=0x7f080020;
        public static final int pf_text1=0x7f080005;
        public static final int prev_button=0x7f08001f;
        public static final int processing_bannerABC_buttondownload=0x7f080004;
        public static final int processing_bannerABC_buttonskip=0x7f080003;
        public static final int recordingImg=0x7f080013;
        public static final int saveall_button=0x7f080022;
        public static final int savegif_button=0x7f080023;
        public static final int savethis_button=0x7f080021;
        public static final int savevideo_button=0x7f080024;
        public static final int selected_image=0x7f08001d;
        public static final int text_warning=0x7f08001b;
        public static final int toast_layout_warning=0x7f08001a;
        public static final int txtNewText=0x7f08000f;
        public static final int view_picture=0x7f08001c;
        public static final int zoomSeekBar=0x7f080016;
    }
    public static final class layout {
        public static final int accelerometer_showoff=0x7f030000;
        public static final int ads_abc=0x7f030001;
        public static final int folderpicker=0x7f030002;
        public static final int folderpicker_cell=0x7f030003;
        public static final int help_dialog=0x7f030004;
        public static final int main=0x7f030005;
        public static final int memory_warning=0x7f030006;
        public static final int mode_info_dialog=0x7f030007;
        public static final int view_picture=0x7f030008;
    }
    public static final class string {
        public static final int HelpText=0x7f060024;
        public static final int about_msg=0x7f060020;
        public static final int accelerometer_showoff=0x7f060025;
        public static final int accelerometer_showoff_button_ok=0x7f060026;
        public static final int app_name=0x7f060000;
        public static final int banner_download_button=0x7f06001c;
        public static final int banner_skip_button=0x7f06001b;
        public static final int choose_folder=0x7f06000a;
        public static final int choose_folder_alert_0=0x7f06000d;
        public static final int choose_folder_alert_0_2=0x7f060010;
        public static final int choose_folder_alert_1=0x7f06000e;
        public static final int choose_folder_alert_1_2=0x7f060011;
        public static final int choose_folder_alert_2=0x7f06000f;
        public static final int choose_folder_alert_2_1=0x7f060012;
        public static final int choose_folder_alert_2_2=0x7f060013;
        public static final int choose_folder_newfolder=0x7f06000c;
        public static final int choose_folder_pick=0x7f06000b;
        public static final int debug_msg=0x7f060021;
        public static final int gallery_msg=0x7f060023;
        public static final int no_camera_msg=0x7f06001f;
        public static final int no_camera_title=0x7f06001e;
        public static final int no_market_msg=0x7f06001a;
        public static final int no_market_title=0x7f060019;
        public static final int nogallery_msg=0x7f060022;
        public static final int please_wait=0x7f060001;
        public static final int processing_bannerABC_title=0x7f06001d;
        public static final int set_preferences=0x7f060002;
        public static final int too_large_capture_msg_main=0x7f060007;
        public static final int too_large_capture_msg_pref=0x7f060006;
        public static final int too_large_capture_title=0x7f060005;
        public static final int too_little_mem_msg=0x7f060009;
        public static final int too_little_mem_title=0x7f060008;
        public static final int too_small_capture_msg=0x7f060004;
        public static final int too_small_capture_title=0x7f060003;
        public static final int viewpicture_giferror=0x7f060017;
        public static final int viewpicture_gifsaved=0x7f060016;
        public static final int viewpicture_imagesaved=0x7f060015;
        public static final int viewpicture_saveerror=0x7f060018;
        public static final int viewpicture_saving=0x7f060014;
    }
    public static final class style {
        public static final int Theme_Default=0x7f070000;
        public static final int Theme_FullScreen=0x7f070002;
        public static final int Theme_NoTitle=0x7f070001;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
