/*
 * Bean for one invite message: id, appType, type and message, readable through getters, with no
 * setters.
 */
package raltevo.in.circlesettings.models;

public class TableAppInvites {
    String appType;
    String type;
    String message;

    public int getId() {
        return id;
    }

    public String getAppType() {
        return appType;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    int id;


}
