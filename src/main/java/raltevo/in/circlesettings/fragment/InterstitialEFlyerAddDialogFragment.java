/*
 * Shows a full-screen promotional flyer in a dialog and closes it when its display time runs out,
 * its video ends, loading or playback fails, or the user taps the close button or the image.
 * onCreateView reads the flyer list stored as JSON by SessionManager and keeps the last entry as
 * the home promotion. It then branches on the integer "from" argument to the home, wr or tambola
 * promotion. Element type 1 is shown as an image with a countdown text, an animated progress bar
 * and a timer that dismisses; any other type goes to loadVideoBanner, which plays the banner URL
 * muted. onDismiss stops the countdown and any running video, and onResume redraws the mute icon
 * from isMuted.
 */
package raltevo.in.circlesettings.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;

import raltevo.in.circlesettings.R;
import raltevo.in.circlesettings.helpers.PromoClickHelper;
import raltevo.in.circlesettings.models.ApiPromotionModel;
import raltevo.in.circlesettings.models.TablePromotions;
import raltevo.in.circlesettings.utils.LogThis;
import raltevo.in.circlesettings.utils.SessionManager;
import raltevo.in.circlesettings.utils.StaticData;

import java.util.List;

/**
 * Views, promotions, timers and the mute flag are held as fields because anonymous listeners,
 * timers and onDismiss read them after onCreateView has returned.
 */
public class InterstitialEFlyerAddDialogFragment extends DialogFragment {

    /**
     * Promotion used when "from" is 1; set in onCreateView to the last entry of the stored flyer
     * list.
     */
    TablePromotions home;
    /**
     * Promotion used when "from" is 2; it is only read in this class, so it must be non-null for
     * that branch to show anything.
     */
    TablePromotions wr;
    /**
     * Promotion used when "from" is 3; it is only read in this class, in the same way as wr.
     */
    TablePromotions tambola ;
    ImageView iv_add_img;
    /**
     * Countdown of the image branch that is running; kept so onDismiss can cancel it before it
     * calls dismiss on a closed dialog.
     */
    CountDownTimer timeTimer;
    TextView tv_contdown_timer;
    /**
     * Display seconds for the home image; stays 1 when the promotion's timer is 0.
     */
    int bannerTime = 1;
    ImageView iv_cross_btn;
    /**
     * Display seconds shared by the wr and tambola image branches; only one branch runs for each
     * view, so they never both write it.
     */
    int bannerTimer = 1;
    VideoView videoView;
    ImageView iv_btn_mute;
    /**
     * Starts true to match the zero volume set in onPrepared; the mute button flips it and
     * onResume reads it.
     */
    private boolean isMuted = true;
    private ProgressBar eflyer_pb;
    SessionManager sessionManager;
    ProgressBar progress_bar_time;
    /**
     * The host activity, taken in onCreateView; the delayed dismiss runnables cast it to Activity
     * to check isFinishing.
     */
    Context context;
    List<TablePromotions> eFlyers;
    ApiPromotionModel.HomePromotions homepromo;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // With no dialog, the fragment is marked as not showing one, so super does not try to put
        // the view into a dialog.
        if (getDialog() == null) {
            setShowsDialog(false);// Support a 'null' dialog parameter
        }
        // Must run after setShowsDialog, because super reads that flag.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Both context and sessionManager must be set before the JSON is read below.
        context = getActivity();
        sessionManager = new SessionManager(context);

        View view = inflater.inflate(R.layout.dialog_interstitial_fullscreen, container, false);
        iv_add_img = view.findViewById(R.id.iv_add_img);
        iv_cross_btn = view.findViewById(R.id.iv_cross_btn);
        progress_bar_time = view.findViewById(R.id.progress_bar_time);
        tv_contdown_timer = view.findViewById(R.id.tv_contdown_timer);
        videoView = view.findViewById(R.id.videoView);
        iv_btn_mute = view.findViewById(R.id.iv_btn_mute);
        eflyer_pb = (ProgressBar) view.findViewById(R.id.eflyer_pb);

        // When nothing is stored, the view is returned with no listeners, timers or video set.
        String eFlyData = sessionManager.getEFlyData();
        if (eFlyData != null) {

            homepromo = new Gson().fromJson(eFlyData, ApiPromotionModel.HomePromotions.class);
            // The list must be non-null; size() is called on it with no check.
            eFlyers = homepromo.geteFlyers();
            // Each pass overwrites home, so home ends as the last flyer; an empty list leaves home
            // null and case 1 then dismisses.
            for (int i = 0; i < eFlyers.size(); i++) {
                home = eFlyers.get(i);
            }

            // Arguments must be set; a missing "from" key gives 0 and falls to the default branch,
            // which dismisses at once.
            int from = getArguments().getInt("from");
            // One animator is shared by every branch but only started where an image is shown; it
            // moves the bar from 0 to 100.
            final ObjectAnimator anim = ObjectAnimator.ofInt(progress_bar_time, "progress", 0, 100);
            switch (from) {
            case 1:
                // With no home promotion there is nothing to show, so the dialog closes straight
                // away.
                if (home == null) {
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    // The close button works in both the image and video paths.
                    iv_cross_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Banner element type 1 is an image; other types are played as video

                    if (home.getBannerElementType() == 1) {

                        try {
                            // A timer of 0 keeps the default of 1 second.
                            if (home.getBannerTimer() == 0) {

                            } else {
                                bannerTime = home.getBannerTimer();
                            }

                            // The image URL is read from StaticData, not from the promotion; when
                            // it is null, nothing is loaded and no countdown starts.
                            if (StaticData.eFlyHome != null) {
                                Glide.with(getActivity())
                                     .load(Uri.parse(StaticData.eFlyHome))
                                     .listener(new RequestListener<Drawable>() {

                                         @Override
                                         public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                                     Target<Drawable> target, boolean isFirstResource) {
                                             // No image, so no countdown either: close the flyer.
                                             try {
                                                 // dismiss is wrapped because the fragment may
                                                 // already be detached when the load fails.
                                                 dismiss();
                                             } catch (Exception ex) {
                                                 ex.printStackTrace();
                                             }
                                             // Returning false lets Glide go on with its normal
                                             // failure handling for the target.
                                             return false;
                                         }

                                         @Override
                                         public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                             // The bar runs one second longer than the countdown:
                                             // for bannerTime 5 it animates over 6000 ms while the
                                             // timer ends at 5000 ms, so with the decelerating
                                             // curve (1 - (1 - 5/6)^2) it is near 97 when the
                                             // dialog closes.
                                             anim.setDuration(bannerTime * 1000 + 1000);
                                             anim.setInterpolator(new DecelerateInterpolator());
                                             anim.start();

                                             // The countdown starts only once the image is ready,
                                             // so slow loads do not eat into the display time; it
                                             // ticks every second.
                                             timeTimer = new CountDownTimer(bannerTime * 1000, 1000) {

                                                 @Override
                                                 public void onTick(long millisUntilFinished) {
                                                     // Integer division truncates, so 4999 ms left shows
                                                     // 4.
                                                     int time = (int) (millisUntilFinished / 1000);
                                                     new LogThis().flow(millisUntilFinished + " : " + bannerTime + " : " + time);
                                                     String timetoSet = time + "";
                                                     tv_contdown_timer.setText(timetoSet);
                                                 }

                                                 @Override
                                                 public void onFinish() {
                                                     // The last tick can land above zero, so 0 is written
                                                     // before closing.
                                                     tv_contdown_timer.setText("0");
                                                     try {
                                                         dismiss();
                                                     } catch (Exception e) {
                                                         e.printStackTrace();
                                                     }
                                                 }
                                             }.start();

                                             return false;
                                         }
                                     })
                                    .into(iv_add_img);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A tap opens the promotion through PromoClickHelper, labelled "Home
                        // Eflyer", and then closes the dialog.
                        iv_add_img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    new PromoClickHelper(context, home, "Home Eflyer", false);
                                    dismiss();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else {

                        // Non-image elements are played as video, with their own close rules in
                        // loadVideoBanner.
                        loadVideoBanner(home);

                    }

                }
                break;
            case 2: {

                if (wr == null) {
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        iv_cross_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        if (wr.getBannerElementType() == 1) {
                            // The empty statement keeps bannerTimer at 1 second when the timer is
                            // 0.
                            if (wr.getBannerTimer() == 0)
                                ;
                            else {
                                bannerTimer = wr.getBannerTimer();
                            }
                            if (StaticData.eflyWR != null) {
                                // Loaded with no listener, so a failed image does not close the
                                // dialog; the timers below still do.
                                Glide.with(context).load(Uri.parse(StaticData.eflyWR)).into(iv_add_img);
                            }

                            // Unlike case 1, the bar and timers start at once, not when the image
                            // is ready.
                            anim.setDuration(bannerTimer * 1000 + 1000);
                            anim.setInterpolator(new DecelerateInterpolator());
                            anim.start();

                            // This runnable and the countdown's onFinish both call dismiss after
                            // bannerTimer seconds; the runnable skips it while the activity is
                            // finishing.
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (context != null && ((Activity) context).isFinishing()) {
                                            //do nothing
                                            return;
                                        }
                                        dismiss();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, bannerTimer * 1000);

                            // Same countdown as case 1, but the shown value is taken modulo 60.
                            timeTimer = new CountDownTimer(bannerTimer * 1000, 1000) {

                                @Override
                                public void onTick(long millisUntilFinished) {
                                    int timeMilli = (int) (millisUntilFinished / 1000);
                                    // Keeps only the seconds within a minute: 75 seconds left
                                    // shows 15, and 60 shows 0.
                                    int time_n = timeMilli % 60;
                                    new LogThis().flow(millisUntilFinished + " : " + bannerTimer + " : " + time_n);
                                    String timetoSet = time_n + "";
                                    tv_contdown_timer.setText(timetoSet);

                                }

                                @Override
                                public void onFinish() {
                                    try {
                                        tv_contdown_timer.setText("0");
                                        dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }.start();

                            iv_add_img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // Same tap handling as case 1, labelled "Weekly Rush
                                        // Eflyer".
                                        new PromoClickHelper(context, wr, "Weekly Rush Eflyer", false);
                                        dismiss();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        } else {

                            loadVideoBanner(wr);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
                break;
            case 3:
                if (tambola == null) {
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        iv_cross_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // No image is loaded in this branch; iv_add_img keeps whatever the layout
                        // gives it while the timers run.
                        if (tambola.getBannerElementType() == 1) {
                            if (tambola.getBannerTimer() == 0) {
                            } else {
                                bannerTimer = tambola.getBannerTimer();
                            }

                            anim.setDuration(bannerTimer * 1000 + 1000);
                            anim.setInterpolator(new DecelerateInterpolator());
                            anim.start();

                            // As in case 2, both this runnable and the countdown close the dialog
                            // after bannerTimer seconds.
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (context != null && ((Activity) context).isFinishing()) {
                                            //do nothing
                                            return;
                                        }
                                        dismiss();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, bannerTimer * 1000);

                            timeTimer = new CountDownTimer(bannerTimer * 1000, 1000) {

                                @Override
                                public void onTick(long millisUntilFinished) {
                                    int timeMilli = (int) (millisUntilFinished / 1000);
                                    int time_n = timeMilli % 60;
                                    new LogThis().flow(millisUntilFinished + " : " + bannerTimer + " : " + time_n);
                                    String timetoSet = time_n + "";
                                    tv_contdown_timer.setText(timetoSet);

                                }

                                @Override
                                public void onFinish() {
                                    try {
                                        tv_contdown_timer.setText("0");
                                        dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }.start();

                            iv_add_img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // Same tap handling, labelled "Tambola Eflyer".
                                        new PromoClickHelper(context, tambola, "Tambola Eflyer", false);
                                        dismiss();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });


                        } else {
                            loadVideoBanner(tambola);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            default:
                // Any "from" other than 1, 2 or 3, including the 0 of a missing argument, closes
                // at once; this call is not wrapped in try.
                dismiss();
                break;
            }
        }

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // An empty layout that fills the screen is set as the dialog's first content.
        RelativeLayout relative = new RelativeLayout(getActivity());
        relative.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The dialog uses the app's MoveFilter style.
        Dialog dialog = new Dialog(getActivity(), R.style.MoveFilter);
        try {
            // The window is only set up while the activity is alive; a dialog is returned either
            // way, as the method must not return null.
            if (!getActivity().isFinishing()) {

                // requestWindowFeature has to run before setContentView, or the window refuses the
                // change.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(relative);
                // A transparent background plus MATCH_PARENT on both sides makes the window cover
                // the whole screen with no frame.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow()
                      .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * Switches the layout from image to video and closes the dialog on error or when playback
     * ends; it is called from onCreateView with a non-image promotion.
     */
    public void loadVideoBanner(TablePromotions tablePromotions) {
        try {

            // Only element type 3 can be closed by the user; any other video type hides the close
            // button and ends only on completion or error.
            if (tablePromotions.getBannerElementType() == 3) {
                iv_cross_btn.setVisibility(View.VISIBLE);
            } else {
                iv_cross_btn.setVisibility(View.GONE);
            }
            try {
                // The spinner shows until onPrepared hides it.
                eflyer_pb.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.VISIBLE);
                iv_btn_mute.setVisibility(View.VISIBLE);
                iv_add_img.setVisibility(View.GONE);
                MediaController vidControl = new MediaController(context);
                vidControl.setAnchorView(videoView);
                // The banner field holds the video URL here, where the image paths take their URL
                // from StaticData.
                Uri vidUri = Uri.parse(tablePromotions.getBanner());
                videoView.setMediaController(vidControl);
                videoView.setVideoURI(vidUri);
            } catch (Exception e) {

                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            // The icon starts as muted to match the zero volume set in onPrepared.
            iv_btn_mute.setImageResource(R.drawable.sound_off_white);
            videoView.requestFocus();
            // Puts the video surface above the dialog window.
            videoView.setZOrderOnTop(true);
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    try {
                        // Any playback error closes the flyer.
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    try {

                        // Sound starts off and the video plays once; completion then closes the
                        // dialog.
                        eflyer_pb.setVisibility(View.GONE);
                        mp.setVolume(0f, 0f);
                        mp.setLooping(false);
                        videoView.start();
                        // The mute toggle is bound only after preparation, so taps before the
                        // video is ready do nothing.
                        iv_btn_mute.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // Each tap flips isMuted and sets volume and icon together:
                                    // muted means volume 0, unmuted volume 1.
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
                        // Since looping is off, reaching the end always closes the flyer.
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * On resume the mute icon shows the state isMuted and the player's volume were left in.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // iv_btn_mute exists only after onCreateView, so the lookup is wrapped.
            iv_btn_mute.setImageResource(isMuted ? R.drawable.sound_off_white : R.drawable.sound_on_white);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the countdown, and stops and releases playback, before the normal dismiss runs. A
     * paused video is not stopped here, because isPlaying() is false.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // Cancelling first keeps onFinish from calling dismiss again after the dialog is gone.
            if (timeTimer != null) {
                timeTimer.cancel();
            }
            if (videoView != null) {
                if (videoView.isPlaying()) {
                    // Playback is stopped, then the player's resources are released by suspend.
                    videoView.stopPlayback();
                    videoView.suspend();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The base class finishes the dismiss after local cleanup.
        super.onDismiss(dialog);

    }
}
