/*
 * String page-type codes of the kind StcBigDataPageReportObj.getPageType returns for page
 * reporting. Every value starts with p_ and no two values are equal. What identifies a page in
 * reports is the string value, not the constant name, so renaming a constant changes nothing that
 * gets sent.
 */
package com.dalnorix.statistics;

/**
 * 页面类型常量
 */
public class PageTypeConst {
    /**
     * The value spells out system_init rather than mirroring the INIT name.
     */
    public static final String TYPE_INIT = "p_system_init";		//系统初始化
    public static final String TYPE_APPOINT_PAGE = "p_appointment_page";//预约管理页
    /**
     * The value is spelled qr_scaner, unlike the SCANNER name, so matching must use the exact
     * string.
     */
    public static final String TYPE_QR_SCANNER_PAGE = "p_qr_scaner_page";//正在扫描二维码提示页面
    public static final String TYPE_INDEX = "p_index";		//首页
    /**
     * The value carries a _video suffix that the constant name lacks.
     */
    public static final String TYPE_DETAIL = "p_detail_video";	//详情页
    /**
     * The value is list_star; the detail and list star pages differ only in that first word.
     */
    public static final String TYPE_LIST_STAR = "p_list_star";	//明星列表页
    public static final String TYPE_DETAIL_STAR = "p_detail_star";//明星详情页
    public static final String TYPE_SHARE = "p_share";//分享页
    public static final String TYPE_HISTORY = "p_history";	//播放历史页
    public static final String TYPE_LOGIN = "p_login";	        //登录页
    public static final String TYPE_REGISTER = "p_register";    //注册页
    public static final String TYPE_ALL_REPLY = "p_all_reply";	//全部影片评论页
    public static final String TYPE_ADD_REVIEW = "p_add_review";  //添加评论页
    public static final String TYPE_USER_HOMEPAGE = "p_user_homepage";	//用户主页
    public static final String TYPE_USER_EDIT = "p_user_edit";		//编辑用户资料页
    public static final String TYPE_USER_COLLECT = "p_user_collect";		//我的收藏页
    public static final String TYPE_SELECTION_LIST = "p_selection_list";		//我的精选列表
    public static final String TYPE_PRODUCT_LIST = "p_product_list";		    //产品列表页
    public static final String TYPE_PRODUCT_ORDER = "p_product_order";		    //购买页
    public static final String TYPE_PRODUCT_DETAIL = "p_product_detail";		//产品详情页
    /**
     * The value ends in _page even though the name does not.
     */
    public static final String TYPE_BINDING_STB_PAGE = "p_binding_stb_page";  //绑定机顶盒		
    public static final String TYPE_USER_CENTER = "p_user_center";		        //我的
    public static final String TYPE_SETTING = "p_setting";		                //设置
    public static final String TYPE_ASSISTANT = "p_assistant_page";          //助手页
    /**
     * The value reverses the name's word order: list_video rather than video_list.
     */
    public static final String TYPE_VIDEO_LIST = "p_list_video";		        //影片列表页
    public static final String TYPE_PLAYER = "p_player";		                //播放器
    /**
     * The value shortens the name's word to recom and adds a _page suffix.
     */
    public static final String TYPE_RECOM_PLAYBACK = "p_recom_playback_page";		//推荐回播列表页
    public static final String TYPE_LIST_PLAYBACK = "p_list_playback";         //回播频道页
    public static final String TYPE_ORDER_RECORD = "p_order_record";		//我的预约	
    /**
     * The value keeps the double l of fillter, so the name and the string must stay as written.
     */
    public static final String TYPE_FILLTER_VIDEO = "p_fillter_video";		//影片筛选页
    /**
     * The value is vod_list, unrelated to TYPE_SEARCH's p_search.
     */
    public static final String TYPE_VOD_LIST = "p_vod_list";		            //搜索结果页
    public static final String TYPE_SPECIAL = "p_special";		                //专题列表页
    public static final String TYPE_SCHEDULE_DEBUG = "p_schedule_debug";		//节目单调试页
    public static final String TYPE_SEARCH = "p_search";		                //搜索
    public static final String TYPE_PAY_INFO = "p_pay_info";		            //收银台
    public static final String TYPE_ABOUT = "p_about";                         //关于版本号
    public static final String TYPE_PAY_OK = "p_pay_ok";                       //支付成功
    public static final String TYPE_PAY_FAILED = "p_pay_failed";               //支付失败
    public static final String TYPE_CHANNEL_LIST = "p_channel_list";           //搜索结果按频道展示
    /**
     * The value is spelled persional_info, unlike the PERSONAL name.
     */
    public static final String TYPE_PERSONAL_INFO = "p_persional_info";        //个人信息
    /**
     * The value adds a _page suffix that the constant name does not have.
     */
    public static final String TYPE_MULTI_SETTING = "p_multi_setting_page";    //无盘设置页
    public static final String TYPE_SCHEDULE_PLAYER = "p_schedule_player";     //节目单形态单播单页面
    public static final String TYPE_MULTI_SCREEN = "p_multi_screen";           //多窗
    public static final String TYPE_SCHEDULE_HOME = "p_schedule_home";         //零售版节目单首页
    public static final String TYPE_SCHEDULE_MANAGER = "p_schedule_manager";   //零售版节目单管理页
    public static final String TYPE_SCHEDULE_DOWNLOAD = "p_schedule_download"; //零售版节目单下载页
}
