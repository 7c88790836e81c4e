/*
 * JSON array response deserialized as a list of KeyValue entries, with the element type taken from
 * the generic superclass.
 */
package pro.bradazo.carmonitor.api.results;

import java.util.ArrayList;

import pro.bradazo.carmonitor.api.entity.KeyValue;

public class ListProfilesResult extends ArrayList<KeyValue> {

}
