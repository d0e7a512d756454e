/*
 * Runs the item book screen: the book is loaded once, and build() throws away and recreates the
 * whole view tree whenever the state in group, sub, query or open, the language, the screen mode
 * or the configuration changes. Those four fields choose between the entrance tiles, a section's
 * chooser tiles, a list of item cards and one item's page. Pictures is given fillPictures as its
 * callback, and fillPictures copies whatever bitmaps it has into the picture boxes recorded in
 * boxes. Scroll pauses trigger wantVisible, which passes the on-screen items to Pictures in
 * reading order. Speaker reads stories and single facts, and is stopped on stop and closed on
 * destroy.
 */
package app.earth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/** The item book: a picture grid, search per category, and a page for each item. */
public class MainActivity extends Activity {
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;

    /**
     * Loaded once in onCreate; a failed load throws, so the rest of the class can assume it is
     * never null.
     */
    Item.Book book;
    private Pictures pictures;
    private Speaker speaker;
    private SharedPreferences prefs;

    /** Which category is open (null = the entrance page) and which sub-category. */
    private String group = null;
    private String sub = null;
    /**
     * When non-null, build shows this item's page instead of the list, and fillPictures asks for
     * large pictures instead of list-sized ones.
     */
    Item open;
    /**
     * Never null; "" means no search, and searching() trims it, so a query of only spaces also
     * counts as no search.
     */
    private String query = "";
    /** Scroll position in the list, kept across rebuilds. */
    private int listScroll;

    // The parts of the page that change without a rebuild.
    private ScrollView list;
    private LinearLayout grid;
    private TextView credit;
    /**
     * askVisible is one fixed Runnable so that removeCallbacks can cancel a pending run before a
     * new one is posted, which debounces wantVisible.
     */
    private final Handler later = new Handler(Looper.getMainLooper());
    private final Runnable askVisible = this::wantVisible;
    /** Every picture box on the page, item by item. */
    private final Map<ImageView, Item> boxes = new HashMap<>();

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Stored keys: "lang", "slow", "auto" and "screen"; each read below supplies its own
        // default.
        prefs = getSharedPreferences("earth", MODE_PRIVATE);
        try {
            book = Item.Book.load(this);
        } catch (IOException | JSONException e) {
            // Without the book nothing can be shown, so the activity fails at once instead of
            // running with a null book.
            throw new IllegalStateException("items.json", e);
        }
        pictures = new Pictures(this, this::fillPictures);
        pictures.know(book.animals);
        speaker = new Speaker(this, this::noVoice);
        // The two rates match the menu toggle: 0.7 when "slow" is set, 0.9 otherwise.
        speaker.rate = prefs.getBoolean("slow", false) ? 0.7f : 0.9f;
        build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        UpdateCheck.auto(this);
        pictures.retry();
        // Puts already-available photos into the boxes of the current page when the activity
        // becomes visible again.
        fillPictures();
    }

    @Override
    protected void onStop() {
        super.onStop();
        speaker.stop();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending askVisible run so it does not fire after the activity is gone.
        later.removeCallbacksAndMessages(null);
        speaker.close();
        pictures.close();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // Rebuilds so the column counts, the tablet scale and the portrait or landscape item page
        // follow the new screen.
        build();
    }

    // ---------------- building the screen ----------------

    String lang() {
        // Defaults to "sv"; languageButton cycles sv → en → ru → sv.
        return prefs.getString("lang", "sv");
    }

    /** Tablet layout: picked by the screen size, or the user's own choice. */
    private boolean tablet() {
        String m = prefs.getString("screen", "auto");
        if (m.equals("phone")) return false;
        if (m.equals("tablet")) return true;
        // A "screen" value other than "phone" or "tablet" falls through to auto: a smallest width
        // of 600dp or more counts as a tablet.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    private void build() {
        // Ui.scale sizes text such as the back arrow's 26 * Ui.scale, so it must be set before any
        // view below is made.
        Ui.scale = tablet() ? 1.25f : 1.0f;
        // Keeps the list position before the old ScrollView is dropped. Nulling list, grid and
        // credit makes fillGrid and wantVisible do nothing while the item page is up.
        if (list != null) listScroll = list.getScrollY();
        list = null;
        grid = null;
        credit = null;
        boxes.clear();
        LinearLayout root = column();
        root.setBackgroundColor(Ui.BG);
        // Keep the controls below the clock and away from the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(root,
                (v, in) -> {
                    Insets bars = in.getInsets(WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
                    // The keyboard opens over the bottom of the screen; lift the
                    // page above it so the search field never hides behind it.
                    int keyboard = in.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                    // The bottom padding is whichever is taller, the navigation bar or the
                    // keyboard: with a 48px bar and a 300px keyboard it is 300px.
                    v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard));
                    // The insets are returned as they came, not consumed.
                    return in;
                });
        if (open == null) buildList(root); else buildAnimal(root);
        setContentView(root);
        // Fills the new boxes at once with photos that are already available, instead of waiting
        // for the next download.
        fillPictures();
    }

    private LinearLayout column() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    private LinearLayout row() {
        LinearLayout l = new LinearLayout(this);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /** The language button is the same in both views: one tap cycles it. */
    private TextView languageButton() {
        TextView b = Ui.button(this, lang().toUpperCase(Locale.ROOT),
                Ui.BTN, Ui.TEXT, v -> {
                    prefs.edit().putString("lang",
                            lang().equals("sv") ? "en" : lang().equals("en") ? "ru" : "sv")
                            .apply();
                    speaker.stop();
                    build();
                });
        b.setContentDescription("Language");
        return b;
    }

    private boolean searching() {
        return !query.trim().isEmpty();
    }

    /** A section with sub-sections and more than 24 items starts with a chooser page; smaller ones open whole. */
    private boolean wantsChooser(Item.Book.Group g) {
        // The count uses "sv" and an empty query, so the choice does not depend on the language or
        // the search. More than 24 is strict: a section with sub-sections and 30 items gets a
        // chooser, one with 24 opens whole.
        return g != null && !g.subs.isEmpty()
                && book.filter(g.id, "", "sv", "").size() > 24;
    }

    /** True when the open view lists items instead of tiles. */
    private boolean showsAnimals() {
        // A search lists items even on the entrance page, across every section. Otherwise items
        // show only once a sub is set, with "*" meaning all of the section.
        return searching() || (group != null && sub != null);
    }

    /** The items on screen, after the category and the search. */
    private List<Item> shown() {
        // Both null and "*" become "", which this call is given to mean no sub-section filter.
        return book.filter(group == null ? "" : group, sub == null || sub.equals("*") ? "" : sub,
                lang(), query);
    }

    /** Back, one level up the tree; clears the search on the way. */
    private void goUp() {
        query = "";
        listScroll = 0;
        // From a sub-section of a chooser section, this goes back to its chooser. From a small
        // section (sub "*") or from the chooser page itself (sub null), it goes back to the
        // entrance.
        if (sub != null && wantsChooser(book.groupById(group))) sub = null;
        else { group = null; sub = null; }
        build();
    }

    private String pageTitle() {
        if (group == null) return getString(R.string.app_name);
        Item.Book.Group g = book.groupById(group);
        String t = g == null ? group : g.name(lang());
        if (sub != null && !sub.equals("*") && g != null)
            for (Item.Book.Sub s : g.subs) if (s.id.equals(sub)) t += " › " + s.name(lang());
        return t;
    }

    private void buildList(LinearLayout root) {
        LinearLayout head = row();
        head.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), 0);
        if (group != null) {
            TextView back = Ui.button(this, "←", Ui.BG, Ui.TEXT, v -> goUp());
            back.setContentDescription("Back");
            back.setTextSize(26 * Ui.scale);
            head.addView(back);
        } else {
            head.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 8), 0);
        }
        TextView title = Ui.text(this, pageTitle(), group == null ? 22 : 20,
                group == null ? Ui.TEXT : Ui.ACCENT, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the title take the space left by the buttons and end with
        // an ellipsis when it is too long.
        head.addView(title, Ui.lpMargin(this, 0, WRAP, 1, group == null ? 0 : 6, 0, 6, 0));
        head.addView(languageButton());
        if (group == null) {
            TextView menu = Ui.button(this, "⋮", Ui.BG, Ui.TEXT, v -> menu());
            menu.setContentDescription("Menu");
            head.addView(menu);
        }
        root.addView(head);

        FixedCursorEditText search = new FixedCursorEditText(this);
        Item.Book.Group inGroup = book.groupById(group == null ? "" : group);
        // At the entrance, or when the group id is not found, the hint names the item count
        // through its {n} placeholder; inside a section it uses the section hint.
        search.setHint(inGroup == null
                ? book.word(lang(), "ui_search_all").replace("{n}", String.valueOf(book.animals.size()))
                : book.word(lang(), "ui_search_here"));
        search.setHintTextColor(Ui.DIM);
        search.setTextColor(Ui.TEXT);
        search.setTextSize(16 * Ui.scale);
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_DONE);
        search.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
        search.setBackground(Ui.round(Ui.BTN, 12, this));
        // The text is set before the watcher is added, so restoring the old query does not refill
        // the grid or reset listScroll.
        search.setText(query);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Each keystroke refills only the grid, not the whole page, so the search field keeps
            // its focus and the keyboard stays open.
            public void afterTextChanged(Editable e) {
                query = e.toString();
                listScroll = 0;
                fillGrid();
            }
        });
        root.addView(search, Ui.lpMargin(this, MATCH, WRAP, 0, 10, 6, 10, 4));

        list = new ScrollView(this);
        grid = column();
        grid.setPadding(Ui.dp(this, 6), 0, Ui.dp(this, 6), Ui.dp(this, 12));
        list.addView(grid);
        // Every scroll event cancels the pending run and schedules a new one, so wantVisible runs
        // once, 250 ms after scrolling pauses.
        list.setOnScrollChangeListener((v, x, y, ox, oy) -> {
            later.removeCallbacks(askVisible);
            later.postDelayed(askVisible, 250);
        });
        root.addView(list, new LinearLayout.LayoutParams(MATCH, 0, 1));
        fillGrid();
        // The scroll is posted because it can only take effect after layout. The values are copied
        // into finals because list and listScroll may change before the post runs.
        final ScrollView sv = list;
        final int to = listScroll;
        sv.post(() -> sv.scrollTo(0, to));
    }

    /** Lays the views out in rows of perRow, filling the last row with empty space. */
    private void rows(List<View> views, int perRow, boolean sameHeight) {
        // A new row starts at every multiple of perRow. With 7 views and perRow 3, the rows hold
        // 3, 3 and 1.
        LinearLayout line = null;
        for (int i = 0; i < views.size(); i++) {
            if (i % perRow == 0) {
                line = row();
                grid.addView(line, new LinearLayout.LayoutParams(MATCH, WRAP));
            }
            line.addView(views.get(i), Ui.lpMargin(this, 0,
                    sameHeight ? MATCH : WRAP, 1, 4, 4, 4, 4));
        }
        // Pads the last row with empty weighted views so its cells keep the width of the full
        // rows. With 7 views and 3 per row, 7 % 3 = 1, so two fillers are added. An exact multiple
        // gives 0 and adds none, and no views at all leaves line null.
        for (int i = views.size() % perRow; line != null && i != 0 && i < perRow; i++)
            line.addView(new View(this), Ui.lpMargin(this, 0, sameHeight ? MATCH : 1, 1, 4, 0, 4, 0));
    }

    /** The view under the search box: tiles, or item cards. */
    private void fillGrid() {
        // grid is null on the item page, where no list exists.
        if (grid == null) return;
        grid.removeAllViews();
        boxes.clear();
        boolean wide = tablet();
        int w = getResources().getConfiguration().screenWidthDp;
        List<View> views = new ArrayList<>();

        if (showsAnimals()) {
            List<Item> shown = shown();
            for (Item a : shown) views.add(card(a));
            // At least two columns: a 411dp phone gets 411 / 125 = 3 card columns, a 1280dp tablet
            // 1280 / 190 = 6.
            rows(views, Math.max(2, w / (wide ? 190 : 125)), false);
            if (shown.isEmpty()) {
                TextView none = Ui.text(this, book.word(lang(), "ui_none"), 16, Ui.DIM, false);
                none.setPadding(Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12), 0);
                grid.addView(none);
            }
        } else if (group == null) {
            // The entrance page: one tile per section.
            for (Item.Book.Group g : book.groups) {
                // The tile count is the section's full size, unaffected by language or search.
                int n = book.filter(g.id, "", "sv", "").size();
                views.add(tile(g.emoji, g.name(lang()), n, v -> {
                    group = g.id;
                    // Small sections open whole; big ones show their sub-sections.
                    sub = wantsChooser(g) ? null : "*";
                    query = "";
                    listScroll = 0;
                    build();
                }));
            }
            // Tiles are wider than cards: a 411dp phone gets 411 / 165 = 2 columns.
            rows(views, Math.max(2, w / (wide ? 260 : 165)), true);
        } else {
            // The chooser page: an "all" tile, then one tile per sub-section.
            Item.Book.Group g = book.groupById(group);
            views.add(tile(g.emoji, book.word(lang(), "ui_all"),
                    book.filter(g.id, "", "sv", "").size(), v -> {
                        sub = "*";
                        listScroll = 0;
                        build();
                    }));
            for (Item.Book.Sub s : g.subs) {
                int n = book.filter(g.id, s.id, "sv", "").size();
                // The "all" tile is always added, even when every sub-section is skipped.
                if (n == 0) continue; // no tiles for empty sub-sections
                views.add(tile("", s.name(lang()), n, v -> {
                    sub = s.id;
                    listScroll = 0;
                    build();
                }));
            }
            rows(views, Math.max(2, w / (wide ? 260 : 165)), true);
        }
        fillPictures();
    }

    /** A big picture tile: a section on the entrance, a sub-section, "all". */
    private View tile(String emoji, String label, int count, View.OnClickListener click) {
        LinearLayout c = column();
        c.setGravity(Gravity.CENTER);
        c.setPadding(Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 12));
        Ui.pressable(c, Ui.CARD, 14, this);
        if (!emoji.isEmpty()) {
            TextView e = Ui.text(this, emoji, 38, Ui.TEXT, false);
            e.setGravity(Gravity.CENTER);
            c.addView(e);
        }
        TextView name = Ui.text(this, label, 17, Ui.TEXT, true);
        name.setGravity(Gravity.CENTER);
        // Two minimum lines keep tiles with one-line and two-line names the same height.
        name.setMinLines(2);
        c.addView(name);
        TextView n = Ui.text(this, String.valueOf(count), 13, Ui.DIM, false);
        n.setGravity(Gravity.CENTER);
        c.addView(n);
        c.setOnClickListener(click);
        return c;
    }

    private void wantVisible() {
        // Runs only on a list page of a live activity, because it is also reached from a delayed
        // post.
        if (open != null || list == null || isDestroyed()) return;
        // The pictures on screen, in reading order, jump the download queue.
        List<Item> seen = new ArrayList<>();
        Rect r = new Rect();
        List<Map.Entry<ImageView, Item>> inView = new ArrayList<>();
        for (Map.Entry<ImageView, Item> e : boxes.entrySet()) {
            // getGlobalVisibleRect returns false for a box scrolled wholly out of the ScrollView,
            // so only boxes at least partly on screen are kept.
            if (e.getKey().getGlobalVisibleRect(r)) inView.add(e);
        }
        // Orders by the top edge, then by the left edge: two boxes at y 300 come before one at y
        // 500, and the one at x 20 comes before the one at x 220.
        Collections.sort(inView, (a, b) -> {
            int[] pa = new int[2];
            int[] pb = new int[2];
            a.getKey().getLocationOnScreen(pa);
            b.getKey().getLocationOnScreen(pb);
            return pa[1] != pb[1] ? Integer.compare(pa[1], pb[1]) : Integer.compare(pa[0], pb[0]);
        });
        for (Map.Entry<ImageView, Item> e : inView) seen.add(e.getValue());
        pictures.want(seen);
    }

    /** A picture with the emoji showing behind it while the photo loads. */
    private FrameLayout pictureBox(Item a, float emojiSp, ImageView.ScaleType how) {
        FrameLayout box = new FrameLayout(this);
        box.setBackground(Ui.round(Ui.BTN, 12, this));
        // Clipping to the rounded background gives the photo the box's rounded corners.
        box.setClipToOutline(true);
        TextView e = Ui.text(this, a.emoji, emojiSp, Ui.TEXT, false);
        e.setGravity(Gravity.CENTER);
        box.addView(e, new FrameLayout.LayoutParams(MATCH, MATCH));
        ImageView p = new ImageView(this);
        p.setScaleType(how);
        p.setContentDescription(a.name(lang()));
        // The emoji is child 0 and the image sits on top of it; fillPictures relies on this order
        // when it hides child 0.
        box.addView(p, new FrameLayout.LayoutParams(MATCH, MATCH));
        boxes.put(p, a);
        return box;
    }

    private View card(Item a) {
        LinearLayout c = column();
        c.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 6));
        Ui.pressable(c, Ui.CARD, 14, this);
        c.addView(pictureBox(a, 46, ImageView.ScaleType.CENTER_CROP),
                new LinearLayout.LayoutParams(MATCH, Ui.dp(this, 100)));
        TextView name = Ui.text(this, a.name(lang()), 15, Ui.TEXT, true);
        name.setGravity(Gravity.CENTER);
        name.setLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        c.addView(name);
        c.setOnClickListener(v -> openAnimal(a));
        return c;
    }

    // ---------------- the item page ----------------

    void openAnimal(Item a) {
        // The list position is saved here so closeAnimal's rebuild can scroll back to the same
        // place.
        if (list != null) listScroll = list.getScrollY();
        list = null;
        open = a;
        // The opened item is handed to Pictures before the page is built.
        pictures.first(a); // this item's photo goes first in the queue
        speaker.stop();
        build();
        // Reading aloud on open is on unless the menu switched "auto" off.
        if (prefs.getBoolean("auto", true)) readAloud();
    }

    /** Moves from animal to animal, in the order the list shows. */
    private void step(int by) {
        List<Item> shown = shown();
        int at = shown.indexOf(open);
        if (shown.isEmpty()) return;
        // An open item that is no longer in the list (index -1) jumps to the first one. Otherwise
        // floorMod wraps around: index 0 with -1 in a list of 5 gives 4, and index 4 with +1 gives
        // 0.
        openAnimal(shown.get(at < 0 ? 0 : Math.floorMod(at + by, shown.size())));
    }

    private void readAloud() {
        // The book's "locale" word for the current language tells the speaker which voice to use.
        speaker.say(open.story(book, lang()), book.word(lang(), "locale"));
    }

    private void sayOne(String sentence) {
        speaker.say(Collections.singletonList(sentence), book.word(lang(), "locale"));
    }

    private void buildAnimal(LinearLayout root) {
        final Item a = open;
        final String l = lang();
        Configuration conf = getResources().getConfiguration();
        // Side by side is chosen by landscape shape, not by the tablet setting.
        boolean wide = conf.screenWidthDp > conf.screenHeightDp;

        LinearLayout head = row();
        head.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
        TextView back = Ui.button(this, "←", Ui.BG, Ui.TEXT, v -> closeAnimal());
        back.setContentDescription("Back to the list");
        back.setTextSize(26 * Ui.scale);
        head.addView(back);
        TextView title = Ui.text(this, a.name(l), 24, Ui.ACCENT, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        head.addView(title, Ui.lpMargin(this, 0, WRAP, 1, 8, 0, 8, 0));
        head.addView(languageButton());
        root.addView(head);

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // The picture, with links to the pages of who made it.
        LinearLayout photo = column();
        photo.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
        FrameLayout box = pictureBox(a, 90, ImageView.ScaleType.FIT_CENTER);
        // The picture takes 55% of the screen height in landscape and 34% in portrait: 800dp tall
        // in portrait gives 272dp.
        int high = conf.screenHeightDp * (wide ? 55 : 34) / 100;
        photo.addView(box, new LinearLayout.LayoutParams(MATCH, Ui.dpFixed(this, high)));
        credit = Ui.text(this, "", 12, Ui.DIM, false);
        credit.setGravity(Gravity.END);
        credit.setPadding(0, Ui.dp(this, 2), Ui.dp(this, 4), Ui.dp(this, 2));
        // The credit line opens the photo's page; show ignores an empty address.
        credit.setOnClickListener(v -> show(pictures.creditPage(a)));
        photo.addView(credit, new LinearLayout.LayoutParams(MATCH, WRAP));
        if (pictures.hasArt(a)) {
            TextView drew = Ui.text(this, "Drawing in the list: who drew it?", 12, Ui.DIM, false);
            drew.setGravity(Gravity.END);
            drew.setPadding(0, 0, Ui.dp(this, 4), Ui.dp(this, 2));
            drew.setOnClickListener(v -> show(a.artPage));
            photo.addView(drew, new LinearLayout.LayoutParams(MATCH, WRAP));
        }
        // In landscape the picture and the facts share the width equally; in portrait the picture
        // sits above the facts.
        body.addView(photo, wide
                ? new LinearLayout.LayoutParams(0, WRAP, 1)
                : new LinearLayout.LayoutParams(MATCH, WRAP));

        ScrollView sv = new ScrollView(this);
        LinearLayout text = column();
        text.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), Ui.dp(this, 10));
        // The facts, each one a button that reads just it.
        for (String key : a.rows(book, l)) {
            LinearLayout r = row();
            r.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
            Ui.pressable(r, Ui.CARD, 10, this);
            // The label word is looked up with the item's extinct flag as well as the row key.
            r.addView(Ui.text(this, book.word(l, "label_" + key, a.extinct), 14, Ui.DIM, false),
                    Ui.lp(0, WRAP, 2));
            r.addView(Ui.text(this, a.get(l, key), 18, Ui.TEXT, true), Ui.lp(0, WRAP, 3));
            // A tap reads a whole sentence made from the key and its value, not only the value
            // shown.
            r.setOnClickListener(v -> sayOne(book.sentence(l, key, a.get(l, key), a.extinct)));
            text.addView(r, Ui.lpMargin(this, MATCH, WRAP, 0, 0, 0, 0, 6));
        }
        TextView did = Ui.text(this, book.word(l, "label_facts"), 16, Ui.ACCENT, true);
        did.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 6));
        text.addView(did);
        // Each fact is its own pressable card; a tap reads just that fact.
        for (String fact : a.facts(l)) {
            TextView f = Ui.text(this, fact, 17, Ui.TEXT, false);
            f.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            Ui.pressable(f, Ui.CARD, 10, this);
            f.setOnClickListener(v -> sayOne(fact));
            text.addView(f, Ui.lpMargin(this, MATCH, WRAP, 0, 0, 0, 0, 6));
        }
        sv.addView(text);
        body.addView(sv, wide
                ? new LinearLayout.LayoutParams(0, MATCH, 1)
                : new LinearLayout.LayoutParams(MATCH, 0, 1));
        root.addView(body, new LinearLayout.LayoutParams(MATCH, 0, 1));

        LinearLayout bar = row();
        bar.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 8));
        TextView prev = Ui.button(this, "‹", Ui.CARD, Ui.TEXT, v -> step(-1));
        prev.setContentDescription("Previous");
        bar.addView(prev, Ui.lpMargin(this, 0, WRAP, 1, 0, 0, 4, 0));
        bar.addView(Ui.button(this, "🔊 Read", Ui.ACCENT, Color.BLACK, v -> readAloud()),
                Ui.lpMargin(this, 0, WRAP, 2, 4, 0, 4, 0));
        bar.addView(Ui.button(this, "■ Stop", Ui.CARD, Ui.TEXT, v -> speaker.stop()),
                Ui.lpMargin(this, 0, WRAP, 2, 4, 0, 4, 0));
        TextView next = Ui.button(this, "›", Ui.CARD, Ui.TEXT, v -> step(1));
        next.setContentDescription("Next");
        bar.addView(next, Ui.lpMargin(this, 0, WRAP, 1, 4, 0, 0, 0));
        root.addView(bar);
    }

    /** Puts the loaded photos on the page. Called when one arrives. */
    private void fillPictures() {
        if (isDestroyed()) return;
        int screen = getResources().getDisplayMetrics().widthPixels;
        for (Map.Entry<ImageView, Item> e : boxes.entrySet()) {
            Item an = e.getValue();
            // List boxes ask for about 120dp pictures; the item page asks for the screen width
            // capped at 960px, so a 1080px screen asks for 960.
            Bitmap b = open == null
                    ? pictures.getForList(an, Ui.dp(this, 120))
                    : pictures.get(an, Math.min(960, screen));
            // A picture not yet available leaves the emoji showing; a later call fills it in.
            if (b == null) continue;
            e.getKey().setImageBitmap(b);
            if (e.getKey().getParent() instanceof FrameLayout) {
                FrameLayout holder = (FrameLayout) e.getKey().getParent();
                // The parent is the pictureBox frame, whose child 0 is the emoji.
                holder.getChildAt(0).setVisibility(View.GONE); // hide the emoji behind the picture
                // Drawings in the list get a light background; photos fill their box.
                if (open == null && pictures.hasArt(an))
                    holder.setBackground(Ui.round(0xFFEEF1F5, 12, this));
            }
            // In the list, drawings are fitted whole and photos are cropped to fill the card.
            if (open == null) e.getKey().setScaleType(pictures.hasArt(an)
                    ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        }
        // The credit text says whether this item's photo is already in the app.
        if (open != null && credit != null)
            credit.setText(pictures.has(open) ? "Photo: Wikipedia · who took it?"
                    : "The photo comes from Wikipedia - it needs the internet the first time");
        if (open == null) {
            // Queue the visible pictures again shortly after.
            later.removeCallbacks(askVisible);
            later.postDelayed(askVisible, 200);
        }
    }

    private void closeAnimal() {
        open = null;
        speaker.stop();
        build();
    }

    @Override
    public void onBackPressed() {
        // Back closes the item page first, then climbs out of the section, then clears a search on
        // the entrance, and only then leaves the app.
        if (open != null) closeAnimal();
        else if (group != null) goUp();
        else if (searching()) { query = ""; build(); }
        else super.onBackPressed();
    }

    private void show(String address) {
        if (address.isEmpty()) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
        } catch (RuntimeException e) {
            toast("No browser found.");
        }
    }

    // ---------------- the menu ----------------

    /** Offers to open the speech settings when no voice is installed. */
    private void noVoice() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("No voice for this language")
                .setMessage("The phone has no voice for this language yet. Open the "
                        + "speech settings, then install the voice (Swedish, English or "
                        + "Russian) for the speech engine.")
                .setPositiveButton("Speech settings", (d, w) -> {
                    try {
                        startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
                    } catch (RuntimeException e) {
                        toast("Open the phone settings and search for: speech.");
                    }
                })
                .setNegativeButton("Close", null)
                .show();
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    private void menu() {
        LinearLayout f = column();
        int p = Ui.dp(this, 16);
        f.setPadding(p, p, p, p);
        ScrollView sv = new ScrollView(this);
        sv.addView(f);
        final AlertDialog d = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setView(sv).setNegativeButton("Close", null).create();
        // Both values are read when the menu opens; each toggle writes the opposite, and the next
        // menu shows the new state.
        boolean auto = prefs.getBoolean("auto", true);
        boolean slow = prefs.getBoolean("slow", false);
        item(f, d, "Read aloud when an item opens: " + (auto ? "yes" : "no"),
                () -> prefs.edit().putBoolean("auto", !auto).apply());
        item(f, d, "Voice speed: " + (slow ? "slow" : "normal"), () -> {
            prefs.edit().putBoolean("slow", !slow).apply();
            // The new rate applies at once: leaving slow mode gives 0.9, entering it gives 0.7.
            speaker.rate = slow ? 0.9f : 0.7f;
        });
        item(f, d, "Fetch all photos now", this::fetchAll);
        TextView screen = Ui.text(this, "Screen", 13, Ui.DIM, false);
        f.addView(screen);
        LinearLayout s = row();
        final String[][] modes = {{"auto", "Auto"}, {"phone", "Phone"}, {"tablet", "Tablet"}};
        for (String[] m : modes) {
            // The chip matching the stored mode shows as selected. Picking one rebuilds, so
            // tablet() and Ui.scale take the new mode.
            s.addView(Ui.chip(this, m[1], prefs.getString("screen", "auto").equals(m[0]), v -> {
                prefs.edit().putString("screen", m[0]).apply();
                d.dismiss();
                build();
            }), Ui.lpMargin(this, WRAP, WRAP, 0, 0, 6, 8, 6));
        }
        f.addView(s);
        item(f, d, "Updates of this app · " + UpdateCheck.versionLine(this), () -> UpdateCheck.status(this));
        item(f, d, "Terms of use", () -> License.show(this));
        item(f, d, "About", () -> About.show(this, getString(R.string.about_icon),
                getString(R.string.app_name),
                "1.1", getString(R.string.about_tagline)));
        d.show();
    }

    private void item(LinearLayout in, AlertDialog d, String text, Runnable act) {
        in.addView(Ui.button(this, text, Ui.BTN, Ui.TEXT, v -> {
            // The dialog closes before the action runs, so a dialog opened by the action is not
            // left behind it.
            d.dismiss();
            act.run();
        }), Ui.lpMargin(this, MATCH, WRAP, 0, 0, 8, 0, 0));
    }

    /** Starts fetching every photo that is still missing – "fetch all photos now". */
    private void fetchAll() {
        pictures.retry();
        int missing = 0;
        // The estimate allows 1.5 seconds per photo, using integer division. 200 missing gives 200
        // * 3 / 2 / 60 = 5 minutes, while 30 gives 45 / 60 = 0, raised to 1.
        for (Item a : book.animals) if (!pictures.has(a)) missing++;
        if (missing > 0) pictures.fetchAll(book.animals);
        toast(missing == 0 ? "All photos are already in the app."
                : "Fetching " + missing + " photos… (about "
                        + Math.max(1, missing * 3 / 2 / 60) + " minutes)");
    }

}
