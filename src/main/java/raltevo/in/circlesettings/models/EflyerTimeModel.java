package raltevo.in.circlesettings.models;

/**
 * One entry of CheckinEflyerModel's list: the id an e-flyer was shown for, and the time in
 * milliseconds until which it is not shown again.
 */
public class EflyerTimeModel {
    String id;
    long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
