package com.galnotix.app;

/** App resource ids. */
public final class R {

  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_logo = 2131230975;
    public static int ic_feed = 2131230967;
    public static int ic_settings = 2131230989;
    public static int ic_search = 2131230987;
    public static int ic_back = 2131230953;
    public static int ic_home = 2131230970;
    public static int bg_logo = 2131230854;
    public static int ic_library = 2131230974;
    public static int bg_poster_shade = 2131230855;
    public static int ic_play_s = 2131230986;
    public static int ic_play = 2131230985;
    public static int ic_heart = 2131230968;
    public static int ic_star = 2131230992;
    public static int ic_bell_s = 2131230954;
    public static int ic_mine = 2131230979;
    public static int ic_comment = 2131230963;
    public static int bg_round_card = 2131230856;
    public static int bg_badge_new = 2131230849;
    public static int bg_feed_shade = 2131230852;
    public static int ic_comment_s = 2131230964;
    public static int ic_star_s = 2131230993;
    public static int ic_heart_s = 2131230969;
    public static int dot_red = 2131230870;
    public static int ic_share_s = 2131230991;
    public static int bg_badge = 2131230848;
    public static int bg_ep = 2131230851;
    public static int bg_glass = 2131230853;
    public static int bg_brand = 2131230850;
    public static int ic_share = 2131230990;
    public static int ic_launcher_bg = 2131230972;
    public static int ic_launcher_fg = 2131230973;
  }

  public static final class color {
    private color() {}

    public static int bg = 2131099681;
    public static int bg2 = 2131099682;
    public static int brand1 = 2131099683;
    public static int brand2 = 2131099684;
    public static int card = 2131099695;
    public static int card2 = 2131099696;
    public static int chip_bg = 2131099701;
    public static int chip_text = 2131099702;
    public static int dim = 2131099741;
    public static int ep_text = 2131099746;
    public static int line = 2131099760;
    public static int muted = 2131100586;
    public static int nav_item = 2131100587;
    public static int on_brand = 2131100590;
    public static int text = 2131100611;
  }

  public static final class id {
    private id() {}

    public static int nav_feed = 2131362208;
    public static int nav_search = 2131362212;
    public static int nav_home = 2131362209;
    public static int nav_library = 2131362210;
    public static int nav_mine = 2131362211;
    public static int go = 2131362085;
    public static int goFav = 2131362086;
    public static int goHistory = 2131362087;
    public static int history = 2131362101;
    public static int hotTabs = 2131362109;
    public static int avatar = 2131361894;
    public static int hotWords = 2131362110;
    public static int container = 2131361944;
    public static int badgeEp = 2131361897;
    public static int cover = 2131361952;
    public static int title = 2131362413;
    public static int meta = 2131362173;
    public static int discover = 2131361978;
    public static int goMessages = 2131362089;
    public static int goSettings = 2131362090;
    public static int moreHistory = 2131362183;
    public static int comment = 2131361940;
    public static int profile = 2131362282;
    public static int poster = 2131362279;
    public static int nickname = 2131362226;
    public static int subtitle = 2131362371;
    public static int coverText = 2131361953;
    public static int actUrge = 2131361850;
    public static int actComment = 2131361846;
    public static int badgeNew = 2131361898;
    public static int watchFull = 2131362451;
    public static int ep = 2131362004;
    public static int epCount = 2131362005;
    public static int progress = 2131362283;
    public static int badgeStatus = 2131361899;
    public static int historyEmpty = 2131362102;
    public static int empty = 2131361998;
    public static int scroll = 2131362310;
    public static int menu = 2131362170;
    public static int page = 2131362260;
    public static int share = 2131362329;
    public static int loading = 2131362142;
    public static int goLiked = 2131362088;
    public static int logo = 2131362143;
    public static int badgeViews = 2131361900;
    public static int actShare = 2131361849;
    public static int bg = 2131361907;
    public static int messageDot = 2131362172;
    public static int actFav = 2131361847;
    public static int more = 2131362182;
    public static int searchBtn = 2131362315;
    public static int actLike = 2131361848;
    public static int clear = 2131361933;
    public static int playerBox = 2131362275;
    public static int back = 2131361896;
    public static int bottomNav = 2131361911;
    public static int accountHint = 2131361845;
    public static int input = 2131362121;
    public static int player = 2131362274;
    public static int acc_code = 2131361808;
    public static int sortChips = 2131362344;
    public static int topBar = 2131362418;
    public static int relatedTitle = 2131362292;
    public static int statusChips = 2131362366;
    public static int pageTitle = 2131362261;
    public static int label = 2131362129;
    public static int tagChips = 2131362376;
    public static int acc_email = 2131361809;
    public static int acc_invite = 2131361810;
    public static int synopsis = 2131362374;
    public static int acc_agree = 2131361807;
    public static int playIcon = 2131362273;
    public static int related = 2131362291;
    public static int results = 2131362294;
    public static int resultsBox = 2131362295;
    public static int resultsEmpty = 2131362296;
    public static int list = 2131362139;
    public static int refresh = 2131362290;
    public static int tip = 2131362412;
    public static int tagScroll = 2131362377;
    public static int episodes = 2131362006;
    public static int big = 2131361908;
    public static int fav = 2131362062;
    public static int hot = 2131362108;
    public static int like = 2131362135;
    public static int posterTitle = 2131362280;
    public static int rail = 2131362287;
    public static int tags = 2131362393;
  }

  public static final class layout {
    private layout() {
    }

    public static int activity_main = 2131558430;
    public static int fragment_mine = 2131558458;
    public static int fragment_list = 2131558457;
    public static int activity_list = 2131558429;
    public static int activity_drama = 2131558428;
    public static int fragment_search = 2131558459;
    public static int item_drama = 2131558463;
    public static int item_feed = 2131558465;
    public static int item_episode = 2131558464;
    public static int item_section = 2131558466;
    public static int item_banner = 2131558462;
  }

  public static final class menu {
    private menu() {}

    public static int bottom_nav = 2131689472;
  }

  public static final class style {
    private style() {}

    public static int Theme_Galnotix = 2131952351;
    public static int Chip_Galnotix = 2131951911;
    public static int FeedRail = 2131951945;
    public static int MineStat = 2131951966;
    public static int SectionTitle = 2131952004;
    public static int Badge = 2131951627;
    public static int BrandButton = 2131951907;
    public static int DramaAction = 2131951912;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;
  }

  public static final class xml {
    private xml() {}
    public static int network_security_config = 2132082694;
    public static int data_extraction_rules = 2132082689;
    public static int backup_rules = 2132082688;
  }

  public static final class string {
    private string() {}

    public static int load_failed = 2131886186;
    public static int see_all = 2131886304;
    public static int search_hint = 2131886299;
    public static int tab_search = 2131886312;
    public static int tab_home = 2131886309;
    public static int tab_feed = 2131886308;
    public static int tab_library = 2131886310;
    public static int app_name = 2131886108;
    public static int tab_mine = 2131886311;
  }
}
