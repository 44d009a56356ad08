/*
 * Collects a birth date through a bottom-sheet dialog, checks it, stores it through AppPrefs and
 * answers later age questions from the stored timestamp. showAgeGate wires the month, day and year
 * fields so focus moves forward as digits are typed. The year's Done action fills in default day
 * and month and expands short years. The OK button runs validateBirthDate, which defers to
 * isValidBirthDate for the calendar rules. Only after that passes does the button convert the text
 * with parseBirthDate, persist it with saveBirthDate, run the caller's runnable and dismiss the
 * sheet. isOlderThanYears and daysBetween then measure age in whole days against the saved value.
 */
package info.selmevia.appsound2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AgeGate {

    /**
     * Counts a year as 365 days, so for years = 18 the stored birth date must lie more than 6570
     * whole days before now. A Long.MAX_VALUE in AppPrefs.birthdateTimestamp is treated as no
     * birth date and yields false.
     */
    public static boolean isOlderThanYears(int years) {
        boolean older = false;
        if (AppPrefs.birthdateTimestamp != Long.MAX_VALUE) {
            Calendar todayCal = Calendar.getInstance();

            Calendar birthdayCal = Calendar.getInstance();
            birthdayCal.setTimeInMillis(AppPrefs.birthdateTimestamp);

            long diffDays = AgeGate.daysBetween(birthdayCal, todayCal);
            // The comparison is strictly greater, so a gap of exactly years*365 days still counts
            // as not older.
            if (diffDays > years*365) {
                older = true;
            }
        }

        return older;
    }

    /**
     * Takes the absolute millisecond gap, so argument order does not matter, and truncates it to
     * whole days: a 36-hour gap gives 1.
     */
    public static long daysBetween(Calendar startDate, Calendar endDate) {

        long end = endDate.getTimeInMillis();
        long start = startDate.getTimeInMillis();
        return TimeUnit.MILLISECONDS.toDays(Math.abs(end - start));
    }

    /**
     * Builds midnight local time on the given day from decimal strings. The month is 1-based in
     * the text and shifted to Calendar's 0-based MONTH, so "03" becomes 2 (March).
     * Integer.parseInt throws NumberFormatException on empty or non-digit text, so the only caller
     * passes text that validateBirthDate has just accepted.
     */
    private static Calendar parseBirthDate(String dd, String mm, String y) {
        Calendar birthday = Calendar.getInstance();
        // Clearing the time fields keeps the stored timestamp at day granularity; without it the
        // current clock time would be carried into the birth date.
        birthday.set(Calendar.HOUR_OF_DAY, 0);
        birthday.set(Calendar.MINUTE, 0);
        birthday.set(Calendar.SECOND, 0);
        birthday.set(Calendar.MILLISECOND, 0);
        birthday.set(Calendar.DATE, Integer.parseInt(dd));
        birthday.set(Calendar.MONTH, Integer.parseInt(mm) - 1);
        birthday.set(Calendar.YEAR, Integer.parseInt(y));

        return birthday;
    }

    /**
     * Accepts the date only when all of these hold: the three strings are non-empty, they form a
     * real calendar date, the year is not the current one, the date is not in the future, and it
     * lies between 1095 and 70000 days before now. That range is about 3 to 191.8 years of 365
     * days. Every failure returns false without saying which rule failed.
     */
    private static boolean isValidBirthDate(String dd, String mm, String y) {

        if (!TextUtils.isEmpty(dd) && !TextUtils.isEmpty(mm) && !TextUtils.isEmpty(y)) {
            // perform strict check on dd and mm
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            // Non-lenient parsing rejects impossible dates such as 02/30/1990 instead of rolling
            // them into March, which is the only day-of-month check this method makes.
            sdf.setLenient(false);
            try {
                sdf.parse(AppUtils.padTwoDigits(mm) + "/" + AppUtils.padTwoDigits(dd) + "/" + y);

            } catch (ParseException e) {
                e.printStackTrace();

                // A parse failure is logged and reported as an invalid date rather than
                // propagated.
                return false;
            }

            int iDate = Integer.parseInt(dd);
            int iMonth = Integer.parseInt(mm);
            int iYear = Integer.parseInt(y);

            // currentCalendar is cut back to today's midnight so that a birth date of today
            // compares as equal, not as after.
            Calendar currentCalendar = Calendar.getInstance();
            currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
            currentCalendar.set(Calendar.MINUTE, 0);
            currentCalendar.set(Calendar.SECOND, 0);
            currentCalendar.set(Calendar.MILLISECOND, 0);

            int currentYear = currentCalendar.get(Calendar.YEAR);

            // birth year must not equal to current year
            if (iYear == currentYear) {
                return false;
            }

            // year already got checking
            if (iMonth > 12) {
                return false;
            }

            // The birthday is rebuilt at midnight so the comparison with currentCalendar works on
            // whole days; equal dates do not count as after.
            Calendar birthday = Calendar.getInstance();
            birthday.set(Calendar.YEAR, iYear);
            birthday.set(Calendar.MONTH, iMonth - 1);
            birthday.set(Calendar.DATE, iDate);
            birthday.set(Calendar.HOUR_OF_DAY, 0);
            birthday.set(Calendar.MINUTE, 0);
            birthday.set(Calendar.SECOND, 0);
            birthday.set(Calendar.MILLISECOND, 0);

            // selected birth date must not after the current date
            if (birthday.after(currentCalendar)) {
                return false;
            }

            // age must not be less than 3 YEARS old
            // age must not greater than 192 YEARS old
            long length = daysBetween(birthday, Calendar.getInstance());
            // The gap is measured against the current time, not midnight, and truncated to whole
            // days. For example, a birth date 1000 days ago gives length 1000, below 3*365 = 1095,
            // so it fails; anything over 70000 days fails the upper bound.
            long threeYears = 3 * 365;
            long maxDays = 70000;
            if (length < threeYears) { // 3 YEARS old
                return false;
            }

            if (length > maxDays) { // 192 YEARS old
                return false;
            }

            // validation passed
            return true;
        } else {
            return false;
        }

    }

    /**
     * Never returns null: a missing view, a missing Editable or any exception while reading yields
     * "", which validateBirthDate treats as an empty field.
     */
    private static String getTextOrEmpty(TextInputEditText textInputEditText) {

        try {
            if (textInputEditText != null && textInputEditText.getText() != null) {
                return textInputEditText.getText().toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Writes both the timestamp and the outsideEea flag through the AppPrefs instance. A null
     * context writes nothing. An exception from either write is only logged, so the timestamp can
     * be stored even if the flag write then throws.
     */
    private static void saveBirthDate(Context context, long birthdayTimestamp, boolean outsideEea) {
        if (context != null) {

            try {
                AppPrefs.getInstance(context).setBirthdateTimestamp(birthdayTimestamp);

                AppPrefs.getInstance(context).setOutsideEea(outsideEea);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds and shows the dialog. runnable runs only after a valid date has been saved, and
     * outsideEea is handed unchanged to saveBirthDate. A null context shows nothing and never runs
     * runnable.
     */
    public static void showAgeGate(final Context context, final Runnable runnable, final boolean outsideEea) {
        if (context != null) {
            BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context, R.style.BottomSheetDialog);
                            bottomSheetDialog.setContentView(R.layout.bottom_sheet_age_gate_dialog);
                            // Not cancelable, so back presses and outside taps do not close it; in
                            // this code only a successful OK tap dismisses it.
                            bottomSheetDialog.setCancelable(false);
                            Toolbar toolbar = bottomSheetDialog.findViewById(R.id.toolbar);
                            Button btnOk = bottomSheetDialog.findViewById(R.id.btnAgeOk);
                            TextInputEditText txtMonth = bottomSheetDialog.findViewById(R.id.txtMonth);
                            TextInputEditText txtDate = bottomSheetDialog.findViewById(R.id.txtDay);
                            TextInputEditText txtYear = bottomSheetDialog.findViewById(R.id.txtYear);
                            TextView tvErrorMessage = bottomSheetDialog.findViewById(R.id.tvErrorMessage);
                            // Remembers each watched field's previous text so the watchers can
                            // tell typing from deleting; the year has no entry because it has no
                            // watcher.
                            final Hashtable<String, String> lastValues = new Hashtable<>();
                            lastValues.put("txtMonth", "");
                            lastValues.put("txtDay", "");

                            // Shared by both watchers and the year action. While its flag is true
                            // the watchers return at once, so the setText calls made by the year
                            // action do not move focus.
                            final InputGuard inputGuard = new InputGuard();

                            // Listeners are attached only when every view was found; otherwise the
                            // sheet is still shown, but without any listeners.
                            if (txtDate != null && txtMonth != null && txtYear != null
                                    && tvErrorMessage != null && btnOk != null) {
                                txtMonth.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        try {

                                            if (inputGuard.suppressFocus) {
                                                return;
                                            }


                                            String lastTyped = lastValues.get("txtMonth");
                                            if (lastTyped == null) {
                                                lastTyped = "";
                                            }

                                            // Shorter text than last time means a deletion. The
                                            // watcher records it and returns, so backspacing from
                                            // "12" to "1" does not jump focus again.
                                            if (lastTyped.length() > s.toString().length()) {

                                                lastValues.put("txtMonth", s.toString());
                                                return;
                                            }

                                            // Two characters always advance to the day. A single
                                            // digit above 1 cannot start a two-digit month, so "3"
                                            // jumps straight to the day while "1" waits for "10"
                                            // to "12".
                                            if (s.toString().length() == 2) {
                                                txtDate.requestFocus();

                                            } else if (s.toString().length() == 1 && TextUtils.isDigitsOnly(s)) {

                                                if (Integer.parseInt(s.toString()) > 1) {
                                                    txtDate.requestFocus();
                                                }
                                            }

                                            // Stored after the focus decision, so the next call
                                            // compares against this text.
                                            lastValues.put("txtMonth", s.toString());
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {

                                    }
                                });

                                txtDate.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        try {
                                            if (inputGuard.suppressFocus) {
                                                return;
                                            }

                                            String lastTyped = lastValues.get("txtDay");
                                            if (lastTyped == null) {
                                                lastTyped = "";
                                            }

                                            // Same deletion check as the month watcher, keyed by
                                            // "txtDay".
                                            if (lastTyped.length() > s.toString().length()) {

                                                lastValues.put("txtDay", s.toString());
                                                return;
                                            }

                                            if (s.length() == 2) {
                                                txtYear.requestFocus();
                                            } else if (s.length() == 1 && TextUtils.isDigitsOnly(s)) {

                                                // A day can only start with 0 to 3, so a first digit
                                                // of 4 to 9 is already complete and moves focus on
                                                // to the year.
                                                if (Integer.parseInt(s.toString()) > 3) {
                                                    txtYear.requestFocus();
                                                }
                                            }

                                            lastValues.put("txtDay", s.toString());
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {

                                    }
                                });

                                txtYear.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                    @Override
                                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                        // The error is hidden on every editor action, including
                                        // actions other than Done.
                                        tvErrorMessage.setVisibility(View.GONE);

                                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                                            try {


                                                String dd = txtDate.getText().toString().trim();
                                                String mm = txtMonth.getText().toString().trim();
                                                String y = v.getText().toString().trim();

                                                // 最少要捱入年份, 日和月如果未捱, 會自動捱為 "01"
                                                if (!TextUtils.isEmpty(y)) {

                                                    // do not move the focus while filling in the fields
                                                    inputGuard.suppressFocus = true;

                                                    // Empty day and month become "01", so entering only
                                                    // the year 1990 validates as 1 January 1990.
                                                    if (TextUtils.isEmpty(dd)) {
                                                        txtDate.setText("01");
                                                    }

                                                    if (TextUtils.isEmpty(mm)) {
                                                        txtMonth.setText("01");
                                                    }

                                                    inputGuard.suppressFocus = false;

                                                }

                                                // try guess and revise yy
                                                if (TextUtils.isDigitsOnly(y) && y.length() > 0) {

                                                    // Short years are expanded before validation: "85"
                                                    // becomes "1985", and "7" or "07" becomes "2007".
                                                    // Values 15 to 49, or 100 and above, are left as
                                                    // typed, so "30" then fails the four-digit rule.
                                                    int yInt = Integer.parseInt(y);


                                                    // range between 1950 to 1999
                                                    if (yInt >= 50 && yInt < 100) {
                                                        txtYear.setText("19" + y);


                                                        // The caret moves to the end of the rewritten year
                                                        // and focus moves to OK, so the user can confirm
                                                        // with one tap.
                                                        txtYear.setSelection(txtYear.getText().length());
                                                        btnOk.requestFocus();

                                                        // range between 2000 to 2014
                                                    } else if (yInt >= 0 && yInt < 15) {
                                                        yInt += 2000;
                                                        txtYear.setText(yInt + "");

                                                        txtYear.setSelection(txtYear.getText().length());
                                                        btnOk.requestFocus();
                                                    }

                                                }

                                                // Validating here shows any error right away. The
                                                // result is ignored, because the date is only saved
                                                // from the OK button.
                                                validateBirthDate(context, tvErrorMessage,
                                                        txtMonth, txtDate, txtYear);

                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }

                                        }

                                        // Returning false leaves the action unconsumed, so the
                                        // keyboard's default handling still runs.
                                        return false;
                                    }
                                });

                                btnOk.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            // The toolbar is shown only in portrait; this is
                                            // rechecked on every tap.
                                            if (!AppUtils.isPortrait(context)) {
                                                toolbar.setVisibility(View.GONE);
                                            } else {
                                                toolbar.setVisibility(View.VISIBLE);
                                            }
                                            tvErrorMessage.setVisibility(View.GONE);

                                            boolean valid = validateBirthDate(context,
                                                    tvErrorMessage,
                                                    txtMonth, txtDate, txtYear);
                                            if (valid) {
                                                String day = txtDate.getText().toString().trim();
                                                String month = txtMonth.getText().toString().trim();
                                                String year = txtYear.getText().toString().trim();
                                                // Converts the text validateBirthDate has just
                                                // accepted as digits and turns it into midnight
                                                // local time on that day.
                                                Calendar birthdayCal = parseBirthDate(day, month, year);
                                                long ts = birthdayCal.getTimeInMillis();
                                                saveBirthDate(context, ts, outsideEea);

                                                // run age gate finished runnable
                                                if (context != null && context instanceof AppCompatActivity
                                                        && !((AppCompatActivity) context).isFinishing()) {
                                                    // The runnable runs only when the context is an
                                                    // AppCompatActivity that is not finishing. The date
                                                    // is saved and the sheet dismissed either way, and
                                                    // the dismissal happens after the runnable returns.
                                                    if (runnable != null) {
                                                        runnable.run();
                                                    }
                                                }

                                                bottomSheetDialog.dismiss();

                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            }

                            bottomSheetDialog.show();

        }
    }

    /**
     * Shows at most one error message. Returns true only when every field is digits, the year has
     * at least four characters and isValidBirthDate accepts the date. The checks run in order: all
     * fields empty, day or month empty, short year, then the calendar rules. Any exception is
     * logged and gives false.
     */
    private static boolean validateBirthDate(final Context context,
                                             TextView tvErrorMessage,
                                             TextInputEditText txtMonth,
                                             TextInputEditText txtDay,
                                             TextInputEditText txtYear) {
        if (tvErrorMessage != null && txtDay != null && txtMonth != null && txtYear != null) {
            try {
                tvErrorMessage.setVisibility(View.GONE);

                String yy = getTextOrEmpty(txtYear);
                String mm = getTextOrEmpty(txtMonth);
                String dd = getTextOrEmpty(txtDay);

                // With nothing entered, no error is shown. Focus moves to the month field, and 300
                // ms later the keyboard is toggled on the main looper, but only if the context is
                // then an Activity that is not finishing.
                if (dd.length() == 0 && mm.length() == 0 && yy.length() == 0) {

                    txtMonth.requestFocus();
                    final Handler h = new Handler(Looper.getMainLooper());
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                if (context instanceof Activity
                                        && !((Activity) context).isFinishing()) {

                                    AppUtils.toggleKeyboard(context);

                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    }, 300);

                } else if (dd.length() == 0 || mm.length() == 0) { // day or month are empty
                    tvErrorMessage.setVisibility(View.VISIBLE);
                    tvErrorMessage.setText(context.getString(R.string.please_enter_valid_date));

                } else {

                    // year must be a 4-digit number
                    int maxYearLength = 4;
                    // For a year such as "199" the whole field is selected, so the next keystroke
                    // replaces it.
                    if (yy.length() < maxYearLength) { // year length less than 4
                        txtYear.selectAll();

                        tvErrorMessage.setVisibility(View.VISIBLE);
                        tvErrorMessage.setText(context.getString(R.string.year_error));

                    } else if (TextUtils.isDigitsOnly(mm) &&
                            TextUtils.isDigitsOnly(dd) &&
                            TextUtils.isDigitsOnly(yy)) {

                        if (isValidBirthDate(dd, mm, yy)) {

                            tvErrorMessage.setVisibility(View.GONE);
                            return true;
                        } else {
                            tvErrorMessage.setVisibility(View.VISIBLE);
                            tvErrorMessage.setText(context.getString(R.string.please_enter_your_real_birthday));

                        }

                    } else if (yy.length() < maxYearLength) {
                        tvErrorMessage.setVisibility(View.VISIBLE);
                        tvErrorMessage.setText(context.getString(R.string.please_enter_valid_date));
                    }

                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        return false;
    }

}
