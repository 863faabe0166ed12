/*
 * Builds a user-change event record whose payload adds the previous user id. self() returns this
 * so that inherited setters chain with this type.
 */
package com.apptimize;

import org.json.JSONObject;

public class UserChangeBuilder extends EventRecord<UserChangeBuilder, Object> {
    // hidden like the SDK's other keys
    private static final String PREVIOUS_USER_ID = "";
    private String previousUserId;

    UserChangeBuilder() {
        super(RecordKind.USER_CHANGE);
    }

    @Override
    protected UserChangeBuilder self() {
        return this;
    }

    public UserChangeBuilder setPreviousUserId(String previous) {
        previousUserId = previous;
        return this;
    }

    @Override
    public JSONObject toPayload() {
        // putOpt leaves the key out when previousUserId is null.
        return super.toPayload().putOpt(PREVIOUS_USER_ID, previousUserId);
    }
}
