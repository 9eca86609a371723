/*
 * Builds the side navigation list from a JSON array stored in the "LEFT_NAV_ITEMS" preference,
 * falling back to a string resource. The constructor parses the array once into NavItem objects,
 * and bindViewHolder picks each row's icon and click action by its key. Volume and notification
 * rows flip a "true"/"false" preference and swap their icon on click, while rate, share and
 * feedback rows reuse three shared listeners. A row whose landing page is WebViewActivity and
 * whose params are non-blank opens a web page instead, replacing any listener set for its key.
 */
package com.syriza.chatr.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syriza.chatr.activity.WebViewActivity;
import com.syriza.chatr.dialogs.RateAppDialog;
import com.syriza.chatr.model.NavItem;
import com.syriza.chatr.util.AppUtils;
import com.cryztalapps.chatr.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeftNavAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private List<NavItem> items;

    /**
     * Created once and shared by every row keyed "rate" rather than allocated on each bind.
     */
    private View.OnClickListener rateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new RateAppDialog(activity).show();
        }
    };

    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.shareApp(activity, LeftNavAdapter.class.getSimpleName(), "", "", "");
        }
    };

    private View.OnClickListener feedbackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.sendFeedback(activity, LeftNavAdapter.class.getSimpleName(), "feedback", "", "");
        }
    };

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is passed through, but inflateViewHolder ignores it and uses the same row
        // layout for every type.
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateViewHolder only ever creates NavViewHolder.
        bindViewHolder((NavViewHolder) holder, position);
    }

    public LeftNavAdapter(Activity activity) {
        this.activity = activity;
        this.items = new ArrayList<>();
        try {
            // A stored preference takes precedence; the bundled nav_items string is parsed only
            // when the preference is absent.
            JSONArray array = new JSONArray(AppUtils.getPreference(activity, "LEFT_NAV_ITEMS", activity.getResources().getString(R.string.nav_items)));
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                // A blank entry is skipped; the items after it are still added.
                if (!AppUtils.isNotBlank(jsonObject)) {
                    continue;
                }
                // optString yields an empty string for a missing field, so title, key, landing
                // page and params are never null.
                NavItem navItem = new NavItem();
                navItem.setTitle(jsonObject.optString("title"));
                navItem.setKey(jsonObject.optString("key"));
                navItem.setLandingPage(jsonObject.optString("landingPage"));
                navItem.setParams(jsonObject.optString("params"));
                items.add(navItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            com.crash.report.CrashReporter.logException(e);
        }
    }

    public NavViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_left_nav , parent , false);
        return new NavViewHolder(view);
    }

    public void bindViewHolder(final NavViewHolder holder, int position) {
        try {
            final NavItem navItem = items.get(position);
            holder.title.setText(navItem.getTitle());
            // Every row starts with the whatshot icon, and keys matched by none of the branches
            // below keep it.
            Drawable drawable = activity.getResources().getDrawable(R.drawable.whatshot);
            if("settings".equals(navItem.getKey())) {
                // A missing volume preference counts as on, matching the default used when
                // toggling.
                if("true".equals(AppUtils.getPreference(activity, "volume", "true"))) {
                    drawable = activity.getResources().getDrawable(R.drawable.volume_on);
                } else {
                    drawable = activity.getResources().getDrawable(R.drawable.volume_off);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The preference is read at click time rather than taken from bind-time
                        // state, so icon and stored value flip together; for example, "true"
                        // becomes "false" and the icon becomes volume_off.
                        if("true".equals(AppUtils.getPreference(activity, "volume", "true"))) {
                            holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.volume_off));
                            AppUtils.setPreference(activity, "volume", "false");
                        } else {
                            holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.volume_on));
                            AppUtils.setPreference(activity, "volume", "true");
                        }
                        AppUtils.logEventDetailed("volume", LeftNavAdapter.class.getSimpleName(), "", "volume", AppUtils.getPreference(activity, "volume", "true"));
                    }
                });
            } else if("rate".equals(navItem.getKey())) {
                drawable = activity.getResources().getDrawable(R.drawable.rate);
                holder.itemView.setOnClickListener(rateListener);
            } else if("share".equals(navItem.getKey())) {
                drawable = activity.getResources().getDrawable(R.drawable.share);
                holder.itemView.setOnClickListener(shareListener);
            } else if("privacyPolicy".equals(navItem.getKey())) {
                // Only the icon is chosen here; any click action for this row comes from the
                // WebViewActivity check below.
                drawable = activity.getResources().getDrawable(R.drawable.info);
            }  else if("notification".equals(navItem.getKey())) {
                if("true".equals(AppUtils.getPreference(activity, "notification", "true"))) {
                    drawable = activity.getResources().getDrawable(R.drawable.notification);
                } else {
                    drawable = activity.getResources().getDrawable(R.drawable.notification_off);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if("true".equals(AppUtils.getPreference(activity, "notification", "true"))) {
                            holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.notification_off));
                            AppUtils.setPreference(activity, "notification", "false");
                        } else {
                            holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.notification));
                            AppUtils.setPreference(activity, "notification", "true");
                        }
                        AppUtils.logEventDetailed("notification", LeftNavAdapter.class.getSimpleName(), "", "notification", AppUtils.getPreference(activity, "notification", "true"));
                    }
                });
            } else if("feedback".equals(navItem.getKey())) {
                drawable = activity.getResources().getDrawable(R.drawable.forum);
                holder.itemView.setOnClickListener(feedbackListener);
            } else if("facebook".equals(navItem.getKey())) {
                drawable = activity.getResources().getDrawable(R.drawable.facebook);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // extractUrl falls back to the page string when params hold no
                            // matching entry, so the intent always gets a URI.
                            intent.setData(Uri.parse(extractUrl(navItem.getParams())));
                            activity.startActivity(intent);
                            AppUtils.logEventDetailed("facebook", LeftNavAdapter.class.getSimpleName(), "facebook_app", "facebook", AppUtils.getPreference(activity, "facebook", "true"));
                        } catch (Exception e) {
                            // Fall back to opening the page in a browser
                            try {
                                // Reached when starting the view intent throws, for example when
                                // no installed activity handles it; the page string resource is
                                // then opened instead.
                                AppUtils.logEventDetailed("facebook", LeftNavAdapter.class.getSimpleName(), "browser", "facebook", AppUtils.getPreference(activity, "facebook", "true"));
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(activity.getResources().getString(R.string.facebook_page)));
                                activity.startActivity(intent);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            e.printStackTrace();
                        }

                    }
                });
            }
            // Set after all the key checks, so whichever branch ran decides the icon.
            holder.icon.setImageDrawable(drawable);
            // Checked last so this listener overrides any set above for the same row.
            if(WebViewActivity.class.getSimpleName().equals(navItem.getLandingPage()) && AppUtils.isNotBlank(navItem.getParams())) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(activity, WebViewActivity.class);
                            // For privacyPolicy a stored terms_url wins over the params; otherwise
                            // the URL comes from extractUrl.
                            if ("privacyPolicy".equals(navItem.getKey()) && AppUtils.isNotBlank(AppUtils.getPreference(activity, "terms_url", ""))) {
                                intent.putExtra("url", AppUtils.getPreference(activity, "terms_url", ""));
                            } else {
                                intent.putExtra("url", extractUrl(navItem.getParams()));
                            }
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Sits outside the try, so the event is logged even when starting the
                        // activity failed.
                        AppUtils.logEvent(WebViewActivity.class.getSimpleName(), LeftNavAdapter.class.getSimpleName(), "url");
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A blank list reports zero rows.
        return !AppUtils.isNotBlank(items) ? 0 : items.size();
    }

    // Looks up the params JSON using the Facebook page string as key; falls back to that string
    private String extractUrl(String params) {
        String url = activity.getResources().getString(R.string.facebook_page);
        // Blank or non-JSON params, such as the empty string optString returns for a missing
        // field, make the JSONObject constructor throw and leave the fallback in place.
        try {
            url = new JSONObject(params).getString(url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return url;
    }

}
