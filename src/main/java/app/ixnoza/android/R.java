package app.ixnoza.android;

public final class R {
  private R() {}

  public static final class color {
    public static int ticket_minor = 0x7f010000;
    public static int ticket_paper = 0x7f010001;
    public static int ticket_rule = 0x7f010002;
    public static int ticket_text = 0x7f010003;

    private color() {}
  }

  public static final class drawable {
    public static int ic_udo = 0x7f020000;
    public static int ticket_paper = 0x7f020001;
    public static int ticket_seam = 0x7f020002;
    public static int udo_launcher = 0x7f020003;

    private drawable() {}
  }

  public static final class id {
    public static int apply_match = 0x7f030000;
    public static int choose_screenshot = 0x7f030001;
    public static int close_match = 0x7f030002;
    public static int first_task = 0x7f030003;
    public static int first_time = 0x7f030004;
    public static int match_edges = 0x7f030005;
    public static int match_preview = 0x7f030006;
    public static int match_root = 0x7f030007;
    public static int match_status = 0x7f030008;
    public static int notch_bottom = 0x7f030009;
    public static int notch_top = 0x7f03000a;
    public static int second_task = 0x7f03000b;
    public static int second_time = 0x7f03000c;
    public static int select_bottom = 0x7f03000d;
    public static int select_top = 0x7f03000e;
    public static int ticket_stub = 0x7f03000f;
    public static int widget_course = 0x7f030010;
    public static int widget_date = 0x7f030011;
    public static int widget_next_course = 0x7f030012;
    public static int widget_next_day = 0x7f030013;
    public static int widget_next_time = 0x7f030014;
    public static int widget_next_title = 0x7f030015;
    public static int widget_number = 0x7f030016;
    public static int widget_remaining = 0x7f030017;
    public static int widget_title = 0x7f030018;
    public static int widget_unit = 0x7f030019;

    private id() {}
  }

  public static final class layout {
    public static int deadline_ticket = 0x7f040000;
    public static int wallpaper_match = 0x7f040001;

    private layout() {}
  }

  public static final class string {
    public static int deadline_widget_description = 0x7f050000;
    public static int deadline_widget_name = 0x7f050001;

    private string() {}
  }

  public static final class xml {
    public static int deadline_widget_info = 0x7f060000;

    private xml() {}
  }
}
