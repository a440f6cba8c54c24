/*
 * Defines the app's main Android activity, which adds nothing to Capacitor's BridgeActivity.
 */
package com.caldenor.app;

import com.getcapacitor.BridgeActivity;

/**
 * The empty body overrides no BridgeActivity methods, so its behavior applies unchanged.
 */
public class MainActivity extends BridgeActivity {}
