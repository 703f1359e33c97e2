/*
 * Stand-in for the Audience Network ad service (not rebuilt here): why no ad came.
 */
package com.facebook.ads;

/**
 * Carries no error code or message, unlike the SDK's AdError.
 */
public class AdError {
    public static final AdError NO_FILL = new AdError();
}
