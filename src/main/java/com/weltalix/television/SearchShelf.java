/*
 * Shows one row of search results for a single result kind, split into per-source batches that
 * each get a chip in the header. Choosing a chip makes that batch active and binds a page of
 * reusable cards to it. Key and focus handlers on chips and cards keep the shared fields active,
 * first, position and airing in step. The per-source positions map remembers where the user was in
 * each batch. For kind 3, a column of program rows and a details panel sit beside a vertical stack
 * of cards, and the updating flag keeps focus events fired during a rebind from changing that
 * state.
 */
package com.weltalix.television;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class SearchShelf {
    final TvSearchActivity host;
    final SearchViews ui;
    final int kind;
    final boolean programs, video;
    final int height;
    final LinearLayout panel, header, chips, details;
    final HorizontalScrollView strip;
    final FrameLayout items;
    final TextView detailTitle, detailTime, detailBody;
    /**
     * Batches are keyed by source id, and only non-empty batches are stored, so every stored batch
     * has at least one hit.
     */
    final Map<String, TvSearch.Batch> batches = new HashMap<>();
    /**
     * The map order is arrival order, not screen order; the chip order on screen is the child
     * order of chips, which add() keeps in host.sources order.
     */
    final Map<String, TextView> buttons = new LinkedHashMap<>();
    final ArrayList<Card> cards = new ArrayList<>();
    final ArrayList<TextView> slots = new ArrayList<>();
    /**
     * Holds the last current index for each source id, so reselecting a chip restores where the
     * user was in that batch.
     */
    final Map<String, Integer> positions = new HashMap<>();
    TvSearch.Batch active;
    /**
     * first is the hit index shown in card slot 0, position is the index of the current hit, and
     * airing indexes the current hit's programs list for the selected program row.
     */
    int first, position, airing;
    /**
     * Set for the whole of bind(), so the focus listeners ignore focus changes caused by rebinding
     * views.
     */
    boolean updating;

    /**
     * One reusable card view: its slot in items is fixed when it is created, while index and bound
     * change on every bind.
     */
    final class Card {
        final LinearLayout root = new LinearLayout(host);
        final FrameLayout artBox = new FrameLayout(host);
        // Shows the text fallback whenever no artwork bitmap is set.
        final ImageView art = new ImageView(host) {
            @Override
            public void setImageBitmap(Bitmap bitmap) {
                super.setImageBitmap(bitmap);
                fallback.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
            }
        };
        final TextView title = ui.label("", video ? 12f : 14f, true),
                sub = ui.label("", 13f, false), badge = ui.label("", 12f, true),
                fallback = ui.label("", 16f, true);
        int index;
        TvSearch.Hit bound;

        Card() {
            root.setFocusable(true);
            root.setFocusableInTouchMode(false);
            root.setOrientation(LinearLayout.VERTICAL);
            int p = ui.px(2); root.setPadding(p, p, p, p);
            // Video cards get a filled rounded box behind cropped artwork; other kinds stay
            // transparent.
            artBox.setBackground(SearchViews.fill(video ? SearchViews.INK : 0, ui.px(6), 0, 0));
            artBox.setClipToOutline(true);
            fallback.setSingleLine(false); fallback.setMaxLines(video ? 5 : 1);
            fallback.setGravity(Gravity.CENTER); fallback.setTextColor(SearchViews.LIGHT);
            fallback.setPadding(ui.px(5), 0, ui.px(5), 0);
            artBox.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
            art.setScaleType(video ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            artBox.addView(art, new FrameLayout.LayoutParams(-1, -1));
            // Non-video art is fit inside padding rather than cropped, so the whole image stays
            // visible.
            if (!video) art.setPadding(ui.px(7), ui.px(5), ui.px(7), ui.px(3));
            if (video) {
                badge.setTextColor(SearchViews.INK); badge.setGravity(Gravity.CENTER);
                badge.setBackground(SearchViews.fill(0xffa9e5cf, ui.px(3), 0, 0));
                badge.setPadding(ui.px(4), 0, ui.px(4), 0);
                FrameLayout.LayoutParams b = new FrameLayout.LayoutParams(-2, ui.px(21), Gravity.BOTTOM | Gravity.LEFT);
                b.setMargins(ui.px(5), 0, 0, ui.px(4));
                artBox.addView(badge, b);
            }
            // Weight 1 with zero height lets the artwork take whatever height is left after the
            // title and sub lines.
            root.addView(artBox, new LinearLayout.LayoutParams(-1, 0, 1));
            title.setPadding(ui.px(4), 0, ui.px(4), 0); title.setGravity(Gravity.CENTER);
            if (programs) { title.setSingleLine(false); title.setMaxLines(3); }
            root.addView(title, SearchViews.size(-1, ui.px(programs ? 58 : 25)));
            // Only kind 2 cards get the second line, which bind() fills from hit.now.
            if (kind == 2) {
                sub.setGravity(Gravity.CENTER); sub.setPadding(ui.px(4), 0, ui.px(4), 0);
                root.addView(sub, SearchViews.size(-1, ui.px(23)));
            }
            // On the programs shelf, focusing a card other than the current one calls move(),
            // which rebinds and refocuses, so the early return skips recording a stale position.
            root.setOnFocusChangeListener((view, has) -> {
                if (has && !updating && bound != null) {
                    if (programs && index != position) { move(index); return; }
                    position = index; positions.put(active.owner.id, position);
                    host.reveal(SearchShelf.this);
                }
                paint();
            });
            root.setOnClickListener(view -> {
                if (bound == null) return;
                // A click on the current program card opens the selected row's program; on any
                // other card it opens that channel's first program.
                if (programs) host.program(bound, bound.programs.get(position == index ? airing : 0));
                else host.open(kind, bound);
            });
            root.setOnKeyListener((view, key, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                // Up walks back through program cards one at a time and reaches the chip only from
                // the first card; on the other shelves it goes straight to the chip.
                if (key == KeyEvent.KEYCODE_DPAD_UP) {
                    if (programs && position > 0) move(position - 1); else focusChip();
                } else if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // On the programs shelf Down steps to the next card, and move() clamps at the
                    // last hit; other shelves hand focus to the next shelf.
                    if (programs) move(position + 1); else host.adjacent(kind, 1);
                } else if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (programs) {
                        // The focused slot is airing minus the window start used by programList():
                        // airing 5 gives start 2 and slot 3, while airing 1 gives start 0 and slot
                        // 1.
                        if (key == KeyEvent.KEYCODE_DPAD_RIGHT)
                            slots.get(airing - Math.max(0, airing - 3)).requestFocus();
                        else focusChip();
                    } else move(position + (key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1));
                } else if (key == KeyEvent.KEYCODE_PAGE_UP || key == KeyEvent.KEYCODE_CHANNEL_UP) {
                    // Page keys jump a whole page, 3 cards on the programs shelf and 7 elsewhere,
                    // and move() clamps the result.
                    move(position - (programs ? 3 : 7));
                } else if (key == KeyEvent.KEYCODE_PAGE_DOWN || key == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                    move(position + (programs ? 3 : 7));
                } else return false;
                return true;
            });
        }

        /**
         * The view tag encodes the kind key and hit index. Content is rebuilt only when the hit
         * object changes, so paging over the same hits keeps already loaded artwork.
         */
        void bind(TvSearch.Hit hit, int at) {
            index = at; root.setVisibility(View.VISIBLE); root.setTag("hit:" + TvSearch.KEYS[kind] + ":" + at);
            if (hit != bound) {
                // The fallback text stays visible until the overridden setImageBitmap receives a
                // non-null bitmap.
                bound = hit; final String url = VodActivity.artwork(hit.item); fallback.setText(video ? hit.name : "TV");
                fallback.setVisibility(View.VISIBLE);
                title.setText(hit.name); root.setContentDescription(hit.name + " \u00b7 " + hit.owner.name);
                if (video) {
                    String rating = VodActivity.field(null, hit.item, "rating", "rating_5based");
                    // When the item has no plain "rating" field the value is doubled as a
                    // five-based score, so 3.5 shows as 7.0. The badge appears only for 0 < r ≤
                    // 10, and non-numeric text hides it.
                    try { double r = Double.parseDouble(rating); if (VodActivity.field(null, hit.item, "rating").isEmpty()) r *= 2;
                        badge.setVisibility(r > 0 && r <= 10 ? View.VISIBLE : View.GONE);
                        badge.setText(String.format(Locale.getDefault(), "%.1f", r));
                    } catch (NumberFormatException error) { badge.setVisibility(View.GONE); }
                } else if (!programs) sub.setText(hit.now.isEmpty() ? "No information" : hit.now);
                host.posters.load(url, art);
            }
            paint();
        }

        void paint() {
            boolean focused = root.hasFocus(), current = programs && index == position;
            // A focused card, the current program card and any other card each get their own fill.
            // Only the current, unfocused program card gets a thin outline.
            root.setBackground(SearchViews.fill(focused ? 0xfff9fbfd : current ? SearchViews.CHIP : SearchViews.TILE, ui.px(6),
                    current && !focused ? ui.px(0.8f) : 0, 0xffa9e5cf));
            title.setTextColor(focused ? SearchViews.INK : SearchViews.WHITE);
            sub.setTextColor(focused ? SearchViews.INK : SearchViews.LIGHT);
            if (!video) fallback.setTextColor(focused ? SearchViews.INK : SearchViews.LIGHT);
            // Non-program titles are single-line, so the focused one scrolls as a marquee; program
            // titles wrap to three lines instead.
            if (!programs) {
                title.setEllipsize(focused ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
                title.setMarqueeRepeatLimit(-1); title.setSelected(focused);
            }
        }
    }

    SearchShelf(TvSearchActivity screen, int type) {
        host = screen; ui = host.ui; kind = type; programs = type == 3; video = type <= 1;
        // Panel height depends on kind: 416 for programs, 289 for video kinds and 165 for the
        // rest, scaled by ui.px.
        height = ui.px(programs ? 416 : video ? 289 : 165);
        panel = new LinearLayout(host); panel.setTag("row:" + TvSearch.KEYS[type]); panel.setOrientation(LinearLayout.VERTICAL);
        // The panel stays hidden until add() receives a non-empty batch.
        panel.setVisibility(View.GONE);
        header = new LinearLayout(host); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBaselineAligned(false);
        TextView title = ui.label(TvSearch.LABELS[kind], 15, true); title.setPadding(ui.px(2), 0, ui.px(24), 0);
        header.addView(title, SearchViews.size(-2, -1));
        panel.addView(header, SearchViews.size(-1, ui.px(45)));
        strip = new HorizontalScrollView(host); strip.setHorizontalScrollBarEnabled(false);
        strip.setFocusable(false); strip.setSmoothScrollingEnabled(false);
        chips = new LinearLayout(host); chips.setGravity(Gravity.CENTER_VERTICAL);
        strip.addView(chips, new FrameLayout.LayoutParams(-2, -1));
        header.addView(strip, SearchViews.flex());
        // The previous and next buttons are added after the chip strip, so they sit at the right
        // end of the header.
        pageButton("\u2039", -1); pageButton("\u203a", 1);
        items = new FrameLayout(host); panel.addView(items, new LinearLayout.LayoutParams(-1, 0, 1));
        details = new LinearLayout(host); details.setOrientation(LinearLayout.VERTICAL);
        details.setBackground(SearchViews.fill(SearchViews.TILE, ui.px(7), 0, 0));
        details.setPadding(ui.px(15), ui.px(9), ui.px(15), ui.px(14));
        detailTitle = ui.label("", 18, true); detailTitle.setSingleLine(false); detailTitle.setMaxLines(2);
        detailTime = ui.label("", 13, false); detailTime.setTextColor(SearchViews.LIGHT);
        detailBody = ui.label("", 14, false); detailBody.setSingleLine(false); detailBody.setMaxLines(8);
        detailBody.setGravity(Gravity.TOP); detailBody.setPadding(0, ui.px(5), 0, 0);
        if (programs) {
            details.addView(detailTitle, SearchViews.size(-1, -2));
            details.addView(detailTime, SearchViews.size(-1, ui.px(28)));
            details.addView(detailBody, SearchViews.size(-1, -2));
            // The details panel starts at 63.5% of the content width, just right of the program
            // rows, which span 15.8% to 61.6%.
            int x = Math.round((ui.w - ui.px(44)) * .635f);
            items.addView(details, SearchViews.at(x, ui.px(3), -1, -2));
        }
    }

    /**
     * A click moves first by one page and clamps it to [0, hits − page]. With 20 hits and first
     * 12, Next gives min(13, 19) = 13, so the last page is always full. Position then resets to
     * the new first card.
     */
    private void pageButton(String text, int direction) {
        TextView b = ui.label(text, 28, true); b.setGravity(Gravity.CENTER);
        b.setBackground(SearchViews.fill(SearchViews.CHIP, ui.px(8), 0, 0));
        b.setContentDescription((direction < 0 ? "Previous " : "Next ") + TvSearch.LABELS[kind]);
        b.setOnClickListener(view -> {
            if (active == null) return;
            int page = programs ? 3 : 7;
            first = Math.min(Math.max(0, active.hits.size() - page), Math.max(0, first + page * direction));
            position = first; airing = 0; positions.put(active.owner.id, first); bind();
        });
        LinearLayout.LayoutParams lp = SearchViews.size(ui.px(58), ui.px(44)); lp.leftMargin = ui.px(8); header.addView(b, lp);
    }

    /**
     * Clears all batches, chips and positions, but keeps the created cards and program rows for
     * reuse, only hiding and unbinding them.
     */
    void reset() {
        active = null; airing = first = position = 0; positions.clear(); batches.clear(); buttons.clear();
        chips.removeAllViews(); panel.setVisibility(View.GONE);
        for (Card card : cards) { card.bound = null; card.art.setTag(null); card.art.setImageDrawable(null); card.root.setVisibility(View.GONE); }
        for (View slot : slots) slot.setVisibility(View.GONE);
    }

    /**
     * Empty batches are dropped. A repeat batch for a known source replaces the stored one and
     * reuses its chip.
     */
    void add(TvSearch.Batch batch) {
        if (batch.hits.isEmpty()) return;
        String id = batch.owner.id; batches.put(id, batch); panel.setVisibility(View.VISIBLE);
        if (!buttons.containsKey(id)) {
            TextView chip = ui.pill(batch.owner.name, "chip:" + TvSearch.KEYS[kind] + ":" + id);
            // Focusing a chip selects its batch immediately, so moving across chips with the D-pad
            // switches the cards shown below.
            chip.setOnFocusChangeListener((view, has) -> { if (has) { select(id); positions.put(id, position);
                host.reveal(SearchShelf.this); showChip(chip); } ui.paint(chip); });
            chip.setOnClickListener(view -> select(id));
            chip.setOnKeyListener((view, key, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (key == KeyEvent.KEYCODE_DPAD_DOWN) focusItem();
                else if (key == KeyEvent.KEYCODE_DPAD_UP) host.adjacent(kind, -1);
                else if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    int next = chips.indexOfChild(view) + (key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                    if (next >= 0 && next < chips.getChildCount()) chips.getChildAt(next).requestFocus();
                } else return false;
                return true;
            });
            // Counts the chips already present whose source comes before this one in host.sources.
            // With sources A, B, C, where B and C have arrived, A is inserted at index 0.
            int pos = 0;
            for (LivePlaylists.Source source : host.sources) {
                if (source.id.equals(id)) break;
                if (buttons.containsKey(source.id)) pos++;
            }
            buttons.put(id, chip);
            LinearLayout.LayoutParams lp = SearchViews.size(-2, ui.px(33)); lp.rightMargin = ui.px(10);
            chips.addView(chip, pos, lp);
        }
        // While the user has not entered this row, the leftmost chip's batch is selected.
        // Otherwise a refreshed batch for the active source is reselected; it is a new object, so
        // select() rebinds it.
        if (active == null || (!panel.hasFocus() && positions.isEmpty())) {
            View firstChip = chips.getChildAt(0);
            for (Map.Entry<String, TextView> e : buttons.entrySet()) if (e.getValue() == firstChip) { select(e.getKey()); break; }
        } else if (active.owner.id.equals(id) && !panel.hasFocus()) select(id);
        // Showing this panel can shift the layout, so the host is asked to reveal whichever shelf
        // currently holds focus.
        for (SearchShelf shelf : host.shelves) if (shelf != null && shelf.panel.hasFocus()) host.reveal(shelf);
    }

    void showChip(View chip) {
        // Posting waits until layout has given the chip real bounds. A chip removed by reset() in
        // the meantime is skipped.
        strip.post(() -> {
            // The strip scrolls only as far as needed to bring the chip fully into view, on
            // whichever side it is clipped.
            if (chip.getParent() != chips) return;
            int left = chip.getLeft(), right = chip.getRight();
            if (left < strip.getScrollX()) strip.scrollTo(left, 0);
            else if (right > strip.getScrollX() + strip.getWidth()) strip.scrollTo(right - strip.getWidth(), 0);
        });
    }

    void select(String id) {
        // Unknown ids and the batch that is already active are ignored, so repeated chip focus
        // events do not rebind.
        TvSearch.Batch value = batches.get(id); if (value == null || active == value) return;
        // The outgoing position is saved only while the user is inside this row, so automatic
        // selections don't overwrite remembered places.
        if (active != null && panel.hasFocus()) positions.put(active.owner.id, position);
        active = value;
        for (Map.Entry<String, TextView> entry : buttons.entrySet()) {
            TextView chip = entry.getValue(); chip.setActivated(entry.getKey().equals(id)); ui.paint(chip);
        }
        // The restored position is clamped to the new batch's last hit, which exists because add()
        // never stores empty batches.
        position = Math.min(value.hits.size() - 1, positions.containsKey(id) ? positions.get(id) : 0);
        // Programs put the current card at the top. Other shelves show up to five cards before it,
        // so position 9 gives first 4 and the current card in slot 5.
        first = programs ? position : Math.max(0, position - 5); airing = 0; bind();
    }

    void focusChip() {
        if (active != null) buttons.get(active.owner.id).requestFocus();
    }

    void focusItem() {
        // host.remember() runs only when focus enters the panel from outside. Cards are bound
        // first if none exist yet.
        if (active == null) return; if (!panel.hasFocus()) host.remember(); if (cards.isEmpty()) bind();
        // The current card's slot is position − first.
        cards.get(position - first).root.requestFocus();
    }

    /**
     * The index is clamped to the hits and a repeat index does nothing; changing hit resets the
     * program selection to its first entry.
     */
    void move(int index) {
        if (active == null) return; index = Math.max(0, Math.min(index, active.hits.size() - 1));
        if (position == index) return; airing = 0; position = index; positions.put(active.owner.id, position);
        if (programs) first = position;
        else if (index < first) first = index;
        else if (index >= first + 7) first = index - 6;
        bind(); focusItem();
    }

    void bind() {
        updating = true; int page = programs ? 3 : 7, count = Math.min(page, active.hits.size() - first);
        // Seven equal columns with six gaps fill the content width. Program cards instead stack
        // down the left column, 123 units apart.
        int width = ui.w - ui.px(44), gap = ui.px(7), size = (width - gap * 6) / 7, cardHeight = ui.px(programs ? 113 : video ? 215 : 94);
        // Cards are created lazily, only up to the largest page needed so far. Surplus cards are
        // hidden and unbound.
        while (cards.size() < count) {
            Card card = new Card(); int slot = cards.size();
            items.addView(card.root, SearchViews.at(programs ? 0 : slot * (size + gap), ui.px(3) + (programs ? slot * ui.px(123) : 0),
                    size, cardHeight));
            cards.add(card);
        }
        for (int slot = 0; slot < cards.size(); slot++) {
            Card card = cards.get(slot);
            if (slot < count) card.bind(active.hits.get(first + slot), first + slot);
            else { card.root.setVisibility(View.GONE); card.bound = null; card.art.setTag(null);
                card.art.setImageDrawable(null); }
        }
        // updating is cleared only after the program rows are rebuilt, so their focus events are
        // ignored too.
        if (programs) programList(); updating = false;
    }

    /**
     * The start gets the full day and time, and the end only its time and AM/PM marker. The
     * start's marker appears only when it differs, so 11:00 AM to 1:00 PM gives "…, 11:00 AM –
     * 1:00 PM", while 9:00 to 10:00 PM gives "…, 9:00 – 10:00 PM".
     */
    static String time(GuideStore.Program program) {
        SimpleDateFormat
                full = new SimpleDateFormat("EEE, MMM d, h:mm", Locale.getDefault()),
                end = new SimpleDateFormat("h:mm a", Locale.getDefault()),
                part = new SimpleDateFormat("a", Locale.getDefault());
        Date start = new Date(program.start), stop = new Date(program.end);
        return full.format(start) + (part.format(start).equals(part.format(stop)) ? ""
                : " " + part.format(start)) + " \u2013 " + end.format(stop);
    }

    void programList() {
        TvSearch.Hit hit = active.hits.get(position);
        // Shows up to five programs, starting three before airing when possible: airing 5 of 10
        // shows programs 2 to 6, with airing in slot 3.
        int start = Math.max(0, airing - 3), count = Math.min(5, hit.programs.size() - start);
        while (slots.size() < count) {
            final int slot = slots.size();
            TextView row = ui.label("", 15, false); row.setSingleLine(false); row.setMaxLines(2);
            row.setFocusable(true); row.setFocusableInTouchMode(false);
            row.setPadding(ui.px(12), 0, ui.px(10), 0);
            // Each row's tag holds its program index, so focusing a row makes it the selected
            // program and refreshes the details.
            row.setOnFocusChangeListener((view, has) -> { if (has && !updating) {
                airing = (int) view.getTag(); details(); host.reveal(SearchShelf.this);
            } paintSlot(row); });
            row.setOnClickListener(view -> {
                TvSearch.Hit current = active.hits.get(position);
                host.program(current, current.programs.get((int) view.getTag()));
            });
            row.setOnKeyListener((view, key, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (key == KeyEvent.KEYCODE_DPAD_LEFT) focusItem();
                else if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Up from the first program goes to the chip, and Down past the last program
                    // is consumed without moving. Otherwise the window is rebuilt around the new
                    // airing and the matching slot takes focus.
                    int next = airing + (key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                    if (next < 0) focusChip();
                    else if (next < active.hits.get(position).programs.size()) {
                        airing = next; programList(); slots.get(airing - Math.max(0, airing - 3)).requestFocus();
                    }
                } else if (key != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
                return true;
            });
            int width = ui.w - ui.px(44);
            // Rows sit in the middle column, 68 units apart, between the cards and the details
            // panel.
            items.addView(row, SearchViews.at(Math.round(width * .158f), ui.px(slot * 68 + 3),
                    Math.round(width * .458f), ui.px(61)));
            slots.add(row);
        }
        for (int slot = 0; slot < slots.size(); slot++) {
            TextView row = slots.get(slot);
            if (slot >= count) { row.setVisibility(View.GONE); continue; }
            GuideStore.Program program = hit.programs.get(start + slot);
            // The tag must be set before the row is shown, because the focus and click listeners
            // read it as the program index.
            row.setTag(start + slot); row.setText(program.title + "\n" + time(program));
            row.setVisibility(View.VISIBLE); paintSlot(row);
        }
        details();
    }

    /**
     * Always shows the program at airing for the current hit, so airing must be within that hit's
     * programs.
     */
    void details() {
        GuideStore.Program program = active.hits.get(position).programs.get(airing);
        detailTitle.setText(program.title); detailTime.setText(time(program));
        detailBody.setText(TextUtils.isEmpty(program.description) ? "No description available"
                : program.description);
    }

    /**
     * The focused row gets a light fill with dark text, and other rows are transparent with white
     * text.
     */
    void paintSlot(TextView row) {
        row.setBackground(SearchViews.fill(row.hasFocus() ? 0xffedf6fd : 0, ui.px(6), 0, 0));
        row.setTextColor(row.hasFocus() ? SearchViews.INK : SearchViews.WHITE);
    }
}
