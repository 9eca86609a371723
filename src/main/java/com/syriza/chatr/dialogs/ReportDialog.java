/*
 * Shows a bottom sheet for reporting a chat. The user picks one or more categories and can add a
 * description. Category rows are built at runtime from a JSON array kept in preferences, and every
 * row toggles its name in a shared set. On submit, the set is joined with ':' and sent together
 * with the reporter and chat ids as a "reportChat" socket event. Back or a tap outside the sheet
 * closes it with a slide-out animation.
 */
package com.syriza.chatr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syriza.chatr.Strngrz;
import com.syriza.chatr.util.AppUtils;
import com.syriza.chatr.util.ShapeFactory;
import com.crash.report.CrashReporter;
import com.cryztalapps.chatr.R;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportDialog extends Dialog implements View.OnClickListener {

    private View reportLayout;
    private Activity activity;
    private ReportDialog self;
    private View outsideView;
    private boolean dismissing = false;
    /**
     * Holds the category names the user has ticked. Each row's toggle reads and changes this set,
     * and submit reads it.
     */
    private HashSet<String> selectedCategories;
    private EditText descriptionInput;
    private String chatId;

    public ReportDialog(Activity activity, String chatId) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
        this.chatId = chatId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, which keeps the
        // description field in view while typing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.dialog_report);
        reportLayout = findViewById(R.id.report_lay);
        self = this;
        // Consumes Back, which closes with the slide-out animation; other keys reach the fields.
        self.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    closeWithAnimation();
                    return true;
                }
                return false;
            }
        });

        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_bottom);
        reportLayout.startAnimation(anim);

        // The surrounding full-screen view acts as the outside area, and a tap on it runs the same
        // animated close as Back.
        outsideView = findViewById(R.id.media_main_lay);

        outsideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithAnimation();
            }
        });

        View submit = findViewById(R.id.submit_btn);
        submit.setOnClickListener(this);
        AppUtils.setViewBackground(submit, ShapeFactory.getInstance().createDrawable(activity.getResources().getColor(R.color.colorPrimary), 0, AppUtils.dpToPx(4.0F, activity.getResources()), 0, 0));

        selectedCategories = new HashSet<String>();
        LinearLayout reportCategoriesLayout = (LinearLayout) findViewById(R.id.report_categories);

        try {
            // When no "report_categories" preference exists, three built-in categories are shown.
            JSONArray ary = new JSONArray(AppUtils.getPreference(activity, "report_categories", "[\"Abusive\",\"Nudity\",\"Spammer\"]"));

            for (int i = 0; i < ary.length(); i++) {
                // A non-string element fails this cast. Parse and cast errors jump to the catch,
                // and any rows added before the failure stay on screen.
                final String category = (String) ary.get(i);

                View row = LayoutInflater.from(activity).inflate(R.layout.row_report_item, null);
                TextView tv = (TextView) row.findViewById(R.id.textView);
                tv.setText(category);

                reportCategoriesLayout.addView(row);

                final CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkbox);
                // The row and its checkbox share one listener, so a tap on either flips the
                // category in the set and then sets the box to match the set.
                View.OnClickListener toggleListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (selectedCategories.contains(category)) {
                            selectedCategories.remove(category);
                            checkBox.setChecked(false);
                        } else {
                            selectedCategories.add(category);
                            checkBox.setChecked(true);
                        }
                    }
                };

                checkBox.setOnClickListener(toggleListener);
                row.setOnClickListener(toggleListener);
            }
        } catch (Exception e) {
            // The error is logged and the dialog still finishes setting up, so the description
            // field and submit button keep working even with no category rows.
            CrashReporter.logException(e);
            e.printStackTrace();
        }

        descriptionInput = (EditText) findViewById(R.id.report_desc_et);
        descriptionInput.clearFocus();
        AppUtils.setViewBackground(descriptionInput, ShapeFactory.getInstance().createDrawable(0, 0, AppUtils.dpToPx(4.0F, activity.getResources()), 1, Color.BLACK));

        // Consume touches on the sheet so they don't reach the outside view
        findViewById(R.id.report_lay).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private void closeWithAnimation() {
        if (!dismissing) {
            dismissing = true;
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.slide_out_to_bottom);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dismiss();
                }
            });
            reportLayout.startAnimation(anim);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.submit_btn:
                // With nothing ticked, submit only shows a toast and the dialog stays open.
                if (selectedCategories.size() == 0) {
                    AppUtils.showToast(activity, activity.getString(R.string.report_select_category));
                } else {
                    Iterator<String> it = selectedCategories.iterator();

                    // Every name gets a ':' in front, and replaceFirst then drops the leading one.
                    // For example, the set {Nudity, Spammer} gives ":Nudity:Spammer", which
                    // becomes "Nudity:Spammer". The order follows HashSet iteration, not the order
                    // on screen.
                    String categories = "";
                    while (it.hasNext()) {
                        categories += ":" + it.next();
                    }

                    submitReport(categories.replaceFirst(":", ""), descriptionInput.getText().toString());
                }
        }
    }

    /**
     * Builds a JSON object with reporterId, chatId, category and description, emits it on the
     * Strngrz socket, confirms with a toast, logs the report and closes the dialog.
     */
    public void submitReport(String categories, String description) {

        try {
            JSONObject json = new JSONObject();
            json.put("reporterId", AppUtils.getUserId(activity));
            json.put("chatId", chatId);
            json.put("category", categories);
            json.put("description", description);
            Strngrz.getInstance().obtainSocket(activity).emit("reportChat", json);
            AppUtils.showToast(activity, activity.getString(R.string.reported_chat));
            AppUtils.logEventDetailed("report_chat", ReportDialog.class.getSimpleName(), categories, chatId, AppUtils.getUserId(activity));
            // Here the dialog closes at once, without the slide-out used for cancel.
            dismiss();
        } catch (Exception e) {
            // If anything in the try throws, the exception is logged and dismiss is skipped, so
            // the dialog stays open and the user can try again.
            CrashReporter.logException(e);
        }

    }
}
