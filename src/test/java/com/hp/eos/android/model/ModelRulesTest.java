/*
 * Checks under Robolectric three things: how data parsed by ModelDataFactory merges into a
 * UIModel, how PNum reads lengths, and how ColorUtils reads colours. Each merge case uses a fresh
 * BusyModel and compares the four margins as one string in top, right, bottom, left order, so the
 * output also shows how unset ("none") and automatic ("auto") sides print.
 */
package com.hp.eos.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.utils.ColorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules every widget's model rests on: box shorthands, lengths (PNum) and colours. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Returns the same model so that merges can be chained, as the no-match case below does.
     */
    private static UIModel merge(UIModel model, String json) {
        model.mergeFromModelData(ModelDataFactory.parse(json));
        return model;
    }

    private static String margins(UIModel m) {
        return m.marginTop + " " + m.marginRight + " " + m.marginBottom + " " + m.marginLeft;
    }

    @Test
    public void marginAndPaddingShorthandsFillMissingSidesCssStyle() {
        // One value fills all four sides, two give vertical then horizontal, and three give top,
        // horizontal, bottom, as in CSS.
        assertEquals("10.0 10.0 10.0 10.0", margins(merge(new BusyModel(), "{margin:10}")));
        assertEquals("1.0 2.0 3.0 4.0", margins(merge(new BusyModel(), "{margin:'1 2 3 4'}")));
        assertEquals("8.0 4.0% 8.0 4.0%", margins(merge(new BusyModel(), "{margin:'8 4%'}")));
        // auto and negative decimals are kept per side: 'auto -1.5 2' puts -1.5 on both right and
        // left.
        assertEquals("auto -1.5 2.0 -1.5", margins(merge(new BusyModel(), "{margin:'auto -1.5 2'}")));
        UIModel p = merge(new BusyModel(), "{padding:'1 2 3'}");
        assertEquals("1.0 2.0 3.0 2.0", p.paddingTop + " " + p.paddingRight + " " + p.paddingBottom + " " + p.paddingLeft);
        // a side's own key beats the shorthand, and x/y only fill sides nothing set
        assertEquals("7.0 5.0 5.0 5.0", margins(merge(new BusyModel(), "{margin:5, marginTop:7, x:3}")));
        // x sets the left margin and y the top one; sides set by neither stay none.
        assertEquals("9.0 none none 3.0", margins(merge(new BusyModel(), "{x:3, y:9}")));
        // a shorthand that does not match leaves every side as it was
        assertEquals("4.0 4.0 4.0 4.0", margins(merge(merge(new BusyModel(), "{margin:4}"), "{margin:'10px'}")));
    }

    @Test
    public void pnumReadsNumbersPercentAutoAndNone() {
        // A plain number ignores the reference size of 300.
        assertEquals(12f, PNum.pnumWithObject(12).getValue(300), 0);
        PNum half = PNum.pnumWithObject("50%");
        assertTrue(half.isPercentage());
        // 50% of the reference size 300 is 150.
        assertEquals(150f, half.getValue(300), 0);
        assertTrue(PNum.pnumWithObject("auto").isAuto());
        // An auto value takes the second argument of getValue, 7 here, as its result, and so does
        // NULL below.
        assertEquals(7f, PNum.pnumWithObject("auto").getValue(300, 7), 0);
        assertSame(PNum.NULL, PNum.pnumWithObject("none"));
        assertEquals(7f, PNum.NULL.getValue(300, 7), 0);
        // text that is no number reads as 0; a value of another type gives the fallback
        assertEquals("0.0", PNum.pnumWithObject("10px").toString());
        assertSame(PNum.ZERO, PNum.pnumWithObject(Boolean.TRUE, PNum.ZERO));
        assertSame(PNum.NULL, PNum.pnumWithObject(null));
    }

    @Test
    public void coloursParseHexAndDecimalAndFallBackOnAnythingElse() {
        // Eight hex digits are read as ARGB, with alpha first.
        assertEquals(0x80FF0000, ColorUtils.getColorFromObject("#80FF0000", 0));
        // numbers, as text, Lua doubles or ints, are forced opaque
        assertEquals(0xFF0000FF, ColorUtils.getColorFromObject(" 255 ", 0));
        assertEquals(0xFF0000FF, ColorUtils.getColorFromObject(255.0, 0));
        // 0x80112233 loses its 0x80 alpha and becomes opaque.
        assertEquals(0xFF112233, ColorUtils.getColorFromObject(0x80112233, 0));
        // The three-digit shorthand is not accepted, so the default 1 comes back.
        assertEquals(1, ColorUtils.getColorFromObject("#F00", 1));
        assertEquals(1, ColorUtils.getColorFromObject("", 1));
        assertEquals(1, ColorUtils.getColorFromObject(null, 1));
        // an alpha given beside the colour replaces its own, clamped to 0..1; NaN keeps it
        assertEquals(0x80FF0000, ColorUtils.getColorFromObject("#FF0000", 0.5f, 0));
        // 1.5 is clamped to 1, so the colour's 00 alpha becomes FF.
        assertEquals(0xFFFF0000, ColorUtils.getColorFromObject("#00FF0000", 1.5f, 0));
        // -1 is clamped to 0, which makes the colour fully transparent.
        assertEquals(0x00FF0000, ColorUtils.getColorFromObject("#FF0000", -1f, 0));
        // DEFAULT_ALPHA leaves the colour's own 0x80 alpha in place.
        assertEquals(0x80FF0000, ColorUtils.getColorFromObject("#80FF0000", ColorUtils.DEFAULT_ALPHA, 0));
    }
}
