/*
 * Shows the user's earnings totals and a list of completed tasks, and lets each row ask for a
 * withdrawal. onResume and pull-to-refresh call fetchEarningData, and its reply arrives in
 * callbackEarningdata. That callback parses the JSON, fills the three totals, and either shows the
 * empty layout or builds a new AdapterEarnings over shownEarningsList. shownEarningsList holds at
 * most loadedItems entries copied from earningsModelArrayList, and the scroll listener refills
 * that same list object in place, so the adapter must keep the list the field points to. A row tap
 * comes back through withdrawClicked to makeWithdrawRequest, and callbackWithdraw schedules a
 * refetch four seconds later.
 */
package raltevo.in.circlesettings.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import raltevo.in.circlesettings.R;
import raltevo.in.circlesettings.adapters.AdapterEarnings;
import raltevo.in.circlesettings.apis.UserApis;
import raltevo.in.circlesettings.helpers.GetHeadersHelperRaltevo;
import raltevo.in.circlesettings.interfaces.NetworkInterface;
import raltevo.in.circlesettings.models.EarningsModel;
import raltevo.in.circlesettings.utils.ConnectionDetector;
import raltevo.in.circlesettings.utils.GetHeadersHelper;
import raltevo.in.circlesettings.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

public class EarningsFragment extends Fragment implements AdapterEarnings.AdapterInterface {
    LinearLayout llLayoumain;
    SwipeRefreshLayout pullToRefresh;
    SessionManager sessionManager;
    TextView tv_claimed_rewards, tv_ready_to_withdraw, tv_earning;
    RecyclerView recyclerView;
    LinearLayout nothing_layout, ll_layout;
    NestedScrollView explore_scroll;
    /**
     * Full task list from the last successful fetch; each fetch with a nonzero total replaces it
     * with the list from the parsed model.
     */
    ArrayList<EarningsModel.TasksCompleted> earningsModelArrayList = new ArrayList<>();
    private final String TAG = EarningsFragment.class.getSimpleName();
    /**
     * Sets only the bottom offset, so each row gets the given gap below it and none above or
     * beside it.
     */
    public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {
        private final int verticalSpaceHeight;
        public VerticalSpaceItemDecoration(int verticalSpaceHeight) {
            this.verticalSpaceHeight = verticalSpaceHeight;
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = verticalSpaceHeight;
        }
    }
    /**
     * Rebuilt on each fetch with a nonzero total; it is null until the first such reply arrives.
     */
    AdapterEarnings adapter;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * The part of earningsModelArrayList that the adapter displays; its size is min(loadedItems,
     * full size).
     */
    ArrayList<EarningsModel.TasksCompleted> shownEarningsList = new ArrayList<>();
    /**
     * Starting page size. The scroll listener doubles it, and it keeps its grown value across
     * refetches, so a refresh after scrolling shows that many rows.
     */
    int loadedItems = 100;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        llLayoumain = (LinearLayout) inflater.inflate(R.layout.fragment_my_earnings, container, false);
        sessionManager = new SessionManager(getActivity());
        tv_earning = llLayoumain.findViewById(R.id.tv_earning);
        tv_claimed_rewards = llLayoumain.findViewById(R.id.tv_claimed_rewards);
        tv_ready_to_withdraw = llLayoumain.findViewById(R.id.tv_ready_to_withdraw);
        recyclerView = llLayoumain.findViewById(R.id.recycler_view);
        nothing_layout = llLayoumain.findViewById(R.id.nothing_layout);
        ll_layout = llLayoumain.findViewById(R.id.ll_layout);
        pullToRefresh = llLayoumain.findViewById(R.id.pullToRefresh);
        explore_scroll = llLayoumain.findViewById(R.id.explore_scroll);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                fetchEarningData();
                // Hides the spinner as soon as the request is started rather than when the reply
                // comes; callbackEarningdata also turns it off.
                pullToRefresh.setRefreshing(false);
            }
        });
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        // When scrolled to the bottom, double the number of shown items
        explore_scroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Bottom of the scroll is reached when scrollY equals the content height minus the
                // viewport height, e.g. 3000 − 1000 = 2000.
                if(scrollY == ( view.getChildAt(0).getMeasuredHeight() - view.getMeasuredHeight() )) {
                    // The page size doubles on a bottom hit while entries are left out, so 100
                    // becomes 200, then 400.
                    if (loadedItems < earningsModelArrayList.size()) {
                        loadedItems = loadedItems+loadedItems;
                    }
                    shownEarningsList.clear();
                    // With 250 entries and a cap of 200 this copies the first 200; on the next
                    // bottom hit the cap becomes 400, and all 250 are added. After that 400 < 250
                    // fails, so the cap stops growing.
                    if(earningsModelArrayList.size() >= loadedItems){
                        shownEarningsList.addAll(new ArrayList<>(earningsModelArrayList.subList(0, loadedItems)));
                    }else{
                        shownEarningsList.addAll(earningsModelArrayList);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        } );

        return llLayoumain;
    }

    Dialog loader = null;
    NetworkInterface callbackEarningdata = new NetworkInterface() {
        @Override
        public void callback(String result) {
            pullToRefresh.setRefreshing(false);
            // A null reply changes nothing on screen, so the totals and list from the previous
            // fetch stay visible.
            if (result != null) {
                EarningsModel model = new Gson().fromJson(result, EarningsModel.class);
                if (model != null) {
                    if (model.getResult() != null) {
                        if (model.getResult().getTotal_earned() != null) {
                            tv_earning.setText(""+model.getResult().getTotal_earned());
                            tv_claimed_rewards.setText(model.getResult().getClaimed_rewards());
                            tv_ready_to_withdraw.setText(model.getResult().getReady_to_withdraw());

                            // Exact text match: only "0" counts as no earnings. A value such as
                            // "0.00" takes the list branch.
                            if(model.getResult().getTotal_earned().equals("0")){
                                nothing_layout.setVisibility( View.VISIBLE );
                                ll_layout.setVisibility( View.GONE );
                            }else{
                                nothing_layout.setVisibility( View.GONE );
                                ll_layout.setVisibility( View.VISIBLE );

                                earningsModelArrayList = model.getResult().getTasks_completed();
                                shownEarningsList.clear();
                                // For example, with 250 tasks and loadedItems at 100, only the
                                // first 100 are shown. The sublist is copied into a new ArrayList,
                                // so later changes to shownEarningsList don't write into the
                                // model's list.
                                if(earningsModelArrayList.size() >=  loadedItems){
                                    shownEarningsList = new ArrayList<>(earningsModelArrayList.subList(0, loadedItems));
                                }else{
                                    shownEarningsList.addAll(earningsModelArrayList);
                                }

                                // Built after the reassignment above, so it holds the same list
                                // object the scroll listener later clears and refills.
                                adapter = new AdapterEarnings(getActivity(), shownEarningsList, EarningsFragment.this);
                                adapter.notifyDataSetChanged();
                                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                                recyclerView.setLayoutManager(layoutManager);
                                // Added only once, so repeated fetches don't stack extra offsets
                                // under each row.
                                if (recyclerView.getItemDecorationCount() == 0) {
                                    VerticalSpaceItemDecoration verticalSpaceItemDecoration = new VerticalSpaceItemDecoration(layoutManager.getOrientation());
                                    recyclerView.addItemDecoration(verticalSpaceItemDecoration);
                                }
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                                recyclerView.setAdapter(adapter);
                            }
                        }else{
                            nothing_layout.setVisibility( View.VISIBLE );
                            ll_layout.setVisibility( View.GONE );
                        }
                    }else{
                        nothing_layout.setVisibility( View.VISIBLE );
                        ll_layout.setVisibility( View.GONE );
                    }
                }else{
                    nothing_layout.setVisibility( View.VISIBLE );
                    ll_layout.setVisibility( View.GONE );
                }
            }
        }
    };

    /**
     * Offline, nothing is sent and no callback runs, so the screen keeps whatever it showed
     * before.
     */
    public void fetchEarningData() {
        if (ConnectionDetector.getInstance(getActivity()).isConnectingToInternet()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", sessionManager.getUserId());
            UserApis userApis = new UserApis(params, new GetHeadersHelper(getActivity()).getApiHeaders());
            // Withdrawals use a different header helper.
            userApis.execute(UserApis.GET_EARNING_DETAILS, callbackEarningdata);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches every time the fragment resumes, including when the user returns from another
        // screen.
        fetchEarningData();
    }

    NetworkInterface callbackWithdraw = new NetworkInterface() {
        @Override
        public void callback(String result) {
            // Shows the spinner while the delayed refetch is pending; callbackEarningdata turns it
            // off when that reply arrives.
            pullToRefresh.setRefreshing(true);
            // Empties only the full list, not shownEarningsList. A bottom scroll before the
            // refetch returns would then copy zero entries into the shown list.
            earningsModelArrayList.clear();
            adapter.notifyDataSetChanged();
            // Waits 4 seconds before refetching, so the server can reflect the withdrawal first.
            // It runs even when the withdrawal result is null, but not once the user has left the
            // screen (its onResume fetches again).
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        fetchEarningData();
                    }
                }
            }, 4000);
            // Treats a Java null, the literal text "null" and no reply ("" from the network helper)
            // as failure. Only success logs the analytics event and shows the dialog, the dialog
            // only while the screen is still there.
            if (result != null && !result.equals( "null" ) && !result.isEmpty()) {
                Bundle bundle = new Bundle();
                bundle.putString("user_id",sessionManager.getRaltevoUserId());
                mFirebaseAnalytics.logEvent("WITHDRAWAL_SUCCESS", bundle);
                Log.e(TAG, "Result: " + result);
                if (isAdded()) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Withdraw Request")
                            .setMessage("Withdraw Request has been submitted successfully.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }else{
                Log.e(TAG, "Result: is null");
            }
        }
    };

    @Override
    public void withdrawClicked(EarningsModel.TasksCompleted model) {
        // The row's token and type are passed on unchanged and identify which earning the server
        // should pay out.
        makeWithdrawRequest(model.getToken(), model.getType());
    }

    private void makeWithdrawRequest(String token, String type) {
        // Builds a fresh SessionManager for each request, replacing the one created in
        // onCreateView.
        sessionManager = new SessionManager(getActivity());
        try {
            HashMap<String, String> params = new HashMap<>();
            // String concatenation turns a null user id into the text "null" instead of putting a
            // null value in the map.
            params.put("user_id", "" + sessionManager.getUserId());
            params.put("token", token);
            params.put("type", type);
            HashMap<String, String> headers = new GetHeadersHelperRaltevo(getActivity()).getApiHeaders();
            UserApis userApis = new UserApis(params, headers);
            userApis.execute(UserApis.WITHDRAW_REQUEST, callbackWithdraw);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
