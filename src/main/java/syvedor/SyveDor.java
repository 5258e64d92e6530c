/*
 * A marker interface that extends Provider and adds no members of its own.
 */
package syvedor;

import javax.inject.Provider;

public interface SyveDor extends Provider {}
