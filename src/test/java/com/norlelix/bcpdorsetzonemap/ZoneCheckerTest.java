/*
 * Loads the shipped zones.txt through Robolectric's application and checks zoneAt at known places,
 * each row given as {expected zone, name, lat, lon}. Verwood, close to Bournemouth's longitude
 * north of BCP, must come out as Dorset, and Poole Bay, at sea off the BCP coast, as 0.
 */
package com.norlelix.bcpdorsetzonemap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZoneCheckerTest {

    /** Places on both sides of each council boundary and the coast, through the shipped asset. */
    @Test
    public void placesFallInTheirCouncilArea() throws Exception {
        ZoneChecker checker = new ZoneChecker(RuntimeEnvironment.getApplication());
        Object[][] places = {
            {1, "Bournemouth", 50.7192, -1.8808}, {1, "Poole", 50.7150, -1.9872},
            {1, "Christchurch", 50.7357, -1.7780}, {1, "Broadstone", 50.7586, -1.9936},
            {2, "Dorchester", 50.7154, -2.4367}, {2, "Weymouth", 50.6144, -2.4573},
            {2, "Bridport", 50.7336, -2.7584}, {2, "Shaftesbury", 51.0059, -2.1977},
            {2, "Sherborne", 50.9470, -2.5160}, {2, "Verwood", 50.8815, -1.8790},
            {2, "Swanage", 50.6085, -1.9587}, {2, "Blandford Forum", 50.8566, -2.1631},
            {0, "Salisbury", 51.0688, -1.7945}, {0, "Honiton", 50.7997, -3.1887},
            {0, "Lymington", 50.7584, -1.5443}, {0, "Exeter", 50.7184, -3.5339},
            {0, "Poole Bay", 50.6000, -1.8000},
        };
        for (Object[] p : places) {
            // The name is the failure message; p[0] and the int from zoneAt are both boxed as
            // Integer and compared with equals.
            assertEquals((String) p[1], p[0], checker.zoneAt((Double) p[2], (Double) p[3]));
        }
    }
}
