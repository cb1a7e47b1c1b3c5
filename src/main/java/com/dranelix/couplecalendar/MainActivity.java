/*
 * Builds the whole screen in code: a header, a six-week month grid with multi-day bars drawn over
 * it, a list for the selected day and a floating add button, and swaps the other pages into the
 * same host view. Events and holiday names for the 42-day window are fetched on background threads
 * by load() or swipeMonth(), then handed to the UI thread, which stores them and calls draw().
 * draw() rebuilds the grid cells, adds the bars through addOtherBars() and refreshes the day list
 * through drawList(). Edits, deletes and drag reorders send requests through Api and then reload
 * the window. The fields month, selected, events, holidayNames and currentPage are shared by all
 * of these. monthTransitioning stops month changes from overlapping, and editingDialog turns off
 * calendar swipes while the edit dialog is open.
 */
package com.dranelix.couplecalendar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * The visible month and the highlighted day can differ: tapping a grey cell from a
     * neighbouring month moves selected but leaves month unchanged.
     */
    YearMonth month = YearMonth.now();
    LocalDate selected = LocalDate.now();

    /**
     * Holds only the events of the current 42-day window and is replaced as a whole on every
     * successful load.
     */
    ArrayList<Event> events = new ArrayList<Event>();
    GridLayout grid;
    /**
     * calendarContent keeps the calendar body so showPage can attach it again without rebuilding
     * it.
     */
    LinearLayout calendarContent,list,head;
    FrameLayout calendarLayer;
    CalendarOverlay overlay;
    LinearLayout root;
    FrameLayout pageHost;
    TextView monthTitle,dayTitle,pageEyebrow,addButton;

    /**
     * Keys used by showPage and the menu: "calendar", "profile", "travel", "notes" and "album";
     * showPage treats any other value as travel.
     */
    String currentPage = "calendar";
    NativePages.TravelPage currentTravelPage;
    Typeface flower;

    final int pink = Color.rgb(166,79,105), ink=Color.rgb(57,37,44), paper=Color.rgb(255,244,247);
    /**
     * Filled in by the window-insets listener; 0 means no inset has been reported yet, and the
     * padding code then falls back to 24dp at the top and 10dp at the bottom.
     */
    int topInset = 0, bottomInset = 0;
    /**
     * Keyed by the ISO date string that LocalDate.toString() produces, which is the same form
     * every lookup in draw and drawList uses.
     */
    HashMap<String,String> holidayNames = new HashMap<String,String>();

    /**
     * A saved instance state wins over the "selected_date" intent extra, and the extra also moves
     * the visible month to that date. A parse failure keeps whatever was set before it, so a bad
     * month string can still leave a parsed selected date in place.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b); String d=getIntent().getStringExtra("selected_date"); try{ if(b!=null){ selected=LocalDate.parse(b.getString("selected_date",LocalDate.now().toString())); month=YearMonth.parse(b.getString("visible_month",YearMonth.now().toString())); currentPage=b.getString("current_page","calendar"); } else if(d!=null){selected=LocalDate.parse(d);month=YearMonth.from(selected);} }catch(Exception ignored){}
        flower=getResources().getFont(R.font.sejong_geulggot); Notify.channel(this);
        // On Android 13 and later the notification permission has to be granted at runtime, so it
        // is requested here with request code 8.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},8);
        SyncReceiver.schedule(this);
        // build() must run before showPage, because showPage fills pageHost and the header views
        // that build() creates.
        build();
        if(!"calendar".equals(currentPage)) showPage(currentPage);
        // load() runs even when another page was restored, so the calendar data is ready when the
        // user comes back to it.
        load(); checkAppUpdate();
    }
    /**
     * These three keys are the ones onCreate reads back on recreation.
     */
    @Override protected void onSaveInstanceState(Bundle outState){ outState.putString("selected_date",selected.toString()); outState.putString("visible_month",month.toString()); outState.putString("current_page",currentPage); super.onSaveInstanceState(outState); }
    /**
     * Called when the activity is already running and gets a new "selected_date"; setIntent makes
     * getIntent return this newer intent. The method jumps to that date's month on the calendar
     * page; an unparsable date is ignored.
     */
    @Override protected void onNewIntent(Intent intent){ super.onNewIntent(intent); setIntent(intent); String d=intent.getStringExtra("selected_date"); if(d!=null)try{month=YearMonth.from(selected=LocalDate.parse(d));showPage("calendar");load();}catch(Exception ignored){} }
    /**
     * Runs on a worker thread and asks Api for the published version. The dialog appears only when
     * the remote version_code is strictly greater than the installed one, using the long version
     * code on Android 9 and later. A missing download_url is built from version_name, and the
     * dialog is shown through runOnUiThread. Any failure ends the check with no message.
     */
    void checkAppUpdate() { new Thread(() -> { try { JSONObject j = Api.appUpdate(); int remote = j.optInt("version_code"); PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0); if (remote <= (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode)) return; String version = j.optString("version_name"); String notes = j.optString("message", "새로운 수정 사항이 있습니다."); String url = j.optString("download_url", "https://updates.example/static/download/CoupleCalendar-v" + version + ".apk"); runOnUiThread(() -> new AlertDialog.Builder(this).setTitle("앱 업데이트 " + version).setMessage(notes).setNegativeButton("나중에", null).setNeutralButton("웹에서 다운로드", (dialog, which) -> UpdateDownloader.browser(this, url)).setPositiveButton("앱에서 업데이트", (dialog, which) -> downloadUpdate(url, version)).show()); } catch (Exception ignored) {} }).start(); }
    void downloadUpdate(String url, String version) { UpdateDownloader.start(this, url, version); }

    /**
     * Every label in the activity starts from this helper, with the custom font, the ink colour
     * and small dp padding; callers then override size, colour or gravity.
     */
    TextView text(String s,int size){ TextView t=new TextView(this); t.setText(s); t.setTextSize(size); t.setTypeface(flower); t.setIncludeFontPadding(false); t.setTextColor(ink); t.setGravity(Gravity.CENTER_VERTICAL); t.setPadding(dp(8),dp(3),dp(8),dp(3)); return t; }
    /**
     * r is a radius in dp and is cut to an int before conversion, so 12.5 becomes 12dp.
     */
    GradientDrawable bg(int c,float r){GradientDrawable d=new GradientDrawable();d.setColor(c);d.setCornerRadius(dp((int)r));return d;}
    GradientDrawable panel(int c,float r,int stroke){GradientDrawable d=bg(c,r);d.setStroke(dp(1),stroke);return d;}

    void build(){
        // Api is set up before any network call; load() and showPage depend on it.
        Api.init(this);
        // The listener stores the system bar insets in topInset and bottomInset and pads root with
        // them.
        root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(paper); root.setPadding(dp(16),0,dp(16),dp(10)); ViewCompatInsets.apply(this,root);
        head=new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView menu=text("☰",23); menu.setGravity(Gravity.CENTER);
        menu.setBackground(bg(0xfffae8ee,12)); menu.setOnClickListener(v->showMenu());
        head.addView(menu,new LinearLayout.LayoutParams(dp(40),dp(40)));
        LinearLayout title=new LinearLayout(this); title.setOrientation(LinearLayout.VERTICAL);
        pageEyebrow=text("OUR CALENDAR",8); pageEyebrow.setTextColor(pink); pageEyebrow.setTypeface(flower,Typeface.BOLD); title.addView(pageEyebrow,new LinearLayout.LayoutParams(MATCH_PARENT,dp(18)));
        // The span covers index 3 to 4, which is the heart character in the logo string, so only
        // the heart is drawn in the brighter pink.
        TextView logo=text("토리 ♥ 콩이",20); SpannableString ls=new SpannableString("토리 ♥ 콩이"); ls.setSpan(new ForegroundColorSpan(0xffef5d8a),3,4,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); logo.setText(ls); logo.setTypeface(flower,Typeface.BOLD); title.addView(logo,new LinearLayout.LayoutParams(MATCH_PARENT,dp(28)));
        LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,dp(52),1); tp.setMargins(dp(7),0,dp(5),0); head.addView(title,tp);

        LinearLayout dday=new LinearLayout(this); dday.setOrientation(LinearLayout.VERTICAL); dday.setGravity(Gravity.CENTER); dday.setBackground(panel(0xfffff9fb,13,0xffefd9df));
        // The day counter is worked out once, when the header is built.
        TextView b=text("함께한 지  "+coupleDday(),11); b.setGravity(Gravity.CENTER); b.setTypeface(flower,Typeface.BOLD);
        TextView d=text("2026.06.26",8); d.setTextColor(0xff96747e); d.setGravity(Gravity.CENTER);
        dday.addView(b,new LinearLayout.LayoutParams(MATCH_PARENT,dp(24))); dday.addView(d,new LinearLayout.LayoutParams(MATCH_PARENT,dp(18)));
        head.addView(dday,new LinearLayout.LayoutParams(dp(102),dp(44))); root.addView(head,new LinearLayout.LayoutParams(MATCH_PARENT,dp(58)));

        // At 600dp or wider the grid and the day list sit side by side; below that they are
        // stacked, the same threshold compactCalendar() uses.
        boolean wide=getResources().getConfiguration().screenWidthDp>=600;
        LinearLayout body=new LinearLayout(this); body.setOrientation(wide?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL); body.setBaselineAligned(false);
        LinearLayout left=new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL); left.setMinimumWidth(0); left.setPadding(dp(2),0,dp(2),0);
        LinearLayout nav=new LinearLayout(this); nav.setGravity(Gravity.CENTER); TextView p=text("‹",32); TextView n=text("›",32);
        monthTitle=text("",20); monthTitle.setGravity(Gravity.CENTER); p.setOnClickListener(v->swipeMonth(-1)); n.setOnClickListener(v->swipeMonth(1));
        // Tapping the month title jumps back to today's month and date, but not while a swipe
        // animation is running.
        monthTitle.setOnClickListener(v->{if(monthTransitioning)return; month=YearMonth.now(); selected=LocalDate.now(); load();});
        nav.addView(p,new LinearLayout.LayoutParams(dp(48),dp(48))); nav.addView(monthTitle,new LinearLayout.LayoutParams(0,dp(48),1)); nav.addView(n,new LinearLayout.LayoutParams(dp(48),dp(48))); left.addView(nav);

        LinearLayout days=new LinearLayout(this); String[] ds={"일","월","화","수","목","금","토"};
        for(String s:ds){TextView t=text(s,11);t.setGravity(Gravity.CENTER);days.addView(t,new LinearLayout.LayoutParams(0,dp(28),1));} left.addView(days);
        // The grid and the overlay fill the same FrameLayout, so CalendarOverlay is measured at
        // the grid's size and can place bars by dividing its width by 7 and its height by 6.
        calendarLayer=new FrameLayout(this); grid=new GridLayout(this); grid.setColumnCount(7); grid.setRowCount(6); overlay=new CalendarOverlay(); calendarLayer.addView(grid,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); calendarLayer.addView(overlay,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); left.addView(calendarLayer,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));

        LinearLayout right=new LinearLayout(this); right.setOrientation(LinearLayout.VERTICAL); right.setMinimumWidth(0); if(wide)right.setPadding(dp(18),0,0,0);
        dayTitle=text("",18); dayTitle.setTypeface(flower,Typeface.BOLD); right.addView(dayTitle,new LinearLayout.LayoutParams(MATCH_PARENT,dp(46)));
        ScrollView sc=new ScrollView(this); sc.setFillViewport(true); list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); sc.addView(list,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); right.addView(sc,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));

        // Weights give the calendar 1.75 parts to the list's 1 when wide, and 2.55 to 1 when
        // stacked.
        if(wide){body.addView(left,new LinearLayout.LayoutParams(0,MATCH_PARENT,1.75f)); body.addView(right,new LinearLayout.LayoutParams(0,MATCH_PARENT,1));}
        else{body.addView(left,new LinearLayout.LayoutParams(MATCH_PARENT,0,2.55f)); body.addView(right,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));}
        calendarContent=body;
        pageHost=new FrameLayout(this); pageHost.addView(calendarContent,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        addButton=text("＋",29); addButton.setGravity(Gravity.CENTER); addButton.setTextColor(pink); addButton.setBackground(bg(0xffffe1ea,50)); addButton.setElevation(dp(6)); addButton.setOnClickListener(v->edit(null));
        // The add button is added after the content so it draws on top; showPage repeats the same
        // step because removeAllViews detaches it.
        FrameLayout.LayoutParams ap=new FrameLayout.LayoutParams(dp(58),dp(58),Gravity.END|Gravity.BOTTOM); ap.setMargins(0,0,dp(18),dp(18)); pageHost.addView(addButton,ap);
        root.addView(pageHost,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        setContentView(root);
    }

    /**
     * The start day counts as day 1, so n = d + 1. On the start date d = 0 gives "D+1". Before it,
     * the negative d carries its own minus sign: d = -10 gives "D-10".
     */
    String coupleDday(){long d=ChronoUnit.DAYS.between(LocalDate.of(2026,6,26),LocalDate.now());long n=d+1;return n>=1?"D+"+n:"D"+d;}
    void showMenu(){
        LinearLayout side=new LinearLayout(this); side.setOrientation(LinearLayout.VERTICAL); side.setPadding(dp(18),dp(28),dp(18),dp(18)); side.setBackgroundColor(0xfffffbfc);
        LinearLayout brand=new LinearLayout(this); brand.setGravity(Gravity.CENTER_VERTICAL);
        TextView heart=text("♥",26);heart.setTextColor(0xffef5d8a);brand.addView(heart,new LinearLayout.LayoutParams(dp(46),dp(52)));
        LinearLayout bw=new LinearLayout(this);bw.setOrientation(LinearLayout.VERTICAL);TextView t=text("토리와 콩이",19);t.setTypeface(flower,Typeface.BOLD);TextView s=text("우리 둘의 공간",11);s.setTextColor(0xff96747e);bw.addView(t,new LinearLayout.LayoutParams(MATCH_PARENT,dp(30)));bw.addView(s,new LinearLayout.LayoutParams(MATCH_PARENT,dp(22)));brand.addView(bw,new LinearLayout.LayoutParams(0,dp(52),1));side.addView(brand,new LinearLayout.LayoutParams(MATCH_PARENT,dp(72)));

        // The menu width is min(320dp, 38% of the screen) when wide and 82% of the screen
        // otherwise; for example, a 1080px compact screen gives a 885px panel.
        boolean wide=getResources().getConfiguration().screenWidthDp>=600; int screenW=getResources().getDisplayMetrics().widthPixels; int menuW=wide?Math.min(dp(320),(int)(screenW*0.38f)):(int)(screenW*0.82f);
        // The window is created focusable, which lets it take back presses and outside taps and
        // close itself.
        PopupWindow menu=new PopupWindow(side,menuW,MATCH_PARENT,true);
        // Each item is {page key passed to showPage, label, subtitle}.
        String[][] items={{"calendar","🗓️  캘린더","우리의 일정"},{"profile","💞  우리 정보","서로를 더 잘 알아가기"},{"travel","🧳  여행지도","함께 가고 싶은 곳"},{"notes","📝  메모","우리의 생각과 기록"},{"album","📷  우리의 앨범","함께한 순간"}};
        for(String[] item:items){
            // The row whose key equals currentPage gets the tinted background; the others stay
            // transparent.
            LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.VERTICAL);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(16),0,dp(12),0);row.setBackground(bg(item[0].equals(currentPage)?0xffffe8ef:0x00ffffff,13));
            TextView title=text(item[1],16);title.setTypeface(flower,Typeface.BOLD);TextView sub=text(item[2],10);sub.setTextColor(0xff96747e);
            row.addView(title,new LinearLayout.LayoutParams(MATCH_PARENT,dp(31)));row.addView(sub,new LinearLayout.LayoutParams(MATCH_PARENT,dp(23)));
            row.setOnClickListener(v->{menu.dismiss();showPage(item[0]);});LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(MATCH_PARENT,dp(64));rowParams.setMargins(0,dp(4),0,dp(4));side.addView(row,rowParams);}
        // Only packages whose name ends in ".test" get this row. It starts the download straight
        // away, without comparing version codes, and falls back to "최신" when the version name is
        // missing.
        if(getPackageName().endsWith(".test")){ TextView update=text("⬇  업데이트 다운로드 테스트",14); update.setGravity(Gravity.CENTER_VERTICAL); update.setTextColor(pink); update.setBackground(panel(0xfffff5f8,13,0xffefd9df)); update.setOnClickListener(v->{menu.dismiss(); new Thread(()->{try{JSONObject j=Api.appUpdate();String version=j.optString("version_name","최신");String url=j.optString("download_url");runOnUiThread(()->UpdateDownloader.start(this,url,version));}catch(Exception e){runOnUiThread(()->toast("업데이트 정보를 불러오지 못했어요"));}}).start();}); LinearLayout.LayoutParams up=new LinearLayout.LayoutParams(MATCH_PARENT,dp(54));up.setMargins(0,dp(12),0,0);side.addView(update,up); }
        menu.setBackgroundDrawable(bg(0xfffffbfc,0));menu.setElevation(dp(14));menu.setOutsideTouchable(true);menu.showAtLocation(root,Gravity.TOP|Gravity.START,0,0);
    }

    void showPage(String page){
        // Every page switch clears the page references first. This method never assigns
        // currentNotesPage, so after it runs the notes branch of onBackPressed finds null.
        if(pageHost==null)return; currentPage=page;currentTravelPage=null;currentAlbumPage=null;currentNotesPage=null;
        if(head!=null)head.setVisibility(View.VISIBLE);
        // The padding is recomputed with the same fallbacks the insets listener uses, in case a
        // page changed it.
        if(root!=null){int top=topInset>0?topInset:dp(24);int bottom=bottomInset>0?bottomInset:dp(10);root.setPadding(dp(16),top,dp(16),bottom);}
        pageEyebrow.setText("calendar".equals(page)?"OUR CALENDAR":"profile".equals(page)?"ABOUT US":"notes".equals(page)?"OUR NOTES":"album".equals(page)?"OUR ALBUM":"OUR PLACES"); addButton.setVisibility("calendar".equals(page)?View.VISIBLE:View.GONE);
        // Profile, notes, album and travel pages are built fresh on each call, so their state does
        // not carry over. The calendar body is the same object each time, so its grid survives.
        pageHost.removeAllViews(); View v="calendar".equals(page)?calendarContent:"profile".equals(page)?NativePages.profile(this):"notes".equals(page)?SharedPages.notes(this):"album".equals(page)?(currentAlbumPage=new SharedPages.Album(this)).root:(currentTravelPage=new NativePages.TravelPage(this)).view; pageHost.addView(v,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        // The add button is put back only for the calendar; other pages get no add button.
        if("calendar".equals(page)){FrameLayout.LayoutParams ap=new FrameLayout.LayoutParams(dp(58),dp(58),Gravity.END|Gravity.BOTTOM);ap.setMargins(0,0,dp(18),dp(18));pageHost.addView(addButton,ap);}
    }
    SharedPages.Notes currentNotesPage;
    SharedPages.Album currentAlbumPage;

    /**
     * The open page first gets a chance to handle back itself. If it doesn't, any non-calendar
     * page returns to the calendar, and only the calendar page lets the activity close.
     */
    @Override public void onBackPressed(){
        if("notes".equals(currentPage)&&currentNotesPage!=null&&currentNotesPage.handleBack())return;
        if("travel".equals(currentPage)&&currentTravelPage!=null&&currentTravelPage.handleBack())return;
        if("album".equals(currentPage)&&currentAlbumPage!=null&&currentAlbumPage.handleBack())return;
        if(!"calendar".equals(currentPage)){showPage("calendar");return;}
        super.onBackPressed();
    }

    /**
     * The window starts on the Sunday on or before the 1st: getValue() is 1 for Monday to 7 for
     * Sunday, so % 7 maps Sunday to 0. A month starting on a Wednesday (3) therefore begins 3 days
     * earlier, and from..from+41 covers 42 days. If the holiday fetch fails, an empty map is used
     * and events still show. Results are dropped if month changed while the request ran, and alpha
     * and translation are reset in case an animation was cut short.
     */
    void load(){monthTitle.setText(month.format(DateTimeFormatter.ofPattern("yyyy년 M월")));final YearMonth requested=month;final LocalDate f=month.atDay(1);final LocalDate from=f.minusDays(f.getDayOfWeek().getValue()%7);new Thread(()->{try{final ArrayList<Event>r=Api.events(from.toString(),from.plusDays(41).toString());HashMap<String,String>h;try{h=Api.holidayNames(from.toString(),from.plusDays(41).toString());}catch(Exception ignored){h=new HashMap<String,String>();}final HashMap<String,String>holidayMap=h;runOnUiThread(()->{if(!month.equals(requested))return;holidayNames=holidayMap;events=r;calendarLayer.setAlpha(1f);calendarLayer.setTranslationX(0);draw();});}catch(Exception e){runOnUiThread(()->Toast.makeText(this,"일정을 불러오지 못했습니다.",Toast.LENGTH_SHORT).show());}}).start();}
    boolean monthTransitioning=false,trackingSwipe=false;float swipeX,swipeY;
    /**
     * Set while the edit dialog is open so dispatchTouchEvent stops reading horizontal drags
     * inside the form as month swipes.
     */
    boolean editingDialog=false;
    /**
     * Swipes are tracked only for touches that start vertically within the grid's screen bounds;
     * only Y is checked. On release, a move counts as a swipe when |dx| > 70dp and |dx| > 1.35 ×
     * |dy|. At density 2, dx = -200px with dy = 50px passes (200 > 140 and 200 > 67.5) and moves
     * to the next month. The UP event is then consumed, so the cell under the finger gets no
     * click.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent e){if(!editingDialog&&grid!=null&&"calendar".equals(currentPage)){int action=e.getAction();if(action==MotionEvent.ACTION_DOWN){int[]p=new int[2];grid.getLocationOnScreen(p);trackingSwipe=e.getRawY()>=p[1]&&e.getRawY()<=p[1]+grid.getHeight();swipeX=e.getRawX();swipeY=e.getRawY();}else if(e.getAction()==MotionEvent.ACTION_UP&&trackingSwipe){float dx=e.getRawX()-swipeX,dy=e.getRawY()-swipeY;trackingSwipe=false;if(Math.abs(dx)>dp(70)&&Math.abs(dx)>Math.abs(dy)*1.35f){swipeMonth(dx<0?1:-1);return true;}}}return super.dispatchTouchEvent(e);}    void swipeMonth(int direction){
        // Data is fetched before any animation starts. The grid then slides 16% of its width
        // toward the swipe while fading to 0.1 over 120ms, swaps in the new state and redraws,
        // jumps to 18% on the other side and slides back in over 190ms. The day of month is
        // clamped to the target month's length, so the 31st becomes the 28th or 29th in February.
        // The width is at least 180dp so the motion still shows before layout. monthTransitioning
        // is cleared only at the end of the animation or on error.
        if(monthTransitioning)return;monthTransitioning=true;YearMonth target=month.plusMonths(direction);LocalDate targetSelected=target.atDay(Math.min(selected.getDayOfMonth(),target.lengthOfMonth()));LocalDate f=target.atDay(1);LocalDate from=f.minusDays(f.getDayOfWeek().getValue()%7);new Thread(()->{try{ArrayList<Event>loaded=Api.events(from.toString(),from.plusDays(41).toString());HashMap<String,String>h;try{h=Api.holidayNames(from.toString(),from.plusDays(41).toString());}catch(Exception ignored){h=new HashMap<String,String>();}final HashMap<String,String>holidays=h;runOnUiThread(()->{int width=Math.max(calendarLayer.getWidth(),dp(180));calendarLayer.animate().cancel();calendarLayer.animate().translationX(-direction*width*.16f).alpha(.10f).setDuration(120).withEndAction(()->{month=target;selected=targetSelected;events=loaded;holidayNames=holidays;monthTitle.setText(month.format(DateTimeFormatter.ofPattern("yyyy년 M월")));draw();calendarLayer.setTranslationX(direction*width*.18f);calendarLayer.setAlpha(0f);calendarLayer.animate().translationX(0).alpha(1f).setDuration(190).withEndAction(()->monthTransitioning=false).start();}).start();});}catch(Exception e){runOnUiThread(()->{monthTransitioning=false;calendarLayer.animate().cancel();calendarLayer.setAlpha(1f);calendarLayer.setTranslationX(0);Toast.makeText(this,"일정을 불러오지 못했습니다.",Toast.LENGTH_SHORT).show();});}}).start();
    }void toast(String message) {
        // A null message, for example from an exception with no text, is replaced with a generic
        // error string.
        Toast.makeText(this, message == null ? "오류가 발생했어요" : message, Toast.LENGTH_LONG).show();
    }
    boolean compactCalendar() {return getResources().getConfiguration().screenWidthDp < 600;}
    int calendarDayHeadHeight() {return dp(compactCalendar() ? 18 : 21);}
    /**
     * Measures the line height of the custom font at 7sp, the size draw() uses for compact holiday
     * names, with a minimum of 10dp; the overlay uses the same value to keep bars below the
     * holiday line.
     */
    int compactHolidayHeight() {Paint p = new Paint();p.setTypeface(flower);p.setTextSize(7f * getResources().getDisplayMetrics().scaledDensity);Paint.FontMetrics m = p.getFontMetrics();return Math.max(dp(10), (int) Math.ceil(m.descent - m.ascent));}

    /**
     * Each call throws away all cells and overlay children and rebuilds them from events,
     * holidayNames, month and selected.
     */
    void draw(){grid.removeAllViews();overlay.removeAllViews();LocalDate f=month.atDay(1);LocalDate from=f.minusDays(f.getDayOfWeek().getValue()%7);
        // Cell i goes to row i / 7 and column i % 7. The selected day gets a filled, rounded
        // panel; the other cells get only a faint stroke that acts as the grid lines.
        for(int i=0;i<42;i++){LocalDate d=from.plusDays(i);LinearLayout c=new LinearLayout(this);c.setOrientation(LinearLayout.VERTICAL);c.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);c.setPadding(0,0,0,0);c.setBackground(panel(d.equals(selected)?0xffffeaf0:0x00ffffff,d.equals(selected)?10:0,d.equals(selected)?0xffe8a9bb:0x1ad8bbc4));
            FrameLayout cell=new FrameLayout(this); TextView num=text(String.valueOf(d.getDayOfMonth()),12);num.setPadding(0,0,0,0);num.setGravity(Gravity.CENTER);num.setTextColor(d.getMonth()==month.getMonth()?ink:0xffc3b9bd);
            // Holiday red overrides the grey used for days outside the month.
            if(holidayNames.containsKey(d.toString())) num.setTextColor(0xffd92d36);
            cell.addView(num,new FrameLayout.LayoutParams(dp(22),calendarDayHeadHeight(),Gravity.START|Gravity.CENTER_VERTICAL));
            // The heart is shown when any event marked as a date covers this day.
            if(isDateDay(d)){DateHeartView heart=new DateHeartView(this);FrameLayout.LayoutParams hp=new FrameLayout.LayoutParams(dp(14),dp(14),Gravity.START|Gravity.CENTER_VERTICAL);hp.setMargins(dp(20),0,0,0);cell.addView(heart,hp);}
            // The badge shows the first non-"other" event in eventsOn order, which is usually a
            // shift. "other" events are drawn as overlay bars instead.
            Event main=null;for(Event e:eventsOn(d.toString()))if(!"other".equals(e.type)){main=e;break;}
            // Night shifts get white text on their dark colour, and "off" uses 5sp so its longer
            // label fits the 18dp circle. In compact mode the holiday name row takes the height
            // from compactHolidayHeight(), so the overlay's top offset matches it.
            if(main!=null){TextView dot=text(CalendarWidget.shortTitle(main),8);dot.setPadding(dp(1),0,dp(1),0);dot.setGravity(Gravity.CENTER);dot.setSingleLine();dot.setTextColor("night".equals(main.type)?0xffffffff:0xff684756);GradientDrawable circle=bg(colorFor(main),50);circle.setShape(GradientDrawable.OVAL);dot.setBackground(circle);dot.setTextSize("off".equals(main.type)?5:8);FrameLayout.LayoutParams dotParams=new FrameLayout.LayoutParams(dp(18),dp(18),Gravity.END|Gravity.CENTER_VERTICAL);dotParams.setMargins(0,0,dp(2),0);cell.addView(dot,dotParams);}c.addView(cell,new LinearLayout.LayoutParams(MATCH_PARENT,calendarDayHeadHeight()));if(holidayNames.containsKey(d.toString())){TextView hn=text(holidayNames.get(d.toString()),8);hn.setTextColor(0xffd92d36);hn.setPadding(dp(2),0,dp(2),0);hn.setSingleLine();hn.setEllipsize(TextUtils.TruncateAt.END);hn.setContentDescription(holidayNames.get(d.toString()));if(compactCalendar()){hn.setTextSize(7);hn.setGravity(Gravity.TOP|Gravity.START);}c.addView(hn,new LinearLayout.LayoutParams(MATCH_PARENT,compactCalendar()?compactHolidayHeight():dp(17)));
            }c.addView(new View(this),new LinearLayout.LayoutParams(MATCH_PARENT,0,1));c.setOnClickListener(v->{selected=d;draw();drawList();});GridLayout.LayoutParams gp=new GridLayout.LayoutParams();gp.width=0;gp.height=0;gp.columnSpec=GridLayout.spec(i%7,1,1);gp.rowSpec=GridLayout.spec(i/7,1,1);grid.addView(c,gp);}
        // Bars are added only after the grid exists, and drawList() then brings the side list in
        // line with the new selection.
        addOtherBars(from);drawList();}

    /**
     * A linear scan of all events, repeated for each of the 42 cells.
     */
    boolean isDateDay(LocalDate date){String day=date.toString();for(Event event:events)if(event.isDate&&event.on(day))return true;return false;}

    /**
     * Works one week row at a time. Only "other" events whose date range overlaps that week are
     * taken, and events with unparsable dates are skipped. Each event is clamped to the week, so
     * one running from a Saturday into the next Monday becomes a one-day piece in column 6 of that
     * row and a two-day piece starting in column 0 of the next row.
     */
    void addOtherBars(LocalDate from){
        for(int week=0;week<6;week++){LocalDate start=from.plusDays(7L*week),end=start.plusDays(6);ArrayList<Event> weekEvents=new ArrayList<Event>();for(Event e:events)if("other".equals(e.type))try{LocalDate s=LocalDate.parse(e.startDate),en=LocalDate.parse(e.endDate);if(!en.isBefore(start)&&!s.isAfter(end))weekEvents.add(e);}catch(Exception ignored){}
            // The order is sortOrder, then earlier start, then later end (so longer bars claim
            // lanes first), then id. lanes[] holds the last end date placed in each of the two
            // lanes.
            Collections.sort(weekEvents,(a,b)->{int c=Integer.compare(a.sortOrder,b.sortOrder);if(c!=0)return c;c=a.startDate.compareTo(b.startDate);if(c!=0)return c;c=b.endDate.compareTo(a.endDate);return c==0?a.id-b.id:c;});LocalDate[] lanes=new LocalDate[2];int[] hidden=new int[7];
            // A lane is free when it is empty or its last bar ends before this one starts. When
            // both are taken, the event is only counted in hidden[] for every day it covers. For
            // example, three one-day events on the same Tuesday fill lanes 0 and 1, and the third
            // raises hidden[2] to 1.
            for(Event e:weekEvents){LocalDate s=LocalDate.parse(e.startDate),en=LocalDate.parse(e.endDate);if(s.isBefore(start))s=start;if(en.isAfter(end))en=end;int col=(int)ChronoUnit.DAYS.between(start,s),span=(int)ChronoUnit.DAYS.between(s,en)+1;int lane=-1;for(int i=0;i<2;i++)if(lanes[i]==null||lanes[i].isBefore(s)){lane=i;break;}if(lane<0){for(int c=col;c<col+span;c++)hidden[c]++;continue;}lanes[lane]=en;TextView bar=text(e.title,8);bar.setPadding(dp(4),0,dp(4),0);bar.setGravity(Gravity.CENTER);bar.setSingleLine();bar.setEllipsize(TextUtils.TruncateAt.END);bar.setTextColor(0xff684756);bar.setBackground(bg(colorFor(e),5));final LocalDate go=s;bar.setOnClickListener(v->{selected=go;draw();drawList();});bar.setTag(new int[]{week,col,span,lane});overlay.addView(bar,new ViewGroup.LayoutParams(0,dp(14)));}
            // Days with hidden events get a "+N" label tagged with lane 2, which CalendarOverlay
            // places at the bottom of the cell; tapping it selects that day.
            for(int i=0;i<7;i++)if(hidden[i]>0){TextView more=text("+"+hidden[i],8);more.setPadding(0,0,dp(3),0);more.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);more.setTextColor(pink);more.setSingleLine();more.setContentDescription("추가 일정 "+hidden[i]+"개");final LocalDate go=start.plusDays(i);more.setOnClickListener(v->{selected=go;draw();drawList();});more.setTag(new int[]{week,i,1,2});overlay.addView(more,new ViewGroup.LayoutParams(0,dp(11)));}
        }overlay.requestLayout();}

    // Child tags are {week row, start column, day span, lane}; lane 2 is the "+N" overflow counter.
    class CalendarOverlay extends ViewGroup {
        /**
         * Each child's tag must be an int[4] as described above; onMeasure and onLayout cast it
         * without checks.
         */
        CalendarOverlay(){super(MainActivity.this);setClipChildren(false);setClipToPadding(false);}
        /**
         * bottomInset() here is the overlay's own fixed 12dp reserve, not the activity's
         * window-inset field. In regular mode the first lane starts at half the cell height,
         * clamped to 30–39dp and capped at cellH − 12dp − 9dp. At density 2 with cellH = 100px: 50
         * is raised to 60, passes the 78 cap, then is cut by the 58 cap, giving 58px. Lane height
         * splits the remaining space in two, at most 14dp (16dp in compact mode).
         */
        int topInset(int cellH){return compactCalendar()?calendarDayHeadHeight()+compactHolidayHeight()+dp(1):Math.min(Math.min(dp(39),Math.max(dp(30),cellH/2)),Math.max(0,cellH-bottomInset()-dp(9)));}int bottomInset(){return dp(12);}int laneHeight(int cellH){return compactCalendar()?Math.min(dp(16),Math.max(1,(cellH-topInset(cellH)-bottomInset()-dp(1))/2)):Math.min(dp(14),Math.max(dp(4),(cellH-topInset(cellH)-bottomInset()-dp(1))/2));}
        /**
         * Bar width is span × cellW − 2dp, and "+N" labels are 11dp tall. In compact mode each
         * lane's height is reduced to what is left in the row. Label text is scaled down so its
         * line height fits hh − 1dp and never grows past 8sp; for example, hh = 12px with a 20px
         * line gives a factor of 0.55.
         */
        @Override protected void onMeasure(int ws,int hs){int w=MeasureSpec.getSize(ws),h=MeasureSpec.getSize(hs),cellH=Math.round(h/6f),lh=laneHeight(cellH);setMeasuredDimension(w,h);float cellW=w/7f;for(int i=0;i<getChildCount();i++){View c=getChildAt(i);int[]t=(int[])c.getTag();int ww=Math.max(0,Math.round(t[2]*cellW)-dp(2)),hh=t[3]==2?dp(11):lh;if(compactCalendar()&&t[3]!=2){hh=Math.min(lh,Math.max(0,cellH-bottomInset()-dp(1)-topInset(cellH)-t[3]*(dp(1)+lh)));TextView label=(TextView)c;float sp=8f*getResources().getDisplayMetrics().scaledDensity;Paint p=new Paint(label.getPaint());p.setTextSize(sp);Paint.FontMetrics m=p.getFontMetrics();label.setTextSize(TypedValue.COMPLEX_UNIT_PX,sp*Math.min(1f,Math.max(1,hh-dp(1))/(m.descent-m.ascent)));}c.measure(MeasureSpec.makeMeasureSpec(ww,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(hh,MeasureSpec.EXACTLY));}}
        /**
         * Horizontal edges are column fractions inset by 1dp. A bar's top is the lane offset top +
         * lane × (lh + 1dp), and a "+N" label sits 12dp above the row bottom and ends 1dp above
         * it. Compact mode takes the bottom from the measured height computed in onMeasure.
         */
        @Override protected void onLayout(boolean changed,int l,int t,int r,int b){float cellW=getWidth()/7f;float cellHf=getHeight()/6f;int cellH=Math.round(cellHf),top=topInset(cellH),lh=laneHeight(cellH),gap=dp(1);for(int i=0;i<getChildCount();i++){View c=getChildAt(i);int[]tag=(int[])c.getTag();int left=Math.round(tag[1]*cellW)+dp(1),right=Math.round((tag[1]+tag[2])*cellW)-dp(1);int y=Math.round(tag[0]*cellHf)+(tag[3]==2?cellH-bottomInset():top+tag[3]*(lh+gap));int rowBottom=Math.round(tag[0]*cellHf)+cellH;int bottom=tag[3]==2?rowBottom-dp(1):Math.min(y+lh,rowBottom-bottomInset()-dp(1));if(compactCalendar())bottom=y+c.getMeasuredHeight();c.layout(left,y,right,Math.max(y,bottom));}}
    }

    /**
     * Draws the red heart that marks date days inside the 14dp box placed in the cell.
     */
    class DateHeartView extends View {
        Paint fill=new Paint(Paint.ANTI_ALIAS_FLAG),shine=new Paint(Paint.ANTI_ALIAS_FLAG);Path heart=new Path();
        /**
         * Shadow layers on shapes are not drawn by hardware rendering on older Android versions,
         * so this view is forced to a software layer.
         */
        DateHeartView(Context c){super(c);fill.setStyle(Paint.Style.FILL);fill.setColor(0xffed3038);shine.setStyle(Paint.Style.FILL);shine.setColor(0xaaffffff);setLayerType(View.LAYER_TYPE_SOFTWARE,null);}
        /**
         * Every control point is a fraction of the view's width and height, so the heart scales to
         * any box size; the path is rebuilt on each draw.
         */
        @Override protected void onDraw(Canvas c){super.onDraw(c);float w=getWidth(),h=getHeight(),density=getResources().getDisplayMetrics().density;heart.reset();heart.moveTo(w*.50f,h*.91f);heart.cubicTo(w*.39f,h*.78f,w*.08f,h*.57f,w*.12f,h*.30f);heart.cubicTo(w*.15f,h*.07f,w*.42f,h*.05f,w*.51f,h*.29f);heart.cubicTo(w*.62f,h*.05f,w*.89f,h*.10f,w*.88f,h*.35f);heart.cubicTo(w*.87f,h*.58f,w*.62f,h*.78f,w*.50f,h*.91f);
            // The shine is an oval rotated −24° around the upper-left lobe; the shadow is set only
            // around the fill draw.
            fill.setShadowLayer(1.45f*density,0,density*.9f,0x8079141b);c.drawPath(heart,fill);fill.clearShadowLayer();c.save();c.rotate(-24,w*.34f,h*.27f);c.drawOval(w*.25f,h*.19f,w*.43f,h*.31f,shine);c.restore();}
    }

    /**
     * Shift types have fixed colours. Any other type uses its own color string, and an unparsable
     * or missing value falls back to pale yellow.
     */
    int colorFor(Event e){if("off".equals(e.type))return 0xfff3d5de;if("night".equals(e.type))return 0xff172034;if("evening".equals(e.type))return 0xfff0a184;if("morning".equals(e.type))return 0xfff4c45e;try{return Color.parseColor(e.color);}catch(Exception ignored){return 0xfffaf1d6;}}

    /**
     * The day order is sortOrder, then shifts before "other", then start time, then id. An empty
     * start time counts as "99:99", so untimed events come last; zero-padded "HH:mm" strings sort
     * correctly as text.
     */
    ArrayList<Event>eventsOn(String d){ArrayList<Event>r=new ArrayList<>();for(Event e:events)if(e.on(d))r.add(e);Collections.sort(r,(a,b)->{int c=Integer.compare(a.sortOrder,b.sortOrder);if(c!=0)return c;int ao="other".equals(a.type)?1:0,bo="other".equals(b.type)?1:0;if(ao!=bo)return ao-bo;String ac=a.startTime.isEmpty()?"99:99":a.startTime,bc=b.startTime.isEmpty()?"99:99":b.startTime;c=ac.compareTo(bc);return c==0?Integer.compare(a.id,b.id):c;});return r;}
    /**
     * The heading uses the Korean locale so the weekday name comes out in Korean.
     */
    void drawList(){dayTitle.setText(selected.format(DateTimeFormatter.ofPattern("M월 d일 EEEE",Locale.KOREAN)));list.removeAllViews();String day=selected.toString();
        // The holiday name, if any, comes first, followed by one card per event in eventsOn order;
        // a directions link appears only when the event has a location.
        if(holidayNames.containsKey(day)){TextView hn=text(holidayNames.get(day),14);hn.setTextColor(0xffd92d36);list.addView(hn);}for(Event e:eventsOn(day)){LinearLayout item=new LinearLayout(this);item.setOrientation(LinearLayout.VERTICAL);item.setPadding(dp(10),dp(3),dp(7),dp(5));item.setBackground(bg(0xfffffafb,12));LinearLayout head=new LinearLayout(this);head.setGravity(Gravity.CENTER_VERTICAL);TextView t=text(e.title+(e.startTime.isEmpty()?"":"  "+e.startTime),14);t.setPadding(dp(5),0,dp(5),0);head.addView(t,new LinearLayout.LayoutParams(0,dp(36),1));if(!e.location.isEmpty()){TextView go=text("📍 길찾기",11);go.setTextColor(pink);go.setGravity(Gravity.CENTER);go.setOnClickListener(v->openMap(e.location));head.addView(go,new LinearLayout.LayoutParams(dp(68),dp(34)));}item.addView(head);
            // A plan entry with no date is shown on every day of the event; one with a date shows
            // only when that date is the selected day.
            for(int i=0;i<e.datePlan.length();i++){JSONObject p=e.datePlan.optJSONObject(i);if(p==null)continue;String pd=p.optString("date");if(!pd.isEmpty()&&!pd.equals(day))continue;LinearLayout plan=new LinearLayout(this);plan.setGravity(Gravity.CENTER_VERTICAL);plan.setPadding(dp(7),dp(2),dp(4),dp(2));plan.setBackground(panel(0xfffff3f7,9,0xfff1dce3));String time=p.optString("time");TextView pt=text((time.isEmpty()?"시간 미정":time)+"  "+p.optString("title"),12);pt.setPadding(dp(4),0,dp(4),0);plan.addView(pt,new LinearLayout.LayoutParams(0,dp(32),1));String loc=p.optString("location");if(!loc.isEmpty()){TextView go=text("📍",14);go.setGravity(Gravity.CENTER);go.setOnClickListener(v->openMap(loc));plan.addView(go,new LinearLayout.LayoutParams(dp(34),dp(32)));}LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);lp.setMargins(0,dp(2),0,0);item.addView(plan,lp);}
            // A tap opens the editor, and a long press starts a drag that reorders events inside
            // this list.
            item.setOnClickListener(v->edit(e));attachEventDrag(item,e);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);lp.setMargins(0,0,0,dp(4));list.addView(item,lp);}}

    /**
     * Each card is both a drag source and a drop target. The dragged Event travels as the drag's
     * local state, and drops from anything else are refused.
     */
    void attachEventDrag(View item,Event event){
        item.setOnLongClickListener(v->{v.startDragAndDrop(ClipData.newPlainText("calendar-event",String.valueOf(event.id)),new View.DragShadowBuilder(v),event,0);v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);return true;});
        // Accepting ACTION_DRAG_STARTED is what lets this view receive the later enter, exit and
        // drop events. The card shrinks and dims while a drag hovers over it.
        item.setOnDragListener((target,drag)->{Object dragged=drag.getLocalState();if(!(dragged instanceof Event))return false;switch(drag.getAction()){case DragEvent.ACTION_DRAG_STARTED:return true;case DragEvent.ACTION_DRAG_ENTERED:target.animate().scaleX(.98f).scaleY(.98f).alpha(.72f).setDuration(90).start();return true;case DragEvent.ACTION_DRAG_EXITED:target.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(90).start();return true;case DragEvent.ACTION_DROP:target.setScaleX(1f);target.setScaleY(1f);target.setAlpha(1f);reorderEvents((Event)dragged,event);return true;case DragEvent.ACTION_DRAG_ENDED:target.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(90).start();return true;default:return true;}});
    }

    void reorderEvents(Event dragged,Event target){
        // The dragged event is inserted at the target's index after it has been removed, so
        // dragging A onto C in [A, B, C] gives [B, A, C]. sortOrder is renumbered 0..n−1 and the
        // screen is redrawn before the server replies. If the save fails, load() brings back the
        // server's order.
        if(dragged.id==target.id)return;String day=selected.toString();ArrayList<Event>ordered=eventsOn(day);if(!ordered.remove(dragged))return;int to=ordered.indexOf(target);ordered.add(to<0?ordered.size():to,dragged);for(int i=0;i<ordered.size();i++)ordered.get(i).sortOrder=i;draw();
        new Thread(()->{try{Api.reorderEvents(day,ordered);runOnUiThread(()->toast("일정 순서를 저장했어요"));}catch(Exception e){runOnUiThread(()->{toast("순서를 저장하지 못했어요");load();});}}).start();
    }

    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(requestCode==UpdateDownloader.INSTALL_PERMISSION_REQUEST){UpdateDownloader.afterInstallPermission(this);return;}SharedPages.photoResult(this,requestCode,resultCode,data);}void openMap(String query){startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("nmap://search?query="+Uri.encode(query)+"&appname=com.dranelix.couplecalendar")));}
    /**
     * The date is written only for multi-day events, otherwise as an empty string; title and
     * location are trimmed.
     */
    class PlanRow{LinearLayout root;EditText date,time,title,location;JSONObject json(boolean multi)throws Exception{JSONObject o=new JSONObject();o.put("date",multi?date.getText().toString():"");o.put("time",time.getText().toString());o.put("title",title.getText().toString().trim());o.put("location",location.getText().toString().trim());return o;}}
    /**
     * A row of equal-width buttons with one selected index. Without colors it shows text labels
     * with the selected one outlined; with colors each button is a swatch and the selected one
     * shows a check mark.
     */
    class ChoiceStrip extends LinearLayout{String[]names;int[] colors;TextView[] buttons;int selected=0;Runnable onChange;ChoiceStrip(String[] names,int[] colors){super(MainActivity.this);this.names=names;setOrientation(HORIZONTAL);setPadding(dp(3),dp(3),dp(3),dp(3));setBackground(panel(0xfffff5f8,13,0xffefd9df));this.colors=colors;buttons=new TextView[names.length];
        for(int i=0;i<names.length;i++){int index=i;TextView button=text(names[i],14);button.setGravity(Gravity.CENTER);button.setOnClickListener(v->{setSelection(index);if(onChange!=null)onChange.run();});buttons[i]=button;LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,MATCH_PARENT,1);lp.setMargins(dp(2),dp(2),dp(2),dp(2));addView(button,lp);}paint();}
        /**
         * setSelection repaints but does not run onChange; only taps do, so code can preset a
         * value without side effects.
         */
        int getSelectedItemPosition(){return selected;}void setSelection(int index){selected=index;paint();}void paint(){for(int i=0;i<buttons.length;i++){int fill=colors==null?(i==selected?0xffffffff:0x00ffffff):colors[i];buttons[i].setBackground(panel(fill,colors==null?10:18,i==selected?pink:0x00ffffff));buttons[i].setTextColor(colors==null&&i==selected?pink:ink);buttons[i].setText(i==selected&&colors!=null?"✓":names[i]);}}}
    CheckBox check(String s){CheckBox c=new CheckBox(this);c.setText(s);c.setTypeface(flower);c.setTextSize(15);c.setTextColor(ink);c.setPadding(dp(4),dp(7),dp(4),dp(3));return c;}
    ChoiceStrip choice(String[]names,int[]colors){return new ChoiceStrip(names,colors);}
    /**
     * The adapter restyles both the closed view and the dropdown rows with the app font and
     * colour.
     */
    Spinner smallSpinner(String[] items){Spinner s=new Spinner(this);s.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,items){@Override public View getDropDownView(int pos,View v,ViewGroup p){TextView t=(TextView)super.getDropDownView(pos,v,p);t.setTypeface(flower);t.setTextColor(ink);t.setPadding(dp(14),dp(12),dp(14),dp(12));return t;}@Override public View getView(int pos,View v,ViewGroup p){TextView t=(TextView)super.getView(pos,v,p);t.setTypeface(flower);t.setTextColor(ink);t.setPadding(dp(14),0,dp(14),0);return t;}});s.setBackground(panel(0xfffff8fa,12,0xffefd9df));return s;}
    /**
     * No more than 30 plan rows are allowed per event. Date and time cannot take focus, so only
     * the pickers set them. The date field shows only for multi-day events, and a null data object
     * starts the row on the selected day. Delete removes the row from both the layout and rows.
     */
    void addPlanRow(LinearLayout host,ArrayList<PlanRow>rows,JSONObject data,boolean mainRange){if(rows.size()>=30)return;PlanRow row=new PlanRow();row.root=new LinearLayout(this);row.root.setOrientation(LinearLayout.VERTICAL);row.root.setPadding(dp(8),dp(8),dp(8),dp(8));row.root.setBackground(panel(0xfffffbfc,12,0xffefd9df));row.date=input("날짜");row.time=input("시간");row.title=input("예: 점심 식사");row.location=input("📍 장소명 또는 주소 (선택)");row.date.setFocusable(false);row.time.setFocusable(false);row.date.setText(data==null?selected.toString():data.optString("date",selected.toString()));row.time.setText(data==null?"":data.optString("time"));row.title.setText(data==null?"":data.optString("title"));row.location.setText(data==null?"":data.optString("location"));row.date.setVisibility(mainRange?View.VISIBLE:View.GONE);row.date.setOnClickListener(v->pickDate(row.date));row.time.setOnClickListener(v->pickTime(row.time));TextView remove=text("이 항목 삭제",12);remove.setTextColor(pink);remove.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);remove.setOnClickListener(v->{host.removeView(row.root);rows.remove(row);});row.root.addView(row.date);row.root.addView(row.time);row.root.addView(row.title);row.root.addView(row.location);row.root.addView(remove,new LinearLayout.LayoutParams(MATCH_PARENT,dp(34)));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);lp.setMargins(0,dp(5),0,dp(5));host.addView(row.root,lp);rows.add(row);}
    /**
     * An entry without a date is sorted as if it were on the event's start date, and an entry
     * without a time as "99:99", so untimed items go last within their day.
     */
    ArrayList<JSONObject>sortedPlan(Event e){ArrayList<JSONObject>r=new ArrayList<>();for(int i=0;i<e.datePlan.length();i++){JSONObject o=e.datePlan.optJSONObject(i);if(o!=null)r.add(o);}Collections.sort(r,(a,b)->{String ad=a.optString("date"),bd=b.optString("date");ad=ad.isEmpty()?e.startDate:ad;bd=bd.isEmpty()?e.startDate:bd;int c=ad.compareTo(bd);if(c!=0)return c;String at=a.optString("time");at=at.isEmpty()?"99:99":at;String bt=b.optString("time");bt=bt.isEmpty()?"99:99":bt;return at.compareTo(bt);});return r;}

    void edit(Event old){
        LinearLayout f=new LinearLayout(this); f.setOrientation(LinearLayout.VERTICAL); f.setPadding(dp(20),dp(8),dp(20),dp(24));
        // values[] is indexed in the same order as the strip's labels. Index 4, "other", is the
        // only type that shows title, colour, plan, time and place fields.
        String[]values={"morning","evening","night","off","other"}; ChoiceStrip type=choice(new String[]{"D","E","N","OFF","기타"},null); EditText title=input("일정 이름"),ds=input("시작일"),de=input("종료일"),ts=input("시작 시간 (선택)"),te=input("종료 시간 (선택)");
        EditText loc=input("위치 (선택)"),note=input("메모 (선택)");ds.setFocusable(false);de.setFocusable(false);ts.setFocusable(false);te.setFocusable(false);ds.setText(old==null?selected.toString():old.startDate);de.setText(old==null?selected.toString():old.endDate);ds.setOnClickListener(v->pickDate(ds));de.setOnClickListener(v->pickDate(de));ts.setOnClickListener(v->pickTime(ts));te.setOnClickListener(v->pickTime(te));
        // An unknown stored type matches no entry and leaves the strip on index 0.
        if(old!=null){for(int i=0;i<5;i++)if(values[i].equals(old.type))type.setSelection(i);title.setText(old.title);ts.setText(old.startTime);te.setText(old.endTime);loc.setText(old.location);note.setText(old.note);}
        // An event whose start and end differ opens as a date range. Repeating is offered only
        // when creating, because one saved event maps to one request.
        CheckBox range=check("기간 일정"); range.setChecked(old!=null&&!old.startDate.equals(old.endDate)); CheckBox batch=check("반복 일정"); batch.setEnabled(old==null); ChoiceStrip cadence=choice(new String[]{"매일","매주"},null); EditText batchEnd=input("반복 종료일"); batchEnd.setFocusable(false); batchEnd.setText(ds.getText()); batchEnd.setOnClickListener(v->pickDate(batchEnd));
        LinearLayout batchOptions=new LinearLayout(this);batchOptions.setOrientation(LinearLayout.VERTICAL);batchOptions.setBackground(panel(0xfffff5f8,14,0xffefd9df));batchOptions.setPadding(dp(10),dp(6),dp(10),dp(6));batchOptions.addView(cadence,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48)));batchOptions.addView(batchEnd);batchOptions.setVisibility(View.GONE);
        EventColorPicker palette=new EventColorPicker(this,old==null?null:old.color); CheckBox isDate=check("데이트로 표시"); LinearLayout planBox=new LinearLayout(this); planBox.setOrientation(LinearLayout.VERTICAL); ArrayList<PlanRow> rows=new ArrayList<>();
        TextView addPlan=text("＋ 시간별 일정 추가 (선택)",14);addPlan.setGravity(Gravity.CENTER);addPlan.setTextColor(pink);addPlan.setBackground(panel(0xfffff5f8,12,0xffe8cbd4));addPlan.setOnClickListener(v->addPlanRow(planBox,rows,null,range.isChecked()));planBox.setVisibility(View.GONE);
        LinearLayout eventDetails=new LinearLayout(this);eventDetails.setOrientation(LinearLayout.VERTICAL);eventDetails.setClipChildren(false);eventDetails.addView(label("일정 이름"));eventDetails.addView(title);eventDetails.addView(label("일정 색상"));eventDetails.addView(palette,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));eventDetails.addView(isDate);eventDetails.addView(planBox);eventDetails.addView(addPlan,new LinearLayout.LayoutParams(MATCH_PARENT,dp(46)));
        eventDetails.addView(label("시간"));LinearLayout times=new LinearLayout(this);times.setClipChildren(false);times.setClipToPadding(false);times.setGravity(Gravity.TOP);times.setPadding(0,dp(4),0,dp(12));LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,dp(58),1);tp.setMargins(0,0,0,dp(5));times.addView(ts,tp);TextView tt=text("~",18);tt.setGravity(Gravity.CENTER);times.addView(tt,new LinearLayout.LayoutParams(dp(30),dp(58)));LinearLayout.LayoutParams tp2=new LinearLayout.LayoutParams(0,dp(58),1);tp2.setMargins(0,0,0,dp(5));times.addView(te,tp2);eventDetails.addView(times,new LinearLayout.LayoutParams(MATCH_PARENT,dp(74)));eventDetails.addView(loc);eventDetails.addView(note);
        // The one-element arrays let the lambdas change state. batchIds remembers the id created
        // for each date in this dialog, so saving the same day again passes that id instead of
        // null.
        f.addView(label("근무 / 일정 종류"));f.addView(type,new LinearLayout.LayoutParams(MATCH_PARENT,dp(52))); f.addView(range); f.addView(label("날짜")); LinearLayout dates=new LinearLayout(this); dates.setPadding(0,dp(4),0,dp(9)); dates.addView(ds,new LinearLayout.LayoutParams(0,dp(52),1)); TextView tilde=text("~",18); tilde.setGravity(Gravity.CENTER); dates.addView(tilde,new LinearLayout.LayoutParams(dp(30),dp(52))); dates.addView(de,new LinearLayout.LayoutParams(0,dp(52),1)); f.addView(dates); f.addView(batch); f.addView(batchOptions);f.addView(eventDetails); TextView dragHint=text("‹   좌우로 밀면 저장 후 날짜 이동   ›",13); dragHint.setGravity(Gravity.CENTER); dragHint.setBackground(panel(0xfffff3f7,12,0xffe8cbd4)); boolean[] saving={false}; int[] queuedSwipe={0}; HashMap<String,Integer> batchIds=new HashMap<>();
        // For a single day the end date is kept equal to the start date. Turning on a range clears
        // and disables repeating, and plan row dates are shown only for ranges.
        Runnable updateFields=()->{boolean event=type.getSelectedItemPosition()==4;eventDetails.setVisibility(event?View.VISIBLE:View.GONE);boolean multiDay=range.isChecked();de.setVisibility(multiDay?View.VISIBLE:View.GONE);tilde.setVisibility(multiDay?View.VISIBLE:View.GONE);if(!multiDay)de.setText(ds.getText());batch.setEnabled(old==null&&!multiDay);if(multiDay)batch.setChecked(false);batchOptions.setVisibility(batch.isChecked()?View.VISIBLE:View.GONE);for(PlanRow row:rows)row.date.setVisibility(multiDay?View.VISIBLE:View.GONE);};
        // Checking the date box shows the plan section and fills an empty title with a default
        // date title.
        type.onChange=updateFields;range.setOnCheckedChangeListener((b,v)->updateFields.run());batch.setOnCheckedChangeListener((b,v)->updateFields.run());isDate.setOnCheckedChangeListener((b,v)->{planBox.setVisibility(v?View.VISIBLE:View.GONE);addPlan.setVisibility(v?View.VISIBLE:View.GONE);if(v&&title.getText().toString().trim().isEmpty())title.setText("💕 데이트");});addPlan.setVisibility(View.GONE);
        // Plan rows are restored in sortedPlan order before updateFields runs, so their date
        // fields get the right visibility.
        if(old!=null&&(old.isDate||old.datePlan.length()>0)){isDate.setChecked(true);planBox.removeAllViews();rows.clear();for(JSONObject row:sortedPlan(old))addPlanRow(planBox,rows,row,range.isChecked());}updateFields.run();
        // The swipe strip goes on top of the form only for new events. The positive and neutral
        // buttons are given null listeners here and real ones in onShow, so a failed validation
        // does not close the dialog.
        if(old==null)f.addView(dragHint,0,new LinearLayout.LayoutParams(MATCH_PARENT,dp(52)));View editContent=AdaptiveForms.event(this,f,eventDetails);AlertDialog.Builder b=new AlertDialog.Builder(this).setTitle(old==null?"일정 추가":"일정 수정").setView(editContent).setNegativeButton("취소",null).setPositiveButton("저장",null); if(old!=null)b.setNeutralButton("삭제",null);
        // editingDialog stays true until the dialog is dismissed, for any reason.
        AlertDialog dialog=b.create();editingDialog=true;dialog.setOnDismissListener(d->editingDialog=false);dialog.setOnShowListener(di->{
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(flower);dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(flower);dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(pink);dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xff96747e);if(old!=null){dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTypeface(flower);dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(0xffc0395a);dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v->{dialog.dismiss();confirmDelete(old);});}
            // queuedSwipe is read and cleared at once, so a plain tap on Save never moves on to
            // another day. Quick swipe-save is refused for ranges and repeats, and an end date
            // before the start date stops the save.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{if(saving[0])return;int swipe=queuedSwipe[0];queuedSwipe[0]=0;try{if(swipe!=0&&(range.isChecked()||batch.isChecked())){toast("연속 저장은 하루 일정에서 사용할 수 있어요");return;}LocalDate sd=LocalDate.parse(ds.getText().toString());LocalDate ed=range.isChecked()?LocalDate.parse(de.getText().toString()):sd;if(ed.isBefore(sd)){toast("종료일은 시작일보다 빠를 수 없어요");return;}
                // The title is sent only for "other" events. The plan is sent only for "other"
                // events marked as a date, and rows with an empty title are left out.
                String ty=values[type.getSelectedItemPosition()];JSONArray plan=new JSONArray();if("other".equals(ty)&&isDate.isChecked()){for(PlanRow row:rows){JSONObject item=row.json(range.isChecked());if(!item.optString("title").isEmpty())plan.put(item);}}JSONObject body=new JSONObject();body.put("event_type",ty);body.put("start_date",sd.toString());body.put("end_date",ed.toString());body.put("title","other".equals(ty)?title.getText().toString():"");body.put("start_time",ts.getText().toString());body.put("end_time",te.getText().toString());body.put("location",loc.getText().toString());body.put("note",note.getText().toString());body.put("color",palette.getSelectedColor());body.put("date_plan",plan);body.put("is_date","other".equals(ty)&&isDate.isChecked());
                // Repeat dates step by 1 or 7 days up to and including the end date, with at most
                // 500 entries; weekly from a Monday to the Monday three weeks later gives 4 dates.
                ArrayList<LocalDate> saveDates=new ArrayList<>();if(old==null&&batch.isChecked()){LocalDate until=LocalDate.parse(batchEnd.getText().toString());if(until.isBefore(sd)){toast("반복 종료일을 시작일 이후로 선택해 주세요");return;}int step=cadence.getSelectedItemPosition()==1?7:1;for(LocalDate cursor=sd;!cursor.isAfter(until)&&saveDates.size()<500;cursor=cursor.plusDays(step))saveDates.add(cursor);}else saveDates.add(sd);
                // Save, Cancel and back-dismissal are locked until the request thread reports
                // back.
                saving[0]=true;dialog.setCancelable(false);dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);dragHint.setText("저장 중…");
                // Each date gets its own copy of body, made through a JSON string, and repeat
                // copies have their start and end replaced. Saves run one after another, and the
                // last result feeds the notification. After a swipe-save the form stays open,
                // moves one day forward or back, clears the note and follows with selected and
                // month; otherwise the dialog closes. Either way the month reloads and the widget
                // refreshes.
                new Thread(()->{try{Event last=null;for(LocalDate d:saveDates){JSONObject payload=new JSONObject(body.toString());if(saveDates.size()>1){payload.put("start_date",d.toString());payload.put("end_date",d.toString());}last=Api.save(old==null?batchIds.get(d.toString()):Integer.valueOf(old.id),payload);}final Event saved=last;runOnUiThread(()->{saving[0]=false;dialog.setCancelable(true);dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);if(old==null&&saveDates.size()==1)batchIds.put(sd.toString(),saved.id);if(swipe!=0&&dialog.isShowing()){LocalDate nd=sd.plusDays(swipe);ds.setText(nd.toString());de.setText(nd.toString());batchEnd.setText(nd.toString());for(PlanRow planRow:rows)planRow.date.setText(nd.toString());note.setText("");selected=nd;month=YearMonth.from(nd);dragHint.setText("‹  "+nd+" · 저장 후 날짜 이동  ›");f.setTranslationX(swipe*dp(24));f.animate().translationX(0).setDuration(160).start();toast(sd+" 저장 완료");}else dialog.dismiss();Notify.show(this,old==null?"일정이 추가됐어요":"일정이 변경됐어요",old==null?Notify.addedText(saved):Notify.changedText(old,saved));load();CalendarWidget.refresh(this);});
                }catch(Exception e){runOnUiThread(()->{saving[0]=false;dialog.setCancelable(true);dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);dragHint.setText("저장 실패 · 다시 밀어 재시도");toast(e.getMessage());});}}).start();}catch(Exception e){toast("입력한 날짜와 내용을 확인해 주세요");}});});
        // The parent is told not to intercept, so the scroll view cannot take the drag. A release
        // more than 50dp sideways and more than 1.4 × the vertical move queues a direction and
        // clicks Save: a left swipe moves to the next day, a right swipe to the previous one.
        final float[] touch={0f,0f};dragHint.setOnTouchListener((v,event)->{if(event.getActionMasked()==MotionEvent.ACTION_DOWN){touch[0]=event.getX();touch[1]=event.getY();v.getParent().requestDisallowInterceptTouchEvent(true);return true;}if(event.getActionMasked()==MotionEvent.ACTION_CANCEL){v.getParent().requestDisallowInterceptTouchEvent(false);return true;}if(event.getActionMasked()==MotionEvent.ACTION_UP){float dx=event.getX()-touch[0],dy=event.getY()-touch[1];v.getParent().requestDisallowInterceptTouchEvent(false);if(!saving[0]&&Math.abs(dx)>dp(50)&&Math.abs(dx)>Math.abs(dy)*1.4f){queuedSwipe[0]=dx<0?1:-1;dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();}}return true;});
        // The background and size are set after show(), once the dialog window exists.
        dialog.show();dialog.getWindow().setBackgroundDrawable(panel(0xfffffbfc,22,0x00ffffff));AdaptiveForms.size(this,dialog);}

    TextView label(String s){TextView t=text(s,13);t.setTextColor(pink);t.setPadding(dp(4),dp(14),dp(4),dp(5));return t;}
    /**
     * DatePickerDialog counts months from 0, hence the −1 going in and the +1 coming out; text
     * that cannot be parsed opens on the selected day.
     */
    void pickDate(EditText target){LocalDate d;try{d=LocalDate.parse(target.getText().toString());}catch(Exception e){d=selected;}new DatePickerDialog(this,(v,y,m,day)->target.setText(LocalDate.of(y,m+1,day).toString()),d.getYear(),d.getMonthValue()-1,d.getDayOfMonth()).show();}
    /**
     * The result is always written as zero-padded 24-hour "HH:mm", the form eventsOn and
     * sortedPlan compare as text; when the field is empty the picker opens at the current minute.
     */
    void pickTime(EditText target){LocalTime t;try{t=LocalTime.parse(target.getText().toString());}catch(Exception e){t=LocalTime.now().withSecond(0).withNano(0);}new TimePickerDialog(this,(v,h,min)->target.setText(String.format(Locale.KOREAN,"%02d:%02d",h,min)),t.getHour(),t.getMinute(),true).show();}
    EditText input(String h){EditText e=new EditText(this);e.setHint(h);e.setSingleLine();e.setTypeface(flower);e.setIncludeFontPadding(true);e.setGravity(Gravity.CENTER_VERTICAL);e.setTextSize(14);e.setTextColor(ink);e.setHintTextColor(0xffad929a);e.setBackground(panel(0xfffff8fa,12,0xffefd9df));e.setPadding(dp(14),0,dp(14),0);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,dp(56));p.setMargins(0,dp(5),0,dp(5));e.setLayoutParams(p);return e;}
    /**
     * Only the "삭제" button in the confirmation sends the delete; on success it notifies, reloads
     * and refreshes the widget, and on failure it shows the error message.
     */
    void confirmDelete(Event e){new AlertDialog.Builder(this).setMessage(e.title+" 일정을 삭제할까요?").setNegativeButton("취소",null).setPositiveButton("삭제",(d,w)->new Thread(()->{try{Api.delete(e.id);runOnUiThread(()->{Notify.show(this,"일정이 삭제됐어요",e.title);load();CalendarWidget.refresh(this);});}catch(Exception x){runOnUiThread(()->toast(x.getMessage()));}}).start()).show();}
    /**
     * Rounds to the nearest pixel, so at density 2.75, dp(16) gives 44.
     */
    int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    /**
     * The one-argument overload only puts the raw top and bottom insets into the padding, keeping
     * the left and right padding and storing nothing.
     */
    static class ViewCompatInsets{ static void apply(final View root){root.setOnApplyWindowInsetsListener((v,i)->{v.setPadding(v.getPaddingLeft(),i.getSystemWindowInsetTop(),v.getPaddingRight(),i.getSystemWindowInsetBottom());return i;});}
        /**
         * This overload stores the insets on the activity, applies the same fallbacks and 16dp
         * sides that showPage uses, and lets an open travel page update its own layout.
         */
        static void apply(final MainActivity a,final View root){root.setOnApplyWindowInsetsListener((v,i)->{a.topInset=i.getSystemWindowInsetTop();a.bottomInset=i.getSystemWindowInsetBottom();int top=a.topInset>0?a.topInset:a.dp(24),bottom=a.bottomInset>0?a.bottomInset:a.dp(10);v.setPadding(a.dp(16),top,a.dp(16),bottom);if(a.currentTravelPage!=null)a.currentTravelPage.updateInsets();return i;});}}
}
