package syvedor;

import provider.InstanceProvider;

/**
 * Marker type for providers that hand out a scoped instance.
 */
public interface SyveDor extends InstanceProvider {}
