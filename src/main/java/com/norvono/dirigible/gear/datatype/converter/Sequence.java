/*
 * Fits a code string to a fixed length, padding short strings with zeros and keeping only the last
 * characters of long ones.
 */
package com.norvono.dirigible.gear.datatype.converter;

/**
 * Adjust String Length for Code
 *
 */
public class Sequence {
	public static String ParseCode(String sequence, int strLength, boolean isDesc){
		int lengthMargin = (strLength-sequence.getBytes().length);
		if(sequence.length()<strLength){
			for(int i=0; i<lengthMargin; i++){
				if(isDesc){
					sequence += "0";
				} else {
					// "42" becomes "00042" at length 5, or "42000" when isDesc is true.
					sequence = "0"+sequence;
				}
			}
		} else {
			sequence  = sequence.substring(sequence.length()-(strLength));
		}
		return sequence;
	}
}
