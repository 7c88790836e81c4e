/*
 * Realm object for one protocol definition: a name, an integer type, a test command, the init
 * commands kept as a single string, and the list of IndicatorInfoDB records describing how each
 * indicator is queried.
 */
package pro.bradazo.carmonitor.db.DAO;

import io.realm.RealmList;
import io.realm.RealmObject;

public class ProtocolDB extends RealmObject {

    /**
     * Values intended for the type field. setType does not restrict type to these two.
     */
    public static final int TYPE_NON_KWP = 0;
    public static final int TYPE_KWP = 1;

    private String name;
    private int type;

    private String testCommand;
    private String initCommands;

    /**
     * Not initialized here, so the list can be null until it is set or the object is loaded from
     * Realm.
     */
    private RealmList<IndicatorInfoDB> indicatorInfos;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTestCommand() {
        return testCommand;
    }

    public void setTestCommand(String testCommand) {
        this.testCommand = testCommand;
    }

    public String getInitCommands() {
        return initCommands;
    }

    public void setInitCommands(String initCommands) {
        this.initCommands = initCommands;
    }

    public RealmList<IndicatorInfoDB> getIndicatorInfos() {
        return indicatorInfos;
    }

    public void setIndicatorInfos(RealmList<IndicatorInfoDB> indicatorInfos) {
        this.indicatorInfos = indicatorInfos;
    }
}
