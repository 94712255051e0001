/*
 * Wraps a list of EflyerTimeModel entries that starts empty; setTimeModelList swaps the reference,
 * so null makes the getter return null.
 */
package raltevo.in.circlesettings.models;

import java.util.ArrayList;
import java.util.List;

public class CheckinEflyerModel extends BaseModel {
  List<EflyerTimeModel> timeModelList=new ArrayList<>();

    public List<EflyerTimeModel> getTimeModelList() {
        return timeModelList;
    }

    public void setTimeModelList(List<EflyerTimeModel> timeModelList) {
        this.timeModelList = timeModelList;
    }
}
