/*
 * Decides which vehicle indicator to poll next by running four priority levels as nested loops, so
 * each higher level is walked through in full between single picks from the level below it. The
 * constructor registers every indicator by id. initIndicators binds each indicator to the
 * connection and protocol and files it under the level given by its priority. After that, each
 * next-result call draws one indicator. One-shot requests from executeOnce wait in a queue that is
 * served before any level, while changePriority only records a request in a shared map that is
 * applied when a level's round ends. Scheduling calls return early until initIndicators has run,
 * and again after clear.
 */
package pro.bradazo.carmonitor.connection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.connection.exceptions.ConnectionException;
import pro.bradazo.carmonitor.connection.interfaces.ConnectionInterface;
import pro.bradazo.carmonitor.connection.results.IndicatorsHolderMultiResult;
import pro.bradazo.carmonitor.connection.results.IndicatorsHolderResult;
import pro.bradazo.carmonitor.connection.results.IndicatorsHolderSingleResult;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.indicators.AFRIndicator;
import pro.bradazo.carmonitor.indicators.AbstractIndicator;
import pro.bradazo.carmonitor.indicators.AvgFuelRate;
import pro.bradazo.carmonitor.indicators.AvgTripFuelRate;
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
import pro.bradazo.carmonitor.indicators.SimpleIndicator;
import pro.bradazo.carmonitor.indicators.ThrottlePosition;
import pro.bradazo.carmonitor.indicators.TimingAdvance;
import pro.bradazo.carmonitor.indicators.VehicleSpeedIndicator;
import pro.bradazo.carmonitor.obd.Protocol;

public class IndicatorsHolder {

    public final static String TAG = IndicatorsHolder.class.getSimpleName();

    /**
     * Levels are indexed 0 to 3, and a higher index is polled more often; every priority passed
     * around here has to fall in that range.
     */
    private static final int COUNT_OF_LEVELS = 4;

    /**
     * Keyed by indicator id, and a TreeMap, so iteration runs in ascending id order; that order
     * fixes where each indicator sits within its level at init.
     */
    private TreeMap<Integer, AbstractIndicator<?>> indicators = new TreeMap<>();

    /**
     * One list of wrappers per priority level, rebuilt by initIndicators and rearranged by
     * onIthCycleFinished.
     */
    private List<List<IndicatorWrapper>> levels;

    /**
     * Current position in each level's round; a level whose iterator is spent has finished its
     * round until the iterator is replaced.
     */
    private List<Iterator<IndicatorWrapper>> iterators;

    // initialization flag: == 0 if indicators not initialized, and time otherwise
    private long initialized = 0;

    /**
     * Pending priority-change requests, at most one per indicator. Each is removed once
     * onIthCycleFinished applies it.
     */
    private final ConcurrentMap<AbstractIndicator, ExecutionParams> actual = new ConcurrentHashMap<>();

    /**
     * One-shot requests; getNextIndicatorWrapper serves these ahead of every level.
     */
    private BlockingQueue<IndicatorWrapper> queue = new LinkedBlockingQueue<>();

    /**
     * Registration order does not matter because the map sorts by id.
     */
    public IndicatorsHolder() {
        addIndicatorToHolder(new AFRIndicator());
        addIndicatorToHolder(new BoardVoltage());
        addIndicatorToHolder(new ClearErrorCodesIndicator());
        addIndicatorToHolder(new CommandedEGRIndicator());
        addIndicatorToHolder(new CoolantTemperature());
        addIndicatorToHolder(new DistanceSinceMILCleared());
        addIndicatorToHolder(new DistanceWithMIL());
        addIndicatorToHolder(new EGRErrorIndicator());
        addIndicatorToHolder(new EngineLoad());
        addIndicatorToHolder(new FaultCodesIndicator());
        addIndicatorToHolder(new FaultCodesPendingIndicator());
        addIndicatorToHolder(new FuelLevelIndicator());
        addIndicatorToHolder(new FuelPressure());
        addIndicatorToHolder(new IdleIndicator());
        addIndicatorToHolder(new IntakeAirTemperature());
        addIndicatorToHolder(new IntakeManifoldPressure());
        addIndicatorToHolder(new LongTermFuelBank1());
        addIndicatorToHolder(new LongTermFuelBank2());
        addIndicatorToHolder(new MAFAirFlowRate());
        addIndicatorToHolder(new RPMIndicator());
        addIndicatorToHolder(new ShortTermFuelBank1());
        addIndicatorToHolder(new ShortTermFuelBank2());
        addIndicatorToHolder(new ThrottlePosition());
        addIndicatorToHolder(new TimingAdvance());
        addIndicatorToHolder(new VehicleSpeedIndicator());
        addIndicatorToHolder(new OxygenSensor1());
        addIndicatorToHolder(new OxygenSensor2());
        addIndicatorToHolder(new OxygenSensor3());
        addIndicatorToHolder(new OxygenSensor4());
        addIndicatorToHolder(new OxygenSensor5());
        addIndicatorToHolder(new OxygenSensor6());
        addIndicatorToHolder(new OxygenSensor7());
        addIndicatorToHolder(new OxygenSensor8());
        addIndicatorToHolder(new AvgFuelRate());
        addIndicatorToHolder(new AvgTripFuelRate());
    }

    /**
     * Initialize indicators
     */
    public void initIndicators(ConnectionInterface ci, Protocol protocol) throws IOException, ConnectionException {

        // Repeated calls do nothing until clear() resets the flag, so each indicator's init runs
        // once per session.
        if (initialized != 0) {
            return;
        }

        // Drops change requests left over from before the last clear().
        actual.clear();

        levels = new ArrayList<>(COUNT_OF_LEVELS);
        for (int i = 0; i < COUNT_OF_LEVELS; i++)
            levels.add(new ArrayList<IndicatorWrapper>());

        for (Map.Entry<Integer, AbstractIndicator<?>> entry : indicators.entrySet()) {
            AbstractIndicator indicator = entry.getValue();
            indicator.setProtocol(protocol);
            indicator.init(ci);
            IndicatorWrapper wrapper = new IndicatorWrapper(indicator);
            // Each indicator's priority must lie in 0 to 3, or get() throws
            // IndexOutOfBoundsException. Moves call setPriority, so a re-init after clear() keeps
            // the levels the indicators last reached.
            levels.get(indicator.getPriority()).add(wrapper);
        }
        iterators = new ArrayList<>(COUNT_OF_LEVELS);
        for (int i = 0; i < COUNT_OF_LEVELS; i++)
            iterators.add(levels.get(i).iterator());

        // The current time serves as the non-zero initialized flag that the scheduling methods
        // check.
        initialized = System.currentTimeMillis();
    }

    /**
     * Clear indicators cache
     */
    public void clear() {
        // With the flag at zero, the scheduling methods return early and the next initIndicators
        // rebuilds levels and iterators from scratch.
        initialized = 0;

        for (Map.Entry<Integer, AbstractIndicator<?>> entry : indicators.entrySet()) {
            AbstractIndicator indicator = entry.getValue();
            indicator.setAvailable(false);
        }

    }

    public List<AbstractIndicator<?>> getAvailableIndicators() {
        List<AbstractIndicator<?>> result = new ArrayList<>();
        for (Map.Entry<Integer, AbstractIndicator<?>> entry : indicators.entrySet()) {
            AbstractIndicator indicator = entry.getValue();
            // isAvailable returns a Boolean, and null counts as not available.
            Boolean available = indicator.isAvailable();
            if (available != null && available) {
                result.add(indicator);
            }
        }
        return result;
    }

    public AbstractIndicator<?> getIndicatorById(final Integer indicatorCode) {
        AbstractIndicator indicator = indicators.get(indicatorCode);
        // Unknown ids are only logged, and the caller gets null back.
        if (indicator == null) {
            Log.d(Constants.TAG, TAG + ": getIndicatorById(): there are no indicator with id=" + indicatorCode);
        }
        return indicator;
    }

    private IndicatorWrapper getNextIndicatorWrapper() {
        if (initialized == 0) {
            return null;
        }

        IndicatorWrapper wrapper = null;

        // The isEmpty check keeps take() from blocking when no one-shot request is pending.
        if (!queue.isEmpty()) {
            try {
                wrapper = queue.take();
            } catch (InterruptedException e) {
                // Ignored: falls back to the regular level iteration
            }
        }

        if (wrapper == null) {
            // Only levels 3 down to 1 are scanned, so level 0 is never picked here and its
            // indicators run only through the queue. Example with level 3 = {A, B} and level 2 =
            // {C, D}: the calls give A, then B, then C, which restarts level 3 because D remains.
            // Next come A, B and D. Once every scanned level is spent, the fallback below restarts
            // all the rounds.
            for (int i = COUNT_OF_LEVELS - 1; i > 0; i--) {
                if (iterators.get(i).hasNext()) {
                    wrapper = iterators.get(i).next();

                    // Higher levels restart only while level i still has entries. After its last
                    // entry, the next call falls through to level i - 1, and a pick there restarts
                    // level i as well if that lower level still has entries.
                    if (iterators.get(i).hasNext()) {
                        // Notify all next levels that iteration finished
                        for (int j = COUNT_OF_LEVELS - 1; j > i; j--) {
                            onIthCycleFinished(j);
                        }
                    }
                    break;
                }
            }

            if (wrapper == null) {
                // Nothing found in loop
                for (int i = COUNT_OF_LEVELS - 1; i >= 0; i--) {
                    onIthCycleFinished(i);
                }
                // Every level was just restarted, so this takes the first entry of level 3; that
                // level must hold at least one indicator or next() throws NoSuchElementException.
                wrapper = iterators.get(COUNT_OF_LEVELS - 1).next();
            }
        }

        // A queued wrapper starts with a budget of 1 and belongs to no level, so after this
        // decrement it is simply dropped.
        onIndicatorSelected(wrapper);

        return wrapper;
    }

    private AbstractIndicator<?> getNextIndicator() {
        IndicatorWrapper wrapper = getNextIndicatorWrapper();
        return wrapper == null ? null : wrapper.indicator;
    }

    public IndicatorsHolderResult getNextIndicatorsHolderResult() {
        final AbstractIndicator<?> nextIndicator = getNextIndicator();
        IndicatorsHolderResult result = null;
        if (nextIndicator == null) {
            return null;
        } else if (nextIndicator instanceof SimpleIndicator) {
            String requestString = ((SimpleIndicator) nextIndicator).getRequestString();
            // An indicator without a request string yields no result this turn, even though it
            // already used its scheduling slot.
            if (requestString == null) {
                return null;
            }
            // Gathers every other simple indicator with the same request string, after the picked
            // one and in ascending id order, so one request can serve them all; a group of one
            // becomes a single result.
            List<SimpleIndicator> sameIndicators = new ArrayList<SimpleIndicator>();
            sameIndicators.add((SimpleIndicator) nextIndicator);
            for (AbstractIndicator<?> entry : indicators.values()) {
                if (nextIndicator == entry) {
                    continue;
                }
                if (entry instanceof SimpleIndicator) {
                    if (requestString.equals(((SimpleIndicator) entry).getRequestString())) {
                        sameIndicators.add((SimpleIndicator) entry);
                    }
                }
            }
            if (sameIndicators.size() == 1) {
                result = new IndicatorsHolderSingleResult(sameIndicators.get(0));
            } else {
                result = new IndicatorsHolderMultiResult(requestString, sameIndicators);
            }
        } else {
            result = new IndicatorsHolderSingleResult(nextIndicator);
        }
        return result;
    }

    /**
     * Takes the same scheduling step as getNextIndicatorsHolderResult but skips the grouping by
     * request string.
     */
    public IndicatorsHolderSingleResult getNextSingleIndicatorsHolderResult() {
        final AbstractIndicator<?> nextIndicator = getNextIndicator();
        return nextIndicator == null ? null : new IndicatorsHolderSingleResult(nextIndicator);
    }

    public void executeOnce(AbstractIndicator<?> indicator, int priority) {
        if (initialized == 0) {
            return;
        }

        Log.i(Constants.TAG, TAG + ":executeOnce() - " + indicator);

        // The priority only gates the request: values of 4 or more are dropped. Any other value
        // queues a wrapper with a budget of one call, which is served ahead of all levels on the
        // next pick.
        if (priority < COUNT_OF_LEVELS) {
            queue.add(new IndicatorWrapper(indicator, 1));
        }
    }

    /**
     * Changes indicator priority.
     */
    public void changePriority(AbstractIndicator<?> indicator, int priority) {
        if (initialized == 0) {
            return;
        }
        Log.i(Constants.TAG, TAG + ":changePriority() - " + indicator + " " + priority);

        // Requests beyond the top level are ignored, and so are requests for indicators already at
        // level 3. Any other request replaces an earlier pending one for the same indicator.
        if (priority >= COUNT_OF_LEVELS || indicator.getPriority() == COUNT_OF_LEVELS - 1) {
            // priority can't be changed
            return;
        }

        // Takes the same lock as onIthCycleFinished, so a request cannot appear partway through
        // that method's pass over the levels.
        synchronized (actual) {
            actual.put(indicator, new ExecutionParams(priority));
        }
    }

    public void requestFaultCodes() {
        if (initialized == 0) {
            return;
        }

        // Queues a one-shot run of the indicator registered under this id, using priority 3 so
        // that executeOnce accepts it.
        executeOnce(getIndicatorById(1998), COUNT_OF_LEVELS - 1);
    }

    public void clearFaultCodes() {
        if (initialized == 0) {
            return;
        }

        // Same path as requestFaultCodes, but for the indicator registered under id 1999.
        executeOnce(getIndicatorById(1999), COUNT_OF_LEVELS - 1);
    }

    /**
     * Add indicator to common holder list
     */
    private void addIndicatorToHolder(AbstractIndicator<?> indicator) {
        // A later indicator with the same id replaces the earlier one.
        indicators.put(indicator.getId(), indicator);
    }

    /**
     * Runs when level i's round ends and rearranges the levels before its iterator restarts.
     * Wrappers at level i whose budget reached zero go back to their default level. Requests for
     * level i pull indicators down from higher levels, and requests for higher levels push
     * indicators up out of level i. Each move creates a fresh wrapper, updates the indicator's own
     * priority and deletes the request from actual.
     */
    private void onIthCycleFinished(final int i) {
        if (i >= COUNT_OF_LEVELS) {
            return;
        }

        // Level i is always included, so its iterator restarts even when nothing moved.
        Set<Integer> modifiedLevels = new HashSet<Integer>() {{
            add(i);
        }};

        synchronized (actual) {
            // Returning indicators whose call count ran out to their default priority
            for (int j = 0; j < levels.get(i).size() && i != 0; ) {
                IndicatorWrapper wrapper = levels.get(i).get(j);
                AbstractIndicator<?> indicator = wrapper.indicator;
                int to = indicator.getDefaultPriority();
                if (levels.get(i).get(j).count == 0) {
                    // Move to defaultPriority
                    Log.i(Constants.TAG, TAG + " move " + indicator + "from " + i + " to " + to);
                    levels.get(i).remove(j);
                    wrapper = new IndicatorWrapper(indicator);
                    // If the default priority equals i, the wrapper is appended to this same list
                    // with an unlimited budget, so the loop still ends.
                    levels.get(indicator.getDefaultPriority()).add(wrapper);
                    modifiedLevels.add(to);
                    indicator.setPriority(to);
                } else {
                    j++;
                }

            }
            // Moving indicators from level greater then i according to requests (into level i)
            for (int j, level = COUNT_OF_LEVELS - 1; level > i; level--) {
                boolean isModified = false;
                for (j = 0; j < levels.get(level).size(); ) {
                    IndicatorWrapper wrapper = levels.get(level).get(j);
                    AbstractIndicator<?> indicator = wrapper.indicator;
                    if (actual.get(indicator) == null) {
                        j++;
                        continue;
                    }
                    if (actual.get(indicator).priority == i) {
                        isModified = true;
                        levels.get(level).remove(j);
                        int count = actual.get(indicator).count;
                        Log.i(Constants.TAG, TAG + " move " + indicator + "from " + level + " to " + i);
                        wrapper = new IndicatorWrapper(indicator, count);
                        levels.get(i).add(wrapper);
                        indicator.setPriority(i);
                        actual.remove(indicator);
                    } else {
                        j++;
                    }
                }
                if (isModified) {
                    modifiedLevels.add(level);
                }
            }
            // Moving indicators from level i according to requests (into level greater then i)
            for (int j = 0; j < levels.get(i).size(); ) {
                IndicatorWrapper wrapper = levels.get(i).get(j);
                AbstractIndicator<?> indicator = wrapper.indicator;
                if (actual.get(indicator) == null) {
                    j++;
                    continue;
                }

                int to = actual.get(indicator).priority;
                if (to > i) {
                    levels.get(i).remove(j);
                    int count = actual.get(indicator).count;
                    Log.i(Constants.TAG, TAG + " move " + indicator + "from " + i + " to " + to);
                    wrapper = new IndicatorWrapper(indicator, count);
                    levels.get(to).add(wrapper);
                    indicator.setPriority(to);
                    modifiedLevels.add(to);
                    actual.remove(indicator);
                } else {
                    j++;
                }
            }
        }

        // Each changed list needs a fresh iterator, because the old ArrayList iterator would throw
        // ConcurrentModificationException after the removals and additions.
        for (Integer level : modifiedLevels) {
            // Update iterator to level to make changes available
            updateIterator(level);
        }
        // Sizes of levels (not used further)
        int lvl3 = levels.get(3).size();
        int lvl2 = levels.get(2).size();
        int lvl1 = levels.get(1).size();
        int lvl0 = levels.get(0).size();
        int total = lvl0 + lvl1 + lvl2 + lvl3;
    }

    private void onIndicatorSelected(final IndicatorWrapper indicator) {
        // Integer.MAX_VALUE marks an unlimited wrapper and is never decremented, so only finite
        // budgets count down toward the zero that sends a wrapper back to its default level.
        if (indicator.count != Integer.MAX_VALUE) {
            indicator.count--;
        }
    }

    /**
     * Starts the level's round over from the head of its list, picking up any entries added or
     * removed since the old iterator was made.
     */
    private void updateIterator(int i) {
        iterators.set(i, levels.get(i).iterator());
    }

    /**
     * Holds a pending change for one indicator: the target level, and how many picks the indicator
     * keeps that level, where Integer.MAX_VALUE means no limit.
     */
    private class ExecutionParams {
        public ExecutionParams(int p) {
            priority = p;
        }

        public ExecutionParams(int p, int c) {
            count = c;
            priority = p;
        }

        public int priority;
        public int count = Integer.MAX_VALUE;
    }

    /**
     * Serves as one entry of a level list or of the queue. Every move builds a new wrapper, so the
     * call budget starts over at the new level.
     */
    private class IndicatorWrapper {

        public AbstractIndicator<?> indicator;
        //number of calls until returning to default priority
        public int count = Integer.MAX_VALUE;

        public IndicatorWrapper(AbstractIndicator<?> indicator) {
            this.indicator = indicator;
        }

        public IndicatorWrapper(AbstractIndicator<?> indicator, int count) {
            this.count = count;
            this.indicator = indicator;
        }
    }
}
