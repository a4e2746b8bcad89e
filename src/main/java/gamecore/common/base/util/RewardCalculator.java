/*
 * Works out the rewarded-video bonus for a finished puzzle from that puzzle's own coin reward.
 */
package gamecore.common.base.util;

public class RewardCalculator {
    private static final int MIN_BONUS_COINS = 20;

    /**
     * The coins a rewarded video adds to a completed puzzle: half the puzzle's own reward, at
     * least MIN_BONUS_COINS, and twice that for the extra offer.
     */
    public static int calculateBonusCoins(int coins, boolean extraIncentive) {
        // The halving is integer division: 30 coins gives max(15, 20) = 20, or 40 with the extra
        // offer.
        int bonus = Math.max(coins / 2, MIN_BONUS_COINS);
        return extraIncentive ? bonus * 2 : bonus;
    }
}
