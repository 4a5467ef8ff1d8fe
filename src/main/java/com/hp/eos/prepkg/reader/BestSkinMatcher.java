/*
 * Picks the skin that best fits one device's screen by scoring every skin of an app and keeping
 * the highest. Width is scored in multiples of FACTOR_WIDTH, and height adds smaller multiples of
 * FACTOR_HEIGHT.
 */
package com.hp.eos.prepkg.reader;

import com.hp.eos.prepkg.reader.model.DeviceInfo;
import com.hp.eos.prepkg.reader.model.MobilityAppSkin;

import java.util.List;

public class BestSkinMatcher {

    private static final int FACTOR_WIDTH = 100000;
    private static final int FACTOR_HEIGHT = 1000;
    private static final int FACTOR_SMALLEST_WIDTH = FACTOR_WIDTH;

    private static final int SCORE_MATCH_INVALID = -2;
    private static final int SCORE_MATCH_NO = SCORE_MATCH_INVALID + 1;
    private static final int SCORE_MATCH_WORST = 1;
    private static final int SCORE_MATCH_POSSIBLE = 2;
    private static final int SCORE_MATCH_DEFAULT = SCORE_MATCH_POSSIBLE + SCORE_MATCH_WORST;
    private static final int SCORE_MATCH_BEST = SCORE_MATCH_DEFAULT + SCORE_MATCH_WORST;

    private DeviceInfo deviceInfo;

    public BestSkinMatcher(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public MobilityAppSkin match(List<MobilityAppSkin> skins) {
        MobilityAppSkin bestSkin = null;
        // This starting value is below every score tryMatch can return, so the first skin is taken
        // even when it scores SCORE_MATCH_INVALID. Null comes back only for an empty list, and on
        // a tie the earlier skin is kept.
        int max_score = -100;

        for (MobilityAppSkin skin : skins) {
            int score = tryMatch(this.deviceInfo.getWidth(), this.deviceInfo.getHeight(), skin.getSmallWidth(), skin.getWidth(), skin.getHeight());

            if (score > max_score) {
                bestSkin = skin;
                max_score = score;
            }
        }

        return bestSkin;
    }

    /**
     * Skins without a smallest width are scored by comparing width and height directly, and the
     * others by comparing their smallest width with the device's shorter side. Example: device
     * 720x1280 with skin 720x1280 gives 4*100000 + 4*1000 = 404000, while a skin with smallest
     * width 360 gives 300000 - 360 + 3000 = 302640.
     */
    private int tryMatch(short deviceWidth, short deviceHeight, short skinSmallestWidth, short skinWidth, short skinHeight) {
        int score = 0;

        if (skinSmallestWidth <= 0) {
            if (skinWidth <= 0) {
                return SCORE_MATCH_INVALID;
            }

            if (skinWidth < deviceWidth) {
                score += 3 * FACTOR_WIDTH;
            } else if (skinWidth == deviceWidth) {
                score += 4 * FACTOR_WIDTH;
            } else {
                score += FACTOR_WIDTH;
            }

            // A height of zero or less means the height is unspecified, so it earns the middle
            // score.
            if (skinHeight <= 0) {
                return score + SCORE_MATCH_POSSIBLE * FACTOR_HEIGHT;
            }

            // A skin shorter than the device falls through to the end and gets SCORE_MATCH_DEFAULT
            // for height.
            if (skinHeight >= deviceHeight) {
                if (skinHeight == deviceHeight) {
                    return score + SCORE_MATCH_BEST * FACTOR_HEIGHT;
                }

                return score + SCORE_MATCH_WORST * FACTOR_HEIGHT;
            }
        } else {
            // Compares against the shorter screen side, so the device's orientation does not
            // change the result.
            if (deviceWidth >= deviceHeight) {
                deviceWidth = deviceHeight;
            }

            if (skinSmallestWidth < deviceWidth) {
                // A smaller width closer to the device loses less, so among skins narrower than
                // the screen the widest wins.
                score +=  3 * FACTOR_WIDTH - (deviceWidth - skinSmallestWidth);
            } else if (skinSmallestWidth == deviceWidth) {
                score += 4 * FACTOR_WIDTH;
            } else {
                // A skin that needs a wider screen than the device has is rejected with -1.
                return SCORE_MATCH_NO;
            }
        }

        score += SCORE_MATCH_DEFAULT * FACTOR_HEIGHT;

        return score;
    }
}
