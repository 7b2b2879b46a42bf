/*
 * Runs a full-screen TV search screen whose layout is built in code: a header holding a
 * microphone, a query field and a settings button, and a body that shows either a grid of saved
 * recent searches or four result shelves inside a scroll view. Each query change goes through
 * changeQuery, which cancels the worker, resets the shelves and schedules a debounced runQuery on
 * the main-thread handler. SearchWorker reports back through result, once per batch, and finished,
 * when the search ends. The flags submitting, inFlight, queued, editing and ignoreText coordinate
 * these callbacks with D-pad focus movement. Choosing a hit first re-checks its playlist, then
 * opens the item in MainActivity or tunes the channel.
 */
package com.weltalix.television;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** TV search screen. */
public final class TvSearchActivity extends Activity implements SearchWorker.Listener {
	/**
	 * Request code for the speech recognizer, matched in onActivityResult.
	 */
	static final int VOICE = 45;
	SearchViews ui;
	List<LivePlaylists.Source> sources;
	SearchWorker worker;
	PosterLoader posters;
	SearchHistory history;
	final Handler handler = new Handler(Looper.getMainLooper());
	FrameLayout page, body, historyBox;
	ScrollView scroll;
	LinearLayout shelvesBox;
	TextView message;
	ProgressBar spinner;
	SearchViews.Icon mic, gear, bin;
	EditText input;
	final List<TextView> recents = new ArrayList<>();
	/**
	 * Shelves are indexed by result kind 0 to 3 (movies, series, channels, programs, as the
	 * settings labels order them).
	 */
	final SearchShelf[] shelves = new SearchShelf[4];
	/**
	 * Per-kind switches loaded from preferences under TvSearch.KEYS. runQuery hands the worker a
	 * clone of this array.
	 */
	final boolean[] enabled = new boolean[4];
	/**
	 * Trimmed query being searched. Empty means the history view is shown.
	 */
	String term = "";
	/**
	 * submitting asks for focus to jump into results once they exist; inFlight stays true from
	 * changeQuery until finished; queued means the debounce has not fired yet; editing means
	 * keyboard() opened the soft keyboard; ignoreText mutes the TextWatcher during programmatic
	 * setText.
	 */
	boolean submitting, inFlight, queued, editing, ignoreText;
	/**
	 * progress shows the spinner only if the search is still running when its delayed post fires,
	 * so fast searches never show it.
	 */
	final Runnable debounce = this::runQuery, first = this::enterResults,
			progress = () -> {
				if (inFlight) spinner.setVisibility(View.VISIBLE);
			};

	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		ui = new SearchViews(this);
		sources = LivePlaylists.profiles(this);
		posters = new PosterLoader(this);
		worker = new SearchWorker(this, sources);
		history = new SearchHistory(getSharedPreferences("tv_search", MODE_PRIVATE));
		// Each kind defaults to enabled when no preference is stored.
		for (int k = 0; k < 4; k++) enabled[k] = history.prefs.getBoolean(TvSearch.KEYS[k], true);
		page = new FrameLayout(this); page.setBackground(GuidePalette.page()); setContentView(page);
		header();
		// The header takes the top 104 scaled pixels, and the body is placed below it.
		int top = ui.px(104);
		body = new FrameLayout(this);
		page.addView(body, SearchViews.at(0, top, -1, -1));
		scroll = new ScrollView(this);
		scroll.setVerticalScrollBarEnabled(false); scroll.setFocusable(false);
		scroll.setOverScrollMode(View.OVER_SCROLL_NEVER); scroll.setSmoothScrollingEnabled(false);
		body.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
		shelvesBox = new LinearLayout(this);
		shelvesBox.setOrientation(LinearLayout.VERTICAL);
		shelvesBox.setPadding(ui.px(22), 0, ui.px(22), ui.px(12));
		scroll.addView(shelvesBox, new FrameLayout.LayoutParams(-1, -2));
		// The shelves are created once and kept. changeQuery resets them instead of rebuilding
		// them.
		for (int k = 0; k < 4; k++) {
			shelves[k] = new SearchShelf(this, k);
			shelvesBox.addView(shelves[k].panel, SearchViews.size(-1, shelves[k].height));
		}
		historyBox = new FrameLayout(this);
		body.addView(historyBox, new FrameLayout.LayoutParams(-1, -1));
		message = ui.label("", 17, false); message.setGravity(Gravity.CENTER);
		message.setTextColor(0xffd3e6ef); message.setSingleLine(false); message.setMaxLines(3);
		body.addView(message, new FrameLayout.LayoutParams(-1, ui.px(94), Gravity.CENTER));
		spinner = new ProgressBar(this);
		spinner.setIndeterminateTintList(ColorStateList.valueOf(0xffffffff));
		spinner.setContentDescription("Searching");
		page.addView(spinner, new FrameLayout.LayoutParams(ui.px(44), ui.px(44), Gravity.CENTER));
		spinner.setVisibility(View.GONE);
		mic.requestFocus();
		// After recreation, the saved term is put back with ignoreText set so the TextWatcher does
		// not start a second query. The saved "results" flag becomes the immediate argument, so
		// focus returns into the results.
		String prior = state == null ? "" : state.getString("term", "");
		if (!prior.isEmpty()) {
			ignoreText = true; input.setText(prior); input.setSelection(input.length());
			ignoreText = false;
			changeQuery(prior, state.getBoolean("results", false));
		} else {
			showHistory();
			// Auto voice runs only on a fresh launch, never after recreation. It is posted so it
			// runs after the layout is attached.
			if (state == null && history.prefs.getBoolean("autoVoice", false))
				mic.post(this::voice);
		}
	}

	void header() {
		// The query bar is 62.5% of the width and centred. For example, a width of 1920 gives bar
		// 1200 and x0 360.
		int availW = ui.w, bar = Math.round(availW * .625f);
		int x0 = (availW - bar) / 2;
		// The mic sits at 8.3% of the width minus 29 scaled pixels. For a width of 1920 that is
		// 159 minus px(29).
		int leftEdge = Math.round(availW * .083f) - ui.px(29);
		int settingsX = availW - ui.px(66);
		mic = new SearchViews.Icon(this, 0); gear = new SearchViews.Icon(this, 1);
		page.addView(mic, SearchViews.at(leftEdge, ui.px(23), ui.px(58), ui.px(58)));
		page.addView(gear, SearchViews.at(settingsX, ui.px(31), ui.px(42), ui.px(42)));
		input = new EditText(this); input.setTag("query");
		input.setContentDescription("Search"); input.setSingleLine(true);
		input.setFocusableInTouchMode(true); input.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.px(18));
		input.setPadding(ui.px(23), 0, ui.px(18), 0); input.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
		input.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		input.setInputType(InputType.TYPE_CLASS_TEXT); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
		input.setShowSoftInputOnFocus(true);
		page.addView(input, SearchViews.at(x0, ui.px(24), bar, ui.px(56)));
		// Both focus listeners repaint the field, because its colours follow input focus and its
		// hint follows mic focus.
		input.setOnFocusChangeListener((view, focus) -> { if (!focus) hideKeyboard(); paintInput(); });
		mic.setOnFocusChangeListener((view, focus) -> { mic.invalidate(); paintInput(); });
		mic.setOnClickListener(view -> voice());
		input.setOnClickListener(view -> keyboard());
		gear.setOnClickListener(view -> settings());
		for (View control : new View[]{mic, input, gear}) control.setOnKeyListener(this::headerKey);
		// Hardware search/voice keys are handled in dispatchKeyEvent.
		input.setOnEditorActionListener((view, action, event) -> {
			// Non-down events are consumed so one key press submits only once.
			if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
			// IME_ACTION_UNSPECIFIED has the same value as IME_NULL, which a hardware Enter press
			// reports.
			if (action == EditorInfo.IME_ACTION_SEARCH || action == EditorInfo.IME_ACTION_DONE
					|| action == EditorInfo.IME_ACTION_GO || action == EditorInfo.IME_ACTION_UNSPECIFIED) {
				submit(view.getText().toString());
				return true;
			}
			return false;
		});
		input.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
			@Override public void afterTextChanged(Editable value) {
				// Every user edit restarts the debounced search.
				if (!ignoreText) changeQuery(value.toString(), false);
			}
		});
		paintInput();
	}

	/**
	 * A focused field is painted light with dark text and a caret. An unfocused one is dark with
	 * white text.
	 */
	void paintInput() {
		boolean focus = input.hasFocus();
		input.setHint(mic.hasFocus() ? "Speak to search" : "Search");
		input.setTextColor(focus ? 0xff0a1b2d : 0xffffffff);
		input.setHintTextColor(focus ? 0xff0a1b2d : 0xffd3e6ef);
		input.setBackground(SearchViews.fill(focus ? 0xfff9fbfd : 0xff17364a,
				ui.px(6), ui.px(1), focus ? 0xfff9fbfd : 0xff528e98));
		input.setCursorVisible(focus);
	}

	boolean headerKey(View source, int code, KeyEvent event) {
		// Releases of confirm keys on the field are swallowed, because the matching press was
		// already handled below.
		if (event.getAction() != KeyEvent.ACTION_DOWN)
			return source == input && (code == KeyEvent.KEYCODE_DPAD_CENTER
					|| code == KeyEvent.KEYCODE_ENTER
					|| code == KeyEvent.KEYCODE_NUMPAD_ENTER);
		// DOWN tries these in order: from gear with no term to the bin; with no term to the first
		// recent pill; while a search runs with no results yet, a submit that enters them on
		// arrival; otherwise into the first shelf's chip, saving the term. It is always consumed.
		if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (source == gear && term.isEmpty() && bin != null) bin.requestFocus();
			else if (term.isEmpty()) {
				if (!recents.isEmpty()) recents.get(0).requestFocus();
			}
			else if (inFlight && firstShelf() == null) {
				submit(input.getText().toString());
			} else if (firstShelf() != null) {
				remember(); hideKeyboard(); firstShelf().focusChip();
			}
			return true;
		}
		// Nothing lies above the header, so UP is consumed.
		if (code == KeyEvent.KEYCODE_DPAD_UP) return true;
		if (source == input && (code == KeyEvent.KEYCODE_DPAD_CENTER
				|| code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
			// Key repeats are ignored. Enter or Numpad Enter with text submits; DPAD_CENTER, or an
			// empty field, opens the keyboard.
			if (event.getRepeatCount() == 0) {
				if (code != KeyEvent.KEYCODE_DPAD_CENTER && input.length() > 0)
					submit(input.getText().toString());
				else keyboard();
			}
			return true;
		}
		if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
			boolean right = code == KeyEvent.KEYCODE_DPAD_RIGHT;
			if (source == input) {
				// While editing, left and right move the caret until it reaches an edge of the
				// text. Only then does focus hop to the mic or gear, so a right press with the
				// caret at the end goes to gear.
				if (editing && (right ? input.getSelectionEnd() < input.length()
						: input.getSelectionStart() > 0)) return false;
				(right ? gear : mic).requestFocus();
			} else if ((source == mic && right) || (source == gear && !right)) {
				input.requestFocus();
			}
			return true;
		}
		return false;
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		int code = event.getKeyCode();
		// The search and voice-assist keys start voice input on their first press and are consumed
		// for every action.
		if (code == KeyEvent.KEYCODE_SEARCH || code == KeyEvent.KEYCODE_VOICE_ASSIST) {
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) voice();
			return true;
		}
		// Typing while another control has focus moves focus to the query field first.
		if (event.getAction() == KeyEvent.ACTION_DOWN && !input.hasFocus()
				&& !event.isCtrlPressed() && !event.isAltPressed()
				&& (event.isPrintingKey() || code == KeyEvent.KEYCODE_DEL)) {
			// Focus moves before super dispatches the event, so the typed key reaches the field.
			input.requestFocus(); input.setSelection(input.length());
		}
		return super.dispatchKeyEvent(event);
	}

	void keyboard() {
		// Setting editing lets headerKey give left and right to caret movement.
		input.requestFocus(); input.setSelection(input.length()); editing = true;
		input.setShowSoftInputOnFocus(true);
		InputMethodManager keys = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (keys != null) keys.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
	}

	void hideKeyboard() {
		editing = false; input.setShowSoftInputOnFocus(true);
		InputMethodManager keys = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (keys != null && input.getWindowToken() != null) keys.hideSoftInputFromWindow(input.getWindowToken(), 0);
	}

	void voice() {
		// Guards a voice() call that was posted and is run after the screen started finishing.
		if (isFinishing() || isDestroyed()) return;
		hideKeyboard(); mic.requestFocus();
		Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
				.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
				.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
				.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak to search");
		// A missing recognizer or a refused permission falls back to typing.
		try { startActivityForResult(speech, VOICE); }
		catch (ActivityNotFoundException | SecurityException ignored) {
			Toast.makeText(this, "Voice search is unavailable on this device. Type your search.", Toast.LENGTH_SHORT).show();
			keyboard();
		}
	}

	@Override protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (request != VOICE) return;
		// Only the first transcription is used, since one result was requested. A cancelled, empty
		// or blank result returns focus to the field.
		ArrayList<String> heard = data == null ? null
				: data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		if (result == RESULT_OK && heard != null && !heard.isEmpty()
				&& heard.get(0) != null && !heard.get(0).trim().isEmpty()) submit(heard.get(0));
		else input.requestFocus();
	}

	/**
	 * Rebuilds the history view from scratch on every call. bin is null whenever no grid exists,
	 * which headerKey checks.
	 */
	void showHistory() {
		scroll.setVisibility(View.GONE); historyBox.setVisibility(View.VISIBLE);
		recents.clear(); historyBox.removeAllViews(); bin = null;
		List<String> values = history.read();
		// A prompt replaces the grid when nothing is stored or saving history is switched off.
		if (values.isEmpty() || !history.prefs.getBoolean("remember", true)) {
			message.setText("Choose the microphone or select Search to type."); message.setVisibility(View.VISIBLE);
			return;
		}
		message.setVisibility(View.GONE);
		// Pills form a two-column grid that starts at 20% of the width, with each column 32% wide.
		int x = Math.round(ui.w * .2f), column = Math.round(ui.w * .32f);
		TextView title = ui.label("Search history", 15, true);
		historyBox.addView(title, SearchViews.at(x, ui.px(11), column, ui.px(34)));
		bin = new SearchViews.Icon(this, 2);
		historyBox.addView(bin, SearchViews.at(ui.w - x - ui.px(34), ui.px(8), ui.px(38), ui.px(38)));
		bin.setOnClickListener(view -> confirmClear());
		bin.setOnKeyListener((view, code, event) -> {
			if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
			if (code == KeyEvent.KEYCODE_DPAD_UP) { gear.requestFocus(); return true; }
			if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_LEFT) {
				// Goes to pill 1, or to pill 0 when only one pill exists. The grid exists only
				// when values was non-empty.
				recents.get(Math.min(1, recents.size() - 1)).requestFocus(); return true;
			}
			// RIGHT is consumed so focus stays on the bin.
			return code == KeyEvent.KEYCODE_DPAD_RIGHT;
		});
		for (String value : values) {
			int index = recents.size();
			TextView pill = ui.pill(value, "recent:" + index); pill.setMaxWidth(column - ui.px(22));
			pill.setOnClickListener(view -> submit(value));
			// Focus is parked on the field before the rebuild removes this pill. It then lands on
			// the same index, or on the last pill if the list got shorter.
			pill.setOnLongClickListener(view -> {
				history.remove(value); input.requestFocus(); showHistory();
				if (!recents.isEmpty()) recents.get(Math.min(index, recents.size() - 1)).requestFocus();
				return true;
			});
			pill.setOnKeyListener((view, code, event) -> {
				if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
				if (code == KeyEvent.KEYCODE_DPAD_UP) {
					// Grid navigation: the index step is 2 vertically and 1 horizontally. UP from
					// the first row returns to the field.
					if (index < 2) input.requestFocus(); else recents.get(index - 2).requestFocus();
				} else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
					if (index + 2 < recents.size()) recents.get(index + 2).requestFocus();
				} else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
					if (index % 2 == 1) recents.get(index - 1).requestFocus();
				} else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
					// RIGHT from the right column, or from a lone last pill, goes to the bin.
					if (index % 2 == 0 && index + 1 < recents.size()) recents.get(index + 1).requestFocus();
					else bin.requestFocus();
				} else return false;
				return true;
			});
			recents.add(pill);
			// Pill i goes to column i % 2 and row i / 2, with rows 47 units apart starting at 57.
			// Index 3, for example, lands in the right column at px(104).
			int cx = x + index % 2 * column, cy = ui.px(index / 2 * 47 + 57);
			historyBox.addView(pill, SearchViews.at(cx, cy, -2, ui.px(33)));
		}
	}

	void confirmClear() {
		new BrandTypography.DialogBuilder(this).setTitle("Clear search history?")
				.setMessage("Remove all recent searches from this device?")
				.setNegativeButton("Cancel", null).setPositiveButton("Clear", (dialog, which) -> {
					history.clear(); input.requestFocus(); showHistory();
				}).show();
	}

	void settings() {
		hideKeyboard();
		// Indices 0 to 3 map onto enabled. Index 4 is "remember" and index 5 is "autoVoice".
		String[] names = {"Movies", "Series", "Channels", "Programs", "Save search history", "Start voice search on opening"};
		boolean[] choices = {enabled[0], enabled[1], enabled[2], enabled[3],
				history.prefs.getBoolean("remember", true), history.prefs.getBoolean("autoVoice", false)};
		new BrandTypography.DialogBuilder(this).setTitle("Search settings")
				.setMultiChoiceItems(names, choices, (dialog, position, checked) -> {
					choices[position] = checked;
					// Unchecking the last remaining kind is undone in both the array and the list
					// view.
					if (!choices[0] && !choices[1] && !choices[2] && !choices[3]) {
						choices[position] = true; ((AlertDialog) dialog).getListView().setItemChecked(position, true);
						Toast.makeText(this, "Choose at least one result type", Toast.LENGTH_SHORT).show();
					}
				}).setNegativeButton("Cancel", null).setPositiveButton("Save", (dialog, which) -> {
					SharedPreferences.Editor edit = history.prefs.edit();
					// enabled is updated together with the preferences. The current search then
					// reruns with the new kinds, or the history is redrawn because "remember" may
					// have changed.
					for (int k = 0; k < 4; k++) edit.putBoolean(TvSearch.KEYS[k], enabled[k] = choices[k]);
					edit.putBoolean("remember", choices[4]).putBoolean("autoVoice", choices[5]).apply();
					if (term.isEmpty()) showHistory(); else changeQuery(term, false);
				}).show();
	}

	void submit(String value) {
		// A blank submission just opens the keyboard.
		if (value.trim().isEmpty()) { keyboard(); return; }
		hideKeyboard();
		ignoreText = true; input.setText(value.trim()); input.setSelection(input.length());
		ignoreText = false;
		String trimmed = input.getText().toString();
		// When the same term is already running or has results, the search is not restarted. Focus
		// enters the results now if they exist or nothing is running. If the debounce has not
		// fired yet, the query runs at once. Otherwise result or finished enters the results
		// later.
		if (trimmed.equals(term) && (inFlight || firstShelf() != null)) {
			submitting = true;
			handler.removeCallbacks(debounce);
			if (!inFlight || firstShelf() != null) enterResults();
			else if (queued) runQuery();
		} else changeQuery(input.getText().toString(), true);
		remember();
	}

	void remember() { if (!term.isEmpty()) history.save(term); }

	void changeQuery(String value, boolean immediate) {
		handler.removeCallbacks(debounce); handler.removeCallbacks(first); handler.removeCallbacks(progress);
		// Any pending progress, debounce or focus jump, and any running search, is cancelled
		// before the shelves are reset.
		worker.cancel(); term = value.trim(); submitting = immediate;
		// Move focus out of the shelves before they are reset.
		if (body.hasFocus()) input.requestFocus();
		for (SearchShelf shelf : shelves) shelf.reset();
		scroll.scrollTo(0, 0); spinner.setVisibility(View.GONE); message.setVisibility(View.GONE);
		// queued and inFlight are both true exactly when the term is non-empty.
		queued = inFlight = !term.isEmpty();
		if (!inFlight) { showHistory(); return; }
		historyBox.setVisibility(View.GONE); scroll.setVisibility(View.VISIBLE);
		// The spinner shows 90 ms after the query starts: a submit queries at once. Typing waits
		// 320 ms after the last keystroke, because each keystroke removes and reposts the debounce.
		handler.postDelayed(progress, immediate ? 90 : 410);
		handler.postDelayed(debounce, immediate ? 0 : 320);
	}

	void runQuery() {
		queued = false;
		if (term.isEmpty() || isFinishing() || isDestroyed()) return;
		worker.search(term, enabled.clone(), this);
	}

	@Override public void result(TvSearch.Batch batch) {
		// An empty batch is ignored and leaves the spinner as it is.
		if (batch.hits.isEmpty()) return;
		spinner.setVisibility(View.GONE); handler.removeCallbacks(progress); message.setVisibility(View.GONE);
		shelves[batch.kind].add(batch);
		if (submitting) {
			handler.removeCallbacks(first);
			// A movie batch from the first source enters the results at once. Any other batch
			// waits 260 ms, and each new batch restarts that wait.
			boolean primary = batch.kind == 0 && !sources.isEmpty()
					&& sources.get(0).id.equals(batch.owner.id);
			handler.postDelayed(first, primary ? 0 : 260);
		}
	}

	@Override public void finished(boolean offline) {
		inFlight = false; handler.removeCallbacks(progress); spinner.setVisibility(View.GONE);
		if (firstShelf() == null) {
			// The empty-result message depends on whether there are no playlists, whether some
			// catalogues were offline, or whether nothing matched.
			message.setText(sources.isEmpty() ? "Add a playlist to search."
					: offline ? "No matches in the available playlists. Some catalogues are unavailable."
					: "No results for “" + term + "”");
			message.setVisibility(View.VISIBLE); if (submitting) input.requestFocus(); submitting = false;
		} else if (submitting) enterResults();
	}

	SearchShelf firstShelf() {
		// Returns the first shelf in kind order whose active is set, or null when none is.
		for (SearchShelf shelf : shelves) if (shelf.active != null) return shelf;
		return null;
	}

	void enterResults() {
		// Does nothing unless a submit is still pending, so a late timer cannot pull focus after
		// the user has moved.
		if (!submitting || firstShelf() == null) return;
		submitting = false; hideKeyboard(); firstShelf().focusItem();
	}

	/**
	 * Walks from kind in the given direction to the next shelf with results. Going down focuses
	 * its chip and going up focuses an item. With nothing above, focus returns to the field and
	 * the view scrolls to the top.
	 */
	void adjacent(int kind, int direction) {
		for (int k = kind + direction; k >= 0 && k < 4; k += direction)
			if (shelves[k].active != null) {
				if (direction > 0) shelves[k].focusChip(); else shelves[k].focusItem();
				return;
			}
		if (direction < 0) { input.requestFocus(); scroll.scrollTo(0, 0); }
	}

	void reveal(SearchShelf shelf) {
		// Focus arriving in a shelf cancels any pending automatic jump. The scroll runs now and
		// again after layout via post.
		if (editing) hideKeyboard(); submitting = false;
		Runnable move = () -> { if (shelf.panel.hasFocus())
				scroll.scrollTo(0, Math.max(0, shelf.panel.getTop() - ui.px(18))); };
		move.run(); scroll.post(move);
	}

	boolean valid(TvSearch.Hit hit, int kind) {
		// Reloads the playlist from the store. Kinds 0 and 1 need include_vod and kinds 2 and 3
		// need include_tv, where a missing flag counts as included.
		PlaylistStore playlists = new PlaylistStore(this);
		JSONObject playlist = playlists.get(hit.owner.id);
		// The stored playlist must still exist, have the same scope and include this kind of content.
		if (playlist != null && hit.owner.scope.equals(LivePlaylists.scope(playlist))
				&& playlist.optBoolean(kind <= 1 ? "include_vod" : "include_tv", true)) return true;
		Toast.makeText(this, "Playlist changed. Reopen Search.", Toast.LENGTH_SHORT).show();
		return false;
	}

	void open(int kind, TvSearch.Hit hit) {
		if (!valid(hit, kind)) return;
		remember();
		// Kinds 0 and 1 open in MainActivity. Channels check the DVR route first, and the screen
		// closes only when tuning starts.
		if (kind == 0 || kind == 1) {
			startActivity(new Intent(this, MainActivity.class)
					.putExtra("open_item", TvVodMedia.payload(hit.item))
					.putExtra("item_section", TvSearch.KEYS[kind])
					.putExtra("history_scope", hit.owner.scope));
		} else if (DvrLiveStream.route(this, hit.owner.id, hit.stream())
				== DvrLiveStream.Route.OCCUPIED) {
			Toast.makeText(this, "This playlist’s connection is recording. Choose another playlist or stop the recording in Recordings.",
					Toast.LENGTH_LONG).show();
		} else {
			startActivity(SearchNavigation.tune(this, hit.owner, hit.item, hit.category));
			finish();
		}
	}

	void program(TvSearch.Hit hit, GuideStore.Program item) {
		// Programs are checked as kind 3. "Watch channel" opens the hit as kind 2, which checks
		// include_tv again.
		if (!valid(hit, 3)) return;
		remember();
		DvrMenus.show(this, hit.owner.id, hit.stream(), hit.name, item.title,
				item.start, item.end, new String[]{"Watch channel", "Program details"}, choice -> {
					if (choice == 0) open(2, hit);
					else new BrandTypography.DialogBuilder(this).setTitle(item.title)
							.setMessage(hit.name + "\n" + SearchShelf.time(item) + "\n\n" + item.description)
							.setPositiveButton("Close", null).show();
				});
	}

	@Override protected void onSaveInstanceState(Bundle state) {
		state.putString("term", term);
		// "results" records whether focus was inside the shelves, so onCreate can return there.
		state.putBoolean("results", scroll.hasFocus());
		super.onSaveInstanceState(state);
	}
	@Override protected void onDestroy() {
		// Drops every pending runnable so none run after destroy, then closes the worker and
		// poster loader.
		handler.removeCallbacksAndMessages(null);
		if (worker != null) worker.close(); if (posters != null) posters.close();
		super.onDestroy();
	}
}
