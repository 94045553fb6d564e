/*
 * Holds the rules for one field value and checks them in one validate call: set the rules first,
 * then call validate. Null is checked first, then length bounds for a String or value bounds for
 * an Integer, then the regular expression and exact-match rules, which only apply to Strings. The
 * first rule that fails reports one message to the callback and returns false. If every rule
 * passes, onValidationSuccess is called once and true is returned.
 */
package com.beldenia.admsipphone;

public class Validator {
    public Validator(Object forObject, String fieldName) {
        this.forObject = forObject;
        this.fieldName = fieldName;
    }

    /**
     * Both bounds are inclusive: with between(4, 8), lengths or values 4 through 8 pass, while 3
     * or 9 fail.
     */
    public void between(int min, int max) {
        this.max = max;
        this.min = min;
        this.hasMax = true;
        this.hasMin = true;
    }

    public void lessThan(int max) {
        this.max = max;
        this.hasMax = true;
    }

    public void greaterThan(int min) {
        this.min = min;
        this.hasMin = true;
    }

    /**
     * Null is rejected unless this is called with true, because isNullable defaults to false.
     */
    public void canBeNull(boolean value)  {
        this.isNullable = value;
    }

    /**
     * The pattern must match the whole string because String.matches is used; matchError is passed
     * to the callback as given, without formatting.
     */
    public void regExMatch(String regEx, String matchError) {
        this.regularExpression = regEx;
        this.regularExpressionErrorMessage = matchError;
    }
    /**
     * The value must equal matchTo exactly, case included, because compareTo returns 0 only for
     * identical strings.
     */
    public void hasToMatch(String matchTo, String matchError) {
        this.match = matchTo;
        this.matchError = matchError;
    }

    public boolean validate(OnValidationResult result) {
        boolean success = false;
        // With a null callback nothing is checked and false is returned.
        if (result != null)
        {
            // An allowed null value skips every later check, since it is neither a String nor an
            // Integer, so it succeeds.
            if (!isNullable && forObject == null)
            {
                String errorMessage = String.format(MyApp.getMyAppContext().getString(R.string.field_cannot_be_null), fieldName);
                result.onValidationError(errorMessage);
            }
            else
            {
                if(forObject instanceof String)
                {
                    // For Strings the bounds apply to the character count. For example, between(4,
                    // 8) with "abc" gives length 3 and reports the length-between message.
                    int length = ((String) forObject).length();
                    if (hasMax && hasMin)
                    {
                        if (length > max || length < min)
                        {
                            String errorMessage = String.format(MyApp.getMyAppContext().getString(R.string.field_length_between), fieldName, min, max);
                            result.onValidationError(errorMessage);
                            return success;
                        }
                    }
                    else if (hasMax)
                    {
                        if (length > max)
                        {
                            String errorMessage = String.format(MyApp.getMyAppContext().getString(R.string.field_length_less), fieldName, max);
                            result.onValidationError(errorMessage);
                            return success;
                        }

                    }
                    else if (hasMin)
                    {
                        if (length < min)
                        {
                            String errorMessage = String.format(MyApp.getMyAppContext().getString(R.string.field_length_greater), fieldName, min);
                            result.onValidationError(errorMessage);
                            return success;
                        }
                    }
                }
                else if(forObject instanceof Integer)
                {
                    Integer number = ((Integer) forObject);
                    // When both bounds are set and the value is in range, control falls into the
                    // hasMax branch, whose check then also passes.
                    if (hasMax && hasMin && (number > max || number < min))
                    {
                        String errorMessage = String.format(MyApp.getMyAppContext().getString(R.string.field_between), fieldName, min, max);
                        result.onValidationError(errorMessage);
                        return success;
                    }
                    else if (hasMax)
                    {
                        if (number > max)
                        {
                            String errorMessage = String.format(MyApp.getMyAppContext().getString(R.string.field_less), fieldName, max);
                            result.onValidationError(errorMessage);
                            return success;
                        }

                    }
                    else if (hasMin)
                    {
                        if (number < min)
                        {
                            String errorMessage = String.format(MyApp.getMyAppContext().getString(R.string.field_greater), fieldName, min);
                            result.onValidationError(errorMessage);
                            return success;
                        }
                    }
                }
                // Integer values skip this check and the next one.
                if (regularExpression != null && forObject instanceof String)
                {
                    String str = (String)forObject;
                    if (!str.matches(this.regularExpression))
                    {
                        result.onValidationError(regularExpressionErrorMessage);
                        return success;
                    }
                }
                if (match != null && forObject instanceof String)
                {
                    String str = (String)forObject;
                    if (str.compareTo(match) != 0)
                    {
                        result.onValidationError(matchError);
                        return success;
                    }
                }
                result.onValidationSuccess();
                success = true;
            }
        }

        return success;
    }

    /**
     * The value under test and the name put into error messages; both are fixed by the
     * constructor.
     */
    Object forObject;
    String fieldName;
    /**
     * max and min are only read when their flag is set, so their default of 0 never acts as a
     * bound.
     */
    int max;
    boolean hasMax;
    int min;
    boolean hasMin;
    boolean isNullable;
    String regularExpression;
    String regularExpressionErrorMessage;
    String match;
    String matchError;
}
