package com.brisalio.share;

public final class R {
	
	public static final class attr {
		// @formatter:off
		public static final int text_all_caps = 0x7f010000;
		public static final int typeface_filename = 0x7f010001;
		public static final int forceWidthToDrawable = 0x7f010002;
		public static final int forceHeightToDrawable = 0x7f010003;
		public static final int skipLoadAnimation = 0x7f010004;
		public static final int layout_alignCenter = 0x7f010005;
		public static final int layout_alignCenterPoint = 0x7f010006;
		public static final int layout_alignCenterSize = 0x7f010007;
		public static final int centerXOffset = 0x7f010008;
		public static final int arrowDrawable = 0x7f010009;
		public static final int arrowOnTop = 0x7f01000a;
		public static final int rotate_point_x = 0x7f01000b;
		public static final int rotate_point_y = 0x7f01000c;
		public static final int aspectPreservingStretchHorizontalPct = 0x7f01000d;
		public static final int aspectPreservingStretchVerticalPct = 0x7f01000e;
		public static final int dimOnTouch = 0x7f01000f;
		public static final int playButton = 0x7f010010;
		public static final int pauseButton = 0x7f010011;
		public static final int thumb = 0x7f010012;
		public static final int progress = 0x7f010013;
		public static final int timeBubble = 0x7f010014;
		public static final int timeBubbleTypefaceFilename = 0x7f010015;
		public static final int timeBubbleFontSize = 0x7f010016;
		public static final int timeBubbleYOffset = 0x7f010017;
		public static final int gridCount = 0x7f010018;
		public static final int preloadPages = 0x7f010019;
		public static final int widthPct = 0x7f01001a;
		public static final int heightPct = 0x7f01001b;
		public static final int snapToPage = 0x7f01001c;
		// @formatter:on
	};
	public static final class color {
		public static final int share_background = 0x7f0a0000;
	};
	public static final class dimen {
		public static final int share_image_height;
		public static final int share_image_width;
		public static final int audio_player_seekbar_height = 0x7f070000;
		public static final int audio_player_seekbar_min_height = 0x7f070001;
		public static final int audio_player_seekbar_max_height = 0x7f070002;
		public static final int audio_player_padding_top = 0x7f070003;
		public static final int audio_player_padding_bottom = 0x7f070004;
		public static final int audio_player_seekbar_horizontal_padding = 0x7f070005;
		public static final int audio_player_button_padding = 0x7f070006;
		public static final int audio_player_side_padding_left = 0x7f070007;
		public static final int audio_player_side_padding_right = 0x7f070008;
		public static final int audio_player_time_bubble_default_font_size = 0x7f070009;
		public static final int drag_distance_activate = 0x7f07000a;
		public static final int fling_velocity_activate = 0x7f07000b;
		public static final int spinner_fling_velocity_activate = 0x7f07000c;
		public static final int share_text_photo_margin = 0x7f07000d;
		public static final int share_header_text_margin = 0x7f07000e;
		public static final int share_text_border = 0x7f07000f;
		
		static {
			share_image_width = 0x7f070010;
			share_image_height = 0x7f070011;
		}
		
	};
	public static final class drawable {
		public static final int close;
		
		public static final int facebook_icon = 0x7f020020; 
		public static final int media_slider_track = 0x7f020037; 
		public static final int media_slider_track_dark = 0x7f020038; 
		public static final int progress_seekbar = 0x7f02003e; 
		public static final int selector_sharing_cancel = 0x7f020040; 
		public static final int selector_sharing_post = 0x7f020041; 
		public static final int sharing_border_shadow_tablet = 0x7f020044; 
		public static final int sharing_cancel_down = 0x7f020045; 
		public static final int sharing_cancel_up = 0x7f020046; 
		public static final int sharing_header = 0x7f020047; 
		public static final int sharing_photo_border = 0x7f020048; 
		public static final int sharing_post_down = 0x7f020049; 
		public static final int sharing_post_up = 0x7f02004a;
		public static final int sharing_shadow = 0x7f02004b;
		public static final int sharing_upload_photo_down = 0x7f02004c;
		public static final int sharing_upload_photo_up = 0x7f02004d;
		public static final int audio_player_seekbar_drawable = 0x7f020057;
		public static final int selector_sharing_upload_photo;
		
		static {
			close = 0x7f02001f;
			selector_sharing_upload_photo = 0x7f020042;
		}
		
	};
	public static final class id {
		// @formatter:off
		public static final int menu_index_path = 0x7f060000;
		public static final int spinner_item_tag = 0x7f060001;
		public static final int play_pause_btn = 0x7f06000c;
		public static final int seekbar = 0x7f06000d;
		public static final int share_message = 0x7f060033;
		public static final int share_provider_group = 0x7f060034;
		
		public static final int webview_frame;
		public static final int animator;
		
		public static final int share_button_cancel;
		public static final int share_provider_title;
		public static final int share_button_post;
		public static final int share_text;
		public static final int share_button_photo;
		public static final int character_count_row;
		public static final int character_count;
		public static final int character_limit;
		public static final int post_animator;
		
		static {
			
			webview_frame = 0x7f060029;
			
			animator = 0x7f060028;
			
			share_button_cancel = 0x7f06002a; 
			share_provider_title = 0x7f06002b; 
			share_button_post = 0x7f06002c; 
			share_text = 0x7f06002d; 
			share_button_photo = 0x7f06002e; 
			character_count_row = 0x7f06002f; 
			character_count = 0x7f060030; 
			character_limit = 0x7f060031; 
			post_animator = 0x7f060032;
		};
		//@formatter:on
	};
	public static final class layout {
		// @formatter:off
		public static final int audio_player_layout = 0x7f030000;
		public static final int share_provider_button = 0x7f03000d;
		public static final int layout_share_provider_list = 0x7f030007;
		
		public static final int layout_login_post;
		static {
			layout_login_post = 0x7f030006;
		}
		//@formatter:on
	};
	public static final class string {
		// @formatter:off
		public static final int SHARE_CANCEL;
		public static final int SHARE_CLOSE;
		public static final int SHARE_COULD_NOT_LOGIN;
		public static final int SHARE_COULD_NOT_POST;
		public static final int SHARE_ERROR_TIMEOUT = 0x7f090004;
		public static final int SHARE_ERROR_TITLE;
		public static final int SHARE_ERROR_TWITTER_DUPLICATE_POST = 0x7f090006;
		public static final int SHARE_ERROR_TWITTER_TOO_LONG = 0x7f090007;
		public static final int SHARE_FLICKR_NO_PHOTO;
		public static final int SHARE_FLICKR_NO_TITLE;
		public static final int SHARE_LOGIN_ERROR_X = 0x7f09000a;
		public static final int SHARE_OAUTH_CLOCK;
		public static final int SHARE_OAUTH_TOO_MANY_REQUESTS;
		public static final int SHARE_OK;
		public static final int SHARE_PHOTO_SOURCE_CAMERA = 0x7f09000e;
		public static final int SHARE_PHOTO_SOURCE_CAMERA_ROLL = 0x7f09000f;
		public static final int SHARE_PHOTO_SOURCE_NONE;
		public static final int SHARE_PHOTO_SOURCE_TITLE = 0x7f090011;
		public static final int SHARE_POST = 0x7f090012;
		public static final int SHARE_POST_ERROR_X = 0x7f090013;
		public static final int SHARE_POST_SUCCESS = 0x7f090014;
		public static final int SHARE_SERVICE_EMAIL;
		public static final int SHARE_SERVICE_FACEBOOK;
		public static final int SHARE_SERVICE_FLICKR;
		public static final int SHARE_SERVICE_INSTAGRAM;
		public static final int SHARE_SERVICE_TWITTER;
		public static final int SHARE_TITLE;
		
		static {
			SHARE_CANCEL = 0x7f090000;
			SHARE_CLOSE = 0x7f090001;
			SHARE_COULD_NOT_LOGIN = 0x7f090002;
			SHARE_COULD_NOT_POST = 0x7f090003;
			SHARE_ERROR_TITLE = 0x7f090005;
			SHARE_FLICKR_NO_PHOTO = 0x7f090008;
			SHARE_FLICKR_NO_TITLE = 0x7f090009;
			SHARE_OAUTH_CLOCK = 0x7f09000b;
			SHARE_OAUTH_TOO_MANY_REQUESTS = 0x7f09000c;
			SHARE_OK = 0x7f09000d;
			SHARE_PHOTO_SOURCE_NONE = 0x7f090010;
			SHARE_SERVICE_EMAIL = 0x7f090015;
			SHARE_SERVICE_FACEBOOK = 0x7f090016;
			SHARE_SERVICE_FLICKR = 0x7f090017;
			SHARE_SERVICE_INSTAGRAM = 0x7f090018;
			SHARE_SERVICE_TWITTER = 0x7f090019;
			SHARE_TITLE = 0x7f09001a;
		}
		//@formatter:on
	};
	public static final class style {
		// @formatter:off
		public static final int audio_play_pause_button = 0x7f080000;
		public static final int share_text = 0x7f080002;
		public static final int share_header_text = 0x7f080001;
		public static final int share_provider_button = 0x7f080003;
		public static final int share_header_button = 0x7f080004;
		public static final int share_message_area = 0x7f080005;
		public static final int share_message = 0x7f080006;
		public static final int share_character_count = 0x7f080007;
		public static final int share_character_limit = 0x7f080008;
		//@formatter:on
	};
	
	public static final class styleable {
		public static final int[] TristanTextView = new int[]{R.attr.text_all_caps, R.attr.typeface_filename};
		public static final int TristanTextView_text_all_caps = 0;
		public static final int TristanTextView_typeface_filename = 1;
		
		public static final int[] TristanEditText = new int[]{R.attr.text_all_caps, R.attr.typeface_filename};
		public static final int TristanEditText_text_all_caps = 0;
		public static final int TristanEditText_typeface_filename = 1;
		
		public static final int[] TristanButton = new int[]{R.attr.text_all_caps, R.attr.typeface_filename};
		public static final int TristanButton_text_all_caps = 0;
		public static final int TristanButton_typeface_filename = 1;
		
		public static final int[] TristanRelativeLayout = new int[]{R.attr.forceWidthToDrawable, R.attr.forceHeightToDrawable};
		public static final int TristanRelativeLayout_forceWidthToDrawable = 0;
		public static final int TristanRelativeLayout_forceHeightToDrawable = 1;
		
		public static final int[] TristanRelativeLayout_Layout = new int[]{R.attr.layout_alignCenter, R.attr.layout_alignCenterPoint, R.attr.layout_alignCenterSize};
		public static final int TristanRelativeLayout_Layout_layout_alignCenter = 0;
		public static final int TristanRelativeLayout_Layout_layout_alignCenterPoint = 1;
		public static final int TristanRelativeLayout_Layout_layout_alignCenterSize = 2;
		
		public static final int[] LazyLoadView = new int[]{R.attr.skipLoadAnimation};
		public static final int LazyLoadView_skipLoadAnimation = 0;
		
		public static final int[] FileImageView = new int[]{R.attr.skipLoadAnimation};
		public static final int FileImageView_skipLoadAnimation = 0;
		
		public static final int[] InfiniteSpinner = new int[]{R.attr.forceWidthToDrawable, R.attr.forceHeightToDrawable, R.attr.centerXOffset, R.attr.arrowDrawable, R.attr.arrowOnTop};
		public static final int InfiniteSpinner_forceWidthToDrawable = 0;
		public static final int InfiniteSpinner_forceHeightToDrawable = 1;
		public static final int InfiniteSpinner_centerXOffset = 2;
		public static final int InfiniteSpinner_arrowDrawable = 3;
		public static final int InfiniteSpinner_arrowOnTop = 4;
		
		public static final int[] RotatedImageView = new int[]{R.attr.rotate_point_x, R.attr.rotate_point_y};
		public static final int RotatedImageView_rotate_point_x = 0;
		public static final int RotatedImageView_rotate_point_y = 1;
		
		public static final int[] SlideoutLayout = new int[]{android.R.attr.gravity};
		public static final int SlideoutLayout_android_gravity = 0;
		
		public static final int[] TristanImageView = new int[]{R.attr.aspectPreservingStretchHorizontalPct, R.attr.aspectPreservingStretchVerticalPct, R.attr.dimOnTouch};
		public static final int TristanImageView_aspectPreservingStretchHorizontalPct = 0;
		public static final int TristanImageView_aspectPreservingStretchVerticalPct = 1;
		public static final int TristanImageView_dimOnTouch = 2;
		
		public static final int[] AudioPlayer = new int[]{R.attr.playButton, R.attr.pauseButton, R.attr.thumb, R.attr.progress, R.attr.timeBubble, R.attr.timeBubbleTypefaceFilename, R.attr.timeBubbleFontSize, R.attr.timeBubbleYOffset};
		public static final int AudioPlayer_playButton = 0;
		public static final int AudioPlayer_pauseButton = 1;
		public static final int AudioPlayer_thumb = 2;
		public static final int AudioPlayer_progress = 3;
		public static final int AudioPlayer_timeBubble = 4;
		public static final int AudioPlayer_timeBubbleTypefaceFilename = 5;
		public static final int AudioPlayer_timeBubbleFontSize = 6;
		public static final int AudioPlayer_timeBubbleYOffset = 7;
		
		public static final int[] IrregularGridView = new int[]{R.attr.skipLoadAnimation,  R.attr.gridCount, R.attr.preloadPages,};
		public static final int IrregularGridView_skipLoadAnimation = 0;
		public static final int IrregularGridView_gridCount = 1;
		public static final int IrregularGridView_preloadPages = 2;
		
		public static final int[] FractionalLinearLayout = new int[]{R.attr.widthPct, R.attr.heightPct};
		public static final int FractionalLinearLayout_widthPct = 0;
		public static final int FractionalLinearLayout_heightPct = 1;
		
		public static final int[] ParallaxPagingView = new int[]{android.R.attr.gravity, R.attr.snapToPage};
		public static final int ParallaxPagingView_android_gravity = 0;
		public static final int ParallaxPagingView_snapToPage = 1;
	}
	
}
