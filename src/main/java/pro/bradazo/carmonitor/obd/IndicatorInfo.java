/*
 * Describes how one indicator is requested and decoded: an id, the command string to send, and the
 * response length, start index, byte order, multiplier and offset. Instances are built through
 * constructors only and are read-only afterwards. A separate static map, filled once when the
 * class loads, links each supported indicator class to its server id, and getServerIdByClass reads
 * that map. The instance id and the static map are separate, and nothing in this class ties one to
 * the other.
 */
package pro.bradazo.carmonitor.obd;

import java.util.HashMap;

import pro.bradazo.carmonitor.indicators.AFRIndicator;
import pro.bradazo.carmonitor.indicators.AbstractIndicator;
import pro.bradazo.carmonitor.indicators.AvgFuelRate;
import pro.bradazo.carmonitor.indicators.BoardVoltage;
import pro.bradazo.carmonitor.indicators.ClearErrorCodesIndicator;
import pro.bradazo.carmonitor.indicators.CommandedEGRIndicator;
import pro.bradazo.carmonitor.indicators.CoolantTemperature;
import pro.bradazo.carmonitor.indicators.DistanceSinceMILCleared;
import pro.bradazo.carmonitor.indicators.DistanceWithMIL;
import pro.bradazo.carmonitor.indicators.EGRErrorIndicator;
import pro.bradazo.carmonitor.indicators.EngineLoad;
import pro.bradazo.carmonitor.indicators.FaultCodesIndicator;
import pro.bradazo.carmonitor.indicators.FaultCodesPendingIndicator;
import pro.bradazo.carmonitor.indicators.FuelLevelIndicator;
import pro.bradazo.carmonitor.indicators.FuelPressure;
import pro.bradazo.carmonitor.indicators.IdleIndicator;
import pro.bradazo.carmonitor.indicators.IntakeAirTemperature;
import pro.bradazo.carmonitor.indicators.IntakeManifoldPressure;
import pro.bradazo.carmonitor.indicators.LongTermFuelBank1;
import pro.bradazo.carmonitor.indicators.LongTermFuelBank2;
import pro.bradazo.carmonitor.indicators.MAFAirFlowRate;
import pro.bradazo.carmonitor.indicators.OxygenSensor1;
import pro.bradazo.carmonitor.indicators.OxygenSensor2;
import pro.bradazo.carmonitor.indicators.OxygenSensor3;
import pro.bradazo.carmonitor.indicators.OxygenSensor4;
import pro.bradazo.carmonitor.indicators.OxygenSensor5;
import pro.bradazo.carmonitor.indicators.OxygenSensor6;
import pro.bradazo.carmonitor.indicators.OxygenSensor7;
import pro.bradazo.carmonitor.indicators.OxygenSensor8;
import pro.bradazo.carmonitor.indicators.RPMIndicator;
import pro.bradazo.carmonitor.indicators.ShortTermFuelBank1;
import pro.bradazo.carmonitor.indicators.ShortTermFuelBank2;
import pro.bradazo.carmonitor.indicators.ThrottlePosition;
import pro.bradazo.carmonitor.indicators.TimingAdvance;
import pro.bradazo.carmonitor.indicators.VehicleSpeedIndicator;

public class IndicatorInfo {
    /**
     * Static and shared by all instances; it is filled only in the initializer below and is not
     * changed anywhere else in this class.
     */
    private static HashMap<Class<? extends AbstractIndicator>, Integer> indicatorToIdMap = new HashMap<>();

    // Server-side ids of the indicators
    static {
        indicatorToIdMap.put(AFRIndicator.class, 1068);
        indicatorToIdMap.put(AvgFuelRate.class, 1995);
        indicatorToIdMap.put(BoardVoltage.class, 2000);
        indicatorToIdMap.put(ClearErrorCodesIndicator.class, 1999);
        indicatorToIdMap.put(CommandedEGRIndicator.class, 1044);
        indicatorToIdMap.put(CoolantTemperature.class, 1005);
        indicatorToIdMap.put(DistanceSinceMILCleared.class, 1049);
        indicatorToIdMap.put(DistanceWithMIL.class, 1033);
        indicatorToIdMap.put(EGRErrorIndicator.class, 1045);
        indicatorToIdMap.put(EngineLoad.class, 1004);
        indicatorToIdMap.put(FaultCodesIndicator.class, 1998);
        indicatorToIdMap.put(FaultCodesPendingIndicator.class, 1996);
        indicatorToIdMap.put(FuelLevelIndicator.class, 1047);
        indicatorToIdMap.put(FuelPressure.class, 1010);
        indicatorToIdMap.put(IdleIndicator.class, 1100);
        indicatorToIdMap.put(IntakeAirTemperature.class, 1015);
        indicatorToIdMap.put(IntakeManifoldPressure.class, 1011);
        indicatorToIdMap.put(LongTermFuelBank1.class, 1007);
        indicatorToIdMap.put(LongTermFuelBank2.class, 1009);
        indicatorToIdMap.put(MAFAirFlowRate.class, 1016);
        indicatorToIdMap.put(RPMIndicator.class, 1012);
        indicatorToIdMap.put(ShortTermFuelBank1.class, 1006);
        indicatorToIdMap.put(ShortTermFuelBank2.class, 1008);
        indicatorToIdMap.put(ThrottlePosition.class, 1017);
        indicatorToIdMap.put(TimingAdvance.class, 1014);
        indicatorToIdMap.put(VehicleSpeedIndicator.class, 1013);
        indicatorToIdMap.put(OxygenSensor1.class, 1020);
        indicatorToIdMap.put(OxygenSensor2.class, 1021);
        indicatorToIdMap.put(OxygenSensor3.class, 1022);
        indicatorToIdMap.put(OxygenSensor4.class, 1023);
        indicatorToIdMap.put(OxygenSensor5.class, 1024);
        indicatorToIdMap.put(OxygenSensor6.class, 1025);
        indicatorToIdMap.put(OxygenSensor7.class, 1026);
        indicatorToIdMap.put(OxygenSensor8.class, 1027);
    }

    public static final int UNKNOWN_POSITION = -1;
    private int indicatorId;
    private String command;
    private int responseLength;
    private int responseFromIndex;
    private boolean responseIsBigEndian;
    private double formulaMultiplier;
    private double formulaOffset;


    /**
     * Sets only the id and command; the length and start index stay 0, the byte-order flag stays
     * false, and the multiplier and offset stay 0.0.
     */
    public IndicatorInfo(int indicatorId, String command) {
        this.indicatorId = indicatorId;
        this.command = command;
    }

    /**
     * Stores every decoding parameter exactly as given, with no range or consistency checks
     * between the length and the start index.
     */
    public IndicatorInfo(int indicatorId, String command, int responseLength, int responseFromIndex, boolean responseIsBigEndian, double formulaMultiplier, double formulaOffset) {
        this.indicatorId = indicatorId;
        this.command = command;
        this.responseLength = responseLength;
        this.responseFromIndex = responseFromIndex;
        this.responseIsBigEndian = responseIsBigEndian;
        this.formulaMultiplier = formulaMultiplier;
        this.formulaOffset = formulaOffset;
    }

    /**
     * Same as the full constructor with the byte-order flag fixed to true, so callers that omit it
     * get big-endian.
     */
    public IndicatorInfo(int indicatorId, String command, int responseLength, int responseFromIndex, double formulaMultiplier, double formulaOffset) {
        this(indicatorId, command, responseLength, responseFromIndex, true, formulaMultiplier, formulaOffset);
    }

    public int getIndicatorId() {
        return indicatorId;
    }

    public String getCommand() {
        return command;
    }

    public int getResponseLength() {
        return responseLength;
    }

    public int getResponseFromIndex() {
        return responseFromIndex;
    }

    public boolean isResponseIsBigEndian() {
        return responseIsBigEndian;
    }

    public double getFormulaMultiplier() {
        return formulaMultiplier;
    }

    public double getFormulaOffset() {
        return formulaOffset;
    }

    /**
     * Looks up the exact class, with no subclass matching. A class missing from the map makes get
     * return null, and unboxing that null to int throws NullPointerException, so only mapped
     * classes may be passed.
     */
    public static int getServerIdByClass(Class<? extends AbstractIndicator> clazz) {
        return indicatorToIdMap.get(clazz);
    }
}
