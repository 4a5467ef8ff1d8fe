/*
 * Immutable measurement that is a plain number, a percentage of a parent size, "auto", or the
 * shared NULL sentinel. pnumWithObject parses numbers and strings into these forms. getValue
 * resolves one to a concrete float, given the parent size and a fallback for automatic sizing.
 * toString produces text in the same forms the parser accepts.
 */
package com.hp.eos.android.model;

import java.io.Serializable;

import org.apache.commons.lang.math.NumberUtils;

public class PNum implements Serializable{
    
    private static final long serialVersionUID = 1L;
    
    /**
     * NULL is identified by reference, not by content. A separately built PNum with NaN is not
     * NULL for isNull, even though its fields are equal.
     */
    public static final PNum NULL = new PNum(Float.NaN, false, false);
    public static final PNum ZERO = new PNum(0, false, false);

    public final float value;
    public final boolean percentage;
    public final boolean auto;

    public boolean isNull(){
        return this == NULL;
    }


    public boolean isPercentage(){
        return percentage;
    }

    public boolean isNotPercentage(){
        return !percentage;
    }

    public boolean isAuto(){
        return auto;
    }


    public boolean isFixedValue(){
        return isNotNull() && !percentage;
    }

    public float getValue(float parentValue){
        return getValue(parentValue, Float.NaN);
    }

    /**
     * Resolution order: NULL gives autoValue; a percentage scales the parent; otherwise NaN (as in
     * "auto") gives autoValue and any other value is returned unchanged. For example, 25% of a
     * parent of 200 gives 50, and 12 gives 12 whatever the parent. A percentage ignores autoValue,
     * so a NaN parent yields NaN.
     */
    public float getValue(float parentValue, float autoValue){
        if(isNull()){
            return autoValue;
        }
        if(percentage){
            return (value * parentValue / 100);
        }else{
            return Float.isNaN(value) ? autoValue : value;
        }
    }

    public static PNum pnumWithObject(Object value){
        return pnumWithObject(value, NULL);
    }

    /**
     * Numbers become fixed values. For strings, "auto" becomes an auto value with NaN, a trailing
     * "%" is stripped and the rest parsed as a percentage ("25%" gives 25 percent), "none" returns
     * NULL, and anything else is parsed as a fixed value. NumberUtils.toFloat yields 0 for text it
     * cannot parse, so "abc" becomes 0. null or any other type returns nullValue.
     */
    public static PNum pnumWithObject(Object value, PNum nullValue){
        PNum ret;
        if(value instanceof Number){
            ret = new PNum( ((Number)value).floatValue(), false, false);
        }else if(value instanceof String){
            String text = (String)value;
            if(text.equals("auto")){
                ret = new PNum(Float.NaN, false, true);
            }else if(text.endsWith("%")){
                text = text.substring(0, text.length() -1 );
                ret = new PNum(NumberUtils.toFloat(text), true, false);
            }else if(text.equals("none")){
                ret = NULL;
            }else {
                ret = new PNum(NumberUtils.toFloat(text), false, false);
            }
        }else{
            ret = nullValue;
        }
        return ret;
    }

    public static PNum pnumWith(float v, boolean percent){
        return new PNum(v, percent, false);
    }

    protected PNum(float value, boolean percentage, boolean auto) {
        super();
        this.value = value;
        this.percentage = percentage;
        this.auto = auto;
    }

    /**
     * The NULL check comes first, so the sentinel prints "none" even though its value is NaN. 50
     * percent prints as "50.0%".
     */
    @Override
    public String toString() {
        if(this == NULL){
            return "none";
        }
        if(this.auto){
            return "auto";
        }else if(percentage){
            return String.valueOf(value) + "%";
        }else{
            return String.valueOf(value);
        }
    }

    public boolean isNotNull() {
        return !isNull();
    }

    public boolean isNotFixedValue() {
        return !isFixedValue();
    }

}
