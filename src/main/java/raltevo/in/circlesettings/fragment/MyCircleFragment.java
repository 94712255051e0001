/*
 * Shows the user's circle of invited members as a paged list, with filters, share and invite
 * actions, help links and promotional banners. Each onResume sends three requests when online:
 * member details, the member/task list and promotions. onCreateView also sends one for referral
 * data. Each reply comes back through a NetworkInterface callback that parses the JSON with Gson
 * and stores the raw text in SessionManager. The details reply feeds the share, help and tips
 * handlers through the data field, and the referral reply plus the stored task reply together
 * build the app invitation URL. The task reply is narrowed by the filter stored in the session and
 * shown in pages whose size doubles as the user scrolls to the bottom.
 */
package raltevo.in.circlesettings.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import raltevo.in.circlesettings.Activities.HomeActivity;
import raltevo.in.circlesettings.Activities.WebActionActivity;
import raltevo.in.circlesettings.R;
import raltevo.in.circlesettings.adapters.AdapterTasks;
import raltevo.in.circlesettings.apis.UserApis;
import raltevo.in.circlesettings.helpers.GetHeadersHelperRaltevo;
import raltevo.in.circlesettings.interfaces.NetworkInterface;
import raltevo.in.circlesettings.models.ApiPromotionModel;
import raltevo.in.circlesettings.models.ApiUserModel;
import raltevo.in.circlesettings.models.RaltevoDetailsModel;
import raltevo.in.circlesettings.models.FilterModel;
import raltevo.in.circlesettings.models.TablePromotions;
import raltevo.in.circlesettings.models.TasksModel;
import raltevo.in.circlesettings.utils.CommonFunctions;
import raltevo.in.circlesettings.utils.ConnectionDetector;
import raltevo.in.circlesettings.utils.GetHeadersHelper;
import raltevo.in.circlesettings.utils.SessionManager;
import raltevo.in.circlesettings.utils.StaticData;
import raltevo.in.circlesettings.utils.autoslider.AutoLoopLayout;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * The click and scroll listeners set in onCreateView share these fields with the network
 * callbacks, which replace data, referralData, friendArrayList and shownFriendList as replies
 * arrive.
 */
public class MyCircleFragment extends Fragment {

    LinearLayout filter_ll;
    RecyclerView recyclerView;
    AdapterTasks adapter;
    Gson gson;
    /**
     * Last parsed details reply. It is first read from the session in onCreateView and replaced
     * only by a details reply that has a result; the help, tips, share and invite handlers read
     * it.
     */
    RaltevoDetailsModel data;
    RelativeLayout llLayoumain;
    ImageView share, add_new_iv;
    TextView share_link,add_new,filter_selected,current_active_members_tv,total_members_tv;
    LinearLayout nothing_layout;
    private AutoLoopLayout mAutoLoopLayout;
    private ApiPromotionModel.HomePromotions homePromotions;
    private LinearLayout ll_promo_reff;
    private FirebaseAnalytics mFirebaseAnalytics;
    ImageView task_banner;
    TextView tips_tricks;
    LinearLayout help_ll;
    List<TablePromotions> eFlyers;
    SessionManager sessionManager;
    /**
     * Set by the referral callback when the reply is not a session-expired message; until then the
     * invite button does nothing and setAppInvitationUrl returns early.
     */
    ApiUserModel.ReferralData referralData;
    private Target loadtarget;
    private Target tipTarget;
    private Bitmap bitEflySave,bitEflySave1;
    SwipeRefreshLayout pullToRefresh;
    /**
     * Full member list from the latest task reply, already narrowed by the selected filter;
     * filterList changes this list in place.
     */
    ArrayList<TasksModel.FriendDetails> friendArrayList = new ArrayList<>();
    String TAG = "MyCircleFragment";
    /**
     * One filter sheet per view: created in onCreateView, shown by the filter row, and dismissed
     * in onResume if it is still attached.
     */
    FilterBottomSheetFragment bottomSheetFragment = null;
    NestedScrollView explore_scroll;
    /**
     * The first loadedItems members of friendArrayList, which is the part the list shows.
     */
    ArrayList<TasksModel.FriendDetails> shownFriendList = new ArrayList<>();
    /**
     * Page size: it starts at 100 and doubles on each scroll to the bottom while members are left
     * out.
     */
    int loadedItems = 100;
    /**
     * Progress dialog created on first use by showLoader and then reused; fetchTaskData and the
     * scroll listener show it, and hideLoader dismisses it.
     */
    Dialog loader = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the view, resets the stored filter list, wires the listeners and sends only the
     * referral request; the other three requests wait for onResume, which the framework calls
     * after this.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        llLayoumain = (RelativeLayout) inflater.inflate(
                R.layout.fragment_my_circle, container, false);
        sessionManager = new SessionManager(getContext());
        gson = new Gson();
        // Overwrites the stored filter list with seven fixed choices each time the view is
        // created. Its "int" values 0 to 6 are the ids that filterList switches on. The task
        // callback reads the selected entry back from this same JSON, so a selection stored before
        // the view was recreated is replaced here.
        sessionManager.setFilterList("{\"responseCode\":1,\"errorMessage\":\"\",\"filter\":[{\"int\":0,\"name\":\"All\"},{\"int\":1,\"name\":\"In my Circle\"},{\"int\":2,\"name\":\"Failed to add to circle\"},{\"int\":3,\"name\":\"Raltevo app notification on\"},{\"int\":4,\"name\":\"Raltevo app notification off\"},{\"int\":5,\"name\":\"Daily activity completed\"},{\"int\":6,\"name\":\"Daily activity not completed\"}]}");
        // Cached details from the last fetch, so the click handlers have data before
        // fetchRaltevoData() returns.
        data = gson.fromJson(sessionManager.getRaltevoData(), RaltevoDetailsModel.class);
        bottomSheetFragment = new FilterBottomSheetFragment();
        recyclerView = llLayoumain.findViewById(R.id.recycler_view);
        filter_ll = llLayoumain.findViewById(R.id.filter_ll);
        // The list sits inside explore_scroll, so the outer NestedScrollView does the scrolling,
        // and its scroll listener below is what detects the bottom and loads more.
        recyclerView.setNestedScrollingEnabled(false);
        // Replaced by a new adapter over shownFriendList in each task reply that has members.
        adapter = new AdapterTasks(getActivity(), friendArrayList);
        share = llLayoumain.findViewById(R.id.share);
        share_link = llLayoumain.findViewById(R.id.share_link);
        nothing_layout = llLayoumain.findViewById(R.id.nothing_layout);
        mAutoLoopLayout = llLayoumain.findViewById(R.id.mAutoLoopLayout);
        ll_promo_reff = llLayoumain.findViewById(R.id.ll_promo_reff);
        help_ll = llLayoumain.findViewById(R.id.help_ll);
        task_banner = llLayoumain.findViewById(R.id.task_banner);
        pullToRefresh = llLayoumain.findViewById(R.id.pullToRefreshTask);
        filter_selected = llLayoumain.findViewById(R.id.filter_selected);
        add_new = llLayoumain.findViewById(R.id.add_new);
        tips_tricks = llLayoumain.findViewById(R.id.tips_tricks);
        add_new_iv = llLayoumain.findViewById(R.id.add_new_iv);
        current_active_members_tv = llLayoumain.findViewById(R.id.current_active_members_tv);
        total_members_tv = llLayoumain.findViewById(R.id.total_members_tv);
        explore_scroll = llLayoumain.findViewById(R.id.explore_scroll);
        // Starting label; the task callback rewrites it with the name of the selected filter.
        filter_selected.setText("Filter - All");
        // Crash reports are tagged with the session user id, both as a custom key and as the user
        // id.
        FirebaseCrashlytics.getInstance().setCustomKey("user_id", sessionManager.getUserId());
        FirebaseCrashlytics.getInstance().setUserId(sessionManager.getUserId());
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Same three requests as onResume; referral data is not fetched again on refresh.
                fetchRaltevoData();
                fetchTaskData();
                getPromotions();
                // Cleared again only in callbackTaskdata, so the spinner stays up until the task
                // response arrives; offline no task request goes out, so it does not start.
                pullToRefresh.setRefreshing(ConnectionDetector.getInstance(getActivity()).isConnectingToInternet());
            }
        });
        help_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the cached data read in onCreateView until a fresh response replaces it;
                // with none yet, the tap does nothing.
                if (data == null || data.getResult() == null) {
                    return;
                }
                Intent action_intent = new Intent(getActivity(), WebActionActivity.class);
                action_intent.putExtra("action_content", data.getResult().getHelp_link());
                getActivity().startActivity(action_intent);
            }
        });
        // Same guard as the help row, opening the tips link instead.
        tips_tricks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data == null || data.getResult() == null) {
                    return;
                }
                Intent action_intent = new Intent(getActivity(), WebActionActivity.class);
                action_intent.putExtra("action_content", data.getResult().getTips_tricks_link());
                getActivity().startActivity(action_intent);
            }
        });
        add_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No invite until the referral reply has been parsed, because the link token needs
                // the user's referral code.
                if(referralData == null){
                    return;
                }
                String referralCode = referralData.getUserReferralCode();
                Bundle bundle = new Bundle();
                bundle.putString("user_id",sessionManager.getRaltevoUserId());
                // mFirebaseAnalytics is assigned later in onCreateView, before any tap can reach
                // this line.
                mFirebaseAnalytics.logEvent("MEMBER_BUTTON_CLICKS", bundle);
                // The token is Base64 of "userId:referralCode" in UTF-8, on one line. For example,
                // "42:ABC" becomes "NDI6QUJD".
                String userIdRef = sessionManager.getUserId() + ":" + referralCode;
                byte[] emptyBytes = new byte[0];
                String referralBase64 = Base64.encodeToString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? userIdRef.getBytes(StandardCharsets.UTF_8) : emptyBytes, Base64.NO_WRAP);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                // Shares only when the details reply carried an invite text; otherwise the tap
                // ends after the analytics event.
                if (data != null && data.getResult()!=null && data.getResult().getInvite_text()!=null) {
                    String shareMessage = data.getResult().getInvite_text();

                    // Fills the template's <Name> and <Link> placeholders, and the share link's
                    // {token} becomes the referral token. For example, a link ending in
                    // "?t={token}" for user 42 with code ABC ends in "?t=NDI6QUJD".
                    shareMessage = shareMessage.replace("<Name>", data.getResult().getName());
                    shareMessage = shareMessage.replace("<Link>", data.getResult().getShare_link().replace("{token}",referralBase64));

                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "JOIN MY CIRCLE");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    startActivity(Intent.createChooser(shareIntent, "Message"));
                }
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                if (data != null && data.getResult()!=null && data.getResult().getInvite_text()!=null) {
                    String shareMessage = data.getResult().getInvite_text();

                    shareMessage = shareMessage.replace("<Name>", data.getResult().getName());
                    // Unlike the add-member button, this shares the link as received, with no
                    // token substituted and no analytics event.
                    shareMessage = shareMessage.replace("<Link>", data.getResult().getShare_link());

                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "JOIN MY CIRCLE");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    startActivity(Intent.createChooser(shareIntent, "Message"));
                }
            }
        });

        filter_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static HomeActivity.bottomSheetClicked flag blocks a second show while it is
                // true; this handler only ever sets it, so the sheet opens again only after
                // something sets it back to false.
                if (bottomSheetFragment != null && !HomeActivity.bottomSheetClicked) {
                    HomeActivity.bottomSheetClicked = true;
                    Bundle bundle = new Bundle();
                    bundle.putString("user_id",sessionManager.getRaltevoUserId());
                    mFirebaseAnalytics.logEvent("FILTER_BUTTON", bundle);
                    bottomSheetFragment.show(getActivity().getSupportFragmentManager(), bottomSheetFragment.getTag());
                }
            }
        });

        explore_scroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // reached the bottom: show more items
                if (scrollY == (nestedScrollView.getChildAt(0).getMeasuredHeight() - nestedScrollView.getMeasuredHeight())) {
                    // The dialog is skipped while the activity is finishing, since its window is
                    // going away.
                    if (!getActivity().isFinishing()) {
                        showLoader();
                    }
                    // Doubles the page size while members are left out, so 100 becomes 200, then
                    // 400, then 800. It is never reset, so it carries over to later task refreshes.
                    if (loadedItems < friendArrayList.size()) {
                        loadedItems = loadedItems + loadedItems;
                    }
                    shownFriendList.clear();

                    // Shows the first loadedItems members, or all of them if there are fewer. For
                    // example, 250 members and loadedItems 100: the first bottom makes it 200 and
                    // shows 200; the next makes it 400 and shows all 250. The subList is copied,
                    // so it does not stay a view of friendArrayList, which filterList clears in
                    // place.
                    if(friendArrayList.size() >= loadedItems){
                        shownFriendList.addAll(new ArrayList<>(friendArrayList.subList(0,loadedItems)));
                    }else{
                        shownFriendList.addAll(friendArrayList);
                    }

                    adapter.notifyDataSetChanged();

                    if (!getActivity().isFinishing()) {
                        hideLoader();
                    }
                }
            }
        });

        //Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        // Referral data is fetched once per view, not on each resume like the other requests.
        getReferralData();
        return llLayoumain;

    }

    /**
     * Closes a filter sheet left open, then refreshes details, tasks and promotions each time the
     * fragment returns to the front; the task reply applies whatever filter the sheet stored.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (bottomSheetFragment != null && bottomSheetFragment.isAdded()) {
            bottomSheetFragment.dismiss();
        }

        fetchRaltevoData();
        fetchTaskData();
        getPromotions();
    }


    /**
     * Requests member details for the session user id when online, with the reply going to
     * callbackCrownitdata; offline it does nothing, and the cached data stays in use.
     */
    private void fetchRaltevoData(){
        if (ConnectionDetector.getInstance(getActivity()).isConnectingToInternet()) {
            HashMap<String, String> request_params = new HashMap<String, String>();
            request_params.put("user_id", sessionManager.getUserId());

            HashMap<String, String> headers = new GetHeadersHelper(getActivity()).getApiHeaders();
            new UserApis(request_params, headers).execute(UserApis.GET_RALTEVO_DETAILS, callbackCrownitdata);

        }
    }


    /**
     * When online, shows the loader and requests the member/task list; the task callback hides the
     * loader when a reply arrives while the fragment is attached. Offline, neither the loader nor
     * the request happens.
     */
    private void fetchTaskData() {

        if (ConnectionDetector.getInstance(getActivity()).isConnectingToInternet()) {
            if (!getActivity().isFinishing()) {
                showLoader();
            }
            HashMap<String, String> request_params = new HashMap<String, String>();
            request_params.put("user_id", sessionManager.getUserId());

            HashMap<String, String> headers = new GetHeadersHelper(getActivity()).getApiHeaders();
            new UserApis(request_params, headers).execute(UserApis.GET_TASKS_DETAILS, callbackTaskdata);

        }
    }


    /**
     * Parses and caches the details response. A reply without a result is dropped; any other
     * exception is caught and only logged.
     */
    NetworkInterface callbackCrownitdata = new NetworkInterface() {
        @Override
        public void callback(String res) {
            if (res != null) {
                try {
                    Gson gson = new Gson();
                    RaltevoDetailsModel details = gson.fromJson(res, RaltevoDetailsModel.class);
                    // A reply without a result keeps the details of the last good one.
                    if (details == null || details.getResult() == null) {
                        return;
                    }
                    data = details;
                    // The raw reply is stored so the next onCreateView can restore data before any
                    // new reply.
                    sessionManager.setRaltevoData(res);
                    share_link.setText(data.getResult().getShare_link().trim());
                    // Only the first user detail entry sets the session id and the Raltevo user
                    // id, which the analytics events send as user_id.
                    if (data.getResult().getUser_detail().size() > 0) {
                        sessionManager.setRaltevoSessionId(data.getResult().getUser_detail().get(0).getSession_id());
                        sessionManager.setRaltevoUserId("" + data.getResult().getUser_detail().get(0).getId());
                    }
                    // A non-empty self_link opens that page at once, on every details reply that
                    // has one, including those that each onResume triggers.
                    if (data.getResult().getSelf_link() != null && !data.getResult().getSelf_link().equals("")) {
                        Intent action_intent = new Intent(getActivity(), WebActionActivity.class);
                        action_intent.putExtra("action_content", data.getResult().getSelf_link());
                        getActivity().startActivity(action_intent);
                    }
                } catch (Exception e) {
                    Log.d("ERROR",e.getMessage());
                }
            }
        }
    };


    NetworkInterface callbackTaskdata = new NetworkInterface() {
        @Override
        public void callback(String res) {
            // A reply that comes after the user left the screen is dropped; onResume fetches again.
            if (res != null && isAdded()) {
                Gson gson = new Gson();
                TasksModel data = gson.fromJson(res, TasksModel.class);
                if(data!=null && data.getResult()!=null && data.getResult().getFriends()!=null){
                    // Takes the reply's list as the new full list; filterList below narrows this
                    // same list object in place.
                    friendArrayList = data.getResult().getFriends();
                    // Stored raw so setAppInvitationUrl can read the referral link from it.
                    sessionManager.setTaskData(res);
                    FilterModel filterModel = new Gson().fromJson(sessionManager.getFilterList(), FilterModel.class);
                    int selectedFilter = 0;
                    // Scans every filter entry. If more than one is marked selected, the last one
                    // wins for both the id and the label; with none selected, the id stays 0 (All)
                    // and the label keeps its last text.
                    for (int i = 0; i < filterModel.getFilter().size(); i++) {
                        if (filterModel.getFilter().get(i).getSelected()) {
                            selectedFilter = filterModel.getFilter().get(i).getInt();
                            filter_selected.setText("Filter - "+filterModel.getFilter().get(i).getName());
                        }
                    }
                    if (selectedFilter != 0) { // filter other than all
                        filterList(selectedFilter);
                    }
                    // An empty list, whether empty from the server or emptied by the filter, shows
                    // the empty-state layout.
                    if (friendArrayList.size() > 0) {

                        shownFriendList.clear();

                    // Shows at most loadedItems members. For example, 120 members show in full if
                    // an earlier scroll raised loadedItems to 200, but only the first 100 show
                    // while it is still 100.
                    if(friendArrayList.size() >= loadedItems){
                        shownFriendList = new ArrayList<TasksModel.FriendDetails>(friendArrayList.subList(0,loadedItems));
                    }else{
                        shownFriendList.addAll(friendArrayList);
                    }

                        recyclerView.setVisibility(View.VISIBLE);
                        nothing_layout.setVisibility(View.GONE);
                        // A fresh adapter over shownFriendList on each reply, attached to the view
                        // below together with a new layout manager.
                        adapter = new AdapterTasks(getActivity(), shownFriendList);
                        adapter.notifyDataSetChanged();
                        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                        recyclerView.setLayoutManager(layoutManager);
                        // One spacing decoration, not another on every response.
                        if (recyclerView.getItemDecorationCount() == 0) {
                            VerticalSpaceItemDecoration verticalSpaceItemDecoration = new VerticalSpaceItemDecoration(layoutManager.getOrientation());
                            recyclerView.addItemDecoration(verticalSpaceItemDecoration);
                        }
                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                        recyclerView.setAdapter(adapter);

                        // The member counts update only when the list is non-empty; an empty list
                        // leaves the last counts on screen.
                        total_members_tv.setText(""+data.getResult().getTotal_members());
                        current_active_members_tv.setText(""+data.getResult().getCurrent_active_members());
                    }else{
                        nothing_layout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                }else{
                    // A reply without a friends list also shows the empty state, and the stored
                    // task data is left as it was.
                    nothing_layout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }

                // Stops the pull-to-refresh spinner on every handled reply, with or without
                // members.
                pullToRefresh.setRefreshing(false);
                // Rebuilds the invitation URL from the stored task data, so the URL is complete
                // whichever of the referral and task replies arrives last.
                setAppInvitationUrl();
                if (!getActivity().isFinishing()) {
                    hideLoader();
                }
            }
        }
    };

    /**
     * Requests promotions of type mycircle_task when online, using GetHeadersHelperRaltevo headers
     * instead of the GetHeadersHelper ones the other requests use.
     */
    private void getPromotions() {
        if (ConnectionDetector.getInstance(getActivity()).isConnectingToInternet()) {
            HashMap<String, String> request_params = new HashMap<String, String>();
            request_params.put("type", "mycircle_task");
            HashMap<String, String> headers = new GetHeadersHelperRaltevo(getActivity()).getApiHeaders();
            new UserApis(request_params, headers).execute(UserApis.PROMOTIONS_HOME_LIST, callBackPromotions);
        }
    }

    NetworkInterface callBackPromotions = new NetworkInterface() {
        @Override
        public void callback(String res) {
            // Skips both a missing reply and the literal text null.
            if(res!=null && !res.equalsIgnoreCase("null")) {
                Log.e(TAG, "Result: " + res);
                try{
                    homePromotions = gson.fromJson(res, ApiPromotionModel.HomePromotions.class);
                    // Only response code 1 is handled; any other code leaves the slider and the
                    // stored flyers as they were.
                    switch (homePromotions.getResponseCode()) {
                        case 1:
                            // The slider is filled only when there are promotions; otherwise it
                            // keeps what it showed before.
                            if (homePromotions.getPromotions().size() > 0) {
                                mAutoLoopLayout.setBannerType(3);
                                CommonFunctions.setPromotionalSlider(getActivity(), mAutoLoopLayout, homePromotions.getPromotions(), "Explore", 3,true);
                            }
                            eFlyers = homePromotions.geteFlyers();
                            if(eFlyers != null && eFlyers.size() > 0){
                                // Both stored flyer values are cleared before the new reply is
                                // saved, so a tip image from an earlier reply does not remain
                                // unless this reply has a tips flyer whose load succeeds.
                                sessionManager.setEFlyData(null);
                                sessionManager.setEFlytipBit(null);
                                sessionManager.setEFlyData(res);
                                for (int i = 0; i < eFlyers.size(); i++) {
                                    long cur_time = Calendar.getInstance().getTimeInMillis();
                                    // The interstitial is due when the stored next-show time is at
                                    // or before now, and loadBitmaphome moves that time forward.
                                    // For example, frequency 6 pushes it 21,600,000 ms ahead, so
                                    // no later flyer in this loop shows; frequency 0 leaves it at
                                    // the current time, and the next flyer shows too.
                                    if (sessionManager.getEFlyHomeTime() <= cur_time) {
                                        loadBitmaphome(eFlyers.get(i).getBanner(),i);
                                    }
                                    // A flyer whose source is "tips", matched without regard to
                                    // case, has its banner saved by loadBitmapTip whether or not
                                    // it was shown.
                                    if(eFlyers.get(i).getSource()!=null && eFlyers.get(i).getSource().equalsIgnoreCase("tips")){
                                        loadBitmapTip(eFlyers.get(i).getBanner());
                                    }
                                }
                            }else{
                                // A reply with no flyers clears both stored values.
                                sessionManager.setEFlyData(null);
                                sessionManager.setEFlytipBit(null);
                            }
                            break;
                    }
                } catch (Exception e) {
                    // A missing promotions list or any parse failure ends here, after the stack
                    // trace is printed.
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Adds a fixed gap in pixels below every row, equal to the value given to the constructor;
     * top, left and right stay 0.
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
     * Schedules the next interstitial, puts the banner in the static StaticData.eFlyHome, then
     * shows InterstitialEFlyerAddDialogFragment with argument from=1. No bitmap is loaded in this
     * method.
     */
    public void loadBitmaphome(String banner,int position) {
        try {
            // The next show is now plus the flyer's frequency in hours, in milliseconds; 2 hours
            // gives now + 7,200,000. The 60L operand makes the whole product long, so it cannot
            // wrap around as int.
            long homeTime = Calendar.getInstance().getTimeInMillis() + (eFlyers.get(position).getBannerFrequency() * 60L * 60L * 1000L);
            sessionManager.setEFlyHomeTime(homeTime);
            StaticData.eFlyHome = banner;
            InterstitialEFlyerAddDialogFragment interstitialEFlyerAddDialogFragment = new InterstitialEFlyerAddDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("from",1);
            interstitialEFlyerAddDialogFragment.setArguments(bundle);
            interstitialEFlyerAddDialogFragment.show(getFragmentManager(), "InterstitialEFlyerAddDialogFragment");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Downloads the tip banner with Picasso into a Target kept in a field, because Picasso holds
     * targets only weakly and would otherwise let it be collected mid-load. The same target is
     * created once and reused for every call.
     */
    public void loadBitmapTip(String img){
        if (tipTarget == null) tipTarget = new Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // store the tip banner as a Base64 PNG in the session
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Quality 100 has no effect for PNG, which is lossless.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    // Base64.DEFAULT breaks the output into lines, unlike the NO_WRAP used for the
                    // referral tokens.
                    String encoded = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                    sessionManager.setEFlytipBit(encoded);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // A failed download leaves the tip image as the promotions callback cleared it.
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        Picasso.with(getActivity()).load(img).into(tipTarget);
    }

    /**
     * The reply goes to callBackReferralData, which stores it and then rebuilds the invitation
     * URL.
     */
    private void getReferralData() {
        HashMap<String, String> headers = new GetHeadersHelper(getActivity()).getApiHeaders();
        // The referral request takes no parameters and is sent even without a connection check.
        new UserApis(new HashMap<String, String>(), headers).execute(UserApis.REFERRAL_DATA, callBackReferralData);
    }

    NetworkInterface callBackReferralData = new NetworkInterface() {
        @Override
        public void callback(String res) {
            if(res!=null && !res.equals("null")) {
                Log.e(TAG, "Result: " + res);
            }else{
                Log.e(TAG,"Result: is null");
            }
            // The raw reply is stored even when it reports an expired session.
            if(res!=null && !res.equals("null")){
                gson = new Gson();
                sessionManager.setRefferalData(res);
                // Any reply containing "session expired", in any case, shows a toast and logs the
                // user out instead of being parsed.
                if (res.toLowerCase().contains("session expired")) {
                    Toast.makeText(getActivity(), "Session Expired!! Login Again.", Toast.LENGTH_LONG).show();
                    sessionManager.logoutUser(getActivity());
                }else {
                    referralData = gson.fromJson(res, ApiUserModel.ReferralData.class);
                    setAppInvitationUrl();
                }
            }
        }
    };

    /**
     * Builds the invitation link from the referral code and the referral link in the stored task
     * reply, and saves it in the session. It needs both, so both callbacks call it, and it returns
     * early until a referral reply is parsed and a task reply is stored.
     */
    private void setAppInvitationUrl() {
        if (referralData == null) {
            return;
        }
        String referralCode = referralData.getUserReferralCode();
        TasksModel data = gson.fromJson(sessionManager.getTaskData(), TasksModel.class);
        if (data == null) {
            return;
        }
        String userIdRef = sessionManager.getUserId() + ":" + referralCode;
        byte[] emptyBytes = new byte[0];
        String referralBase64 = Base64.encodeToString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? userIdRef.getBytes(StandardCharsets.UTF_8) : emptyBytes, Base64.NO_WRAP);
        // {token} in the referral link becomes the same Base64 "userId:referralCode" token that
        // the add-member share puts in its link.
        String appInviteUrl = data.getResult().getReferralLink().replace("{token}", referralBase64);
        sessionManager.setAppInvitationUrl(appInviteUrl);
    }

    /**
     * Narrows friendArrayList in place to the members matching filter ids 1 to 6 from the list set
     * in onCreateView; any other id leaves it unchanged. Per those filter names, status "1" marks
     * members in the circle and "0" those that failed to be added; ids 3 to 6 also require status
     * "1".
     */
    public void filterList(int filterId) {
        if(filterId == 1){
            ArrayList<TasksModel.FriendDetails> innerArrayList = new ArrayList<>();
            for(int i=0;i<friendArrayList.size();i++) {
                if(friendArrayList.get(i).getStatus().equals("1")) {
                    innerArrayList.add(friendArrayList.get(i));
                }
            }
            // Cleared and refilled rather than reassigned, so the list object the callback holds
            // sees the result.
            friendArrayList.clear();
            friendArrayList.addAll(innerArrayList);
        }else
        if(filterId == 2){
            ArrayList<TasksModel.FriendDetails> innerArrayList = new ArrayList<>();
            for(int i=0;i<friendArrayList.size();i++) {
                if(friendArrayList.get(i).getStatus().equals("0")) {
                    innerArrayList.add(friendArrayList.get(i));
                }
            }
            friendArrayList.clear();
            friendArrayList.addAll(innerArrayList);
        }else
        if(filterId == 3){
            ArrayList<TasksModel.FriendDetails> innerArrayList = new ArrayList<>();
            for(int i=0;i<friendArrayList.size();i++) {
                // Id 3 keeps in-circle members with push status 1; id 4 below keeps those with 0.
                if(friendArrayList.get(i).getPush_notification_status()==1 && friendArrayList.get(i).getStatus().equals("1")) {
                    innerArrayList.add(friendArrayList.get(i));
                }
            }
                friendArrayList.clear();
            friendArrayList.addAll(innerArrayList);
        }else
        if(filterId == 4){
            ArrayList<TasksModel.FriendDetails> innerArrayList = new ArrayList<>();
            for(int i=0;i<friendArrayList.size();i++) {
                if(friendArrayList.get(i).getPush_notification_status()==0 && friendArrayList.get(i).getStatus().equals("1")) {
                    innerArrayList.add(friendArrayList.get(i));
                }
            }
                friendArrayList.clear();
            friendArrayList.addAll(innerArrayList);
        }else
        if(filterId == 5){
            ArrayList<TasksModel.FriendDetails> innerArrayList = new ArrayList<>();
            for(int i=0;i<friendArrayList.size();i++) {
                // Ids 5 and 6 apply the same test to the daily activity status, with 1 and 0.
                if(friendArrayList.get(i).getDaily_activity_status()==1 && friendArrayList.get(i).getStatus().equals("1")) {
                    innerArrayList.add(friendArrayList.get(i));
                }
            }
                friendArrayList.clear();
            friendArrayList.addAll(innerArrayList);
        }else
        if(filterId == 6){
            ArrayList<TasksModel.FriendDetails> innerArrayList = new ArrayList<>();
            for(int i=0;i<friendArrayList.size();i++) {
                if(friendArrayList.get(i).getDaily_activity_status()==0 && friendArrayList.get(i).getStatus().equals("1")) {
                    innerArrayList.add(friendArrayList.get(i));
                }
            }
                friendArrayList.clear();
            friendArrayList.addAll(innerArrayList);
        }
    }

    /**
     * shows horizontal Progress Bar
     *
     */
    public void showLoader() {
        // Creates the dialog once, with no title and no way to cancel it by touch or back, so it
        // stays until hideLoader; later calls show the same dialog again.
        if(loader == null) {
            loader = new Dialog(getActivity());
            loader.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loader.setContentView(R.layout.horizontal_progress_bar);
            // In #00FFFFFF the alpha byte is 00, so the window background is fully transparent and
            // only the progress bar layout shows.
            loader.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00FFFFFF")));
            loader.setCanceledOnTouchOutside(false);
            loader.setCancelable(false);
        }
        loader.show();
    }

    /**
     * hides horizontal Progress Bar
     *
     */
    public void hideLoader() {
        // Does nothing when the dialog was never created.
        if (loader != null) {
            loader.dismiss();
        }
    }

}
