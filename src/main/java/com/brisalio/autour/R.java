package com.brisalio.autour;

public final class R {
	public static final class drawable {
		public static final int rounded_edges = 0x7f02003f;
	}
	public static final class layout {
		public static final int loading_layout = 0x7f030008;
		public static final int video_loading_layout = 0x7f03000e;
	}
	public static final class id {
		public static final int progressBar1 = 0x7f060042;
		public static final int content_frame = 0x7f060035;
		public static final int splash = 0x7f060036;
		public static final int loading_spinner = 0x7f060037;
	}
	public static final class string {
		public static final int DIALOG_ADMIN_TITLE = 0x7f090095;
		public static final int CHOOSE_LANGUAGE = 0x7f090094;
		public static final int OK = 0x7f0900c5;
		public static final int CANCEL = 0x7f090093;
		public static final int LABEL_SELECT_IMAGE_SOURCE = 0x7f0900c2;
		public static final int LABEL_IMAGE_SOURCE_CAMERA = 0x7f0900b6;
		public static final int LABEL_IMAGE_SOURCE_LIBRARY = 0x7f0900b7;
		public static final int ERR_MAP_IS_NULL = 0x7f0900ac;
		public static final int ERR_MAP_IMAGE_IS_NULL = 0x7f0900ab;
		public static final int ERR_ASSET_WITH_ID_DOESNT_EXIST = 0x7f0900a9;
		public static final int HEAD = 0x7f0900ad;
		public static final int NO = 0x7f0900c4;
		public static final int YES = 0x7f0900ca;
		public static final int MEGABYTES = 0x7f0900c3;
		public static final int KILOBYTES = 0x7f0900b5;
		public static final int LABEL_LANGUAGE_EN = 0x7f0900b9;
		public static final int LABEL_LANGUAGE_IT = 0x7f0900bc;
		public static final int LABEL_LANGUAGE_ZH = 0x7f0900c1;
		public static final int LABEL_LANGUAGE_FR = 0x7f0900bb;
		public static final int LABEL_LANGUAGE_DE = 0x7f0900b8;
		public static final int LABEL_LANGUAGE_ES = 0x7f0900ba;
		public static final int LABEL_LANGUAGE_JA = 0x7f0900bd;
		public static final int LABEL_LANGUAGE_KO = 0x7f0900be;
		public static final int LABEL_LANGUAGE_PT = 0x7f0900bf;
		public static final int LABEL_LANGUAGE_RU = 0x7f0900c0;
		public static final int TEXT_CHANGE_LANGUAGE_REQUIRES_RESTART = 0x7f0900c9;
		public static final int DIALOG_TITLE_LANGUAGE_CHANGE_MANDATORY = 0x7f090096;
		public static final int DIALOG_TITLE_LANGUAGE_CHANGE_OPTIONAL = 0x7f090097;
		public static final int DOWNLOADING_DOTS = 0x7f090098;
		public static final int DOWNLOAD_IS_NEEDED = 0x7f0900a0;
		public static final int DOWNLOAD_IS_OPTIONAL = 0x7f0900a1;
		public static final int DOWNLOAD_REMAINING = 0x7f0900a4;
		public static final int DOWNLOAD_NOT_ENOUGH_DISK_SPACE_OPTIONAL = 0x7f0900a3;
		public static final int DOWNLOAD_NOT_ENOUGH_DISK_SPACE_MANDATORY = 0x7f0900a2;
		public static final int DOWNLOAD_FAILED_NO_CONTENT = 0x7f09009d;
		public static final int DOWNLOAD_FAILED_NO_LANGUAGE = 0x7f09009e;
		public static final int DOWNLOAD_FAILED_INVALID_APPLICATION_LANGUAGE = 0x7f09009b;
		public static final int DOWNLOAD_FAILED_MANDATORY = 0x7f09009c;
		public static final int DOWNLOAD_RETRY = 0x7f0900a5;
		public static final int DOWNLOAD_RETRY_TITLE = 0x7f0900a6;
		public static final int PLEASE_WAIT = 0x7f0900c6;
		public static final int DOWNLOAD_FAILED = 0x7f090099;
		public static final int DOWNLOAD_FAILED_FATAL = 0x7f09009a;
		public static final int DOWNLOAD_FAILED_VERSION_DEPRECATED = 0x7f09009f;
		public static final int IAP_PRICE_FREE = 0x7f0900b3;
		public static final int IAP_BUTTON_DOWNLOAD = 0x7f0900ae;
		public static final int IAP_BUTTON_RESTORE = 0x7f0900af;
		public static final int IAP_BUTTON_UNAVAILABLE = 0x7f0900b0;
		public static final int IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE = 0x7f0900b1;
		public static final int IAP_UNAVAILABLE = 0x7f0900b4;
		public static final int IAP_DOWNLOAD_RETRY = 0x7f0900b2;
		public static final int ERR_ASSET_DOWNLOAD_FAILED = 0x7f0900a8;
		public static final int STAGING = 0x7f0900c8;
		public static final int PRODUCTION = 0x7f0900c7;
		public static final int ERR_INVALID_URL = 0x7f0900aa;
		public static final int ERROR_HOME_LINK_NOT_SET = 0x7f0900a7;
	}
	public static final class color {
		public static final int dialog_button_background_selected = 0x7f0a001b;
		public static final int dialog_background = 0x7f0a0017;
		public static final int dialog_text_color = 0x7f0a001c;
		public static final int dialog_button_font_color_disabled = 0x7f0a0018;
		public static final int dialog_button_background = 0x7f0a0019;
		public static final int dialog_button_font_color_enabled = 0x7f0a001a;
	}
}
