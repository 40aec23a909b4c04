/*
 * Holds a money amount as a whole number of rials, with a display unit: rial, toman (10 rials) or
 * hezar toman (10000 rials). Text input may use '/' as the decimal separator. Input is rounded to
 * what whole rials can hold and then scaled. getAmount converts back and inserts digit groups.
 * Arithmetic returns new Price objects in the static theUnit, and comparison uses the rial count
 * alone.
 */
package ir.pritevel.hesabdarplus;

import android.content.Context;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class Price implements Serializable , Comparable<Price>{

    private static final long serialVersionUID = -8840280040524123617L;
    /**
     * Always whole rials, whatever currentUnit is; display and parsing convert on the fly.
     */
    private long rialAmount;
    private int currentUnit;
    public final static int rial=1;
    public final static int toman=2;
    public final static int hezar_toman=3;
    /**
     * Unit shared by the whole process; add, subtract, multiply and getPositive give their results
     * this unit, not the operands' unit.
     */
    public static int theUnit;
    /**
     * The amount is stored as rials unchanged; unit only sets how getAmount shows it.
     */
    public Price(long amount,int unit){
        currentUnit = unit;
        rialAmount = amount;
    }
    public Price(double amount,int unit){
        currentUnit = unit;
        setRial(amount, unit);
    }
    /**
     * new BigDecimal(double) keeps the exact binary value, so 12.35 toman is really 12.34999… and
     * rounds to 12.3, giving 123 rials; an unknown unit leaves rialAmount untouched.
     */
    private void setRial(double value , int unit){
        BigDecimal num = new BigDecimal(value);
        if ( unit == rial ) {
            rialAmount = num.setScale(0, RoundingMode.DOWN).longValue();
        } else if ( unit == toman ) {
            // we can not save half rial. So we use 1 precision for toman value ...
            num = num.setScale(1, RoundingMode.HALF_EVEN);
            BigDecimal rial_to_toman = new BigDecimal(10.0);
            rialAmount = num.multiply(rial_to_toman).longValue();
        } else if ( unit == hezar_toman ) {
            num = num.setScale(3, RoundingMode.DOWN);
            BigDecimal rial_to_hezar_toman = new BigDecimal(10000.0);
            rialAmount = num.multiply(rial_to_hezar_toman).longValue();
        }
    }
    public long getRial(){
        return rialAmount;
    }
    public void setRial(long amount){
        rialAmount = amount;
    }
    public boolean isZero(){
        return rialAmount==0;
    }
    public boolean isNegative(){
        return rialAmount<0;
    }
    public Price getPositive(){
        Price p = new Price(Math.abs(getRial()),Price.theUnit);
        return p;
    }
    /**
     * "12/35" in toman becomes 12.35, rounds half-even to 12.4 and gives 124 rials; "1/2345" in
     * hezar toman is cut to 1.234, giving 12340 rials. Text that is not a number throws
     * NumberFormatException.
     */
    public void setAmount(String amount,int unit){
        if ( amount == null ) amount = "0";
        amount = amount.replace('/', '.');
        BigDecimal num = new BigDecimal(amount);
        if ( unit == rial ) {
            rialAmount = num.setScale(0, RoundingMode.DOWN).longValue();
        } else if ( unit == toman ) {
            // we can not save half rial. So we use 1 precision for toman value ...
            num = num.setScale(1, RoundingMode.HALF_EVEN);
            BigDecimal rial_to_toman = new BigDecimal(10.0);
            rialAmount = num.multiply(rial_to_toman).longValue();
        } else if ( unit == hezar_toman ) {
            num = num.setScale(3, RoundingMode.DOWN);
            BigDecimal rial_to_hezar_toman = new BigDecimal(10000.0);
            rialAmount = num.multiply(rial_to_hezar_toman).longValue();
        }

    }
    /**
     * Same conversion as above, but in the stored currentUnit; a null amount throws here.
     */
    public void setAmount(String amount){
        amount = amount.replace('/', '.');
        BigDecimal num = new BigDecimal(amount);
        if ( currentUnit == rial ) {
            rialAmount = num.setScale(0, RoundingMode.DOWN).longValue();
        } else if ( currentUnit == toman ) {
            // we can not save half rial. So we use 1 precision for toman value ...
            num = num.setScale(1, RoundingMode.HALF_EVEN);
            BigDecimal rial_to_toman = new BigDecimal(10.0);
            rialAmount = num.multiply(rial_to_toman).longValue();
        } else if ( currentUnit == hezar_toman ) {
            num = num.setScale(3, RoundingMode.DOWN);
            BigDecimal rial_to_hezar_toman = new BigDecimal(10000.0);
            rialAmount = num.multiply(rial_to_hezar_toman).longValue();
        }
    }
    public String getTrimAmount(){
        String amount = getAmount().replace(" ","");
        return amount.trim();
    }
    /**
     * Converts rials back to the display unit, writes '/' as the decimal mark and groups digits:
     * 123 rials in toman give "12/3", and 120 give "12/0".
     */
    public String getAmount(){
        String value = String.valueOf(rialAmount);
        String out = "";
        if ( currentUnit == rial ) {
            out = groupDigits(value);
        } else if ( currentUnit == toman ) {
            BigDecimal tomanValue = new BigDecimal(rialAmount);
            BigDecimal rial_to_toman = new BigDecimal(10.0);
            // Dividing by 10 or 10000 always ends in a finite decimal, so this exact divide does
            // not throw.
            tomanValue = tomanValue.divide(rial_to_toman);
            tomanValue.setScale(1, RoundingMode.HALF_EVEN);
            out = String.valueOf(tomanValue).replace('.', '/');
            if ( ! out.contains("/") ) {
                out += "/0";// 0 display as 0/0
            }
            out = groupDigits(out);

        } else if ( currentUnit == hezar_toman ) {
            BigDecimal tomanValue = new BigDecimal(rialAmount);
            BigDecimal rial_to_hezar_toman = new BigDecimal(10000.0);
            tomanValue = tomanValue.divide(rial_to_hezar_toman);
            tomanValue.setScale(4, RoundingMode.HALF_EVEN);
            out = String.valueOf(tomanValue).replace('.', '/');
            // Pads hezar toman to at least three decimals: 12000 rials give 1.2, shown as "1/200".
            if ( ! out.contains("/") ) {
                out += "/000";// 0 display as 0/000
            } else {
                int length = out.length();
                int pos = out.indexOf("/");
                if ( length - pos == 2 ) {
                    out+= "00";
                } else if ( length - pos == 3 ) {
                    out+= "0";
                }

            }
            out = groupDigits(out);
        }
        return out;
    }
    /*
    * Inserts group separators into the integer part of the amount.
    * @param value : the amount as text
    * */
    public String groupDigits(String value) {
        int decimalPos = -1;
        boolean minus = false;
        if ( value.startsWith("-") ) {
            value = value.substring(1);
            minus = true;
        }
        if ( value.contains("/") ) {
            decimalPos = value.indexOf("/");
        } else if ( value.contains(".") ) {
            decimalPos = value.indexOf(".");
        }
        int integers = decimalPos != -1 ?  decimalPos : value.length();
        int separators = integers / 3;
        int pos = integers%3;
        if ( pos == 0 ) {
            pos = 3;
            separators--;
        }
        // "1234567/0" has 7 integer digits, so the first separator goes after 1 and the second
        // after 4, giving "1, 234, 567/0"; an exact multiple of three like "123456" starts at 3
        // and gives "123, 456".
        for ( int i=0; i<separators; i++ ) {
            value = value.substring(0, pos) +
                    ", "  +
                    value.substring(pos, value.length());
            // Steps past three digits plus the two characters of ", " just inserted.
            pos += 3;
            pos +=1;
            pos +=1;
        }
        return minus ? "-" +value : value;
    }
    public String getUnit(Context context){
        // Units 1..3 map to entries 0..2 of the money_units array.
        String[] units = Locale.getStringArray(context, R.array.money_units);
        return units[currentUnit-1];
    }
    public static String getGlobalUnit(Context context){
        String[] units = Locale.getStringArray(context, R.array.money_units);
        return units[theUnit-1];
    }
    public Price _add(Price amount){
        Price p = new Price(getRial()+amount.getRial(),Price.theUnit);
        return p;
    }
    public Price add(Price amount){
        Price p = new Price(getRial()+amount.getRial(),Price.theUnit);
        return p;
    }
    public Price subtract(Price amount){
        Price p = new Price(getRial()-amount.getRial(),Price.theUnit);
        return p;
    }
    public Price multiply(float amount){
        // The float product is cast to long, dropping any fraction toward zero.
        Price p = new Price((long) (getRial()*amount),Price.theUnit);
        return p;
    }
    public int getPercent(Price amount){
        // A zero divisor gives float infinity or NaN, not an exception, and the int cast turns
        // these into Integer.MAX_VALUE, Integer.MIN_VALUE or 0.
        float percent = (((float)getRial()/amount.getRial())*100);
        return (int)percent;
    }
    public float getFractionalPercent(Price amount){
        float percent = (((float)getRial()/amount.getRial())*100);
        BigDecimal num = new BigDecimal(percent);
        // Rounds up to one decimal, so 33.33 becomes 33.4; a zero divisor makes the BigDecimal
        // constructor throw NumberFormatException.
        num = num.setScale(1, RoundingMode.CEILING);
        return num.floatValue();
    }
    /**
     * Compares rial counts only, so equal amounts shown in different units are equal.
     */
    public boolean equals(Price amount){
        return getRial()==amount.getRial();
    }
    @Override
    public int compareTo(Price another) {
        return getRial() > another.getRial() ? 1 : (getRial()<another.getRial() ? -1 : 0);
    }
}
