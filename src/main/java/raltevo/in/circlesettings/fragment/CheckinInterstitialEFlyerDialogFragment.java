/*
 * Shows a full-screen promotional flyer, either an image with a timed countdown or a video, built
 * from a JSON promotion response passed in the fragment arguments. onCreateView reads the
 * arguments and wires the views, and the first promotion decides whether the image or the video
 * path runs. Each display stores an expiry time for its id in the session. Every closing path
 * (countdown end, close button, image tap, video end or error, failed parsing) ends in dismiss,
 * and both goBackToCheckin and onDismiss stop the timer and the progress animation.
 * isDisplayPossible and isMuted are state shared between these callbacks.
 */
package raltevo.in.circlesettings.fragment;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import raltevo.in.circlesettings.R;
import raltevo.in.circlesettings.helpers.PromoClickHelper;
import raltevo.in.circlesettings.models.ApiPromotionModel;
import raltevo.in.circlesettings.models.CheckinEflyerModel;
import raltevo.in.circlesettings.models.EflyerTimeModel;
import raltevo.in.circlesettings.models.TablePromotions;
import raltevo.in.circlesettings.utils.LogThis;
import raltevo.in.circlesettings.utils.SessionManager;
import raltevo.in.circlesettings.utils.StaticData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CheckinInterstitialEFlyerDialogFragment extends DialogFragment {

    ImageView iv_add_img, iv_cross_btn;
    ProgressBar progress_bar_time;
    TextView tv_contdown_timer;
    VideoView videoView;
    ImageView iv_btn_mute;
    TablePromotions interestialModel;
    private ProgressBar eflyer_pb;
    private ObjectAnimator anim;
    Context context;
    SessionManager sessionManager;
    CountDownTimer timeTimer;
    /**
     * Each value stays the text None when the arguments lack its key or cannot be read.
     */
    private String outletID = "None", outletName = "None", categoryId = "None", screen = "None";
    /**
     * goBackToCheckin clears this flag, and once it is false the image path neither records
     * another display nor starts a new countdown.
     */
    boolean isDisplayPossible = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // When the fragment is used without a dialog, showsDialog is turned off before super so
        // the base class does not try to place the view into a dialog.
        if (getDialog() == null) {
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_interstitial_fullscreen, container, false);
        // Any failure while wiring the views is swallowed so the inflated layout is still
        // returned.
        try {
            setDatainView(v);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }


    /**
     * Called from onCreateView; the context taken from getActivity is kept in a field and used
     * later by the session, Glide, the media controller and PromoClickHelper.
     */
    public void setDatainView(View v) {

        context = getActivity();
        sessionManager = new SessionManager(context);
        iv_add_img = (ImageView) v.findViewById(R.id.iv_add_img);
        iv_cross_btn = (ImageView) v.findViewById(R.id.iv_cross_btn);

        progress_bar_time = (ProgressBar) v.findViewById(R.id.progress_bar_time);
        tv_contdown_timer = (TextView) v.findViewById(R.id.tv_contdown_timer);
        videoView = (VideoView) v.findViewById(R.id.videoView);
        iv_btn_mute = (ImageView) v.findViewById(R.id.iv_btn_mute);
        eflyer_pb = (ProgressBar) v.findViewById(R.id.eflyer_pb);
        eflyer_pb.setVisibility(View.VISIBLE);
        String interestialModelString = null;
        // Each argument is read in its own try, so a null argument bundle only leaves that value
        // at its default instead of stopping the rest.
        try {
            if (getArguments().containsKey("result")) {
                interestialModelString = getArguments().getString("result");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (getArguments().containsKey("OutletID")) {
                outletID = getArguments().getString("OutletID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (getArguments().containsKey("outletName")) {
                outletName = getArguments().getString("outletName");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (getArguments().containsKey("categoryId")) {
                categoryId = getArguments().getString("categoryId");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (getArguments().containsKey("screen")) {
                screen = getArguments().getString("screen");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Leaving this block early still sets the close button listener below
        content:
        try {
            // A missing result, a response code other than 1, or an empty promotions list each
            // close the flyer at once and jump straight to the close button setup.
            if (interestialModelString == null) {
                goBackToCheckin();
                break content;
            }
            ApiPromotionModel.HomePromotions responceModel = new Gson().fromJson(interestialModelString, ApiPromotionModel.HomePromotions.class);
            if (responceModel.getResponseCode() != 1) {
                goBackToCheckin();
                break content;
            }
            if (responceModel.getPromotions().size() <= 0) {
                goBackToCheckin();
                break content;
            }
            // Only the first promotion in the response is used; element type 1 takes the image
            // path and any other value takes the video path.
            interestialModel = responceModel.getPromotions().get(0);
            if (interestialModel.getBannerElementType() == 1) {

                Glide.with(context).load(Uri.parse(interestialModel.getBanner())).into(iv_add_img);
                try {
                    if (!isDisplayPossible) {
                        break content;
                    }
                    // The display is recorded before the countdown starts, so it counts even if
                    // the user closes the flyer early.
                    saveDataInSessionForNextDisplay();
                    setCountDownProgressBarData();
                } catch (Exception e) {
                    e.printStackTrace();
                    break content;
                }
                try {
                    if (eflyer_pb != null)
                        eflyer_pb.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                iv_add_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // For these outlet ids the tap is reported with the screen argument,
                            // and every other outlet uses the fixed label Checkin Eflyer.
                            if (outletID.equalsIgnoreCase("fs_gaming_arena")
                                    || outletID.equalsIgnoreCase("fs_rapid_home")
                                    || outletID.equalsIgnoreCase("fs_flappy_home")
                                    || outletID.equalsIgnoreCase("fs_word_seeker_home")
                                    || outletID.equalsIgnoreCase("fs_perks_tab")
                                    || outletID.equalsIgnoreCase("fs_invite_tab")) {
                                new PromoClickHelper(context, interestialModel, screen, false);
                            } else {
                                new PromoClickHelper(context, interestialModel, "Checkin Eflyer", false);
                            }
                            // Dismissing here triggers onDismiss, which stops the countdown and
                            // the progress animation.
                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


            } else {
                try {
                    // Element type 2 hides the close button, so such a video closes only by
                    // completing, failing or some other dismissal; other non-image types keep the
                    // button visible.
                    if (interestialModel.getBannerElementType() == 2) {
                        iv_cross_btn.setVisibility(View.GONE);
                    } else {
                        iv_cross_btn.setVisibility(View.VISIBLE);
                    }
                    try {
                        videoView.setVisibility(View.VISIBLE);
                        iv_btn_mute.setVisibility(View.VISIBLE);
                        iv_add_img.setVisibility(View.GONE);
                        MediaController mediaController = new MediaController(context);
                        mediaController.setAnchorView(videoView);
                        Uri uri = Uri.parse(interestialModel.getBanner());
                        videoView.setMediaController(mediaController);
                        videoView.setVideoURI(uri);
                        // The video path records its display as soon as the URI is set and starts
                        // no countdown, so the video's own length decides how long it stays.
                        saveDataInSessionForNextDisplay();
                    } catch (Exception e) {
                        Log.e("Error", e.getMessage());
                        e.printStackTrace();
                    }

                    try {
                        videoView.requestFocus();
                        // Puts the video surface above the window so it shows over the transparent
                        // dialog background.
                        videoView.setZOrderOnTop(true);


                        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                try {
                                    dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Returning false leaves the error unhandled, so MediaPlayer also
                                // calls the completion listener below, which dismisses as well.
                                return false;
                            }
                        });
                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            // Close the progress bar and play the video
                            public void onPrepared(final MediaPlayer mp) {
                                try {
                                    eflyer_pb.setVisibility(View.GONE);
                                    // Video starts muted; isMuted is true while muted and is flipped
                                    // by the mute button.
                                    mp.setVolume(0f, 0f);
                                    mp.setLooping(false);

                                    videoView.start();
                                    // The mute button gets its listener only once the video is
                                    // prepared, so taps before that do nothing.
                                    iv_btn_mute.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                if (isMuted) {
                                                    isMuted = false;
                                                    if (mp != null) {
                                                        mp.setVolume(1f, 1f);
                                                    }
                                                    iv_btn_mute.setImageResource(R.drawable.sound_on_white);
                                                } else {
                                                    if (mp != null) {
                                                        mp.setVolume(0f, 0f);
                                                    }
                                                    iv_btn_mute.setImageResource(R.drawable.sound_off_white);
                                                    isMuted = true;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                        });
                        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                try {
                                    // Closes the flyer when the video ends; looping is off, so
                                    // playback runs through once before this fires.
                                    dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            goBackToCheckin();
            e.printStackTrace();
        }

        // The close button goes through goBackToCheckin instead of a bare dismiss, so it also
        // stops the countdown and clears isDisplayPossible.
        iv_cross_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    goBackToCheckin();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Animates the progress bar from 0 to 100 over bannerTimer seconds and runs a CountDownTimer
     * over the same span that shows the whole seconds left, then closes the flyer. For example,
     * bannerTimer 5 gives 5000 ms for both, and a tick with 3400 ms left shows 3.
     */
    private void setCountDownProgressBarData() {
        try {
            anim = ObjectAnimator.ofInt(progress_bar_time, "progress", 0, 100);
            anim.setDuration(interestialModel.getBannerTimer() * 1000);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.start();
            int timer = interestialModel.getBannerTimer();
            // A zero timer is raised to 1 second for the countdown only, so the flyer still closes
            // after one second while the bar animation gets zero duration.
            if (timer == 0) {
                timer = 1;
            }
            timeTimer = new CountDownTimer(timer * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int seconds = (int) (millisUntilFinished / 1000);
                    new LogThis().flow(millisUntilFinished + " : " + interestialModel.getBannerTimer() + " : " + seconds);
                    String leftTimer = "" + seconds;

                    tv_contdown_timer.setText(leftTimer);
                }

                @Override
                public void onFinish() {
                    tv_contdown_timer.setText("0");
                    goBackToCheckin();

                }
            }.start();
        } catch (Exception e) {
            // If the countdown cannot be set up, the flyer is closed right away instead of being
            // left open with no timer.
            goBackToCheckin();
            e.printStackTrace();
        }
    }

    /**
     * Appends an entry whose time is now plus bannerFrequency hours; for example, frequency 2
     * gives now + 2 × 3,600,000 = 7,200,000 ms.
     */
    private void saveDataInSessionForNextDisplay() {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // The long literals make the product long, so large frequencies do not wrap the way int
        // arithmetic would.
        long expiryTime = currentTime + interestialModel.getBannerFrequency() * 60l * 60l * 1000l;
        EflyerTimeModel timeModel = new EflyerTimeModel();
        // The entry id is StaticData.NBAtappedId for screen NBA, 0 for Yellow Button, and the
        // outlet id otherwise.
        if (screen.equalsIgnoreCase("NBA")) {
            timeModel.setId(StaticData.NBAtappedId + "");
        } else if (screen.equalsIgnoreCase("Yellow Button")) {
            timeModel.setId("0");
        } else {
            timeModel.setId(outletID);

        }

        timeModel.setTime(expiryTime);
        CheckinEflyerModel checkinEflyerModel;
        // New entries are appended to the stored list, so an id shown again gets a second entry
        // instead of replacing the first.
        if (sessionManager.getCheckinEflyerList() != null && !sessionManager.getCheckinEflyerList().isEmpty()) {
            String list = sessionManager.getCheckinEflyerList();
            checkinEflyerModel = new Gson().fromJson(list, CheckinEflyerModel.class);
            checkinEflyerModel.getTimeModelList().add(timeModel);

        } else {
            checkinEflyerModel = new CheckinEflyerModel();
            List<EflyerTimeModel> list = new ArrayList<>();
            list.add(timeModel);
            checkinEflyerModel.setTimeModelList(list);
        }
        String json = new Gson().toJson(checkinEflyerModel);
        sessionManager.saveCheckinEflyerList(json);
    }

    /**
     * Stops the countdown and the bar, clears isDisplayPossible, then dismisses; each step has its
     * own try so a failure in one still lets the dialog close.
     */
    private void goBackToCheckin() {
        try {
            if (timeTimer != null) {
                timeTimer.cancel();
                // Nulling the timer means a second call, or onDismiss, skips cancelling it again.
                timeTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (anim != null) {
                // Listeners are removed before cancel so nothing attached to the animation reacts
                // to the cancellation.
                anim.removeAllListeners();
                anim.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isDisplayPossible = false;

        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts true to match the zero volume set when the video is prepared.
     */
    private boolean isMuted = true;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a title-less, full-screen dialog with a transparent background around an empty
        // RelativeLayout, and leaves the dialog unstyled if the activity is finishing.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null) {
            try {
                if (!getActivity().isFinishing()) {
                    // requestWindowFeature has to be called before setContentView, or Android
                    // throws.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(root);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // However the flyer closes, its countdown and bar stop with it
            if (timeTimer != null) {
                timeTimer.cancel();
            }
            if (anim != null) {
                anim.cancel();
            }
            if (videoView != null) {
                // Playback is stopped and the video suspended only while it is still playing, so a
                // finished or failed video is left as it is.
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                    videoView.suspend();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDismiss(dialog);
    }

}
