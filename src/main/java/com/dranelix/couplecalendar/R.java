package com.dranelix.couplecalendar;

public final class R {
    private R() {
    }

    public static final class color {
        public static int paper = 2130771968;
        public static int pink = 2130771969;
        public static int white = 2130771970;

        private color() {
        }
    }

    public static final class drawable {
        public static int calendar_icon = 2130837504;
        public static int korea_provinces_native = 2130837505;
        public static int widget_bg = 2130837506;
        public static int widget_calendar_panel = 2130837507;
        public static int widget_event_end = 2130837508;
        public static int widget_event_gray = 2130837509;
        public static int widget_event_label = 2130837510;
        public static int widget_event_middle = 2130837511;
        public static int widget_event_start = 2130837512;
        public static int widget_row_bg = 2130837513;
        public static int widget_today_badge = 2130837514;

        private drawable() {
        }
    }

    public static final class font {
        public static int sejong_geulggot = 2130903040;

        private font() {
        }
    }

    public static final class id {
        public static int c0 = 2130968576;
        public static int c1 = 2130968577;
        public static int c2 = 2130968578;
        public static int c3 = 2130968579;
        public static int c4 = 2130968580;
        public static int c5 = 2130968581;
        public static int c6 = 2130968582;
        public static int cell_color = 2130968583;
        public static int cell_color_2 = 2130968584;
        public static int cell_date = 2130968585;
        public static int cell_other = 2130968586;
        public static int cell_other_2 = 2130968587;
        public static int cell_other_content = 2130968588;
        public static int cell_other_content_2 = 2130968589;
        public static int cell_other_wrap = 2130968590;
        public static int cell_other_wrap_2 = 2130968591;
        public static int cell_root = 2130968592;
        public static int cell_shift = 2130968593;
        public static int widget_bg_image = 2130968594;
        public static int widget_day_0 = 2130968595;
        public static int widget_day_1 = 2130968596;
        public static int widget_day_2 = 2130968597;
        public static int widget_day_3 = 2130968598;
        public static int widget_day_4 = 2130968599;
        public static int widget_day_5 = 2130968600;
        public static int widget_day_6 = 2130968601;
        public static int widget_header = 2130968602;
        public static int widget_next = 2130968603;
        public static int widget_opacity = 2130968604;
        public static int widget_prev = 2130968605;
        public static int widget_root = 2130968606;
        public static int widget_title = 2130968607;
        public static int widget_weekdays = 2130968608;
        public static int widget_weeks = 2130968609;

        private id() {
        }
    }

    public static final class layout {
        public static int widget_calendar = 2131034112;
        public static int widget_cell = 2131034113;
        public static int widget_week = 2131034114;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131099648;
        public static int widget_name = 2131099649;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131165184;
        public static int WidgetCellBox = 2131165185;
        public static int WidgetDay = 2131165186;

        private style() {
        }
    }

    public static final class xml {
        public static int calendar_widget_info = 2131230720;

        private xml() {
        }
    }
}
