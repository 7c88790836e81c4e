/*
 * Collects timestamped fuel-rate samples and reduces them to a time-weighted average relative to
 * the configured factory consumption, rounded up to a whole number from 1 to 3. addCurrentFuelRate
 * appends samples, and getRelativeFuelRate reads them and clears the list after a successful
 * computation.
 */
package pro.bradazo.carmonitor.logic;

import java.util.ArrayList;

import pro.bradazo.carmonitor.BradazoApp;

public class RelativeFuelRateCalculator {

    private double fabricConsumption;
    private ArrayList<FuelRateData> fuelRateArray;

    public RelativeFuelRateCalculator() {
        fabricConsumption = BradazoApp.getConfig().loadFabricConsumption();
        fuelRateArray = new ArrayList<>();
    }

    public void addCurrentFuelRate(FuelRateData fuelRateData) {
        if (fuelRateArray == null) {
            fuelRateArray = new ArrayList<>();
        }

        // The list is emptied before adding only when it holds more than 1000 samples and the last
        // stored rate is 0, which bounds its growth.
        if (fuelRateArray.size() > 1000 && fuelRateArray.get(fuelRateArray.size() - 1).getFuelRate() == 0) {
            fuelRateArray.clear();
        }

        fuelRateArray.add(fuelRateData);
    }

    /**
     * Расчет относительного расхода.
     * fabricConsumption - расчетное значение.
     * */
    public int getRelativeFuelRate(long systemCurrentTimeMillis) {
        if (fuelRateArray == null) {
            return 1;
        } else if (fuelRateArray.size() == 0) {
            return 1;
        } else {
            long buffer = 0;
            long buffer2 = 0;

            for (int i = 1; i < fuelRateArray.size(); i++) {
                // Each rate is weighted by the seconds since the previous sample; because buffer
                // is long, the compound assignment truncates each product to a whole number.
                buffer += (fuelRateArray.get(i).getTime() - fuelRateArray.get(i - 1).getTime()) * fuelRateArray.get(i).getFuelRate();
                buffer2 += (fuelRateArray.get(i).getTime() - fuelRateArray.get(i - 1).getTime());
            }

            // The last sample's rate is extended to the current time, with milliseconds converted
            // to seconds.
            buffer += (systemCurrentTimeMillis / 1000.0 - fuelRateArray.get(fuelRateArray.size() - 1).getTime()) * fuelRateArray.get(fuelRateArray.size() - 1).getFuelRate();
            buffer2 += (systemCurrentTimeMillis/ 1000.0 - fuelRateArray.get(fuelRateArray.size() - 1).getTime());

            // Returns 1 when there is no weighted fuel, no elapsed time or no factory consumption,
            // and keeps the samples in that case.
            if (buffer == 0 || buffer2 == 0 || fabricConsumption == 0) {
                return 1;
            }

            // Example: samples at 0 s (rate 5) and 10 s (rate 10), queried at 20 s with a factory
            // consumption of 5, give 200 / (20 * 5) = 2.
            double rezult = buffer / (buffer2 * fabricConsumption);

            if (rezult > 3.0) {
                rezult = 3.0;
            }

            fuelRateArray.clear();

            return (int)Math.ceil(rezult);
        }
    }

    public static class FuelRateData {
        private double time;
        private double fuelRate;

        public FuelRateData(long time, double fuelRate) {
            // Integer division by 1000 stores whole seconds; for example, 12345 ms becomes 12.0.
            this.time = time / 1000;
            this.fuelRate = fuelRate;
        }

        public double getTime() {
            return time;
        }

        public double getFuelRate() {
            return fuelRate;
        }
    }
}
