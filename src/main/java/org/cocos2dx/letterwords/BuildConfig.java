package org.cocos2dx.letterwords;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
