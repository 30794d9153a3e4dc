/*
 * Confirmation flows for deleting, moving to trash and restoring notes. Each flow picks singular
 * or plural strings from the count. It then either runs the action at once or shows a
 * DialogBuilder whose action button runs it, followed by a centered short toast. Permanent
 * deletion asks twice, while moving to trash asks only when the AppPrefs setting is on.
 */
package mr.dzianis.notee.dialogs;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import mr.dzianis.notee.R;
import mr.dzianis.notee.util.AppPrefs;

public class NoteDialogs {
	public static void confirmDeleteNotes(final Activity c, final boolean delete, final int selectedCount,
	                                      final int deleteCount, final Runnable action) {
		String title, question;
		final int toastRes;
		// For delete, a deleteCount of zero or less falls back to selectedCount; for example, 3
		// selected with 0 given yields 3. A trash move with deleteCount 0 keeps 0 and so takes the
		// plural strings.
		final int finalCount = delete && deleteCount <= 0 ? selectedCount : deleteCount;
		if (finalCount == 1) {
			if (delete) {
				title = c.getString(R.string.dialog_delete_note_title);
				question = c.getString(R.string.dialog_delete_note_question);
				toastRes = R.string.dialog_deleted_note;
			} else {
				title = c.getString(R.string.dialog_remove_note_title);
				question = c.getString(R.string.dialog_remove_note_question);
				toastRes = R.string.dialog_deleted_note_trash;
			}
		} else {
			if (delete) {
				title = c.getString(R.string.dialog_delete_notes_title, finalCount);
				question = c.getString(R.string.dialog_delete_notes_question, finalCount);
				toastRes = R.string.dialog_deleted_notes;
			} else {
				title = c.getString(R.string.dialog_remove_notes_title, finalCount);
				question = c.getString(R.string.dialog_remove_notes_question, finalCount);
				toastRes = R.string.dialog_deleted_notes_trash;
			}
		}
		// Moving to trash skips the dialog when the ask preference is off, whereas permanent
		// deletion always goes through a confirmation.
		if (!delete && !AppPrefs.isRemoveToTrashAsk(c)) {
			runWithToast(c, toastRes, action);
			return;
		}

		if (delete) {
			showDeleteConfirm(c, title, question, toastRes, action);
		} else {
			showConfirm(c, title, question, toastRes, R.string.dlg_remove, action);
		}
	}

	public static void confirmRestoreNotes(final Activity c, final int selectedCount, final Runnable action) {
		// Counts of 0 or 1 get the singular wording.
		final boolean single = selectedCount <= 1;
		showConfirm(c,
				single ? c.getString(R.string.dialog_restore_note_title)
						: c.getString(R.string.dialog_restore_notes_title, selectedCount),
				single ? c.getString(R.string.dialog_restore_note_question)
						: c.getString(R.string.dialog_restore_notes_question, selectedCount),
				single ? R.string.dialog_restored_note : R.string.dialog_restored_notes,
				R.string.dlg_restore,
				action);
	}

	private static void runWithToast(Activity c, int toastRes, Runnable action) {
		action.run();
		// A negative toastRes runs the action with no toast.
		if (toastRes > -1) {
			Toast toast = Toast.makeText(c, toastRes, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	private static void showConfirm(final Activity c, String title, String question, final int toastRes, int actionButtonRes, final Runnable action) {
		new DialogBuilder(c)
				.setTitle(title)
				.setMessage(question)
				.setPositiveButton(actionButtonRes, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						runWithToast(c, toastRes, action);
					}
				})
				.setNegativeButton(R.string.dlg_cancel, null)
				.show();
	}

	/**
	 * The first dialog's Delete opens a second confirmation, and the action runs only from that
	 * second Delete; DialogBuilder dismisses the first dialog once its listener returns.
	 */
	private static void showDeleteConfirm(final Activity c, String title, String question, final int toastRes, final Runnable action) {
		new DialogBuilder(c)
				.setTitle(title)
				.setMessage(question)
				.setPositiveButton(R.string.dlg_delete, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						new DialogBuilder(c)
								.setTitle(R.string.dialog_delete_sure)
								.setPositiveButton(R.string.dlg_delete, new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										runWithToast(c, toastRes, action);
									}
								})
								.setNegativeButton(R.string.dlg_cancel, null)
								.show();
					}
				})
				.setNegativeButton(R.string.dlg_cancel, null)
				.show();
	}
}
