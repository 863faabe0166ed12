package com.apptimize;

class IdCounter {

	private int val;

	private IdCounter() {
		val = 0;
	}

	IdCounter(IdCounterAccess access) {
		this();
	}

	static int _access$100(IdCounter counter) {
		return counter.val;
	}

	static int _access$102(IdCounter counter, int val) {
		counter.val = val;
		return val;
	}

}
