/*
 * Builds and shows the about dialog: it inflates a layout, fills in the app name and an HTML
 * version line made from the year range and version name, and wires three click handlers before
 * handing the view to DialogBuilder. Tapping the icon replays one rotation animator. The credits
 * button opens a second DialogBuilder with linkified HTML. The email button passes a fixed
 * feedback address and a subject of app name plus version to UiUtils.sendEmail.
 */
package mr.dzianis.notee.dialogs;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

import mr.dzianis.notee.R;
import mr.dzianis.notee.util.UiUtils;

public class AboutDialog {
	public static void show(final Context context) {
		final String versionName = "0.7.4";
		final String dates = createDates();
		final View content = LayoutInflater.from(context).inflate(R.layout.d_about, null);
		TextView tvName = (TextView) content.findViewById(R.id.tv1);
		TextView tvVersion = (TextView) content.findViewById(R.id.tv2);
		final Button bEmail = (Button) content.findViewById(R.id.b_email_me);
		final Button bCredits = (Button) content.findViewById(R.id.b1);
		final View icon = content.findViewById(R.id.main_icon);

		// Built once per dialog and reused by every tap on the icon, each tap starting the same
		// 333 ms full turn.
		final AnimatorSet animatorSet = createIconAnimator(icon);
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				animatorSet.start();
			}
		});
		tvName.setText(R.string.app_name);
		// The app_version format string takes the year range as its first argument and the version
		// name as its second, and the result is parsed as HTML so markup in the resource renders.
		tvVersion.setText(Html.fromHtml(context.getString(R.string.app_version, dates, versionName)));
		bCredits.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new DialogBuilder(context)
						.setTitle(R.string.credits_button)
						.setMessageHtml(Html.fromHtml(context.getString(R.string.credits)), true)
						.setNegativeButton(R.string.dlg_close, null)
						.show();
			}
		});
		bEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UiUtils.sendEmail(context, new String[]{"feedback@mail.example"}, context.getString(R.string.app_name) + " " + versionName);
			}
		});
		new DialogBuilder(context)
				.setContentView(content)
				.setPositiveButton(R.string.dlg_ok, null)
				.show();
	}

	private static AnimatorSet createIconAnimator(View v) {
		AnimatorSet anim = new AnimatorSet();
		ObjectAnimator rotate = ObjectAnimator.ofFloat(v, "rotation", 0f, 360f);
		anim.playTogether(rotate);
		anim.setDuration(333);
		return anim;
	}

	/**
	 * Yields the start year alone while the current year is not later than it; otherwise it yields
	 * the start year, a spaced en dash and the current year.
	 */
	private static String createDates() {
		int startYear = 2016;
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		return startYear + (currentYear > startYear ? " \u2013 " + currentYear : "");
	}
}
