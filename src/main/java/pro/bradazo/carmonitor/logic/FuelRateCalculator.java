/*
 * Converts engine sensor readings into fuel consumption figures. The constructor reads engine
 * displacement, fuel type, the diesel-consumption flag and a manual coefficient from the app
 * config once. The update methods afterwards change only these in-memory copies, except
 * updateVolumetricEfficiency, which writes to config. calculateMAF and calculateDieselMAF estimate
 * air or fuel mass flow from RPM and other readings. getLitersPerHour divides a flow value by an
 * air-fuel ratio times a fuel density, applyCorrections scales liters per hour by fuel trims and
 * coefficients, and getLitersPer100Km turns it into distance-based consumption.
 */
package pro.bradazo.carmonitor.logic;

import pro.bradazo.carmonitor.BradazoApp;

public class FuelRateCalculator {
    public static final String TAG = FuelRateCalculator.class.getSimpleName();

    /**
     * Becomes true only when the stored fuel type string is exactly "DIESEL"; an empty type leaves
     * the gasoline constants in use.
     */
    private boolean isDieselEngine = false;
    private boolean dieselEngineConsumption = false;

    private double engineDisplacement;
    private double manualConsumptionCoeff;


    public FuelRateCalculator() {
        this.engineDisplacement = BradazoApp.getConfig().loadEngineDisplacement();

        String fuelType = BradazoApp.getConfig().loadFuelType();
        dieselEngineConsumption = BradazoApp.getConfig().loadDieselEngineConsumption();
        if (!fuelType.isEmpty()) {
            isDieselEngine = fuelType.equals("DIESEL");
        }

        manualConsumptionCoeff = BradazoApp.getConfig().loadManualConsumptionCoefficient();
    }

    public boolean isDieselEngineConsumption() {
        // Reports diesel consumption only when the engine is diesel and the flag is also set;
        // either one alone gives false.
        return isDieselEngine && dieselEngineConsumption;
    }

    public double getLitersPerHour(double mafResult) {
        double fuelDensityForGasoline = 710.7336;
        double airFuelRatioForGasoline = 14.64;
        double minimumRequiredAirForDiesel = 14.5;
        double fuelDensityForDiesel = 832;

        // The divisor is the air-fuel ratio times the fuel density: 14.5 * 832 = 12064 for diesel,
        // 14.64 * 710.7336 ≈ 10405.1 for gasoline.
        double afr = 1.0;

        if (isDieselEngine) {
            afr *= minimumRequiredAirForDiesel * fuelDensityForDiesel;
        } else {
            afr *= airFuelRatioForGasoline * fuelDensityForGasoline;
        }

        // With mafResult in grams of air per second and densities in grams per liter, the result
        // is liters per hour; for example, gasoline with 10 g/s gives 36000 / 10405.1 ≈ 3.46.
        return 3600 * mafResult / afr;
    }

    public double applyCorrections(double lph, double ce, double stft_b1, double ltft_b1, double stft_b2, double ltft_b2) {
        boolean b1 = false;
        boolean b2 = false;
        double k = 1.0;

        // A bank counts only when one of its trims is non-zero, so a bank reporting 0/0 does not
        // dilute the average.
        if (ltft_b1 != 0 || stft_b1 != 0) {
            b1 = true;
        }

        if (ltft_b2 != 0 || stft_b2 != 0) {
            b2 = true;
        }

        if (b1) {
            k = 1.0 + (ltft_b1 + stft_b1) / 100;
        }

        if (b2) {
            if (b1) {
                // When both banks report, their trims are averaged; for example, bank 1 totaling
                // 5% and bank 2 totaling -1% give k = 1 + 4/200 = 1.02.
                k = 1.0 + (ltft_b1 + stft_b1 + ltft_b2 + stft_b2) / 200;
            } else {
                k = 1.0 + (ltft_b2 + stft_b2) / 100;
            }
        }

        // A ce of 0 is treated as "no extra factor" rather than zeroing the result.
        if (ce != 0) {
            k *= ce;
        }

        // manualConsumptionCoeff multiplies every result, so a coefficient of 0 makes every
        // corrected value 0.
        return (lph * k * manualConsumptionCoeff);
    }

    public double getLitersPer100Km(double litersPerHour, double speed) {
        // Speeds below 1 return 0, which avoids division by zero; for example, 6 L/h at 60 km/h
        // gives 10 L/100 km.
        return (speed < 1) ? 0 : (100 * litersPerHour / speed);
    }


    public void updateVolumetricEfficiency(double volumetricEfficiency) {
        // Persists the value only and changes no field of this object.
        BradazoApp.getConfig().saveVolumetricEfficiency(volumetricEfficiency);
    }

    public void updateDieselEngineConsumption(boolean dieselEngineConsumption) {
        this.dieselEngineConsumption = dieselEngineConsumption;
    }

    public void updateManualConsumptionCoeff(double manualConsumptionCoeff) {
        this.manualConsumptionCoeff = manualConsumptionCoeff;
    }

    public void updateEngineDisplacement(double engineDisplacement) {
        this.engineDisplacement = engineDisplacement;
    }


    public double calculateDieselMAF(int rpmResult, int engineLoad) {
        // The torque table holds one point per 1000 RPM, starting at 0 RPM.
        int engineTorqueRange = 1000;
        double energyDensity = 42600; //кДж/кг
        int[] torqueBrakeMax = {0, 110, 158, 172, 172, 151, 124, 0};

        int maxBrakeTorqueRange = rpmResult / engineTorqueRange;
        double brakeTorqueMax = 0;
        // At 7000 RPM and above the index reaches the last point, so brakeTorqueMax stays 0 and
        // only friction torque remains.
        if (maxBrakeTorqueRange < (torqueBrakeMax.length-1)) {
            // linear interpolation between neighbouring points of the torque table
            brakeTorqueMax = torqueBrakeMax[maxBrakeTorqueRange] + (((torqueBrakeMax[maxBrakeTorqueRange+1] - torqueBrakeMax[maxBrakeTorqueRange]) * (rpmResult % engineTorqueRange)) / engineTorqueRange);
            brakeTorqueMax *= engineLoad;
        }

        double engEff = 0.43; //КПД двигателя
        double frictionTorque = ((0.0455 * rpmResult + 60) * engineDisplacement) / (4 * Math.PI * 1000);
        double brakeTorque = (brakeTorqueMax + frictionTorque) * 4 * Math.PI/engEff;
        // RPM is per minute, hence the 60; the result is mass per second, as the trailing comment
        // states.
        return (rpmResult / (2 * energyDensity * 60)) * brakeTorque; //кг/сек
    }


    public double calculateMAF(int rpmResult, double mapResult, int iatResult) {
        double R = 8.314472;
        double Mair = 28.9644;
        double VE = 0.7;
        // Computes the ideal-gas mass of intake air using a fixed volumetric efficiency of 0.7 and
        // the intake temperature converted to kelvin. The divisor 2*60 reflects one intake per two
        // revolutions and RPM being per minute.
        return (((rpmResult * VE) * mapResult * engineDisplacement * Mair / (2 * 60 * R * (iatResult + 273.15))));
    }


}
