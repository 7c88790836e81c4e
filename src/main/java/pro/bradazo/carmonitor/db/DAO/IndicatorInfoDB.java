/*
 * Realm-persisted record for one indicator, holding the command string that queries it, where the
 * useful bytes sit in the reply and their byte order, plus a multiplier and offset for a formula.
 * All fields are plain values with matching getters and setters, so the class stores these
 * settings and does no parsing or computing itself.
 */
package pro.bradazo.carmonitor.db.DAO;

import io.realm.RealmObject;

public class IndicatorInfoDB extends RealmObject {

    private int indicatorId;

    private String command;

    //запрашиваемый размер ответа, в байтах
    private int responseLength;
    //с какой позиции начинается полезное содержимое ответа, индексация с 0, позиция включая
    private int responseFromIndex;
    /**
     * Byte order for the bytes cut out by responseLength and responseFromIndex. Only the flag is
     * stored here.
     */
    private boolean responseIsBigEndian;

    /**
     * Formula coefficients are stored as given. Nothing in this class applies them or checks them,
     * so zero is accepted.
     */
    private double formulaMultiplier;
    private double formulaOffset;

    public int getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(int indicatorId) {
        this.indicatorId = indicatorId;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public int getResponseLength() {
        return responseLength;
    }

    public void setResponseLength(int responseLength) {
        this.responseLength = responseLength;
    }

    public int getResponseFromIndex() {
        return responseFromIndex;
    }

    public void setResponseFromIndex(int responseFromIndex) {
        this.responseFromIndex = responseFromIndex;
    }

    public boolean isResponseIsBigEndian() {
        return responseIsBigEndian;
    }

    public void setResponseIsBigEndian(boolean responseIsBigEndian) {
        this.responseIsBigEndian = responseIsBigEndian;
    }

    public double getFormulaMultiplier() {
        return formulaMultiplier;
    }

    public void setFormulaMultiplier(double formulaMultiplier) {
        this.formulaMultiplier = formulaMultiplier;
    }

    public double getFormulaOffset() {
        return formulaOffset;
    }

    public void setFormulaOffset(double formulaOffset) {
        this.formulaOffset = formulaOffset;
    }
}
