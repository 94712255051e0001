/*
 * Shows a list of a user's completed tasks and earnings as scrollable rows, one row per item in a
 * list passed in by the host screen. Each bind sets the title, type text, amount views and
 * withdraw controls from the item's type, sub type, status and withdraw flag. A tap on withdraw
 * logs an analytics event with the session's user id and then hands the item to the host's
 * listener. A tap on the info icon opens a web screen with the item's deep link content.
 */
package raltevo.in.circlesettings.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import raltevo.in.circlesettings.Activities.WebActionActivity;
import raltevo.in.circlesettings.R;
import raltevo.in.circlesettings.models.EarningsModel;
import raltevo.in.circlesettings.utils.SessionManager;

import java.util.ArrayList;

public class AdapterEarnings extends RecyclerView.Adapter<AdapterEarnings.MyViewHolder> {
    /**
     * The constructor assigns the caller's list by reference, so the row count and binding always
     * read whatever that list holds at the time.
     */
    public ArrayList<EarningsModel.TasksCompleted> tasksList = new ArrayList<>();
    Activity activity;
    AdapterInterface buttonListener;
    /**
     * Holds only the most recently bound row, overwritten on every bind.
     */
    MyViewHolder holder;
    SessionManager sessionManager;
    private FirebaseAnalytics mFirebaseAnalytics;

    public AdapterEarnings(Activity activity, ArrayList<EarningsModel.TasksCompleted> tasksList, AdapterInterface buttonListener) {
        this.activity = activity;
        this.tasksList = tasksList;
        this.buttonListener = buttonListener;
        // Built once per adapter so the withdraw click handler can log events and read the user id
        // without creating them per tap.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        sessionManager = new SessionManager(activity);
    }

    /**
     * The host decides what withdrawing means; the adapter only logs the click before calling
     * this.
     */
    public interface AdapterInterface {
        void withdrawClicked(EarningsModel.TasksCompleted item);
    }


    @NonNull
    @Override
    public AdapterEarnings.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_earnings, parent, false);
        return new AdapterEarnings.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AdapterEarnings.MyViewHolder holder, final int position) {
        this.holder = holder;
        final EarningsModel.TasksCompleted items = tasksList.get(position);

        holder.tv_title.setText(items.getMainHeading());
        holder.tv_date.setText("Date: " + items.getDate());

        // The info icon is visible only for status -1, the ineligible case, so its click handler
        // below is reachable only on those rows.
        if (items.getStatus() == -1)
            holder.info_iv.setVisibility(View.VISIBLE);
        else
            holder.info_iv.setVisibility(View.GONE);

        // getType and getSub_type are compared with equals on the returned value, so each must be
        // non-null for every item. A type or sub type not named below shows no type text.
        holder.tv_type.setText("");
        if (items.getType().equals("survey"))
            holder.tv_type.setText("Survey filled");
        else if (items.getType().equals("manual")) {
            // This overrides the main heading set above for manual entries. Sub types other than
            // the four below keep the child name as title.
            holder.tv_title.setText(items.getChild_name());
            if(items.getSub_type().equals("reward_campaign"))
            {
                holder.tv_title.setText("Campaign Reward");
                holder.tv_type.setText("completed a task.");
            }
            else if(items.getSub_type().equals("referral_reward"))
            {
                holder.tv_type.setText("Raltevo app installed");
            }
            else if(items.getSub_type().equals("push_reward"))
            {
                holder.tv_type.setText("Raltevo notifications enabled for 7 days");
            }
            else if(items.getSub_type().equals("app_open"))
            {
                holder.tv_type.setText("Raltevo Daily activity completed for 7 days");
            }
        }
        else if (items.getType().equals("refer"))
            holder.tv_type.setText("Added new child");


        // Each status branch sets all three amount views, because recycled rows keep the
        // visibility of the previous item. Status 2 has no withdraw status text.
        if (items.getStatus() == -1) {
            // For statuses -1, 0 and 2 the sub heading is shown as is and the separate amount
            // views are hidden.
            holder.tv_withdraw_status.setText("Sorry!!! This response is marked as ineligible under quality check.");
            holder.rs_iv.setVisibility(View.GONE);
            holder.paytm_iv.setVisibility(View.GONE);
            holder.tv_sub_title.setVisibility(View.GONE);
            holder.you_earned_tv.setText(items.getSubHeading());
        }
        else if (items.getStatus() == 0)
        {
            holder.tv_withdraw_status.setText("This process of quality check is under progress, your earning will be visible soon.");
            holder.rs_iv.setVisibility(View.GONE);
            holder.paytm_iv.setVisibility(View.GONE);
            holder.tv_sub_title.setVisibility(View.GONE);
            holder.you_earned_tv.setText(items.getSubHeading());
        }
        else if (items.getStatus() == 1)
        {
            holder.tv_withdraw_status.setText("Reward already claimed. \nMoney deposited in paytm.");
            holder.rs_iv.setVisibility(View.VISIBLE);
            holder.paytm_iv.setVisibility(View.VISIBLE);
            holder.tv_sub_title.setVisibility(View.VISIBLE);
            // Status 1 splits the earned message into a fixed label plus a separate amount shown
            // next to the rupee and paytm icons.
            holder.you_earned_tv.setText("You earned");
            // Keep only the amount from the sub heading
            String s = items.getSubHeading().replaceAll("You earned Rs.", "");
            s = s.replaceAll(" successfully", "");
            holder.tv_sub_title.setText(s);
        }
        else if (items.getStatus() == 2)
        {
            holder.tv_withdraw_status.setText("");
            holder.rs_iv.setVisibility(View.GONE);
            holder.paytm_iv.setVisibility(View.GONE);
            holder.tv_sub_title.setVisibility(View.GONE);
            holder.you_earned_tv.setText(items.getSubHeading());
        }


        // Withdrawable rows show the withdraw button instead of the status text, so the text set
        // in the status branches above is seen only when is_withdraw is false.
        if (items.is_withdraw()){
            holder.tv_withdraw.setVisibility(View.VISIBLE);
            holder.tv_withdraw_status.setVisibility(View.GONE);
        }
        else {
            holder.tv_withdraw.setVisibility(View.GONE);
            holder.tv_withdraw_status.setVisibility(View.VISIBLE);
        }

        // Listeners are replaced on every bind and capture this position's item, so a recycled row
        // always acts on the item it currently shows.
        holder.tv_withdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("user_id", sessionManager.getRaltevoUserId());
                // The event is logged before the listener runs, so it is recorded even if the host
                // then does nothing.
                mFirebaseAnalytics.logEvent("WITHDRAW_BUTTON_CLICKS", bundle);
                buttonListener.withdrawClicked(items);
            }
        });

        holder.info_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mIntent = new Intent(activity, WebActionActivity.class);
                // getDeepLink must be non-null for ineligible items, since this dereferences it
                // directly.
                mIntent.putExtra("action_content", items.getDeepLink().getActionContent());
                activity.startActivity(mIntent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the shared list each time, so the host must notify the adapter after changing that
        // list.
        return tasksList.size();
    }

    /**
     * Looks up all child views once when a row is created, so binding only sets values and never
     * searches the layout.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_title, tv_date, tv_sub_title, tv_withdraw_status, tv_type, tv_withdraw, you_earned_tv;
        public ImageView info_iv, paytm_iv, rs_iv;

        public MyViewHolder(View view) {
            super(view);
            tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_sub_title = (TextView) view.findViewById(R.id.tv_sub_title);
            tv_date = (TextView) view.findViewById(R.id.tv_date);
            info_iv = (ImageView) view.findViewById(R.id.info_iv);
            tv_withdraw_status = (TextView) view.findViewById(R.id.tv_withdraw_status);
            tv_type = (TextView) view.findViewById(R.id.tv_type);
            tv_withdraw = (TextView) view.findViewById(R.id.tv_withdraw);
            you_earned_tv = (TextView) view.findViewById(R.id.you_earned_tv);
            paytm_iv = (ImageView) view.findViewById(R.id.paytm_iv);
            rs_iv = (ImageView) view.findViewById(R.id.rs_iv);
        }
    }
}
