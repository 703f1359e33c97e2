/*
 * Stand-in for the Audience Network ad service (not rebuilt here): an ad that the listener is
 * told about.
 */
package com.facebook.ads;

/**
 * Declares no methods, unlike the SDK's Ad, which declares destroy and getPlacementId.
 */
public interface Ad {
}
