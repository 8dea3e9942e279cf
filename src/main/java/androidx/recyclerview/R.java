package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        public static int fastScrollEnabled = 2130969034;
        public static int fastScrollHorizontalThumbDrawable = 2130969035;
        public static int fastScrollHorizontalTrackDrawable = 2130969036;
        public static int fastScrollVerticalThumbDrawable = 2130969037;
        public static int fastScrollVerticalTrackDrawable = 2130969038;
        public static int layoutManager = 2130969191;
        public static int recyclerViewStyle = 2130969478;
        public static int reverseLayout = 2130969490;
        public static int spanCount = 2130969563;
        public static int stackFromEnd = 2130969569;
        private attr() {}
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 2131165363;
        public static int fastscroll_margin = 2131165364;
        public static int fastscroll_minimum_range = 2131165365;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131165373;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131165374;
        public static int item_touch_helper_swipe_escape_velocity = 2131165375;
        private dimen() {}
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 2131362056;
        private id() {}
    }

    public static final class styleable {
        public static int RecyclerView_android_clipToPadding = 0x01;
        public static int RecyclerView_android_descendantFocusability = 0x02;
        public static int RecyclerView_android_orientation = 0x00;
        public static int RecyclerView_fastScrollEnabled = 0x03;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 0x04;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 0x05;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 0x06;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 0x07;
        public static int RecyclerView_layoutManager = 0x08;
        public static int RecyclerView_reverseLayout = 0x09;
        public static int RecyclerView_spanCount = 0x0a;
        public static int RecyclerView_stackFromEnd = 0x0b;
        public static int[] RecyclerView = {
        16842948, 16842987, 16842993, 2130969034,
            2130969035, 2130969036, 2130969037, 2130969038,
            2130969191, 2130969490, 2130969563, 2130969569};
        private styleable() {}
    }
}
