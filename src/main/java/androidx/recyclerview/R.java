package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int fastScrollEnabled = 2130903222;
        public static int fastScrollHorizontalThumbDrawable = 2130903223;
        public static int fastScrollHorizontalTrackDrawable = 2130903224;
        public static int fastScrollVerticalThumbDrawable = 2130903225;
        public static int fastScrollVerticalTrackDrawable = 2130903226;
        public static int layoutManager = 2130903267;
        public static int recyclerViewStyle = 2130903340;
        public static int reverseLayout = 2130903346;
        public static int spanCount = 2130903378;
        public static int stackFromEnd = 2130903384;
    }

    public static final class dimen {
        private dimen() {}

        public static int fastscroll_default_thickness = 2131099806;
        public static int fastscroll_margin = 2131099807;
        public static int fastscroll_minimum_range = 2131099808;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131099816;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131099817;
        public static int item_touch_helper_swipe_escape_velocity = 2131099818;
    }

    public static final class id {
        private id() {}

        public static int item_touch_helper_previous_elevation = 2131296453;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130903222, 2130903223, 2130903224, 2130903225, 2130903226, 2130903267, 2130903346, 2130903378, 2130903384};
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
    }
}
