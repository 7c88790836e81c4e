package pro.bradazo.carmonitor.db;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pro.bradazo.carmonitor.db.DAO.IndicatorInfoDB;
import pro.bradazo.carmonitor.db.DAO.ProtocolDB;
import pro.bradazo.carmonitor.indicators.AbstractIndicator;
import pro.bradazo.carmonitor.obd.IndicatorInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProtocolsHelperTest {

    @Test
    public void protocolsJsonIsImportedWithTheCoreProtocolAndItsScaling() {
        Context context = RuntimeEnvironment.getApplication();

        ProtocolDB core = ProtocolsHelper.getStandardProtocol(context);
        assertEquals("0100", core.getTestCommand());
        assertTrue(ProtocolsHelper.getNonStandardProtocols(context).isEmpty());

        IndicatorInfoDB rpm = core.getIndicatorInfos().where().equalTo("command", "010C").findFirst();
        IndicatorInfo info = new IndicatorInfo(rpm.getIndicatorId(), rpm.getCommand(), rpm.getResponseLength(),
                rpm.getResponseFromIndex(), rpm.isResponseIsBigEndian(), rpm.getFormulaMultiplier(), rpm.getFormulaOffset());
        assertEquals(1012, info.getIndicatorId());
        assertEquals(1726.0, AbstractIndicator.processToDouble(info, "41 0C 1A F8"), 0.001);
    }
}
