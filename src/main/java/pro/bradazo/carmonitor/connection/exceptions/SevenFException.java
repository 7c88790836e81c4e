/*
 * Turns a response string starting with 7F into a checked exception. create reads the characters
 * at positions 4 and 5, compares them with each Type's code, and builds an exception carrying the
 * matching Type, or one left as Unknown when nothing matches. Each Type also holds a readable
 * message and a flag saying whether the log should be shown.
 */
package pro.bradazo.carmonitor.connection.exceptions;

public class SevenFException extends Exception
{
    public enum Type {
        ServiceNotSupported("11", "Service Not Supported", false),
        SubFunctionNotSupported("12", "Sub Function Not Supported - Invalid Format", true),
        Busy("21", "Busy - Repeat Request", false),             // The server was too busy to perform the request
        ConditionsError("22", "Conditions Not Correct Or Request Sequence Error", true),
        RoutineError("23", "Routine Not Complete or Service in Progress", false),
        RequestOutOfRange("31", "Request Out-of-Range", true),
        SecurityError("33", "Security error", false),
        ResponsePending("78", "Response pending", false),
        ServiceNotSupportedInSession("80", "Service Not Supported in Active Diagnostic Session", true),
        NoMoreDTCsToClear("82", "No more DTCs to clear", false),
        Unknown("??", "Unknown code", false); // used when unexpected code received

        public final String extraCode;
        public final String message;
        public final boolean needShowLog;

        Type(String extraCode, String message, boolean needShowLog)
        {
            this.extraCode = extraCode;
            this.message = message;
            this.needShowLog = needShowLog;
        }
    }

    /**
     * Stays Unknown when the string constructor is used, which happens for codes not in the enum.
     */
    private Type type = Type.Unknown;

    private SevenFException(String extraCode)
    {
        super("Received 7Fxx" + extraCode + ": Unknown code");
    }

    private SevenFException(Type errorType)
    {
        super("Received 7Fxx" + errorType.extraCode + ": " + errorType.message);
        type = errorType;
    }

    public Type getType()
    {
        return type;
    }

    public static SevenFException create(String data)
    {
        // Needs at least six characters and an uppercase 7F prefix; a lowercase 7f or a shorter
        // string throws IllegalArgumentException instead of returning an exception.
        if (data == null || data.length() < 6 || !data.substring(0, 2).equals("7F"))
        {
            throw new IllegalArgumentException("Response should contains 7F as first two symbols");
        }

        // Example: "7F0131" gives "31", which matches RequestOutOfRange, while "7F01AB" matches
        // nothing and falls through to Unknown.
        String errorCode = data.substring(4, 6);

        for (Type errorType : Type.values())
        {
            if (errorType.extraCode.equals(errorCode))
            {
                return new SevenFException(errorType);
            }
        }

        return new SevenFException(errorCode);
    }
}
