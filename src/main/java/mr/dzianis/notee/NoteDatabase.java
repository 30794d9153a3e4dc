/*
 * SQLite storage for notes and saved search queries, plus file backup and restore of that
 * database. Nearly every method opens its own connection with getWritableDatabase or
 * getReadableDatabase and closes it before returning, so no connection is shared between calls.
 * Reminder methods read the priority column (nrt), the archive flag (nit) and two due columns: ndp
 * holds the note's start and ndn its end. updateDelays moves ndn ahead, commitNextDue copies it
 * into ndp, and queries such as isDue and getDueNotes treat ndp != ndn as a pending due. Backups
 * are copies of the database file in a folder under external storage, chosen from a dialog that
 * restores or deletes them.
 */
package mr.dzianis.notee;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mr.dzianis.notee.dialogs.DialogBuilder;
import mr.dzianis.notee.model.LabeledTimeSpan;
import mr.dzianis.notee.model.LongPair;
import mr.dzianis.notee.model.Note;
import mr.dzianis.notee.model.TimeSpan;
import mr.dzianis.notee.model.TitledId;
import mr.dzianis.notee.u.list.search.SavedQueryItem;
import mr.dzianis.notee.util.AppPrefs;
import mr.dzianis.notee.util.DirectoryUtils;
import mr.dzianis.notee.util.UiUtils;

/**
 * Owns the schema, the note and search-query queries, and the static backup helpers.
 */
public class NoteDatabase extends SQLiteOpenHelper {

	/**
	 * Relative path; each backup method puts the external storage directory in front of it.
	 */
	private static final String backupDir = App.getAppDirPath() + "backups/";
	/**
	 * Used by recomputeSchedules to cancel notifications and by getSortedTags to read the sort
	 * preference.
	 */
	private Context context;

	/**
	 * Opening and closing a writable database here makes SQLiteOpenHelper run onCreate now when
	 * the file does not exist yet, instead of on the first query.
	 */
	public NoteDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		SQLiteDatabase db = getWritableDatabase();
		db.close();
	}
	
	/**
	 * Also used with getDatabasePath to find the file that backups copy from and restores copy
	 * over.
	 */
	private static final String DATABASE_NAME = "MyDB";
	private static final int DATABASE_VERSION = 1;
	
	// TABLE NOTES
	private static final String TABLE_NOTES = "ns";
	// KEYS
	private static final String NID = "id";
	/**
	 * Short column codes; the setters and getters used with them show what they hold: nrt the
	 * priority, nrd the schedule string, ndp the start, ndn the end, nrs the reminder label, nur
	 * the undo history, nil the read-only flag and nit the archive flag.
	 */
	private static final String NTITLE = "nt";
	private static final String NCONTENT = "nc";
	private static final String NHEADER = "nh";
	private static final String NDCREATE = "ndc";
	private static final String NDMODIFY = "ndm";
	private static final String NREPEATTIME = "nrt";
	private static final String NREPEATTBY = "nrd";
	private static final String NDUEPREV = "ndp";
	private static final String NDUENEXT = "ndn";
	private static final String NISTRASH = "nit";
	private static final String NNOTINLIST = "nil";
	private static final String NURI = "nur";
	private static final String NCOUNTERSTATE = "ncr";
	private static final String NSTOPWATCHSTATE = "nsr";
	private static final String NSTOPWATCHROLL = "nrs";
	// END NOTES

	// TABLE SEARCH QUERIES
	private static final String TABLE_SEARCH = "ssq";
	// KEYS
	private static final String LID = "id";
	/**
	 * Saved search rows: a title, the query text and a number column that defaults to 0.
	 */
	private static final String LTITLE = "stl";
	private static final String LQUERY = "sqr";
	private static final String LPRIORITYNUM = "spn";
	// END SEARCH QUERIES

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The due columns default to -1 and nrt to 0; the schedule queries require nrt>0 and
		// ndn>0, so a row with these defaults is never treated as scheduled.
		String CREATE_NOTES_TABLE = "CREATE TABLE " + TABLE_NOTES + " ( " + NID + " INTEGER PRIMARY KEY, " + NTITLE
				+ " TEXT, " + NCONTENT + " TEXT, " + NHEADER + " TEXT, " + NDCREATE + " INTEGER, " + NDMODIFY
				+ " INTEGER, " + NREPEATTIME + " INTEGER DEFAULT 0, " + NREPEATTBY + " TEXT, " + NDUEPREV + " INTEGER DEFAULT -1, "
				+ NDUENEXT + " INTEGER DEFAULT -1, " + NISTRASH + " INTEGER DEFAULT 0, " + NNOTINLIST + " INTEGER DEFAULT 0, " + NURI + " TEXT, "
				+ NCOUNTERSTATE + " INTEGER DEFAULT 0, " + NSTOPWATCHSTATE + " INTEGER DEFAULT 0, " + NSTOPWATCHROLL + " TEXT)";
		db.execSQL(CREATE_NOTES_TABLE);

		String CREATE_SEARCH_TABLE = "CREATE TABLE " + TABLE_SEARCH + " ( " + LID + " INTEGER PRIMARY KEY, "
				+ LTITLE + " TEXT, " + LQUERY + " TEXT, " + LPRIORITYNUM + " INTEGER DEFAULT 0)";
		db.execSQL(CREATE_SEARCH_TABLE);
	}

	/**
	 * Has no body, so the schema only comes from onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
	 */
	public long insertNote(Note n, String undoHistory) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put(NTITLE, n.getTitle());
		v.put(NCONTENT, n.getBody());
		v.put(NHEADER, n.tags);
		// The same instant is used for both the creation and the modification stamp, so a new note
		// reads as unmodified.
		long dateInMillis = System.currentTimeMillis();
		v.put(NDCREATE, dateInMillis);
		v.put(NDMODIFY, dateInMillis);
		// The note's priority goes into nrt; every reminder query tests nrt>0.
		v.put(NREPEATTIME, n.getPriority());
		v.put(NREPEATTBY, n.getSchedule());
		v.put(NDUEPREV, n.getStart());
		v.put(NDUENEXT, n.getEnd());
		v.put(NSTOPWATCHROLL, n.getReminderLabel());
		// The undo history is stored only when non-empty, so an update never clears an existing one.
		if (undoHistory != null && !undoHistory.isEmpty())
			v.put(NURI, undoHistory);
		long id = db.insert(TABLE_NOTES, null, v); // finally insert in table
		db.close(); // closing db
		return id;
	}

	/**
	 * Returns null when no row has this id.
	 */
	public Note getNote(long id) {
		SQLiteDatabase db = getReadableDatabase();
		Note note = null;

		// Projection order fixes the cursor indexes read below, so a column added here must be
		// added to the reads at the same position.
		Cursor cur = db.query(TABLE_NOTES, new String[] { NID, NTITLE, NCONTENT, NHEADER, NREPEATTBY, NDUEPREV, NDUENEXT,
				NDCREATE, NREPEATTIME, NSTOPWATCHROLL }, NID + "=?", new String[] { String.valueOf(id) }, null, null, null, null);
		if (cur.moveToFirst()) {
			// Timestamp comes from the creation column (index 7), not the modification column.
			note = new Note().
					setId(cur.getLong(0)).
					setTitle(cur.getString(1)).
					setBody(cur.getString(2)).
					setTags(cur.getString(3)).
					setSchedule(cur.getString(4)).
					setStart(cur.getLong(5)).
					setEnd(cur.getLong(6)).
					setTimestamp(cur.getLong(7)).
					setPriority(cur.getInt(8)).
					setReminderLabel(cur.getString(9));
		}
		cur.close();
		db.close();
		return note;
	}

	// filter: 1 = trash, 2 = not repeating, 3 = repeating (ordered by due time)
	public List<Note> getNotesByFilter(int filter) {
		List<Note> notelist = new ArrayList<>();

		// Filter 1 selects archived rows (nit=1); every other value, including 2, 3 or 0, selects
		// rows that are not archived.
		String query = new StringBuilder().
				append(" WHERE ").
				append(NISTRASH).
				append("=").
				append(filter == 1 ? "1" : "0").
				toString();
		// Example: filter 3 builds " WHERE nit=0 AND nrt>0" and filter 2 builds " WHERE nit=0 AND
		// nrt=0"; other values add no priority condition.
		if (filter == 2 || filter == 3) {
			query = new StringBuilder().
					append(query).
					append(" AND ").
					append(NREPEATTIME).
					append(filter == 2 ? "=" : ">").
					append("0").
					toString();
		}
		// Same ten columns in the same order as getNote, so the mapping below matches. Filter 3
		// sorts by start (ndp) ascending; every other filter sorts newest-created first.
		query = new StringBuilder().
				append("SELECT ").
				append(NID).
				append(",").
				append(NTITLE).
				append(",").
				append(NCONTENT).
				append(",").
				append(NHEADER).
				append(",").
				append(NREPEATTBY).
				append(",").
				append(NDUEPREV).
				append(",").
				append(NDUENEXT).
				append(",").
				append(NDCREATE).
				append(",").
				append(NREPEATTIME).
				append(",").
				append(NSTOPWATCHROLL).
				append(" FROM ").
				append(TABLE_NOTES).
				append(query).
				append(filter != 3 ?
						new StringBuilder().
								append(" ORDER BY ").
								append(NDCREATE).
								append(" DESC").
								toString() :
						new StringBuilder().
								append(" ORDER BY ").
								append(NDUEPREV).
								append(" ASC").
								toString()).
				toString();

		SQLiteDatabase db = getReadableDatabase();
		Cursor cur = db.rawQuery(query, null);
		if (cur.moveToFirst()) {
			do {
				Note note = new Note().
						setId(cur.getLong(0)).
						setTitle(cur.getString(1)).
						setBody(cur.getString(2)).
						setTags(cur.getString(3)).
						setSchedule(cur.getString(4)).
						setStart(cur.getLong(5)).
						setEnd(cur.getLong(6)).
						setTimestamp(cur.getLong(7)).
						setPriority(cur.getInt(8)).
						setReminderLabel(cur.getString(9));
				notelist.add(note); // adding 1 note at a time
			} while (cur.moveToNext());
		}
		cur.close(); // close cur
		db.close(); // closing db
		return notelist;
	}

	/**
	 * Writes every editable field by id. The creation stamp is never changed, and the modification
	 * stamp changes only when updateDateModify is true.
	 */
	public void updateNote(Note note, String undoHistory, boolean updateDateModify) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put(NTITLE, note.getTitle());
		v.put(NCONTENT, note.getBody());
		v.put(NHEADER, note.tags);
		v.put(NREPEATTIME, note.getPriority());
		v.put(NREPEATTBY, note.getSchedule());
		v.put(NDUEPREV, note.getStart());
		v.put(NDUENEXT, note.getEnd());
		if (updateDateModify)
			v.put(NDMODIFY, System.currentTimeMillis());
		v.put(NSTOPWATCHROLL, note.getReminderLabel());
		// Same rule as insertNote: a null or empty history leaves the stored one as it is.
		if (undoHistory != null && !undoHistory.isEmpty())
			v.put(NURI, undoHistory);
		db.update(TABLE_NOTES, v, NID + "=?", new String[] { String.valueOf(note.getId()) });
		db.close();
	}

	/**
	 * Setting nrt to 0 drops the note from every query that needs nrt>0. The due columns stay as
	 * they are.
	 */
	public void clearRepetition(long id) { // reset repetition used in marking
											// not repeating
		SQLiteDatabase db = getWritableDatabase();
		// Also empties the reminder label (nrs).
		db.execSQL("UPDATE " + TABLE_NOTES + " SET " + NREPEATTIME + "=0, " + NSTOPWATCHROLL + "=\'\' WHERE " + NID + "=" + id + ";");
		db.close();
	}

	public void setReadOnly(long id, boolean readOnly) {
		SQLiteDatabase db = getWritableDatabase();
		// Stores 1 or 0 in nil, which isReadOnly compares with 1.
		db.execSQL("UPDATE " + TABLE_NOTES + " SET " + NNOTINLIST + "=" + (readOnly ? 1 : 0) + " WHERE " + NID + "=" + id + ";");
		db.close();
	}

	/**
	 * Returns false when the id has no row, because answer stays 0.
	 */
	public boolean isReadOnly(long id) {
		String query = "SELECT " + NNOTINLIST + " FROM " + TABLE_NOTES + " WHERE " + NID + "=" + String.valueOf(id);

		SQLiteDatabase db = getReadableDatabase();

		Cursor cur = db.rawQuery(query, null);
		int answer = 0;
		if (cur.moveToFirst())
			answer = cur.getInt(0);

		cur.close();
		db.close();
		return answer == 1;
	}

	/**
	 * Returns "" when no row matches. A row whose nur is SQL NULL yields null, since
	 * Cursor.getString returns null for NULL.
	 */
	public String getUndoHistory(long id) {
		String query = "SELECT " + NURI + " FROM " + TABLE_NOTES + " WHERE " + NID + '=' + id;

		SQLiteDatabase db = getReadableDatabase();

		Cursor cur = db.rawQuery(query, null);
		String answer = "";
		if (cur.moveToFirst())
			answer = cur.getString(0);

		cur.close();
		db.close();
		return answer;
	}

	/**
	 * Each pair holds an id (first) and a new end (second). Only ndn changes, so a note whose ndp
	 * was equal to it now has ndp != ndn, which isDue reads as pending.
	 */
	public void updateDelays(List<LongPair> idAndNextDue) {
		SQLiteDatabase db = getWritableDatabase();
		// One transaction for all pairs: if any statement throws, endTransaction runs without
		// setTransactionSuccessful and none of the updates persist.
		db.beginTransaction();
		try {
			for (LongPair pair : idAndNextDue)
				db.execSQL("UPDATE " + TABLE_NOTES + " SET " + NDUENEXT + "=" + pair.second + " WHERE " + NID + "=" + pair.first);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Copying ndn into ndp marks the due as handled, so isDue, getDueNotes and the pending branch
	 * of recomputeSchedules stop treating it as pending.
	 */
	public boolean commitNextDue(long id) { // when due comes, set ndue prev =
											// ndue next
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.execSQL("UPDATE " + TABLE_NOTES + " SET " + NDUEPREV + "=" + NDUENEXT + " WHERE " + NID + "=" + id + ";");
		} catch (SQLException e) {
			// The finally block still closes the database before false is returned.
			return false;
		} finally {
			db.close();
		}
		return true;
	}

	public boolean hasOverdueNotes() {
		// LIMIT 1 because only existence matters: any non-archived note with positive priority
		// whose ndn lies before the current time counts.
		String query = "SELECT " + NID + " FROM " + TABLE_NOTES +
				" WHERE " + NREPEATTIME + ">0 AND " + NISTRASH + "=0 AND " + NDUENEXT + "<" + System.currentTimeMillis() + " LIMIT 1;";

		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.rawQuery(query, null);
		boolean hasOverdue = cursor.getCount() > 0;
		cursor.close();
		db.close();

		return hasOverdue;
	}

	/**
	 * Inner class, so getNoteStatuses creates instances through its enclosing NoteDatabase.
	 */
	public class NoteStatus {
		/** The note ID */
		long id;
		/** Whether the note is time-dependent */
		boolean isRepeating;
		/** The next due time */
		long nextDue;
	}

	/**
	 * Returns the current statuses of the specified notes.
	 *
	 * @return mapping from note ID to note status
	 */
	public Map<Long, NoteStatus> getNoteStatuses(List<Long> ids) {
		// Ids with no row are simply absent from the map; callers must handle a missing key.
		Map<Long, NoteStatus> result = new HashMap<>();
		String query = "SELECT " + NID + ',' + NREPEATTIME + ',' + NDUENEXT + " FROM " + TABLE_NOTES +
				" WHERE " + NID + " IN (" + joinIds(ids) + ");";

		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			do {
				NoteStatus noteStatus = new NoteStatus();
				noteStatus.id = cursor.getLong(0);
				// Any non-zero priority counts as repeating.
				noteStatus.isRepeating = cursor.getInt(1) != 0;
				noteStatus.nextDue = cursor.getLong(2);

				result.put(noteStatus.id, noteStatus);

			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();

		return result;
	}

	/**
	 * Whether the repeating, non-trashed note has a due that was not committed yet.
	 */
	public boolean isDue(long id) {
		SQLiteDatabase db = getReadableDatabase();
		// A note is due when it has positive priority, is not archived, and its start differs from
		// its end, the state that updateDelays creates and commitNextDue clears.
		Cursor cursor = db.rawQuery("SELECT " + NID + " FROM " + TABLE_NOTES + " WHERE " + NID + "=? AND " +
				NREPEATTIME + ">0 AND " + NISTRASH + "=0 AND " + NDUEPREV + "!=" + NDUENEXT, new String[] { String.valueOf(id) });
		boolean due = cursor.getCount() > 0;
		cursor.close();
		db.close();
		return due;
	}

	/**
	 * Returns false when the id has no row.
	 */
	public boolean isArchived(long id) {
		String query = "SELECT " + NISTRASH + " FROM " + TABLE_NOTES + " WHERE " + NID + '=' + id;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		int answer = 0;
		if (cursor.moveToFirst()) answer = cursor.getInt(0);
		cursor.close();
		db.close();
		return answer == 1;
	}

	/**
	 * One UPDATE covers every id in the list. The method returns true whenever execSQL does not
	 * throw.
	 */
	private boolean setArchived(List<Long> ids, boolean isArchived) {
		String query = "UPDATE " + TABLE_NOTES + " SET " + NISTRASH + "=" + (isArchived ? "1" : "0") +" WHERE " + NID + " IN ("+joinIds(ids)+");";
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL(query);
		db.close();
		return true;
	}

	public boolean archive(List<Long> ids) {
		return setArchived(ids, true);
	}

	public boolean unarchive(List<Long> ids) {
		return setArchived(ids, false);
	}

	/**
	 * Deletes rows outright, unlike archive, which only sets nit.
	 */
	public boolean deleteNotes(List<Long> ids) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DELETE FROM " + TABLE_NOTES + " WHERE " + NID + " IN (" + joinIds(ids) + ");");
		db.close();
		return true;
	}

	/**
	 * Builds the body of an SQL IN list; a comma goes before every id except the first. Example:
	 * [3, 7, 12] gives "3,7,12", and an empty list gives "".
	 */
	public static String joinIds(List<Long> ids) {
		StringBuilder sb = new StringBuilder();
		for (long id : ids) {
			if (sb.length() > 0) sb.append(',');
			sb.append(id);
		}
		return sb.toString();
	}

	public int countArchived() {
		// Counts only archived rows; count stays 0 when the cursor is empty.
		String query = "SELECT COUNT() FROM " + TABLE_NOTES + " WHERE " + NISTRASH + "=1;";

		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.rawQuery(query, null);
		int count = 0;
		if (cursor.moveToFirst()) count = cursor.getInt(0);

		cursor.close();
		db.close();

		return count;
	}

	public List<TitledId> getNoteContents(List<Long> ids) {
		// Each TitledId gets the note body as its text. No ORDER BY, so the order is SQLite's.
		String query = "SELECT " + NID + "," + NCONTENT + " FROM " + TABLE_NOTES + " WHERE " + NID + " IN (" + joinIds(ids) + ")";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		List<TitledId> result = new ArrayList<>();
		if (cursor.moveToFirst())
			do {
				result.add(new TitledId(cursor.getLong(0), cursor.getString(1)));
			} while (cursor.moveToNext());

		cursor.close();
		db.close();
		return result;
	}

	public List<TitledId> getDueNotes(long afterTime, List<Long> ids) {
		// A row matches either as a pending due after afterTime, or because its id was passed in
		// ids, which skips the priority, archive and due checks. Example: afterTime 1000 with a
		// row ndp 1500, ndn 2000, nrt 1, nit 0 matches the first branch. With ndp 900 it matches
		// only if its id is in ids.
		String query = "SELECT " + NID + "," + NDUEPREV + "," + NCONTENT + " FROM " + TABLE_NOTES +
				" WHERE (" +
				NREPEATTIME + ">0 AND " +
				NISTRASH + "=0 AND " +
				NDUENEXT + ">0 AND " +
				NDUEPREV + "!=" + NDUENEXT + " AND " +
				NDUEPREV + ">" + afterTime +
				") OR " +
				NID + " IN (" + joinIds(ids) + ")" +
				" ORDER BY " + NDUEPREV;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		List<TitledId> result = new ArrayList<>();
		if (cursor.moveToFirst())
			do {
				// Index 2 is the body; index 1 (ndp) is selected but not read.
				result.add(new TitledId(cursor.getLong(0), cursor.getString(2)));
			} while (cursor.moveToNext());

		cursor.close();
		db.close();
		return result;
	}

	/**
	 * Returns the earliest next due time among all notes, or -1 if none is found
	 */
	public long getNextDueTime() {
		// Ascending order with LIMIT 1 gives the smallest positive end among active notes.
		String query = "SELECT " + NDUENEXT + " FROM " + TABLE_NOTES + " WHERE " +
				NREPEATTIME + ">0 AND " + NISTRASH + "=0 AND " + NDUENEXT + ">0 ORDER BY " + NDUENEXT + " LIMIT 1";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		long time = -1;
		if (cursor.moveToFirst())
			time = cursor.getLong(0);

		cursor.close();
		db.close();
		return time;
	}

	/**
	 * Returns all scheduled notifications until the given time, starting from the earliest.
	 */
	public List<LabeledTimeSpan> getScheduleUntil(long beforeTime) {
		// Inclusive bound: an end exactly equal to beforeTime is returned. Each entry carries the
		// id, the end and the raw schedule string.
		String query = "SELECT " + NID + "," + NDUENEXT + ',' + NREPEATTBY + " FROM " + TABLE_NOTES +
				" WHERE " + NREPEATTIME + ">0 AND " + NISTRASH + "=0 AND " + NDUENEXT + ">0 AND " +
				NDUENEXT + "<=" + beforeTime + " ORDER BY " + NDUENEXT;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		List<LabeledTimeSpan> result = new ArrayList<>();
		if (cursor.moveToFirst())
			do {
				result.add(new LabeledTimeSpan(cursor.getLong(0), cursor.getLong(1), cursor.getString(2)));
			} while (cursor.moveToNext());

		cursor.close();
		db.close();
		return result;
	}

	public boolean hasNoteDueAt(long time) {
		// Exact millisecond equality with ndn, so callers must pass the same value that was
		// stored.
		String query = "SELECT " + NID + " FROM " + TABLE_NOTES +
				" WHERE " + NREPEATTIME + ">0 AND " + NISTRASH + "=0 AND " + NDUENEXT + ">0 AND " + NDUENEXT + "=" + time +
				" LIMIT 1;";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		boolean has = cursor.getCount() > 0;
		cursor.close();
		db.close();
		return has;
	}

	// Cancels the notifications of all active repeating notes and recomputes their previous and next due times
	public void recomputeSchedules() {
		SQLiteDatabase db = getWritableDatabase();
		long now = System.currentTimeMillis();
		// Rounds down to a whole minute, e.g. 125000 becomes 120000, so notes due within the
		// current minute still count as not yet past.
		now -= now % 60000;

		String query = "SELECT " + NID + ',' + NREPEATTBY + ',' + NDUEPREV + ',' + NDUENEXT + " FROM " + TABLE_NOTES +
				" WHERE " + NREPEATTIME + ">0 AND " + NISTRASH + "=0 AND " + NDUENEXT + ">0";

		// The cursor is opened before the transaction, but all the UPDATEs inside the loop commit
		// together or not at all.
		Cursor cursor = db.rawQuery(query, null);
		db.beginTransaction();
		try {
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(0);
					String rrule = cursor.getString(1);
					long prev = cursor.getLong(2);
					long next = cursor.getLong(3);
					// Each active note's notification is cancelled before its span is recomputed,
					// whether or not the stored values change.
					ServiceBackground.cancelNotification(context, id);
					TimeSpan timespan = ServiceBackground.parseSchedule(rrule);
					// Pending due (start differs from end): the stored start replaces the parsed
					// one when the parsed end is not earlier than the stored end, or when the
					// stored start is already in the past.
					if (prev != next) {
						if (timespan.end >= next)
							timespan.start = prev;
						if (prev < now)
							timespan.start = prev;
					} else {
						// Handled due: if the parsed span has collapsed to a point in the past,
						// the span is reparsed after that point and start is set equal to end.
						// Example: with stored ndp=ndn=5000, a parsed span 3000..3000 and now
						// 60000, the first check fails (3000 < 5000). If parseScheduleAfter then
						// returns end 90000, both columns become 90000.
						if (timespan.end >= next)
							timespan.start = prev;
						if (timespan.start == timespan.end && timespan.end < now) {
							timespan = ServiceBackground.parseScheduleAfter(rrule, timespan.end);
							timespan.start = timespan.end;
						}
					}
					// Writes only when start or end actually differ, so rows that are already up
					// to date are left as they are.
					if (prev != timespan.start || next != timespan.end)
						db.execSQL("UPDATE " + TABLE_NOTES +
								" SET " + NDUEPREV + '=' + timespan.start + ',' +
								NDUENEXT + '=' + timespan.end +
								" WHERE " + NID + '=' + id);
				} while (cursor.moveToNext());
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			cursor.close();
			db.close();
		}
	}

	// SEARCH QUERIES
	// SELECT
	public List<SavedQueryItem> getSearchQueries() {
		List<SavedQueryItem> queries = new ArrayList<>();
		// Sorted by query text, not by title or id.
		String query = "SELECT " + LID + "," + LTITLE + "," + LQUERY + " FROM " + TABLE_SEARCH + " ORDER BY " + LQUERY;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				SavedQueryItem item = new SavedQueryItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2));
				queries.add(item); // adding one query at a time
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return queries;
	}

	// INSERT
	public long insertSearchQuery(String query) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(LQUERY, query);
		long id = db.insert(TABLE_SEARCH, null, values); // finally insert in
															// table
		db.close(); // closing db
		return id;
	}

	// UPDATE
	public void updateSearchQuery(long id, String query) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put(LQUERY, query);
		db.update(TABLE_SEARCH, v, LID + "=?", new String[] { String.valueOf(id) });
		db.close();

	}

	// DELETE
	public boolean deleteSearchQuery(long id) {
		SQLiteDatabase db = getWritableDatabase();

		// Returns true whenever execSQL does not throw, even if no row had this id.
		db.execSQL("DELETE FROM " + TABLE_SEARCH + " WHERE " + LID + "=" + id);
		db.close();
		return true;
	}

	// Collects the distinct tags of all notes except the given one;
	// type 0 sorts them alphabetically, otherwise by usage count
	public List<String> getTagsExcluding(long except, int type, int order) {
		List<String> ranklist = new ArrayList<>();
		Map<String, Integer> ranktab = new HashMap<>();

		// An except of -1 or less adds no WHERE clause, so tags from every note, archived ones
		// included, are counted.
		String query = "SELECT " + NID +","+ NHEADER + " FROM " + TABLE_NOTES + (except > -1 ? " WHERE " + NID + " !=" + except : "");

		SQLiteDatabase db = getReadableDatabase(); // opening db

		Cursor cursor = db.rawQuery(query, null);

		// Tags are split on commas and trimmed, and empty pieces are skipped. Each tag enters
		// ranklist once, on first sight, while ranktab counts how often it occurs. Example: rows
		// "a, b" and "b,,c" give ranklist [a, b, c] with counts a=1, b=2, c=1. Matching is
		// case-sensitive, so "A" and "a" are separate tags.
		if (cursor.moveToFirst()) {
			do {
				String[] taglist = cursor.getString(1).split(",");
				for (String tag : taglist) {
					tag = tag.trim();
					if (tag.isEmpty()) continue;
					Integer count = ranktab.get(tag);
					if (count == null)
						count = 0;
					if (count == 0)
						ranklist.add(tag);
					ranktab.put(tag, count + 1);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();

		// Type 0 sorts alphabetically ignoring case, giving a, b, c. Any other type sorts by
		// count, giving b, a, c.
		if (type == 0) {
			// The comparator is created once and kept in a static field for later calls.
			if (ignoreCaseComparator == null)
				ignoreCaseComparator = new Comparator<String>() {
					@Override
					public int compare(String o1, String o2) {
						return compareIgnoreCase(o1, o2);
					}

					public int compareIgnoreCase(String str1, String str2) {
						return str1.compareToIgnoreCase(str2);
					}
				};
			Collections.sort(ranklist, ignoreCaseComparator);

		} else {
			if (frequencyComparator == null)
				frequencyComparator = new FrequencyComparator();

			// The shared comparator only holds the counts during this sort; clearing them
			// afterwards stops the static instance from keeping this map.
			frequencyComparator.tagCounts = ranktab;
			Collections.sort(ranklist, frequencyComparator);
			frequencyComparator.tagCounts = null;
		}
		return ranklist;
	}

	public List<String> getSortedTags(long excludeId, int order) {
		// The sort type comes from the stored tag-cloud preference.
		return getTagsExcluding(excludeId, AppPrefs.getTagsCloudSort(context), order);

	}

	/**
	 * Both comparators are created lazily in getTagsExcluding.
	 */
	private static Comparator<String> ignoreCaseComparator;
	private static FrequencyComparator frequencyComparator;

	/**
	 * Inner class filled by getEntriesDueBy; plannedTime holds the note's start (ndp).
	 */
	public class ReminderEntry {
		public long id;
		public long plannedTime;
		public String content;
	}

	public List<ReminderEntry> getEntriesDueBy(long dueTime) {
		List<ReminderEntry> entries = new ArrayList<>();
		// Includes every active scheduled note whose start is at or before dueTime, pending or
		// not, earliest first.
		String query = "SELECT " + NID + ',' + NDUEPREV + ',' + NCONTENT + " FROM " +
				TABLE_NOTES + " WHERE " + NREPEATTIME + ">0 AND " + NISTRASH + "=0 AND " + NDUENEXT + ">0 AND " +
				NDUEPREV + "<= " + dueTime + " ORDER BY " + NDUEPREV + " ASC";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				ReminderEntry entry = new ReminderEntry();
				entry.id = cursor.getLong(0);
				entry.plannedTime = cursor.getLong(1);
				entry.content = cursor.getString(2);
				entries.add(entry);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return entries;
	}

	/**
	 * Higher counts sort first; equal counts fall back to case-insensitive alphabetical order.
	 */
	public static class FrequencyComparator implements Comparator<String> {
		public Map<String, Integer> tagCounts;

		@Override
		public int compare(String o1, String o2) {
			return compareTags(o1, o2);
		}

		/**
		 * tagCounts must be set and contain both tags, since unboxing a missing count throws.
		 * Example: with a=1 and b=2, compare(a, b) is 2-1 = 1, so b comes before a.
		 */
		public int compareTags(String tag1, String tag2) {
			int diff = tagCounts.get(tag2) - tagCounts.get(tag1);
			return diff == 0 ? tag1.compareToIgnoreCase(tag2) : diff;
		}
	}

	// backup and restore

	private static List<String> listBackupFiles(String backupDirStr) {
		// Returns null when the folder is missing or cannot be listed, and a possibly empty list
		// otherwise; showRestoreDialog shows a different message for each case.
		List<String> backupFiles = null;
		File backupDir = new File(backupDirStr);
		if (backupDir.exists()) {
			String[] list = backupDir.list();
			if (list != null) {
				backupFiles = new ArrayList<>(list.length);
				FilenameFilter filesInsideFilter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						// Keeps only names ending in ".db".
						return filename.endsWith(".db");
					}
				};
				for (String entry : list)
					if (filesInsideFilter.accept(backupDir, entry))
						backupFiles.add(entry);

				// Descending, case-insensitive name order. createBackup names files with a
				// year-first timestamp, so the newest backup comes first.
				Collections.sort(backupFiles, new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						return compareReverse(lhs, rhs);
					}

					public int compareReverse(String lhs, String rhs) { // most recent backup is displayed first
						return rhs.compareToIgnoreCase(lhs);
					}
				});
			}
		}
		return backupFiles;
	}

	private static boolean copyFile(Context context, String from, String to, String successMessage) {
		boolean success = true;
		FileChannel channelFrom = null;
		FileChannel channelTo = null;
		try {
			// The whole source is transferred from position 0 into a FileOutputStream, which
			// replaces any existing destination content.
			channelFrom = new FileInputStream(from).getChannel();
			channelTo = new FileOutputStream(to).getChannel();
			channelTo.transferFrom(channelFrom, 0, channelFrom.size());
			// A null successMessage falls back to a fixed default text.
			UiUtils.showToast(context, successMessage == null ? "Successfully" : successMessage);

		} catch (IOException ioException) {
			// On IOException the exception's message is shown in an alert and false is returned.
			success = false;
			new AlertDialog.Builder(context).
				setTitle(R.string.backup_something_wrong).
				setMessage(ioException.getMessage()).
				setNegativeButton(R.string.dlg_cancel, null).
				show();
		} finally {
			// Both channels are closed in the finally block, and close failures are ignored so
			// they do not change the result.
			try {
				if (channelTo != null) channelTo.close();
				if (channelFrom != null) channelFrom.close();
			} catch (IOException e) {
			}
		}
		return success;
	}

	public static boolean createBackup(Context context) {
		// Opens a fresh helper so the file exists before it is compacted; a VACUUM failure is
		// ignored and the copy still proceeds.
		SQLiteDatabase db = new NoteDatabase(context).getWritableDatabase();
		try {
			db.execSQL("VACUUM"); // good for compressing :)
		} catch (SQLException e) {
			// no danger
		}
		// The connection is closed before the file is copied.
		db.close();

		String backupDirStr = Environment.getExternalStorageDirectory() + backupDir;
		if (!DirectoryUtils.ensureDirectory(backupDirStr)) {
		}
		// A timestamp down to the second keeps names distinct and in date order for
		// listBackupFiles' reverse sort.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		Calendar cal = Calendar.getInstance();
		String backupFileName = backupDirStr + "backup_" + dateFormat.format(cal.getTime()) + ".db";
		return copyFile(context, context.getDatabasePath(DATABASE_NAME).getPath(), backupFileName, context.getString(R.string.backup_message_created));
	}

	public static void showRestoreDialog(final Context context, final Runnable onRestored) {

		String backupDirStr = Environment.getExternalStorageDirectory() + backupDir;
		if (!DirectoryUtils.ensureDirectory(backupDirStr)) {
		}

		// Flow: a null list shows an error toast, an empty list a "no backups" toast, and
		// otherwise a picker. Tapping an entry asks for confirmation, restores it and runs
		// onRestored only if the copy succeeded.
		final List<String> backups = listBackupFiles(backupDirStr);
		if (backups == null) {
			UiUtils.showToast(context, R.string.backup_something_wrong);

		} else if (backups.isEmpty()) {
			UiUtils.showToast(context, R.string.backup_no_backups);

		} else {
			final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.dialog_list_item);
			adapter.addAll(backups);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.
				setTitle(R.string.backup_select_file).
				setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The index from the adapter is used against backups, so the two lists
						// must stay in the same order.
						final String fileName = backups.get(which);
						new DialogBuilder(context).
							setTitle(R.string.backup_confirm_title).
							setMessage(R.string.backup_confirm_message).
							setPositiveButton(R.string.backup_btn_restore, new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									if (restoreBackup(context, fileName))
										onRestored.run();
								}
							}).
							setNegativeButton(R.string.dlg_cancel, null).
							show();
					}
				}).
				setNegativeButton(R.string.dlg_cancel, null);

			final AlertDialog dialog = builder.create();

			// long click on a backup offers to delete it
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					dialog.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
							final String fileName = backups.get(position);
							new DialogBuilder(context).
								setTitle(context.getString(R.string.backup_q_delete, fileName)).
								setPositiveButton(R.string.dlg_delete, new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										if (deleteBackup(fileName)) {
											// The name is removed from both backups and the
											// adapter so later indexes stay aligned. The picker
											// closes when the last entry is gone.
											backups.remove(position);
											adapter.remove(fileName);
											adapter.notifyDataSetChanged();
											UiUtils.showToast(context, R.string.backup_message_deleted);
											if (adapter.getCount() == 0)
												dialog.cancel();
										} else
											UiUtils.showLongToast(context, R.string.backup_something_wrong);
									}
								}).
								setNegativeButton(R.string.dlg_cancel, null).
								show();
							return true;
						}
					});
				}
			});
			dialog.show();
		}
	}

	/**
	 * Copies the chosen backup over the live database file. The result is true only when the copy
	 * succeeded.
	 */
	private static boolean restoreBackup(Context context, String fileName) {
		String backupDirStr = Environment.getExternalStorageDirectory() + backupDir;
		String sourcePath = backupDirStr + fileName;
		String destPath = context.getDatabasePath(DATABASE_NAME).getPath();
		return copyFile(context, sourcePath, destPath, context.getString(R.string.backup_message_restored));
	}

	/**
	 * Returns File.delete's result, which is false when the file could not be removed.
	 */
	private static boolean deleteBackup(String fileName) {
		String backupDirStr = Environment.getExternalStorageDirectory() + backupDir;
		File file = new File(backupDirStr + fileName);
		return file.delete();
	}
}
