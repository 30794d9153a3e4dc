/*
 * Edits one note: its body text, its tags and an optional reminder schedule. onCreateView loads a
 * stored note by id, or seeds a new one from the arguments, and fills the views. initReminder then
 * copies the Settings object `reminder` into the reminder controls. User input reaches `reminder`
 * and `priority` through onClick, onItemSelected, afterTextChanged and the picker callbacks, and
 * each of these redraws the next-run label through refreshNextExecution. onPause calls doSaving,
 * which compares the editor state with the stored Note, inserts or updates it, and asks
 * ServiceBackground to reschedule. Focusing the tags field opens a tag cloud that is filtered by
 * the word under the cursor, with a short debounce.
 */
package mr.dzianis.notee;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import mr.dzianis.notee.dialogs.DatePickerFragment;
import mr.dzianis.notee.dialogs.NoteDialogs;
import mr.dzianis.notee.dialogs.TimePickerFragment;
import mr.dzianis.notee.model.Note;
import mr.dzianis.notee.model.Settings;
import mr.dzianis.notee.model.TimeSpan;
import mr.dzianis.notee.util.AppPrefs;
import mr.dzianis.notee.util.DisplayHelper;
import mr.dzianis.notee.util.TimeFormats;
import mr.dzianis.notee.util.UiUtils;
import mr.dzianis.notee.u.MButtonDate;
import mr.dzianis.notee.u.MButtonTime;
import mr.dzianis.notee.u.MEditText;
import mr.dzianis.notee.u.MEditTextH;
import mr.dzianis.notee.u.ScrollViewWrapper;
import mr.dzianis.notee.u.t.DTagCloud;
import mr.dzianis.notee.u.t.TagAdapter;
import mr.dzianis.notee.w.Widget;

public class NoteEditFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, TextWatcher, View.OnClickListener, AdapterView.OnItemSelectedListener {
    
    /**
     * Upper bound in milliseconds for mShowKbTask's retries: it keeps asking for the keyboard
     * about every 99 ms until this much time has passed since showKb.
     */
    private final static int TAP_TIMEOUT_THRESHOLD = 777;
    /**
     * Static, so the value is shared by every instance of this fragment in the process;
     * onCreateView increments it and doSaving sets it to 3.
     */
    private static int sOpensCount = 0;
    
    private ActivityMain activity;
    
    private DisplayHelper displayHelper;
    
    /**
     * 0 while the note has not been stored yet, 1 once it is backed by a database row; doSaving
     * switches 0 to 1 right after the insert.
     */
    private int mode = 0;
    /**
     * Id passed in through createForNote, or -1 when the fragment was opened for new or supplied
     * text.
     */
    private long noteId = -1;
    /**
     * Database id this fragment writes to, or -1 before the first insert; onSaveInstanceState
     * stores it as "rem_id" so a recreated fragment keeps updating the same row.
     */
    private long savedId = -1;
    
    private boolean isSent = false;
    
    /**
     * Stored copy of the note, used as the baseline by the is*Changed checks; null in mode 0 until
     * the first save creates it.
     */
    private Note note = null;
    /**
     * Reminder schedule being edited; initReminder replaces a null with an empty Settings, so
     * later code can use it without null checks.
     */
    private Settings reminder = null;
    /**
     * 0 means the reminder is off; the bell button sets 2 when it turns the reminder on, and a
     * stored note supplies its own value.
     */
    private int priority = 0;
    
    /**
     * True when the note is archived; the reminder inputs are disabled and onClick answers edits
     * with a toast instead.
     */
    private boolean inTrash = false;
    private boolean isPrePoppedUp = false;
    /**
     * True for left-to-right layouts; it picks which end of the weekday row gets the left and the
     * right rounded background.
     */
    private boolean isLeftFirst = true;
    boolean isAdd = true;
    private boolean mFirstShown = false;
    /**
     * Reused by isTouchOutsideTags so each touch does not allocate a new Rect.
     */
    private Rect tagsRect = new Rect();
    
    /**
     * Makes relayoutSpinners run only the first time the reminder controls become visible.
     */
    private boolean isLayoutBuilt = false;
    
    private Handler handler = new Handler();
    /**
     * Removes any queued copy of itself first, so at most one retry is pending at a time. It then
     * asks for the keyboard again unless it should stop once the keyboard is shown and the display
     * helper reports it was. Under 777 ms it reschedules itself after 99 ms, so it runs at roughly
     * 1, 100, 199 … ms until the threshold passes.
     */
    public Runnable mShowKbTask = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(mShowKbTask);
            mElapsed = System.currentTimeMillis() - mStart;
            if (!mStopWhenShown || !displayHelper.wasKeyboardShown()) {
                showKbNow();
                if (mElapsed < TAP_TIMEOUT_THRESHOLD) {
                    handler.postDelayed(mShowKbTask, 99);
                }
            }
        }
    };
    
    private long mStart;
    private boolean mStopWhenShown;
    private long mElapsed;
    /**
     * Resets the keyboard-shown flag before the first attempt, so the retry loop reacts only to
     * this request. It asks once right away and again through mShowKbTask 1 ms later.
     */
    private void showKb(boolean stopWhenShown) {
        mStart = System.currentTimeMillis();
        et_content.requestFocus();
        mStopWhenShown = stopWhenShown;

        displayHelper.resetKeyboardWasShown();

        showKbNow();
        handler.postDelayed(mShowKbTask, 1L);
    }
    
    /**
     * Does nothing once the fragment is detached, because getActivity() is then null.
     */
    private void showKbNow() {
        Activity act = getActivity();
        if (act != null) {
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // A refused focus is asked for again by mShowKbTask's next run.
                et_content.requestFocus();
                imm.showSoftInput(et_content, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }
    
    /**
     * Fragment manager tags used when showPickerDialog shows the time and date pickers.
     */
    final static String TAG_DATE = "dialog_date";
    final static String TAG_TIME = "dialog_time";
    
    private ScrollViewWrapper scrollView;
    private MEditText et_content;
    private MEditTextH et_tags;
    private DTagCloud tagCloud;
    /**
     * Bell button; onClick uses it to switch the reminder on and off.
     */
    private ImageButton btn_rem_type__off; // icon button
    private ViewGroup lay_rem__1; //reminder settings layout 1
    private ViewGroup lay_rem__2; //reminder settings layout 2
    private MButtonTime btn_edit_time_;
    private MButtonDate btn_edit_date_;
    private Spinner spinner_1;
    /**
     * Position in this spinner is stored directly as the reminder's interval type.
     */
    private Spinner spinner_2; // minutes, hours, days, weeks, months, years
    private EditText et_rem_rep_EtcValue;
    private ViewGroup lay_rem_rep_Wdays; //week days layout
    private EditText et_rem_rep_Mdays; //days in month
    private TextView tvNext; //next execution label
    
    /**
     * Indexed Sunday = 0 … Saturday = 6, which is the same numbering as the weekday list in
     * Settings (see weekdayIndex). Moving the buttons in the layout for Monday-first locales does
     * not change this order.
     */
    ToggleButton[] tb_rem_rep_wday_b;
    private View leftAction;
    private View rightAction;
    private boolean show_intro = false;
    
    /**
     * The hosting ActivityMain, assigned in onCreate; it is told about creation, restore and
     * deletion.
     */
    NoteEditListener listener;

    /**
     * Short weekday names in Sunday-first order, filled once by loadRemLabels.
     */
    private String[] arrayWeekD;
    
    /**
     * Schedule string written to the note by doSaving; showNextExecution(true) rebuilds it after
     * user edits.
     */
    private String settingsText;
    /**
     * Human-readable reminder summary; doSaving stores it with the note only when the reminder is
     * on.
     */
    private String reminderLabel;
    /**
     * Last summary built by computeReminderSummary; it is only updated while priority > 0.
     */
    private String reminderText;
    
    /**
     * Pattern for the next-run label, ending in the locale's time pattern; currentYear is the year
     * string that showNextExecution cuts out of the result.
     */
    private String dateFormat;
    private String currentYear;
    
    private boolean isKbShown;
    private SimpleDateFormat dateFormatter;
    
    private NoteDatabase noteDb;
    private Toast trashToast;
    private boolean isIntroShown = false;
    
    /**
     * Text supplied through createForText; it is read only when no note id was given.
     */
    private String sourceText;
    /**
     * True when the supplied text came from outside the app; such notes get no undo history saved
     * and are not auto-focused.
     */
    private boolean isExternal = false;
    /**
     * Set once the note is deleted or archived, so saveOnPause no longer writes it.
     */
    private boolean isDeleted;
    /**
     * Remembers that the keyboard should open after the intro closes, because the intro suppressed
     * the initial focus.
     */
    private boolean mIntroPending = false;

    public NoteEditFragment() {}

    /**
     * Stores the id under "id", which readArgs reads back.
     */
    public static NoteEditFragment createForNote(long id) {
        NoteEditFragment fragment = new NoteEditFragment();
        Bundle args = new Bundle();
        args.putLong("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With null text no arguments are set at all, so the fragment opens as an empty new note;
     * "sent" marks text that came from outside.
     */
    public static NoteEditFragment createForText(String text, boolean external) {
        NoteEditFragment fragment = new NoteEditFragment();
        if (text != null) {
            Bundle args = new Bundle();
            args.putString("content", text);
            args.putBoolean("sent", external);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * The host must be ActivityMain, otherwise the cast throws; arguments and the database are
     * ready before onCreateView uses them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = ((ActivityMain)getActivity());
        listener = activity;
        noteDb = activity.notesDb();
        readArgs();
        displayHelper = DisplayHelper.getInstance(activity);
    }
    
    private boolean argumentsRead = false;
    /**
     * Guarded by argumentsRead so it runs only once, because isEditingOrSent may call it before
     * onCreate does. "content" and "sent" are read only when no id was given, and "sent" defaults
     * to whether content exists: {content: "x"} alone gives isExternal = true.
     */
    private void readArgs() {
        if (!argumentsRead) {
            argumentsRead = true;
            isExternal = false;
            Bundle args = getArguments();
            if (args != null) {
                noteId = args.getLong("id", -1);
                if (noteId == -1L) {
                    sourceText = args.getString("content", null);
                    isExternal = args.getBoolean("sent",
                                                 sourceText != null);
                }
            }
        }
    }

    /**
     * True when the fragment opens a stored note or externally supplied text; it reads the
     * arguments itself if needed.
     */
    public boolean isEditingOrSent() {
        readArgs();
        return noteId != -1 || isExternal;
    }

    public boolean isEditingExisting() {
        return mode == 1;
    }

    /**
     * On a fresh start savedId comes from the argument id. After recreation it comes from the
     * saved state, which may hold an id assigned by an insert during an earlier pause. A known
     * savedId switches to mode 1 and loads the body, priority, schedule, label, tags and the
     * archive and read-only flags.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.f_edit, null);
        bindViews(root);
        if (savedInstanceState == null) {
            if (noteId != -1) {
                savedId = noteId;
            }
        } else {
            savedId = savedInstanceState.getLong("rem_id", -1);
            isIntroShown = savedInstanceState.getBoolean("introShown", true);
        }
        boolean storedReadOnly = false;
        if (savedId != -1) {
            mode = 1;
            isAdd = false;
            note = noteDb.getNote(savedId);
            inTrash = noteDb.isArchived(savedId);
            storedReadOnly = noteDb.isReadOnly(savedId);
            et_content.setText(note.getBody());
            priority = note.getPriority();
            settingsText = note.getSchedule();
            reminderLabel = note.getReminderLabel();
            reminder = new Settings(settingsText);
            if (!note.tags.isEmpty()) {
                et_tags.setText(note.tags);
            }
        }
        boolean shouldFocus = false;
        
        // New notes only. External text gets a leading newline so it sits below an empty first
        // line. Otherwise the editor starts with the supplied text, or a lone newline when the
        // separator preference is on, and the cursor is placed at the end. Only that case asks for
        // the keyboard.
        if (mode == 0) {
            final boolean newLineSep = AppPrefs.isNewNoteSeparatorLine(activity);
            if (isExternal) {
                et_content.setText("\n" + sourceText);
            } else {
                String initialText = newLineSep ? "\n" : "";
                if (sourceText != null) {
                    initialText = sourceText;
                }
                et_content.setText(initialText, TextView.BufferType.NORMAL);
                et_content.setSelection(initialText.length());

                isPrePoppedUp = true;
                shouldFocus = true;
            }
        }
        // The keyboard is handled only on first creation, not when the fragment is restored from
        // saved state.
        boolean shouldShowKb = savedInstanceState == null;
        // consumeIntro comes last, so && short-circuiting means the intro preference is consumed
        // only when the other conditions already allow the intro.
        show_intro = mode == 0 && !isExternal && !isIntroShown && AppPrefs.consumeIntro(activity, 1);
        // While the intro shows, the focus request is deferred: mIntroPending keeps whether it was
        // wanted, and launchIntro's callback honours it.
        if (show_intro) {
            mIntroPending = shouldFocus;
            isIntroShown = true;
            shouldFocus = false;
        }
        if (shouldShowKb) {
            UiUtils.adjustSoftInput(activity, shouldFocus);
            if (shouldFocus) {
                showKb(true);
            } else {
                UiUtils.hideKeyboard(activity);
            }
        }
        
        // The undo and redo buttons belong to the activity; the editor is bound to them before any
        // stored history is restored.
        View[] undoRedoButtons = activity.getUndoRedoButtons();
        et_content.bindButtons(undoRedoButtons[0], undoRedoButtons[1]);
        // Stored undo history is restored only for a note that already has a row; an empty string
        // counts as no history.
        if (savedId != -1) {
            final String undoHistory = noteDb.getUndoHistory(savedId);
            if (undoHistory != null && !undoHistory.isEmpty()) {
                et_content.restoreHistory(undoHistory);
            }
        }

        et_content.requestFocusFromTouch();
        if (storedReadOnly) {
            et_content.setReadOnly(true);
        }
        if (inTrash) {
            initUIbasedOnTrashMode();
        }

        // initReminder needs `reminder` and `priority` loaded above. Listeners are attached only
        // afterwards, so the setText calls that fill the reminder fields are not handled as user
        // edits in afterTextChanged.
        initReminder();
        setListeners();
        et_content.setHighlightSettings(activity.getSearchState());
        et_tags.refreshSpans();
        
        ++sOpensCount;
        if (show_intro) {
            // Starts the intro 111 ms later, after this view has been returned and attached.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchIntro();
                }
            }, 111);
        }
        return root;
    }

    /**
     * The callback runs when the intro finishes and opens the keyboard only if the initial focus
     * was deferred.
     */
    private void launchIntro() {
        if (show_intro) {
            activity.showIntro(1, new Runnable() {
                @Override
                public void run() {
                    if (mIntroPending) {
                        UiUtils.adjustSoftInput(activity, true);
                        showKb(true);
                    }
                }
            });
        }
    }
    
    /**
     * Only ACTION_DOWN is checked. Any other action, or a missing tags field, counts as outside.
     * The rect is zeroed first so a previous result is never reused, and only the Y coordinate is
     * compared, so any touch within the field's vertical band counts as inside.
     */
    public boolean isTouchOutsideTags(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && et_tags != null) {
            tagsRect.bottom = tagsRect.top = tagsRect.right = tagsRect.left = 0;
            et_tags.getGlobalVisibleRect(tagsRect);
            int touchY = (int)event.getY();
            if (touchY >= tagsRect.top && touchY < tagsRect.bottom) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * savedId is saved rather than noteId, so a note inserted during this session is updated, not
     * inserted again, after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("rem_id", savedId);
        outState.putBoolean("isKbShown", isKbShown);
        outState.putBoolean("introShown", isIntroShown);
        super.onSaveInstanceState(outState);
    }

    /**
     * Restarts the tick receiver if pausedToResume stopped it, then reopens the picker in
     * pendingFocus; with -1 nothing opens.
     */
    @Override
    public void onResume() {
        super.onResume();
        et_content.setFocusable(true);
        et_content.setFocusableInTouchMode(true);
        if (isKbShown) {}
        resumedFromPause();
        showPickerDialog(pendingFocus);
    }
    
    /**
     * Requires `activity` to be set already, because the undo and redo buttons are fetched from
     * it.
     */
    void bindViews(View root) {
        scrollView = (ScrollViewWrapper)root.findViewById(R.id.scrollView);
        et_content = (MEditText)root.findViewById(R.id.et_content);
        et_content.setInputType(et_content.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        et_tags = (MEditTextH)root.findViewById(R.id.et_tags);
        tagCloud = (DTagCloud)root.findViewById(R.id.id_flowlayout);
        et_tags.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                long now = System.currentTimeMillis();
                // focus changes right after a reminder layout change are ignored
                if (now - lastUserChange < 333L) {
                    lastUserChange = 0;
                } else {
                    onTagsFocusChanged(hasFocus);
                }
            }
        });
        scrollView.setNestedScrollView(R.id.scrollViewTagsCloud);
        scrollView.setExcludedChild(et_content);
        
        View[] undoRedoButtons = activity.getUndoRedoButtons();
        leftAction = undoRedoButtons[0];
        rightAction = undoRedoButtons[1];
        btn_rem_type__off = (ImageButton)root.findViewById(R.id.btn_rem_type__off);
        lay_rem__1 = (ViewGroup)root.findViewById(R.id.rem_lay_lay_1);
        lay_rem__2 = (ViewGroup)root.findViewById(R.id.rem_lay_lay_2);
        btn_edit_time_ = (MButtonTime)root.findViewById(R.id.btn_edit_time_);
        btn_edit_date_ = (MButtonDate)root.findViewById(R.id.btn_edit_date_);
        spinner_1 = (Spinner)root.findViewById(R.id.spinner_1);
        spinner_2 = (Spinner)root.findViewById(R.id.spinner_2);
        et_rem_rep_EtcValue = (EditText)root.findViewById(R.id.et_rem_rep_EtcValue);
        lay_rem_rep_Wdays = (ViewGroup)root.findViewById(R.id.lay_rem_rep_Wdays);
        et_rem_rep_Mdays = (EditText)root.findViewById(R.id.et_rem_rep_Mdays);
        tvNext = (TextView)root.findViewById(R.id.tvNext);
        setupRemWeek(root);
    }
    
    /**
     * Runs only once per fragment. It takes the first seven children of the weekday row as Sunday
     * … Saturday. Calling setChecked with the current state makes each ToggleButton redraw with
     * its new on and off labels. For Monday-first locales the Sunday button is moved to the end of
     * the row, and the rounded backgrounds go to whichever buttons end up first and last.
     */
    void setupRemWeek(View root) {
        if (tb_rem_rep_wday_b == null) {
            tb_rem_rep_wday_b = new ToggleButton[7];
            loadRemLabels();
            for (int j = 0; j < 7; j++) {
                tb_rem_rep_wday_b[j] = ((ToggleButton) lay_rem_rep_Wdays.getChildAt(j));
                tb_rem_rep_wday_b[j].setTextOn(arrayWeekD[j]);
                tb_rem_rep_wday_b[j].setTextOff(arrayWeekD[j]);
                tb_rem_rep_wday_b[j].setChecked(tb_rem_rep_wday_b[j].isChecked());
            }
            Calendar calendar = Calendar.getInstance();
            if (calendar.getFirstDayOfWeek() == Calendar.MONDAY) {
                lay_rem_rep_Wdays.removeViewAt(0);
                lay_rem_rep_Wdays.addView(tb_rem_rep_wday_b[0]);
            }
            tb_rem_rep_wday_b[0].setTypeface(null, Typeface.BOLD);
            tb_rem_rep_wday_b[6].setTypeface(null, Typeface.BOLD);
            
            isLeftFirst = displayHelper.isLtr();
            setViewBg(lay_rem_rep_Wdays.getChildAt(isLeftFirst ? 0 : 6), R.drawable.button_rem_type_left);
            setViewBg(lay_rem_rep_Wdays.getChildAt(isLeftFirst ? 6 : 0), R.drawable.button_rem_type_right);
        }
    }
    
    /**
     * Throws on an empty string, because it reads charAt(0).
     */
    private static String capitalize(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
    
    /**
     * A note that was never stored is discarded only when it came from outside; isDeleted then
     * stops the pause save, and the listener gets -1. A stored note outside the trash is first
     * saved without a toast, so the archived copy holds the latest edits. The confirmation dialog
     * then runs deleteNoteSure, using one committer that is created once and reused.
     */
    public void onDeleteClick() {
        if (savedId == -1) {
            if (isExternal) {
                isDeleted = true;
                listener.onNoteDeleted(savedId);
            }
        } else {
            if (inTrash) {
                cancelToastIfNeeded();
            } else {
                showToasts = false;
                saveOnPause();
            }

            if (mDeletingCommitter == null) {
                mDeletingCommitter = new Runnable() {
                    @Override
                    public void run() {
                        deleteNoteSure();
                    }
                };
            }
            
            NoteDialogs.confirmDeleteNotes(getActivity(), inTrash, 1, 1, mDeletingCommitter);
        }
    }

    /**
     * isDeleted is set first so the following onPause does not save the note again. A note already
     * in the trash is deleted for good; any other note is archived and ServiceBackground is
     * started for its id.
     */
    private void deleteNoteSure() {
        isDeleted = true;
        List<Long> ids = Collections.singletonList(savedId);
        if (inTrash) {
            noteDb.deleteNotes(ids);
        } else {
            noteDb.archive(ids);
            ServiceBackground.startFor(getActivity(), savedId);
        }
        listener.onNoteDeleted(savedId);
    }
    
    /**
     * Every character up to and including the space, control characters among them, counts as
     * blank, so "" and "\n  " are both blank.
     */
    public boolean isBlank(String text) {
        int len = text.length();
        for (int i = 0; i < len; i++) {
            if (text.charAt(i) > ' ') {
                return false;
            }
        }
        return true;
    }
    
    /**
     * A new note counts as changed only when it holds visible text, so the lone-newline prefill is
     * never saved. A stored note is compared exactly with its body.
     */
    private boolean isTextChanged(String text) {
        if (mode == 0) {
            if (isBlank(text)) {
                return false;
            }
        } else if (text.equals(note.getBody())) {
            return false;
        }
        return true;
    }
    
    /**
     * && binds tighter than ||. For a new note any reminder that is on counts as a change. For a
     * stored note, a change in on/off state counts, or, while the reminder is on, a schedule
     * string that differs from the stored one.
     */
    private boolean isReminderChanged() {
        boolean priorityEnabled = priority != 0;
        boolean enabledChanged = priorityEnabled;
        if (mode == 1) {
            enabledChanged = priorityEnabled != note.isPrioritized();
        }
        if (enabledChanged || priorityEnabled && !reminder.toString().equals(note.getSchedule())) {
            return true;
        }
        return false;
    }
    
    /**
     * Same rule as for text: empty tags on a new note are no change, and stored tags are compared
     * exactly.
     */
    private boolean isTagsChanged(String newTags) {
        if (mode == 0) {
            if (newTags.isEmpty()) {
                return false;
            }
        } else if (newTags.equals(note.tags)) {
            return false;
        }
        return true;
    }
    
    private String getContentText() {
        return et_content.getText().toString();
    }
    
    private String getTagsText() {
        return et_tags.getTextForSave();
    }
    
    /**
     * The read-only flag is written before and apart from the change checks, so it is stored even
     * when nothing else changed.
     */
    private boolean doSaving() {
        noteDb.setReadOnly(savedId, et_content.isReadOnly());
        
        String contentText = getContentText();
        String tagsText = getTagsText();
        // Empty month days are filled with today's day of the month before comparing, so the
        // string that is compared and saved always names a day, for example "14" on the 14th.
        if (reminder.getMonthDays().isEmpty()) {
            reminder.setMonthDays(todayDayOfMonth());
        }
        boolean reminderChanged = isReminderChanged();
        boolean textChanged = isTextChanged(contentText);
        boolean tagsChanged = isTagsChanged(tagsText);
        boolean changed = reminderChanged || textChanged || tagsChanged;
        
        
        if (changed) {
            {
                boolean priorityNonZero = priority > 0;
            
                // Picks the toast before mode changes below: edits to a stored note, a new note
                // with a reminder, or a plain new note.
                int toastId = 0;
                if (mode == 1) {
                    toastId = R.string.msg_changes_saved;
                } else if (priorityNonZero) {
                    toastId = R.string.msg_reminder_created;
                } else {
                    toastId = R.string.msg_note_created;
                }

                settingsText = reminder.toString();
                
                // Compares priority with the stored one, or with 0 for a new note. If they are
                // equal and the reminder is on, it compares the schedule string with the stored
                // schedule, or with "" when the stored note has none. For example, a new note with
                // priority 2 gives 2 ≠ 0, so scheduleChanged is true.
                boolean scheduleChanged = priority != (note != null ? note.getPriority() : 0);
                if (!scheduleChanged) {
                    if (priority != 0) {
                        String storedSettingsText = note == null || !note.isPrioritized() ? "" : note.getSchedule();
                        scheduleChanged = !settingsText.equals(storedSettingsText);
                    }
                }
                
                // Only a stored reminder whose schedule is unchanged, whose stored start differs
                // from its end and whose text changed leads to notifyNow below instead of
                // rescheduling.
                boolean reminderChangedKeepAlarm = false;
                if (priorityNonZero) {
                    reminderChangedKeepAlarm = !scheduleChanged
                        && mode == 1
                        && note.getStart() != note.getEnd()
                        && textChanged;
                }
                
                // The widget is refreshed only when the reminder stays on with the same schedule;
                // rescheduling handles the other case.
                boolean keepWidget = !scheduleChanged && priorityNonZero;

                String savedLabel = null;

                if (priorityNonZero) {
                    savedLabel = reminderLabel;
                }

                // In mode 1 the loaded Note is changed in place, so it also becomes the baseline
                // for the next comparison.
                if (mode != 1) {
                    note = new Note();
                }
                
                note.setBody(contentText).setPriority(priority).setSchedule(settingsText).setReminderLabel(savedLabel).setTags(tagsText);
                // The time range is recomputed only when the schedule changed: parsed from the
                // schedule while on, cleared when off. scheduleStart stays -1 otherwise.
                long scheduleStart = -1;
                if (scheduleChanged) {
                    if (priorityNonZero) {
                        TimeSpan timeSpan = ServiceBackground.parseSchedule(note.getSchedule());
                        note.setRange(timeSpan);
                        scheduleStart = timeSpan.start;
                    } else {
                        note.clearRange();
                    }
                }

                // External text is saved without undo history.
                String undoHistory = null;
                if (!isExternal) {
                    undoHistory = et_content.serializeHistory();
                }
                // After an insert the new id is kept and the mode switches to 1, so later pauses
                // update this row instead of inserting a second one.
                if (mode == 1) {
                    noteDb.updateNote(note, undoHistory, textChanged);
                } else {
                    savedId = noteDb.insertNote(note, undoHistory);
                    note.setId(savedId);
                    mode = 1;
                    listener.onNoteCreated(savedId);
                }
                
                justAdded = true;
                sOpensCount = 3;
                if (showToasts) {
                    Toast toast = Toast.makeText(getActivity(), toastId, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                // Archived notes get no alarm or widget work.
                if (!inTrash) {
                    if (scheduleChanged) {
                        ServiceBackground.startClosest(getActivity(), savedId, scheduleStart);
                    } else if (reminderChangedKeepAlarm) {
                        ServiceBackground.notifyNow(getActivity(), savedId);
                    }
                    if (keepWidget) {
                        Widget.update(getActivity(), Widget.UPDATE_CONTENT);
                    }
                }
                if (isExternal) {}
            }
        }
        return changed;
    }
    
    /**
     * Runs the same change checks as doSaving without writing anything: 2 means unsaved changes, 1
     * means none.
     */
    public int getDraftState() {
        String contentText = getContentText();
        String tagsText = getTagsText();
        boolean reminderChanged = isReminderChanged();
        boolean textChanged = isTextChanged(contentText);
        boolean tagsChanged = isTagsChanged(tagsText);
        if (reminderChanged || textChanged || tagsChanged) {
            return 2;
        }
        return 1;
    }
    
    /**
     * Does nothing unless the note is in the trash; the restore happens only after the user
     * confirms.
     */
    public void confirmRestore() {
        if (inTrash) {
            NoteDialogs.confirmRestoreNotes(getActivity(), 1, new Runnable() {
                @Override
                public void run() {
                    restoreNoteSure();
                }
            });
        }
    }
    /**
     * After unarchiving, the reminder controls are re-enabled, and a reminder that is on gets its
     * minute ticks, label and alarm back, based on the stored end time.
     */
    private void restoreNoteSure() {
        noteDb.unarchive(Collections.singletonList(savedId));
        inTrash = false;
        initUIbasedOnTrashMode();
        if (priority != 0) {
            timer_on();
            refreshNextExecution();
            ServiceBackground.startClosest(getActivity(), savedId, note.getEnd());
        }
        listener.onNoteRestored();
    }
    
    /**
     * Currently shown picker and its kind (0 time, 1 date, -1 none); onPause uses them to confirm
     * an open picker.
     */
    DialogFragment picker;
    int pickerType = -1;
    private int pendingFocus = -1;
    private void initPickerDialog() {
        picker = null;
        pickerType = -1;
    }
    
    /**
     * 0 opens the time picker and 1 the date picker, each seeded from its button's current value;
     * any other value opens nothing but is still stored as pickerType.
     */
    private void showPickerDialog(int type) {
        switch (type) {
            default: break;
            case 0:
                int[] time = btn_edit_time_.getTime();
                picker = new TimePickerFragment().configure(this, time[0], time[1]);
                picker.show(getFragmentManager(), TAG_TIME);
                break;
            case 1:
                int[] date = btn_edit_date_.getDate();
                picker = new DatePickerFragment().configure(this, date[0], date[1], date[2]);
                picker.show(getFragmentManager(), TAG_DATE);
                break;
        }
        pickerType = type;
    }
    
    /**
     * An open picker is confirmed before the save below and then forgotten. The tick receiver is
     * stopped before saving, and saving happens on every pause.
     */
    @Override
    public void onPause() {
        if (picker != null) {
            switch (pickerType) {
            case 0:
                ((TimePickerFragment)picker).confirm(); break;
            case 1:
                ((DatePickerFragment)picker).confirm(); break;
            }
            initPickerDialog();
        }
        super.onPause();
        pausedToResume();
        saveOnPause();
    }

    /**
     * Skips saving after deletion, but always hides a pending trash toast.
     */
    void saveOnPause() {
        if (!isDeleted) {
            doSaving();
        }
        cancelToastIfNeeded();
    }

    private void cancelToastIfNeeded() {
        if (trashToast != null) {
            trashToast.cancel();
        }
    }
    
    /**
     * The undo and redo buttons belong to the activity and outlive this fragment, so their click
     * listeners are cleared here.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        timer_off();
        leftAction.setOnClickListener(null);
        rightAction.setOnClickListener(null);
    }
    
    public interface NoteEditListener {
        void onNoteCreated(long id);
        void onNoteRestored();
        void onNoteDeleted(long id);
    }
    
    /**
     * A second finger going down with exactly two pointers toggles read-only. Unlocking is always
     * allowed, while locking passes through the pro check. Returning false lets the editor handle
     * the touch as usual.
     */
    private void setReadOnlyToggleListener() {
        et_content.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // two-finger tap toggles read-only mode
                        if (event.getPointerCount() == 2) {
                            boolean b1 = et_content.isReadOnly();
                            if (b1 || activity.checkProFeature("e9hftfu", R.string.subs_expl_lock)) {
                                et_content.setReadOnly(!b1);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Only the two spinners and the step field are disabled; the other reminder controls stay
     * enabled, and onClick answers them with the trash toast.
     */
    private void initUIbasedOnTrashMode() {
        boolean editable = !inTrash;
        spinner_1.setEnabled(editable);
        spinner_2.setEnabled(editable);
        et_rem_rep_EtcValue.setEnabled(editable);
    }
    
    private boolean canChangeReminderSettings() {
        return true;
    }

    /**
     * The undo and redo buttons run their action only when the pro check passes, but animate
     * either way. In the trash a click shows one shared toast and flips a ToggleButton back.
     * Otherwise the bell switches priority between 0 and 2, the time and date buttons open
     * pickers, and weekday buttons update the weekday list.
     */
    @Override
    public void onClick(View v) {
        boolean b1 = v == leftAction;
        if (b1 || v == rightAction) {
            if (activity.checkProFeature("93jr4yr", R.string.subs_expl_ur)) {
                if (b1) {
                    et_content.undo();
                } else {
                    et_content.redo();
                }
            }
            v.startAnimation(ActivityMain.buttonAnimation);
        } else if (inTrash) {
            if (trashToast == null) {
                trashToast = Toast.makeText(getActivity(), R.string.toast_trash_change_rem, Toast.LENGTH_SHORT);
                trashToast.setGravity(Gravity.CENTER, 0, 0);
            }
            trashToast.show();
            // The click already flipped the toggle, so flipping it again leaves the stored
            // weekdays unchanged.
            if (v instanceof ToggleButton) {
                ((ToggleButton)v).setChecked(!((ToggleButton)v).isChecked());
            }
        } else {
            boolean turningOff = (v.getId() == R.id.btn_rem_type__off) && priority != 0;
            if (turningOff || canChangeReminderSettings()) {
                if (v.getId() == R.id.btn_rem_type__off) {
                    btn_rem_type__off.startAnimation(ActivityMain.buttonAnimation);
                    turningOff = priority != 0;
                    boolean visible = !turningOff;
                    
                    if (visible && AppPrefs.consumeIntro(activity, 4)) {
                        UiUtils.hideKeyboard(activity);
                        activity.showIntro(4, null);
                    }
                    // Marks this as a reminder layout change, so the tags focus shift caused by
                    // showing or hiding the layouts is ignored.
                    lastUserChange = System.currentTimeMillis();
                    lay_rem__1.setVisibility(visible ? View.VISIBLE : View.GONE);
                    lay_rem__2.setVisibility(visible ? View.VISIBLE : View.GONE);
                    int newPriority = visible ? 2 : 0;
                    b1 = newPriority != priority;
                    priority = newPriority;
                    // The label is redrawn only when priority really changed.
                    if (b1) {
                        refreshNextExecution();
                    }
                    updateReminderViews();
                    scrollDown();
                    if (visible) {
                        timer_on();
                    } else {
                        timer_off();
                    }
                } else if (v.getId() == R.id.btn_edit_time_) {
                    UiUtils.hideKeyboard(getActivity());
                    showPickerDialog(0);
                } else if (v.getId() == R.id.btn_edit_date_) {
                    UiUtils.hideKeyboard(getActivity());
                    showPickerDialog(1);
                } else {
                    b1 = false;
                    ToggleButton[] weekdayButtons = tb_rem_rep_wday_b;
                    int count = weekdayButtons.length;
                    for (int j = 0; j < count; j++) {
                        ToggleButton button = weekdayButtons[j];
                        if (v == button) {
                            b1 = true;
                            break;
                        }
                    }
                    if (b1) {
                        saveWeek();
                        refreshNextExecution();
                    }
                }
            }
        }
    }
    
    /**
     * Builds ascending indexes: with Monday, Wednesday and Friday checked it writes "1,3,5". When
     * nothing is checked it writes today's index, so a weekday reminder always has at least one
     * day.
     */
    private void saveWeek() {
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if (tb_rem_rep_wday_b[i].isChecked()) {
                if (days.length() > 0) {
                    days.append(',');
                }
                days.append(i);
            }
        }
        reminder.setWeekDays(days.length() > 0 ? days.toString() : "" + todayIndex());
    }
    
    /**
     * Restarts minute ticks only if pausedToResume stopped them, and redraws the label right away
     * because ticks were missed while paused.
     */
    public void resumedFromPause() {
        if (timerPaused) {
            timerPaused = false;
            timer_on();
            refreshNextExecution();
        }
    }
    
    /**
     * Records the pause only when the receiver was registered, so resuming does not start ticks
     * for a reminder that is off.
     */
    public void pausedToResume() {
        if (br_isReg) {
            timerPaused = true;
            timer_off();
        }
    }
    
    /**
     * Day-before-month for Russian and month-before-day otherwise, followed by ", yyyy, " and the
     * locale's time pattern. The year is captured once, when the formatter is first built.
     */
    private void buildDateFormats() {
        if (Locale.getDefault().getLanguage().equals("ru")) {
            dateFormat = "d MMM";
        } else {
            dateFormat = "MMM d";
        }
        dateFormat += ", yyyy, " + TimeFormats.getTimePattern(getActivity());
        currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    }
    
    private BroadcastReceiver timeReceiver;
    private boolean br_isReg;
    private boolean timerPaused;
    
    /**
     * ACTION_TIME_TICK is broadcast every minute, which keeps the "next" label and time left
     * current. br_isReg prevents registering twice, and the receiver object is created once and
     * reused.
     */
    private void timer_on() {
        if (!br_isReg) {
            br_isReg = true;
            if (timeReceiver == null) {
                timeReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        refreshNextExecution();
                    }
                };
            }
            getActivity().registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
    }
    
    /**
     * Unregisters only while registered, so calling it twice is harmless.
     */
    private void timer_off() {
        if (br_isReg) {
            getActivity().unregisterReceiver(timeReceiver);
        }
        br_isReg = false;
    }
    
    /**
     * reminderText is set only while the reminder is on, but computedStartTime and
     * computedWeekDays are always written, as -1 and "" when it is off. Weekday entries that are
     * not numbers or are above 6 are skipped, so "1,3" lists the short names of Monday and
     * Wednesday.
     */
    private void computeReminderSummary() {
        int rt = priority;
        long time_next = -1;
        String filter = "";
        
        if (rt > 0) {
            time_next = reminder.getStartTime();
            StringBuilder dayNames = new StringBuilder();
            if (rt == 2) {
                // "0,1,2,3,4,5,6" is every day; this method and the summary labels compare these
                // exact strings, so the order written by saveWeek must not change.
                filter = (reminder.getWeekDays().length() > 0 ? reminder.getWeekDays() : "" + todayIndex());
                if (!filter.equals("0,1,2,3,4,5,6")) {
                    String[] dayIndexes = filter.split(",");
                    for (int i = 0; i < dayIndexes.length; ++i) {
                        try {
                            int n = Integer.parseInt(dayIndexes[i]);
                            if (n > 6) continue;
                            if (dayNames.length() > 0) {
                                dayNames.append(", ");
                            }
                            dayNames.append(arrayWeekD[n]);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // dateParts[0] is the time text from TimeFormats and dateParts[1] the date text from
            // MButtonDate.
            Calendar nowCal = Calendar.getInstance();
            Calendar nextCal = Calendar.getInstance();
            nextCal.setTimeInMillis(time_next);
            String[] dateParts = formatDateParts(nextCal);
            String dateMain = dateParts[0];
            String dateExtra = dateParts[1];

            StringBuilder summary = new StringBuilder();
            // Priority 1 shows the start time and date only.
            if (rt == 1) {
                summary.append(dateMain).append(" \u2022 ").append(dateExtra);
            } else if (rt == 2) {
                // Type 2 is the weekday repeat and 3 is the month-day repeat; any other value
                // with priority 2 falls into the interval description below.
                if (reminder.getType() == 2) {
                    summary.append(dateMain).append(" \u2022 ");
                    if (filter.equals("0,1,2,3,4,5,6")) {
                        summary.append(getString(R.string.rem_everyday));
                    } else if (filter.equals("1,2,3,4,5")) {
                        summary.append(getString(R.string.rem_weekdays));
                    } else if (filter.equals("0,6")) {
                        summary.append(getString(R.string.rem_weekend));
                    } else {
                        summary.append(dayNames);
                    }
                } else if (reminder.getType() == 3) {
                    String dayOfMonth = reminder.getMonthDays().isEmpty() ? todayDayOfMonth() : reminder.getMonthDays();
                    summary.append(dateMain).append(" \u2022 ").append(dayOfMonth);
                } else {
                    // Interval description. A "from" part is added only for a start on a later
                    // day. It shows the year only when that year is later, and the month and day
                    // unless the interval is yearly (5), whose own text already names the date. A
                    // step above 1 is written before the unit.
                    Locale locale = Locale.getDefault();
                    String pattern = "MMM d";
                    if (locale.getLanguage().equals("ru")) {
                        pattern = "d MMM";
                    }
                    Resources res = getResources();
                    long now = nowCal.getTimeInMillis();
                    // start date is shown only when it lies on a later day
                    if (time_next > now && ((time_next - now) / DateUtils.DAY_IN_MILLIS > 0L || nowCal.get(Calendar.DAY_OF_MONTH) != nextCal.get(Calendar.DAY_OF_MONTH))) {
                        String fromPattern = "";
                        if (nextCal.get(Calendar.YEAR) > nowCal.get(Calendar.YEAR)) {
                            fromPattern += "yyyy";
                        }
                        if (reminder.getIntervalType() != 5) {
                            if (!fromPattern.isEmpty()) {
                                fromPattern += ", ";
                            }
                            fromPattern += pattern;
                        }
                        if (!fromPattern.isEmpty()) {
                            summary.append(res.getString(R.string.rem_sh_from)).append(' ').append(new SimpleDateFormat(fromPattern, locale)
                                .format(time_next)).append(", ");
                        }
                    }
                    summary.append(res.getString(R.string.rem_sh_every)).append(' ');
                    if (reminder.getStep() > 1) {
                        summary.append(reminder.getStep()).append(" ");
                    }
                    String timeText = "";
                    if (reminder.getIntervalType() != 0 && reminder.getIntervalType() != 1) {
                        timeText = TimeFormats.formatCalendar(getActivity(), nextCal);
                    }
                    // Interval types: 0 minutes, 1 hours with the start minute, 2 days, 3 weeks
                    // with the weekday, 4 months with the day of the month, 5 years with the date.
                    // Types 2 to 5 add the time text.
                    switch (reminder.getIntervalType()) {
                        case 0: summary.append(res.getString(R.string.rem_sh_min)); break;
                        case 1: summary.append(res.getString(R.string.rem_sh_hour, nextCal.get(Calendar.MINUTE))); break;
                        case 2: summary.append(res.getString(R.string.rem_sh_day, timeText)); break;
                        case 3: summary.append(res.getString(R.string.rem_sh_week, new SimpleDateFormat("EEE", locale).format(nextCal.getTimeInMillis()), timeText)); break;
                        case 4: summary.append(res.getString(R.string.rem_sh_month, nextCal.get(Calendar.DAY_OF_MONTH), timeText)); break;
                        case 5: summary.append(res.getString(R.string.rem_sh_year, new SimpleDateFormat(pattern, locale).format(nextCal.getTimeInMillis()), timeText)); break;
                        default: break;
                    }
                }
            }
            reminderText = summary.toString();
        }
        computedStartTime = time_next;
        computedWeekDays = filter;
    }
    
    long computedStartTime = -1;
    String computedWeekDays = "";
    
    private String[] formatDateParts(Calendar cal) {
        return new String[]{ TimeFormats.formatCalendar(getActivity(), cal), MButtonDate.formatDate(cal) };
    }

    private boolean justAdded = false;
    private boolean showToasts = true;
    private Runnable mDeletingCommitter;
    
    /**
     * tvNext becomes INVISIBLE rather than GONE, so its space is kept when the reminder is off.
     */
    private void updateReminderViews() {
        lay_rem__1.setVisibility(priority != 0 ? View.VISIBLE : View.GONE);
        lay_rem__2.setVisibility(priority != 0 ? View.VISIBLE : View.GONE);
        tvNext.setVisibility(priority != 0 ? View.VISIBLE : View.INVISIBLE);
        relayoutSpinners(priority != 0);
        updateDrawableStates();
    }
    
    private void updateDrawableStates() {
        btn_rem_type__off.setImageResource(priority == 0 ? R.drawable.g_bell_off_28 : R.drawable.g_bell_28);
    }
    
    /**
     * The first time the spinners become visible, they are re-laid out and redrawn 99 ms later,
     * after the visibility change has taken effect.
     */
    private void relayoutSpinners(boolean visible) {
        if (!isLayoutBuilt && visible) {
            isLayoutBuilt = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    spinner_1.requestLayout();
                    spinner_1.invalidate();
                    spinner_2.requestLayout();
                    spinner_2.invalidate();
                }
            }, 99);
        }
    }
    
    private void refreshNextExecution() {
        showNextExecution(true);
    }
    
    /**
     * An archived note or a reminder that is off only clears the label. Otherwise the summary is
     * recomputed and copied into reminderLabel. The next run is taken from the end of
     * ServiceBackground.parseSchedule's TimeSpan for the current reminder, and the label is
     * prefixed with "now" or "pending" when the start has already passed.
     */
    private void showNextExecution(boolean fromUserEdit) {
        if (inTrash || priority == 0) {
            tvNext.setText("");
            return;
        }
        computeReminderSummary();

        if (fromUserEdit) {
            // Only user edits rebuild settingsText from the computed timestamp and weekday filter.
            settingsText = new Settings().setStartTime(computedStartTime).setWeekDays(computedWeekDays).toString();
        }
        reminderLabel = reminderText;
        
        if (reminder.getMonthDays().isEmpty()) {
            reminder.setMonthDays(todayDayOfMonth());
        }
        TimeSpan timeSpan = ServiceBackground.parseSchedule(reminder.toString());
        {
            if (dateFormatter == null) {
                buildDateFormats();
                dateFormatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
            }
            String next = dateFormatter.format(timeSpan.end);
            int yearIndex;
            // drops the current year together with its trailing ", "
            if ((yearIndex = next.indexOf(currentYear)) > -1) {
                // Skipping six characters removes the four year digits plus the ", " that
                // dateFormat puts after them, so "Mar 5, <year>, 10:00" becomes "Mar 5, 10:00".
                next = next.substring(0, yearIndex) + next.substring(yearIndex + 6);
            }
            Resources res = getResources();
            StringBuilder sb = new StringBuilder();
            long now = System.currentTimeMillis();
            // A new note, or a stored one with no start, shows "now" when the computed start has
            // passed; a stored start that has passed shows "pending".
            long storedStart = mode == 1 ? note.getStart() : -1;
            if (storedStart < 0) {
                if (timeSpan.start <= now) {
                    sb.append(res.getString(R.string.rem_next_p_now));
                }
            } else if (storedStart <= now) {
                sb.append(res.getString(R.string.rem_next_p_pending));
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(res.getString(R.string.rem_next_p_next)).append(": ").append(next);
            if (timeSpan.end - now > 0) {
                String timeLeft = formatTimeLeft(timeSpan.end, res);
                if (!timeLeft.isEmpty()) {
                    sb.append(" (").append(timeLeft).append(")");
                }
            }
            tvNext.setText(sb.toString());
        }
    }
    
    /**
     * Chooses the largest unit that fits: years of 365 days, months of 30, weeks, days, hours,
     * minutes. Below a minute it returns " < " plus the minute label.
     */
    private String formatTimeLeft(long end, Resources res) {
        long now = System.currentTimeMillis();
        long secondsLeft = (end - now) / 1000;
        int unitId = R.string.rem_next_p_min;
        long unit = 0;
        if (secondsLeft >= 365*24*3600) {
            unitId = R.string.rem_next_p_years;
            unit = 365*24*3600;
        } else if (secondsLeft >= 30*24*3600) {
            unitId = R.string.rem_next_p_months;
            unit = 30*24*3600;
        } else if (secondsLeft >= 7*24*3600) {
            unitId = R.string.rem_next_p_weeks;
            unit = 7*24*3600;
        } else if (secondsLeft >= 24*3600) {
            unitId = R.string.rem_next_p_days;
            unit = 24*3600;
        } else if (secondsLeft >= 3600) {
            unitId = R.string.rem_next_p_hours;
            unit = 3600;
        } else if (secondsLeft >= 60) {
            unit = 60;
        }
        // rounds up from about 0.79 of a unit
        return unit > 0 ? (long) ((double) secondsLeft / unit + 0.21) + " " + res.getString(unitId)
                : " < " + res.getString(unitId);
    }
    
    /**
     * getShortWeekdays() is indexed by Calendar day constants, Sunday = 1 … Saturday = 7, with
     * index 0 unused; hence i + 1, which gives names in Sunday-first order for the default locale.
     */
    private void loadRemLabels() {
        if (arrayWeekD == null) {
            arrayWeekD = new String[7];
            String[] shortWeekdays = new DateFormatSymbols().getShortWeekdays();
            for (int i = 0; i < 7; i++) {
                arrayWeekD[i] = capitalize(shortWeekdays[(i + 1)]);
            }
        }
    }
    
    /**
     * setBackground exists only from API 16, so older versions use setBackgroundDrawable.
     */
    private void setViewBg(View view, int drawableId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setBackground(getResources().getDrawable(drawableId));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(getResources().getDrawable(drawableId));
        } else {
            view.setBackgroundDrawable(getResources().getDrawable(drawableId));
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each programmatic setSelection raises spinnerSkip first, so the selection event it
        // triggers is swallowed here instead of being read as a user choice.
        if (spinnerSkip > 0) {
            --spinnerSkip;
        } else if (!canChangeReminderSettings()) {
            if (parent.getId() == R.id.spinner_1) {
                ++spinnerSkip;
                spinner_1.setSelection(reminder.getType() - 1, false);
            } else if (parent.getId() == R.id.spinner_2) {
                ++spinnerSkip;
                spinner_2.setSelection(reminder.getIntervalType(), false);
            }
        } else {
            
            if (parent.getId() == R.id.spinner_1) {
                // spinner_1 positions are zero-based while reminder types start at 1; initReminder
                // applies the reverse offset.
                position += 1;
                reminder.setType(position);
                showRepHints(position, true);
                scrollDown();
            } else if (parent.getId() == R.id.spinner_2) {
                // spinner_2 positions map one-to-one to interval types, so no offset is applied.
                reminder.setIntervalType(position);
            }
            refreshNextExecution();
        }
    }
    
    /**
     * Type 1 shows the interval spinner and step field, type 2 the weekday row, type 3 the
     * month-day field. Setting lastUserChange makes the tags field ignore the focus shift caused
     * by the hidden views.
     */
    private void showRepHints(int type, boolean focus) {
        lastUserChange = System.currentTimeMillis();
        spinner_2.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        et_rem_rep_EtcValue.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        lay_rem_rep_Wdays.setVisibility(type == 2 ? View.VISIBLE : View.GONE);
        et_rem_rep_Mdays.setVisibility(type == 3 ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Posted so the scroll runs after the visibility changes have been laid out, reaching the new
     * bottom.
     */
    private void scrollDown() {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }
    
    /**
     * Fills the reminder controls from `reminder`. A weekday list with no digit 0–6 is replaced by
     * today's index. The month-day field shows the stored text, possibly empty, before the model
     * is filled with today. A missing start time becomes now, cut to the whole minute, and both
     * buttons show it. Minute ticks start only for a reminder that is on and not in the trash.
     */
    private void initReminder() {
        if (reminder == null) {
            reminder = new Settings();
        }
        updateReminderViews();
        String weekDays = reminder.getWeekDays();
        if (!Pattern.compile("[0-6]").matcher(weekDays).find()) {
            weekDays = "" + todayIndex();
            reminder.setWeekDays(weekDays);
        }
        spinner_1.setSelection(reminder.getType() - 1, false);
        showRepHints(reminder.getType(), false);
        et_rem_rep_EtcValue.setText("" + reminder.getStep());
        spinner_2.setSelection(reminder.getIntervalType(), false);
        checkWeekdayButtons();
        et_rem_rep_Mdays.setText(reminder.getMonthDays());
        if (reminder.getMonthDays().isEmpty()) {
            reminder.setMonthDays(todayDayOfMonth());
        }
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        
        if (reminder.getStartTime() == -1) {
            reminder.setStartTime(cal.getTimeInMillis());
        } else {
            cal.setTimeInMillis(reminder.getStartTime());
        }
        btn_edit_time_.setTime(cal);
        btn_edit_date_.setDate(cal);

        // false keeps the stored settingsText as loaded, so merely opening a note does not rebuild
        // it.
        showNextExecution(false);
        if (!inTrash && priority != 0) {
            timer_on();
        }
    }
    
    /**
     * Wires every input to this fragment's own handlers; the weekday buttons are walked from index
     * 6 down to 0.
     */
    private void setListeners() {
        setReadOnlyToggleListener();
        leftAction.setOnClickListener(this);
        rightAction.setOnClickListener(this);
        
        btn_rem_type__off.setOnClickListener(this);
        btn_edit_time_.setOnClickListener(this);
        btn_edit_date_.setOnClickListener(this);
        spinner_1.setOnItemSelectedListener(this);
        spinner_2.setOnItemSelectedListener(this);
        et_rem_rep_EtcValue.addTextChangedListener(this);
        et_rem_rep_Mdays.addTextChangedListener(this);
        et_tags.addTextChangedListener(this);
        
        for (int i = 7; --i > -1; ) {
            tb_rem_rep_wday_b[i].setOnClickListener(this);
        }
    }
    
    /**
     * Number of selection events still to be ignored because this code set the spinner itself.
     */
    private int spinnerSkip = 0;

    /**
     * Each comma-separated entry must be an integer from 0 to 6, otherwise parsing or indexing
     * throws. Only days in the list are checked; the others keep their current state.
     */
    private void checkWeekdayButtons() {
        String[] days = reminder.getWeekDays().split(",");
        for (int wday = days.length; --wday > -1; ) {
            tb_rem_rep_wday_b[Integer.valueOf(days[wday])].setChecked(true);
        }
    }
    
    /**
     * Time of the last reminder layout change; the tags focus listener ignores focus changes
     * within 333 ms of it.
     */
    private long lastUserChange = 0;
    
    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
    
    /**
     * Keeps the time of day from the current start and replaces only the date. The result is cut
     * to a whole minute, so a start at 10:15:42.500 becomes 10:15:00.000.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        initPickerDialog();
        pendingFocus = -1;
        btn_edit_date_.setDate(year, month, dayOfMonth);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(reminder.getStartTime());
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);
        long millis = cal.getTimeInMillis();
        millis -= millis % DateUtils.MINUTE_IN_MILLIS;
        reminder.setStartTime(millis);
        refreshNextExecution();
    }
    
    /**
     * Keeps the date from the current start and replaces the hour and minute; subtracting the
     * remainder also drops any seconds and milliseconds.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        initPickerDialog();
        pendingFocus = -1;
        btn_edit_time_.setTime(hourOfDay, minute);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(reminder.getStartTime());
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        long millis = cal.getTimeInMillis();
        millis -= millis % DateUtils.MINUTE_IN_MILLIS;
        reminder.setStartTime(millis);
        refreshNextExecution();
    }
    
    /**
     * Shared by three fields and routed by whichever has focus. The step field stores a parsed
     * value of at least 1, so "", "x" and "0" all give 1. The month-day field stores normalized
     * days, or today when empty. The tags field only restarts the debounced filter and does not
     * redraw the reminder label.
     */
    @Override
    public void afterTextChanged(Editable s) {
        boolean changed = true;
        
        if (et_rem_rep_EtcValue.hasFocus()) {
            int value = parseInt(s.toString(), 1);
            reminder.setStep(Math.max(1, value));
        } else if (et_rem_rep_Mdays.hasFocus()) {
            String value = s.toString();
            if (!value.isEmpty()) {
                value = normalizeDays(value);
                reminder.setMonthDays(value);
            } else {
                reminder.setMonthDays(todayDayOfMonth());
            }
        } else {
            if (et_tags.hasFocus()) {
                schedule();
            }
            changed = false;
        }
        if (changed) {
            refreshNextExecution();
        }
    }
    
    /**
     * Returns def for anything Integer.valueOf rejects, including "", non-digits and values beyond
     * int range.
     */
    private int parseInt(String s, int def) {
        try {
            def = Integer.valueOf(s);
        } catch (Exception e) {}
        return def;
    }
    
    /**
     * Trims outer dashes, collapses comma runs with nearby dashes to one comma, and shrinks chains
     * such as "1-5-9" to "1-9". Single days from 1 to 31 are kept as typed, and ranges whose ends
     * are both 1–31 and differ are kept. For example "-3,,40,5-5,7-10-" gives "3,7-10", and input
     * with nothing valid gives today's day.
     */
    private String normalizeDays(String s) {
        String result = "";
        
        StringBuilder validDays = new StringBuilder();
        int start = 0;
        int end = s.length();
        while (start < s.length() && s.charAt(start) == '-') {
            ++start;
        }
        
        while (end > start && s.charAt(end - 1) == '-') {
            --end;
        }
        
        s = s.substring(start, end);
        
        s = s.replaceAll("(-*,+-*)+", ",");
        s = s.replaceAll("-+\\d*-+", "-");
        
        String[] splits = s.split(",");
        int day, to;
        for (String split : splits) {
            if (!split.isEmpty()) {
                if (split.indexOf('-') > 0) {
                    String[] parts = split.split("-");
                    try {
                        day = Integer.parseInt(parts[0], 10);
                        if (day > 0 && day <= 31) {
                            to = Integer.parseInt(parts[1], 10);
                            if (day != to && to > 0 && to <= 31) {
                                validDays.append(split).append(',');
                            }
                        }
                    } catch (Exception e) {}
                } else {
                    try {
                        day = Integer.parseInt(split, 10);
                        if (day > 0 && day <= 31) {
                            validDays.append(split).append(',');
                        }
                    } catch (Exception e) {}
                }
            }
        }
        
        if (validDays.length() == 0) {
            result = todayDayOfMonth();
        } else {
            result = validDays.toString();
            if (result.length() > 1) {
                result = result.substring(0, result.length() - 1);
            }
        }
        
        return result;
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
    
    /**
     * Calendar.SUNDAY is 1, so this yields Sunday = 0 … Saturday = 6, matching the weekday button
     * order.
     */
    private int weekdayIndex(Calendar cal) {
        return cal.get(Calendar.DAY_OF_WEEK) - 1;
    }
    
    private int todayIndex() {
        return weekdayIndex(Calendar.getInstance());
    }
    
    private String todayDayOfMonth() {
        return "" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }
    
    /**
     * The tag cloud adapter is built lazily on the first focus gain; losing focus before that does
     * nothing. A tapped tag resets the cloud and is inserted into the field. Gaining focus lists
     * all unused tags, and losing it empties the cloud.
     */
    private void onTagsFocusChanged(boolean hasFocus) {
        if (!tagCloudReady) {
            if (!hasFocus) {
                return;
            }
            adList = new ArrayList<>();
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            tagCloudAdapter = new TagAdapter<String>(adList) {
                @Override
                public View getView(int position, ViewGroup parent) {
                    TextView tagView = (TextView)inflater.inflate(R.layout.test_tc_i, parent, false);
                    String tag = getItem(position);
                    tagView.setText(tag);
                    return tagView;
                }
            };
            tagCloud.setAdapter(tagCloudAdapter);
            tagCloud.setOnTagClickListener(new DTagCloud.OnTagClickListener() {
                @Override
                public boolean onTagClick(View view, int position, ViewGroup parent) {
                    tagCloud.reset();
                    et_tags.insertItem(tagCloudAdapter.getItem(position));
                    return true;
                }
            });
            tagCloudReady = true;
        }
        if (hasFocus) {
            filterStringTags(null);
        } else {
            adList.clear();
        }
        
        tagCloudAdapter.notifyDataChanged();
    }
    
    
    /**
     * All tags are loaded once per fragment. Tags already in the field are left out, except the
     * one under the cursor, and comparisons ignore case. With a filter, prefix matches come first,
     * then substring matches, then tags that contain the filter's letters in order: for "wk",
     * "work" lands only in the last group.
     */
    private void filterStringTags(String filter) {
        if (allTags == null) {
            allTags = noteDb.getSortedTags(savedId, activity.getCurrentMode());
        }
        adList.clear();
        
        int cursorPos = et_tags.getSelectionStart();
        String tagsString = et_tags.getText().toString();
        
        // tags already entered, except the one under the cursor
        int begin = tagsString.lastIndexOf(',', cursorPos - 1) + 1;
        int end = tagsString.indexOf(',', cursorPos);
        end = end < 0 ? tagsString.length() : end;
        tagsString = tagsString.substring(0, begin) + tagsString.substring(end);
        
        tagsString = MEditTextH.normalizeCommas(tagsString).toLowerCase();
        List<String> editedList = new ArrayList<>(Arrays.asList(tagsString.split(",")));
        int i;
        if (filter != null && !filter.isEmpty()) {
            String filterLow = filter.toLowerCase();
            int filterLength = filterLow.length();
            boolean filtered;
            List<String> adWeak = new ArrayList<>();
            List<String> adWeakest = new ArrayList<>();
            for (String tag : allTags) {
                String tagLower = tag.toLowerCase();
                if (editedList.indexOf(tagLower) <= -1) {
                    if (tagLower.startsWith(filterLow)) {
                        adList.add(tag);
                    } else {
                        if (tagLower.indexOf(filterLow) > -1) {
                            adWeak.add(tag);
                        } else {
                            // all filter characters appear in order
                            filtered = true;
                            // Pre-incrementing i makes each next letter be searched after the
                            // previous match, so the letters must appear in order.
                            i =-1;
                            for (int ti = 0; ti < filterLength; ti ++) {
                                char c = filterLow.charAt(ti);
                                i = tagLower.indexOf(c, ++i);
                                if (-1 == i) {
                                    filtered = false;
                                    break;
                                }
                            }
                            if (filtered) {
                                adWeakest.add(tag);
                            }
                        }
                    }
                }
            }
            if (!adWeak.isEmpty()) {
                adList.addAll(adWeak);
            }
            if (!adWeakest.isEmpty()) {
                adList.addAll(adWeakest);
            }
        } else {
            for (String s : allTags) {
                if (editedList.indexOf(s.toLowerCase()) < 0) {
                    adList.add(s);
                }
            }
        }
        
        if (adList.isEmpty()) {}
    }
    
    /**
     * Each tags edit cancels the pending Timer and starts a new one, so only an edit followed by
     * 222 ms of quiet runs the filter. The timer thread posts the work to mainHandler, because the
     * views may only be touched on that handler's thread.
     */
    private void schedule() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(mSearchTask);
            }
        }, 222);
    }
    
    private Timer timer = null;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * this fragment.
     */
    private final Handler mainHandler = new Handler();
    
    private Runnable mSearchTask = new Runnable() {
        @Override
        public void run() {
            filterFromCursor();
        }
    };
    /**
     * Ignored while a range is selected. The filter is the text after the last comma before the
     * cursor, with leading blanks stripped; with the cursor right after a comma it is null and all
     * unused tags show.
     */
    private void filterFromCursor() {
        if (!et_tags.hasSelection()) {
            int selStart = et_tags.getSelectionStart();
            String tagsString = et_tags.getText().toString();
            int inputPos = tagsString.lastIndexOf(',', selStart - 1) + 1;
            filterStringTags(inputPos == selStart ? null : trimLeading(tagsString.substring(inputPos, selStart)));
            tagCloudAdapter.notifyDataChanged();
        }
    }
    
    /**
     * Strips leading characters up to and including the space, and returns the same string when
     * there are none.
     */
    private static String trimLeading(String text) {
        int start = 0;
        int length = text.length();
        while (start < length && text.charAt(start) <= ' ') {
            start++;
        }
        if (start != 0) {
            text = text.substring(start);
        }
        return text;
    }
    
    private TagAdapter<String> tagCloudAdapter;
    private boolean tagCloudReady = false;
    /**
     * Items currently shown in the tag cloud; null until onTagsFocusChanged first builds the
     * adapter.
     */
    private List<String> adList = null;
    private List<String> allTags = null;
    
}
