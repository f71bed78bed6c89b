/*
 * Builds 22-digit numeric identifiers from a wrapping counter, a random number and the current
 * time. makeNewId delegates to getNewId, which reads the clock once. getNewId then concatenates
 * the counter, the random value and the time fields, each zero-padded to a fixed width. The
 * counter and random draws are synchronized methods, so concurrent callers each receive their own
 * counter value.
 */
package parsing.sql;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

public class GenerateID  {
    private GregorianCalendar theMoment,theNextMoment;
    
    private Random randGenerate;
    private boolean startDebug = false;
    /**
     * The counter starts at 36, so the first identifier begins with 0037.
     */
    private int compt=36;

    public GenerateID(Random randGenerate){
	this.randGenerate = randGenerate;
    }
    public String makeNewId() {
        return getNewId();
    }
    /* Generate a number representing the current moment with every field 
       padded with 0's at left
    */
    private  String getNewId() {
        String idString = null;

        // All time fields below are read from this single calendar, so they describe one
        // consistent moment.
        theMoment = new GregorianCalendar();
        /* get a random number with 4 digits */
        String nextRandom = new Integer(getNextRandom()).toString();
        String paddedNextRandom = padZero(nextRandom,4);

	/* get the next incremental number with 4 digits */
	String nextCompt = new Integer(getNextIncrement()).toString();
	String paddedNextCompt = padZero(nextCompt,4);

        int milli = theMoment.get(Calendar.MILLISECOND);
        if(milli == 1000)
            milli--;
        String millisecond = new Integer(milli).toString();
        String paddedMillisecond = padZero(millisecond, 3);

        String second = new Integer(theMoment.get(Calendar.SECOND)).toString();
        String paddedSecond = padZero(second, 2);
        
        String minute = new Integer(theMoment.get(Calendar.MINUTE)).toString();
        String paddedMinute = padZero(minute, 2);
        
        String hour_of_day =new Integer(theMoment.get(Calendar.HOUR_OF_DAY)).toString();        
        String paddedHour_of_day = padZero(hour_of_day, 2);
       
        String day_of_year = new Integer(theMoment.get(Calendar.DAY_OF_YEAR)).toString();
        String paddedDay_of_year = padZero(day_of_year,3);
        
        /* get last two digits of the current year */
        String year = new Integer(theMoment.get(Calendar.YEAR)).toString();
        // Keeps the characters from index 2 onward, so a four-digit year yields its last two
        // digits.
        String decade =  year.substring(2);
        String paddedDecade = padZero(decade,2);
        // The field order is counter (4), random (4), milliseconds (3), seconds, minutes, hour (2
        // each), day of year (3) and year (2). For example, counter 37 and random 512 give the
        // prefix 00370512.
        idString = new StringBuffer(paddedNextCompt).append(paddedNextRandom).
	    append(paddedMillisecond).append(paddedSecond).append(paddedMinute).append(paddedHour_of_day).
            append(paddedDay_of_year).append(paddedDecade).toString();

	return idString;
    }

    private synchronized int getNextIncrement() {
	/* increment the previous value, wrapping back to 0 after 9999 */
	compt=(compt+1)%10000;
	return compt;
    }
    
    private synchronized int getNextRandom() {
        int randomValue=0;

	boolean randIs0 = true, randIs100=true, randOutsideLimits = true;

	while (randOutsideLimits) {

	// nextDouble lies in [0,1), so the rounded product ranges from 0 to 10000. The loop redraws on
	// 0 or 10000, which keeps the result within 1..9999 so it fits in four digits.
	randomValue = (int)Math.round(randGenerate.nextDouble() * 10000);
	
	if (randomValue == 0) {
	    randIs0 = true;
	}
	else {
	    randIs0 = false;
	}

	if (randomValue == 10000) {
	    randIs100 = true;
	}
	else {
	    randIs100 = false;
	}
    
	if (randIs0 == true || randIs100 == true)
        {
	    randOutsideLimits = true;
	}
        else
        {
	    randOutsideLimits = false;
	}

	} // while

	return randomValue;
    }
    
    /**
     * Prepends zeros until the string reaches len; a longer string is returned unchanged. For
     * example, "7" with len 3 becomes "007".
     */
    private String padZero(String str,int len) {
    StringBuffer strbuff = new StringBuffer(str);
     int originalLength = str.length();
     
     if (originalLength >= len) {
        return str;
     } 
     else {
         for(;originalLength < len; originalLength++) {
            strbuff.insert(0,"0");
         }  
     }
     return strbuff.toString();
    }               

    /**
     * Demo that prints identifiers from a fixed-seed Random; the random part repeats across runs,
     * but the counter and time parts do not.
     */
    public static void main(String[] argv){
        GenerateID id = new GenerateID(new Random(9641));
        System.out.println(id.makeNewId() + " length="+id.makeNewId().length());
	for (int i =0;i<5;i++) {
            System.out.println(id.makeNewId());
	}
    }

}
