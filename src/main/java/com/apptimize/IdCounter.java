/*
 * Mutable int holder starting at zero, read and written through static getVal and setVal; setVal
 * returns the value it stores.
 */
package com.apptimize;

class IdCounter {

	private int val;

	private IdCounter() {
		val = 0;
	}

	IdCounter(IdCounterAccess access) {
		this();
	}

	static int getVal(IdCounter counter) {
		return counter.val;
	}

	static int setVal(IdCounter counter, int val) {
		counter.val = val;
		return val;
	}

}
