/*
 * Starts the app in Capacitor's BridgeActivity, adding no behavior of its own.
 */
package com.fendator.sale;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
