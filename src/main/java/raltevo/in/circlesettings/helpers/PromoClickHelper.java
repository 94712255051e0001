/*
 * Acts on a tapped promotion as soon as it is constructed. It may report an impression to the
 * server, clears the StaticData.isBanner flag, and for a webview action opens WebActionActivity
 * with the promotion's content. All of this happens inside the constructor, so creating the object
 * performs the action.
 */
package raltevo.in.circlesettings.helpers;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import raltevo.in.circlesettings.Activities.WebActionActivity;
import raltevo.in.circlesettings.apis.UserApis;
import raltevo.in.circlesettings.models.TablePromotions;
import raltevo.in.circlesettings.utils.ConnectionDetector;
import raltevo.in.circlesettings.utils.GetHeadersHelper;
import raltevo.in.circlesettings.utils.StaticData;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class PromoClickHelper {
    TablePromotions promotions;
    Context context;
    boolean isQuickCheckin = false;
    public PromoClickHelper(Context context, TablePromotions promotions, String utm, boolean isQuickCheckin){
        this.promotions = promotions;
        this.context = context;

        this.isQuickCheckin = isQuickCheckin;
        // Both values are read first, so a null promotions fails here with a NullPointerException
        // before any call is made.
        String actionType = this.promotions.getActionType();
        String actionContent = this.promotions.getActionContent();
        // Impression types 1 and 2 both send the impression url when it is non-empty; any other
        // type sends nothing.
        switch (promotions.getImpressionType()) {
            case 1:
                // take banner impression url
                if (promotions.getImpressionUrl() != null && !promotions.getImpressionUrl().isEmpty())
                    makeBannerImpressionCall(promotions.getImpressionUrl());
                break;
            case 2:

                if (promotions.getImpressionUrl() != null && !promotions.getImpressionUrl().isEmpty())
                    makeBannerImpressionCall(promotions.getImpressionUrl());
                break;
            default:
                break;
        }


        // The flag is reset on every construction, whatever the action type.
        if (StaticData.isBanner) {
            StaticData.isBanner = false;
        }
        // A promotion without an action type takes no action.
        switch (actionType == null ? "" : actionType) {
            case "webview":
                try {
                    Intent intent = new Intent(context, WebActionActivity.class);
                    // The content is passed unchanged under action_content, and any failure to
                    // start the activity is logged rather than thrown.
                    intent.putExtra("action_content", actionContent);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:

                break;
        }

    }



    /**
     * Skipped when offline. The server result goes to an empty lambda, and exceptions are only
     * logged, so impression tracking never stops the click action.
     */
    private void makeBannerImpressionCall(String impressionUrl) {
        try {
            ConnectionDetector cd = ConnectionDetector.getInstance(context);
            if (cd.isConnectingToInternet()) {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("url", impressionUrl);
                new UserApis(hashMap, new GetHeadersHelper(context).getApiHeaders()).execute(UserApis.bannerImpressionApiCall, result -> { });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes standard Base64 text and reads the bytes as UTF-8. Malformed Base64 makes
     * Base64.decode throw IllegalArgumentException, which is not caught here.
     */
    private String getBase64URL(String base64) {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }
}
