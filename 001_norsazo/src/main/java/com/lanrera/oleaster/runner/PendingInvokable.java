/*
 * Marks an Invokable as a separate type without adding any methods.
 */
package com.lanrera.oleaster.runner;

public interface PendingInvokable extends Invokable {

}
