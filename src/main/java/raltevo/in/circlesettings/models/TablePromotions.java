/*
 * Mutable bean for one promotion entry, the element type of both lists in
 * ApiPromotionModel.HomePromotions. Every field has a public getter and setter, and no setter
 * checks its argument, so null, negative or empty values are stored as given. The fields are also
 * package-private, so code in this package can set them without the setters. Related values are
 * held as independent fields that nothing here keeps consistent.
 */
package raltevo.in.circlesettings.models;

public class TablePromotions {
    /**
     * Separate from screenParams, which has its own getter and setter; neither is derived from the
     * other.
     */
    String screenParamsExtra;
    public String getScreenParamsExtra() {
        return screenParamsExtra;
    }
    public void setScreenParamsExtra(String screenParamsExtra) {
        this.screenParamsExtra = screenParamsExtra;
    }
    /**
     * impressionType is an int code and impressionUrl a String; nothing here links them or checks
     * the URL.
     */
    int impressionType;
    String impressionUrl;
    String type;
    String ad_id;
    int showFBA;
    /**
     * BannerType has a single constant, so any non-null value is raltevo.
     */
    BannerType banner_type;
    /**
     * showNBA, like showFBA, is an int flag defaulting to 0, whereas showButton is a String and
     * needs equals for comparison.
     */
    int showNBA;
    String source;

    /**
     * Stores the value as given; passing null returns banner_type to its default.
     */
    public void setBanner_type(BannerType banner_type) {
        this.banner_type = banner_type;
    }

    public void setImpressionType(int impressionType) {
        this.impressionType = impressionType;
    }

    public void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAd_id(String ad_id) {
        this.ad_id = ad_id;
    }

    public void setShowFBA(int showFBA) {
        this.showFBA = showFBA;
    }

    public void setShowNBA(int showNBA) {
        this.showNBA = showNBA;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setBannerTimer(int bannerTimer) {
        this.bannerTimer = bannerTimer;
    }

    /**
     * bannerFrequency is a long while bannerTimer is an int, so a value such as 3000000000 fits
     * the frequency but exceeds Integer.MAX_VALUE, 2147483647, for the timer.
     */
    public void setBannerFrequency(long bannerFrequency) {
        this.bannerFrequency = bannerFrequency;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setEndDatetime(String endDatetime) {
        this.endDatetime = endDatetime;
    }

    /**
     * validTill and endDatetime are set separately; updating one leaves the other unchanged, so
     * they can disagree.
     */
    public void setValidTill(long validTill) {
        this.validTill = validTill;
    }

    public void setBannerElementType(int bannerElementType) {
        this.bannerElementType = bannerElementType;
    }

    public int getBannerElementType() {
        return bannerElementType;
    }

    /**
     * Declared after some of their accessors, which Java allows; none of these fields has an
     * initializer, so their order has no effect.
     */
    int bannerElementType;
    long validTill;
    String endDatetime;
    int priority;
    int bannerTimer;
    long bannerFrequency;

    public long getValidTill() {
        return validTill;
    }

    public String getEndDatetime() {
        return endDatetime;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Overwrites timeLefttoDisplay; nothing in this class counts it down, so it changes only when
     * set again.
     */
    public void setTimeLefttoDisplay(long timeLefttoDisplay) {
        this.timeLefttoDisplay = timeLefttoDisplay;
    }

    /**
     * Held as a String rather than an image object, so any decoding happens outside this class.
     */
    String imageBitmap;

    public String getImageBitmap() {
        return imageBitmap;
    }

    public void setImageBitmap(String imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

    long timeLefttoDisplay;

    public long getTimeLefttoDisplay() {
        return timeLefttoDisplay;
    }

    public String getSource() {
        return source;
    }

    public int getBannerTimer() {
        return bannerTimer;
    }

    public long getBannerFrequency() {
        return bannerFrequency;
    }

    public int getShowFBA() {
        return showFBA;
    }

    public int getShowNBA() {
        return showNBA;
    }

    public String getType() {
        return type;
    }

    public String getAd_id() {
        return ad_id;
    }

    public int getImpressionType() {
        return impressionType;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public BannerType getBanner_type() {
        return banner_type;
    }

    /**
     * Leaves every field at its Java default: 0 for int and long fields, null for the Strings and
     * banner_type.
     */
    public TablePromotions() {
    }


    String fullScreenActionNextScreen;
    String fullScreenActionNextScreenAction;
    String fullScreenActionNextScreenActionIntent;
    String screenParams;
    int id;
    String name;
    String thumbnail;
    String image;
    String banner;
    String actionType;
    String actionContent;
    String buttonText;
    String showButton;
    String title;
    String description;

    public String getFullScreenActionNextScreen() {
        return fullScreenActionNextScreen;
    }

    public String getFullScreenActionNextScreenAction() {
        return fullScreenActionNextScreenAction;
    }

    public String getFullScreenActionNextScreenActionIntent() {
        return fullScreenActionNextScreenActionIntent;
    }

    public String getScreenParams() {
        return screenParams;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getImage() {
        return image;
    }

    public String getBanner() {
        return banner;
    }

    public String getActionType() {
        return actionType;
    }

    public String getActionContent() {
        return actionContent;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getShowButton() {
        return showButton;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setActionContent(String actionContent) {
        this.actionContent = actionContent;
    }

    public void setScreenParams(String screenParams) {
        this.screenParams = screenParams;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setShowButton(String showButton) {
        this.showButton = showButton;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFullScreenActionNextScreen(String fullScreenActionNextScreen) {
        this.fullScreenActionNextScreen = fullScreenActionNextScreen;
    }

    public void setFullScreenActionNextScreenAction(String fullScreenActionNextScreenAction) {
        this.fullScreenActionNextScreenAction = fullScreenActionNextScreenAction;
    }

    public void setFullScreenActionNextScreenActionIntent(String fullScreenActionNextScreenActionIntent) {
        this.fullScreenActionNextScreenActionIntent = fullScreenActionNextScreenActionIntent;
    }

    /**
     * valueOf on this enum accepts only the exact name of its single constant and throws
     * IllegalArgumentException for any other string.
     */
    public enum BannerType {
        raltevo;

    }
}
