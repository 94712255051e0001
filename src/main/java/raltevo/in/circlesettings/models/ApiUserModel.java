/*
 * Groups response beans as non-static inner classes of ApiUserModel, so creating one with new
 * requires an enclosing ApiUserModel instance. Medal data nests three levels: MedalCardModel holds
 * MonthCards, which hold MonthCardTile entries. Other beans carry TableUsers alone or in friend,
 * referral and account lists, and the referral beans add TableAppInvites lists. All but
 * TableCorporateLogin extend BaseModel. Fields are package-private with getters, except the public
 * userReferralCode and appInviteMessages, and only GetFriendsContribution has a setter.
 */
package raltevo.in.circlesettings.models;

import java.util.ArrayList;
import java.util.List;

public class ApiUserModel {

    /**
     * One tile of a month card. total, completed and claimed are ints defaulting to 0, while count
     * is a String, so comparing it with total needs parsing, and an unset count is null.
     */
    public class MonthCardTile extends BaseModel {
        private int total;
        private int completed;
        private int claimed;
        private String title;
        private String description;
        private String count;
        private String url;
        /**
         * progressBar is an int stored separately from completed and total; nothing here derives
         * one from the others.
         */
        private int progressBar;

        public int getTotal() {
            return total;
        }

        public int getCompleted() {
            return completed;
        }

        public int getClaimed() {
            return claimed;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getCount() {
            return count;
        }

        public String getUrl() {
            return url;
        }

        public int getProgressBar() {
            return progressBar;
        }

    }


    /**
     * One month's group of tiles; tiles starts as an empty list, while month and title are null
     * until assigned.
     */
    public class MonthCards extends BaseModel {

        List<MonthCardTile> tiles = new ArrayList<>();
        private String month;
        private String title;

        public String getTitle() {
            return title;
        }

        public String getMonth() {
            return month;
        }

        public List<MonthCardTile> getTiles() {
            return tiles;
        }

    }


    /**
     * Top of the medal nesting: getMonthCards(), then each getTiles(), reaches MonthCardTile. With
     * two months of three tiles each, getMonthCards().size() is 2 and each getTiles().size() is 3.
     */
    public class MedalCardModel extends BaseModel {
        List<MonthCards> monthCards = new ArrayList<>();
        private String title;

        public String getTitle() {
            return title;
        }


        public List<MonthCards> getMonthCards() {
            return monthCards;
        }

    }

    /**
     * Unlike GetUserProfileState and CurrentUser, userDetails here has no initializer, so
     * getUserDetails() returns null unless the field is assigned.
     */
    public class UserProgress extends BaseModel {

        private TableUsers userDetails;

        public TableUsers getUserDetails() {
            return userDetails;
        }

    }

    /**
     * GetRunningCampDetails, UserLocation, SaveUserProfile, CrownPassDetails, UserRewards and
     * UpdateFaceBookProfile declare no members, so they carry only what BaseModel provides.
     */
    public class GetRunningCampDetails extends BaseModel {
    }

    /**
     * The only bean in this file not extending BaseModel; it is reached through
     * GetUserNextScreen.getCorporateLogin(), and its two flow values are int codes defaulting to
     * 0.
     */
    public class TableCorporateLogin {
        String corporateNo;
        int btnFlow;
        int phoneNoFlow;

        public int getPhoneNoFlow() {
            return phoneNoFlow;
        }

        public String getCorporateNo() {
            return corporateNo;
        }

        public int getBtnFlow() {
            return btnFlow;
        }


    }

    public class GetUserNextScreen extends BaseModel {

        /**
         * No initializer, so getCorporateLogin() returns null when no login data was assigned;
         * check it before reading the flow values.
         */
        TableCorporateLogin corporateLogin;
        int onBoardingTutorialVersion;

        public TableCorporateLogin getCorporateLogin() {
            return corporateLogin;
        }

        public int getOnBoardingTutorialVersion() {
            return onBoardingTutorialVersion;
        }

    }

    public class GetUserProfileState extends BaseModel {
        String noCampaignText;
        String campaignTitle;
        /**
         * Starts as a new TableUsers, so getUserDetails() is non-null by default even when that
         * object holds only its own defaults.
         */
        TableUsers userDetails = new TableUsers();

        public String getNoCampaignText() {
            return noCampaignText;
        }

        public String getCampaignTitle() {
            return campaignTitle;
        }

        public TableUsers getUserDetails() {
            return userDetails;
        }

    }

    /**
     * referralCrownsEarned is a String while referralEarning is an int; friends and referrals both
     * start as empty TableUsers lists, and showPopUpFB defaults to 0.
     */
    public class NaggingScreen extends BaseModel {

        String popUpImage;
        private String referralCrownsEarned;
        private int referralEarning;
        List<TableUsers> friends = new ArrayList<>();
        List<TableUsers> referrals = new ArrayList<>();
        int showPopUpFB;
        String popUpText;

        public String getPopUpImage() {
            return popUpImage;
        }

        public String getReferralCrownsEarned() {
            return referralCrownsEarned;
        }

        public int getReferralEarning() {
            return referralEarning;
        }

        public int getShowPopUpFB() {
            return showPopUpFB;
        }

        public String getPopUpText() {
            return popUpText;
        }

        public List<TableUsers> getFriends() {
            return friends;
        }

        public List<TableUsers> getReferrals() {
            return referrals;
        }
    }

    public class UserLocation extends BaseModel {
    }

    public class NotificationCount extends BaseModel {
        /**
         * liveIn is the only long here; the four counters are ints that read 0 when unset.
         */
        long liveIn;
        int rewardsCount;
        int lotteryCount;
        int inviteCount;
        int notificationCount;

        public long getLiveIn() {
            return liveIn;
        }

        public int getInviteCount() {
            return inviteCount;
        }

        public int getRewardsCount() {
            return rewardsCount;
        }

        public int getLotteryCount() {
            return lotteryCount;
        }

        public int getNotificationCount() {
            return notificationCount;
        }
    }

    public class SaveUserProfile extends BaseModel {
    }

    /**
     * isEdit and isUpdated are int flags rather than booleans, and data is kept as an unparsed
     * String.
     */
    public class GetAccountDetails extends BaseModel {
        String data;
        int isEdit;
        int isUpdated;
        String infoMessage;

        public String getInfoMessage() {
            return infoMessage;
        }

        public int getIsUpdated() {
            return isUpdated;
        }

        public int getIsEdit() {
            return isEdit;
        }

        public String getData() {
            return data;
        }
    }

    /**
     * Same shape as GetUserAccounts: one accounts list of TableUsers that starts empty.
     */
    public class GetAddAccountsList extends BaseModel {
        List<TableUsers> accounts = new ArrayList<>();

        public List<TableUsers> getAccounts() {
            return accounts;
        }
    }

    public class CrownPassDetails extends BaseModel {
    }

    public class GetUserAccounts extends BaseModel {
        List<TableUsers> accounts = new ArrayList<>();

        public List<TableUsers> getAccounts() {
            return accounts;
        }
    }

    public class GetFriendsContribution extends BaseModel {

        private int isNudge;
        private int totalTicketStuckEarnings;
        private int totalStuckEarnings;
        /**
         * smart_message and popup_message keep their underscore names in both field and getter.
         */
        private String smart_message;
        private String popup_message;

        /**
         * Replaces the list reference without copying: passing null makes getReferrals() return
         * null, and later changes to the caller's list show through getReferrals().
         */
        public void setReferrals(List<TableUsers> referrals) {
            this.referrals = referrals;
        }

        List<TableUsers> referrals = new ArrayList<>();

        public int getIsNudge() {
            return isNudge;
        }

        public int getTotalTicketStuckEarnings() {
            return totalTicketStuckEarnings;
        }

        public int getTotalStuckEarnings() {
            return totalStuckEarnings;
        }

        public String getSmart_message() {
            return smart_message;
        }

        public String getPopup_message() {
            return popup_message;
        }

        public List<TableUsers> getReferrals() {
            return referrals;
        }

    }

    public class FriendsVisitedOutlet extends BaseModel {
        List<TableUsers> friends = new ArrayList<>();

        public List<TableUsers> getFriends() {
            return friends;
        }

    }

    public class UserRewards extends BaseModel {
    }

    /**
     * userDetails is pre-initialized, and getUserDetails() and getCurrentUser() return that same
     * object, so changes made through either are seen by both.
     */
    public class CurrentUser extends BaseModel {
        TableUsers userDetails = new TableUsers();
        /**
         * showPopup, showPromoDialog, showFBA, showCallOtpBtn and showSmsOtpBtn are int flags that
         * read 0 when unset.
         */
        int showPopup;
        int showPromoDialog;
        int showFBA;
        int showCallOtpBtn;
        int showSmsOtpBtn;
        String popupMessage;

        public int getShowSmsOtpBtn() {
            return showSmsOtpBtn;
        }

        public int getShowCallOtpBtn() {
            return showCallOtpBtn;
        }

        public int getShowFBA() {
            return showFBA;
        }

        public int getShowPromoDialog() {
            return showPromoDialog;
        }

        public TableUsers getUserDetails() {
            return userDetails;
        }

        public int getShowPopup() {
            return showPopup;
        }

        public String getPopupMessage() {
            return popupMessage;
        }

        public TableUsers getCurrentUser() {
            return userDetails;
        }

    }

    /**
     * Both fields are public as well as having getters, so any code can replace the code or the
     * list, including with null.
     */
    public class AppInviteMessages extends BaseModel {
        public String userReferralCode;
        public List<TableAppInvites> getAppInviteMessages() {
            return appInviteMessages;
        }
        public String getUserReferralCode() {
            return userReferralCode;
        }
        public List<TableAppInvites> appInviteMessages= new ArrayList<>();
    }

    /**
     * Carries referral earnings, counts, the referral list and the same invite-message list shape
     * as AppInviteMessages; only userReferralCode and appInviteMessages are public.
     */
    public class ReferralData extends BaseModel {
        int showPopUp;
        String popUpText;
        int isShowScratchCard;
        String text;
        int myEarning;
        int referralEarning;
        int referralCount;
        List<TableUsers> referrals=new ArrayList<>();
        int voucherAmount;
        int referralTicketEarning;
        String referralCodeMessage;
        public String userReferralCode;

        public List<TableUsers> getReferrals() {
            return referrals;
        }

        public int getVoucherAmount() {
            return voucherAmount;
        }

        public int getReferralTicketEarning() {
            return referralTicketEarning;
        }

        public String getReferralCodeMessage() {
            return referralCodeMessage;
        }

        public String getUserReferralCode() {
            return userReferralCode;
        }

        public List<TableAppInvites> getAppInviteMessages() {
            return appInviteMessages;
        }
        /**
         * Declared after its getter, which Java allows; like referrals it starts empty, so
         * getAppInviteMessages() returns an empty list until reassigned.
         */
        public List<TableAppInvites> appInviteMessages= new ArrayList<>();

        public int getShowPopUp() {
            return showPopUp;
        }

        public String getPopUpText() {
            return popUpText;
        }

        public int getIsShowScratchCard() {
            return isShowScratchCard;
        }

        public String getText() {
            return text;
        }

        public int getMyEarning() {
            return myEarning;
        }

        public int getReferralEarning() {
            return referralEarning;
        }

        public int getReferralCount() {
            return referralCount;
        }


    }

    public class UpdateFaceBookProfile extends BaseModel{}
}
