/*
 * Binds each friend's task record to a list row and wires the row's buttons to share intents. A
 * row shows the name, the status or reason, the last-start date, the removal and inactivity
 * warnings, three progress checks with counts out of 7, and send buttons. Message templates come
 * from JSON strings that SessionManager stores. The constructor parses the task data, the details
 * data and the referral data with Gson. Tap handlers fill placeholders in those templates with the
 * row's values and start an intent. Details data and referral data are parsed again on a tap when
 * they are still missing, and several taps log a Firebase Analytics event carrying the session
 * user id.
 */
package raltevo.in.circlesettings.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import raltevo.in.circlesettings.R;
import raltevo.in.circlesettings.models.ApiUserModel;
import raltevo.in.circlesettings.models.RaltevoDetailsModel;
import raltevo.in.circlesettings.models.TasksModel;
import raltevo.in.circlesettings.utils.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Every listener is created anew in onBindViewHolder, so a recycled row's buttons always act on
 * the item bound to it last.
 */
public class AdapterTasks extends RecyclerView.Adapter<AdapterTasks.MyViewHolder> {

    /**
     * Looks up every view of list_item_tasks once per inflated row. Binding and the listeners then
     * reach views through these fields instead of searching the view tree on each bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_name,last_activity,about_removed;
        public ImageView whatsapp_iv,tv_copy,share_messenger,share_message,share_whatsapp,share, raltevo_app_status, notification_status, daily_activity_status
                ,raltevo_app_send, notification_send, daily_activity_send;
        public LinearLayout user_status_ll,share_ll,user_inactivity_ll,main_ll,user_ping_ll;
        public TextView user_status,user_inactivity_tv, raltevo_app_text, notification_text, daily_activity_text
                ,daily_activity_count_tv, notification_count_tv;
        public MyViewHolder(View view) {
            super(view);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_copy = (ImageView) view.findViewById(R.id.tv_copy);
            last_activity = (TextView) view.findViewById(R.id.last_activity);
            about_removed = (TextView) view.findViewById(R.id.about_removed);
            share_messenger = (ImageView) view.findViewById(R.id.share_messenger);
            share_message = (ImageView) view.findViewById(R.id.share_message);
            share_whatsapp = (ImageView) view.findViewById(R.id.share_whatsapp);
            user_status_ll = (LinearLayout) view.findViewById(R.id.user_status_ll);
            share_ll = (LinearLayout) view.findViewById(R.id.share_ll);
            user_status = (TextView) view.findViewById(R.id.user_status);
            share = (ImageView) view.findViewById(R.id.share);
            user_inactivity_ll = (LinearLayout) view.findViewById(R.id.user_inactivity_ll);
            user_inactivity_tv = (TextView) view.findViewById(R.id.user_inactivity_tv);
            whatsapp_iv = (ImageView) view.findViewById(R.id.whatsapp_iv);
            main_ll = (LinearLayout) view.findViewById(R.id.main_ll);
            raltevo_app_status = view.findViewById(R.id.raltevo_app_status);
            notification_status = view.findViewById(R.id.notification_status);
            daily_activity_status = view.findViewById(R.id.daily_activity_status);
            raltevo_app_send = view.findViewById(R.id.raltevo_app_send);
            notification_send = view.findViewById(R.id.notification_send);
            daily_activity_send = view.findViewById(R.id.daily_activity_send);
            raltevo_app_text = view.findViewById(R.id.raltevo_app_text);
            notification_text = view.findViewById(R.id.notification_text);
            daily_activity_text = view.findViewById(R.id.daily_activity_text);
            daily_activity_count_tv = view.findViewById(R.id.daily_activity_count_tv);
            notification_count_tv = view.findViewById(R.id.notification_count_tv);
            user_ping_ll = view.findViewById(R.id.user_ping_ll);
        }
    }
    Activity activity;
    /**
     * Holds the templates for app install, notification and daily task messages. It is assigned
     * only in the constructor and is never refreshed here.
     */
    TasksModel taskData;
    /**
     * Keeps the caller's list object itself. getItemCount and onBindViewHolder read it directly,
     * so the caller's edits show up on the next rebind.
     */
    public ArrayList<TasksModel.FriendDetails> tasksList = new ArrayList<>();
    SessionManager sessionManager;
    MyViewHolder holder;
    /**
     * Holds the share_text template and the sender's name. It can be null when nothing was stored,
     * so the tap handlers parse it again before use.
     */
    RaltevoDetailsModel data;
    Gson gson;
    public static final String REFERRAL_URL = "https://app.example/";
    /**
     * Supplies the user's referral code for the invitation link. It is parsed again in
     * setAppInvitationUrl if it is still null.
     */
    ApiUserModel.ReferralData referralData;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Gson returns null for a null stored string, so each parsed field may start out null. Only
     * data and referralData get a later retry.
     */
    public AdapterTasks(Activity activity, ArrayList<TasksModel.FriendDetails> tasksList) {
        this.activity = activity;
        this.tasksList = tasksList;
        sessionManager = new SessionManager(activity);
        gson = new Gson();
        taskData = gson.fromJson(sessionManager.getTaskData(), TasksModel.class);
        data = gson.fromJson(sessionManager.getRaltevoData(), RaltevoDetailsModel.class);
        referralData = gson.fromJson(sessionManager.getRefferalData(), ApiUserModel.ReferralData.class);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating against the parent without attaching gives the row the parent's layout params.
        // RecyclerView adds the view to the list itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_tasks, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        this.holder = holder;
        // The listeners below capture this item, so each tap uses the values from the moment of
        // binding, not a later lookup.
        TasksModel.FriendDetails items = tasksList.get(position);
        // Sets the three progress rows before the rest of the row. Nothing later in the bind
        // touches those views.
        setRewardsLayout(items, holder);
        holder.tv_name.setText(items.getName());
        // Only status "1" opens the share row and the ping row with the active button art. Null or
        // any other value shows the reason text and the default drawables. Recycled views keep
        // what the previous item set, so each branch must set every one of these views both ways.
        if (items.getStatus() != null && items.getStatus().equals("1")) {
            holder.share_ll.setVisibility(View.VISIBLE);
            holder.user_status_ll.setVisibility(View.GONE);
            holder.whatsapp_iv.setBackground(activity.getResources().getDrawable(R.drawable.whatsapp_button));
            holder.tv_copy.setBackground(activity.getResources().getDrawable(R.drawable.others));
            holder.user_ping_ll.setVisibility(View.VISIBLE);
        } else {
            holder.share_ll.setVisibility(View.GONE);
            holder.user_status_ll.setVisibility(View.VISIBLE);
            holder.user_status.setText(items.getReason());
            holder.whatsapp_iv.setBackground(activity.getResources().getDrawable(R.drawable.whatsapp_default));
            holder.tv_copy.setBackground(activity.getResources().getDrawable(R.drawable.others_default));
            holder.user_ping_ll.setVisibility(View.GONE);
        }
        // When parsing fails, the date row is hidden.
        if (items.getLast_activity() != null && !items.getLast_activity().equals("")) {
            String date;
            // Expects the stored pattern yyyy-MM-dd HH:mm:ss. The output keeps only the month
            // abbreviation and the two-digit day in the default locale, so the year and the time
            // are dropped.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date date_value = sdf.parse(items.getLast_activity());
                SimpleDateFormat output = new SimpleDateFormat("MMM dd");
                date = output.format(date_value);
                holder.last_activity.setText("Last started "+date);
                holder.last_activity.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                holder.last_activity.setVisibility(View.GONE);
            }
        }else{
            holder.last_activity.setVisibility(View.GONE);
        }
        // Both branches set visibility, because a recycled row may still show the warning from
        // another item.
        if(items.getAbout_to_removed()){
            holder.about_removed.setVisibility(View.VISIBLE);
        }else{
            holder.about_removed.setVisibility(View.GONE);
        }
        // A non-empty extra text marks the friend as inactive. It turns the card border red and
        // shows the text. An empty string restores the normal border and hides the row.
        if (items.getExtra_text().equals("")) {
            holder.user_inactivity_ll.setVisibility(View.GONE);
            holder.main_ll.setBackground(activity.getResources().getDrawable(R.drawable.task_stroke_background));
        } else {
            holder.main_ll.setBackground(activity.getResources().getDrawable(R.drawable.task_stroke_background_red));
            holder.user_inactivity_ll.setVisibility(View.VISIBLE);
            holder.user_inactivity_tv.setText(items.getExtra_text());
        }
        // Counts are appended as they come, with no capping, so a count of 3 reads "3/7".
        holder.notification_count_tv.setText(items.getPush_notification_count() + "/7");
        holder.daily_activity_count_tv.setText(items.getDaily_activity_count() + "/7");

        // Acts only for status "1", matching the active look set above. The OTHER_SHARES event is
        // logged before the details check, so a tap can be counted even when no chooser opens. The
        // message fills <Name> with the sender's name, <link> with this friend's survey link and
        // <Username> with a space plus the first word of the friend's name. An empty name fills
        // <Username> with "".
        holder.tv_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (data == null || data.getResult() == null) {
                    data = gson.fromJson(sessionManager.getRaltevoData(), RaltevoDetailsModel.class);
                }
                if (items.getStatus() != null && items.getStatus().equals("1")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", sessionManager.getRaltevoUserId());
                    mFirebaseAnalytics.logEvent("OTHER_SHARES", bundle);
                    if(data != null && data.getResult() != null && data.getResult().getName() != null) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    String user_name = "";
                    if (items.getName() != null && !items.getName().equals("")) {
                        String[] name = items.getName().split(" ");
                        user_name = " " + name[0];
                    }
                    String appShareMessage = data.getResult().getShare_text().replace("<Name>", data.getResult().getName())
                            .replace("<link>",items.getSurvey_link())
                            .replace("<Username>", user_name);
                    intent.putExtra(Intent.EXTRA_SUBJECT,"JOIN MY CIRCLE");
                    intent.putExtra(Intent.EXTRA_TEXT,appShareMessage);
                    intent.setType("text/plain");
                    activity.startActivity(Intent.createChooser(intent, "Message"));
                    }
                }
            }
        });

        // Has no status check and logs no event. It first asks PackageManager whether
        // com.facebook.orca is installed. A NameNotFoundException leaves packageInfo null, and the
        // tap then only shows the "not installed" toast.
        holder.share_messenger.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PackageManager packageManager = activity.getPackageManager();
                PackageInfo packageInfo = null;
                try {
                    packageInfo = packageManager.getPackageInfo("com.facebook.orca", 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if(packageInfo != null) {
                    if (!hasShareData()) {
                        return;
                    }
                    String user_name = "";
                    if (items.getName() != null && !items.getName().equals("")) {
                        String[] name = items.getName().split(" ");
                        user_name = " " + name[0];
                    }
                String message = data.getResult().getShare_text().replace("<Name>", data.getResult().getName())
                        .replace("<link>",items.getSurvey_link())
                        .replace("<Username>", user_name);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, message);
                intent.setType("text/plain");
                // Setting the package sends the text straight to that app with no chooser.
                intent.setPackage("com.facebook.orca");
                activity.startActivity(intent);
                }else{
                    Toast.makeText(activity,"App not installed",Toast.LENGTH_LONG).show();
                }
            }
        });
        // Has no status check and no app check. An ACTION_VIEW intent on an "sms" URI built from
        // the friend's number opens a messaging app addressed to that number. The "sms_body" extra
        // prefills the filled-in share text.
        holder.share_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!hasShareData()) {
                    return;
                }
                String user_name = "";
                if (items.getName() != null && !items.getName().equals("")) {
                    String[] name = items.getName().split(" ");
                    user_name = " " + name[0];
                }
                Intent message = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", items.getPhone_no(), null));
                message.putExtra("sms_body",data.getResult().getShare_text().replace("<Name>", data.getResult().getName())
                        .replace("<link>",items.getSurvey_link())
                        .replace("<Username>", user_name));
                activity.startActivity(message);
            }
        });

        // Acts only for status "1". It logs WHATSAPP_SHARES and re-parses the stored details on
        // every tap, then requires share_text before going further. When the details are unusable,
        // it shows a toast and parses once more.
        holder.whatsapp_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (items.getStatus() != null && items.getStatus().equals("1")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", sessionManager.getRaltevoUserId());
                    mFirebaseAnalytics.logEvent("WHATSAPP_SHARES", bundle);
                    data = gson.fromJson(sessionManager.getRaltevoData(), RaltevoDetailsModel.class);
                    if(data != null && data.getResult() != null && data.getResult().getShare_text() != null) {
                    PackageManager packageManager = activity.getPackageManager();
                    PackageInfo packageInfo = null;
                    try {
                        packageInfo = packageManager.getPackageInfo("com.whatsapp", 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (packageInfo != null) {
                        // Only the digits count, and of them the last ten: a country code already in
                        // front of them is dropped. A number with fewer digits, or none, has no chat.
                        String phoneNumber = (items.getPhone_no() + "").replaceAll("\\D", "");
                        // A null number becomes the string "null" and has no digits, so it stops
                        // here too. So does a short number, where "12345" has only five digits.
                        if (phoneNumber.length() < 10) {
                            Toast.makeText(activity, "Something went wrong please try again!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // For example, "+91 98765-43210" leaves the digits 919876543210, and the
                        // last ten, 9876543210, are kept.
                        phoneNumber = phoneNumber.substring(phoneNumber.length() - 10);
                        // Formats the number as "+91 XXXXX XXXXX". For example, 9876543210 becomes
                        // "+91 98765 43210", and the next step strips it to "919876543210".
                        String number = "+91 " + phoneNumber.substring(0, 5) + " " + phoneNumber.substring(5, 10);
                        // Shows the formatted number to the user before the intent starts.
                        Toast.makeText(activity,number,Toast.LENGTH_LONG).show();
                        // WhatsApp expects the bare digits with country code as the chat id
                        number = number.replace("+", "").replace(" ", "");
                        // The action given here is replaced by ACTION_SEND below. The intent that
                        // starts is a send to com.whatsapp carrying the jid and text extras.
                        Intent sendIntent = new Intent("android.intent.action.MAIN");
                        sendIntent.putExtra("jid", number + "@s.whatsapp.net");

                        String user_name = "";
                        if (items.getName() != null && !items.getName().equals("")) {
                            String[] name = items.getName().split(" ");
                            user_name = " " + name[0];
                        }
                        String appShareMessage = data.getResult().getShare_text().replace("<Name>", data.getResult().getName())
                                .replace("<link>",items.getSurvey_link())
                                .replace("<Username>", user_name);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, appShareMessage);
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setPackage("com.whatsapp");
                        sendIntent.setType("text/plain");
                        activity.startActivity(sendIntent);
                    } else {
                        Toast.makeText(activity, "App not installed", Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(activity, "Something went wrong please try again!", Toast.LENGTH_SHORT).show();
                    data = gson.fromJson(sessionManager.getRaltevoData(), RaltevoDetailsModel.class);
                    }

                }
            }
        });

        // Builds the same message as the copy button, but has no status check and logs no event.
        // It opens the system chooser so the user picks the target app.
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!hasShareData()) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                String user_name = "";
                if (items.getName() != null && !items.getName().equals("")) {
                    String[] name = items.getName().split(" ");
                    user_name = " " + name[0];
                }
                String appShareMessage = data.getResult().getShare_text().replace("<Name>", data.getResult().getName())
                        .replace("<link>",items.getSurvey_link())
                        .replace("<Username>", user_name);
                intent.putExtra(Intent.EXTRA_SUBJECT,"JOIN MY CIRCLE");
                intent.putExtra(Intent.EXTRA_TEXT,appShareMessage);
                intent.setType("text/plain");
                activity.startActivity(Intent.createChooser(intent, "Message"));
            }
        });

        // Acts only while the app install check is not done, matching the inactive send art that
        // setRewardsLayout shows once the app is installed. {#var1#} takes the friend's full name,
        // not just the first word, and {#var2#} takes the invitation URL.
        holder.raltevo_app_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (items.getApp_installation_status() != 1) {
                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", sessionManager.getRaltevoUserId());
                    mFirebaseAnalytics.logEvent("RALTEVO_SHARES", bundle);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    String appShareMessage = taskData.getResult().getAppInstall()
                            .replace("{#var1#}", items.getName());

                    // The URL is built on the first need and then cached in the session, so later
                    // taps skip setAppInvitationUrl.
                    if(sessionManager.getAppInvitationUrl().equals("")){
                        setAppInvitationUrl();
                    }
                    appShareMessage = appShareMessage.replace("{#var2#}", sessionManager.getAppInvitationUrl());

                    intent.putExtra(Intent.EXTRA_SUBJECT, "JOIN MY CIRCLE");
                    intent.putExtra(Intent.EXTRA_TEXT, appShareMessage);
                    intent.setType("text/plain");
                    activity.startActivity(Intent.createChooser(intent, "Message"));
                }
            }
        });

        // Acts only while push notifications are not active, and logs NOTIFY_POKES. Only {#var1#},
        // the friend's full name, is filled in this template.
        holder.notification_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (items.getPush_notification_status() != 1) {
                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", sessionManager.getRaltevoUserId());
                    mFirebaseAnalytics.logEvent("NOTIFY_POKES", bundle);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    String appShareMessage = taskData.getResult().getNotificationMessage()
                            .replace("{#var1#}", items.getName());
                    intent.putExtra(Intent.EXTRA_SUBJECT, "JOIN MY CIRCLE");
                    intent.putExtra(Intent.EXTRA_TEXT, appShareMessage);
                    intent.setType("text/plain");
                    activity.startActivity(Intent.createChooser(intent, "Message"));
                }
            }
        });

        // Acts only while the daily activity check is not done, and logs DAILY_TASKS.
        holder.daily_activity_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (items.getDaily_activity_status() != 1) {
                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", sessionManager.getRaltevoUserId());
                    mFirebaseAnalytics.logEvent("DAILY_TASKS", bundle);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    String appShareMessage = taskData.getResult().getDailyTask()
                            .replace("{#var1#}", items.getName())
                            .replace("{#var2#}", "");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "JOIN MY CIRCLE");
                    intent.putExtra(Intent.EXTRA_TEXT, appShareMessage);
                    intent.setType("text/plain");
                    activity.startActivity(Intent.createChooser(intent, "Message"));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return tasksList.size();
    }

    /**
     * Each check follows the same rule: status 1 shows the complete icon with inactive send art,
     * and any other value shows the incomplete icon with active send art. The app row also needs
     * referral_status 1 for the complete icon. An installed app with no referral shows the
     * incomplete icon with the inactive send button. The daily text is the same in both branches.
     */
    public void setRewardsLayout(TasksModel.FriendDetails items, MyViewHolder holder) {
        if (items.getApp_installation_status() == 1) {
            holder.raltevo_app_send.setBackground(activity.getResources().getDrawable(R.drawable.send_inactive));
            holder.raltevo_app_text.setText("App installed");
            if (items.getReferral_status() == 1) {
                holder.raltevo_app_status.setBackground(activity.getResources().getDrawable(R.drawable.complete));
            } else {
                holder.raltevo_app_status.setBackground(activity.getResources().getDrawable(R.drawable.incomplete));
            }
        } else {
            holder.raltevo_app_status.setBackground(activity.getResources().getDrawable(R.drawable.incomplete));
            holder.raltevo_app_send.setBackground(activity.getResources().getDrawable(R.drawable.send_active));
            holder.raltevo_app_text.setText("App not installed");
        }

        if (items.getPush_notification_status() == 1) {
            holder.notification_status.setBackground(activity.getResources().getDrawable(R.drawable.complete));
            holder.notification_send.setBackground(activity.getResources().getDrawable(R.drawable.send_poke_inactive));
            holder.notification_text.setText("Notification active");
        } else {
            holder.notification_status.setBackground(activity.getResources().getDrawable(R.drawable.incomplete));
            holder.notification_send.setBackground(activity.getResources().getDrawable(R.drawable.send_poke));
            holder.notification_text.setText("Notification inactive");
        }

        if (items.getDaily_activity_status() == 1) {
            holder.daily_activity_status.setBackground(activity.getResources().getDrawable(R.drawable.complete));
            holder.daily_activity_send.setBackground(activity.getResources().getDrawable(R.drawable.send_inactive));
            holder.daily_activity_text.setText("Daily App Activity");
        } else {
            holder.daily_activity_status.setBackground(activity.getResources().getDrawable(R.drawable.incomplete));
            holder.daily_activity_send.setBackground(activity.getResources().getDrawable(R.drawable.send_active));
            holder.daily_activity_text.setText("Daily App Activity");
        }
    }

    /**
     * As on the copy button, share data stored after the adapter was made is read again; a tap
     * without it does nothing.
     */
    private boolean hasShareData() {
        if (data == null || data.getResult() == null) {
            data = gson.fromJson(sessionManager.getRaltevoData(), RaltevoDetailsModel.class);
        }
        return data != null && data.getResult() != null;
    }

    /**
     * Builds the invitation link from the referral link template in freshly parsed task data, not
     * the taskData field. "{token}" is replaced with the user's referral code: a template ending
     * "?ref={token}" with code AB12 becomes "?ref=AB12". The result is stored in the session for
     * later taps.
     */
    private void setAppInvitationUrl() {
        // A referral record stored after the adapter was made is picked up here.
        if (referralData == null) {
            referralData = gson.fromJson(sessionManager.getRefferalData(), ApiUserModel.ReferralData.class);
        }
        // Without a referral code there is no link yet, as in MyCircleFragment.setAppInvitationUrl
        if (referralData == null) {
            return;
        }
        String userToken = referralData.getUserReferralCode();
        String appInvitationUrl = gson.fromJson(sessionManager.getTaskData(), TasksModel.class).getResult().getReferralLink();
        appInvitationUrl = appInvitationUrl.replace("{token}", userToken);
        sessionManager.setAppInvitationUrl(appInvitationUrl);
    }
}
