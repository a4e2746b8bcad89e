/*
 * calculateBonusCoins gives half the reward (100→50), doubles that for the extra offer (100→100),
 * and never gives less than 20 (10→20, not 5).
 */
package gamecore.common.base.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RewardCalculatorTest {

    @Test
    public void bonusIsHalfTheRewardWithAFloorAndDoubledForTheExtraOffer() {
        assertEquals(50, RewardCalculator.calculateBonusCoins(100, false));
        assertEquals(100, RewardCalculator.calculateBonusCoins(100, true));
        assertEquals(20, RewardCalculator.calculateBonusCoins(10, false));
    }
}
