/*
 * Extends EditText to draw ruled lines behind the text while editable, bold the first line,
 * highlight search words and keep an undo/redo history. History starts once bindButtons installs a
 * HistoryWatcher, which turns each user change into an Edit and merges consecutive typing, while
 * historyIndex marks how many edits are applied. undo and redo replay edits with restoring set, so
 * the watcher does not record them. serializeHistory saves the history with a hash of the current
 * text, and restoreHistory rebuilds it only while that hash still matches.
 */
package mr.dzianis.notee.u;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import mr.dzianis.notee.util.AppPrefs;
import mr.dzianis.notee.util.DisplayHelper;
import mr.dzianis.notee.util.SearchFilter;
import mr.dzianis.notee.util.UiUtils;

public class MEditText extends EditText {
	private boolean readOnly = false;
	/**
	 * Captured only while null, so repeated read-only toggles restore the first listener saved.
	 */
	private KeyListener savedKeyListener = null;
	private InputMethodManager inputMethodManager = null;
	private Paint gridPaint;
	private Paint fillPaint;
	/**
	 * Grid geometry used by onDraw and set only by initPaints during construction, so later
	 * padding or text size changes leave the lines where they were.
	 */
	private float leftPadding;
	private float overhang;
	private int gridOffset;
	private int lineHeight;

	public MEditText(Context context) {
		super(context);
		initView(context);
	}

	public MEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Acts only on a real change. Entering read-only hides the keyboard, drops the key listener
	 * and hides the undo/redo buttons. Leaving restores the listener and buttons and shows the
	 * keyboard. Text stays selectable in both modes. The buttons must already be bound through
	 * bindButtons.
	 */
	public void setReadOnly(final boolean readOnly) {
		if (readOnly != this.readOnly) {
			this.readOnly = readOnly;
			if (readOnly) {
				hideKeyboard();
				if (savedKeyListener == null)
					savedKeyListener = getKeyListener();
				setKeyListener(null);
				disableButtons();
				postInvalidate();
			} else {
				setKeyListener(savedKeyListener);
				requestFocus();
				refreshButtons();
				showKeyboard();
			}
			setCursorVisible(!this.readOnly);
			setTextIsSelectable(true);
		}
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (readOnly)
			UiUtils.hideKeyboardView(getContext(), this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP && !readOnly)
			showKeyboard();
		return super.onTouchEvent(event);
	}

	private void showKeyboard() {
		if (inputMethodManager != null)
			inputMethodManager.showSoftInput(this, 0);
	}

	private void hideKeyboard() {
		if (inputMethodManager != null)
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	/**
	 * Lines shift up by half the font descent, so a descent of 8 px gives gridOffset -4; overhang
	 * is 5 dp, which is 10 px at density 2.
	 */
	private void initPaints() {
		FontMetricsInt fm = getPaint().getFontMetricsInt();
		float density = DisplayHelper.getInstance(getContext()).getDensity();
		leftPadding = getPaddingLeft();
		overhang = 5 * density;
		gridOffset = 0;
		gridOffset -= fm.descent / 2;
		lineHeight = getLineHeight();
		gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gridPaint.setStyle(Style.STROKE);
		gridPaint.setStrokeWidth(1);
		gridPaint.setColor(Color.WHITE);
		gridPaint.setAlpha(44);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Style.FILL);
		fillPaint.setColor(Color.BLACK);
		fillPaint.setAlpha(15);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Example: paddingTop 16, gridOffset -4, lineHeight 40 and view height 200 give rules at
		// 12, 52, 92, 132 and 172, since y may not exceed 184. The margin lines then run from
		// overhang above 12 to overhang below 172, and the text is drawn over them.
		if (readOnly)
			super.onDraw(canvas);
		else {
			int width = getWidth();
			int height = getHeight() - getPaddingTop();
			float left = leftPadding - overhang;
			float right = width - leftPadding + overhang;
			int startV = gridOffset + getPaddingTop();
			int y = startV;
			// position of the last horizontal line drawn
			int lastV = startV;
			while (y <= height) {
				canvas.drawLine(left, y, right, y, gridPaint);
				lastV = y;
				y += lineHeight;
			}
			canvas.drawLine(leftPadding, startV - overhang, leftPadding, lastV
					+ overhang, gridPaint);
			canvas.drawLine(width - leftPadding, startV - overhang, width
					- leftPadding, lastV + overhang, gridPaint);
			super.onDraw(canvas);
		}
	}

	/**
	 * Text size is set first because initPaints derives the grid spacing from the resulting font
	 * metrics. highlightColor set here overrides its field initializer, which has already run.
	 */
	private void initView(Context context) {
		setTextSize(TypedValue.COMPLEX_UNIT_SP,
				AppPrefs.getEditorFontSize(context));
		initPaints();
		inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		highlightColor = AppPrefs.getMainColorSearch(context);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	private HistoryWatcher watcher;
	private View undoButton;
	private View redoButton;

	/**
	 * historyIndex counts applied edits: entries before it can be undone, and entries from it
	 * onward can be redone.
	 */
	private LinkedList<Edit> history;
	private int historyIndex;

	/**
	 * Only the first call takes effect; edits made before it are never recorded.
	 */
	public void bindButtons(View undoButton, View redoButton) {

		if (watcher == null) {
			history = new LinkedList<Edit>();
			historyIndex = 0;

			watcher = new HistoryWatcher();
			addTextChangedListener(watcher);

			this.undoButton = undoButton;
			this.redoButton = redoButton;
			updateButtons();

			refreshHighlights(false);
		}
	}

	private void updateButtons() {
		final boolean undo = canUndo();
		final boolean redo = canRedo();
   		undoButton.setEnabled(undo);
		redoButton.setEnabled(redo);
		undoButton.setAlpha(undo ? 1f : .12f);
		redoButton.setAlpha(redo ? 1f : .12f);
	}

	private void disableButtons() {
		undoButton.setEnabled(false);
		redoButton.setEnabled(false);
		undoButton.setAlpha(0f);
		redoButton.setAlpha(0f);
	}

	private void refreshButtons() {
		if (!readOnly)
			updateButtons();
	}

	/**
	 * Cut or paste just chosen from the context menu; detectKind reads it once to classify the
	 * next change and then resets it to -1.
	 */
	private int pendingMenuId = -1;

	@Override
	public boolean onTextContextMenuItem(int id) {
		// In read-only mode, cut and paste return false without reaching EditText; copy and other
		// items pass through.
		if (!readOnly || id != android.R.id.cut && id != android.R.id.paste) {
			switch (id) {
			case android.R.id.cut:
			case android.R.id.paste:
				pendingMenuId = id;
				break;
			default:
				pendingMenuId = -1;
				break;
			}
			return super.onTextContextMenuItem(id);
		}
		return false;
	}

	/**
	 * Drops the redo tail first: 5 edits at historyIndex 3 lose the last 2, and the new edit then
	 * gives size 4 and index 4.
	 */
	private void recordEdit(Edit edit) {
		while (history.size() > historyIndex)
			history.removeLast();
		history.add(edit);
		++historyIndex;
	}

	public boolean canUndo() {
		return historyIndex > 0;
	}

	public boolean canRedo() {
		return historyIndex < history.size();
	}

	/**
	 * Steps back and puts the old text over the range the new text occupies, then selects the
	 * restored text. Nothing is replaced if that range runs past the current end.
	 */
	public void undo() {
		if (historyIndex >= 1) {
			Edit edit = history.get(--historyIndex);
			Editable text = getEditableText();
			int delta = edit.newText != null ? edit.newText.length() : 0;
			if (edit.start + delta <= text.length()) {
				// Keeps HistoryWatcher from recording the replacement as a new edit; highlights
				// are rebuilt here instead.
				restoring = true;
				text.replace(edit.start, edit.start + delta, edit.oldText);
				onEditApplied(text);
				Selection.setSelection(text, edit.start, edit.start
						+ (edit.oldText != null ? edit.oldText.length() : 0));
				onSelectionRestored();
				refreshHighlights(false);
				restoring = false;
			}
		}
	}

	public void redo() {
		if (historyIndex < history.size()) {
			Edit edit = history.get(historyIndex++);
			Editable text = getEditableText();
			int delta = edit.oldText != null ? edit.oldText.length() : 0;
			if (edit.start + delta <= text.length()) {
				restoring = true;
				text.replace(edit.start, edit.start + delta, edit.newText);
				onEditApplied(text);
				// Collapsed cursor right after the reinserted text.
				Selection.setSelection(text, edit.newText == null ? edit.start
						: edit.start + edit.newText.length());
				onSelectionRestored();
				refreshHighlights(false);
				restoring = false;
			}
		}
	}

	private void onEditApplied(Editable text) {
	}

	private void onSelectionRestored() {
	}

	// Format: h<text hash>;s<size>;p<index>; then per edit
	// "<start>,<old length>,<new length>;" followed by the old and new text
	public String serializeHistory() {
		if (history.isEmpty())
			return null;

		StringBuilder result = new StringBuilder();

		// Ties the saved history to this exact text; restoreHistory rejects it if the hash
		// differs.
		result.append("h").append(getText().toString().hashCode()).append(';');
		result.append("s").append(history.size()).append(';');
		result.append("p").append(historyIndex).append(';');

		// Example: an edit at 4 replacing ab with xyz is written as 4,2,3;abxyz. The lengths let
		// the texts contain separators.
		for (Edit edit : history) {
			result.append(edit.start).append(',');
			result.append(edit.oldText.length()).append(',');
			result.append(edit.newText.length()).append(';');
			result.append(edit.oldText).append(edit.newText);
		}
		return result.toString();
	}

	private class ParseResult {
		boolean found = false;
		int nextIndex = -1;
		String value = null;

		public ParseResult() {
		}

		public ParseResult(boolean found, String value, int nextIndex) {
			this.found = found;
			this.nextIndex = nextIndex;
			this.value = value;
		}
	}

	/**
	 * Matches only when singleLetter sits at startIndex and a ';' follows: h123;s2; read from 0
	 * with h yields 123 and nextIndex 5.
	 */
	private ParseResult readToken(String value, int startIndex,
			String singleLetter) {
		int len = singleLetter.length();
		if (value.substring(startIndex, startIndex + len).equals(singleLetter)) {
			startIndex += len;
			final int start = startIndex;
			final int end = value.indexOf(';', startIndex);
			if (end > -1)
				return new ParseResult(true, value.substring(start, end),
						end + 1);
		}
		return new ParseResult();
	}

	/**
	 * Parsing continues only when the h hash matches the current text. Each record is
	 * start,old,new; followed by that many characters of old text and then new text, appended
	 * through recordEdit. Returns false on a wrong field count, a payload past the end, a count
	 * other than s, or a pointer above it.
	 */
	public boolean restoreHistory(String value) {
		ParseResult res = readToken(value, 0, "h");
		if (res.found
				&& getText().toString().hashCode() == Integer.parseInt(
						res.value, 10)) {
			int i = res.nextIndex;
			res = readToken(value, i, "s");
			if (res.found) {
				int size = Integer.parseInt(res.value, 10);
				res = readToken(value, res.nextIndex, "p");
				if (res.found) {
					int pointer = Integer.parseInt(res.value, 10);
					int start = res.nextIndex;
					int end;
					String[] lens;
					while ((end = value.indexOf(';', start)) != -1) {
						lens = value.substring(start, end).split(",");
						if (lens.length != 3)
							return false;
						int oldLength, newLength;
						i = end + 1;
						oldLength = Integer.parseInt(lens[1], 10);
						newLength = Integer.parseInt(lens[2], 10);
						if (i + oldLength + newLength > value.length())
							return false;
						recordEdit(new Edit(Integer.parseInt(lens[0]), value
								.substring(i, i + oldLength), value.substring(i
								+ oldLength, i + oldLength + newLength)));
						// Skips the payload: a header ending at 26 with lengths 2 and 3 puts the
						// next record at 32.
						start = end + 1 + oldLength + newLength;
					}
					if (size != history.size() || pointer > size)
						return false;
					historyIndex = pointer;
					refreshButtons();
					boolean undo = historyIndex > 0;
					// The cursor goes after the new text of the last applied edit, or to the first
					// edit's start when the pointer is 0.
					Edit lastEdit = history.get(historyIndex
							- (undo == true ? 1 : 0));
					int cursorPos;
					if (undo)
						cursorPos = lastEdit.newText == null ? lastEdit.start
								: lastEdit.start + lastEdit.newText.length();
					else
						cursorPos = lastEdit.start;
					setSelection(cursorPos);

					return true;
				}
			}
		}
		return false;
	}

	private Vibrator vibrator;

	/**
	 * After a paste, every CharacterStyle span is removed, pasted formatting included; otherwise
	 * only background highlights are removed. The bold first line and word highlights are then
	 * reapplied.
	 */
	private void refreshHighlights(boolean degrade) {
		Editable text = getText();
		String value = text.toString();
		CharacterStyle[] spans = text.getSpans(0, text.length(), (Class<CharacterStyle>) (degrade ? CharacterStyle.class : BackgroundColorSpan.class));
		for (CharacterStyle span : spans)
			text.removeSpan(span);
		applyBoldFirstLine(text, value);
		int[] selection = new int[]{value.length(), 0};
		highlightMatches(value, text, selection, false, includeWords);
	}
	/**
	 * One shared span: setSpan on an already attached span moves it, so the bold range is shifted
	 * rather than stacked.
	 */
	public static final StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
	/**
	 * Bolds up to the first newline, or all the text if there is none, so Title followed by a
	 * newline bolds 0 to 5. Empty text or a leading newline removes the bold.
	 */
	public static void applyBoldFirstLine(Spannable spannable, String value) {
		int i = value.indexOf('\n');
		if (i < 0)
			i = value.length();
		if (i > 0)
			spannable.setSpan(boldStyle, 0, i,
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		else
			spannable.removeSpan(boldStyle);
	}

	/**
	 * Words are joined unquoted, so cat and dog become (cat|dog) and regex characters in words
	 * keep their meaning; a single word is returned bare.
	 */
	private String buildAlternation(Set<String> set) {
		if (set.isEmpty())
			return "";
		Iterator<String> i = set.iterator();
		if (set.size() == 1)
			return i.next();
		StringBuilder result = new StringBuilder();
		result.append('(');
		while (i.hasNext()) {
			if (result.length() > 1)
				result.append('|');
			result.append(i.next());
		}
		result.append(')');
		return result.toString();
	}

	/**
	 * Selection mode searches only from selection[0] to selection[1]. It needs a newline, space or
	 * comma before each word, plus an optional #, and highlights group 1 shifted by the selection
	 * start. Whole-text mode highlights each non-empty, case-insensitive match. A pattern that
	 * fails to compile highlights nothing.
	 */
	private void highlightMatches(String value, Spannable spannable,
			int[] selection, boolean onlySelection, Set<String> set) {
		if (set != null && !set.isEmpty()
				&& !(onlySelection && selection[0] == selection[1])) {
			String regex = buildAlternation(set);
			if (!regex.isEmpty()) {
				if (onlySelection)
					regex = "[\\n ,](#?" + regex + ")";
				Pattern pattern = null;
				try {
					pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
				} catch (PatternSyntaxException e) {
					return;
				}
				if (onlySelection) {
					int start = selection[0];
					int end = selection[1];
					Matcher matcher = pattern.matcher(value.substring(start,
							end));
					while (matcher.find())
						highlightRange(spannable, matcher.start(1) + start,
								matcher.end(1) + start);
				} else {
					Matcher matcher = pattern.matcher(value);
					while (matcher.find()) {
						final int start = matcher.start();
						// Skips zero-length matches that an alternation such as (a|) can produce.
						if (start != matcher.end())
							highlightRange(spannable, start, matcher.end());
					}
				}
			}
		}
	}

	private int highlightColor = 0x44ffe100;

	private void highlightRange(Spannable spannable, int start, int end) {
		spannable.setSpan(new BackgroundColorSpan(highlightColor), start, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private Set<String> includeWords = null;
	private Set<String> includeTags = null;

	public void setHighlightSettings(SearchFilter filter) {
		includeWords = filter.getIncludeWords();
		includeTags = filter.getIncludeTags();
		refreshHighlights(false);
	}

	enum EditKind {
		UNDEFINED, INSERT, DELETE, PASTE
	}

	/**
	 * newText stays mutable because merged typing extends it in place.
	 */
	private final class Edit {
		private int start;
		private CharSequence oldText;
		private CharSequence newText;

		public Edit(int start, CharSequence oldText, CharSequence newText) {
			this.start = start;
			this.oldText = oldText;
			this.newText = newText;
		}
	}

	/**
	 * beforeTextChanged must save removedText before onTextChanged pairs it with the inserted text
	 * of the same change.
	 */
	private final class HistoryWatcher implements TextWatcher {
		private CharSequence removedText;
		private CharSequence insertedText;
		private EditKind lastKind = EditKind.UNDEFINED;
		private int lastPosition = -1;
		private long lastTime = 0;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			if (!restoring)
				removedText = s.subSequence(start, start + count);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!restoring) {
				insertedText = s.subSequence(start, start + count);
				String removed = removedText.toString();
				String inserted = insertedText.toString();
				if (!inserted.equals(removed)) {
					// Strips the common prefix: start 10, removed hel and inserted help give begin
					// 13, removed empty and inserted p.
					int minLength = Math.min(removed.length(), inserted.length());
					int begin = start;
					for (int i = 0; i < minLength; ++i, ++begin)
						if (removed.charAt(i) != inserted.charAt(i))
							break;
					if (begin != start) {
						count = begin - start;
						removedText = removedText.subSequence(count,
								removedText.length());
						insertedText = insertedText.subSequence(count,
								insertedText.length());
					}
					recordChange(begin);
				}
			}
		}

		private void recordChange(int start) {
			// Consecutive typed characters are merged into the previous edit
			// until a word boundary is crossed
			final EditKind currentKind = detectKind();
			final long currentTime = System.currentTimeMillis();

			boolean record = true;
			Edit lastEdit = null;
			boolean joining;

			// A paste gets no previous edit to merge into, so it is always recorded separately.
			if (currentKind == EditKind.PASTE) {
				joining = false;
			} else {
				joining = true;
				if (historyIndex > 0)
					lastEdit = history.get(historyIndex - 1);
			}

			if (lastEdit != null && currentKind == lastKind && !joining) {
				lastEdit.newText = insertedText;
				record = false;
			} else {
				// Merging is tried only for an INSERT after an INSERT that lands one character
				// past the previous change's start, when neither it nor the previous edit removed
				// text.
				if (!(lastEdit == null
						|| !(currentKind == EditKind.INSERT
								&& currentKind == lastKind && joining)
						|| lastPosition != start - 1
						|| removedText.length() != 0 || lastEdit.oldText
						.length() != 0)) {
					final String lastNewText = lastEdit.newText.toString();
					final int
						nonSpaceCharsCount = lastNewText.trim().length(),
						insertedTextLength = insertedText.length();
					// A single character at or below space, such as a space or newline, splits off
					// after non-space text. Anything else splits off only after whitespace longer
					// than one character. Example: after hi, a space starts a new edit and a
					// following t merges into it.
					record =
						insertedTextLength == 1 && insertedText.charAt(0) <= ' '
							? nonSpaceCharsCount > 0
							: nonSpaceCharsCount == 0 && lastNewText.length() > 1;
					if (!record)
						lastEdit.newText = lastNewText + insertedText;
				}
				if (record)
					recordEdit(new Edit(start, removedText, insertedText));
			}
			lastKind = currentKind;
			lastTime = currentTime;
			lastPosition = start;
		}

		/**
		 * Equal removed and inserted lengths count as INSERT.
		 */
		private EditKind detectKind() {
			if (pendingMenuId == -1)
				return removedText.length() > insertedText.length() ? EditKind.DELETE
						: EditKind.INSERT;
			else {
				int id = pendingMenuId;
				pendingMenuId = -1;
				if (id == android.R.id.cut)
					return EditKind.DELETE;
				else if (id == android.R.id.paste)
					return EditKind.PASTE;
			}
			return removedText.length() > insertedText.length() ? EditKind.DELETE
					: EditKind.INSERT;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Buttons refresh even during undo and redo, which rebuild their own highlights.
			refreshButtons();
			if (!restoring)
				refreshHighlights(lastKind == EditKind.PASTE);
		}
	}

	private boolean restoring = false;

}
