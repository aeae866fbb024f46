/*
 * Gathers the resource IDs that code refers to into nested constant holders, one per resource
 * type: layouts, menus, strings and view IDs. Each field holds the same int as the R field of the
 * same name, so it can go anywhere an R ID is accepted. A name listed here must exist in the
 * resource files, or R has no such field and this class fails to compile, so removing a resource
 * means removing its line here too.
 */
package com.solrodex.sgp;

/**
 * コードから参照するリソースIDの一覧。各フィールドは同名の R のIDを指す。
 */
public final class AppResourceIds {

    /**
     * Layout resources, named after their layout files.
     */
    public static final class LayoutIds {
        public static final int sgp_permission_description_layout = R.layout.sgp_permission_description_layout;
        public static final int sgp_version_dialog_layout = R.layout.sgp_version_dialog_layout;
        public static final int sgp_webview_layout_land = R.layout.sgp_webview_layout_land;
    }

    /**
     * Menu resources; the single entry is the menu file of the same name.
     */
    public static final class MenuIds {
        public static final int sgp_menu_layout = R.menu.sgp_menu_layout;
    }

    /**
     * String resources. Each name matches its string resource name exactly, spelling included,
     * because each line reads the R.string field of that name.
     */
    public static final class StringIds {
        public static final int DEFAULT_PUSH_CHANNEL_ID = R.string.DEFAULT_PUSH_CHANNEL_ID;
        public static final int SGP_CAPTION_INIT = R.string.SGP_CAPTION_INIT;
        public static final int SGP_CAPTION_RELOAD = R.string.SGP_CAPTION_RELOAD;
        public static final int SGP_CAPTION_RERTY = R.string.SGP_CAPTION_RERTY;
        public static final int SGP_CAPTION_WAIT = R.string.SGP_CAPTION_WAIT;
        public static final int SGP_CAPTION_WAIT_TITLE = R.string.SGP_CAPTION_WAIT_TITLE;
        public static final int SGP_MSG_CONFIRM_EXIT = R.string.SGP_MSG_CONFIRM_EXIT;
        public static final int SGP_MSG_CONFIRM_INIT = R.string.SGP_MSG_CONFIRM_INIT;
        public static final int SGP_MSG_CONFIRM_WEBVIEW_RELOAD = R.string.SGP_MSG_CONFIRM_WEBVIEW_RELOAD;
        public static final int SGP_MSG_ERR_DEVICEUSER_DELETE = R.string.SGP_MSG_ERR_DEVICEUSER_DELETE;
        public static final int SGP_MSG_ERR_EXTERNAL_STORAGE = R.string.SGP_MSG_ERR_EXTERNAL_STORAGE;
        public static final int SGP_MSG_ERR_NETWORK = R.string.SGP_MSG_ERR_NETWORK;
        public static final int SGP_MSG_INFO_COPIED_CLIPBOARD = R.string.SGP_MSG_INFO_COPIED_CLIPBOARD;
        public static final int SGP_MSG_INFO_USE_NEW_VERSION = R.string.SGP_MSG_INFO_USE_NEW_VERSION;
    }

    /**
     * View IDs from R.id, which holds every android:id defined in the app's layouts and menus, so
     * menu item IDs and layout view IDs sit together here.
     */
    public static final class ViewIds {
        public static final int container = R.id.container;
        public static final int permission_description_dialog = R.id.permission_description_dialog;
        public static final int sgpAnalyze = R.id.sgpAnalyze;
        public static final int sgpMenuItemAbout = R.id.sgpMenuItemAbout;
        public static final int sgpMenuItemExit = R.id.sgpMenuItemExit;
        public static final int sgpMenuItemFB = R.id.sgpMenuItemFB;
        public static final int sgpMenuItemHeart = R.id.sgpMenuItemHeart;
        public static final int sgpMenuItemHistory = R.id.sgpMenuItemHistory;
        public static final int sgpMenuItemHost = R.id.sgpMenuItemHost;
        public static final int sgpMenuItemPush = R.id.sgpMenuItemPush;
        public static final int sgpMenuItemToTop = R.id.sgpMenuItemToTop;
        public static final int sgpMenuTapjoyCoin = R.id.sgpMenuTapjoyCoin;
        public static final int sgpMenuTapjoyOffeewall = R.id.sgpMenuTapjoyOffeewall;
        public static final int sgpProgress = R.id.sgpProgress;
        public static final int sgpVersionBuild = R.id.sgpVersionBuild;
        public static final int sgpVersionCopyButton = R.id.sgpVersionCopyButton;
        public static final int sgpVersionInvitBase = R.id.sgpVersionInvitBase;
        public static final int sgpVersionInvite = R.id.sgpVersionInvite;
        public static final int sgpVersionLabelInvite = R.id.sgpVersionLabelInvite;
        public static final int sgpVersionLabelLinked = R.id.sgpVersionLabelLinked;
        public static final int sgpVersionLinked = R.id.sgpVersionLinked;
        public static final int sgpVoice = R.id.sgpVoice;
        public static final int sgpWebView = R.id.sgpWebView;
        public static final int sgpWebviewBase = R.id.sgpWebviewBase;
        public static final int sgpWebviewProgress = R.id.sgpWebviewProgress;
    }
}
