/*
 * Edits a comma-separated tag list. While focused the text is plain. On losing focus it is
 * rewritten as a, b, c, with a trailing space, and each item is drawn as a rounded chip by TagSpan
 * with its comma hidden by ZeroWidthSpan. The static helpers reduce # marks, spaces and repeated
 * commas to one separator, and insertItem replaces the item under the cursor.
 */
package mr.dzianis.notee.u;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import mr.dzianis.notee.util.AppPrefs;
import mr.dzianis.notee.util.DisplayHelper;

public class MEditTextH extends EditText {

	/**
	 * Routes through the three-argument constructor with the default EditText style, so applyStyle
	 * runs once.
	 */
	public MEditTextH(Context context) {
		this(context, null, android.R.attr.editTextStyle);
	}

	public MEditTextH(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public MEditTextH(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyStyle(context);
	}

	private void applyStyle(Context context) {
		setTextSize(TypedValue.COMPLEX_UNIT_SP,
				AppPrefs.getEditorFontSize(context));
		setTextColor(AppPrefs.getMainColorTags(context));
		displayHelper = DisplayHelper.getInstance(context);
	}

	@Override
	protected void onFocusChanged(final boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		handleFocusChange(focused);
	}

	/**
	 * On blur the text is reformatted before spans are laid on it; on focus all character style
	 * spans are removed for plain editing.
	 */
	private void handleFocusChange(final boolean focused) {
		if (!focused)
			normalizeText();

		applySpans(focused);

	}

	public void refreshSpans() {
		applySpans(hasFocus());
	}

	/**
	 * Turns each # into a space, collapses any run of commas and their spaces into substitute,
	 * then trims: #a ,, b with a comma and space as substitute gives a, b.
	 */
	private static String replaceSeparators(String value, String substitute) {
		return value.replaceAll("#", " ").replaceAll(" *(, *)+", substitute).trim();
	}

	/**
	 * Also drops one leading and one trailing comma, so a , b , gives a,b.
	 */
	public static String normalizeCommas(String value) {
		value = replaceSeparators(value, ",");
		int start, end;
		start = 0;
		end = value.length();
		if (end > 0) {
			if (value.charAt(start) == ',')
				++start;
			if (start < end && value.charAt(end - 1) == ',')
				--end;
		}
		return value.substring(start, end);
	}

	/**
	 * A leading separator left after trimming is cut off. With addLastSeparator, a non-empty
	 * result ends in a comma and a space: , a ,b, becomes a, b, followed by a space.
	 */
	public static String formatList(String value, boolean addLastSeparator) {
		value = replaceSeparators(value, ", ");
		if (value.length() > 0 && value.charAt(0) == ',')
			value = value.substring(value.length() > 1 ? 2 : 1);
		if (addLastSeparator && !value.isEmpty()) {
			if (value.charAt(value.length() - 1) == ',')
				value += " ";
			else
				value += ", ";
		}
		return value;
	}

	/**
	 * The cursor is clamped because reformatting can shorten the text.
	 */
	private void normalizeText() {
		final int selStart = getSelectionStart();
		String value = formatList(getText().toString(), true);
		setText(value);
		setSelection(Math.min(selStart, value.length()));
	}

	public String getTextForSave() {
		return formatList(getText().toString(), true);
	}

	/**
	 * When unfocused, each item before a comma gets a TagSpan and the comma gets a ZeroWidthSpan,
	 * while the spaces after it stay unspanned. The last item, trimmed of trailing spaces and
	 * commas, gets its own TagSpan. Example: ab, cd gives a tag over 0 to 2, a hidden comma at 2
	 * and a tag over 4 to 6.
	 */
	private void applySpans(boolean focused) {
		Editable text = getText();
		if (focused) {
			CharacterStyle[] spans = text.getSpans(0, text.length(),
					CharacterStyle.class);
			for (CharacterStyle span : spans)
				text.removeSpan(span);
		} else if (text.length() > 0) {
			String value = text.toString();
			int index = 0, start = 0;
			// each comma-separated item becomes a tag, the commas are hidden
			while ((index = value.indexOf(',', index)) > -1) {
				text.setSpan(new TagSpan(), start, index,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				text.setSpan(new ZeroWidthSpan(), index, index + 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				++index;
				while (index < text.length() && text.charAt(index) == ' ')
					++index;
				start = index;
			}
			if (start < text.length()) {
				int end = text.length();
				while (end > start
						&& (text.charAt(end - 1) == ' ' || text.charAt(end - 1) == ','))
					--end;
				if (end > start) {
					applySpan(text, start, end);
					return;
				}
			}
		}
	}

	private void applySpan(Editable text, int start, int end) {
		text.setSpan(new TagSpan(), start, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private DisplayHelper displayHelper;

	/**
	 * Reports zero width and draws nothing, hiding the characters it covers.
	 */
	public static class ZeroWidthSpan extends ReplacementSpan {
		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end,
				FontMetricsInt fm) {
			return 0;
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end,
				float x, int top, int y, int bottom, Paint paint) {
		}

	}

	/**
	 * Width is the text plus totalPadding; draw paints the text, then a translucent rounded box
	 * from line top to bottom over it.
	 */
	public class TagSpan extends ReplacementSpan {

		private int spanWidth;
		private RectF rect;

		private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Paint strokePaint;

		private int totalPadding;

		private float strokeWidth;
		private float horizontalPadding;
		private float verticalPadding;
		private float cornerRadius;

		public TagSpan() {
			fillPaint.setColor(0x11ffffff);
			strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			strokePaint.setStyle(Style.STROKE);
			strokePaint.setStrokeWidth(1 * strokeWidth);
			strokePaint.setColor(0x33ffffff);

			// displayHelper is the outer field, so it must be set before any chip is created.
			strokeWidth = displayHelper.getDensity();
			horizontalPadding = 0 * strokeWidth * 1;
			verticalPadding = 1 * strokeWidth * 2;

			// With getDensity() returning 2, verticalPadding is 4 and horizontalPadding is 0, so
			// totalPadding is 8 and cornerRadius is 6.
			this.totalPadding = (int) (2 * horizontalPadding + 2 * verticalPadding);

			cornerRadius = 3 * strokeWidth;
		}

		@Override
		public int getSize(Paint paint,
				CharSequence text, 
				int start, int end,
				FontMetricsInt fm) {
			if (fm != null) {
				paint.getFontMetricsInt(fm);
			}

			// Stored for draw, which relies on getSize having measured this span first.
			this.spanWidth = Math.round(paint.measureText(text, start, end));
			this.spanWidth += totalPadding;
			return spanWidth;
		}

		@Override
		public void draw(Canvas canvas, CharSequence text,
				int start, int end, float x, int top, int y, int bottom,
				Paint paint) {

			canvas.drawText(text, start, end, x + verticalPadding
					+ horizontalPadding, y, paint);
			rect = new RectF(x + horizontalPadding, top, x + spanWidth
					- horizontalPadding, bottom);
			canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);
			canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint);
		}

	}

	/**
	 * Replaces the item around the cursor with value, keeps the items on both sides, and puts the
	 * cursor after the inserted comma and space. Example: ab, cd, ef with the cursor at 5 gives
	 * ab, x, ef with the cursor at 7. With no comma after the cursor, nothing after the item is
	 * kept.
	 */
	public void insertItem(String value) {
		String text = getText().toString();
		int selStart = getSelectionStart();
		int start = text.lastIndexOf(',', selStart - 1);
		int end = text.indexOf(',', selStart);
		// Backs over extra commas and spaces so exactly one comma and space separate the prefix
		// from value.
		while (start > 0 && (text.charAt(start - 1) == ',' || text.charAt(start - 1) == ' '))
			--start;
		StringBuilder builder = new StringBuilder();
		if (start > 0)
			builder.append(text.substring(0, start)).append(", ");
		builder.append(value).append(", ");
		int offset = builder.length();
		if (end > -1) {
			while (end < text.length() && (text.charAt(end) == ',' || text.charAt(end) == ' '))
				++end;
			if (end < text.length())
				builder.append(text.substring(end));
		}
		setText(builder.toString());
		setSelection(offset);
	}

}
