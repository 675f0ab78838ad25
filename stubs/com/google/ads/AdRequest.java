package com.google.ads;

/** Stand-in for the ad SDK's request, which is not rebuilt here. */
public class AdRequest {
	public enum ErrorCode {
	}
}
