// Stand-in for the maker's library view cn.com.selmelin.android.view.DateEditText:
// an EditText whose date is chosen in a date picker.
package cn.com.selmelin.android.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** A tap opens a date picker at the shown date (else today); the chosen date is shown as yyyyMMdd. */
public class DateEditText extends EditText {

	private static final String FORMAT = "yyyyMMdd";

	public DateEditText(Context context) {
		this(context, null);
	}

	public DateEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickDate();
			}
		});
	}

	private void pickDate() {
		final SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.ROOT);
		final Calendar calendar = Calendar.getInstance();
		try {
			format.setLenient(false);
			calendar.setTime(format.parse(getText().toString()));
		} catch (ParseException e) {
			// not a date yet (empty or 长期): start at today
		}
		new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				calendar.set(year, month, dayOfMonth);
				setText(format.format(calendar.getTime()));
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}
}
