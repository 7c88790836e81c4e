/*
 * Turns a raw hex reply into one oxygen-sensor voltage and supplies fixed display metadata.
 * processResponseToResultObject looks up this class's IndicatorInfo in the inherited protocol,
 * strips whitespace, finds where the data byte starts, reads two hex digits and returns multiplier
 * times value plus offset. It returns null when a step fails. The other methods give id 1026, a 0
 * to 1.275 V range and the title resource.
 */
package pro.bradazo.carmonitor.indicators;

import android.support.annotation.Nullable;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.obd.IndicatorInfo;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

public class OxygenSensor7 extends SimpleIndicator<Double>{

    @Override
    @Nullable
    protected Double processResponseToResultObject(final IndicatorResponse response) {
        // Only the plain-string response type carries the text parsed below; any other type is
        // rejected with an exception rather than a null result.
        if (!(response instanceof SimpleIndicatorResponse))
            throw new IllegalArgumentException("IndicatorResponse for OxygenSensor1 must be instanceof SimpleIndicatorResponse");

        String responseString = ((SimpleIndicatorResponse) response).getResultString();

        int indicatorId = IndicatorInfo.getServerIdByClass(getClass());
        IndicatorInfo indicatorInfo = protocol.getIndicatorInfoByServerIndicatorId(indicatorId);

        Double returnResponse = null;

        // With no IndicatorInfo for this class in the current protocol, nothing is parsed and null
        // is returned without a log entry.
        if (indicatorInfo != null) {
            // removing spaces form response
            responseString = responseString.replaceAll("\\s", "");

            int formulaStartIndex;
            // -1 means no fixed offset is configured, so the data is taken to start just past the
            // positive response code; e.g. a four-character code found at index 2 puts the data at
            // index 6.
            if (indicatorInfo.getResponseFromIndex() == -1){
                String command  = indicatorInfo.getCommand();
                int positiveCodeIndex = getPositiveCodeIndex(command, responseString);
                String positiveResponseCodeAsString = getPositiveResponseCodeAsString(command);

                if (positiveCodeIndex != -1){
                    formulaStartIndex = positiveCodeIndex + positiveResponseCodeAsString.length();
                } else {
                    Log.e(Constants.TAG, TAG + ": processToDouble(): response for indicator " + indicatorInfo.getIndicatorId() + " doesn't contain positiveCode " + positiveResponseCodeAsString);
                    return null;
                }
            } else {
                formulaStartIndex = indicatorInfo.getResponseFromIndex();
            }

            int responseLength = 2;

            double formulaInA = indicatorInfo.getFormulaMultiplier();
            double formulaInB = indicatorInfo.getFormulaOffset();

            try {
                String responseSubstring = responseString.substring(formulaStartIndex, formulaStartIndex + responseLength);

                // Little-endian replies have their hex-digit pairs reversed so the first byte ends
                // up last; a single-byte slice such as "7F" comes out as it was.
                if (!indicatorInfo.isResponseIsBigEndian()){
                    StringBuilder result = new StringBuilder();
                    for(int i=responseSubstring.length()-2; i >= 0; i-=2) {
                        result.append(responseSubstring.charAt(i)).append(responseSubstring.charAt(i+1));
                    }
                    responseSubstring = result.toString();
                }

                // For slice "80" (128), a multiplier of 0.005 and an offset of 0 give 0.64 V.
                returnResponse = formulaInA * Long.parseLong(responseSubstring, 16) + formulaInB;
            } catch (StringIndexOutOfBoundsException e) {
                Log.e(Constants.TAG, TAG + ": processToDouble(): " + e.getMessage(), e);
            }
        }

        return returnResponse;
    }

    @Override
    public int getId() {
        return 1026;
    }

    @Override
    public Double getMinValue() {
        return 0D;
    }

    @Override
    public Double getMaxValue() {
        return 1.275D;
    }

    @Override
    public String getDimension() {
        return "V";
    }

    @Override
    public Boolean isAvailable() {
        return true;
    }

    @Override
    public int getTitle() {
        return R.string.indicatorOxygenSensor7;
    }
}
