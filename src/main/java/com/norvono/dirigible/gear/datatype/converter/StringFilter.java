package com.norvono.dirigible.gear.datatype.converter;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

public class StringFilter {

	/**	
	 *   Non Permitted Characters in File Name
	 */
	  public static final char[] FILECLEAN = new char[] {
		      '.',
		       File.separatorChar
		    };
	
	/**
	 * Replace Strings by Maps.
	 * @param replacedString       Replaced Strings.
	 * @param specialTokens        Maps of Replaced Tokens to Used Tokens.
	 */ 
	public static String replace(String replacedString, HashMap<String, String> specialTokens ) {
		// Null input or map returns the input unchanged; keys are applied one after another, so a
		// later key can match text inserted by an earlier one.
		if(replacedString==null || specialTokens==null){
			return replacedString;
		}
		Object[] keys = specialTokens.keySet().toArray();
		for(int i=0; i<keys.length; i++){
			String key = (String)keys[i];
			// Appending "" turns a null map value into the text "null".
			replacedString = replace(replacedString, key, specialTokens.get(key)+"");
		}
		return replacedString;
	}
	/**
	 * Replace all occurrences of a token.
	 * @param replacedString       Replaced Strings.
	 * @param replacedToken        Token to be replaced.
	 * @param usedToken            Token used instead.
	 */
	public static String replace(String replacedString, String replacedToken, String usedToken) {
		// A null source returns an empty string, not null.
		String resultStr = new String();
		if(replacedString==null){
			return resultStr;
		}
		if(replacedString.indexOf(replacedToken)<0){
			return replacedString;
		}
		// Scanning resumes after each inserted token, so a replacement containing the token is not
		// re-replaced.
		while(replacedString.indexOf(replacedToken)>=0){
			resultStr += replacedString.substring(0, replacedString.indexOf(replacedToken)) + usedToken;
			// When the match ends the string, the remainder is set empty to avoid substring past
			// the end.
			if(replacedString.indexOf(replacedToken)+replacedToken.length()<replacedString.length()){
				replacedString = replacedString.substring(replacedString.indexOf(replacedToken) + replacedToken.length());
			} else {
				replacedString = new String();
			}
		}
		resultStr += replacedString;
		return resultStr;
	}
	
	/** 
	 * Remove Strings.
	 * @param filteredString       Filtered Strings.
	 * @param specialTokens        Map whose keys are the Removed Strings.
	 */
	public static String filter(String filteredString, HashMap<String, String> specialTokens) {
		// Only the map keys are removed; the values are ignored.
		if(filteredString==null || specialTokens==null){
			return filteredString;
		}
		Object[] keys = specialTokens.keySet().toArray();
		for(int i=0; i<keys.length; i++){
			String key = (String)keys[i];
			filteredString = filter(filteredString, key);
		}
		return filteredString;
	}
	/**
	 * Remove Strings.
	 * @param filteredString       Filtered Strings.
	 * @param specialTokens        Removed Strings.
	 */
	public static String filter(String filteredString, Vector<String> specialTokens) {
		if(filteredString==null || specialTokens==null){
			return filteredString;
		}
		for(int i=0; i<specialTokens.size(); i++){
			// Appending "" makes a null element the literal text "null" to remove.
			filteredString = filter(filteredString, specialTokens.get(i)+"");
		}
		return filteredString;
	}
	/**
	 * Remove Strings.
	 * @param filteredString       Filtered Strings.
	 * @param specialTokens        Removed Strings.
	 */
	public static String filter(String filteredString, String[] specialTokens) {
		if(filteredString==null || specialTokens==null){
			return filteredString;
		}
		for(int i=0; i<specialTokens.length; i++){
			filteredString = filter(filteredString, specialTokens[i]);
		}
		return filteredString;
	}
	
	/**
	 * Remove Strings.
	 * @param filteredString       Filtered Strings.
	 * @param specialToken         Removed String.
	 */
	public static String filter(String filteredString, String specialToken) {
		// A null source returns an empty string, while the collection overloads return null for
		// null input.
		String resultStr = new String();
		if(filteredString==null){
			return resultStr;
		}
		if(filteredString.indexOf(specialToken)<0){
			return filteredString;
		}
		// Removal is one pass; pieces joined after a removal can form a new occurrence, e.g.
		// removing "ab" from "aabb" gives "ab".
		while(filteredString.indexOf(specialToken)>=0){
			resultStr += filteredString.substring(0, filteredString.indexOf(specialToken));
			if(filteredString.indexOf(specialToken)+specialToken.length()<filteredString.length()){
				filteredString = filteredString.substring(filteredString.indexOf(specialToken) + specialToken.length());
			} else {
				filteredString = new String();
			}
		}
		resultStr += filteredString;
		return resultStr;
	}
	
	/**
	 * Remove Characters
	 * @param cleanedString       Cleaning Strings.
	 * @param specialChars        Removed Characters.
	 * @param isHeader            IS Clean the head position of each single Strings?
	 */
	public static String clean(String cleanedString, char[] specialChars, boolean isHeader) {
		if(cleanedString == null || specialChars == null){
			return cleanedString;
		}
		// Leading characters are stripped only when isHeader is true; trailing ones always are.
		if(isHeader){
			for(int i=0; i<specialChars.length; i++){
				// Characters are checked in array order, so a leading character listed earlier
				// than one already stripped may remain, e.g. {'.','/'} on "/.x" leaves ".x".
				while(cleanedString.length()>0 && cleanedString.startsWith(String.valueOf(specialChars[i]))){
					cleanedString = cleanedString.substring(1);
				}
			}
		}
		for(int i=0; i<specialChars.length; i++){
		    // Same order rule applies at the end of the string.
		    while(cleanedString.length()>0 && cleanedString.endsWith(String.valueOf(specialChars[i]))){
		        cleanedString = cleanedString.substring(0, cleanedString.length()-1);
		    }
		}
		return cleanedString;
	}
}
