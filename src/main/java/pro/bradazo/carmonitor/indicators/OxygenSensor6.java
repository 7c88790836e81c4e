/*
 * Decodes one sensor reading from a raw hex response into a Double and supplies fixed display
 * metadata for it. processResponseToResultObject looks up this indicator's IndicatorInfo through
 * protocol, finds where the data starts, cuts out one two-character hex value, then applies the
 * configured multiplier and offset. The getters return constants: an id, a 0 to 1.275 V range,
 * availability and a title resource.
 */
package pro.bradazo.carmonitor.indicators;

import android.support.annotation.Nullable;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.obd.IndicatorInfo;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

/**
 * Class for indicator OxygenSensor6
 */

public class OxygenSensor6 extends SimpleIndicator<Double> {

    @Override
    @Nullable
    protected Double processResponseToResultObject(IndicatorResponse response){
        // Stays null on each handled failure path, so callers get null when the info lookup, the
        // code search or the slice fails.
        Double result = null;
        // check cast
        if(!(response instanceof SimpleIndicatorResponse)) {
            throw new IllegalArgumentException("IndicatorResponse for " + "OxygenSensor1" + " must be instanceof SimpleIndicatorResponse");
        }

        String resultString = ((SimpleIndicatorResponse) response).getResultString();
        // The server id comes from the runtime class, so the IndicatorInfo is tied to this exact
        // class; a null lookup skips parsing and returns null.
        int pid = IndicatorInfo.getServerIdByClass(getClass());
        IndicatorInfo indicatorInfo = protocol.getIndicatorInfoByServerIndicatorId(pid);
        if (indicatorInfo != null) {
            // Whitespace goes before any index is used, so the stored start index and the searched
            // code position both count characters of the compact text.
            resultString = resultString.replaceAll("\\s","");
            // find start of data
            int responseFromIndex = indicatorInfo.getResponseFromIndex();
            if (responseFromIndex == -1){
                // calculate from indicator request and positive response code
                String requestCommand = indicatorInfo.getCommand();
                int positiveResponseIndex = getPositiveCodeIndex(requestCommand, resultString);
                String positivResponseCode = getPositiveResponseCodeAsString(requestCommand);
                if (positiveResponseIndex == -1) {
                    Log.e(Constants.TAG, TAG + ": processToDouble(): response for indicator " +
                            indicatorInfo.getIndicatorId() + " doesn't contain positiveCode " + positivResponseCode);
                    return result;
                } else {
                    // Data begins right after the code: if the code is found at index 2 and is
                    // four characters long, the value starts at index 6.
                    responseFromIndex = positiveResponseIndex + positivResponseCode.length();
                }
            }
            int responseLength = 2;
            double formulaMultiplier = indicatorInfo.getFormulaMultiplier();
            double formulaOffset = indicatorInfo.getFormulaOffset();
            try {
                // A response too short for the slice throws StringIndexOutOfBoundsException, which
                // is logged below and leaves result null.
                String resultDataStringBigEndian = resultString.substring(responseFromIndex, responseFromIndex + responseLength);
                String resultDataString;
                if (indicatorInfo.isResponseIsBigEndian()){
                    resultDataString = resultDataStringBigEndian;
                } else {
                    StringBuilder builder = new StringBuilder();
                    // Walks two-character pairs from the end backwards to reverse byte order, so a
                    // four-character "1A2B" would become "2B1A".
                    for (int i = resultDataStringBigEndian.length() - 2; i >= 0; i = i - 2){
                        builder.append(resultDataStringBigEndian.charAt(i));
                        builder.append(resultDataStringBigEndian.charAt(i + 1));
                    }
                    resultDataString = builder.toString();
                }
                // The slice is parsed as hex and scaled linearly: "5A" parses to 90, and a
                // multiplier of 0.5 with offset 1 would give 46.0.
                result = Long.parseLong(resultDataString, 16) * formulaMultiplier + formulaOffset;
            } catch (StringIndexOutOfBoundsException ex) {
                Log.e(Constants.TAG, TAG + ": processToDouble(): " + ex.getMessage(), ex);
            }
        }
        return result;
    }

    public int getId(){
        return 1025;
    }
    public Double getMinValue(){
        return 0.;
    }
    public Double getMaxValue(){
        return 1.275;
    }
    public String getDimension(){
        return "V";
    }
    public Boolean isAvailable(){
        return true;
    }

    @Override
    public int getTitle() {
        return R.string.indicatorOxygenSensor6;
    }
}
