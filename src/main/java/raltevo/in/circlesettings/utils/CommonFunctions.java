/*
 * Builds promotional banner sliders. setPromotionalSlider sizes an AutoLoopLayout from the screen
 * width and installs an adapter that inflates a layout chosen by banner type. The adapter loads
 * each promotion's thumbnail into its view and, when clicks are enabled, wires a click handler.
 * The loop is then fed the promotions' image URLs. A click logs a Firebase event and goes through
 * promotionClick, which sets StaticData.isBanner and passes the promotion to PromoClickHelper.
 */
package raltevo.in.circlesettings.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import raltevo.in.circlesettings.R;
import raltevo.in.circlesettings.helpers.PromoClickHelper;
import raltevo.in.circlesettings.models.TablePromotions;
import raltevo.in.circlesettings.utils.autoslider.AutoLoopLayout;
import raltevo.in.circlesettings.utils.autoslider.ILoopAdapter;

import java.util.ArrayList;
import java.util.List;

public class CommonFunctions {

    private int crownAmount = 0;
    private ProgressDialog progressDialog;

    /**
     * context must be an Activity, since it is cast to one to read the display. bannerType selects
     * the item layout, and banner_scrren is passed on as the screen name for clicks.
     */
    public static void setPromotionalSlider(final Context context, AutoLoopLayout autoLoopLayout, final List<TablePromotions> data, final String banner_scrren, final int bannerType, boolean isClickAble) {
        int width;
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        // Up to Honeycomb MR2 the width comes from Display.getWidth; later versions read it
        // through getSize.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
            width = display.getWidth();
        } else {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        }
        // The height is the width divided by 1.3 and truncated; for example, a width of 1080 gives
        // 830.
        autoLoopLayout.setMinimumHeight((int) (width / 1.3));

        autoLoopLayout.setILoopAdapter(new ILoopAdapter<String>() {


            @Override
            public View createView(ViewGroup parent, LayoutInflater inflater, Context context) {
                View view = null;
                // Types 1 to 4 each pick their own layout; any other value, including 0, uses the
                // default slider layout.
                switch (bannerType) {
                    case 1:
                        view = inflater.inflate(R.layout.custom_streched_slider, parent, false);
                        break;
                    case 2:
                        view = inflater.inflate(R.layout.custom_slider_with_indicator_beneath, parent, false);
                        break;
                    case 3:
                        view = inflater.inflate(R.layout.custom_slider_small, parent, false);
                        break;
                    case 4:
                        view = inflater.inflate(R.layout.custom_slider_invite, parent, false);
                        break;
                    default:
                        view = inflater.inflate(R.layout.custom_slider, parent, false);
                }
                return view;
            }

            @Override
            public void bindItem(View itemView, final int position, String item) {
                try {
                    Log.d("localytics hit", banner_scrren + " " + position);

                    RelativeLayout rl_featured = itemView.findViewById(R.id.rl_featured_outlets);


                    ImageView imgFeatured = (ImageView) itemView.findViewById(R.id.promo_image);
                    // Ads with an ad id are not loaded as images
                    if (data.get(position).getType() == null
                            || !data.get(position).getType().equalsIgnoreCase("ad")
                            || data.get(position).getAd_id() == null
                            || data.get(position).getAd_id().equalsIgnoreCase("")) {
                        try {
                            // Any thumbnail URL containing ".gif" is loaded by Glide as an
                            // animation; others go through Picasso with a placeholder. A null
                            // thumbnail throws and is only logged.
                            if (data.get(position).getThumbnail().contains(".gif")) {
                                Glide.with(context).asGif().load(data.get(position).getThumbnail())
                                        .into(imgFeatured);

                            } else {
                                Picasso.with(context).load(data.get(position).getThumbnail())
                                        .placeholder(R.drawable.default_outlet).into(imgFeatured);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // When isClickAble is false, no listener is attached and taps on the image do
                    // nothing.
                    if (isClickAble) {
                        imgFeatured.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SessionManager sessionManager = new SessionManager(context);
                                FirebaseAnalytics mFirebaseAnalytics =FirebaseAnalytics.getInstance(context);

                                Bundle params = new Bundle();
                                params.putString("user_id", sessionManager.getRaltevoUserId());
                                mFirebaseAnalytics.logEvent("BANNER_CLICKS", params);

                                promotionClick(context, position, data, banner_scrren);
                            }
                        });
                    }

                } catch (Exception e) {
                    // A failure while binding one item is only logged, and the view keeps whatever
                    // was already set.
                    e.printStackTrace();
                }
            }
        });

        // The URL list is built in the same order as data, so a position given to bindItem indexes
        // the matching promotion.
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < data.size(); i++)
            urls.add(data.get(i).getImage());
        autoLoopLayout.updateData(urls);
    }

    public static void promotionClick(Context context, int position, List<TablePromotions> promotionsList, String screen) {
        try {
            // isBanner is set only for a non-empty list. A null list or an out-of-range position
            // then throws in get, which is caught, so no click is handled.
            if (!(promotionsList == null || promotionsList.size() == 0)) {
                StaticData.isBanner = true;
            }
            new PromoClickHelper(context, promotionsList.get(position), screen, false);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


}
