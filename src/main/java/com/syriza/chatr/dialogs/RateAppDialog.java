/*
 * Asks the user to rate the app with five tappable stars. Building the dialog stores the current
 * time under the "rate_app_shown" preference and logs an event. Tapping a star fills that many
 * stars with gold and sets the button label. For ratings 1 to 3 the button sends feedback, and for
 * 4 and 5 it goes to the app-rating flow. A tap on the dimmed root or on "later" dismisses the
 * dialog.
 */
package com.syriza.chatr.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.syriza.chatr.Strngrz;
import com.syriza.chatr.util.AppUtils;
import com.syriza.chatr.util.ShapeFactory;
import com.cryztalapps.chatr.R;

import java.util.Date;

public class RateAppDialog extends Dialog implements android.view.View.OnClickListener {

    private ImageView star1, star2, star3, star4, star5;
    private Button rateButton;
    private Context context = null;
    private Bitmap greyStar, goldStar;

    public RateAppDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
        // The time is the millisecond count from Date.getTime() written as a decimal string, and
        // the same value goes to the preference and to the log.
        String shownTime = "" + new Date().getTime();
        AppUtils.setPreference(context, "rate_app_shown", shownTime);
        AppUtils.logEvent("rate_app_shown", context.getClass().getSimpleName(), shownTime);
        // Both star bitmaps are decoded once here and reused by every setRating call, so taps
        // don't decode them again.
        greyStar = BitmapFactory.decodeResource(context.getResources(), R.drawable.rate_star_grey);
        goldStar = BitmapFactory.decodeResource(context.getResources(), R.drawable.rate_star_selected);
    }

    // Basic UI
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.dialog_rate_app);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        star1 = (ImageView) findViewById(R.id.star_1);
        star2 = (ImageView) findViewById(R.id.star_2);
        star3 = (ImageView) findViewById(R.id.star_3);
        star4 = (ImageView) findViewById(R.id.star_4);
        star5 = (ImageView) findViewById(R.id.star_5);
        rateButton = (Button) findViewById(R.id.rateBtn);

        star1.setOnClickListener(this);
        star2.setOnClickListener(this);
        star3.setOnClickListener(this);
        star4.setOnClickListener(this);
        star5.setOnClickListener(this);
        rateButton.setOnClickListener(this);

        // The root fills the screen behind the card, so a tap outside the card reaches this
        // listener and dismisses the dialog.
        findViewById(R.id.root_lay).setOnClickListener(this);

        View mainLayout = findViewById(R.id.main_lay);
        // The card gets a listener that onClick ignores through its default case. This makes the
        // card clickable, so taps on empty parts of it are absorbed instead of falling through to
        // the root and dismissing.
        mainLayout.setOnClickListener(this);
        findViewById(R.id.later_tv).setOnClickListener(this);

        // The card background comes from ShapeFactory using the white color and 4dp converted to
        // pixels for this screen's density.
        AppUtils.setViewBackground(mainLayout, ShapeFactory.getInstance().createDrawable(context.getResources().getColor(R.color.white), 0, AppUtils.dpToPx(4.0F, context.getResources()), 0, 0));

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.root_lay:
                dismiss();
                break;
            case R.id.star_1:
                setRating(1);
                break;
            case R.id.star_2:
                setRating(2);
                break;
            case R.id.star_3:
                setRating(3);
                break;
            case R.id.star_4:
                setRating(4);
                break;
            case R.id.star_5:
                setRating(5);
                break;
            case R.id.later_tv:
                dismiss();
                break;
            case R.id.rateBtn:
                onRateBtnClick(view);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }


    public void onRateBtnClick(View v) {
        Button rateBtn = (Button) v;
        // The branch depends on the label setRating put on the button. Only a label that reads
        // exactly "feedback" once lowercased goes to sendFeedback. Any other text goes to rateApp.
        if (rateBtn.getText().toString().toLowerCase().equals("feedback")) {
            AppUtils.sendFeedback(context, context.getClass().getSimpleName(), v.getId() + "", "", "");
        } else {
            // The package name comes from the Strngrz application context, not from this dialog's
            // context.
            AppUtils.rateApp(Strngrz.getInstance().getApplicationContext().getPackageName(), context, context.getClass().getSimpleName(), v.getId() + "", "", "");
        }
    }

    /**
     * Each rating turns that many leading stars gold and the rest grey. For example, setRating(3)
     * makes stars 1 to 3 gold and stars 4 and 5 grey, and labels the button with
     * R.string.feedback. Ratings 4 and 5 use R.string.rate_now. Any value other than 1 to 4,
     * including 0 or 6, takes the last branch: all five gold and "rate now".
     */
    public void setRating(int rating) {
        if (rating == 1) {
            ((ImageView) findViewById(R.id.star_1)).setImageBitmap(goldStar);
            ((ImageView) findViewById(R.id.star_2)).setImageBitmap(greyStar);
            ((ImageView) findViewById(R.id.star_3)).setImageBitmap(greyStar);
            ((ImageView) findViewById(R.id.star_4)).setImageBitmap(greyStar);
            ((ImageView) findViewById(R.id.star_5)).setImageBitmap(greyStar);
            ((Button) findViewById(R.id.rateBtn)).setText(context.getString(R.string.feedback));
        } else if (rating == 2) {
            ((ImageView) findViewById(R.id.star_1)).setImageBitmap(goldStar);
            ((ImageView) findViewById(R.id.star_2)).setImageBitmap(goldStar);
            ((ImageView) findViewById(R.id.star_3)).setImageBitmap(greyStar);
            ((ImageView) findViewById(R.id.star_4)).setImageBitmap(greyStar);
            ((ImageView) findViewById(R.id.star_5)).setImageBitmap(greyStar);
            ((Button) findViewById(R.id.rateBtn)).setText(context.getString(R.string.feedback));
        } else if (rating == 3) {
            ((ImageView) findViewById(R.id.star_1)).setImageBitmap(goldStar);
            ((ImageView) findViewById(R.id.star_2)).setImageBitmap(goldStar);
            ((ImageView) findViewById(R.id.star_3)).setImageBitmap(goldStar);
            ((ImageView) findViewById(R.id.star_4)).setImageBitmap(greyStar);
            ((ImageView) findViewById(R.id.star_5)).setImageBitmap(greyStar);
            ((Button) findViewById(R.id.rateBtn)).setText(context.getString(R.string.feedback));
        } else if (rating == 4) {
            ((ImageView) findViewById(R.id.star_1)).setImageBitmap(goldStar);
            ((ImageView) findViewById(R.id.star_2)).setImageBitmap(goldStar);
            ((ImageView) findViewById(R.id.star_3)).setImageBitmap(goldStar);
            ((ImageView) findViewById(R.id.star_4)).setImageBitmap(goldStar);
            ((ImageView) findViewById(R.id.star_5)).setImageBitmap(greyStar);
            ((Button) findViewById(R.id.rateBtn)).setText(context.getString(R.string.rate_now));
        } else {
            ((ImageView) findViewById(R.id.star_1)).setImageBitmap(goldStar);
            ((ImageView) findViewById(R.id.star_2)).setImageBitmap(goldStar);
            ((ImageView) findViewById(R.id.star_3)).setImageBitmap(goldStar);
            ((ImageView) findViewById(R.id.star_4)).setImageBitmap(goldStar);
            ((ImageView) findViewById(R.id.star_5)).setImageBitmap(goldStar);
            ((Button) findViewById(R.id.rateBtn)).setText(context.getString(R.string.rate_now));
        }
        // Whatever state the layout gave the button, it becomes visible and tappable after the
        // first star tap.
        rateButton.setVisibility(View.VISIBLE);
        rateButton.setEnabled(true);
    }

}
