/*
 * Static factory that returns a fresh, empty user-change builder on each call.
 */
package com.apptimize;

class UserChangeFactory {
    public static UserChangeBuilder create() {
        return new UserChangeBuilder();
    }
}
