/*
 * Declares a single no-argument callback that may throw any checked exception.
 */
package com.lanrera.oleaster.runner;

public interface Invokable {

	void invoke() throws Exception;

}
