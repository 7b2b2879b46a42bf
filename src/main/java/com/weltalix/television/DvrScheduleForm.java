/*
 * Shows an editable dialog for one recording rule: its date, start and end time, extra time at the
 * end, repeat pattern and repeat end, and saves the result through DvrMenus.save. manual builds a
 * draft rule and passes it to the constructor, which copies its times and repeat settings into
 * mutable fields. show then creates one button per setting. Each button opens a picker whose
 * callback updates the shared start and end calendars or the extraMinutes, repeat and until
 * fields, then calls labels to rewrite every button. labels relies on the buttons that show
 * creates, so it is only reached after they exist.
 */
package com.weltalix.television;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

final class DvrScheduleForm {
    private final Activity host;
    private final DvrStore.Rule original;
    /**
     * start and end hold the edited window. extraMinutes always begins at 0, because the
     * constructor does not read any padding from the initial rule.
     */
    private final Calendar start = Calendar.getInstance();
    private final Calendar end = Calendar.getInstance();
    private int extraMinutes;
    private String repeat;
    private long until;
    private LinearLayout fields;
    private Button dateButton;
    private Button startButton;
    private Button endButton;
    private Button paddingButton;
    private Button repeatButton;
    private Button untilButton;

    DvrScheduleForm(Activity activity, DvrStore.Rule initial) {
        host = activity;
        original = initial;
        start.setTimeInMillis(initial.start);
        end.setTimeInMillis(initial.end);
        repeat = initial.repeat;
        until = initial.until;
    }

    static void manual(Activity activity, String playlistId,
                       String streamId, String channelName) {
        Calendar base = Calendar.getInstance();
        base.set(Calendar.SECOND, 0);
        base.set(Calendar.MILLISECOND, 0);
        // Seconds are zeroed first, then the time is rounded up to the next half-hour mark. At
        // 14:10 this adds 20 minutes to give 14:30; at 14:30:45 it adds 30 to give 15:00.
        base.add(Calendar.MINUTE, 30 - (base.get(Calendar.MINUTE) % 30));
        long startAt = base.getTimeInMillis();
        // The draft has a null id and uses the channel name as its title. It lasts one hour and
        // records once, with no repeat end.
        DvrStore.Rule draft = new DvrStore.Rule(null, playlistId, streamId,
                channelName, channelName,
                startAt, startAt + 60L * 60_000L,
                "once", 0);
        new DvrScheduleForm(activity, draft).show();
    }

    void show() {
        ScrollView scroll = new ScrollView(host);
        fields = new LinearLayout(host);
        fields.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(host.getResources().getDisplayMetrics()
                .density * 18);
        fields.setPadding(padding, padding / 2, padding, padding / 2);
        scroll.addView(fields);
        TextView subject = new TextView(host);
        // When the title equals the channel name, as in drafts from manual, only the channel name
        // is shown.
        subject.setText(original.title.equals(original.channelName) ? original.channelName
                : original.title + "  ·  " + original.channelName);
        subject.setTextSize(18);
        subject.setTextColor(Color.WHITE);
        fields.addView(subject);
        dateButton = control(() -> pickDate(start, false));
        startButton = control(() -> pickTime(true));
        endButton = control(() -> pickTime(false));
        paddingButton = control(() -> new BrandTypography.DialogBuilder(host)
                .setTitle("Extra time at the end")
                .setItems(new String[]{"None", "5 minutes", "15 minutes",
                        "30 minutes", "60 minutes", "90 minutes"},
                        (dialog, which) -> {
                    // which indexes the label array and this value array in parallel, so both must
                    // keep the same order and length.
                    extraMinutes = new int[]{0, 5, 15, 30, 60, 90}[which];
                    labels(); }).show());
        repeatButton = control(() -> new BrandTypography.DialogBuilder(host)
                .setTitle("How often?")
                .setItems(new String[]{"Once", "Daily",
                        "Weekdays (Monday–Friday)", "Weekly"},
                        (dialog, which) -> {
                    repeat = new String[]{"once", "daily", "weekdays",
                            "weekly"}[which];
                    labels(); }).show());
        untilButton = control(this::repeatEnd);
        labels();
        // Save is given a null listener here and wired up after show. That way a validation
        // failure can return and leave the form open. getButton is only usable once the dialog is
        // shown.
        AlertDialog form = new BrandTypography.DialogBuilder(host)
                .setTitle("Schedule recording").setView(scroll)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", null).show();
        Button save = form.getButton(DialogInterface.BUTTON_POSITIVE);
        save.setOnClickListener(view -> {
            long rangeStart = start.getTimeInMillis();
            // The padding goes only into the saved end, not into the end calendar, so the labels
            // keep showing the unpadded time. For example, an end of 21:00 with 15 extra minutes
            // is saved as 21:15.
            long rangeEnd = end.getTimeInMillis()
                    + extraMinutes * 60_000L;
            if (rangeStart <= System.currentTimeMillis()) {
                DvrMenus.notice(host, "Choose a start date and time in the future. For a show already on air, use Record now.");
                return;
            }
            // A value of 0 means the rule repeats until cancelled, so only a nonzero repeat end is
            // checked, and only for repeating rules.
            if (!"once".equals(repeat) && until != 0
                    && until < rangeStart) {
                DvrMenus.notice(host,
                        "Choose a repeat end date on or after the first recording.");
                return;
            }
            DvrStore.Rule rule = new DvrStore.Rule(
                    original.id, original.playlistId,
                    original.channelId, original.channelName,
                    original.title, rangeStart, rangeEnd, repeat,
                    "once".equals(repeat) ? 0 : until);
            // While the save runs, both buttons and back-cancel are disabled so the form cannot be
            // resubmitted or closed. A failed save restores all three.
            save.setEnabled(false);
            save.setText("Saving…");
            form.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setEnabled(false);
            form.setCancelable(false);
            DvrMenus.save(host, rule, saved -> {
                if (saved) form.dismiss();
                else {
                    save.setText("Save");
                    save.setEnabled(true);
                    form.getButton(DialogInterface.BUTTON_NEGATIVE)
                            .setEnabled(true);
                    form.setCancelable(true);
                }
            }); });
    }

    private Button control(Runnable action) {
        Button button = DvrActivity.button(host, action);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height. Buttons are stacked in the
        // order control is called.
        fields.addView(button, new LinearLayout.LayoutParams(-1, -2));
        return button;
    }

    private void labels() {
        dateButton.setText("Date   " + DvrMenus.date(host,
                start.getTimeInMillis()));
        startButton.setText("Start   " + DvrMenus.time(host,
                start.getTimeInMillis()));
        // When the end falls on another calendar day than the start, " (next day)" is appended.
        // For example, 23:00 to 01:00 is shown this way.
        boolean sameDay = end.get(Calendar.YEAR) == start.get(Calendar.YEAR)
                && end.get(Calendar.DAY_OF_YEAR)
                == start.get(Calendar.DAY_OF_YEAR);
        endButton.setText("End   " + DvrMenus.time(host,
                end.getTimeInMillis()) + (sameDay ? "" : "  (next day)"));
        paddingButton.setText("Extra time   " + (extraMinutes == 0
                ? "None" : extraMinutes + " minutes"));
        repeatButton.setText("Repeat   " + DvrMenus.repeatLabel(repeat));
        untilButton.setText("Repeat until   " + (until == 0 ? "I cancel"
                : DvrMenus.date(host, until)));
        untilButton.setVisibility("once".equals(repeat) ? View.GONE
                : View.VISIBLE);
    }

    /**
     * If forRepeatEnd is true, the chosen day becomes the repeat end, set at 23:59:59.999 so that whole
     * day counts. Otherwise start moves to the chosen date with its time of day unchanged, and end
     * moves with it.
     */
    private void pickDate(Calendar target, boolean forRepeatEnd) {
        DatePickerDialog picker = new DatePickerDialog(host,
                (view, year, month, day) -> {
            if (forRepeatEnd) {
                Calendar value = Calendar.getInstance();
                value.set(year, month, day, 23, 59, 59);
                value.set(Calendar.MILLISECOND, 999);
                until = value.getTimeInMillis();
            } else {
                // The duration is measured before start changes, so shifting the date keeps the
                // recording the same length.
                long duration = end.getTimeInMillis() - start.getTimeInMillis();
                start.set(year, month, day);
                end.setTimeInMillis(start.getTimeInMillis() + duration);
            }
            labels(); }, target.get(Calendar.YEAR), target.get(Calendar.MONTH),
                target.get(Calendar.DATE));
        picker.show();
    }

    /**
     * Changing the start keeps the duration. Changing the end puts it on the start's day and rolls
     * it forward one day if it is not after the start. With a 22:00 start, picking 01:00 gives
     * 01:00 the next day, and picking 22:00 gives a 24-hour recording.
     */
    private void pickTime(boolean startTime) {
        Calendar target = startTime ? start : end;
        new TimePickerDialog(host, (view, hour, minute) -> {
            if (startTime) {
                long duration = end.getTimeInMillis() - start.getTimeInMillis();
                setTime(start, hour, minute);
                end.setTimeInMillis(start.getTimeInMillis() + duration);
            } else {
                end.setTimeInMillis(start.getTimeInMillis());
                setTime(end, hour, minute);
                if (!end.after(start)) end.add(Calendar.DATE, 1);
            }
            labels(); }, target.get(Calendar.HOUR_OF_DAY),
                target.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(host)).show();
    }

    private static void setTime(Calendar target, int hour, int minute) {
        target.set(Calendar.HOUR_OF_DAY, hour);
        target.set(Calendar.MINUTE, minute);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Each "For N weeks" option counts the start day as day one. The end is start plus N×7−1 days
     * at 23:59:59.999, so 2 weeks from a Monday ends late on the Sunday 13 days later.
     */
    private void repeatEnd() {
        int[] weeks = {2, 4, 6, 8};
        new BrandTypography.DialogBuilder(host).setTitle("Repeat until")
                .setItems(new String[]{"Until I cancel", "For 2 weeks",
                        "For 4 weeks", "For 6 weeks", "For 8 weeks",
                        "Choose end date…"}, (dialog, which) -> {
                    if (which == 0) until = 0;
                    else if (which <= weeks.length) {
                        Calendar value = (Calendar) start.clone();
                        value.add(Calendar.DATE, weeks[which - 1] * 7 - 1);
                        setTime(value, 23, 59);
                        value.set(Calendar.SECOND, 59);
                        value.set(Calendar.MILLISECOND, 999);
                        until = value.getTimeInMillis();
                    } else {
                        // The custom date picker opens on the current repeat end, or on the start
                        // date when there is none. Its own callback sets until and refreshes the
                        // labels again.
                        Calendar selected = (Calendar) start.clone();
                        if (until != 0) {
                            selected.setTimeInMillis(until);
                        }
                        pickDate(selected, true);
                    }
                    labels(); }).show();
    }
}
