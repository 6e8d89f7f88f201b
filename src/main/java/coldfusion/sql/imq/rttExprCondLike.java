package coldfusion.sql.imq;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements `[NOT] LIKE` by translating the SQL pattern to an anchored Java regex, with a
 * configurable escape character.
 */
class rttExprCondLike extends rttExprCond {
   rttExprString left;
   rttExprString right;
   boolean notLike;

   private static String pattern = null;
   private static Pattern jregPattern = null;
   private char escapeChar;


 rttExprCondLike(rttExprString LeftExpr, rttExprString RightExpr,boolean NotLike,
  char escape) {
   left = LeftExpr;
   right = RightExpr;
   notLike = NotLike;
   escapeChar = escape;
 }

	//converts sql like pattern to java regular expression pattern
	/*Pattern rules & meaning of characters in sql like predicate
    1) % matches zero or more characters
    2) _ matches a single character
    3) all other characters match the same characters
    4) escape character followed by escape character (where escape character is \), \, matches only character \
    5) escape character (where escape character is \) followed by %, matches only character %.
    6) escape character followed by _, matches only character _.
    8) [exp] - where exp is a single character - matches a single instance of the character.
    9) [exp] - where exp is a range of characters - matches a single instance of any one character in the range.
    10) [exp] - where exp is a group of individual characters, a range of characters, or a combination of the two - matches a single instance of any one character from the group of individual characters, a range of individual characters, or a combination of the two.
    11) [^exp] - where exp is a single character - matches any character except the character exp. The literal words NOT or ^exp must be used such that the characters ^ and NOT are not treated as literal characters, but rather are treated as meta characters
  */


  //Chars inside '[]' expr are not parse to find %, _ chars
  private String translateSqlPattern(String patternStr)
			throws imqException
  {
	  StringBuilder newPattern = new StringBuilder(200);
	  boolean insideParen = false;
	  for(int i = 0; i < patternStr.length(); i++){

		  // The escape character may precede only `%`, `_` or itself. Anything else, including an
		  // escape at the end of the pattern, throws `ImqInvalidEscapeSequenceException`.
		  if(patternStr.charAt(i) == escapeChar){
			  if (((i+1) < patternStr.length()) && (patternStr.charAt(i+1) == '%'
					  || patternStr.charAt(i+1) == '_' || patternStr.charAt(i+1) == escapeChar)) {
				  // The next character can only be a backslash when the escape character is itself
				  // a backslash. It must be doubled to stay a literal in the regex.
				  if (patternStr.charAt(i+1) == '\\'){
					  newPattern.append(escapeChar); //for escaping backslash in regex
				  }
				  // The escaped character is emitted once and skipped. For example, with escape
				  // `\`, the pattern `a\%b` becomes the regex `a%b` and matches only `"a%b"`.
				  newPattern.append(patternStr.charAt(i+1));
				  i++;
			   }
			  else {
				 throw new imqException(new ImqInvalidEscapeSequenceException(escapeChar));
			  }
		  }
		  else {
			  switch (patternStr.charAt(i)) {
			  case '\'': // a doubled quote matches one quote, a single quote is dropped
				  if (((i + 1) < patternStr.length()) && patternStr.charAt(i + 1) == '\'') {
					  newPattern.append('\'');
					  i++;
				  }
				  break;
			  case '.':
			  case '\\':
			  case '+':
			  case '*':
			  case '?':
			  case '{':
			  case '}':
			  case '(':
			  case ')':
			  case '$':
			  case '|':

				  // Regex metacharacters with no `LIKE` meaning are backslash-escaped so they
				  // match literally. `[`, `]` and `^` are left unescaped so bracket classes keep
				  // working.
				  newPattern.append('\\');
				  newPattern.append(patternStr.charAt(i));
			     break;
			  case '[':
				  if (((i + 1) < patternStr.length()) && patternStr.charAt(i + 1) == ']') {
					  // empty brackets become the class [0]
					  newPattern.append('[');
					  newPattern.append(0);
					  newPattern.append(']');
					  i++;
				  } else {
					  // While inside brackets, `%` and `_` are copied as ordinary class members
					  // rather than expanded.
					  insideParen = true;
					  newPattern.append(patternStr.charAt(i));
				  }
				  break;
			  case ']':
				  insideParen = false;
				  newPattern.append(patternStr.charAt(i));
				  break;
			  case '%':
				  if (insideParen)
				     newPattern.append(patternStr.charAt(i));
				  else
				     newPattern.append("[\\S\\s]*"); //matches all chars(space or not)
				  break;
	          case '_':
					if (insideParen)
				       newPattern.append(patternStr.charAt(i));
				    else
					   newPattern.append("[\\S\\s]"); //matches all chars(space or not)
					break;
              default:
				  newPattern.append(patternStr.charAt(i));
				  break;
			   }
		  }
	}
		return newPattern.toString();
  }

  @Override
  void validate(TableList tableList) throws imqException {

		  try {
			  left.validate(tableList);
		  }
		  catch (imqException le) {
			   // The side is appended to the message so the caller can tell which operand failed.
			   throw new imqException(le.getMessage() +
						   "on the left of the LIKE condition");
		  }

		  try {
			  right.validate(tableList);
		  }
		  catch (imqException re) {
			   throw new imqException(re.getMessage() +
						   "on the right of the LIKE condition");
		  }
	  }

  @Override
  void validateHaving(rttSelectExprSpec selectSpec) throws imqException {
		  left.validateHaving(selectSpec);
		  right.validateHaving(selectSpec);
	  }

  private boolean evaluateLikeCondition(String leftStr, String rightStr) throws imqException {
     // Either side being null yields `false` here. Any `NOT LIKE` inversion is applied afterwards
     // by the callers.
     if (leftStr == null || rightStr == null) //SQL92 spec
       return false;

    Object processedResult =  right.getProcessedResult();
    // A right side that is a column reference is compared by plain string equality, with no
    // wildcard translation.
    if ( right.isColumnReference()) {
        return leftStr.equals(rightStr);
    }
    else {
      Pattern jregPattern;
      // The compiled `Pattern` is cached on the right expression and reused for every later row.
      // This relies on a non-column right side yielding the same text each time.
      if (processedResult instanceof Pattern) {
			   jregPattern = (Pattern) processedResult;
		} else {
			  try {
				    String pattern = translateSqlPattern(rightStr);
				    jregPattern = Pattern.compile(pattern);
					  right.setProcessedResult(jregPattern);
			  }
			  catch (imqException e) {
				  // An invalid escape sequence surfaces from here as an unchecked
				  // `RuntimeException` wrapping the `imqException`.
				  throw new RuntimeException(e);
			  }
		}
       if (leftStr != null) {
         Matcher matcher = jregPattern.matcher(leftStr);
         // `matches()` requires the whole string to match, as `LIKE` does, so `a%` does not match
         // `"ba"`.
         return matcher.matches();
	  } else
		  return false;
    }
  }
  @Override
  void evaluate(TableListIterator tblListIter) throws imqException {
    left.evaluate(tblListIter);
		  right.evaluate(tblListIter);
		   String leftStr = (String) left.getResult();
		   String rightStr = (String) right.getResult();

       result = evaluateLikeCondition(leftStr,rightStr);
		  if (notLike)
			  result = !result;
  }
  @Override
  Boolean evaluate(RowResolvable row) throws imqException {
     String leftStr = (String) left.evaluate(row);
     String rightStr = (String) right.evaluate(row);
     boolean result = evaluateLikeCondition(leftStr,rightStr);
		  return notLike ? !result : result;
  }

  @Override
  boolean optimize(QueryJoinPlan qjp, rttExprCond parentCond) {
     return true;
  }

}
