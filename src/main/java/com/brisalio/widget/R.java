package com.brisalio.widget;

public final class R {
    public static final class attr {
        public static final int typeface_filename=0x7f010001;
        public static final int text_all_caps=0x7f010000;
        public static final int aspectPreservingStretchHorizontalPct=0x7f01000d;
        public static final int aspectPreservingStretchVerticalPct=0x7f01000e;
        public static final int forceWidthToDrawable=0x7f010002;
        public static final int forceHeightToDrawable=0x7f010003;
        public static final int dimOnTouch=0x7f01000f;
        public static final int layout_alignCenter=0x7f010005;
        public static final int layout_alignCenterPoint=0x7f010006;
        public static final int layout_alignCenterSize=0x7f010007;
        public static final int arrowDrawable=0x7f010009;
        public static final int arrowOnTop=0x7f01000a;
        public static final int centerXOffset=0x7f010008;
        public static final int rotate_point_x=0x7f01000b;
        public static final int rotate_point_y=0x7f01000c;
        public static final int skipLoadAnimation=0x7f010004;
        public static final int playButton=0x7f010010;
        public static final int pauseButton=0x7f010011;
        public static final int thumb=0x7f010012;
        public static final int progress=0x7f010013;
        public static final int timeBubble=0x7f010014;
        public static final int timeBubbleTypefaceFilename=0x7f010015;
        public static final int timeBubbleFontSize=0x7f010016;
        public static final int timeBubbleYOffset=0x7f010017;
        public static final int gridCount=0x7f010018;
        public static final int preloadPages=0x7f010019;
        public static final int widthPct=0x7f01001a;
        public static final int heightPct=0x7f01001b;
        public static final int snapToPage=0x7f01001c;
    }
    public static final class dimen {
        public static final int audio_player_seekbar_horizontal_padding=0x7f070005;
        public static final int audio_player_padding_top=0x7f070003;
        public static final int audio_player_padding_bottom=0x7f070004;
        public static final int audio_player_seekbar_height=0x7f070000;
        public static final int audio_player_seekbar_min_height=0x7f070001;
        public static final int audio_player_seekbar_max_height=0x7f070002;
        public static final int audio_player_button_padding=0x7f070006;
        public static final int audio_player_side_padding_left=0x7f070007;
        public static final int audio_player_side_padding_right=0x7f070008;
        public static final int audio_player_time_bubble_default_font_size=0x7f070009;
        public static final int drag_distance_activate=0x7f07000a;
        public static final int fling_velocity_activate=0x7f07000b;
        public static final int spinner_fling_velocity_activate=0x7f07000c;
    }
    public static final class drawable {
        public static final int progress_seekbar=0x7f02003e;
        public static final int audio_player_seekbar_drawable=0x7f020057;
        public static final int media_slider_track=0x7f020037;
        public static final int media_slider_track_dark=0x7f020038;
    }
    public static final class layout {
        public static final int audio_player_layout=0x7f030000;
    }
    public static final class style {
        public static final int audio_play_pause_button=0x7f080000;
    }
    public static final class id {
        public static final int menu_index_path=0x7f060000;
        public static final int spinner_item_tag=0x7f060001;
        public static final int play_pause_btn=0x7f06000c;
        public static final int seekbar=0x7f06000d;
    }
    public static final class styleable {
        public static final int[] TristanTextView={
            0x7f010000, 0x7f010001
        };
        public static final int TristanTextView_text_all_caps=0;
        public static final int TristanTextView_typeface_filename=1;
        public static final int[] TristanEditText={
            0x7f010000, 0x7f010001
        };
        public static final int TristanEditText_text_all_caps=0;
        public static final int TristanEditText_typeface_filename=1;
        public static final int[] TristanButton={
            0x7f010000, 0x7f010001
        };
        public static final int TristanButton_typeface_filename=0x1;
        public static final int TristanButton_text_all_caps=0x0;
        public static final int[] TristanImageView={
            0x7f01000d, 0x7f01000e, 0x7f01000f
        };
        public static final int TristanImageView_aspectPreservingStretchHorizontalPct=0;
        public static final int TristanImageView_aspectPreservingStretchVerticalPct=0x1;
        public static final int TristanImageView_dimOnTouch=2;
        public static final int[] TristanRelativeLayout={
            0x7f010002, 0x7f010003
        };
        public static final int TristanRelativeLayout_forceHeightToDrawable=1;
        public static final int TristanRelativeLayout_forceWidthToDrawable=0;
        public static final int[] TristanRelativeLayout_Layout={
            0x7f010005, 0x7f010006, 0x7f010007
        };
        public static final int TristanRelativeLayout_Layout_layout_alignCenter=0;
        public static final int TristanRelativeLayout_Layout_layout_alignCenterPoint=1;
        public static final int TristanRelativeLayout_Layout_layout_alignCenterSize=2;
        public static final int[] InfiniteSpinner={
            0x7f010002, 0x7f010003, 0x7f010008, 0x7f010009, 0x7f01000a
        };
        public static final int InfiniteSpinner_arrowDrawable=3;
        public static final int InfiniteSpinner_arrowOnTop=4;
        public static final int InfiniteSpinner_centerXOffset=2;
        public static final int InfiniteSpinner_forceHeightToDrawable=1;
        public static final int InfiniteSpinner_forceWidthToDrawable=0;
        public static final int[] RotatedImageView={
            0x7f01000b, 0x7f01000c
        };
        public static final int RotatedImageView_rotate_point_x=0;
        public static final int RotatedImageView_rotate_point_y=1;
        public static final int[] AudioPlayer={
            0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014,
            0x7f010015, 0x7f010016, 0x7f010017
        };
        public static final int AudioPlayer_playButton=0;
        public static final int AudioPlayer_pauseButton=1;
        public static final int AudioPlayer_thumb=2;
        public static final int AudioPlayer_progress=3;
        public static final int AudioPlayer_timeBubble=4;
        public static final int AudioPlayer_timeBubbleTypefaceFilename=5;
        public static final int AudioPlayer_timeBubbleFontSize=6;
        public static final int AudioPlayer_timeBubbleYOffset=7;
        public static final int[] IrregularGridView={
            0x7f010004, 0x7f010018, 0x7f010019
        };
        public static final int IrregularGridView_skipLoadAnimation=0;
        public static final int IrregularGridView_gridCount=1;
        public static final int IrregularGridView_preloadPages=2;
        public static final int[] FileImageView={0x7f010004};
        public static final int FileImageView_skipLoadAnimation=0;
        public static final int[] LazyLoadView={0x7f010004};
        public static final int LazyLoadView_skipLoadAnimation=0;
        public static final int[] FractionalLinearLayout={0x7f01001a, 0x7f01001b};
        public static final int FractionalLinearLayout_widthPct=0;
        public static final int FractionalLinearLayout_heightPct=1;
        public static final int[] ParallaxPagingView={
            0x010100af, 0x7f01001c
        };
        public static final int ParallaxPagingView_android_gravity=0;
        public static final int ParallaxPagingView_snapToPage=1;
        public static final int[] SlideoutLayout={
            0x010100af
        };
        public static final int SlideoutLayout_android_gravity=0;
    }
}
