/*
 * Holds home-screen promotion data with getters only: a slide interval plus two lists of
 * TablePromotions, and no setters are defined.
 */
package raltevo.in.circlesettings.models;

import java.util.ArrayList;
import java.util.List;

public class ApiPromotionModel {
    public class HomePromotions extends BaseModel {
        int promotionsSlideInterval;
        /**
         * Both lists start empty, so an unset list reads as empty, not null.
         */
        List<TablePromotions> promotions = new ArrayList<>();
        List<TablePromotions> eFlyers = new ArrayList<>();

        public List<TablePromotions> geteFlyers() {
            return eFlyers;
        }

        public int getPromotionsSlideInterval() {
            return promotionsSlideInterval;
        }

        public List<TablePromotions> getPromotions() {
            return promotions;
        }

    }
}
