/*
 * Declares one method through which an implementer receives a SuiteBuilder to build its test
 * suite.
 */
package com.lanrera.oleaster.runner;

import com.mscharhag.oleaster.runner.suite.SuiteBuilder;

public interface OleasterTest {

	void buildTestSuite(SuiteBuilder builder);

}
