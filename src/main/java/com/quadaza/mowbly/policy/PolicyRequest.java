package com.quadaza.mowbly.policy;

/**
 * Marker for the requests an {@link EnforceablePolicy} checks; each policy accepts its own kind.
 */
public interface PolicyRequest {
}
