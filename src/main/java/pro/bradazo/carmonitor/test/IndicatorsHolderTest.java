/*
 * Holds one instance of each indicator class in a map keyed by the indicator's getId. The map is
 * filled lazily on the first getIndicators call, and a list of all the bound indicators is built
 * at the same time.
 */
package pro.bradazo.carmonitor.test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pro.bradazo.carmonitor.indicators.AFRIndicator;
import pro.bradazo.carmonitor.indicators.AbstractIndicator;
import pro.bradazo.carmonitor.indicators.AvgFuelRate;
import pro.bradazo.carmonitor.indicators.BoardVoltage;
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
import pro.bradazo.carmonitor.indicators.RPMIndicator;
import pro.bradazo.carmonitor.indicators.ShortTermFuelBank1;
import pro.bradazo.carmonitor.indicators.ShortTermFuelBank2;
import pro.bradazo.carmonitor.indicators.ThrottlePosition;
import pro.bradazo.carmonitor.indicators.TimingAdvance;
import pro.bradazo.carmonitor.indicators.VehicleSpeedIndicator;

public class IndicatorsHolderTest {
	
	/**
	 * Stays empty until the first getIndicators or getIndicatorById call.
	 */
	private HashMap<Integer, AbstractIndicator<?>> indicators = new HashMap<>();
	private List<AbstractIndicator<?>> availableIndicators;

	
	/**
	 * If two indicators report the same id, the later put replaces the earlier one, so the map can
	 * hold fewer than the 25 bound objects.
	 */
	private void bindIndicator(AbstractIndicator<?> indicatorObject) {
		indicators.put(indicatorObject.getId(), indicatorObject);
	}
	
	public HashMap<Integer, AbstractIndicator<?>> getIndicators() {
		// An empty map triggers the fill. After the fill the map is non-empty, so later calls
		// return the same map, and the getIndicators call inside initIndicators does not recurse.
		if (indicators.size() == 0) {
			initIndicators();
		}
		return indicators;
	}
	
	/**
	 * This method is synchronized on the instance, but getIndicators is not, so concurrent direct
	 * calls to getIndicators can both start a fill.
	 */
	public final synchronized AbstractIndicator<?> getIndicatorById(int id) {
        return getIndicators().get(id);
	}
	
	private void initIndicators() {
		bindIndicator(new RPMIndicator());
		bindIndicator(new FuelLevelIndicator());
		bindIndicator(new VehicleSpeedIndicator());
		bindIndicator(new CoolantTemperature());
		bindIndicator(new EngineLoad());
		bindIndicator(new FuelPressure());
		bindIndicator(new IntakeManifoldPressure());
		bindIndicator(new LongTermFuelBank1());
		bindIndicator(new LongTermFuelBank2());
		bindIndicator(new ShortTermFuelBank1());
		bindIndicator(new ShortTermFuelBank2());
		bindIndicator(new BoardVoltage());
		bindIndicator(new FaultCodesIndicator());
		bindIndicator(new TimingAdvance());
		bindIndicator(new IntakeAirTemperature());
		bindIndicator(new MAFAirFlowRate());
		bindIndicator(new ThrottlePosition());
		bindIndicator(new DistanceWithMIL());
		bindIndicator(new CommandedEGRIndicator());
		bindIndicator(new EGRErrorIndicator());
		bindIndicator(new IdleIndicator());
		bindIndicator(new FaultCodesPendingIndicator());
		bindIndicator(new AvgFuelRate());
		bindIndicator(new DistanceSinceMILCleared());
		bindIndicator(new AFRIndicator());

		// Рассчитываем список доступных показателей на устройстве
		availableIndicators = new ArrayList<>(getIndicators().values());
	}



	/**
	 * Возвращает список доступных показателей на устройстве
	 */
	public List<AbstractIndicator<?>> getAvailableIndicators() {
		// Returns null until getIndicators or getIndicatorById has run once. The list follows
		// HashMap iteration order, not binding order.
		return availableIndicators;
	}
}
