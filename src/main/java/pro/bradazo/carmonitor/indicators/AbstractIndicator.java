/*
 * Base type for OBD indicators: subclasses supply the request, id, title, value range and parsing,
 * and processResponse wraps the parsed value with this indicator in an IndicatorProcessResult.
 * Static helpers turn a hex response into a number using an IndicatorInfo config (command, start
 * index, length, byte order, multiplier and offset). When no start index is configured, they find
 * the payload after the positive response code. Priority and availability are synchronized
 * per-instance state, and a failed read lowers priority through the app's IndicatorsHolder.
 */
package pro.bradazo.carmonitor.indicators;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.connection.IndicatorsHolder;
import pro.bradazo.carmonitor.connection.exceptions.ConnectionException;
import pro.bradazo.carmonitor.connection.interfaces.ConnectionInterface;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.obd.IndicatorInfo;
import pro.bradazo.carmonitor.obd.IndicatorProcessResult;
import pro.bradazo.carmonitor.obd.IndicatorRequest;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.Protocol;

public abstract class AbstractIndicator<T> {

    /**
     * Priority levels; DONT_POLL equals the default afterFailPriority.
     */
    public interface PRIORITY {
        int DONT_POLL = 0;
        int OTHER = 1;
        int VISIBLE = 2;
        int IMPORTANT = 3;
    }

    public static final String DIMENSION_NONE = "";
    public static final String DIMENSION_VOLT = "V";
    public static final String DIMENSION_PROCENT = "%";
    public static final String DIMENSION_GRAMS_PER_SEC = "grams/sec";
    public static final String DIMENSION_GRADE_CELSIUS = "℃";
    public static final String DIMENSION_L_PER_HOUR = "L/h";
    public static final String DIMENSION_ANGLE = "°";
    public static final String DIMENSION_DISTANCE = "km";
    public static final String DIMENSION_L_PER_100KM = "L/100";
    public static final String DIMENSION_PRESSURE = "kPa";

    public static final String TAG = AbstractIndicator.class.getSimpleName();
    /**
     * For example, 1234.5 formats as "1,234.5"; Locale.ENGLISH fixes the separators regardless of
     * the device locale.
     */
    public static final NumberFormat FORMATTER_DOUBLE = new DecimalFormat("#,##0.##", new DecimalFormatSymbols(Locale.ENGLISH));

    /**
     * Stays null until setAvailable is called, and isAvailable returns it as is.
     */
    private Boolean available;
    private int priority = 1;

    protected int defaultPriority = 1;
    /**
     * The priority onReadFailed applies; 0 is PRIORITY.DONT_POLL.
     */
    protected int afterFailPriority = 0;
    /**
     * Set through setProtocol; processToDouble(Class, ...) reads indicator configs from it, so it
     * must be set before parsing.
     */
    protected Protocol protocol;

    public IndicatorProcessResult<T> processResponse(IndicatorResponse response) {
        T result = processResponseToResultObject(response);
        IndicatorProcessResult<T> processResult = new IndicatorProcessResult<>(this, result);
        return processResult;
    }

    @Nullable
    protected abstract T processResponseToResultObject(IndicatorResponse response);

    public abstract IndicatorRequest getRequest();

    public abstract int getId();

    public abstract T getMinValue();

    public abstract T getMaxValue();

    public abstract int getTitle();

    /**
     * A no-op by default; subclasses can use the connection for setup and may throw on I/O or
     * connection errors.
     */
    public void init(ConnectionInterface ci) throws IOException, ConnectionException {

    }

    /**
     * Hands afterFailPriority to the app's IndicatorsHolder instead of calling setPriority itself.
     */
    public void onReadFailed() {
        IndicatorsHolder indicatorsHolder = BradazoApp.getInstance().getIndicatorsHolder();
        indicatorsHolder.changePriority(this, afterFailPriority);
    }

    @Nullable
    public synchronized Boolean isAvailable() {
        return available;
    }

    public synchronized void setAvailable(boolean available) {
        this.available = available;
    }

    public final void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public synchronized int getPriority() {
        return priority;
    }

    public synchronized void setPriority(int priority) {
        this.priority = priority;
    }

    public int getDefaultPriority() {
        return defaultPriority;
    }

    /**
     * Returns the value passed in, not the previous one.
     */
    public int setDefaultPriority(int priority) {
        defaultPriority = priority;
        return priority;
    }

    /**
     * Adds 4 to the leading hex digit of the request to form the expected reply prefix. For
     * "010C": 0x010C + 4·0x1000 = 0x410C gives "410C". For "22F190": 0x22F190 + 4·0x100000 gives
     * "62F190". Requests longer than four characters are cut to their first six.
     */
    public static String getPositiveResponseCodeAsString(@NonNull String requestString) {
        if (requestString.length() > 4) {
            requestString = requestString.substring(0, 6);
        }
        int requestAsInt = Integer.parseInt(requestString, 16);
        int blockAsInt = 1 << ((requestString.length() - 1) * 4);
        int positiveCodeAsInt = requestAsInt + blockAsInt * 4;
        String positivePart = Integer.toHexString(positiveCodeAsInt).toUpperCase();
        return positivePart;
    }

    @Nullable
    protected static Double processToDouble(Class<? extends AbstractIndicator> indicatorsClass, Protocol protocol, String responseString) {
        int indicatorsServerId = IndicatorInfo.getServerIdByClass(indicatorsClass);
        IndicatorInfo indicatorInfo = protocol.getIndicatorInfoByServerIndicatorId(indicatorsServerId);
        if (indicatorInfo != null) {
            return processToDouble(indicatorInfo, responseString);
        }

        return null;
    }

    protected static int getPositiveCodeIndex(String requestString, String responseString) {
        // Whitespace is stripped before searching, so "41 0C 1A F8" matches "410C" at index 0. A
        // result of -1 means the code was not found.
        responseString = responseString.replaceAll("\\s", "");
        int positiveCodeIndex = responseString.indexOf(getPositiveResponseCodeAsString(requestString));
        return positiveCodeIndex;
    }

    @Nullable
    public static Double processToDouble(@NonNull IndicatorInfo indicatorInfo, String responseString) {

        // Stripped so that indices count hex characters only, matching getPositiveCodeIndex, which
        // strips the same way.
        responseString = responseString.replaceAll("\\s", "");

        int responseFromIndex;

        // Если в конфиге не указан индекс ответа от которого парсить значение
        // ищем положительный код ответа для команды
        if (indicatorInfo.getResponseFromIndex() == -1) {

            String request = indicatorInfo.getCommand();
            int positiveCodeIndexOfResponse = getPositiveCodeIndex(request, responseString);
            String positiveCode = getPositiveResponseCodeAsString(request);

            if (positiveCodeIndexOfResponse == -1) {
                Log.e(Constants.TAG, TAG + ": processToDouble(): response for indicator " + indicatorInfo.getIndicatorId() + " doesn't contain positiveCode " + positiveCode);
                return null;
            } else {
                // The payload starts right after the code: "410C" found at 0 gives a start index
                // of 4.
                responseFromIndex = positiveCode.length() + positiveCodeIndexOfResponse;
            }
        } else {
            // A configured index counts characters in the whitespace-free response.
            responseFromIndex = indicatorInfo.getResponseFromIndex();
        }

        Double result = null;
        int responseLength = indicatorInfo.getResponseLength();
        double formulaMultiplier = indicatorInfo.getFormulaMultiplier();
        double formulaOffset = indicatorInfo.getFormulaOffset();

        try {
            // responseLength is in hex characters, two per byte.
            String bytesString = responseString.substring(responseFromIndex, responseFromIndex + responseLength);

            // Little-endian payloads are reversed pair by pair: "1AF8" becomes "F81A".
            if (!indicatorInfo.isResponseIsBigEndian()) {
                StringBuilder sb = new StringBuilder();
                for (int i = bytesString.length() - 2; i >= 0; i -= 2) {
                    sb.append(bytesString.charAt(i));
                    sb.append(bytesString.charAt(i + 1));
                }
                bytesString = sb.toString();
            }

            long longValue = Long.parseLong(bytesString, 16);
            // For example, "1AF8" is 6904; with multiplier 0.25 and offset 0 the result is 1726.0.
            result = longValue * formulaMultiplier + formulaOffset;
        } catch (StringIndexOutOfBoundsException e) {
            Log.e(Constants.TAG, TAG + ": processToDouble(): " + e.getMessage(), e);
        }

        return result;
    }

    public int getRecommendedInterval() {
        return 800;
    }

    /**
     * A null value gives an empty string; otherwise the value is shown with up to two decimals and
     * no grouping, e.g. 3.14159 gives "3.14" and 2.0 gives "2".
     */
    public String format(Number value) {
        String result;
        if (value == null) {
            result = "";
        } else {
            DecimalFormat formatter = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ENGLISH));
            result = formatter.format(value);
        }
        return result;
    }

    public String getDimension() {
        return DIMENSION_NONE;
    }

    public String formatWithDimension(Number value) {
        // Always joins with a space, so with DIMENSION_NONE the result ends in a trailing space,
        // e.g. "3.14 ".
        return String.format("%s %s", format(value), getDimension());
    }

    public boolean isFromEcu() {
        return true;
    }

    public boolean isLocal() {
        return false;
    }

    /**
     * Numeric when getMinValue returns a Number; a subclass that throws
     * UnsupportedOperationException there counts as non-numeric.
     */
    public boolean isNumeric() {
        boolean result;
        try {
            result = getMinValue() instanceof Number;
        } catch (UnsupportedOperationException e) {
            result = false;
        }
        return result;
    }

    /**
     * Same test as isNumeric, but against AvgFuelRate.EconomizerData.
     */
    public boolean isTripleFloat() {
        boolean result;
        try {
            result = getMinValue() instanceof AvgFuelRate.EconomizerData;
        } catch (UnsupportedOperationException e) {
            result = false;
        }
        return result;
    }
}
