package com.umeng.message.push;

public final class R {
    
    private R() {}
    
    /**
     * 资源唯一ID索引
     */
    public static final class id {
        private id() {}
        
        public static final int um_interstitial_btn_detail = 2130903041;
        public static final int um_interstitial_bottom = 2130903040;
        public static final int um_interstitial_content = 2130903042;
        public static final int um_interstitial_frame = 2130903043;
        public static final int um_interstitial_iv_close = 2130903044;
        public static final int um_interstitial_iv_logo = 2130903045;
        public static final int um_interstitial_mark = 2130903046;
        public static final int um_interstitial_tv_content = 2130903047;
        public static final int um_interstitial_tv_title = 2130903048;

        public static final int umeng_fi_close = 2130903049;
        public static final int umeng_fi_img = 2130903050;
        public static final int umeng_fi_mark = 2130903051;

        public static final int upush_notification_app_name = 2130903052;
        public static final int upush_notification_banner = 2130903053;
        public static final int upush_notification_content = 2130903054;
        public static final int upush_notification_content_layout = 2130903055;
        public static final int upush_notification_date = 2130903056;
        public static final int upush_notification_large_iv = 2130903057;
        public static final int upush_notification_shade_iv = 2130903058;
        public static final int upush_notification_small_icon = 2130903059;
        public static final int upush_notification_title = 2130903060;
        public static final int upush_notification_top_layout = 2130903061;
    }
    
    /**
     * 资源布局索引
     */
    public static final class layout {
        private layout() {}
        
        public static final int umeng_p_fi_layout = 2130968576;
        public static final int umeng_p_interstitial_btm_layout = 2130968577;
        public static final int umeng_p_interstitial_layout = 2130968578;
        public static final int upush_notification_banner_layout = 2130968579;
        public static final int upush_notification_shade_layout = 2130968580;
    }

    /**
     * 资源颜色索引
     */
    public static final class color {
        private color() {}
        
        public static final int upush_notification_content_color = 2130771971;
        public static final int upush_notification_title_color = 2130771972;
        
    }

    /**
     * 资源drawable索引
     */
    public static final class drawable {
        private drawable() {}
        
        public static final int umeng_p_btn_blue = 2130837505;
        public static final int umeng_p_fb_close = 2130837506;
        public static final int umeng_p_fb_mark = 2130837507;
        public static final int umeng_p_fi_close = 2130837508;
        public static final int umeng_p_fi_mark = 2130837509;
        public static final int umeng_p_interstitial_mark = 2130837510;
        public static final int umeng_p_sound_off = 2130837511;
        public static final int umeng_p_sound_on = 2130837512;
        
    }

    /**
     * 资源字符串ID索引
     */
    public static final class string {
        private string() {}
        
        public static final int umeng_p_btn_detail = 2131099649;
    }
}
