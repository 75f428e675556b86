/*
 * Single-activity TV client that builds its whole interface in code, fetches match and channel
 * lists through ApiClient on a background pool, and shows them as focusable cards in a four-column
 * grid. Picking a card opens a full-screen overlay that fetches that channel's stream servers and
 * plays them as HLS with ExoPlayer, moving to the next untried server whenever playback fails.
 * Network work always runs on the io pool and hands results back through the main Handler, which
 * also carries delayed focus moves and the auto-hide of the player controls. The overlay views and
 * the player exist only between openChannel and closePlayer, so many methods test playerOverlay or
 * a view for null to learn whether playback is open.
 */
package dev.evrerix.sportstv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Prefix joined to server URLs that come back as root-relative paths starting with "/", so
     * they become absolute before the http(s) check in openChannel; the sportstv.site system
     * property sets another host.
     */
    private static final String SITE = System.getProperty("sportstv.site", "https://tv-streams.example");
    /**
     * Colour constants are packed ARGB ints passed straight to setBackgroundColor, setTextColor
     * and panelBg; BG fills the root, PANEL and PANEL_2 are card fills, RED_LIGHT marks focus
     * strokes and category labels.
     */
    private static final int BG = Color.rgb(8, 9, 13);
    private static final int PANEL = Color.rgb(19, 21, 28);
    private static final int PANEL_2 = Color.rgb(25, 28, 37);
    private static final int BORDER = Color.rgb(52, 58, 70);
    private static final int TEXT = Color.rgb(245, 246, 249);
    private static final int MUTED = Color.rgb(158, 168, 184);
    private static final int RED = Color.rgb(214, 31, 59);
    private static final int RED_LIGHT = Color.rgb(244, 62, 89);

    /**
     * Bound to the main looper: every io task posts its UI work through it, and it also holds the
     * delayed focus requests, delayed server switches and the controls hide timer, all dropped in
     * onDestroy.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Five threads shared by list loads, server fetches and every logo download, so a page of many
     * logos queues behind itself; shut down with shutdownNow in onDestroy.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(5);
    /**
     * Decoded bitmaps keyed by URL string; concurrent because io threads write it while the main
     * thread reads it, and entries are never removed.
     */
    private final Map<String, Bitmap> imageCache = new ConcurrentHashMap<>();
    /**
     * Servers for the open channel in API order after URL filtering; only written inside
     * main-thread code, so the listener and key handlers can read it without locking.
     */
    private final List<Server> servers = new ArrayList<>();
    // Indices of servers already tried in the current playback attempt
    private final Set<Integer> failedServers = new HashSet<>();

    /**
     * Used only from io threads; its calls may throw, and callers turn any exception into an
     * on-screen error.
     */
    private ApiClient api;
    private FrameLayout root;
    private ScrollView scroll;
    private GridLayout grid;
    private TextView status;
    private TextView tabMatches;
    private TextView tabChannels;
    private TextView pageTitle;
    private TextView pageSubtitle;

    /**
     * Overlay fields are created by buildPlayerOverlay and set back to null by closePlayer; a null
     * playerOverlay is the signal that no player is open.
     */
    private FrameLayout playerOverlay;
    private FrameLayout controlsLayer;
    private LinearLayout serverDrawer;
    private PlayerView playerView;
    private ExoPlayer player;
    private TextView playerTitle;
    private TextView playerStatus;
    private TextView playPause;
    private TextView fitButton;
    private TextView serversButton;

    /**
     * Index into servers of the server last handed to the player, -1 when none; tryNextServer
     * walks forward from it and rebuildServerDrawer puts a check mark on it.
     */
    private int serverIndex = -1;
    /**
     * Flipped by toggleFit; closePlayer leaves it as it is.
     */
    private boolean zoomVideo = false;
    /**
     * Logical state of the controls, set false at the start of the fade in hideControls, so the
     * fade's end action can tell whether showControls ran in the meantime.
     */
    private boolean controlsVisible = false;
    private String currentTitle = "";
    /**
     * Card that last took focus in the grid or was clicked; closePlayer gives focus back to it so
     * D-pad navigation resumes where it left off.
     */
    private View lastFocused;
    /**
     * One shared Runnable instance, so removeCallbacks can cancel a pending hide before a new one
     * is posted.
     */
    private final Runnable hideControlsRunnable = this::hideControls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new ApiClient(this);
        buildUi();
        enterImmersive();
        loadMatches();
    }

    /**
     * The page stacks a header (logo, tabs, refresh), a title row with a status pill, and a scroll
     * view holding the card grid; the RTL header and title row put their first child at the
     * right-hand edge.
     */
    private void buildUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        setContentView(root);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(34), dp(20), dp(34), dp(20));
        root.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        page.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(78)));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.evrerix_sports_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        header.addView(logo, new LinearLayout.LayoutParams(dp(190), dp(66)));

        View spacer = new View(this);
        // Zero width with weight 1 takes all free space, pushing the tabs and refresh to the far
        // side from the logo.
        header.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));

        tabMatches = navButton("المباريات");
        tabChannels = navButton("القنوات الرياضية");
        header.addView(tabMatches, new LinearLayout.LayoutParams(dp(170), dp(50)));
        LinearLayout.LayoutParams channelLp = new LinearLayout.LayoutParams(dp(210), dp(50));
        channelLp.setMarginStart(dp(10));
        header.addView(tabChannels, channelLp);

        TextView refresh = navButton("↻ تحديث");
        LinearLayout.LayoutParams refreshLp = new LinearLayout.LayoutParams(dp(120), dp(50));
        refreshLp.setMarginStart(dp(18));
        header.addView(refresh, refreshLp);

        tabMatches.setOnClickListener(v -> loadMatches());
        tabChannels.setOnClickListener(v -> loadChannels());
        // Refresh reloads whichever tab is selected; the selected flag set by setSelectedTab is
        // the only record of the current page.
        refresh.setOnClickListener(v -> {
            if (tabChannels.isSelected()) loadChannels();
            else loadMatches();
        });

        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        page.addView(titleRow, new LinearLayout.LayoutParams(MATCH_PARENT, dp(70)));

        LinearLayout titleBox = new LinearLayout(this);
        titleBox.setOrientation(LinearLayout.VERTICAL);
        titleBox.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Weight 1 on zero width gives the title box every pixel left after the fixed 190dp status
        // pill.
        titleRow.addView(titleBox, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));

        pageTitle = text("مباريات اليوم", 26, TEXT, true);
        pageTitle.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        titleBox.addView(pageTitle, new LinearLayout.LayoutParams(MATCH_PARENT, dp(39)));
        pageSubtitle = text("جدول اليوم والقنوات المرتبطة", 13, MUTED, false);
        pageSubtitle.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        titleBox.addView(pageSubtitle, new LinearLayout.LayoutParams(MATCH_PARENT, dp(28)));

        status = text("", 12, MUTED, true);
        status.setGravity(Gravity.CENTER);
        status.setBackground(panelBg(Color.rgb(16, 18, 24), BORDER, 14));
        titleRow.addView(status, new LinearLayout.LayoutParams(dp(190), dp(40)));

        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setPadding(0, dp(8), 0, dp(16));
        // Height 0 with weight 1 lets the scroll view fill all vertical space below the 78dp
        // header and 70dp title row.
        page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        grid = new GridLayout(this);
        // Four columns: cards fill one cell each, while the loading and error rows span all four.
        grid.setColumnCount(4);
        grid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        grid.setUseDefaultMargins(false);
        scroll.addView(grid, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Marks a tab from the start so the refresh button has a defined branch even before any
        // load finishes.
        setSelectedTab(tabMatches);
    }

    /**
     * Shared style for the header buttons; focusable so the D-pad can reach them, with a
     * background that swaps on focus or press through focusBg.
     */
    private TextView navButton(String label) {
        TextView b = text(label, 14, TEXT, true);
        b.setGravity(Gravity.CENTER);
        b.setFocusable(true);
        b.setClickable(true);
        b.setBackground(focusBg(Color.rgb(17, 19, 26), Color.rgb(40, 19, 26), BORDER, RED_LIGHT, 13));
        attachFocusAnimation(b);
        return b;
    }

    /**
     * The selected flag drives the refresh branch; the selected tab gets white text and the other
     * the muted colour.
     */
    private void setSelectedTab(TextView selected) {
        tabMatches.setSelected(selected == tabMatches);
        tabChannels.setSelected(selected == tabChannels);
        tabMatches.setTextColor(selected == tabMatches ? Color.WHITE : MUTED);
        tabChannels.setTextColor(selected == tabChannels ? Color.WHITE : MUTED);
    }

    /**
     * Updates the header, shows a placeholder, then fetches on io; array entries that aren't JSON
     * objects are dropped, and any exception, including one thrown by api, ends as an error row;
     * a result that arrives after the other tab was chosen is dropped.
     */
    private void loadMatches() {
        setSelectedTab(tabMatches);
        pageTitle.setText("مباريات اليوم");
        pageSubtitle.setText("النتائج والقنوات المرتبطة بالمباريات");
        showLoading("جاري تحميل المباريات");
        io.execute(() -> {
            try {
                JSONArray raw = api.matches();
                List<JSONObject> list = new ArrayList<>();
                for (int i = 0; i < raw.length(); i++) {
                    JSONObject o = raw.optJSONObject(i);
                    if (o != null) list.add(o);
                }
                main.post(() -> { if (tabMatches.isSelected()) renderMatches(list); });
            } catch (Exception e) {
                main.post(() -> { if (tabMatches.isSelected()) showError("تعذر تحميل المباريات"); });
            }
        });
    }

    private void loadChannels() {
        setSelectedTab(tabChannels);
        pageTitle.setText("القنوات الرياضية");
        pageSubtitle.setText("قنوات رياضية مفحوصة ومهيأة للتلفزيون");
        showLoading("جاري تحميل القنوات");
        io.execute(() -> {
            try {
                JSONArray raw = api.channels();
                List<JSONObject> list = new ArrayList<>();
                for (int i = 0; i < raw.length(); i++) {
                    JSONObject o = raw.optJSONObject(i);
                    if (o != null) list.add(o);
                }
                // PRIMARY strength makes the Arabic collator ignore secondary differences such as
                // diacritics, and comparing cleanName keys folds further letter variants, so
                // related names sort together; the sort runs off the main thread before rendering.
                Collator collator = Collator.getInstance(new Locale("ar"));
                collator.setStrength(Collator.PRIMARY);
                Collections.sort(list, (a, b) -> collator.compare(
                        cleanName(a.optString("name", "")),
                        cleanName(b.optString("name", ""))));
                main.post(() -> { if (tabChannels.isSelected()) renderChannels(list); });
            } catch (Exception e) {
                main.post(() -> { if (tabChannels.isSelected()) showError("تعذر تحميل القنوات"); });
            }
        });
    }

    /**
     * Clears the grid and adds one 180dp row spanning all columns, mirroring the message in the
     * status pill.
     */
    private void showLoading(String message) {
        grid.removeAllViews();
        status.setText(message);
        TextView loading = text(message, 18, MUTED, true);
        loading.setGravity(Gravity.CENTER);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        // spec(0, 4) starts at column 0 and spans four columns, so the row takes the full grid
        // width.
        lp.columnSpec = GridLayout.spec(0, 4);
        lp.width = MATCH_PARENT;
        lp.height = dp(180);
        grid.addView(loading, lp);
    }

    /**
     * Used both for failures and for empty results; the status pill always shows the same
     * connection text, replacing any count already written.
     */
    private void showError(String message) {
        grid.removeAllViews();
        status.setText("تعذر الاتصال");
        // The message gets a second line asking the user to press refresh.
        TextView error = text(message + "\nاضغط تحديث للمحاولة \u0645\u062c\u062f\u062f\u0627\u064b", 17, Color.rgb(255, 142, 155), true);
        error.setGravity(Gravity.CENTER);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.columnSpec = GridLayout.spec(0, 4);
        lp.width = MATCH_PARENT;
        lp.height = dp(200);
        grid.addView(error, lp);
    }

    private void renderChannels(List<JSONObject> channels) {
        grid.removeAllViews();
        // The count is written before the empty check; for an empty list showError overwrites it
        // right away.
        status.setText(channels.size() + " قناة");
        if (channels.isEmpty()) {
            showError("لا توجد قنوات متاحة \u062d\u0627\u0644\u064a\u0627\u064b");
            return;
        }
        // Card width is a quarter of the screen after removing 110dp, but never under 250dp; at
        // 1920px wide and density 1.5, dp(110)=165 and (1920-165)/4=438 beats dp(250)=375, so the
        // card is 438px.
        int cardWidth = Math.max(dp(250), (getResources().getDisplayMetrics().widthPixels - dp(110)) / 4);
        for (JSONObject channel : channels) {
            LinearLayout card = baseCard(cardWidth, dp(218));
            // Copied into locals because the click lambda needs effectively final values.
            String id = channel.optString("id", "");
            String name = channel.optString("name", "قناة رياضية");
            String category = channel.optString("category", "رياضة");

            ImageView logo = new ImageView(this);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setPadding(dp(10), dp(8), dp(10), dp(8));
            card.addView(logo, new LinearLayout.LayoutParams(MATCH_PARENT, dp(88)));
            // An empty logo URL makes loadImage show the bundled logo instead of downloading.
            loadImage(logo, channel.optString("logo", ""));

            TextView badge = text(category, 11, RED_LIGHT, true);
            badge.setGravity(Gravity.CENTER);
            card.addView(badge, new LinearLayout.LayoutParams(MATCH_PARENT, dp(26)));

            TextView title = text(name, 15, TEXT, true);
            title.setGravity(Gravity.CENTER);
            title.setMaxLines(2);
            card.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, dp(58)));

            TextView live = text("●  مباشر", 11, Color.rgb(255, 140, 150), true);
            live.setGravity(Gravity.CENTER);
            card.addView(live, new LinearLayout.LayoutParams(MATCH_PARENT, dp(28)));

            card.setOnClickListener(v -> {
                lastFocused = v;
                openChannel(id, name);
            });
            addCard(card);
        }
        // The 80ms delay lets the grid attach and lay out the new cards before the first one takes
        // focus, so the D-pad starts from the top of the list.
        main.postDelayed(() -> {
            if (grid.getChildCount() > 0) grid.getChildAt(0).requestFocus();
        }, 80);
    }

    private void renderMatches(List<JSONObject> matches) {
        grid.removeAllViews();
        status.setText(matches.size() + " مباراة");
        if (matches.isEmpty()) {
            showError("لا توجد مباريات اليوم");
            return;
        }
        int cardWidth = Math.max(dp(280), (getResources().getDisplayMetrics().widthPixels - dp(110)) / 4);
        for (JSONObject match : matches) {
            LinearLayout card = baseCard(cardWidth, dp(235));
            String home = match.optString("firstTeam", "الفريق الأول");
            // The "secondtTeam" key is read first and "secondTeam" only when it is missing; the
            // away logo reads only "secondtTeamImage", while the away score tries
            // "secondTeamScore" before "secondtTeamScore".
            String away = match.optString("secondtTeam", match.optString("secondTeam", "الفريق الثاني"));
            String homeLogo = match.optString("firstTeamImage", "");
            String awayLogo = match.optString("secondtTeamImage", "");
            String homeScore = match.optString("firstTeamScore", "-");
            String awayScore = match.optString("secondTeamScore", match.optString("secondtTeamScore", "-"));
            // A blank or missing topic is replaced by the default label, so the header line is
            // never empty.
            String competition = match.optString("topic", "").trim();
            if (competition.isEmpty()) competition = "مباراة اليوم";
            // cleanTime strips brackets and the zone word, and yields a dash when nothing is left.
            String time = cleanTime(match.optString("date", ""));
            String channelId = match.optString("channel", "");

            TextView comp = text(competition, 11, RED_LIGHT, true);
            comp.setGravity(Gravity.CENTER);
            comp.setMaxLines(1);
            card.addView(comp, new LinearLayout.LayoutParams(MATCH_PARENT, dp(28)));

            LinearLayout teams = new LinearLayout(this);
            teams.setOrientation(LinearLayout.HORIZONTAL);
            teams.setGravity(Gravity.CENTER);
            // LTR is forced so the away team sits on the left and the home team on the right
            // whatever the locale; the score row is also LTR, so each score sits on its team's
            // side of the colon.
            teams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            card.addView(teams, new LinearLayout.LayoutParams(MATCH_PARENT, dp(142)));

            teams.addView(teamBox(away, awayLogo), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));

            LinearLayout scoreBox = new LinearLayout(this);
            scoreBox.setOrientation(LinearLayout.VERTICAL);
            scoreBox.setGravity(Gravity.CENTER);
            teams.addView(scoreBox, new LinearLayout.LayoutParams(dp(95), MATCH_PARENT));
            LinearLayout scoreRow = new LinearLayout(this);
            scoreRow.setOrientation(LinearLayout.HORIZONTAL);
            scoreRow.setGravity(Gravity.CENTER);
            scoreRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            scoreRow.addView(text(awayScore, 19, TEXT, true), new LinearLayout.LayoutParams(dp(30), dp(34)));
            TextView colon = text(":", 18, MUTED, true);
            colon.setGravity(Gravity.CENTER);
            scoreRow.addView(colon, new LinearLayout.LayoutParams(dp(18), dp(34)));
            scoreRow.addView(text(homeScore, 19, TEXT, true), new LinearLayout.LayoutParams(dp(30), dp(34)));
            // Centres every text in the score row, including both scores, which text() leaves at
            // default gravity.
            for (int i = 0; i < scoreRow.getChildCount(); i++) {
                View child = scoreRow.getChildAt(i);
                if (child instanceof TextView) ((TextView) child).setGravity(Gravity.CENTER);
            }
            scoreBox.addView(scoreRow, new LinearLayout.LayoutParams(MATCH_PARENT, dp(40)));
            TextView timeText = text(time, 12, MUTED, true);
            timeText.setGravity(Gravity.CENTER);
            scoreBox.addView(timeText, new LinearLayout.LayoutParams(MATCH_PARENT, dp(32)));

            teams.addView(teamBox(home, homeLogo), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));

            // Label, text colour and background all depend on whether the match carries a channel
            // id.
            TextView action = text(channelId.isEmpty() ? "البث غير متوفر" : "▶ مشاهدة المباراة", 12,
                    channelId.isEmpty() ? MUTED : Color.WHITE, true);
            action.setGravity(Gravity.CENTER);
            action.setBackground(panelBg(channelId.isEmpty() ? Color.rgb(28, 31, 39) : Color.rgb(121, 16, 34),
                    channelId.isEmpty() ? BORDER : RED, 12));
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(38));
            alp.setMargins(dp(15), 0, dp(15), 0);
            card.addView(action, alp);

            // Only matches with a channel open the player; the others just show a toast, so
            // openChannel is never called with an empty id from here.
            if (!channelId.isEmpty()) {
                // Player title in the form "home × away", shown in the overlay's top bar.
                String title = home + " × " + away;
                card.setOnClickListener(v -> {
                    lastFocused = v;
                    openChannel(channelId, title);
                });
            } else {
                card.setOnClickListener(v -> Toast.makeText(this, "البث غير متوفر لهذه المباراة", Toast.LENGTH_SHORT).show());
            }
            addCard(card);
        }
        main.postDelayed(() -> {
            if (grid.getChildCount() > 0) grid.getChildAt(0).requestFocus();
        }, 80);
    }

    /**
     * A 58dp logo above a name of up to two lines, centred; the logo loads asynchronously through
     * loadImage.
     */
    private LinearLayout teamBox(String name, String logoUrl) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setPadding(dp(5), dp(5), dp(5), dp(5));
        box.addView(logo, new LinearLayout.LayoutParams(dp(58), dp(58)));
        loadImage(logo, logoUrl);
        TextView tv = text(name, 13, TEXT, true);
        tv.setGravity(Gravity.CENTER);
        tv.setMaxLines(2);
        box.addView(tv, new LinearLayout.LayoutParams(MATCH_PARENT, dp(58)));
        return box;
    }

    /**
     * Shared focusable card shell with a background that switches between normal and focused looks
     * and a scale animation on focus.
     */
    private LinearLayout baseCard(int cardWidth, int cardHeight) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(12), dp(12), dp(12), dp(12));
        card.setFocusable(true);
        card.setClickable(true);
        card.setBackground(focusBg(PANEL, Color.rgb(44, 20, 28), BORDER, RED_LIGHT, 17));
        attachFocusAnimation(card);
        // The card size is carried in the tag and read back by addCard
        card.setTag(new int[]{cardWidth, cardHeight});
        return card;
    }

    private void addCard(View card) {
        // The cast assumes the view came from baseCard, which stored an int[] of width and height
        // as its tag.
        int[] size = (int[]) card.getTag();
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        // 16dp comes off the width to make room for the 8dp margins on both sides, so each grid
        // cell takes exactly cardWidth; at density 1.5 a 438px card becomes 414px plus 12px each
        // side.
        lp.width = size[0] - dp(16);
        lp.height = size[1];
        lp.setMargins(dp(8), dp(8), dp(8), dp(8));
        grid.addView(card, lp);
    }

    /**
     * Ignores blank ids and any call while an overlay is already open, so only one player exists
     * at a time; the overlay is built at once, server state reset, and the list fetched on io.
     */
    private void openChannel(String channelId, String title) {
        if (channelId == null || channelId.trim().isEmpty() || playerOverlay != null) return;
        currentTitle = title;
        buildPlayerOverlay();
        FrameLayout overlay = playerOverlay;
        playerStatus.setText("جاري جلب السيرفرات");
        servers.clear();
        failedServers.clear();
        serverIndex = -1;
        io.execute(() -> {
            try {
                JSONArray raw = api.servers(channelId);
                List<Server> loaded = new ArrayList<>();
                for (int i = 0; i < raw.length(); i++) {
                    JSONObject o = raw.optJSONObject(i);
                    if (o == null) continue;
                    String url = o.optString("url", "").trim();
                    // Root-relative paths are made absolute with SITE before the scheme check.
                    if (url.startsWith("/")) url = SITE + url;
                    // Only http and https URLs are kept and others are dropped silently; a server
                    // without a name is labelled by its 1-based position in the raw array, so
                    // labels can skip numbers when entries are dropped.
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        loaded.add(new Server(o.optString("name", "سيرفر " + (i + 1)), url));
                    }
                }
                main.post(() -> {
                    // The user may have closed the player, or opened another channel, while the
                    // fetch ran; the result is then discarded.
                    if (playerOverlay != overlay) return;
                    servers.clear();
                    servers.addAll(loaded);
                    // The drawer is rebuilt before playback so the servers button shows the count
                    // even when it is zero.
                    rebuildServerDrawer();
                    if (servers.isEmpty()) showPlayerError("لا يوجد سيرفر بث متاح");
                    else playServer(0, false);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (playerOverlay == overlay) showPlayerError("تعذر جلب سيرفرات القناة");
                });
            }
        });
    }

    /**
     * Keeps the screen on, then stacks onto root a full-size overlay holding the video, a centred
     * status pill, a controls layer with top and bottom bars, and a hidden server drawer; later
     * children draw on top, so the drawer sits over the controls and the controls over the video.
     */
    private void buildPlayerOverlay() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playerOverlay = new FrameLayout(this);
        playerOverlay.setBackgroundColor(Color.BLACK);
        root.addView(playerOverlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        playerView = new PlayerView(this);
        // The built-in controller is off; the custom controls layer and dispatchKeyEvent handle
        // all input.
        playerView.setUseController(false);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // The video view is focusable so keys have a target while the controls are hidden;
        // dispatchKeyEvent checks its focus.
        playerView.setFocusable(true);
        playerView.setClickable(true);
        playerView.setBackgroundColor(Color.BLACK);
        playerOverlay.addView(playerView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        playerStatus = text("جاري التحميل", 16, Color.WHITE, true);
        playerStatus.setGravity(Gravity.CENTER);
        playerStatus.setBackground(panelBg(Color.argb(190, 10, 11, 15), Color.argb(160, 70, 70, 80), 14));
        playerOverlay.addView(playerStatus, new FrameLayout.LayoutParams(dp(330), dp(55), Gravity.CENTER));

        controlsLayer = new FrameLayout(this);
        playerOverlay.addView(controlsLayer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        topBar.setPadding(dp(34), dp(24), dp(34), 0);
        controlsLayer.addView(topBar, new FrameLayout.LayoutParams(MATCH_PARENT, dp(84), Gravity.TOP));

        TextView back = controlButton("↩ رجوع", 115);
        back.setOnClickListener(v -> closePlayer());
        topBar.addView(back, new LinearLayout.LayoutParams(dp(115), dp(48)));

        // Takes currentTitle, which openChannel sets just before building the overlay.
        playerTitle = text(currentTitle, 18, Color.WHITE, true);
        playerTitle.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, dp(52), 1);
        tlp.setMarginStart(dp(18));
        topBar.addView(playerTitle, tlp);

        TextView liveBadge = text("● LIVE", 12, Color.rgb(255, 112, 126), true);
        liveBadge.setGravity(Gravity.CENTER);
        liveBadge.setBackground(panelBg(Color.argb(160, 92, 0, 17), RED, 14));
        topBar.addView(liveBadge, new LinearLayout.LayoutParams(dp(88), dp(40)));

        LinearLayout bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER);
        bottomBar.setPadding(dp(18), dp(10), dp(18), dp(10));
        bottomBar.setBackground(panelBg(Color.argb(205, 14, 16, 21), Color.argb(180, 70, 74, 84), 18));
        FrameLayout.LayoutParams bottomLp = new FrameLayout.LayoutParams(WRAP_CONTENT, dp(72), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        bottomLp.bottomMargin = dp(28);
        controlsLayer.addView(bottomBar, bottomLp);

        playPause = controlButton("إيقاف مؤقت", 125);
        playPause.setOnClickListener(v -> togglePlayback());
        bottomBar.addView(playPause, new LinearLayout.LayoutParams(dp(125), dp(50)));

        fitButton = controlButton("ملء الشاشة", 125);
        fitButton.setOnClickListener(v -> toggleFit());
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(dp(125), dp(50));
        flp.setMarginStart(dp(8));
        bottomBar.addView(fitButton, flp);

        serversButton = controlButton("السيرفرات", 130);
        serversButton.setOnClickListener(v -> showServerDrawer());
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(dp(130), dp(50));
        slp.setMarginStart(dp(8));
        bottomBar.addView(serversButton, slp);

        serverDrawer = new LinearLayout(this);
        serverDrawer.setOrientation(LinearLayout.VERTICAL);
        serverDrawer.setPadding(dp(18), dp(18), dp(18), dp(18));
        serverDrawer.setBackground(panelBg(Color.argb(245, 14, 16, 22), Color.rgb(66, 71, 82), 18));
        serverDrawer.setVisibility(View.GONE);
        // 330dp wide, pinned to the right edge, with 100dp kept free at the top and bottom.
        FrameLayout.LayoutParams drawerLp = new FrameLayout.LayoutParams(dp(330), MATCH_PARENT, Gravity.RIGHT);
        drawerLp.topMargin = dp(100);
        drawerLp.bottomMargin = dp(100);
        drawerLp.rightMargin = dp(24);
        playerOverlay.addView(serverDrawer, drawerLp);

        // A click or centre press on the video toggles the controls.
        playerView.setOnClickListener(v -> toggleControls());
        // At this point the player is not yet playing, so no hide timer is armed and the controls
        // stay until playback starts.
        showControls();
        ensurePlayer();
        playerView.requestFocus();
    }

    /**
     * Rebuilds the drawer as a title plus one button per server, with a check mark on serverIndex;
     * child 0 is always the title, so server i is child i+1, which showServerDrawer relies on.
     */
    private void rebuildServerDrawer() {
        if (serverDrawer == null) return;
        serverDrawer.removeAllViews();
        TextView tv = text("سيرفرات البث", 18, TEXT, true);
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        serverDrawer.addView(tv, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)));
        for (int i = 0; i < servers.size(); i++) {
            Server s = servers.get(i);
            TextView b = controlButton((i == serverIndex ? "✓ " : "") + s.name, 280);
            b.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            b.setPadding(dp(18), 0, dp(18), 0);
            // Copied to a final local because the click lambda needs it.
            int index = i;
            b.setOnClickListener(v -> {
                hideServerDrawer();
                // A manual pick passes true, which clears the tried set so automatic fallback
                // starts afresh from the chosen server.
                playServer(index, true);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
            lp.topMargin = dp(7);
            serverDrawer.addView(b, lp);
        }
        // The button shows how many servers survived filtering.
        serversButton.setText("السيرفرات (" + servers.size() + ")");
    }

    /**
     * Creates one ExoPlayer per overlay; closePlayer releases it and sets it to null so the next
     * overlay builds a new one with its own listener.
     */
    private void ensurePlayer() {
        if (player != null) return;
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // View checks guard against fields that closePlayer has set to null.
                if (playPause != null) playPause.setText(isPlaying ? "إيقاف مؤقت" : "تشغيل");
                if (isPlaying && playerStatus != null) playerStatus.setVisibility(View.GONE);
                // Playback starting arms the four-second auto-hide of the controls.
                if (isPlaying) scheduleControlsHide();
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (playerStatus == null) return;
                if (state == Player.STATE_BUFFERING) {
                    playerStatus.setVisibility(View.VISIBLE);
                    playerStatus.setText("جاري تحميل البث");
                } else if (state == Player.STATE_READY && player.getPlayWhenReady()) {
                    playerStatus.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Every playback error leads straight to the next untried server; the failing one
                // is not retried.
                tryNextServer();
            }
        });
    }

    /**
     * Ignores indices out of range and calls after the overlay has closed; the index is marked as
     * tried before playback starts, so tryNextServer never picks it again in this attempt.
     */
    private void playServer(int index, boolean manual) {
        if (index < 0 || index >= servers.size() || playerOverlay == null) return;
        if (manual) failedServers.clear();
        serverIndex = index;
        failedServers.add(index);
        rebuildServerDrawer();
        Server server = servers.get(index);
        playerStatus.setVisibility(View.VISIBLE);
        playerStatus.setText("جاري تشغيل " + server.name);

        // Cross-protocol redirects are followed, so an http URL that redirects to https, or the
        // reverse, still plays; connect and read time out after 12 and 18 seconds.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(12000)
                .setReadTimeoutMs(18000)
                .setUserAgent("EvreRixSportsTV/1.0");
        DefaultDataSource.Factory dataFactory = new DefaultDataSource.Factory(this, httpFactory);
        HlsMediaSource hlsSource = new HlsMediaSource.Factory(dataFactory)
                .createMediaSource(MediaItem.fromUri(server.url));
        // The new HLS source replaces whatever was loaded; prepare plus playWhenReady starts
        // loading and plays as soon as buffered.
        player.setMediaSource(hlsSource);
        player.prepare();
        player.setPlayWhenReady(true);
        showControls();
    }

    /**
     * Walks servers in circular order after serverIndex and picks the first not yet tried; with 4
     * servers, serverIndex 2 and tried {0, 2}, step 1 gives 3, which is chosen. When all are tried
     * it shows the final error.
     */
    private void tryNextServer() {
        if (playerOverlay == null || servers.isEmpty()) return;
        for (int step = 1; step <= servers.size(); step++) {
            int next = (serverIndex + step) % servers.size();
            if (!failedServers.contains(next)) {
                playerStatus.setVisibility(View.VISIBLE);
                playerStatus.setText("السيرفر الحالي لم يعمل، نجرب \u0628\u062f\u064a\u0644\u0627\u064b");
                // Switches after half a second; playServer returns early if the player was closed
                // during the wait.
                main.postDelayed(() -> playServer(next, false), 500);
                return;
            }
        }
        showPlayerError("تعذر تشغيل جميع السيرفرات");
    }

    /**
     * Shows the message and the controls so back and the server list stay reachable; since nothing
     * is playing, no hide timer is armed and the controls stay up.
     */
    private void showPlayerError(String message) {
        if (playerStatus == null) return;
        playerStatus.setVisibility(View.VISIBLE);
        playerStatus.setText(message);
        showControls();
    }

    /**
     * Pauses when playing and plays otherwise, then shows the controls, which also resets the hide
     * timer.
     */
    private void togglePlayback() {
        if (player == null) return;
        if (player.isPlaying()) player.pause();
        else player.play();
        showControls();
    }

    /**
     * ZOOM crops the video to fill the screen, FIT letterboxes it; the button label names the
     * other mode.
     */
    private void toggleFit() {
        zoomVideo = !zoomVideo;
        playerView.setResizeMode(zoomVideo ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : AspectRatioFrameLayout.RESIZE_MODE_FIT);
        fitButton.setText(zoomVideo ? "الوضع الطبيعي" : "ملء الشاشة");
        showControls();
    }

    /**
     * Focuses the button of the current server, child serverIndex+1, clamped to the last child;
     * with 3 servers and serverIndex 1, child 2, the second server, takes focus.
     */
    private void showServerDrawer() {
        if (serverDrawer == null || servers.isEmpty()) return;
        serverDrawer.setVisibility(View.VISIBLE);
        showControls();
        if (serverDrawer.getChildCount() > 1) {
            serverDrawer.getChildAt(Math.min(serverIndex + 1, serverDrawer.getChildCount() - 1)).requestFocus();
        }
    }

    /**
     * Focus goes back to the servers button so the D-pad stays within the controls.
     */
    private void hideServerDrawer() {
        if (serverDrawer != null) serverDrawer.setVisibility(View.GONE);
        if (serversButton != null) serversButton.requestFocus();
    }

    private void toggleControls() {
        if (controlsVisible) hideControls();
        else showControls();
    }

    /**
     * Cancels any running fade so it can't end at alpha 0 after this call, resets alpha, and
     * re-arms the hide timer.
     */
    private void showControls() {
        if (controlsLayer == null) return;
        controlsVisible = true;
        controlsLayer.animate().cancel();
        controlsLayer.setAlpha(1);
        controlsLayer.setVisibility(View.VISIBLE);
        scheduleControlsHide();
    }

    private void hideControls() {
        // Never hides while the drawer is open, so focus inside the drawer is not lost.
        if (controlsLayer == null || serverDrawer == null || serverDrawer.getVisibility() == View.VISIBLE) return;
        controlsVisible = false;
        // The end action checks controlsVisible because showControls may have run during the 180ms
        // fade; alpha goes back to 1 for the next show, and focus moves to the video so keys still
        // arrive.
        controlsLayer.animate().alpha(0).setDuration(180).withEndAction(() -> {
            if (!controlsVisible && controlsLayer != null) {
                controlsLayer.setVisibility(View.GONE);
                controlsLayer.setAlpha(1);
                if (playerView != null) playerView.requestFocus();
            }
        }).start();
    }

    /**
     * Cancels any pending hide first so timers never stack, then re-arms only while playing;
     * paused or failed playback keeps the controls up.
     */
    private void scheduleControlsHide() {
        main.removeCallbacks(hideControlsRunnable);
        if (player != null && player.isPlaying()) main.postDelayed(hideControlsRunnable, 4000);
    }

    /**
     * Releases the player, detaches the overlay and sets every overlay field to null, since other
     * methods treat null as closed; then resets server state, drops keep-screen-on, restores
     * immersive mode and refocuses the last card after 80ms.
     */
    private void closePlayer() {
        main.removeCallbacks(hideControlsRunnable);
        if (player != null) {
            player.release();
            player = null;
        }
        if (playerOverlay != null) root.removeView(playerOverlay);
        playerOverlay = null;
        playerView = null;
        controlsLayer = null;
        serverDrawer = null;
        playerTitle = null;
        playerStatus = null;
        playPause = null;
        fitButton = null;
        serversButton = null;
        servers.clear();
        failedServers.clear();
        serverIndex = -1;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        enterImmersive();
        if (lastFocused != null) main.postDelayed(() -> lastFocused.requestFocus(), 80);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-downs while the player is open are intercepted; grid navigation goes through
        // the normal path.
        if (playerOverlay == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        int key = event.getKeyCode();
        // Back or Escape closes the drawer first if it is open, and only a second press closes the
        // player.
        if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_ESCAPE) {
            if (serverDrawer != null && serverDrawer.getVisibility() == View.VISIBLE) {
                hideServerDrawer();
            } else {
                closePlayer();
            }
            return true;
        }
        if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_MEDIA_PLAY || key == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            togglePlayback();
            return true;
        }
        // When the controls are hidden, the first D-pad, Enter or Menu press is consumed only to
        // reveal them and focus play/pause.
        if (!controlsVisible && (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
                || key == KeyEvent.KEYCODE_MENU)) {
            showControls();
            if (playPause != null) playPause.requestFocus();
            return true;
        }
        // When the controls are shown but focus is still on the video, a D-pad press jumps to
        // play/pause instead of moving focus elsewhere.
        if (controlsVisible && playerView != null && playerView.hasFocus()
                && (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            if (playPause != null) playPause.requestFocus();
            scheduleControlsHide();
            return true;
        }
        // Any other key while the controls show resets the hide timer before normal dispatch.
        if (controlsVisible) scheduleControlsHide();
        return super.dispatchKeyEvent(event);
    }

    /**
     * Player control style: focusable, white bold text, background swapping on focus or press.
     */
    private TextView controlButton(String label, int width) {
        TextView button = text(label, 13, Color.WHITE, true);
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setClickable(true);
        button.setBackground(focusBg(Color.rgb(27, 30, 38), Color.rgb(73, 19, 30), Color.rgb(70, 75, 86), RED_LIGHT, 13));
        attachFocusAnimation(button);
        return button;
    }

    /**
     * Scales the focused view up 4.5% over 120ms; grid cards also record lastFocused and scroll so
     * the card sits 80dp below the top, clamped at 0; at density 1.5 a card with top 900px scrolls
     * to 780.
     */
    private void attachFocusAnimation(View view) {
        view.setOnFocusChangeListener((v, hasFocus) -> {
            float scale = hasFocus ? 1.045f : 1f;
            v.animate().scaleX(scale).scaleY(scale).setDuration(120).start();
            if (hasFocus && v.getParent() == grid) {
                lastFocused = v;
                // Posted so the scroll waits for pending layout and reads the card's settled top.
                scroll.post(() -> scroll.smoothScrollTo(0, Math.max(0, v.getTop() - dp(80))));
            }
        });
    }

    /**
     * StateListDrawable takes the first matching state, so the empty default set must come last;
     * focused and pressed share the 3dp stroke, the normal state 1dp.
     */
    private StateListDrawable focusBg(int normal, int focused, int normalStroke, int focusedStroke, int radius) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, panelBg(focused, focusedStroke, radius, 3));
        drawable.addState(new int[]{android.R.attr.state_pressed}, panelBg(focused, focusedStroke, radius, 3));
        drawable.addState(new int[]{}, panelBg(normal, normalStroke, radius, 1));
        return drawable;
    }

    /**
     * Shorthand with a 1dp stroke.
     */
    private GradientDrawable panelBg(int fill, int stroke, int radius) {
        return panelBg(fill, stroke, radius, 1);
    }

    /**
     * Radius and stroke width are given in dp and converted to pixels here.
     */
    private GradientDrawable panelBg(int fill, int stroke, int radius, int strokeDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(radius));
        d.setStroke(dp(strokeDp), stroke);
        return d;
    }

    /**
     * setTextSize without a unit takes scaled pixels; bold is applied as a typeface style on the
     * current font.
     */
    private TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(value);
        tv.setTextSize(sizeSp);
        tv.setTextColor(color);
        tv.setFontFeatureSettings("kern");
        tv.setTypeface(tv.getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL);
        return tv;
    }

    /**
     * An empty URL shows the bundled logo; otherwise the view is tagged with the URL, a cache hit
     * is shown at once, and a miss is downloaded on io, cached and applied only if the tag still
     * matches.
     */
    private void loadImage(ImageView imageView, String url) {
        if (url == null || url.trim().isEmpty()) {
            imageView.setImageResource(R.drawable.evrerix_sports_logo);
            return;
        }
        // The tag records which URL the view wants now; async results for any other URL are
        // discarded.
        imageView.setTag(url);
        Bitmap cached = imageCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        io.execute(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(7000);
                conn.setReadTimeout(9000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "EvreRixSportsTV/1.0");
                Bitmap bitmap;
                try (InputStream in = conn.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    conn.disconnect();
                }
                if (bitmap != null) {
                    imageCache.put(url, bitmap);
                    main.post(() -> {
                        // The tag check stops a late download from overwriting a view that has
                        // since been given a different URL.
                        if (url.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
                    });
                }
            } catch (Exception ignored) {
                main.post(() -> {
                    // A failed download puts back the bundled logo, again only if the view still
                    // wants this URL.
                    if (url.equals(imageView.getTag())) imageView.setImageResource(R.drawable.evrerix_sports_logo);
                });
            }
        });
    }

    /**
     * Trims the name and maps four specific code points onto two, so variant spellings compare
     * equal; used only as a sort key, the shown name is unchanged.
     */
    private String cleanName(String value) {
        if (value == null) return "";
        return value.trim().replace('\u0622', '\u0627').replace('\u0623', '\u0627').replace('\u0625', '\u0627').replace('\u0649', '\u064a');
    }

    /**
     * Removes brackets and the literal "Baghdad", then trims, so "(21:00 Baghdad)" becomes
     * "21:00"; an empty result becomes a dash and null becomes an empty string.
     */
    private String cleanTime(String value) {
        if (value == null) return "";
        value = value.replace("(", "").replace(")", "").replace("Baghdad", "").trim();
        return value.isEmpty() ? "—" : value;
    }

    /**
     * Scales dp to pixels with rounding; at density 1.5, dp(34) = 51.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * On Android 11 and later hides the system bars through the insets controller, letting a swipe
     * reveal them briefly; older versions use the legacy sticky immersive flags.
     */
    private void enterImmersive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-hides the system bars each time the window regains focus.
        if (hasFocus) enterImmersive();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses without releasing; nothing here resumes playback, so the user presses play on
        // return.
        if (player != null) player.pause();
    }

    @Override
    protected void onDestroy() {
        // Drops every pending post, including the hide timer, delayed focus and delayed server
        // switch, so none run after destroy.
        main.removeCallbacksAndMessages(null);
        if (player != null) player.release();
        player = null;
        // Interrupts running downloads and fetches and refuses new tasks.
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * Immutable pair of display name and absolute stream URL.
     */
    private static final class Server {
        final String name;
        final String url;

        Server(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }
}
