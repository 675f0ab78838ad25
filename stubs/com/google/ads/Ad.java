package com.google.ads;

/** Stand-in for the ad SDK's ad, which is not rebuilt here. */
public interface Ad {
}
