package com.t4l.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**        
*        
* This class performs a regex search for a needle in a haystack.  Searches are case-sensitive unless
* ignoreCase is true, in which case the regex is performed case-insensitively.
*/

public class StringSearch {
     /**
      * The cached pattern is static and shared by all callers; access to it is guarded by
      * the class lock.
      */
     static Pattern pattern=null;
     static String currentNeedle="";

     /**
      * Search the substrings of a haystack separated by a tokenizable seperator, case-sensitively.
      *@param needle The String used to search
      *@param haystack The String to be searched
      *@param seperator Tokenizable seperator to delimit substrings for searching
      *@return true if a token is found, false otherwise
      */
     public static boolean search( String needle, String haystack, String seperator )
      { return StringSearch.search( needle, haystack, seperator, false ); }

     /**
      *Searches each substring of the haystack for the needle.  If a match is found, the search ends.
      *@param needle The String used to search
      *@param haystack The String to be searched
      *@param seperator Tokenizable seperator to delimit substrings for searching
      *@param ignoreCase boolean value indicating whether the searches should ignore case
      *@return true if a token is found, false otherwise
      */
     public static boolean search( String needle, String haystack, String seperator, boolean ignoreCase )
     {
          // Tokens are searched one by one, so a match cannot cross a separator.
          java.util.StringTokenizer st = new java.util.StringTokenizer( haystack, seperator );
          boolean res;

          while( st.hasMoreTokens() )
          {
               res=search( needle, st.nextToken(), ignoreCase );
               if( res ) return true;
          }
          return false;
     }

     /**
     * Search the haystack for the needle.  If case-insensitivity is desired, the needle is given the
     * case-insensitive flag before search() is called.
     * @param needle The String used to search
     * @param haystack The String to be searched
     * @param ignoreCase True to search case-insensitively, false otherwise
     * @return true if a match is found, false otherwise
     */
     public static boolean search( String needle, String haystack, boolean ignoreCase )
     {
          if( ignoreCase )
          {
               // The needle is not lowercased, so classes such as "\S" keep their regex meaning.
               needle="(?iu)"+needle;
               haystack=haystack.toLowerCase();
          }
          return search( needle, haystack );
     }

    /**
     *@param needle String The String used to search
     *@param haystack String The String to be searched
     *@return true if a match is found, false otherwise
     */
     public static synchronized boolean search( String needle, String haystack )
     {
          // Create a new regex pattern unless the search string is the same as the previous run:
          if( pattern == null || !needle.equals( currentNeedle ) )
          {
               pattern = Pattern.compile( needle );

               currentNeedle = needle;
          }
          Matcher matcher = pattern.matcher( haystack );

          // find() matches anywhere in the haystack, not the whole string.
          return matcher.find();
     }
}
