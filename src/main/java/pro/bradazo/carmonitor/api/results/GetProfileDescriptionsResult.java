/*
 * Response whose JSON is a bare array. It is deserialized directly as a list of ProfileDesc, with
 * the element type taken from the generic superclass.
 */
package pro.bradazo.carmonitor.api.results;

import java.util.ArrayList;

import pro.bradazo.carmonitor.models.ProfileDesc;

public class GetProfileDescriptionsResult extends ArrayList<ProfileDesc> {

}
