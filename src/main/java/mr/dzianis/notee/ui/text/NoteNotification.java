package mr.dzianis.notee.ui.text;

/**
 * Text of a reminder's notification, taken from the note's content.
 */
public class NoteNotification {

    /**
     * Returns {title, text}: the first line of the content and the lines after it.
     */
    public static String[] splitTitle(String content) {
        // Only the first newline splits: "a\nb\nc" gives {"a", "b\nc"}, and "\nx" gives an empty
        // title. A null content throws, so callers guard it.
        int end = content.indexOf('\n');
        // With no newline the whole content is the title and the text is empty.
        if (end < 0) return new String[]{content, ""};
        return new String[]{content.substring(0, end), content.substring(end + 1)};
    }
}
