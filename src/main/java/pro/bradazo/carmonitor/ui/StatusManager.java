/*
 * Holds two critical flags for the car, high temperature and low voltage, both false at creation.
 * getInstance lazily creates one shared instance on the first call and returns it afterwards, and
 * the setters and getters read and write the flags with no further checks.
 */
package pro.bradazo.carmonitor.ui;

/**
 * Хранит критические состояния автомобиля: высокую температуру и низкое напряжение.
 */
public class StatusManager {
	// Maintain a instance of this class
	private static StatusManager instance;
	
	private boolean highTemperature;
	private boolean lowVoltage;

	private StatusManager() {
		highTemperature = false;
		lowVoltage = false;
	}
	
	public static StatusManager getInstance() {
		if (instance == null) {
			instance = new StatusManager();
		}
		return instance;
	}
	
	public boolean isCriticalTemperature() {
		return highTemperature;
	}
	
	public boolean isCriticalVoltage() {
		return lowVoltage;
	}
	
	public void setCriticalTemperature(boolean who) {
		highTemperature = who;
	}
	
	public void setCriticalVoltage(boolean who) {
		lowVoltage = who;
	}
	
	@Override
	public String toString() {
		return "StatusManager{" +
				"highTemperature=" + highTemperature +
				", lowVoltage=" + lowVoltage +
				'}';
	}
}
