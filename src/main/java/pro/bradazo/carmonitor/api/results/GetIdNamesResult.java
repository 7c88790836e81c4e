/*
 * Response that pairs a count reported by the server with a list of KeyValue entries. The count is
 * not derived from the size of the list.
 */
package pro.bradazo.carmonitor.api.results;

import java.util.List;

import pro.bradazo.carmonitor.api.entity.KeyValue;

public class GetIdNamesResult {
    private int count;
    private List<KeyValue> data;

    public int getCount() {
        return count;
    }

    public List<KeyValue> getData() {
        return data;
    }
}
